/*
 * The endpoints of the social-network stand-in (see SocialStandIn), one method per service.
 * A new service adds a method here and one line in add(). Logins hand out tokens; uploads are
 * recorded under the service names twitter, flickr, sina, qqspace, facebook, qqweibo, renren,
 * netease, tumblr, mixi.
 */
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServices {

	public static void add(SocialStandIn s) {
		twitter(s);
		flickr(s);
		sina(s);
		qqSpace(s);
		facebook(s);
		qqWeibo(s);
		renren(s);
		netease(s);
		tumblr(s);
		mixi(s);
	}

	/** True when the call carries an access token that this stand-in issued (prefix "at"). */
	static boolean signedIn(SocialStandIn s, String token) {
		return token != null && token.startsWith("at") && s.tokens.containsKey(token);
	}

	static String addQuery(String url, String query) {
		return url + (url.contains("?") ? "&" : "?") + query;
	}

	/** The user fields of an OAuth 1.0a access token answer. */
	static final String OAUTH1_USER = "&user_id=7001&screen_name=standin";

	/** OAuth 1.0a: request token, login page (redirects to oauth_callback), access token (user: its user fields). */
	static void oauth1(final SocialStandIn s, String base, final String user) {
		s.route(base + "request_token", call -> {
			String callback = call.params.get("oauth_callback");
			if (call.params.get("oauth_consumer_key") == null || callback == null) {
				call.respond(401, "text/plain", "consumer key and callback needed");
				return;
			}
			String token = s.newToken("rt", callback);
			call.respond(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=s" + token
					+ "&oauth_callback_confirmed=true");
		});
		SocialStandIn.Route login = call -> {
			String token = call.params.get("oauth_token");
			String callback = token == null ? null : s.tokens.get(token);
			if (callback == null || !token.startsWith("rt")) {
				call.respond(401, "text/plain", "unknown request token");
				return;
			}
			String verifier = s.newToken("v", token);
			call.redirect(addQuery(callback, "oauth_token=" + token + "&oauth_verifier=" + verifier));
		};
		s.route(base + "authenticate", login);
		s.route(base + "authorize", login);
		s.route(base + "access_token", call -> {
			String token = call.params.get("oauth_token");
			String verifier = call.params.get("oauth_verifier");
			if (token == null || verifier == null || !token.equals(s.tokens.remove(verifier))) {
				call.respond(401, "text/plain", "verifier does not match the request token");
				return;
			}
			String access = s.newToken("at", "7001");
			call.respond(200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=s" + access + user);
		});
	}

	static final String USER = "{\"id\":7001,\"name\":\"Stand-in\",\"screen_name\":\"standin\","
			+ "\"created_at\":\"Sat Dec 12 08:00:00 +0000 2026\"}";

	static String status(String text) {
		return "{\"id\":" + System.nanoTime() + ",\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
				+ "\",\"created_at\":\"Sat Dec 12 08:00:00 +0000 2026\",\"user\":" + USER + "}";
	}

	static void twitter(final SocialStandIn s) {
		oauth1(s, "/twitter/oauth/", OAUTH1_USER);
		// img.ly photos waiting for the status that links them
		final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
		s.route("/twitter/1.1/account/verify_credentials.json", call -> {
			if (!signedIn(s, call.params.get("oauth_token"))) {
				call.respond(401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid token\"}]}");
				return;
			}
			call.respond(200, "application/json", USER);
		});
		s.route("/twitter/1.1/statuses/update.json", call -> {
			String text = call.params.get("status");
			if (!signedIn(s, call.params.get("oauth_token")) || text == null) {
				call.respond(401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid token\"}]}");
				return;
			}
			byte[] photo = null;
			for (Map.Entry<String, byte[]> e : photos.entrySet()) {
				if (text.contains(e.getKey())) {
					photo = photos.remove(e.getKey());
				}
			}
			s.record("twitter", text, photo);
			call.respond(200, "application/json", status(text));
		});
		// img.ly (OAuth Echo: the Twitter credentials come in X-Verify-Credentials-Authorization)
		s.route("/api/2/upload.json", call -> {
			byte[] media = call.files.get("media");
			if (!signedIn(s, call.params.get("oauth_token")) || media == null) {
				call.respond(401, "application/json", "{\"error\":\"unauthorized\"}");
				return;
			}
			String url = "http://img.ly/" + s.newToken("p", "");
			photos.put(url, media);
			call.respond(200, "application/json", "{\"url\":\"" + url + "\"}");
		});
	}

	static void flickr(final SocialStandIn s) {
		final String auth = "<auth><token>%s</token><perms>write</perms>"
				+ "<user nsid=\"7001@N01\" username=\"standin\" fullname=\"Stand-in\"/></auth>";
		s.route("/services/rest/", call -> {
			String method = String.valueOf(call.params.get("method"));
			String token = call.params.get("auth_token");
			String frob = call.params.get("frob");
			String body;
			if (method.equals("flickr.auth.getFrob")) {
				body = "<frob>" + s.newToken("frob", "new") + "</frob>";
			} else if (method.equals("flickr.auth.getToken") && frob != null && "authorized".equals(s.tokens.get(frob))) {
				s.tokens.remove(frob);
				body = String.format(auth, s.newToken("at", "7001"));
			} else if (method.equals("flickr.auth.checkToken") && signedIn(s, token)) {
				body = String.format(auth, token);
			} else if (method.equals("flickr.photos.comments.addComment") && signedIn(s, token)
					&& s.tokens.containsKey(String.valueOf(call.params.get("photo_id")))) {
				s.record("flickr", call.params.get("comment_text"), null);
				body = "<comment id=\"" + s.newToken("c", "") + "\"/>";
			} else {
				call.respond(200, "text/xml", "<rsp stat=\"fail\"><err code=\"98\" msg=\"Refused: " + method + "\"/></rsp>");
				return;
			}
			call.respond(200, "text/xml", "<rsp stat=\"ok\">" + body + "</rsp>");
		});
		// the login page: marks the frob as authorized and goes on to the app's callback
		s.route("/services/auth/", call -> {
			String frob = call.params.get("frob");
			if (frob == null || !s.tokens.containsKey(frob) || s.getCallback("flickr") == null) {
				call.respond(400, "text/plain", "unknown frob or no callback registered");
				return;
			}
			s.tokens.put(frob, "authorized");
			call.redirect(addQuery(s.getCallback("flickr"), "frob=" + frob));
		});
		s.route("/services/upload/", call -> {
			byte[] photo = call.files.get("photo");
			if (!signedIn(s, call.params.get("auth_token")) || photo == null) {
				call.respond(200, "text/xml", "<rsp stat=\"fail\"><err code=\"98\" msg=\"Invalid auth token\"/></rsp>");
				return;
			}
			String text = call.params.get("description") != null ? call.params.get("description") : call.params.get("title");
			s.record("flickr", text, photo);
			call.respond(200, "text/xml", "<rsp stat=\"ok\"><photoid>" + s.newToken("photo", "") + "</photoid></rsp>");
		});
	}

	static void sina(final SocialStandIn s) {
		oauth1(s, "/sina/oauth/", OAUTH1_USER);
		s.route("/sina/users/show.json", call -> {
			if (!signedIn(s, call.params.get("oauth_token"))) {
				call.respond(401, "application/json", "{\"error\":\"invalid token\"}");
				return;
			}
			call.respond(200, "application/json", USER);
		});
		SocialStandIn.Route post = call -> {
			String text = call.params.get("status");
			if (!signedIn(s, call.params.get("oauth_token")) || text == null) {
				call.respond(401, "application/json", "{\"error\":\"invalid token\"}");
				return;
			}
			// the upload API takes the status URL-encoded
			if (call.files.containsKey("pic")) {
				text = URLDecoder.decode(text, "UTF-8");
			}
			s.record("sina", text, call.files.get("pic"));
			call.respond(200, "application/json", status(text));
		};
		s.route("/sina/statuses/upload.json", post);
		s.route("/sina/statuses/update.json", post);
	}

	static void qqSpace(final SocialStandIn s) {
		s.route("/qq/oauth2.0/authorize", call -> {
			String redirect = call.params.get("redirect_uri");
			if (call.params.get("client_id") == null || redirect == null) {
				call.redirect(redirect + "#error=100001&error_description=client_id");
				return;
			}
			call.redirect(redirect + "#access_token=" + s.newToken("at", "qq") + "&expires_in=7776000");
		});
		s.route("/qq/oauth2.0/me", call -> {
			String token = call.params.get("access_token");
			if (!signedIn(s, token)) {
				call.respond(200, "text/plain", "callback( {\"error\":100016,\"error_description\":\"access token check failed\"} );");
				return;
			}
			call.respond(200, "text/plain", "callback( {\"client_id\":\"qq\",\"openid\":\"OID" + token + "\"} );");
		});
		s.route("/qq/photo/upload_pic", call -> {
			String token = call.params.get("access_token");
			byte[] picture = call.files.get("picture");
			if (!signedIn(s, token) || !("OID" + token).equals(call.params.get("openid")) || picture == null) {
				call.respond(200, "application/json", "{\"ret\":100014,\"msg\":\"token or openid invalid\"}");
				return;
			}
			s.record("qqspace", call.params.get("photodesc"), picture);
			call.respond(200, "application/json", "{\"ret\":0,\"msg\":\"\"}");
		});
	}

	/** Points the address settings of Facebook, QQ Weibo, Renren, NetEase Weibo, Tumblr and mixi at s. */
	static void point(SocialStandIn s) {
		String base = "http://localhost:" + s.getPort();
		System.setProperty("FACEBOOK_GRAPH_URL", base + "/facebook/");
		System.setProperty("QQ_WEIBO_API_URL", base + "/qqweibo/");
		System.setProperty("RENREN_API_URL", base + "/renren/");
		System.setProperty("NETEASE_WEIBO_API_URL", base + "/netease/");
		System.setProperty("TUMBLR_API_URL", base + "/tumblr/");
		System.setProperty("MIXI_API_URL", base + "/mixi/");
	}

	/** OAuth 2 login page of the token kind: back to redirect_uri with the token in the fragment. */
	static void tokenLogin(final SocialStandIn s, String path) {
		s.route(path, call -> {
			String redirect = call.params.get("redirect_uri");
			if (call.params.get("client_id") == null || redirect == null) {
				call.respond(400, "text/plain", "client_id and redirect_uri needed");
				return;
			}
			call.redirect(redirect + "#access_token=" + s.newToken("at", "7001") + "&expires_in=3600");
		});
	}

	/** Records text and photo (file part photoPart) when the token is one this stand-in issued. */
	static boolean record(SocialStandIn s, SocialStandIn.Call call, String token, String service, String text,
			String photoPart) throws IOException {
		byte[] photo = photoPart == null ? null : call.files.get(photoPart);
		if (!signedIn(s, token) || text == null || (photoPart != null && photo == null)) {
			return false;
		}
		s.record(service, text, photo);
		return true;
	}

	static void facebook(final SocialStandIn s) {
		tokenLogin(s, "/facebook/dialog/oauth");
		String error = "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Invalid OAuth access token.\"}}";
		s.route("/facebook/me", call -> {
			boolean in = signedIn(s, call.params.get("access_token"));
			call.respond(in ? 200 : 400, "application/json", in ? "{\"id\":\"7001\",\"name\":\"Stand-in\"}" : error);
		});
		s.route("/facebook/me/photos", call -> {
			boolean ok = record(s, call, call.params.get("access_token"), "facebook", call.params.get("message"), "source");
			call.respond(ok ? 200 : 400, "application/json", ok ? "{\"id\":\"" + s.newToken("p", "") + "\"}" : error);
		});
		s.route("/facebook/me/feed", call -> {
			boolean ok = record(s, call, call.params.get("access_token"), "facebook", call.params.get("message"), null);
			call.respond(ok ? 200 : 400, "application/json", ok ? "{\"id\":\"" + s.newToken("f", "") + "\"}" : error);
		});
	}

	static void qqWeibo(final SocialStandIn s) {
		// Tencent's access token answer names the user
		oauth1(s, "/qqweibo/cgi-bin/", "&name=standin");
		s.route("/qqweibo/api/t/add", call -> {
			boolean ok = record(s, call, call.params.get("oauth_token"), "qqweibo", call.params.get("content"),
					call.path.endsWith("add_pic") ? "pic" : null);
			call.respond(200, "application/json", ok ? "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"id\":\"" + s.newToken("t", "")
					+ "\"}}" : "{\"ret\":3,\"msg\":\"check sign error\"}");
		});
	}

	static void renren(final SocialStandIn s) {
		tokenLogin(s, "/renren/oauth/authorize");
		s.route("/renren/restserver.do", call -> {
			String method = String.valueOf(call.params.get("method"));
			String token = call.params.get("access_token");
			String body = null;
			if (call.params.get("sig") == null || !signedIn(s, token)) {
				method = "without sig or token";
			} else if (method.equals("users.getInfo")) {
				body = "[{\"uid\":7001,\"name\":\"Stand-in\"}]";
			} else if (method.equals("photos.upload")
					&& record(s, call, token, "renren", call.params.get("caption"), "upload")) {
				body = "{\"pid\":\"" + s.newToken("p", "") + "\"}";
			} else if (method.equals("status.set") && record(s, call, token, "renren", call.params.get("status"), null)) {
				body = "{\"result\":1}";
			}
			call.respond(200, "application/json",
					body != null ? body : "{\"error_code\":2000,\"error_msg\":\"refused: " + method + "\"}");
		});
	}

	static void netease(final SocialStandIn s) {
		oauth1(s, "/netease/oauth/", OAUTH1_USER);
		s.route("/netease/account/verify_credentials.json", call -> {
			boolean in = signedIn(s, call.params.get("oauth_token"));
			call.respond(in ? 200 : 401, "application/json", in ? USER : "{\"error\":\"invalid token\"}");
		});
		s.route("/netease/statuses/", call -> {
			boolean ok = record(s, call, call.params.get("oauth_token"), "netease", call.params.get("status"),
					call.path.endsWith("upload.json") ? "pic" : null);
			call.respond(ok ? 200 : 401, "application/json",
					ok ? status(call.params.get("status")) : "{\"error\":\"invalid token\"}");
		});
	}

	static void tumblr(final SocialStandIn s) {
		// xAuth: user name and password for a token
		s.route("/tumblr/oauth/access_token", call -> {
			String user = call.params.get("x_auth_username");
			String password = call.params.get("x_auth_password");
			if (!"client_auth".equals(call.params.get("x_auth_mode")) || call.params.get("oauth_consumer_key") == null
					|| user == null || user.isEmpty() || password == null || password.isEmpty()) {
				call.respond(401, "text/plain", "Invalid xAuth credentials.");
				return;
			}
			String access = s.newToken("at", user);
			call.respond(200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=s" + access);
		});
		s.route("/tumblr/v2/user/info", call -> {
			String user = s.tokens.get(String.valueOf(call.params.get("oauth_token")));
			call.respond(user != null ? 200 : 401, "application/json", user != null
					? "{\"meta\":{\"status\":200},\"response\":{\"user\":{\"name\":\"" + user + "\"}}}"
					: "{\"meta\":{\"status\":401,\"msg\":\"Not Authorized\"}}");
		});
		s.route("/tumblr/v2/blog/", call -> {
			String token = call.params.get("oauth_token");
			boolean photo = "photo".equals(call.params.get("type"));
			boolean ok = call.path.equals("/tumblr/v2/blog/" + s.tokens.get(String.valueOf(token)) + ".tumblr.com/post")
					&& record(s, call, token, "tumblr", call.params.get(photo ? "caption" : "body"), photo ? "data" : null);
			call.respond(ok ? 201 : 401, "application/json", ok ? "{\"meta\":{\"status\":201},\"response\":{\"id\":"
					+ System.nanoTime() + "}}" : "{\"meta\":{\"status\":401,\"msg\":\"Not Authorized\"}}");
		});
	}

	static void mixi(final SocialStandIn s) {
		// authorization code to the callback URL registered for "mixi"
		s.route("/mixi/connect_authorize", call -> {
			if (call.params.get("client_id") == null || s.getCallback("mixi") == null) {
				call.respond(400, "text/plain", "client_id needed, no callback registered");
				return;
			}
			call.redirect(addQuery(s.getCallback("mixi"), "code=" + s.newToken("code", "mixi")));
		});
		s.route("/mixi/token", call -> {
			String code = String.valueOf(call.params.get("code"));
			if (!"authorization_code".equals(call.params.get("grant_type")) || call.params.get("client_secret") == null
					|| s.tokens.remove(code) == null) {
				call.respond(401, "application/json", "{\"error\":\"invalid_grant\"}");
				return;
			}
			call.respond(200, "application/json", "{\"access_token\":\"" + s.newToken("at", "7001")
					+ "\",\"refresh_token\":\"" + s.newToken("rf", "") + "\",\"expires_in\":900}");
		});
		s.route("/mixi/", call -> {
			String auth = call.header("Authorization");
			String token = auth != null && auth.startsWith("OAuth ") ? auth.substring(6) : null;
			boolean ok;
			if (call.path.equals("/mixi/people/@me/@self")) {
				ok = signedIn(s, token);
				call.respond(ok ? 200 : 401, "application/json",
						ok ? "{\"entry\":{\"id\":\"7001\",\"displayName\":\"Stand-in\"}}" : "{\"error\":\"invalid_token\"}");
				return;
			} else if (call.path.equals("/mixi/photo/mediaItems/@me/@self/@default")) {
				ok = signedIn(s, token) && call.body.length > 0 && call.params.get("title") != null;
				if (ok) {
					s.record("mixi", call.params.get("title"), call.body);
				}
			} else {
				ok = call.path.equals("/mixi/voice/statuses")
						&& record(s, call, token, "mixi", call.params.get("status"), null);
			}
			call.respond(ok ? 201 : 401, "application/json", ok ? "{\"id\":\"" + s.newToken("m", "") + "\"}"
					: "{\"error\":\"invalid_token\"}");
		});
	}
}
