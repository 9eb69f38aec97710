package com.ea.ironmonkey;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Optionally runs a date check that can end the owning request, then always defers to the
 * platform's trust decision.
 */
class BasicTrustManager implements X509TrustManager {

  private static final String TAG = "BasicTrustManager";

  // Reference to the owning HTTPRequest object. This is used to retrieve values, such as if exception occurred
  private HTTPRequest m_HTTPRequest = null;

  // Platform trust manager used to verify the server certificate chain
  private final X509TrustManager m_DefaultTrustManager;

  public BasicTrustManager(HTTPRequest httpRequest) {
    m_HTTPRequest = httpRequest;
    m_DefaultTrustManager = findDefaultTrustManager();
  }

  /**
   * A null KeyStore selects the system CA store. Returns the first X509 manager, or null if
   * loading fails.
   */
  private static X509TrustManager findDefaultTrustManager() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      for (TrustManager trustManager : factory.getTrustManagers()) {
        if (trustManager instanceof X509TrustManager) {
          return (X509TrustManager) trustManager;
        }
      }
    } catch (Exception e) {
      Logging.IM_WARN(TAG, "The default trust manager can't be loaded, message:" + e.toString());
    }
    return null;
  }

  /**
   * Close the owning HTTPRequest's thread if it's set
   */
  public void closeThread() {
    if( m_HTTPRequest != null ) m_HTTPRequest.shutdown();
  }

  /**
   * Retrieve the value doBasicSSLValidation set in HTTPRequest.init
   */
  public boolean getDoBasicSSLValidation() {
    return ((m_HTTPRequest != null) ? m_HTTPRequest.getDoBasicSSLValidation() : false);
  }


  /**
   * Set the owning HTTPRequest's closedBySSLCheck flag
   */
  @SuppressWarnings("SameParameterValue")
  public void setClosedBySSLCheck(boolean value) {
    if (m_HTTPRequest != null) m_HTTPRequest.setClosedBySSLCheck(value);
  }


  public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                                 String authType) {

  }

  /**
   * The owner reference is cleared after the first call, so the date check and shutdown run at
   * most once per instance.
   */
  public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                 String authType) throws CertificateException {

    // An expired certificate does not throw here. It flags and shuts down the request, and the
    // platform check below still runs.
    if (getDoBasicSSLValidation()) {
      // This only checks the validity of certification dates, and only in a basic manner.

      try {
        Date now = new Date(System.currentTimeMillis());

        if (chain != null) {
          for (int i = 0; i < chain.length; i++) {
            Date notAfter = chain[i].getNotAfter();

            if ( notAfter.before(now) ) {
              setClosedBySSLCheck(true);
              // Close the request thread so that it doesn't have to time out
              closeThread();

              Logging.IM_ERROR(TAG, "SSL Certificate expired! notAfter = " + notAfter.toString());
            }
          }
        }
      } catch (Exception e) {
        // Print warning if the certificate chain variable can't be used
        Logging.IM_WARN(TAG, "The certificate chain can't be validated, message:" + e.toString());
      }
    }

    // We don't need to maintain the reference to the requester HTTPThread if the request has finished executing.
    m_HTTPRequest = null;

    // Verify the chain against the platform's trusted certificate authorities.
    if (m_DefaultTrustManager == null) {
      // Without a platform trust manager, every server handshake fails.
      throw new CertificateException("No default trust manager available");
    }
    // Throws CertificateException when the chain does not lead to a trusted authority.
    m_DefaultTrustManager.checkServerTrusted(chain, authType);
  }

  public java.security.cert.X509Certificate[] getAcceptedIssuers() {
    return null;
  }
}
