/*
 * Stand-in for weibo4andriod.http.AccessToken (Sina Weibo SDK): an OAuth access token.
 */
package weibo4andriod.http;

public class AccessToken extends OAuthToken {

	private long userId;

	public AccessToken(String token, String tokenSecret) {
		super(token, tokenSecret);
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}
