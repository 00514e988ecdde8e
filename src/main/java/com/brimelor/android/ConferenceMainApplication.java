/*
 * Application object for the conference app. On start it sets up logging and, once the framework
 * is ready, restores the user's planner marks from settings and saved meetings from a private
 * file, then starts the programme feed and requests push registration. Planner marks live in
 * plannerItems and are mirrored to settings as index-keyed "id#rated#addBeforeFinish" strings,
 * rewritten in full on each change. Meetings are held both in the feed and in the meetings list,
 * which is serialized on one background writer. Conversations are serialized one file per id.
 * Registration and rating posts run on their own threads, send JSON to configured URLs and report
 * back through a listener.
 */
package com.brimelor.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.brimelor.android.data.ConversationItem;
import com.brimelor.android.data.ConversationOverviewItem;
import com.brimelor.android.data.DelegatesItem;
import com.brimelor.android.data.MessageItem;
import com.brimelor.android.data.PlannerItem;
import com.brimelor.android.data.ProgramFeed;
import com.brimelor.android.data.ProgrammeItem;
import com.brimelor.android.listener.SendToServerListener;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.okhttp3.AimAdvert;
import com.renvolia.framework.player.AudioService;
import com.renvolia.framework.player.StreamingService;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.LogConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screens reach this object through getInstance, and read and write its public fields directly as
 * shared state.
 */
public class ConferenceMainApplication extends MainApplication {

	public static final String ADVERT_CONFIG_ATTR = "url";
	public static final String ADVERT_CONFIG_ELEMENT = "ads";
	public static final String ADVERT_TYPE = "banner";

	/**
	 * File in the app's private storage, written by saveMeetingsToFile and read back by
	 * retrieveMeetingsFromFile.
	 */
	private static final String MEETINGS_OFFLINE_FILE = "meetings.txt";
	/** Writes the meetings file, one save after another in the order they were asked for. */
	private final java.util.concurrent.Executor meetingsWriter = java.util.concurrent.Executors.newSingleThreadExecutor();

	public int messageHighId = 0;
	public int conversationRefreshInterval = 10000;
	public int messageRefreshInterval = 30000;

	/**
	 * Planner ids are compared case-insensitively throughout. The list's order decides the index
	 * keys written to markedItems.
	 */
	public ArrayList<PlannerItem> plannerItems;
	/**
	 * Settings loaded under "plannerProgramme", holding keys "0" to "n-1" with one planner entry
	 * each.
	 */
	public Settings markedItems;
	public ProgramFeed programFeed;
	public DelegatesItem[] delegates;

	/**
	 * Meetings added by addMeeting. Null until initApp runs, so addMeeting and removePlanner need
	 * initApp to have run first.
	 */
	public ArrayList<ProgrammeItem> meetings;

	public ConversationOverviewItem[] conViewItem;
	public ConversationItem[] convItem;

	public AimAdvert currentAdvert;

	/**
	 * The cast holds only when the framework's theApp is this class.
	 */
	public static ConferenceMainApplication getInstance() {
		return (ConferenceMainApplication) theApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.init(this, new LogConfig() {

			@Override
			public HashSet<String> getPackagesToMute() {
				// An empty set mutes no package.
				return new HashSet<String>();
			}

			@Override
			public HashSet<Class<?>> getClassesToMute() {
				return null;
			}

			@Override
			public byte getLogLevel() {
				return 31;
			}

		});
		// Without an initialised framework, initApp is skipped, so plannerItems, markedItems,
		// meetings and programFeed stay null.
		if (frameworkInitialised) {
			initApp();
			registerForPush();
		}
	}

	/**
	 * Asks the push service for a registration id for the config's sender. It answers with a
	 * REGISTRATION broadcast, which GCMReceiver stores.
	 */
	private void registerForPush() {
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER");
		registration.setPackage("com.google.android.gsf");
		// The push protocol reads the package behind this PendingIntent to identify the app.
		registration.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registration.putExtra("sender", config.getValue("push", "senderId"));
		startService(registration);
	}

	/**
	 * The audio library is chosen before any other setup, so any stream started later uses it.
	 */
	public void initApp() {
		StreamingService.setAudioLibrary(AudioService.AudioLibrary.EXO);

		// Restore the planner items stored in the settings

		plannerItems = new ArrayList<PlannerItem>();

		markedItems = new Settings();
		markedItems.load(this, "plannerProgramme");
		Map<String, ?> sharedPreferencesValues = markedItems.getAll();
		String toSend = "";
		if (sharedPreferencesValues != null && plannerItems.size() != sharedPreferencesValues.size()) {
			// Reading from the highest index down adds the entries in reverse of their stored
			// order, and the next save keeps that reversed order.
			for (int i = sharedPreferencesValues.size() - 1; i >= 0; i--) {
				String sharedPreferencesValue = markedItems.getString(Integer.toString(i));
				// The limit of three parts means a value such as "42#true#false" gives id "42",
				// rated true and addBeforeFinish false.
				String splitter[] = sharedPreferencesValue.split("#", 3);
				PlannerItem item = new PlannerItem();
				item.setPlanner(splitter[0], Boolean.parseBoolean(splitter[1]), Boolean.parseBoolean(splitter[2]));
				// A null context and save=false restore the entry without a toast and without
				// rewriting settings during the loop.
				addPlanner(null, item, false);
				if (toSend.length() > 0)
					toSend += ",";
				toSend += sharedPreferencesValue;
			}
		}

		// The saved meetings join the programme now and again after each parse, which replaces its
		// items; the planner marks are set with them.
		meetings = retrieveMeetingsFromFile();
		programFeed = new ProgramFeed();
		programFeed.setCache(this, true);
		programFeed.setUrl(config.getValue("urls", "programmeUrl"));
		Observer restoreMeetings = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// The observer acts only when the feed reports its current item list; any other
				// notification is ignored.
				if (data == programFeed.getProgrammeItemList()) {
					for (ProgrammeItem meeting : meetings)
						programFeed.addProgrammeItem(meeting);
					programFeed.sortProgrammesByTime();
					for (ProgrammeItem item : programFeed.getProgrammeItemList())
						item.inPlanner = isPlannerAdded(item.id);
				}
			}
		};
		// Calling the observer once by hand merges the meetings into whatever list the feed
		// already holds, before the observer is registered.
		restoreMeetings.update(programFeed, programFeed.getProgrammeItemList());
		programFeed.addObserver(restoreMeetings);
		// The feed is started only after the observer is registered, so the first parse already
		// triggers the merge.
		programFeed.startFeed();
	}

	/**
	 * Returns false without change when the id is already present, and true once added. With save,
	 * every key is rewritten from 0, so items a, b, c end up at keys "0", "1" and "2".
	 */
	public boolean addPlanner(Context context, PlannerItem item, boolean save) {
		Log.e("addPlanner(" + item.id + ")");
		if (containsItem(plannerItems, item.id)) {
			return false;
		} else {

			plannerItems.add(item);

			// save all the items added to the planner
			if (save) {
				// Clearing every key before the rewrite leaves only the current list in settings.
				markedItems.deleteAll();
				for (int i = 0; i < plannerItems.size(); i++) {
					PlannerItem plannerItem = plannerItems.get(i);
					markedItems.set(Integer.toString(i), plannerItem.id + "#" + plannerItem.programmeRated + "#"
							+ plannerItem.addBeforeFinish);
				}
				markedItems.save();
				// The toast is shown only when a context is given and the feed knows the item's
				// id.
				if (context != null && programFeed != null) {
					ProgrammeItem prog = programFeed.getItemById(item.id);
					if (prog != null)
						Toast.makeText(context, prog.title + " has been added to your planner", Toast.LENGTH_SHORT)
								.show();
				}
			}
			return true;
		}
	}

	/**
	 * Opens the calendar's insert screen prefilled for the user to confirm. The description is
	 * reduced to plain text and the location comes from config.
	 */
	public void addCalendarEvent(Activity activity, ProgrammeItem item) {
		activity.startActivity(new Intent(Intent.ACTION_INSERT)
		.setData(Events.CONTENT_URI)
		.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.getStartTimeMs())
		.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, item.getEndTimeMs())
		.putExtra(Events.TITLE, item.title)
		.putExtra(Events.DESCRIPTION, stripHtml(item.description))
		.putExtra(Events.EVENT_LOCATION, config.getValue("text","calendarEventLocation"))
		.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY));
	}

	/**
	 * Acts only when the AddToCalendar setting is true. It opens the calendar view at the item's
	 * start time through a URI of the form .../time/<startMs>.
	 */
	public void editCalendarEvent(Activity activity, ProgrammeItem item) {
		if(settings.getBoolean("AddToCalendar")) {
			Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
			builder.appendPath("time");
			ContentUris.appendId(builder, item.getStartTimeMs());
			activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(builder.build()));
		}
	}

	/**
	 * NFD splits a character such as "é" into "e" plus a combining mark, and the regex then
	 * removes the marks, so "Café" becomes "Cafe".
	 */
	public String deAccent(String str) {
		String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
		Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		return pattern.matcher(nfdNormalizedString).replaceAll("");
	}

	/**
	 * The feed is re-sorted after each add so the new meeting takes its place by time. The
	 * meetings list then records it and is persisted.
	 */
	public void addMeeting(ProgrammeItem item) {
		programFeed.addProgrammeItem(item); // add meeting to feed
		programFeed.sortProgrammesByTime();
		meetings.add(item);
		saveMeetingsToFile();
	}

	/**
	 * The file is written on a background thread from a copy of the meetings list taken here, so
	 * later changes to the list do not reach a save in progress. Failures are only printed.
	 */
	private void saveMeetingsToFile() {
		final ArrayList<ProgrammeItem> saved = new ArrayList<ProgrammeItem>(meetings);
		meetingsWriter.execute(new Runnable() {

			@Override
			public void run() {
				FileOutputStream fos = null;
				try {
					// MODE_PRIVATE replaces the whole file on each save, so the file always holds
					// the latest list.
					fos = openFileOutput(MEETINGS_OFFLINE_FILE, Context.MODE_PRIVATE);
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(saved);
					// Closing the object stream flushes it. The finally block closes fos when the
					// write fails before this point.
					os.close();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fos != null) {
							fos.close();
							fos = null;
						}
					} catch (Exception exFinally) {
						exFinally.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Returns an empty list when the file is missing or unreadable, and otherwise the list as
	 * saveMeetingsToFile wrote it.
	 */
	public ArrayList<ProgrammeItem> retrieveMeetingsFromFile() {
		ArrayList<ProgrammeItem> savedMeetings = new ArrayList<ProgrammeItem>();
		FileInputStream fis = null;
		try {
			fis = openFileInput(MEETINGS_OFFLINE_FILE);
			ObjectInputStream is = new ObjectInputStream(fis);
			savedMeetings = (ArrayList<ProgrammeItem>) is.readObject();
			is.close();
			fis.close();
		} catch (IOException | ClassNotFoundException e) {
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}

		return savedMeetings;
	}

	/**
	 * The settings keys are rewritten densely from 0, so removing b from a, b, c leaves "0"=a and
	 * "1"=c. Meetings with the same id are dropped only when a context is given and the feed still
	 * holds the item.
	 */
	public void removePlanner(Context context, PlannerItem item) {
		Log.e("removePlanner(" + item.id + ")");
		removeItem(plannerItems, item.id);

		markedItems.deleteAll();

		for (int i = 0; i < plannerItems.size(); i++) {
			PlannerItem plannerItem = plannerItems.get(i);
			markedItems.set(Integer.toString(i), plannerItem.id + "#" + plannerItem.programmeRated + "#" + plannerItem.addBeforeFinish);
		}
		markedItems.save();
		if (context != null && programFeed != null) {
			ProgrammeItem prog = programFeed.getItemById(item.id);
			if (prog != null) {
				Toast.makeText(context, prog.title + " has been removed from your planner", Toast.LENGTH_SHORT).show();

				// Walking backwards lets remove(i) shift only entries that have already been
				// visited. Each removal triggers its own save.
				for (int i = meetings.size() - 1; i >= 0; i--) {
					if (meetings.get(i).id.equalsIgnoreCase(item.id)) {
						meetings.remove(i);
						saveMeetingsToFile();
					}
				}
			}
		}
	}

	/**
	 * Returns "" for null. From API 24 it passes the legacy mode flag, and older versions use the
	 * single-argument form. Either way the result is plain text.
	 */
	public String stripHtml(String html) {
		if (html != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
			} else {
				return Html.fromHtml(html).toString();
			}
		} else {
			return "";
		}
	}

	/**
	 * Returns the index of the first case-insensitive id match, or -1 when there is none or the
	 * list is null.
	 */
	public int findPositionById(String Id) {
		Log.e("findPositionById(" + Id + ")");
		if (plannerItems != null) {
			Log.e("plannerItems not null");
			Log.e("plannerItems.size() " + plannerItems.size());
			for (int i = 0; i < plannerItems.size(); i++) {
				Log.e("(plannerItems.get(" + i + ")." + Id + ".equalsIgnoreCase(" + Id + ")");
				if (plannerItems.get(i).id.equalsIgnoreCase(Id)) {
					return i;
				}
			}
		} else
			Log.e("plannerItems is null");
		return -1;
	}

	/**
	 * Expects a non-null list; isPlannerAdded adds the null check.
	 */
	public boolean containsItem(ArrayList<PlannerItem> planner_Items, String Id) {
		for (PlannerItem item : planner_Items) {
			if (item.id.equalsIgnoreCase(Id))
				return true;
		}
		return false;
	}

	public boolean isPlannerAdded(String Id) {
		if (plannerItems != null)
			return containsItem(plannerItems, Id);
		else
			return false;
	}

	/**
	 * The loop does not stop early, so the last matching item is returned, or null when none
	 * matches.
	 */
	public PlannerItem getPlannerItem(ArrayList<PlannerItem> planner_Items, String Id) {
		PlannerItem selectedItem = null;
		for (PlannerItem item : planner_Items) {
			if (item.id.equalsIgnoreCase(Id))
				selectedItem = item;
		}

		return selectedItem;
	}

	/**
	 * Picks the last entry whose id matches and removes at most one entry per call.
	 */
	private void removeItem(ArrayList<PlannerItem> planner_Items, String Id) {
		Log.e("removeItem(" + Id + ")");
		PlannerItem selectedItem = null;
		for (PlannerItem item : planner_Items) {
			if (item.id.equalsIgnoreCase(Id)) {
				Log.e("removeItem(" + Id + ") found");
				selectedItem = item;
			}
		}

		if (selectedItem != null) {
			boolean removed = planner_Items.remove(selectedItem);
			Log.e("removed = " + removed);
		}
	}

	public void saveConversationItem(final Context context, ConversationItem conversationItem) {
		// A copy taken here is written, so the screens' sorting of the message list does not reach
		// a save in progress.
		final ConversationItem saved = new ConversationItem();
		saved.id = conversationItem.id;
		// The delegates field is assigned, so the copy shares it with the original.
		saved.delegates = conversationItem.delegates;
		saved.messageList = conversationItem.messageList == null ? null : new ArrayList<MessageItem>(conversationItem.messageList);
		// Each call starts its own thread, so two saves for the same id are not ordered against
		// each other.
		new Thread() {
			@Override
			public void run() {
				// The file name is the same prefix plus id that loadConversation reads.
				String filename = "rde" + saved.id;
				FileOutputStream outputStream = null;
				ObjectOutputStream os = null;

				try {
					outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
					os = new ObjectOutputStream(outputStream);
					os.writeObject(saved);
					outputStream.getFD().sync();

				} catch (Exception e) {
					e.printStackTrace();
				} finally {

					try {
						if (os != null) {
							os.close();
							os = null;
						}
						if (outputStream != null) {
							outputStream.close();
							outputStream = null;
						}
					} catch (Exception exFinally) {
						exFinally.printStackTrace();
					}

				}
			}
		}.start();
	}

	/**
	 * Returns null when the file is missing, cannot be read, or holds another class. It opens the
	 * file through the application context.
	 */
	public ConversationItem loadConversation(Context context, int id) {
		Log.d("loadConversation(" + id + ")");
		String filename = "rde" + id;
		FileInputStream inputStream = null;
		ObjectInputStream is = null;
		try {
			inputStream = context.getApplicationContext().openFileInput(filename);
			is = new ObjectInputStream(inputStream);
			return (ConversationItem) is.readObject();
		} catch (FileNotFoundException e) {
			Log.e("loadConversation FileNotFoundException");
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
					is = null;
				}
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (IOException e) {
			}
		}

		return null;
	}

	/**
	 * Does nothing until the streaming service is bound and streamingServiceBinder is set.
	 */
	public void setStreamingRemoteControl() {
		Log.d("setRemoteControl ()");
		if (streamingServiceBinder != null) {
			streamingServiceBinder.initRemoteControl(streamingIntentReceiverClass);
		}
	}

	@Override
	public void updateStreamingRemoteControl(Bitmap artwork) {
		Log.d("updateRemoteControl ()");
		if (streamingServiceBinder != null) {
			streamingServiceBinder.updateRemoteControl(artwork, false);
		}
	}

	@Override
	public void clean() {
		super.clean();

		if (settings.contains("appStarted")) {
			settings.delete("appStarted");
		}

	}

	/**
	 * Returns the first delegate with a matching id, or null when the array is null or nothing
	 * matches.
	 */
	public String getDelegateNameById(int id) {
		if (delegates != null) {
			for (DelegatesItem item : delegates) {
				if (item.id == id)
					return item.name;
			}
		}
		return null;
	}

	/**
	 * A locale Collator orders lowercased sortOrder values, so "émile" sorts before "zoe", where
	 * plain String comparison would put it after. The list has the array's size, so toArray writes
	 * back into the same array.
	 */
	public void sortDelegateNameAlphabetically() {
		if (delegates != null) {
			List<DelegatesItem> tempList = new ArrayList<DelegatesItem>(Arrays.asList(delegates));
			Collections.sort(tempList, new Comparator<DelegatesItem>() {

				@Override
				public int compare(DelegatesItem o1, DelegatesItem o2) {
					return Collator.getInstance().compare(o1.sortOrder.toLowerCase(), o2.sortOrder.toLowerCase());
				}
			});
			delegates = tempList.toArray(delegates);
		}
	}

	/**
	 * The listener is called on this background thread, not the UI thread. Any exception escaping
	 * the post is reported as registrationNotSent.
	 */
	public void sendDrinksRegistration(final String name, final String company, final String email,
			final SendToServerListener listener) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					sendDrinksRegistrationHttpPost(name, company, email, listener);
				} catch (Exception e) {
					Log.d("Registration failed: " + e.getMessage());
					listener.registrationNotSent();
				}
			}
		};
		thread.start();
	}

	/**
	 * Runs the session rating post off the calling thread. An exception becomes ratingNotSent.
	 */
	public void rateSession(final String sessionTitle, final int sessionId, final int userRating,
			final SendToServerListener listener) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					sendRateSessionHttpPost(sessionTitle, sessionId, userRating, listener);
				} catch (Exception e) {
					Log.d("Registration failed: " + e.getMessage());
					e.printStackTrace();
					listener.ratingNotSent();
				}
			}
		};
		thread.start();
	}

	/**
	 * Runs the day rating post off the calling thread. An exception becomes ratingNotSent.
	 */
	public void rateDay(final int rating, final String comments, final SendToServerListener listener) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					sendRateDayHttpPost(rating, comments, listener);
				} catch (Exception e) {
					Log.d("Registration failed: " + e.getMessage());
					listener.ratingNotSent();
				}
			}
		};
		thread.start();
	}

	private void sendDrinksRegistrationHttpPost(final String name, final String company, final String email,
			SendToServerListener listener) {
		Log.d("sendRateSessionHttpPost()");
		JSONObject registrationDetails = new JSONObject();

		String jsonRegistrationStr = "";

		try {
			registrationDetails.put("name", name);
			registrationDetails.put("company", company);
			registrationDetails.put("email", email);

			jsonRegistrationStr = registrationDetails.toString();

			Log.d(registrationDetails.toString(2));
		} catch (JSONException jsonEx) {
			return;
		}

		HttpResponse httpResponse = sendHttpPost(jsonRegistrationStr, config.getValue("urls", "drinksUrl"));

		// Only HTTP 200 counts as success. A null response from a failed send, or any other
		// status, reports the registration as not sent.
		if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			// The flag is saved before the listener is told, so the listener already sees it
			// stored.
			settings.set("DrinksRegistrationSent", true);

			settings.save();
			listener.registrationReceived();
			try {
				// Consuming the content releases the response body.
				httpResponse.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			listener.registrationNotSent();
		}

	}

	/**
	 * Sends a JSON object with rating and comments to the same ratingUrl the session ratings use.
	 * On 200 it records RatingDaySent.
	 */
	private void sendRateDayHttpPost(final int rating, final String comments, SendToServerListener listener) {
		Log.d("sendRateSessionHttpPost()");
		JSONObject reviewDay = new JSONObject();

		String jsonRateStr = "";

		try {

			reviewDay.put("rating", rating);
			reviewDay.put("comments", comments);

			jsonRateStr = reviewDay.toString();

			Log.d(reviewDay.toString(2));
		} catch (JSONException jsonEx) {
			return;
		}

		HttpResponse httpResponse = sendHttpPost(jsonRateStr, config.getValue("urls", "ratingUrl"));

		if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			settings.set("RatingDaySent", true);

			settings.save();
			listener.ratingReceived();
			try {
				httpResponse.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			listener.ratingNotSent();
		}

	}

	/**
	 * Builds a new client for each call and sends JSON with matching headers. Any exception, such
	 * as a bad URL or a network failure, yields null. The body is left for the caller to consume.
	 */
	private HttpResponse sendHttpPost(String jsonStr, String postURL) {

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost request = new HttpPost(postURL);

		Log.d("rateUrl: " + postURL);

		request.setHeader("Content-Type", "application/json");
		request.setHeader("Accept", "application/json");

		try {
			StringEntity body = new StringEntity(jsonStr);
			request.setEntity(body);
			return httpClient.execute(request);
		} catch (Exception e) {
		}
		return null;
	}

	private void sendRateSessionHttpPost(final String sessionTitle, final int sessionId, final int userRating,
			SendToServerListener listener) {
		Log.d("sendRateSessionHttpPost()");
		JSONObject review = new JSONObject();

		String jsonRateStr = "";

		try {

			// The session id is also the suffix of the per-session settings keys.
			review.put("sessionId", sessionId);
			review.put("sessionName", sessionTitle);
			review.put("rating", userRating);

			jsonRateStr = review.toString();

			Log.d(review.toString(2));
		} catch (JSONException jsonEx) {
			return;
		}

		// On success, session 17 rated 4 stores RatingSessionSent17=true,
		// RatingSessionOpen17=false and RatingSessionRating17=4.
		HttpResponse httpResponse = sendHttpPost(jsonRateStr, config.getValue("urls", "ratingUrl"));

		if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			settings.set("RatingSessionSent" + sessionId, true);
			settings.set("RatingSessionOpen" + sessionId, false);
			settings.set("RatingSessionRating" + sessionId, userRating);
			Log.d("RAT rating: "+userRating);
			settings.save();
			listener.ratingReceived();
			try {
				httpResponse.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			listener.ratingNotSent();
		}

	}

	public void onShareRatingButtonClick(String rating, String sessionname) {
		Log.d("onShareRatingButtonClick()");
		// With no config, the subject, message and URL all stay empty.
		String shareSubject = config != null ? config.getValue("text", "shareSubjectRate") : "";
		String shareMessage = "";
		String shareUrl= config != null ? config.getValue("urls","rateUrl") : "";
		if (config != null) {
			if (sessionname != null && config.hasValue("text", "shareMessageRate")) {
				shareMessage = config.getValue("text", "shareMessageRate");
				shareMessage = shareMessage.replace("#SESSION#", sessionname);
				shareMessage = shareMessage.replace("#RATING#", rating);
			} else if (config.hasValue("text", "shareDayMessageRate")) {
				shareMessage = config.getValue("text", "shareDayMessageRate");
				shareMessage = shareMessage.replace("#RATING#", rating);
			}
		}

		List<Intent> targetedShareIntents = new ArrayList<Intent>();

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);

		// One intent is built per activity that handles text/plain, each sharing the subject. One
		// package id is sent only the share URL as text, and all the others get the message.
		for (ResolveInfo info : resInfo) {
			String packageName = info.activityInfo.packageName;
			Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
			targetedShareIntent.setType("text/plain");

			targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
			if (TextUtils.equals(packageName, "com.facebook.katana")) {
				targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);
			} else {
				targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
			}
			targetedShareIntent.setPackage(packageName);
			targetedShareIntents.add(targetedShareIntent);
		}
		// The first intent becomes the chooser's main target, and the rest go in
		// EXTRA_INITIAL_INTENTS so the chooser lists each app.
		Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share your rating?");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		// NEW_TASK is needed because the activity is started from the application context rather
		// than from an activity.
		chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(chooserIntent);
	}

}
