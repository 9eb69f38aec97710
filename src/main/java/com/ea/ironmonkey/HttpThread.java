/*
 * Performs one HTTP request on its own thread and hands the outcome back to an HTTPRequest object
 * through two callbacks. The caller builds the thread with the method, URL, body and flags, may
 * queue request headers with addHeader, and then starts it. run builds the connection through
 * GetHttpConnection, writes the body, and streams the response body, or the error body, in chunks
 * to accumulateDataCallback. m_Headers is shared between the two phases: it holds request headers
 * until the connection is built, is then cleared, and is refilled with the response headers.
 * requestCompleteCallback receives those headers with the status code and an HttpResult value, and
 * shutdown interrupts the thread, which turns the result into Cancelled.
 */
package com.ea.ironmonkey;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

class HttpThread extends Thread
{

    private static final String TAG = "HttpThread";
    /**
     * Chunk size for each read of the response or error stream, so each data callback gets at most
     * this many bytes.
     */
    private static final int DEFAULT_BUFFER_SIZE = 4096;

    private HTTPRequest m_Request                   = null;
    private long        m_UserPointer               = 0;
    private String      m_Method                    = "";
    private String      m_URL                       = "";
    private byte []     m_Data                      = null;
    private boolean     m_AddDefaultHeaders         = false;
    private boolean     m_DoSSLCheck                = false;
    /**
     * Used as both the connect and the read timeout; the constructor replaces it only when
     * timeout_secs is positive.
     */
    private int         m_TimeoutMilliseconds       = 60000; // by default use 1 minute
    private Map<String, String> m_Headers           = new HashMap<String, String>();
    private Boolean     m_Continue                  = true;
    /**
     * When true, run closes the response stream without reading it and reports Failed unless the
     * thread was cancelled.
     */
    private boolean     m_ClosedBySSLCheck          = false;
    /**
     * Stays 0 when no response code was obtained, for example when the URL cannot be parsed.
     */
    private int         m_HttpStatus                = 0;

    /**
     * The value field, not the ordinal, is what run passes to requestCompleteCallback.
     */
    enum HttpResult {
        Invalid(0),
        Success(1),
        Cancelled(2),
        Failed(3);

        private final int value;

        HttpResult(final int newValue) {
            value = newValue;
        }
    }
    private HttpResult  m_HttpResult = HttpResult.Invalid;

    /**
     * body must not be null, because both GetHttpConnection and run read its length; an empty
     * array means no body is sent. A timeout_secs of 30 gives 30000 ms for both timeouts, while 0
     * or a negative value keeps the 60000 ms default.
     */
    public HttpThread( HTTPRequest request, long userPtr, String method, String url, byte [] body, boolean doSSLCheck, boolean addDefaultHeaders, int timeout_secs )
    {
        m_Request = request;
        m_UserPointer = userPtr;
        m_Method = method;
        m_URL = url;
        m_Data = body;
        m_AddDefaultHeaders = addDefaultHeaders;
        m_DoSSLCheck = doSSLCheck;

        if (timeout_secs > 0)
        {
            m_TimeoutMilliseconds = timeout_secs*1000;
        }

    }

    /**
     * Only headers added before start reach the request, because GetHttpConnection copies the map
     * once and then clears it; a repeated name replaces the earlier value.
     */
    public void addHeader(String header, String value)
    {
        m_Headers.put(header, value);
    }

    /**
     * The interrupt is what run and the read loops observe through isInterrupted; run reports
     * Cancelled if the flag is still set when it reaches its result check.
     */
    public void shutdown()
    {
        m_Continue = false;
        interrupt();
    }

    public void setClosedBySSLCheck(boolean closedBySSLCheck)
    {
        m_ClosedBySSLCheck = closedBySSLCheck;
    }

    /**
     * The request's SSL socket factory is applied only to HTTPS connections and only when one is
     * set; otherwise the platform default is used.
     */
    HttpURLConnection GetHttpConnection(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection && m_Request.getSSLSocketFactory() != null)
        {
            ((HttpsURLConnection) connection).setSSLSocketFactory(m_Request.getSSLSocketFactory());
        }
        connection.setConnectTimeout(m_TimeoutMilliseconds);
        connection.setReadTimeout(m_TimeoutMilliseconds);
        connection.setUseCaches(false);
        connection.setDoInput(true);

        // Caller headers go in first with addRequestProperty, which appends, so User-Agent is
        // added alongside any caller value of the same name rather than replacing it.
        Iterator it = m_Headers.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry nvp = (Map.Entry)it.next();
            connection.addRequestProperty(nvp.getKey().toString(), nvp.getValue().toString());
        }

        connection.addRequestProperty("User-Agent", HTTPRequest.getUserAgent());

        connection.setRequestMethod(m_Method);
        // Fixed-length streaming sends the body without buffering it and requires exactly
        // m_Data.length bytes to be written, which run does in a single write.
        if (m_Data.length > 0)
        {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(m_Data.length);

            // setRequestProperty replaces earlier values, so with default headers a caller's
            // Content-Type is overwritten by the form type.
            if (m_AddDefaultHeaders)
            {
                connection.setRequestProperty("Content-Length", Integer.toString(m_Data.length));
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            } else
            {
                // if no content type has been added, then make sure the header exists
                if (!m_Headers.containsKey("Content-Type")) {
                    // The containsKey check is case-sensitive, so a caller header named
                    // content-type does not count and an empty Content-Type is still set.
                    connection.setRequestProperty("Content-Type", "");
                }
            }
        }

        // clear headers map otherwise they may get re-added
        m_Headers.clear();

        return connection;
    }

    /**
     * Read http data
     * Returns 'true' if the thread was interrupted while reading
     *
     * @param connection
     * @param is
     * @return
     * @throws IOException
     */
    boolean ReadHttpData(HttpURLConnection connection, InputStream is) throws IOException
    {
        boolean interrupted = false;

        if (is != null)
        {
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int read;
            // The interrupt check runs after each read, so the chunk just read when an interrupt
            // is seen is not passed on and the response headers are not collected; a false return
            // means the stream reached its end.
            while ((read = is.read(buffer)) != -1)
            {

                if (isInterrupted())
                {
                    Logging.IM_WARN(TAG, "HTTP thread interrupted");
                    return true;
                }

                // send data for processing
                m_Request.accumulateDataCallback(
                    m_UserPointer,
                    buffer,
                    read);
            }

            // extract and store the response headers
            Map<String, List<String>> fields = connection.getHeaderFields();
            // Several values for one header are joined with commas, so two values a and b become
            // a,b; HttpURLConnection also lists the status line under a null key, which is copied
            // as well.
            for (Map.Entry<String, List<String>> entry : fields.entrySet())
            {
                String headerField = entry.getKey();
                List<String> headerValues = entry.getValue();
                String headerValue = TextUtils.join(",", headerValues);

                m_Headers.put(headerField, headerValue);
            }
        }
        else
        {
            // Returns false here, so a missing stream is not treated as a cancellation.
            Logging.IM_ERROR(TAG, "ReadHttpData failed, no input stream");
        }

        return interrupted;
    }

    /**
     * Called from run after an IOException on the send or read path; it records the status code
     * and forwards the error body to the same data callback as a normal body, leaving the final
     * status and result to tell them apart. Response headers are not collected here, so m_Headers
     * is empty on this path.
     */
    boolean ReadErrors(HttpURLConnection connection)
    {
        // the error stream may be null even when there was an error

        boolean interrupted = false;
        try
        {
            InputStream es = connection.getErrorStream();
            m_HttpStatus = connection.getResponseCode();
            Logging.IM_TRACE(TAG, "ReadErrors [ErrorResponseCode=" + m_HttpStatus + "]");

            if (es != null)
            {
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int read;
                while ((read = es.read(buffer)) != -1)
                {

                    // Unlike ReadHttpData, an interrupt breaks out of the loop so the error stream
                    // is still closed below.
                    if (isInterrupted())
                    {
                        Logging.IM_WARN(
                                TAG,
                                "HTTP thread interrupted");
                        interrupted = true;
                        break;
                    }

                    // send data for processing
                    m_Request.accumulateDataCallback(
                            m_UserPointer,
                            buffer,
                            read);
                }

                es.close();
            }
        }
        catch (IOException E)
        {
            // An IOException here, for example from getResponseCode, leaves m_HttpStatus as it was
            // and returns false.
            Logging.IM_ERROR(TAG, "Error processing HTTP error stream, '" + E.getMessage() + "' Cause: " + E.getCause());
        }

        return interrupted;
    }

    public void run()
    {
        // do the request synchronously (in this thread), then report the completion

        InputStream is = null;
        URL url = null;
        HttpURLConnection connection = null;
        OutputStream os = null;
        boolean succeeded = true;
        boolean bTerminated = false;
        // Starts at 0 so a request that fails before any response reports status 0.
        m_HttpStatus = 0;

        try
        {
            url = new URL(m_URL);
            Logging.IM_TRACE(TAG, "Run [URL=" + url.toString() + "]");

            connection = GetHttpConnection(url);

            try
            {
                // write the request data if there is any
                if (m_Data.length > 0)
                {
                    // Getting the output stream opens the connection; the write must deliver
                    // exactly the fixed length set in GetHttpConnection.
                    os = connection.getOutputStream();

                    os.write(m_Data);
                    os.flush();
                    os.close();
                }

                is = connection.getInputStream();
                // For a 4xx or 5xx reply, HttpURLConnection's getInputStream throws, so control
                // goes to the catch below and ReadErrors supplies the status; a 404 therefore ends
                // as Failed with status 404.
                m_HttpStatus = connection.getResponseCode();
                Logging.IM_TRACE(TAG, "Read [ResponseCode=" + m_HttpStatus + "]");

                // if this is a ssl check then we don't read here
                if (!m_ClosedBySSLCheck)
                {
                    bTerminated = ReadHttpData(connection, is);
                    is.close();
                } else
                {
                    is.close();
                }

            } catch (IOException E)
            {
                succeeded = false;

                bTerminated = ReadErrors(connection);
            } finally
            {
                // Runs on every path of the inner block, including after ReadErrors, so the
                // connection is released before the result is reported.
                connection.disconnect();
            }
        } catch(ClosedByInterruptException E)
        {
            // Treated as a cancellation rather than a failure: succeeded stays true, but the
            // result becomes Cancelled below.
            Logging.IM_WARN(TAG, "HTTP thread interrupted");
            bTerminated = true;
        } catch( MalformedURLException E )
        {
            Logging.IM_ERROR(TAG, "HTTP MalformedURLException");
            succeeded = false;
        } catch( IOException E )
        {
            Logging.IM_ERROR(TAG, "HTTP IOException: " + E.getMessage() + " Cause: " + E.getCause());
            succeeded = false;
        } catch( IllegalStateException E)
        {
            Logging.IM_ERROR(TAG, "IllegalStateException");
            succeeded = false;
        } catch( NullPointerException E)
        {
            Logging.IM_ERROR(TAG, "NullPointerException: " + E.getMessage());
            succeeded = false;
        } catch( Throwable E)
        {
            Logging.IM_ERROR(TAG, "Throwable: " + E.getMessage());
            succeeded = false;
        }

        m_Data = null;

        // Precedence: an interrupt or a cancelled read gives Cancelled; otherwise an SSL-check
        // closure gives Failed even for a successful exchange; otherwise succeeded chooses between
        // Success and Failed. A 200 reply read to the end with m_ClosedBySSLCheck false reports
        // Success.
        m_HttpResult = ( succeeded ? HttpResult.Success : HttpResult.Failed );

        if((isInterrupted()) || (bTerminated))
        {
            m_HttpResult = HttpResult.Cancelled;
        }
        else if( m_ClosedBySSLCheck )
        {
            m_HttpResult = HttpResult.Failed;
        }

        // The callback runs on this worker thread; on the normal path the map it receives holds
        // the response headers.
        m_Request.requestCompleteCallback(
                m_UserPointer,
                m_HttpStatus,
                m_HttpResult.value,
                m_Headers);
        m_Request = null;
    }
}
