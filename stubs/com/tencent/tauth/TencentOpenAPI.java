/*
 * Stand-in for com.tencent.tauth.TencentOpenAPI (Tencent Open API SDK): the open-id lookup and the
 * photo upload, each on a worker thread. Talks to https://graph.qq.com, or to the social stand-in
 * when the system property sns.standin (host:port) is set.
 */
package com.tencent.tauth;

import android.os.Bundle;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class TencentOpenAPI {

	public static String baseURL() {
		String standIn = System.getProperty("sns.standin");
		return standIn != null ? "http://" + standIn + "/qq" : "https://graph.qq.com";
	}

	public static void openid(final String accessToken, final Callback callback) {
		new Thread() {
			public void run() {
				try {
					String body = read(new URL(baseURL() + "/oauth2.0/me?access_token="
							+ URLEncoder.encode(accessToken, "UTF-8")).openConnection());
					// the answer is wrapped as callback( {...} );
					JSONObject json = new JSONObject(body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1));
					if (json.has("openid")) {
						callback.onSuccess(new OpenId(json.getString("openid")));
					} else {
						callback.onFail(json.optInt("error", -1), json.optString("error_description"));
					}
				} catch (Exception e) {
					callback.onFail(-1, String.valueOf(e));
				}
			}
		}.start();
	}

	/** params: picture (byte[]), photodesc, title. */
	public static void uploadPic(final String accessToken, final String appId, final String openId,
			final Bundle params, final Callback callback) {
		new Thread() {
			public void run() {
				try {
					String boundary = "----tauth" + System.nanoTime();
					HttpURLConnection c = (HttpURLConnection) new URL(baseURL() + "/photo/upload_pic").openConnection();
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					DataOutputStream out = new DataOutputStream(c.getOutputStream());
					String[][] fields = { { "access_token", accessToken }, { "oauth_consumer_key", appId },
							{ "openid", openId }, { "format", "json" }, { "photodesc", params.getString("photodesc") },
							{ "title", params.getString("title") } };
					for (String[] f : fields) {
						out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n"
								+ (f[1] == null ? "" : f[1]) + "\r\n").getBytes("UTF-8"));
					}
					byte[] picture = params.getByteArray("picture");
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"picture\"; filename=\""
							+ params.getString("title") + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					out.write(picture == null ? new byte[0] : picture);
					out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
					out.close();
					JSONObject json = new JSONObject(read(c));
					if (json.optInt("ret", -1) == 0) {
						callback.onSuccess(json);
					} else {
						callback.onFail(json.optInt("ret", -1), json.optString("msg"));
					}
				} catch (Exception e) {
					callback.onFail(-1, String.valueOf(e));
				}
			}
		}.start();
	}

	private static String read(java.net.URLConnection c) throws java.io.IOException {
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
