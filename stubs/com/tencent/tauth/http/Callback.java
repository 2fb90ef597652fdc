/*
 * Stand-in for com.tencent.tauth.http.Callback of the Tencent Open API SDK (not on Maven Central):
 * the result of an API call, called on the SDK's worker thread.
 */
package com.tencent.tauth.http;

public interface Callback {

	void onSuccess(Object obj);

	void onFail(int ret, String msg);
}
