/*
 * Stand-in for weibo4andriod.User (Sina Weibo SDK): a user as users/show.json returns it.
 */
package weibo4andriod;

import org.json.JSONObject;

public class User {

	private final String name;

	User(JSONObject json) {
		name = json.optString("name", json.optString("screen_name"));
	}

	public String getName() {
		return name;
	}
}
