/*
 * Wraps one HttpURLConnection per request. Headers and parameters are collected in maps; connect()
 * opens the connection, sends them as a GET query string or a URL-encoded POST body, and records
 * the status code. getResponseString() then reads the body line by line. A single CookieManager is
 * kept in a static field and installed as the process-wide CookieHandler the first time any
 * instance needs it, so every Http instance shares one cookie store. terminate() can be called
 * from another thread to stop a read in progress, and clear() empties both maps and drops the
 * connection reference.
 */
package jp.co.selrolix.moraroid.net;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.selrolix.moraroid.core.Property;

public class Http
{
    // -------------- Member --------------

    private HashMap<String, String> mRequestHeaders = new HashMap<String, String>();
    /**
     * Values are stored as Object, but getEncodedRequestParams encodes only Strings; both
     * putRequestParams overloads store Strings.
     */
    private HashMap<String, Object> mRequestParams = new HashMap<String, Object>();

    /**
     * Timeouts are in milliseconds: 30 * 1000 gives 30 seconds each, applied to the connection on
     * every connect().
     */
    private int mConnectTimeout = 30 * 1000;
    private int mReadTimeout = 30 * 1000;
    /**
     * Used both to URL-encode parameter values and to decode the response body.
     */
    private String mCharset = Property.getURLEncodingCharacter();

    /**
     * volatile so that a terminate() on another thread is seen by the read loop in
     * getResponseString(); connect() sets it back to false.
     */
    private volatile boolean mTerminate;
    
    /**
     * Shared by all instances and created lazily under the Http.class lock in setCookieManager.
     */
    public static CookieManager mCookieManager;
    
    public void setCookieManager()
    {
        synchronized (Http.class)
        {
            // The null check sits inside the lock, so concurrent first calls create and install
            // only one manager.
            if(mCookieManager == null)
            {
                mCookieManager = new CookieManager();
                // ACCEPT_ALL stores cookies from any host, and setDefault makes HttpURLConnection
                // use this store for every connection in the process.
                mCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                
                CookieHandler.setDefault(mCookieManager);
            }
        }
    }
    
    public void clear()
    {
        mRequestHeaders.clear();
        mRequestParams.clear();
        mHttpUrlConnection = null;
    }
    
    public List<HttpCookie> getCookies()
    {
        setCookieManager();
        return mCookieManager.getCookieStore().getCookies();
    }
    
    public void addCookie(String name, String value, String domain, String path)
    {
        setCookieManager();
        
        HttpCookie c = new HttpCookie(name, value);
        c.setDomain(domain);
        // A null or empty path leaves the cookie's path unset.
        if(path != null && path.length() > 0)
        {
            c.setPath(path);
        }
        
        // CookieStore.add accepts a null URI; the cookie keeps the domain and path set above.
        mCookieManager.getCookieStore().add(
                null,
                c
                );
    }
    
    public boolean removeAllCookies()
    {
        setCookieManager();
        return mCookieManager.getCookieStore().removeAll();
    }

    // -------------- Main --------------

    public enum Method
    {
        GET, POST
    };

    // -------------- Method --------------

    public void putRequestHeader(String key, String val)
    {
        mRequestHeaders.put(key, val);
    }

    public void putRequestParams(String key, String val)
    {
        mRequestParams.put(key, val);
    }

    public void putRequestParams(String key, int val)
    {
        // The int is stored as its decimal string so that getEncodedRequestParams does not skip
        // it.
        mRequestParams.put(key, Integer.toString(val));
    }

    public void setConnectTimeout(int timeout)
    {
        mConnectTimeout = timeout;
    }

    public int getConnectTimeout()
    {
        return mConnectTimeout;
    }

    public void setReadTimeout(int readTimeout)
    {
        mReadTimeout = readTimeout;
    }

    public int getReadTimeout()
    {
        return mReadTimeout;
    }

    public void setCharset(String charset)
    {
        mCharset = charset;
    }

    public String getCharset()
    {
        return mCharset;
    }
    
    private HttpURLConnection mHttpUrlConnection = null;
    private int mStatusCode = -1;
    
    public int getStatusCode()
    {
        return mStatusCode;
    }
    
    public HttpURLConnection getHttpUrlConnection()
    {
        return mHttpUrlConnection;
    }

    /**
     * Joins key=value pairs with '&' and URL-encodes only the value with mCharset; keys are used
     * as given. HashMap iteration means pair order is not fixed. Example: {a -> "x y"} gives
     * "a=x+y".
     */
    private String getEncodedRequestParams() throws UnsupportedEncodingException
    {
        StringBuilder sb = new StringBuilder();
        
        for (Map.Entry<String, Object> entry : mRequestParams.entrySet())
        {
            if (sb.length() > 0)
            {
                sb.append('&');
            }
            Object obj = entry.getValue();
            if (obj instanceof String)
            {
                String val = (String)obj;

                sb.append(entry.getKey());
                sb.append('=');
                sb.append(URLEncoder.encode(val, mCharset));
            }
        }
        
        return sb.toString();
    }

    public void connect(String url, Method method) throws IOException
    {
        // Per-request state is reset first, so a failure below leaves a status of -1 rather than
        // the previous request's code.
        mTerminate = false;
        
        mHttpUrlConnection = null;
        mStatusCode = -1;
        
        switch (method)
        {
            case POST:
                break;
            case GET:
                String params = getEncodedRequestParams();
                if (params.length() > 0)
                {
                    StringBuilder sb = new StringBuilder(url);
                    if (url.indexOf('?') < 0)
                    {
                        sb.append('?');
                    }
                    else
                    {
                        sb.append('&');
                    }
                    sb.append(params);
                    url = sb.toString();
                }
                break;
        }

        URL httpUrl = new URL(url);

        mHttpUrlConnection = (HttpURLConnection)httpUrl.openConnection();
        // setFollowRedirects is static and applies to every HttpURLConnection created later in the
        // process; the instance call covers this connection.
        HttpURLConnection.setFollowRedirects(true);
        mHttpUrlConnection.setInstanceFollowRedirects(true);
        mHttpUrlConnection.setConnectTimeout(mConnectTimeout);
        mHttpUrlConnection.setReadTimeout(mReadTimeout);

        Uri uri = Uri.parse(url);

        // no-cache is added only when the host equals the configured server. Caller headers are
        // applied afterwards and replace it if they use the same key.
        if(Property.getMapfServer().equals(uri.getHost()))
        {
            mHttpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
        }

        for (Map.Entry<String, String> entry : mRequestHeaders.entrySet())
        {
            mHttpUrlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        switch (method)
        {
            case GET:
                mHttpUrlConnection.setRequestMethod("GET");
                break;
            case POST:
                mHttpUrlConnection.setRequestMethod("POST");
                // setDoOutput must come before getOutputStream. The body is written and closed
                // before getResponseCode, which completes the exchange.
                mHttpUrlConnection.setDoOutput(true);

                OutputStream stream = null; 
                try
                {         
                    stream = mHttpUrlConnection.getOutputStream();
                    
                    PrintStream out = null;           
                    try
                    {
                        out = new PrintStream(stream);
                        out.print(getEncodedRequestParams());
                    }
                    finally
                    {
                        if (out != null)
                        {
                            out.close();
                        }
                    }
                }
                finally
                {
                    if (stream != null)
                    {
                        stream.close();
                    }
                }
                break;
        }

        // Error statuses come back as a number here rather than an exception, so callers must
        // check getStatusCode().
        mStatusCode = mHttpUrlConnection.getResponseCode();
    }

    /**
     * Must follow connect(). getInputStream throws IOException for error statuses, so callers
     * check the status first. Lines are joined with "\n", so "\r\n" endings become "\n" and a body
     * without a final newline gains one.
     */
    public String getResponseString() throws IOException, InterruptedException
    {
        InputStream stream = null;
        InputStreamReader reader = null;
        BufferedReader bufferReader = null;

        StringBuilder sb = new StringBuilder();
        
        try
        {
            stream = mHttpUrlConnection.getInputStream();
            try
            {
                reader = new InputStreamReader(stream, mCharset);
                bufferReader = new BufferedReader(reader);
                
                String str;
                while ((str = bufferReader.readLine()) != null)
                {
                    // Checked once per line, so a stop request takes effect only after the next
                    // line arrives or the read timeout fires.
                    if (mTerminate)
                    {
                        throw new InterruptedException();
                    }
                    sb.append(str);
                    sb.append("\n");
                }
            }
            finally
            {
                if (bufferReader != null)
                {
                    bufferReader.close();
                }
                if (reader != null)
                {
                    reader.close();
                }
            }
        }
        finally
        {
            if (stream != null)
            {
                stream.close();
            }
        }

        return sb.toString();
    }

    /**
     * Only sets the flag and does not close the connection, so a blocked read continues until data
     * or a timeout arrives.
     */
    public void terminate()
    {
        mTerminate = true;
    }

}
