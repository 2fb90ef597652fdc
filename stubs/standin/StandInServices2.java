/*
 * The social-network stand-in's endpoints (see SocialStandIn) for Facebook, QQ Weibo, Renren,
 * NetEase Weibo, Tumblr and mixi: logins hand out tokens, uploads are recorded under the service
 * names facebook, qqweibo, renren, netease, tumblr, mixi.
 */
package standin;

import java.io.IOException;

public class StandInServices2 {

	public static void add(SocialStandIn s) {
		facebook(s);
		qqWeibo(s);
		renren(s);
		netease(s);
		tumblr(s);
		mixi(s);
	}

	/** Points the six sharers' address settings at s. */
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
		if (!StandInServices.signedIn(s, token) || text == null || (photoPart != null && photo == null)) {
			return false;
		}
		s.record(service, text, photo);
		return true;
	}

	static void facebook(final SocialStandIn s) {
		tokenLogin(s, "/facebook/dialog/oauth");
		String error = "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Invalid OAuth access token.\"}}";
		s.route("/facebook/me", call -> {
			boolean in = StandInServices.signedIn(s, call.params.get("access_token"));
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
		StandInServices.oauth1(s, "/qqweibo/cgi-bin/", "&name=standin");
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
			if (call.params.get("sig") == null || !StandInServices.signedIn(s, token)) {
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
		StandInServices.oauth1(s, "/netease/oauth/", StandInServices.OAUTH1_USER);
		s.route("/netease/account/verify_credentials.json", call -> {
			boolean in = StandInServices.signedIn(s, call.params.get("oauth_token"));
			call.respond(in ? 200 : 401, "application/json", in ? StandInServices.USER : "{\"error\":\"invalid token\"}");
		});
		s.route("/netease/statuses/", call -> {
			boolean ok = record(s, call, call.params.get("oauth_token"), "netease", call.params.get("status"),
					call.path.endsWith("upload.json") ? "pic" : null);
			call.respond(ok ? 200 : 401, "application/json",
					ok ? StandInServices.status(call.params.get("status")) : "{\"error\":\"invalid token\"}");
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
			call.redirect(StandInServices.addQuery(s.getCallback("mixi"), "code=" + s.newToken("code", "mixi")));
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
				ok = StandInServices.signedIn(s, token);
				call.respond(ok ? 200 : 401, "application/json",
						ok ? "{\"entry\":{\"id\":\"7001\",\"displayName\":\"Stand-in\"}}" : "{\"error\":\"invalid_token\"}");
				return;
			} else if (call.path.equals("/mixi/photo/mediaItems/@me/@self/@default")) {
				ok = StandInServices.signedIn(s, token) && call.body.length > 0 && call.params.get("title") != null;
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
