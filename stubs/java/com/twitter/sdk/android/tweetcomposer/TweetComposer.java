/*
 * Stand-in for Twitter's tweet composer (not served by the registry): Builder(Context).text(String)
 * .show() starts a plain share intent carrying the text, for any app that takes text/plain.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class TweetComposer {

	public static class Builder {

		private final Context context;
		private String text;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder text(String text) {
			this.text = text;
			return this;
		}

		/**
		 * The Twitter kit opens the Twitter app or its web composer, while this offers any app
		 * that takes text.
		 */
		public void show() {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	}
}
