/*
 * Stand-in for weibo4andriod.http.RequestToken (Sina Weibo SDK): an OAuth request token, tied to
 * the Weibo client that got it; exchanging it leaves that client signed in.
 */
package weibo4andriod.http;

import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;

public class RequestToken {

	private final Weibo weibo;
	private final String token;
	private final String tokenSecret;

	public RequestToken(Weibo weibo, String token, String tokenSecret) {
		this.weibo = weibo;
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public String getAuthenticationURL() {
		return Weibo.baseURL() + "oauth/authenticate?oauth_token=" + token;
	}

	public AccessToken getAccessToken(String verifier) throws WeiboException {
		return weibo.getOAuthAccessToken(this, verifier);
	}
}
