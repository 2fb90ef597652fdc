/*
 * Stand-in for weibo4andriod.http.AccessToken (Sina Weibo SDK): an OAuth access token.
 */
package weibo4andriod.http;

public class AccessToken {

	private final String token;
	private final String tokenSecret;
	private long userId;

	public AccessToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}
