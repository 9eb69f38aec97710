package com.ea.ironmonkey;

import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

@SuppressWarnings("unused")
public class HTTPRequest
{
  private static String TAG = "HTTPRequest";
  private static String s_UserAgent = null;
  private static boolean s_SSLContextInit = false;
  private boolean m_DoBasicSSLValidation = false;
  private boolean m_ClosedBySSLCheck = false;
  // Set on this request's own connection, so its trust manager reports here even after another
  // request has replaced the default
  private SSLSocketFactory m_SSLSocketFactory = null;

  // Manages executing the request in the background and calling callbacks when we make progress on it.
  private HttpThread m_Thread = null;

  HTTPRequest()
  {
    // Process-wide setting: every HTTP connection after the first request is built opens a fresh
    // socket.
    System.setProperty("http.keepAlive", "false");
  }

  void init(long userPtr, String method, String url, byte[] payload, boolean doBasicSSLValidation, boolean addDefaultHeaders, int timeoutSeconds)
  {
    // Each init installs a new process-wide default socket factory, whose trust manager reports to
    // this request.
    initSSLContext();

    m_DoBasicSSLValidation = doBasicSSLValidation;

    // Create a thread that will handle the actual request work.
    m_Thread = new HttpThread(this, userPtr, method, url, payload, doBasicSSLValidation, addDefaultHeaders, timeoutSeconds);
  }

  /**
   * Shutdown the request thread, if any
   **/
  void shutdown()
  {
    if( m_Thread != null )
      m_Thread.shutdown();
  }

  /**
   * Requires init first, because m_Thread is null until then.
   */
  void addHeader(String field, String value)
  {
    m_Thread.addHeader(field, value);
  }

  /**
   * A Thread can start only once, so a request executes at most once.
   */
  void execute()
  {
    if(m_Thread==null)
    {
      Logging.IM_ERROR(TAG, "execute() called but thread is already closed");
    }
    else if(m_Thread.isAlive())
    {
      Logging.IM_ERROR(TAG, "execute() called but thread is already running");
    }
    else
    {
      // Start up the background thread.
      m_Thread.start();
    }
  }

  void close()
  {
    // Stop the background thread.
    if(m_Thread!=null)
    {
      m_Thread.interrupt();
    }
    // isClosed becomes true even if the thread ignores the interrupt.
    m_Thread=null;
  }

  boolean isClosed()
  {
    return (m_Thread == null);
  }

  static String getUserAgent()
  {
    // Built once per process and shared by every request.
    if (s_UserAgent == null)
    {
      // Prefix the system user agent.
      s_UserAgent = "osiris " + System.getProperty("http.agent");
      Logging.IM_INFO(TAG, "User Agent: "+s_UserAgent);
    }

    return s_UserAgent;
  }

  boolean getDoBasicSSLValidation()
  {
    return m_DoBasicSSLValidation;
  }

  SSLSocketFactory getSSLSocketFactory()
  {
    return m_SSLSocketFactory;
  }

  void setClosedBySSLCheck(boolean bValue)
  {
    m_ClosedBySSLCheck = bValue;
    if( m_Thread != null )
      m_Thread.setClosedBySSLCheck(bValue);
  }

  private void initSSLContext()
  {
    try
    {
      SSLContext sc = SSLContext.getInstance("TLS");

      // The trust manager keeps a reference to this request so it can report certificate problems
      BasicTrustManager trustMan = new BasicTrustManager(this);
      sc.init(null, new TrustManager[] { trustMan }, new SecureRandom());
      m_SSLSocketFactory = sc.getSocketFactory();
      HttpsURLConnection.setDefaultSSLSocketFactory(m_SSLSocketFactory);
    }
    catch (Exception e)
    {
      // The previous default socket factory stays in place and this request uses it.
      Logging.IM_ERROR(TAG, "Exception when trying to init SSLContext!");
    }
  }

  /**
   * userPtr is the value given to init, passed back so native code can find its request.
   */
  public native void requestCompleteCallback(long userPtr, int httpResponseCode, int errorCode, Map<String, String> headerResponses);
  public native void accumulateDataCallback(long userPtr, byte[] data, int length);
}
