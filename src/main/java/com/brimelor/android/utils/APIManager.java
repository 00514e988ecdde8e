package com.brimelor.android.utils;

import android.os.Handler;
import android.os.Looper;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the delegate messaging API. Each call runs on its own thread and its result goes to
 * the static delegate on the main thread as processFinish(callerId, HTTP status, body); the status
 * is 0 and the body null when the server could not be reached. Every call but login sends the
 * account token as a bearer token.
 */
public class APIManager {

	/**
	 * callerId is one of the CALLER_ constants, so a single delegate can tell which call answered.
	 */
	public interface AsyncResponse {
		void processFinish(int callerId, int status, String output);
	}

	public static final int CALLER_LOGIN = 1;
	public static final int CALLER_DELEGATES = 2;
	public static final int CALLER_START_NEW_CONVERSATION = 3;
	public static final int CALLER_ALL_CONVERSATIONS = 4;
	public static final int CALLER_POST_MESSAGE = 5;
	public static final int CALLER_SET_AS_READ = 6;
	public static final int CALLER_SINGLE_CONVERSATION = 7;

	/**
	 * Both timeouts are in milliseconds and apply per stage. An unreachable server reports status
	 * 0 after about 15 s.
	 */
	private static final int CONNECTION_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 15000;

	/** Receives every result; read when the result arrives, so it is the screen set last. */
	public static AsyncResponse delegate = null;

	private static String apiUrl = null;
	/**
	 * Bound to the main looper, so processFinish always runs on the main thread whatever thread
	 * made the call.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void setApiUrl(String url) {
		// Paths are appended with a leading "/".
		apiUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * Login is sent without a token. Its answer is expected to provide the token for the other
	 * calls.
	 */
	public static void login(String pin) {
		JSONObject body = new JSONObject();
		try {
			body.put("pin", pin);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(CALLER_LOGIN, "POST", "/login", null, body);
	}

	public static void delegates(String token) {
		request(CALLER_DELEGATES, "GET", "/delegates", token, null);
	}

	public static void conversation(String token, String message, int[] recipients, String uniqueId) {
		JSONObject body = new JSONObject();
		try {
			JSONArray ids = new JSONArray();
			for (int id : recipients) {
				ids.put(id);
			}
			body.put("recipients", ids);
			body.put("body", message);
			body.put("uniqueid", uniqueId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(CALLER_START_NEW_CONVERSATION, "POST", "/conversations", token, body);
	}

	public static void getAllConversations(String token) {
		request(CALLER_ALL_CONVERSATIONS, "GET", "/conversations", token, null);
	}

	public static void postMessage(String token, int conversationId, String message, String uniqueId) {
		JSONObject body = new JSONObject();
		try {
			body.put("body", message);
			body.put("uniqueid", uniqueId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(CALLER_POST_MESSAGE, "POST", "/conversations/" + conversationId + "/messages", token, body);
	}

	public static void setConversationAsRead(String token, int conversationId, int messageId) {
		JSONObject body = new JSONObject();
		try {
			body.put("messageId", messageId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(CALLER_SET_AS_READ, "POST", "/conversations/" + conversationId + "/read", token, body);
	}

	/**
	 * Messages of one conversation with an id above afterMessageId ("0" for all of them).
	 */
	public static void singleConversationMessages(String token, String conversationId, String afterMessageId) {
		// Both ids go into the path and query unencoded, so they must be URL-safe, e.g. numeric.
		request(CALLER_SINGLE_CONVERSATION, "GET", "/conversations/" + conversationId + "?after=" + afterMessageId,
				token, null);
	}

	private static void request(final int callerId, final String method, final String path, final String token,
			final JSONObject body) {
		// A screen opened before the home screen (from a push) finds the URL in the config.
		if (apiUrl == null && MainApplication.getInstance() != null && MainApplication.getInstance().config != null) {
			setApiUrl(MainApplication.getInstance().config.getValue("urls", "apiUrl"));
		}
		// The URL is fixed here, so a later setApiUrl does not change a request already started.
		final String url = apiUrl + path;
		new Thread() {
			@Override
			public void run() {
				int status = 0;
				String output = null;
				HttpURLConnection connection = null;
				try {
					Log.d("APIManager", method + " " + url);
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method);
					connection.setConnectTimeout(CONNECTION_TIMEOUT);
					connection.setReadTimeout(READ_TIMEOUT);
					connection.setRequestProperty("Accept", "application/json");
					if (token != null) {
						connection.setRequestProperty("Authorization", "Bearer " + token);
					}
					if (body != null) {
						byte[] bytes = body.toString().getBytes("UTF-8");
						// Output must be enabled before getOutputStream. It is only set when there
						// is a body, so GET stays GET.
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
						OutputStream out = connection.getOutputStream();
						out.write(bytes);
						out.close();
					}
					// Reading the response code sends the request and waits for the answer.
					status = connection.getResponseCode();
					// Error answers carry their body on the error stream.
					InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
					// The error stream can be null when an error answer has no body; output then
					// stays null with the real status.
					if (in != null) {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						int n;
						while ((n = in.read(buffer)) != -1) {
							bytes.write(buffer, 0, n);
						}
						in.close();
						output = bytes.toString("UTF-8");
					}
				} catch (Exception e) {
					Log.e("APIManager", method + " " + url + " failed: " + e.getMessage());
					// Any failure, even while reading a body after the status arrived, is reported
					// as 0 and null.
					status = 0;
					output = null;
				} finally {
					if (connection != null) {
						// Disconnecting in finally releases the connection whether or not the
						// request failed.
						connection.disconnect();
					}
				}
				final int finalStatus = status;
				final String finalOutput = output;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The delegate is read at delivery. When it is null the result is dropped.
						if (delegate != null) {
							delegate.processFinish(callerId, finalStatus, finalOutput);
						}
					}
				});
			}
		}.start();
	}
}
