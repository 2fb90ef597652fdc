package com.pelrero.diguo;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.raldefen.android.common.app.FAppUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HTTP for the sharers that talk to their network without an SDK: form and multipart posts,
 * OAuth 1.0a (HMAC-SHA1) headers, and the service address from a setting.
 */
public class SHHttpUtil {

	/**
	 * This text must not occur inside any part's content, or the server splits the body at that
	 * point.
	 */
	private static final String BOUNDARY = "----SHShareBoundary7d4a6d158c9";

	/** The address under key: a system property of that name, else the manifest meta-data. */
	public static String getBaseUrl(Context context, String key) {
		// A system property set at run time takes precedence over the manifest value.
		String url = System.getProperty(key);
		return url != null ? url : FAppUtil.getMetaData(context, key);
	}

	public static String get(String url, String authorization) throws IOException {
		return request("GET", url, null, null, authorization);
	}

	/**
	 * Posts params: as multipart/form-data when a value is a byte[] (sent as a file part),
	 * else url-encoded.
	 */
	public static String post(String url, Bundle params, String authorization) throws IOException {
		// A single byte[] value turns the whole post into multipart; string values then go as
		// plain form-data parts.
		boolean multipart = false;
		for (String k : params.keySet()) {
			multipart |= params.get(k) instanceof byte[];
		}
		if (!multipart) {
			return request("POST", url, encodeForm(params).getBytes("UTF-8"),
					"application/x-www-form-urlencoded", authorization);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String k : params.keySet()) {
			Object v = params.get(k);
			// The key is used unescaped as name and filename, so it must not hold a quote or a
			// line break.
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + k + "\"").getBytes("UTF-8"));
			if (v instanceof byte[]) {
				body.write(("; filename=\"" + k + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				body.write((byte[]) v);
			} else {
				body.write(("\r\n\r\n" + v).getBytes("UTF-8"));
			}
			body.write("\r\n".getBytes("UTF-8"));
		}
		// The closing delimiter is the boundary followed by two dashes.
		body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return request("POST", url, body.toByteArray(), "multipart/form-data; boundary=" + BOUNDARY,
				authorization);
	}

	/** Sends body (may be null); a status of 300 or more throws with the answer as message. */
	public static String request(String method, String url, byte[] body, String contentType,
			String authorization) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		// Redirects are not followed: a 3xx answer counts as a failure below.
		conn.setInstanceFollowRedirects(false);
		if (authorization != null) {
			conn.setRequestProperty("Authorization", authorization);
		}
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
		}
		int code = conn.getResponseCode();
		// From status 300 on, the body comes from the error stream, which may be null; the answer
		// is then empty.
		InputStream is = code < 300 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (is != null) {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			is.close();
		}
		conn.disconnect();
		String answer = out.toString("UTF-8");
		if (code >= 300) {
			// The message is the status, a space and the answer text, e.g. "401 " followed by the
			// body.
			throw new IOException(code + " " + answer);
		}
		return answer;
	}

	/**
	 * The OAuth 1.0a Authorization header for a request: form holds the url-encoded body
	 * parameters (signed, not put in the header), oauth the extra oauth_* ones (oauth_callback,
	 * oauth_verifier). token and tokenSecret may be null before a token exists.
	 */
	public static String oauthHeader(String method, String url, Bundle form, Bundle oauth,
			String consumerKey, String consumerSecret, String token, String tokenSecret) {
		// A sorted map, so the header lists the oauth_* fields in name order.
		TreeMap<String, String> header = new TreeMap<String, String>();
		header.put("oauth_consumer_key", consumerKey);
		header.put("oauth_nonce", String.valueOf(System.nanoTime()));
		header.put("oauth_signature_method", "HMAC-SHA1");
		header.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		header.put("oauth_version", "1.0");
		if (token != null) {
			header.put("oauth_token", token);
		}
		if (oauth != null) {
			for (String k : oauth.keySet()) {
				header.put(k, oauth.getString(k));
			}
		}
		// The signature also covers the URL query and the form body, but only the oauth_* values
		// go in the header.
		TreeMap<String, String> signed = new TreeMap<String, String>(header);
		int q = url.indexOf('?');
		if (q >= 0) {
			signed.putAll(parseQuery(url.substring(q + 1)));
		}
		if (form != null) {
			for (String k : form.keySet()) {
				signed.put(k, form.getString(k));
			}
		}
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String> e : signed.entrySet()) {
			// Names and values are encoded before joining, then the joined string is encoded again
			// in the base.
			params.append(params.length() > 0 ? "&" : "").append(encode(e.getKey())).append('=')
					.append(encode(e.getValue()));
		}
		String base = method + "&" + encode(q >= 0 ? url.substring(0, q) : url) + "&" + encode(params.toString());
		// The key is consumerSecret&tokenSecret, ending in a bare '&' while there is no token
		// secret.
		String signKey = encode(consumerSecret) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(signKey.getBytes("UTF-8"), "HmacSHA1"));
			header.put("oauth_signature",
					Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));
		} catch (Exception e) {
			// Checked exceptions from the JCA and the charset lookup are turned into unchecked
			// ones.
			throw new IllegalStateException(e);
		}
		StringBuilder auth = new StringBuilder("OAuth ");
		for (Map.Entry<String, String> e : header.entrySet()) {
			// 6 is the length of "OAuth ", so no comma goes before the first field.
			auth.append(auth.length() > 6 ? ", " : "").append(encode(e.getKey())).append("=\"")
					.append(encode(e.getValue())).append('"');
		}
		return auth.toString();
	}

	/** The whole file at path. */
	public static byte[] readFile(String path) throws IOException {
		InputStream is = new FileInputStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		is.close();
		return out.toByteArray();
	}

	/** Lowercase hex MD5 of the UTF-8 text. */
	public static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				// b & 0xff gives an int from 0 to 255, e.g. byte -1 prints as "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** "a=1&b=2" (a query, a fragment or a form answer) as a map; values url-decoded. */
	public static Map<String, String> parseQuery(String s) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			// Pairs without '=' or with an empty name are dropped; a repeated name keeps the last
			// value.
			if (eq > 0) {
				try {
					// URLDecoder also turns '+' into a space.
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return map;
	}

	private static String encodeForm(Bundle params) {
		StringBuilder form = new StringBuilder();
		for (String k : params.keySet()) {
			// Values go through String.valueOf, so a null value is sent as the text "null".
			form.append(form.length() > 0 ? "&" : "").append(encode(k)).append('=')
					.append(encode(String.valueOf(params.get(k))));
		}
		return form.toString();
	}

	/** RFC 3986 percent-encoding, as OAuth signs it. */
	public static String encode(String s) {
		try {
			// URLEncoder follows HTML forms; these replacements give the OAuth form, e.g. "a b*~"
			// becomes "a%20b%2A~".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
