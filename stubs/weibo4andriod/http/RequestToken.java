/*
 * Stand-in for weibo4andriod.http.RequestToken (Sina Weibo SDK): an OAuth request token, tied to
 * the Weibo client that got it; exchanging it leaves that client signed in.
 */
package weibo4andriod.http;

import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;

public class RequestToken extends OAuthToken {

	private final Weibo weibo;

	public RequestToken(Weibo weibo, String token, String tokenSecret) {
		super(token, tokenSecret);
		this.weibo = weibo;
	}

	public String getAuthenticationURL() {
		return Weibo.baseURL() + "oauth/authenticate?oauth_token=" + getToken();
	}

	public AccessToken getAccessToken(String verifier) throws WeiboException {
		return weibo.getOAuthAccessToken(this, verifier);
	}
}
