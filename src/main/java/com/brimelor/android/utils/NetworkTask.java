package com.brimelor.android.utils;

import android.os.AsyncTask;

/**
 * A network request off the main thread: doInBackground gets the request's arguments and returns
 * the result that onPostExecute hands on.
 */
public abstract class NetworkTask extends AsyncTask<Object, Void, String> {
}
