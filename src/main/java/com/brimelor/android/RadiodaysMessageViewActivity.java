/*
 * Shows a single conversation, polls the server for new messages and posts replies. onCreate takes
 * the conversation id from the intent, and loadConversation reads the stored conversation on a
 * background thread. onConversationLoaded then either fetches delegates first (when
 * rdeApp.delegates is null) or fetches messages directly. Every API reply lands in processFinish,
 * keyed by caller id: a messages reply is merged into item, saved, marked read and redrawn, and
 * the refreshMessage poll is rescheduled on mHandler. A 401 queues the caller id in failedRequests
 * and schedules a login; a successful login stores the new token and replays the queue.
 * isRefreshing and isPaused are shared by the poll and the callbacks so that requests neither
 * overlap nor run while paused.
 */
package com.brimelor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimelor.android.data.ConversationItem;
import com.brimelor.android.data.DelegatesItem;
import com.brimelor.android.list.MessageAdapter;
import com.brimelor.android.utils.APIManager;
import com.brimelor.android.widget.PredicateLayout;
import com.renvolia.framework.controller.fragment.ProgressDialogFragment;
import com.renvolia.framework.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * APIManager.delegate is a static field assigned in onCreate and onResume, so replies go to
 * whichever activity set it last.
 */
public class RadiodaysMessageViewActivity extends ConferenceActivity
		implements APIManager.AsyncResponse {
	
	/**
	 * -1 means the intent carried no id; loadConversation and the poll then send nothing.
	 */
	int conversationId = -1;
	private ProgressDialogFragment progressDialog;
	
	private static final int LOGIN_WAIT_MS = 1000;
	private static final int MAX_MESSAGE_LENGTH = 500;
	/**
	 * With 3, the first two 401 replies each schedule a login and the third finishes the activity;
	 * only a successful login resets loginErrorCount.
	 */
	private static final int MAX_LOGIN_ERRORS = 3;
	private int loginErrorCount = 0;
	/**
	 * Caller ids of requests rejected with 401, replayed and then cleared after the next
	 * successful login; a caller id rejected twice is queued and replayed twice.
	 */
	private ArrayList<Integer> failedRequests;
	private Handler mHandler = new Handler();

	/**
	 * True while a messages request is outstanding; the poll skips its request while it is set.
	 */
	boolean isRefreshing = false;
	boolean isPaused = false;
	/**
	 * Ensures recipient labels are added to lytRecipient once, not on every messages reply.
	 */
	boolean isRecipientInited = false;
	/**
	 * Conversation held in memory: first read from storage on a background thread, then grown by
	 * merging the messages each server reply brings.
	 */
	ConversationItem item;
	Button btnSend;
	ListView lstMessages;
	PredicateLayout lytRecipient;
	EditText edtNewMessage;
	MessageAdapter messageAdapter;
	/**
	 * Self-rescheduling poll. removeCallbacks before postDelayed keeps at most one pending copy,
	 * even when onResume or a reply has already scheduled it.
	 */
	Runnable refreshMessage = new Runnable() {
		public void run() {
			Log.e("refreshMessage");
			if (!isPaused) {
				Log.e("refreshMessage !isPaused");
				// isRefreshing is cleared by each caller 7 response but a 401 (asked again after a new
				// login) and a 404, which leaves polling requests suppressed.
				if (conversationId != -1 && !isRefreshing) {
					isRefreshing = true;
					int latestHighId = 0;
					if (item != null) {
						latestHighId = item.getLatestHighId();
					}
					APIManager.singleConversationMessages(
							app.settings.getString("account_token"),
							"" + conversationId,
							"" + latestHighId);
				}
				// Rescheduled even when the request was skipped, so polling resumes once the
				// outstanding request finishes.
				if (mHandler != null) {
					mHandler.removeCallbacks(refreshMessage);
					mHandler.postDelayed(refreshMessage,
							rdeApp.conversationRefreshInterval);
				}
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate()");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.write_message_page);
		
		// When app is null or the framework is not initialised, the activity finishes without
		// loading anything.
		if (app != null && app.frameworkInitialised) {
			conversationId = getIntent().getIntExtra("conversationId", -1);
			// Stored for as long as this screen exists; onDestroy deletes it again.
			app.settings.set("currentConversationId", conversationId);
			app.settings.save();

			// Set before loadConversation so that the replies triggered after loading come back
			// here.
			APIManager.delegate = this;
			isPaused = false;

			loadConversation();
			Log.e("STARTTED_MESSAGE_VIEW" + " with id: " + conversationId);
			
			// Created before any reply can arrive, because the loading thread hands off to the UI
			// thread, which runs only after onCreate returns.
			failedRequests = new ArrayList<Integer>();

			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				ab.setTitle(R.string.message_page_title);
				ab.setDisplayUseLogoEnabled(false);
				ab.setDisplayHomeAsUpEnabled(true);
			}
			
			// Turned off while a conversation is being viewed; onDestroy turns it back on.
			app.settings.set("newMessageDialogEnabled", false);
		} else {
			Log.e("Tried to restart crashed app. Exiting.");
			finish();
		}
	}
	
	@Override
	public void onHeaderBackButtonListener(View v) {
		onBackPressed();
	}
	
	/**
	 * Used by the 404 dialog to go back to the conversation list, closing this screen.
	 */
	protected void startMessageActivity() {
		Intent i = new Intent(this, RadiodaysMessageActivity.class);

		startActivity(i);

		finish();
	}
	
	/**
	 * Clears the stored PIN, token and ids and drops the delegate cache before returning to the
	 * main screen.
	 */
	public void onLogoutButtonListener(View v) {
		Log.d("onLogoutButtonListener()");
		
		app.settings.delete("account_pin");
		app.settings.delete("account_token");
		app.settings.delete("account_id");
		app.settings.delete("userId");
		app.settings.save();
		
		rdeApp.delegates = null;
		
		startMainActivity();
	}
	
	protected void startMainActivity() {
		Intent i = new Intent(this, RadiodaysMainActivity.class);
		
		startActivity(i);
		
		finish();
	}
	
	/**
	 * Polling restarts after one full interval, not at once.
	 */
	@Override
	public void onResume() {
		Log.d("onResume()");
		super.onResume();
		APIManager.delegate = this;
		isPaused = false;

		if (mHandler != null) {
			mHandler.removeCallbacks(refreshMessage);
			mHandler.postDelayed(refreshMessage,
					rdeApp.conversationRefreshInterval);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
		if (mHandler != null) {
			mHandler.removeCallbacks(refreshMessage);
		}
	}

	/**
	 * Undoes what onCreate set in settings and stops both the poll and any pending login.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isPaused = true;
		
		if (app != null
				&& app.settings != null
				&& app.settings.contains("currentConversationId")) {
			app.settings.delete("currentConversationId");
			app.settings.save();
		}
		if (app != null && app.settings != null) {
			app.settings.set("newMessageDialogEnabled", true); // push dialogs show again
			app.settings.save();
		}
		
		if (mHandler != null) {
			mHandler.removeCallbacks(refreshMessage);
		}
		
		cancelLoginTimer();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		app.analytics.sendAnalyticsStartActivity(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		app.analytics.sendAnalyticsStopActivity(this);
	}

	/**
	 * Adds one label per id in item.delegates whose name rdeApp can resolve; unknown ids are
	 * skipped. getDimension already returns pixels, and the result is scaled by density again, so
	 * a 4px dimension at density 2 gives (int)(0.5 + 8) = 8.
	 */
	public void loadRecipient() {
		if (item != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					lytRecipient = (PredicateLayout) findViewById(R.id.lytReceipientList);
					TextView txt[] = new TextView[item.delegates.length];
					int margin = (int) (0.5f + getResources()
							.getDimension(
									R.dimen.message_row_new_count_padding)
							* getResources().getDisplayMetrics().density);
					LinearLayout.LayoutParams lp;
					for (int i = 0; i < txt.length; i++) {
						txt[i] = new TextView(RadiodaysMessageViewActivity.this);
						if (rdeApp.getDelegateNameById(item.delegates[i]) != null) {
							txt[i].setText(rdeApp.getDelegateNameById(item.delegates[i]));
							lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.setMargins(margin, margin, margin, margin);
							txt[i].setLayoutParams(lp);
							txt[i].setPadding(margin, margin, margin, margin);
							txt[i].setBackgroundColor(getResources().getColor(
									R.color.message_recipient_text_background));
							txt[i].setTextColor(getResources().getColor(
									R.color.message_recipient_text));
							txt[i].setMaxLines(1);
							txt[i].setTextSize(
									TypedValue.COMPLEX_UNIT_PX,
									getResources().getDimension(
											R.dimen.new_message_receipient_text_size));
							lytRecipient.addView(txt[i]);
						}
					}
					// Set even when no name resolved, so labels are not retried later.
					isRecipientInited = true;
				}
			});
		}
	}

	/**
	 * Draws only when item belongs to conversationId. The list is sorted in place on the UI
	 * thread; the first call creates the adapter and later calls refresh it.
	 */
	public void showMessages() {
		Log.e("showMessages()");
		Log.e("conversationId: " + conversationId);
		if (item != null && item.id == conversationId) {
			Log.e("item != null");
			runOnUiThread(new Runnable() {
				public void run() {
					lstMessages = (ListView) findViewById(R.id.lstMessages);
					Collections.sort(item.messageList);
					// account_id lets the adapter tell the user's own messages from the others'.
					int userId = app.settings.getInt("account_id");
					if (lstMessages.getAdapter() == null) {
						Log.e("lstMessages.getAdapter() == null");
						MessageAdapter adapter = new MessageAdapter(
								RadiodaysMessageViewActivity.this,
								R.id.txtReceiveName, item.messageList, userId);
						lstMessages.setAdapter(adapter);
					} else {
						Log.e("lstMessages.getAdapter()).refresh(item.messageList)");
						((MessageAdapter) lstMessages.getAdapter())
								.refresh(item.messageList);
					}
				}
			});
		} else {
			Log.e("item == null");
		}
	}

	public void onHeaderCancelButtonListener(View v) {
		Log.d("onHeaderCancelButtonListener()");
		onHeaderBackButtonListener(null);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	// Send the message - listener for the send button
	public void onSendButtonListener(View v) {
		Log.d("onSendButtonListener");
		EditText edtMessage = (EditText) findViewById(R.id.edtNewMessage);
		if (edtMessage != null && edtMessage.getText() != null) {
			String message = edtMessage.getText().toString();

			// Empty text and text over MAX_MESSAGE_LENGTH (500) characters are rejected locally
			// with a toast, and nothing is sent; polling goes on.
			if (message.length() == 0) {
				Toast.makeText(thisActivity, "Please enter a message...",
						Toast.LENGTH_SHORT).show();
			} else if (message.length() > MAX_MESSAGE_LENGTH) {

				Toast.makeText(
						thisActivity,
						"You can only send messages up to "
								+ MAX_MESSAGE_LENGTH + " characters long. "
								+ "Your message is " + message.length()
								+ " characters long.", Toast.LENGTH_SHORT)
						.show();
			} else {
				// Polling stops while sending; the post reply restarts it, directly on failure or
				// through the messages fetch on success.
				if (mHandler != null) {
					mHandler.removeCallbacks(refreshMessage);
				}
				((Button) v).setText("");
				findViewById(R.id.prgSend).setVisibility(View.VISIBLE);
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						((EditText) findViewById(R.id.edtNewMessage))
								.getWindowToken(), 0);

				// uniqueId joins the account id and the current time, e.g. account 42 gives "42:"
				// followed by the 15-character formatted time.
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmSSS");
				String dateString = df.format(new Date());
				String uniqueId = app.settings
						.getInt("account_id") + ":" + dateString;

				Log.e("uniqueId = " + uniqueId);
				APIManager.postMessage(
						app.settings.getString("account_token"), conversationId,
						message, uniqueId);
			}
		}
	}

	/**
	 * Every reply first dismisses the progress dialog. A 401 is handled the same way for every
	 * caller before dispatching on callerId.
	 */
	@Override
	public void processFinish(int callerId, int status, String result) {
		Log.d("processFinish(" + status + ", " + result + ")");
		
		if(progressDialog != null && progressDialog.isAdded()) {
			progressDialog.dismiss();
		}
		
		if(status == 401) {
			loginErrorCount++;
			if(loginErrorCount < MAX_LOGIN_ERRORS) {
				setLoginTimer();
				failedRequests.add(callerId);
			} else {
				Toast.makeText(thisActivity, "Sorry, we cannot log you in to read this conversation.", Toast.LENGTH_SHORT).show();
				finish();
			}
		} else if (callerId == APIManager.CALLER_LOGIN) {
			// login
			if (status == 200) {
				loginErrorCount = 0;
				
				Log.e("login success");

				// A missing field or a delegateId that is not an Integer is caught below; the old
				// settings stay and the queued requests are still replayed.
				JSONTokener tokener = new JSONTokener(result);
				JSONObject jObject;
				int delegateId;
				String token;

				try {
					jObject = new JSONObject(tokener);
					if (jObject != null) {
						try {
							token = (String) jObject.get("token");
							delegateId = (Integer) jObject
									.get("delegateId");

							app.settings.set(
									"account_token", token);
							app.settings.set("account_id",
									delegateId);
							app.settings.set("userId", delegateId);

							app.settings.save();

							sendUserId(delegateId);

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					app.settings.save();
					
					// retry the requests that failed with 401
					for(int ii = 0; ii < failedRequests.size(); ii++) {
						int type = failedRequests.get(ii);
						
						try {
							if(type == APIManager.CALLER_DELEGATES) {
								APIManager.delegates(app.settings.getString("account_token"));
							} else if(type == APIManager.CALLER_SINGLE_CONVERSATION) {
								APIManager.singleConversationMessages(
										app.settings.getString("account_token"),
										Integer.toString(conversationId), Integer.toString(item == null ? 0 : item.getLatestHighId()));
							} else if(type == APIManager.CALLER_POST_MESSAGE) {
								onSendButtonListener(findViewById(R.id.btnSend));
							} else if(type == APIManager.CALLER_SET_AS_READ) {
								APIManager.setConversationAsRead(
										app.settings.getString("account_token"),
										conversationId, item.getLatestHighId());
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					
					// Cleared after the loop even if individual replays threw.
					failedRequests.clear();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// A failed login only shows a dialog; failedRequests keeps its entries until a
				// later login succeeds.
				Log.e("login failed");
				if (result != null) {
					Log.e("login failed result = " + result);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true).setMessage("Failed to login")
						.setPositiveButton("OK", null).show();
			}
		} else if (callerId == APIManager.CALLER_DELEGATES) {
			// Parses each delegate (bad entries are skipped), removes the current user, stores the
			// rest sorted by name and then requests messages.
			Log.e("callerId == APIManager.CALLER_DELEGATES");
			JSONTokener tokener = new JSONTokener(result);
			try {
				JSONArray array = new JSONArray(tokener);
				ArrayList<DelegatesItem> dataArray = new ArrayList<DelegatesItem>();

				int i;
				DelegatesItem delegatesItem;
				for (i = 0; i < array.length(); i++) {
					try {
						delegatesItem = new DelegatesItem();
						delegatesItem.populate(array.getJSONObject(i));
						dataArray.add(delegatesItem);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (dataArray != null) {
					if (app.settings.getInt("account_id") != -1) {
						// Iterates over a copy so that removing from dataArray does not break the
						// loop.
						for (DelegatesItem tItem : new ArrayList<DelegatesItem>(
								dataArray)) {
							if (tItem.id == app.settings
									.getInt("account_id")) {
								Log.e("tItem.id "
										+ tItem.id
										+ " == "
										+ app.settings
												.getInt("account_id"));
								dataArray.remove(tItem);
							}
						}
					}
					rdeApp.delegates = new DelegatesItem[dataArray.size()];
					rdeApp.delegates = dataArray.toArray(rdeApp.delegates);
					rdeApp.sortDelegateNameAlphabetically();
					for (int j = 0; j < dataArray.size(); j++) {
						Log.e("rdeApp.delegates.name = "
								+ rdeApp.delegates[j].name);
					}
				}
				// Set before the request so that a poll firing meanwhile does not send a second
				// one.
				isRefreshing = true;
				int latestHighId = 0;
				if (item != null) {
					Log.e("item not null ");
					latestHighId = item.getLatestHighId();
				}
				APIManager.singleConversationMessages(
						app.settings.getString("account_token"),
						Integer.toString(conversationId),
						Integer.toString(latestHighId));
			} catch (JSONException | NullPointerException e) {
				// A JSONException or NullPointerException ends the branch with only a stack trace;
				// no messages request is sent if it occurs before that call.
				e.printStackTrace();
			}

		} else if (callerId == APIManager.CALLER_POST_MESSAGE) {
			Log.e("callerId == APIManager.CALLER_POST_MESSAGE");
			// On success the box is cleared and the new messages are fetched; that reply restores
			// the button and restarts the poll.
			if (status == 204 || status == 200) {
				isRefreshing = true;
				
				if (edtNewMessage == null) {
					edtNewMessage = (EditText) findViewById(R.id.edtNewMessage);
				}
				edtNewMessage.setText("");
				int latestHighId = 0;
				if (item != null) {
					latestHighId = item.getLatestHighId();
				}
				APIManager.singleConversationMessages(
						app.settings.getString("account_token"),
						"" + conversationId,
						"" + latestHighId);
			} else {
				((Button) findViewById(R.id.btnSend)).setText(R.string.send);
				findViewById(R.id.prgSend).setVisibility(View.GONE);
				Toast.makeText(thisActivity, "Sorry, your message could not be sent.",
						Toast.LENGTH_SHORT).show();
				mHandler.removeCallbacks(refreshMessage);
				mHandler.postDelayed(refreshMessage,
						rdeApp.conversationRefreshInterval);
			}
		} else if (callerId == APIManager.CALLER_SINGLE_CONVERSATION) {
			Log.e("callerId == APIManager.CALLER_SINGLE_CONVERSATION");
			((Button) findViewById(R.id.btnSend)).setText(R.string.send);
			findViewById(R.id.prgSend).setVisibility(View.GONE);
			if (status == 200) {
				JSONTokener tokener = new JSONTokener(result);
				JSONObject jObject;
				try {
					jObject = new JSONObject(tokener);
					if (jObject != null) {
						ConversationItem convItem = new ConversationItem();
						convItem.populate(jObject);
						
						// A reply for another conversation is not merged, but the code below still
						// redraws the current one.
						if(convItem.id == conversationId) {
							if (convItem.messageList != null
									&& convItem.messageList.size() > 0) {
								// An empty or missing list means nothing new, so nothing is saved
								// or marked read.
								if (item != null) {
									item.addMessage(convItem.messageList);
								} else {
									item = convItem;
								}
								if(!isRecipientInited) {
									loadRecipient();
								}
								rdeApp.saveConversationItem(this, item);
								
								// The conversation is marked read up to its highest message id,
								// e.g. 57 if that is the latest id now held.
								int highId = item.getLatestHighId();
								APIManager.setConversationAsRead(
										app.settings
												.getString("account_token"),
										conversationId, highId);
							} else {
								Log.e("convItem.messageList: " + convItem.messageList);
								if(convItem.messageList != null) {
									Log.e("convItem.messageList.size(): " + convItem.messageList.size());
								}
							}
						}
					}
					
					// Builds the recipients on the first reply if loading did not already do so.
					if (lytRecipient == null) {
						loadRecipient();
					}
					
					showMessages();
				} catch (JSONException e) {
					e.printStackTrace();
					((Button) findViewById(R.id.btnSend)).setText(R.string.send);
					findViewById(R.id.prgSend).setVisibility(View.GONE);
				}
				// Cleared even after a parse failure, so the next poll can ask again.
				isRefreshing = false;

				if (mHandler != null) {
					mHandler.removeCallbacks(refreshMessage);
					mHandler.postDelayed(refreshMessage,
							rdeApp.conversationRefreshInterval);
				}
			} else if (status == 404) {
				// The dialog cannot be dismissed by tapping outside it; its only way out returns
				// to the conversation list.
				Log.e("status == 404");
				((Button) findViewById(R.id.btnSend)).setText(R.string.send);
				findViewById(R.id.prgSend).setVisibility(View.GONE);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false)
						.setMessage("You're not part of this conversation.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								startMessageActivity();
							}
						}).show();
			} else {
				// Any other status: the next poll asks again.
				isRefreshing = false;
				mHandler.removeCallbacks(refreshMessage);
				mHandler.postDelayed(refreshMessage,
						rdeApp.conversationRefreshInterval);
			}
		}
	}

	/**
	 * Shows a progress dialog, reads the stored conversation off the UI thread and then calls
	 * onConversationLoaded. Nothing happens when the id is -1.
	 */
	private void loadConversation() {
		if (conversationId != -1) {

			progressDialog = new ProgressDialogFragment();
			progressDialog.init("Loading...", null, 0);
			progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");

			new Thread() {
				public void run() {
					item = rdeApp.loadConversation(
							RadiodaysMessageViewActivity.this, conversationId);
					if (item != null) {
						Log.e("STARTTED_MESSAGE_VIEW" + item.toString());
					} else {
						Log.e("STARTTED_MESSAGE_VIEW" + " NO Conversation");
					}
					isRefreshing = false;
					onConversationLoaded();
				}
			}.start();
			// Any pending poll is dropped; onConversationLoaded schedules it again once delegates
			// are known.
			if (mHandler != null) {
				mHandler.removeCallbacks(refreshMessage);
			}
			isRefreshing = false;
		}
	}
	
	/**
	 * Runs on the UI thread. Without cached delegates it requests them, and the delegates reply
	 * then fetches messages. Otherwise it fetches messages, restarts the poll and draws at once.
	 */
	private void onConversationLoaded() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isAdded()) {
						progressDialog.dismiss();
					}

					int highId = 0;
					if (item != null) {
						highId = item.getLatestHighId();
					}

					Log.e("MESSAGE_VIEW_DELEGATES" + rdeApp.delegates);
					if (rdeApp.delegates == null) {
						Log.e("NO MESSAGE_VIEW_DELEGATES");
						Log.d("rdeApp.delegates == null");
						// Posting lets the new "Loading..." dialog be shown after the current
						// runnable, replacing the one just dismissed.
						Handler handler = new Handler();
						handler.post(new Runnable() {
							public void run() {
								if (progressDialog != null && progressDialog.isAdded()) {
									progressDialog.dismiss();
								}
								progressDialog = new ProgressDialogFragment();
								progressDialog.init("Loading...", null, 0);
								progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
							}
						});
						Log.e("ASK FOR DELEGATES");
						APIManager.delegates(app.settings.getString("account_token"));
					} else {
						Log.e("SOME MESSAGE_VIEW_DELEGATES");
						APIManager.singleConversationMessages(
								app.settings.getString("account_token"),
								Integer.toString(conversationId), Integer.toString(highId));
						isPaused = false;
						
						if (mHandler != null) {
							mHandler.removeCallbacks(refreshMessage);
							mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
						}
						
						// lstMessages is still null only if showMessages has not run yet, so the
						// first draw happens here.
						if (lstMessages == null) {
							Log.e("SOME MESSAGES");
							loadRecipient();
							showMessages();
						} else {
							Log.e("NO MESSAGES");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Shows a "Logging in..." dialog and logs in with the stored PIN; processFinish dismisses the
	 * dialog and handles CALLER_LOGIN.
	 */
	protected Runnable startLoginTask = new Runnable() {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					progressDialog = new ProgressDialogFragment();
					progressDialog.init("Logging in...", null, 0);
					progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
					
					APIManager.login(app.settings.getString("account_pin"));
				}
			});
		}
	};
	
	/**
	 * Removing before posting means several 401 replies within LOGIN_WAIT_MS produce a single
	 * login. It uses the inherited handler, not mHandler.
	 */
	protected void setLoginTimer() {
		Log.d("setLoginTimer()");
		this.handler.removeCallbacks(startLoginTask);
		this.handler.postDelayed(startLoginTask, LOGIN_WAIT_MS);
	}
	
	/**
	 * Called from onDestroy so that no login starts after the activity is gone.
	 */
	protected void cancelLoginTimer() {
		Log.d("cancelLoginTimer()");
		this.handler.removeCallbacks(startLoginTask);
	}
}
