// Stand-in for the Facebook SDK's FacebookCallback (SDK not available here):
// told how a login ended.
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
