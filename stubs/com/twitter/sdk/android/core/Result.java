// Stand-in for Twitter Kit's Result (not available here): the data a request produced.
package com.twitter.sdk.android.core;

public class Result<T> {
	public final T data;

	public Result(T data) {
		this.data = data;
	}
}
