// Stand-in for Twitter Kit's DefaultLogger (not available here): the lowest android.util.Log level
// the SDK logs at.
package com.twitter.sdk.android.core;

public class DefaultLogger {
	final int logLevel;

	public DefaultLogger(int logLevel) {
		this.logLevel = logLevel;
	}
}
