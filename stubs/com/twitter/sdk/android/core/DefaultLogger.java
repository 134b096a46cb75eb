// Stand-in for Twitter Kit's DefaultLogger (not available here): the log level given to the SDK,
// which logs nothing here.
package com.twitter.sdk.android.core;

public class DefaultLogger {
	public DefaultLogger(int logLevel) {
	}
}
