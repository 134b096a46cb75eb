// Stand-in for Twitter Kit's TwitterConfig (not available here): the settings given to
// Twitter.initialize. Only the auth config is used; there is no logging or debug mode here.
package com.twitter.sdk.android.core;

import android.content.Context;

public final class TwitterConfig {
	final TwitterAuthConfig authConfig;

	private TwitterConfig(TwitterAuthConfig authConfig) {
		this.authConfig = authConfig;
	}

	public static final class Builder {
		private TwitterAuthConfig authConfig;

		/**
		 * Accepts a null context, unlike Twitter Kit, which rejects it.
		 */
		public Builder(Context context) {
		}

		public Builder logger(DefaultLogger logger) {
			return this;
		}

		public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
			this.authConfig = authConfig;
			return this;
		}

		public Builder debug(boolean debug) {
			return this;
		}

		public TwitterConfig build() {
			return new TwitterConfig(authConfig);
		}
	}
}
