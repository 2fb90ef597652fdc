/*
 * Stand-in for weibo4andriod.http.OAuthToken (Sina Weibo SDK): an OAuth token and its secret, the
 * common part of RequestToken and AccessToken.
 */
package weibo4andriod.http;

public class OAuthToken {

	private final String token;
	private final String tokenSecret;

	public OAuthToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
