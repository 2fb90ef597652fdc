/*
 * Stand-in for com.tencent.tauth.bean.OpenId (Tencent Open API SDK): the user's open id.
 */
package com.tencent.tauth.bean;

public class OpenId {

	private final String openId;

	public OpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}
}
