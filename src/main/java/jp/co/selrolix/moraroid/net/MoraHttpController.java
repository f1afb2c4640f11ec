/*
 * Drives one request through an Http instance. A constructor fixes the URL and method and adds the
 * User-Agent header and the shared cookie manager. connect() sends the request and stores the
 * configured server's Date header as the last access time. getString() and getBean() add a
 * 200-status check, read the body and disconnect; getBean then parses JSON and raises
 * MAPFException on a non-success result code. Header getters read the connection kept by Http, so
 * they need connect() to have opened one. Static helpers set, read and clear cookies in the shared
 * store through throwaway Http objects.
 */
package jp.co.selrolix.moraroid.net;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import jp.co.selrolix.moraroid.bean.BaseBean;
import jp.co.selrolix.moraroid.bean.meta.BaseRequestParams;
import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.core.MoraException;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.json.JSONParser;
import jp.co.selrolix.moraroid.util.Base64Converter;
import jp.co.selrolix.moraroid.util.MLog;

public class MoraHttpController
{
    private static final String LOG_TAG = "<MoraHttpController> ";
    
    private Http mHttp;
    private String mRequestUrl = "";
    private Http.Method mHttpMethod = Http.Method.GET;
    
    /**
     * Cookie path used by setMoraSession.
     */
    private static final String MEP_COOKIE_PATH = "/meta/";
    
    private static final String SCHEME_HTTPS = "https";

    public MoraHttpController(String requestUrl) throws MalformedURLException
    {
        mRequestUrl = requestUrl;
        
        init();
    }
    
    public MoraHttpController(Http.Method httpMethod, String host, String path, BaseRequestParams params) throws MalformedURLException
    {
        mHttpMethod = httpMethod;
        // Requests built from a host and path always use https; the other constructors take the
        // full URL as given, and the one-argument form keeps the default GET.
        mRequestUrl = SCHEME_HTTPS + "://" + host + path;
        
        init();
        
        // Parameters are copied after init() because init creates the Http instance that stores
        // them.
        setRequestParams(params);
    }
    
    public MoraHttpController(Http.Method httpMethod, String requestUrl) throws MalformedURLException
    {
        mHttpMethod = httpMethod;
        mRequestUrl = requestUrl;
        
        init();
    }
    
    private void init() throws MalformedURLException
    {
        mHttp = new Http();
        
        mHttp.putRequestHeader("User-Agent", StaticInfo.getUserAgent());
        
        // Installs the shared CookieManager as the default handler before the first connection, so
        // cookies are sent and stored.
        mHttp.setCookieManager();
    }
    
    public void finish()
    {
        // Swallows every exception, including the one raised when no connection was ever opened,
        // so finish() can be called from finally blocks.
        try
        {
            mHttp.getHttpUrlConnection().disconnect();
        }
        catch(Exception ex)
        {
            
        }
    }
    
    private void setRequestParams(BaseRequestParams params)
    {
        if(params == null)
        {
            return;
        }
        
        // Each key/value pair from the bean's map becomes a String parameter; Http URL-encodes the
        // values later.
        HashMap<String, String> paramMap = params.getParamMap();
        
        Set<String> keySet = paramMap.keySet();
        
        for(String key : keySet)
        {
            MLog.d(LOG_TAG + "key:" + key + "-> value:" + paramMap.get(key));
            
            mHttp.putRequestParams(key, paramMap.get(key));
        }
    }
    
    public void connect() throws Exception
    {
        MLog.d(LOG_TAG + "requestUrl:" + mRequestUrl + " method:" + mHttpMethod);
        
        try
        {
            mHttp.connect(mRequestUrl, mHttpMethod);
        }
        catch(Exception ex)
        {
            // The match is a substring test on the full URL, and the exception is rethrown whether
            // or not it was logged.
            if(mRequestUrl.indexOf(Property.getTerminalLogDo()) == -1)
            {
                // TerminalLogDo へのリクエストはここではログ出力しない
                MLog.e(LOG_TAG + ex.getMessage(), ex);
            }
            throw ex;
        }
        finally
        {
            // 前回アクセス時間を記録
            Uri uri = Uri.parse(mRequestUrl);
            // Runs in finally, so the time is recorded even when connect throws after a response
            // arrived; only the configured server's host counts.
            if(Property.getMapfServer().equals(uri.getHost()))
            {
                String httpDate = getHeaderDate();
                if(httpDate != null)
                {
                    StaticInfo.setLastHttpAccessTime(httpDate);
                    
                    MLog.d(LOG_TAG + "setLastHttpAccessTime" + 
                            " uri:" + uri + 
                            " httpDate:" + httpDate);
                }
            }
        }
    }
    
    public String getUrl()
    {
        return mHttp.getHttpUrlConnection().getURL().toString();
    }
    
    public int getStatusCode()
    {
        return mHttp.getStatusCode();
    }
    
    private String getHeaderDate()
    {
        return mHttp.getHttpUrlConnection().getHeaderField("Date");
    }
    
    public long getHeaderContentLength()
    {
        // The header is parsed as a long, which covers sizes above Integer.MAX_VALUE that
        // getContentLength() cannot return. A missing or non-numeric header falls back to
        // getContentLength(), which gives -1 when the length is unknown.
        long contentLength = -1;
        
        try
        {
            contentLength = Long.parseLong(mHttp.getHttpUrlConnection().getHeaderField("Content-Length"));
        }
        catch (Exception ex)
        {
            
        }

        if(contentLength == -1)
        {
            contentLength = mHttp.getHttpUrlConnection().getContentLength();
        }
        
        return contentLength;
    }
    
    /**
     * Returns the raw Location header, or null if it is absent.
     */
    public String getHeaderDateLocation()
    {
        return mHttp.getHttpUrlConnection().getHeaderField("Location");
    }
    
    public void setHeaderListenAuth() throws UnsupportedEncodingException
    {
        // The Basic credential is the Base64 of "id:pass" in UTF-8. It must be set before
        // connect(), because Http applies headers only while connecting.
        String auth = Base64Converter.base64Encode(
                Property.getListenId() + ":" + Property.getListenPass(),
                "UTF-8"
                );
        mHttp.putRequestHeader("Authorization", "Basic " + auth);
    }
    
    private void checkResponseCode() throws MoraException
    {
        // Only 200 passes. Any other code, including 204 or an unfollowed redirect, becomes a
        // MoraException whose errCode is the status.
        if (getStatusCode() != HttpURLConnection.HTTP_OK)
        {
            String errMsg = "Http Error statusCode[" + getStatusCode() + "]";
            MoraException ex = new MoraException(errMsg);
            ex.errCode = getStatusCode();
            throw ex;
        }
    }
    
    public InputStream getInputStream() throws IOException
    {
        return mHttp.getHttpUrlConnection().getInputStream();
    }
    
    public String getString() throws Exception
    {
        String json = "";
        try
        {
            // Connecting, checking the status and reading all happen inside try, so finish()
            // disconnects in every case; a non-200 response throws before the body is read.
            connect();
            checkResponseCode();
            
            json = mHttp.getResponseString();
            
            MLog.d(LOG_TAG + "getString() json:\n" + json);
        }
        finally
        {
            finish();
        }
        
        return json;
    }
    
    public <E extends BaseBean> E getBean(Class<E> classOnT) throws Exception
    {
        String json = getString();
        
        JSONParser jsonParser = new JSONParser();
        
        // The unchecked cast to E below relies on JSONParser returning an instance of classOnT.
        BaseBean bean = jsonParser.getBean(json, classOnT);
        
        doErrCheck(bean);
        
        return (E)bean;
    }
    
    private void doErrCheck(BaseBean bean) throws MoraException
    {
        if(!(bean instanceof BaseResBean))
        {
            return;
        }
        
        BaseResBean baseResBean = (BaseResBean)bean;
        
        MLog.d(LOG_TAG + "doErrCheck() resultCode:" + baseResBean.resultCode);
        
        // Beans that are not BaseResBean, or that carry no resultCode, pass unchecked. Only a
        // present code that ResultCode.isSuccess rejects throws, with the code and its display
        // text as the message.
        if(baseResBean.resultCode == null)
        {
            return;
        }
        
        if(!ResultCode.isSuccess(baseResBean.resultCode))
        {
            throw new MAPFException(
                    baseResBean,
                    baseResBean.resultCode + " " + ResultCode.getDisp(baseResBean.resultCode)
                    );
        }
    }
    
    /**
     * MORASESSIONID クッキー設定
     */
    public static void setMoraSession(String moraSessionId) throws Exception
    {
        // needRemove is false, so other cookies stay; the cookie is scoped to the configured
        // server's domain and the /meta/ path.
        addCookie(
                false,
                "MORASESSIONID",
                moraSessionId,
                Property.getMapfServer(),
                MEP_COOKIE_PATH
                );
    }
    
    /**
     * クッキー追加
     */
    public static void addCookie(boolean needRemove, String name, String value, String domain, String path) throws Exception {
        Http httpController = new Http();
        // A true flag wipes every cookie in the shared store before adding, not only cookies with
        // the same name.
        if(needRemove)
        {
            httpController.removeAllCookies();
        }
        httpController.addCookie(
            name,
            value,
            domain,
            path
        );
    }
    
    /**
     * クッキー全消去
     */
    public static void removeAllCookies()
    {
        // Clears the one store that all Http instances share.
        Http httpController = new Http();
        httpController.removeAllCookies();
    }
    
    public static String getMoraSessionId()
    {
        // Returns an empty string rather than null when the cookie is missing.
        String moraSessionId = "";
        HttpCookie cookie = getMoraCookie();
        if(cookie != null)
        {
            moraSessionId = cookie.getValue();
        }
        return moraSessionId;
    }
    
    /**
     * MORASESSIONID クッキーを取得
     * 
     * @return 見つからない場合は null
     */
    public static HttpCookie getMoraCookie()
    {
        Http httpController = new Http();
        List<HttpCookie> cookies = httpController.getCookies();
        
        HttpCookie moraCookie = null;
        
        // There is no break, so if several cookies share the name (for example, with different
        // domains or paths), the last one in store order wins.
        for(HttpCookie cookie : cookies)
        {
            if("MORASESSIONID".equals(cookie.getName()))
            {
                MLog.d(LOG_TAG + "cookie.getName():" + cookie.getName());
                MLog.d(LOG_TAG + "cookie.getDomain():" + cookie.getDomain());
                MLog.d(LOG_TAG + "cookie.getPath():" + cookie.getPath());
                
                moraCookie = cookie;
            }
        }
        return moraCookie;
    }
}
