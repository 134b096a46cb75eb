// Stand-in for the Facebook SDK's FacebookCallback (obfuscated c.c.f_2; SDK not available here):
// told how a login ended.
package c.c;

import com.facebook.FacebookException;

public interface f_2<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
