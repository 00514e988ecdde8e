/*
 * Holds one shared TextToSpeech engine behind a singleton and routes its start-up and progress
 * callbacks to caller listeners. Callers either call init and then speak(text, flag[, listener]),
 * or use speak(message, listener[, locale]), which posts to the main thread, builds a fresh engine
 * and speaks once it reports SUCCESS. The instance shares the engine, the initialised flag, the
 * locale and the current init and progress listeners across all calls. initialised is only ever
 * set to true, never back to false.
 */
package com.renvolia.framework.androidauto.tts;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.renvolia.framework.controller.MainApplication;

import java.util.HashMap;
import java.util.Locale;

public class TextToSpeechManager implements TextToSpeech.OnInitListener {

	private static final String TAG = "TextToSpeechManager";

	private static TextToSpeechManager instance = new TextToSpeechManager();
	public static TextToSpeechManager getInstance() {
		if (instance == null) instance = new TextToSpeechManager();
		return instance;
	}

	private TextToSpeech tts;
	private boolean initialised = false;

	private TextToSpeechManagerInitListener initListener;
	private TextToSpeechManagerProgressListener progressListener;
	private Locale locale;

	protected TextToSpeechManager() {
		/** INTENTIONALLY EMPTY */
	}

	/**
	 * Creates a new engine each call, shutting down the one it replaces, and replaces the listener
	 * and locale. speak is refused until onInit reports SUCCESS. The start-up of a replaced engine
	 * is ignored, so only the newest call's listener hears onInit, once.
	 */
	public void init(Context context, final TextToSpeechManagerInitListener listener, Locale locale) {

		this.initListener = listener;
		this.locale = locale;
		if (tts != null) tts.shutdown();
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// Listeners are compared by identity; each posted speak call creates a new
				// anonymous listener, so those are always distinct.
				if (listener == initListener) TextToSpeechManager.this.onInit(status);
			}
		});

	}

	/**
	 * Both branches make the same choice, so newerIfPossible does not change which engine call is
	 * used; only the SDK level does.
	 */
	public void speak(String text, boolean newerIfPossible) {
		Log.d(TAG, "speak("+text+")");

		if (initialised) {

			if (newerIfPossible) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					ttsGreater21(text);
				} else {
					ttsUnder20(text);
				}

			} else {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					ttsGreater21(text);
				} else {
					ttsUnder20(text);
				}

			}

		} else {

			// The text is dropped and no progress listener is told.
			Log.e(TAG, "TextToSpeech not initialised");
		}

	}

	@SuppressWarnings("deprecation")
	private void ttsUnder20(String text) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Every utterance on this path uses the fixed ID "MessageId", which is what progress
		// callbacks receive.
		map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
		// QUEUE_FLUSH cuts off whatever is speaking or queued.
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void ttsGreater21(String text) {
		// The ID comes from the manager's hashCode, so it is the same for every utterance of this
		// instance.
		String utteranceId=this.hashCode() + "";
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
	}

	/**
	 * Replaces any earlier progress listener before speaking, so only the latest caller hears the
	 * callbacks.
	 */
	public void speak(String text, boolean newerIfPossible, TextToSpeechManagerProgressListener listener) {
		this.progressListener = listener;
		speak(text, newerIfPossible);
	}

	@Override
	public void onInit(int status) {
		Log.d(TAG, "onInit("+status+")");


		if (status == TextToSpeech.SUCCESS) {

			// Set locale
			if (tts.isLanguageAvailable(locale) >=  TextToSpeech.LANG_AVAILABLE) {
				tts.setLanguage(locale);
			} else {
				Log.d(TAG, "Using default language");
			}

			// Below JELLY_BEAN no progress listener is attached, so progress listeners are never
			// called there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

					@Override
					public void onDone(String utteranceId) {
						if (progressListener != null) {
							progressListener.onDone(utteranceId);
							// Clearing after completion means a listener hears at most one onDone
							// or onError; onStart leaves it in place for that completion.
							progressListener = null;
						}
					}

					@Override
					public void onError(String utteranceId) {
						if (progressListener != null) {
							progressListener.onError(utteranceId);
							progressListener = null;
						}
					}

					@Override
					public void onStart(String utteranceId) {
						if (progressListener != null) {
							progressListener.onStart(utteranceId);
						}
					}

				});
			}

			initialised = true;

		}

		// Runs on failure as well as success, so initListener must not be null here.
		initListener.onInit(status);
	}

	public interface TextToSpeechManagerInitListener {
		/**
		 * Called to signal the completion of the TextToSpeech engine
		 * initialization.
		 *
		 * @param status
		 *            {@link TextToSpeech#SUCCESS} or
		 *            {@link TextToSpeech#ERROR}.
		 */
		public void onInit(int status);
	}

	/**
	 * init runs on the main looper with the application as context. Each call shuts down the
	 * previous engine, which ends anything it is still saying. On failure onError receives the
	 * message text rather than an utterance ID.
	 */
	public void speak(String message, TextToSpeechManagerProgressListener listener) {

		Handler mainHandler = new Handler(Looper.getMainLooper());

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {

				TextToSpeechManager.getInstance().init(
						MainApplication.getInstance(),
						new TextToSpeechManagerInitListener() {

							@Override
							public void onInit(int status) {
								if (status == TextToSpeech.SUCCESS) {
									// true only picks the flag value; the SDK check in speak
									// decides the engine call.
									TextToSpeechManager.getInstance().speak(message, true, listener);
								} else {
									if (listener != null) listener.onError(message);
								}
							}
						}, Locale.getDefault());


			}
		};
		mainHandler.post(myRunnable);


	}

	/**
	 * Same as the two-argument speak, but uses locale when given and falls back to the default
	 * locale when it is null.
	 */
	public void speak(String message, TextToSpeechManagerProgressListener listener, Locale locale) {

		Handler mainHandler = new Handler(Looper.getMainLooper());

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {

				TextToSpeechManager.getInstance().init(
						MainApplication.getInstance(),
						new TextToSpeechManagerInitListener() {

							@Override
							public void onInit(int status) {
								if (status == TextToSpeech.SUCCESS) {
									TextToSpeechManager.getInstance().speak(message, true, listener);
								} else {
									if (listener != null) listener.onError(message);
								}
							}
						}, locale == null ? Locale.getDefault() : locale);


			}
		};
		mainHandler.post(myRunnable);

	}

	/**
	 * onError gets the engine's utterance ID during speech, or the message text when engine
	 * start-up fails in the posted speak forms.
	 */
	public interface TextToSpeechManagerProgressListener {

		void onError(String message);
		void onStart(String message);
		void onDone(String message);

	}
}
