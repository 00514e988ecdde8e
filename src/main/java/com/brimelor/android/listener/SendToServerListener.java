package com.brimelor.android.listener;

/**
 * Told whether a registration (drinks) or a rating (session or day) reached the server. The
 * callbacks come on the background thread that sent it.
 */
public interface SendToServerListener {

	/**
	 * An implementation that touches views must switch to the main thread first.
	 */
	void registrationReceived();

	void registrationNotSent();

	void ratingReceived();

	void ratingNotSent();
}
