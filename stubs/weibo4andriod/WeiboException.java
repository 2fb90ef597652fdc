/*
 * Stand-in for weibo4andriod.WeiboException (Sina Weibo SDK): a failed Weibo call.
 */
package weibo4andriod;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
