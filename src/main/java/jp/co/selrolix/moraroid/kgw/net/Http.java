/*
 * Sends one HTTP request at a time through HttpURLConnection and returns the response body as
 * text. Callers fill headers and parameters with the put methods, then call request(). GET and
 * HEAD put the parameters in the query string. POST sends them URL-encoded in the body, or as
 * multipart form data once any HttpFile has been added. terminate() may be called from another
 * thread to stop a transfer in progress. clear() empties headers and parameters between requests,
 * and cookies live in a process-wide default CookieHandler.
 */
package jp.co.selrolix.moraroid.kgw.net;

import java.io.BufferedReader;
import java.io.FileInputStream;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.selrolix.moraroid.core.Property;

import org.json.JSONException;
import org.json.JSONObject;

public class Http {
	/**
	 * Both defaults are in milliseconds, the unit HttpURLConnection expects, so 5000 is five
	 * seconds.
	 */
	private static final int HTTP_CONNECT_TIMEOUT = 5000;
	private static final int HTTP_READ_TIMEOUT = 5000;

	private HashMap<String,String> mRequestHeaders;
	private HashMap<String,Object> mRequestParams;
	private int mConnectTimeout;
	private int mReadTimeout;
	private String mCharset;
	/**
	 * Set to true by adding any HttpFile parameter and reset only by clear(), so later POSTs stay
	 * multipart until then.
	 */
	private boolean mIsMultipart;
	private int mStatusCode;
	/**
	 * Volatile because terminate() may write it from a thread other than the one running
	 * request().
	 */
	private volatile boolean mTerminate;

	public static enum Method {
		GET,
		POST,
		HEAD
	}

	public Http() {
		this.mRequestHeaders = new HashMap<String,String>();
		this.mRequestParams = new HashMap<String,Object>();
		this.mConnectTimeout = HTTP_CONNECT_TIMEOUT;
		this.mReadTimeout = HTTP_READ_TIMEOUT;
		this.mCharset = Property.getURLEncodingCharacter();
		this.mIsMultipart = false;
		// The cookie manager is shared with the other Http class
		if (jp.co.selrolix.moraroid.net.Http.mCookieManager == null) {
			jp.co.selrolix.moraroid.net.Http.mCookieManager = new CookieManager();
			jp.co.selrolix.moraroid.net.Http.mCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
			CookieHandler.setDefault(jp.co.selrolix.moraroid.net.Http.mCookieManager);
		}
	}

	/**
	 * Timeouts, charset and cookies are kept; only the per-request headers, parameters and
	 * multipart flag are reset.
	 */
	public void clear() {
		this.mIsMultipart = false;
		this.mRequestHeaders.clear();
		this.mRequestParams.clear();
	}

	public List<HttpCookie> getCookies() {
		return jp.co.selrolix.moraroid.net.Http.mCookieManager.getCookieStore().getCookies();
	}

	public boolean removeAllCookies() {
		return jp.co.selrolix.moraroid.net.Http.mCookieManager.getCookieStore().removeAll();
	}

	public void putRequestHeader(String key, String value) {
		this.mRequestHeaders.put(key, value);
	}

	public void putRequestParams(String key, String value) {
		this.mRequestParams.put(key, value);
	}

	public void putRequestParams(String key, int value) {
		this.mRequestParams.put(key, Integer.toString(value));
	}

	public void putRequestParams(String key, HttpFile value) {
		this.mIsMultipart = true;
		this.mRequestParams.put(key, value);
	}

	public void setConnectTimeout(int timeout) {
		this.mConnectTimeout = timeout;
	}

	public int getConnectTimeout() {
		return mConnectTimeout;
	}

	public void setReadTimeout(int timeout) {
		this.mReadTimeout = timeout;
	}

	public int getReadTimeout() {
		return mReadTimeout;
	}

	public void setCharset(String charset) {
		this.mCharset = charset;
	}

	public String getCharset() {
		return mCharset;
	}

	/**
	 * Only String values are written; keys go in as given and values are encoded with mCharset, so
	 * {"q":"a b"} under UTF-8 gives "q=a+b". HashMap order is unspecified, so parameter order may
	 * vary.
	 */
	private String getEncodedRequestParams() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Iterator<Map.Entry<String, Object>> ite = mRequestParams.entrySet().iterator(); ite.hasNext();) {
			Map.Entry<String, Object> entry = ite.next();
			if (sb.length() > 0) sb.append('&');
			Object value = entry.getValue();
			if (value instanceof String) {
				sb.append(entry.getKey());
				sb.append('=');
				sb.append(URLEncoder.encode((String)value, mCharset));
			}
		}
		return sb.toString();
	}

	public String request(String urlString, Method method) throws IOException, InterruptedException {
		// Resetting the flag here means a terminate() call made before request() starts has no
		// effect.
		mStatusCode = 0;
		mTerminate = false;
		switch (method) {
		case GET:
		case HEAD:
			{
				String encodedRequestParams = getEncodedRequestParams();
				if (encodedRequestParams.length() > 0) {
					StringBuilder httpStringBuilder = new StringBuilder();
					httpStringBuilder.append(urlString);
					if (urlString.indexOf('?') < 0) {
						httpStringBuilder.append("?");
					} else {
						httpStringBuilder.append("&");
					}
					httpStringBuilder.append(encodedRequestParams);
					urlString = httpStringBuilder.toString();
				}
			}
			break;
		case POST:
			break;
		}
		URL url = new URL(urlString);
		StringBuilder sb = new StringBuilder();
		HttpURLConnection con = null;
		InputStream in = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		OutputStream out = null;
		PrintStream ps = null;
		FileInputStream fis = null;
		String line;
		try {
			con = (HttpURLConnection)url.openConnection();
			con.setConnectTimeout(mConnectTimeout);
			con.setReadTimeout(mReadTimeout);

			for (Iterator<Map.Entry<String, String>> ite = mRequestHeaders.entrySet().iterator(); ite.hasNext();) {
				Map.Entry<String, String> entry = ite.next();
				con.setRequestProperty(entry.getKey(), entry.getValue());
			}

			switch (method) {
			case GET:
				con.setRequestMethod("GET");
				break;
			case POST:
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				try {
					if (!mIsMultipart) {
						out = con.getOutputStream();
						try {
							ps = new PrintStream(out);
							ps.print(getEncodedRequestParams());
						} finally {
							if (ps != null) {
								ps.close();
							}
						}
						// The break leaves the switch only after the finally block below has
						// closed the output stream.
						break;
					}
					// The boundary is derived from the clock; a part body that happens to contain
					// this string would be split wrongly.
					String boundary = Long.toString(System.currentTimeMillis());
					con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					con.setUseCaches(false);
					// Zero selects the default chunk size, so large files are streamed rather than
					// buffered whole in memory.
					con.setChunkedStreamingMode(0);
					out = con.getOutputStream();
					for (Iterator<Map.Entry<String, Object>> ite = mRequestParams.entrySet().iterator(); ite.hasNext();) {
						Map.Entry<String, Object> entry = ite.next();
						Object value = entry.getValue();
						out.write("--".getBytes());
						out.write(boundary.getBytes());
						out.write("\r\n".getBytes());
						out.write("Content-Disposition: form-data; name=\"".getBytes());
						out.write(entry.getKey().getBytes());
						out.write("\"".getBytes());
						if (value instanceof HttpFile) {
							out.write(("; filename=\"" + ((HttpFile)value).getFileName() + "\"").getBytes());
						}
						out.write("\r\n".getBytes());
						// Every part, String values included, is labelled
						// application/octet-stream.
						out.write("Content-Type: application/octet-stream\r\n".getBytes());
						out.write("\r\n".getBytes());
						if (value instanceof HttpFile) {
							try {
								fis = new FileInputStream((HttpFile)value);
								byte[] buffer = new byte[8192];
								int size;
								while ((size = fis.read(buffer)) > 0) {
									if (mTerminate) {
										throw new InterruptedException();
									}
									out.write(buffer, 0, size);
								}
							} finally {
								if (fis != null) {
									fis.close();
								}
							}
						} else {
							// Uses the platform default charset, not mCharset.
							out.write(((String)value).getBytes());
						}
						out.write("\r\n".getBytes());
					}
					out.write("--".getBytes());
					out.write(boundary.getBytes());
					out.write("--".getBytes());
					out.write("\r\n".getBytes());
					out.flush();
				} finally {
					if (out != null) {
						out.close();
					}
				}
				break;
			case HEAD:
				con.setRequestMethod("HEAD");
				break;
			}

			// HEAD has no body to read; the status code fetched in the finally block below is what
			// sends it.
			if (method != Method.HEAD) {
				try {
					in = con.getInputStream();
					isr = new InputStreamReader(in, mCharset);
					br = new BufferedReader(isr);
					// readLine strips line terminators, so a multi-line body is returned joined
					// with no newlines.
					while ((line = br.readLine()) != null) {
						if (mTerminate) {
							throw new InterruptedException();
						}
						sb.append(line);
					}
				} finally {
					if (br != null) {
						br.close();
					}
					if (isr != null) {
						isr.close();
					}
					if (in != null) {
						in.close();
					}
				}
			}
		} finally {
			if (con != null) {
				try {
					// On failure the status stays 0, so callers see 0 when no response was
					// obtained.
					mStatusCode = con.getResponseCode();
				} catch (Exception e) {
				}
				con.disconnect();
			}
		}
		return sb.toString();
	}

	/**
	 * An empty or non-object body makes the JSONObject constructor throw JSONException.
	 */
	public JSONObject requestToJson(String urlString, Method method) throws IOException, JSONException, InterruptedException {
		String response = request(urlString, method);
		if (response != null) {
			return new JSONObject(response);
		}
		return null;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	/**
	 * Checked only between response lines and between 8192-byte file chunks, so a stalled connect
	 * or read ends only through its timeout.
	 */
	public void terminate() {
		this.mTerminate = true;
	}
}
