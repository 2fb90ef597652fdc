/*
 * Stand-in for weibo4andriod.Weibo of the Sina Weibo Android SDK (not on Maven Central): the
 * OAuth 1.0a client and the few API calls SinaShare makes. Talks to http://api.t.sina.com.cn/, or
 * to the social stand-in when the system property sns.standin (host:port) is set. The OAuth
 * parameters go in the Authorization header unsigned.
 */
package weibo4andriod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import weibo4andriod.http.AccessToken;
import weibo4andriod.http.ImageItem;
import weibo4andriod.http.OAuthToken;
import weibo4andriod.http.RequestToken;

public class Weibo {

	private String consumerKey;
	/** The token the calls are made with: the request token while it is exchanged, then the access token. */
	private OAuthToken token;

	public static String baseURL() {
		String standIn = System.getProperty("sns.standin");
		return standIn != null ? "http://" + standIn + "/sina/" : "http://api.t.sina.com.cn/";
	}

	public void setOAuthConsumer(String key, String secret) {
		consumerKey = key;
	}

	public void setOAuthAccessToken(AccessToken token) {
		this.token = token;
	}

	public RequestToken getOAuthRequestToken(String callbackURL) throws WeiboException {
		Map<String, String> r = form(request("oauth/request_token", "oauth_callback", callbackURL, null, null));
		return new RequestToken(this, r.get("oauth_token"), r.get("oauth_token_secret"));
	}

	/** Used by RequestToken.getAccessToken; the access token is kept for the calls that follow. */
	public AccessToken getOAuthAccessToken(RequestToken token, String verifier) throws WeiboException {
		this.token = token;
		Map<String, String> r = form(request("oauth/access_token", "oauth_verifier", verifier, null, null));
		AccessToken accessToken = new AccessToken(r.get("oauth_token"), r.get("oauth_token_secret"));
		this.token = accessToken;
		accessToken.setUserId(Long.parseLong(r.get("user_id")));
		return accessToken;
	}

	public User showUser(String id) throws WeiboException {
		return new User(json(request("users/show.json?user_id=" + id, null, null, null, null)));
	}

	public void updateStatus(String status) throws WeiboException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("status", status);
		request("statuses/update.json", null, null, params, null);
	}

	public void uploadStatus(String status, ImageItem item) throws WeiboException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("status", status);
		request("statuses/upload.json", null, null, params, item);
	}

	public IDs getFriendsIDs(long cursor) throws WeiboException {
		JSONObject o = json(request("friends/ids.json?cursor=" + cursor, null, null, null, null));
		try {
			JSONArray a = o.getJSONArray("ids");
			long[] ids = new long[a.length()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = a.getLong(i);
			}
			return new IDs(ids, o.getLong("next_cursor"));
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage());
		}
	}

	/** GET when params and item are null, else POST (multipart when there is an item). */
	private String request(String path, String oauthKey, String oauthValue, Map<String, String> params, ImageItem item)
			throws WeiboException {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(baseURL() + path).openConnection();
			StringBuilder auth = new StringBuilder("OAuth oauth_consumer_key=\"" + enc(consumerKey) + "\"");
			if (token != null) {
				auth.append(", oauth_token=\"" + enc(token.getToken()) + "\"");
			}
			if (oauthKey != null) {
				auth.append(", " + oauthKey + "=\"" + enc(oauthValue) + "\"");
			}
			c.setRequestProperty("Authorization", auth.toString());
			if (path.startsWith("oauth/") || params != null) {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				String boundary = "----weibo" + System.nanoTime();
				c.setRequestProperty("Content-Type", item != null ? "multipart/form-data; boundary=" + boundary
						: "application/x-www-form-urlencoded");
				DataOutputStream out = new DataOutputStream(c.getOutputStream());
				if (params != null) {
					for (Map.Entry<String, String> e : params.entrySet()) {
						if (item != null) {
							out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
									+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
						} else {
							out.write((enc(e.getKey()) + "=" + enc(e.getValue()) + "&").getBytes("UTF-8"));
						}
					}
				}
				if (item != null) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + item.getName()
							+ "\"; filename=\"" + item.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
							.getBytes("UTF-8"));
					out.write(item.getContent());
					out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
				}
				out.close();
			}
			int code = c.getResponseCode();
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			if (code != 200) {
				throw new WeiboException(code + " " + body.toString("UTF-8"));
			}
			return body.toString("UTF-8");
		} catch (IOException e) {
			throw new WeiboException(e.getMessage());
		}
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	private static Map<String, String> form(String body) throws WeiboException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		if (!map.containsKey("oauth_token")) {
			throw new WeiboException("no token in " + body);
		}
		return map;
	}

	private static JSONObject json(String body) throws WeiboException {
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage());
		}
	}
}
