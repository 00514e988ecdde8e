/*
 * Sends a GET request to a URL and reports success only for status 200. doInBackground reads the
 * URL from objects[1] and returns one of two status strings, and onPostExecute hands that string
 * to the registered listener unless none is set or the task was cancelled.
 */
package com.brimelor.android.data;

import android.util.Log;

import com.brimelor.android.utils.NetworkTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class ResendPinTask extends NetworkTask {

	private static final String TAG = "RESEND PIN TASK: "; 
	
	public static final String RESEND_PIN_SUCCESSFUL = "Resend Pin Successful";
	public static final String RESEND_PIN_FAILED = "Resend Pin Failed";
	/**
	 * Each task has its own client, shut down after its single request, so an instance performs
	 * one request only.
	 */
	private DefaultHttpClient client = new DefaultHttpClient();
	private OnResendPinEventListener onResendPinEventListener;
	
	public ResendPinTask() {
		
	}

	public void setResendPinEventListener(OnResendPinEventListener onResendPinEventListener) {
		this.onResendPinEventListener = onResendPinEventListener;
	}
	
	@Override
	protected String doInBackground(Object... objects) {

		String result = RESEND_PIN_FAILED;
		// Callers must pass at least two arguments; objects[0] is not read here.
		String urlString = (String) objects[1];
		HttpUriRequest request = new HttpGet(urlString);

		// execute the request
		try {
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				result = RESEND_PIN_SUCCESSFUL;
			}
		} catch (IOException e) {
			// Aborting releases the request before the client is shut down below.
			request.abort();
			Log.w(getClass().getSimpleName(), "Error for URL " + urlString, e);
			result = RESEND_PIN_FAILED;
		} finally {
			// The client is this task's own, so its connection is released with it.
			client.getConnectionManager().shutdown();
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (onResendPinEventListener != null && !isCancelled()) {
			onResendPinEventListener.resendPinComplete(result);
		}
	}

	public interface OnResendPinEventListener {
		void resendPinComplete(String result);
	}
}
