/*
 * The endpoints of the social-network stand-in (see SocialStandIn), one method per service.
 * A new service adds a method here and one line in add().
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
}
