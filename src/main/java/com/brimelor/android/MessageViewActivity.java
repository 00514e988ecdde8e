/*
 * Shows one conversation's messages and recipients, sends new messages, and keeps the list current
 * by polling the server. onCreate stores the conversation id in settings, makes this activity the
 * static APIManager delegate and loads the cached conversation on a background thread.
 * onConversationLoaded then fetches the delegate list if none is held, or else the messages newer
 * than the cached ones. Every server reply arrives in processFinish, which routes on callerId: a
 * 401 schedules a delayed re-login, delegate and login replies lead to a message fetch, and a
 * conversation reply is merged into item, saved, marked read and displayed. The refreshMessage
 * runnable on mHandler polls at rdeApp.conversationRefreshInterval while the activity is not
 * paused, and it skips its request while isRefreshing is set.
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
import android.view.ViewGroup;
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

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessageViewActivity extends ConferenceActivity implements APIManager.AsyncResponse {
	/**
	 * Longest message text, in characters, that onSendButtonListener will post: 500 characters
	 * pass, and 501 are refused with a toast.
	 */
	private static final int MAX_MESSAGE_LENGTH = 500;	
	/**
	 * Count of 401 replies that ends the activity. The first and second 401 each schedule a
	 * re-login; at the third, loginErrorCount reaches 3, a toast is shown and the activity
	 * finishes.
	 */
	private static final int MAX_LOGIN_ERRORS 	= 3; 
	/**
	 * Delay before startLoginTask runs after a 401.
	 */
	private static final int LOGIN_WAIT_MS 		= 1000;

	
	PredicateLayout lytRecipient;
	ListView lstMessages;
	/**
	 * -1 means no conversation, and loadConversation and refreshMessage then do nothing.
	 */
	int conversationId = -1;	
	/**
	 * Conversation on screen: first the cached copy loaded on a background thread, then extended
	 * by each fetched batch through addMessage. It is null until either arrives, and its
	 * getLatestHighId gives the after-id for each fetch.
	 */
	ConversationItem item;
	/**
	 * Looked up lazily in processFinish after a successful post, because onSendButtonListener
	 * works with its own local of the same name.
	 */
	EditText edtNewMessage;
	Button btnSend;
	MessageAdapter messageAdapter;
	
	/**
	 * Raised on each 401 reply, whichever request it answers, and compared against
	 * MAX_LOGIN_ERRORS.
	 */
	private int loginErrorCount = 0;

	private ProgressDialogFragment progressDialog;
	
	/**
	 * Runs refreshMessage; it is separate from the inherited handler that runs the login timer.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Guards against starting a second singleConversationMessages request while one is
	 * outstanding; cleared when a callerId 7 response other than a 404 is handled, or when the
	 * delegate list cannot be read.
	 */
	boolean isRefreshing=false;
	/**
	 * Set in onPause and onDestroy. While it is set, refreshMessage neither requests nor re-queues
	 * itself, so the poll loop stops until onResume queues it again.
	 */
	boolean isPaused=false;
	/**
	 * Becomes true once recipient chips have been added, so later conversation replies do not add
	 * them again; onNewIntent clears it.
	 */
	boolean isRecipientInited=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_message_page);
		
		if (app == null || !app.frameworkInitialised) { // app has ben killed by os but restarted
			Log.e("Tried to restart crashed app. Exiting.");
			finish();
			return;
		}
		
		Intent intent = getIntent();
		// -1 when the intent carries no id, in which case loadConversation does nothing.
		conversationId=intent.getIntExtra("conversationId", -1);
		
		// The open conversation id is kept in settings and deleted again in onDestroy.
		app.settings.set("currentConversationId", conversationId);
		app.settings.save();
		
		// The delegate is static, so from here on every APIManager reply reaches this instance's
		// processFinish.
		APIManager.delegate=this;
		
		isPaused=false;
		
		// Only starts the background load; the first server fetch follows from
		// onConversationLoaded.
		loadConversation();
		Log.e("STARTTED_MESSAGE_VIEW with id: " + conversationId);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(R.string.message_page_title);
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
		}
		
		
		
	}
	
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the conversation now shown.
		setIntent(intent);
		// The conversation asked for takes the place of the one on screen and is fetched whole.
		conversationId = intent.getIntExtra("conversationId", -1);
		app.settings.set("currentConversationId", conversationId);
		app.settings.save();
		// Cleared so that the reply becomes the new item instead of being merged into the old
		// conversation.
		item = null;
		isRecipientInited = false;
		((PredicateLayout) findViewById(R.id.lytReceipientList)).removeAllViews();
		// Marks a fetch as outstanding, so refreshMessage skips its turns until the reply clears
		// the flag.
		isRefreshing = true;
		APIManager.singleConversationMessages(app.settings.getString("account_token"), conversationId + "", "0");
		
		// Only one progress dialog is kept: an earlier one is dismissed before the new one is
		// shown.
		if(progressDialog!=null && progressDialog.isAdded()){
			progressDialog.dismiss();
		}

		progressDialog=new ProgressDialogFragment();
		progressDialog.init("Refreshing...", null, 0);
		progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");

		Log.e("REFRESHING_MESSAGE_VIEW with id: " + conversationId);

	}
		

	
	@Override
	public void onResume() {
		Log.d("onResume()");
		super.onResume();
		isPaused = false;
		if (mHandler != null) {
			// Any pending refresh is removed first, so only one refresh stays queued.
			mHandler.removeCallbacks(refreshMessage);
			// The first poll fires one interval after resuming, not at once.
			mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
		if (mHandler != null) {
			mHandler.removeCallbacks(null);
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Makes any refreshMessage still queued return without fetching.
		isPaused=true;
		
		// Each check avoids a crash when onCreate ended early because the app was not initialised.
		if (app != null && app.settings != null && app.settings.contains("currentConversationId")) {
			app.settings.delete("currentConversationId");
			app.settings.save();
		}
		
		if(mHandler!=null){
			mHandler.removeCallbacks(null);
		}
		
		// The login timer is on the other handler, so it is dropped separately.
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
	 * Adds one chip per delegate id of item to the recipient layout, on the UI thread, and does
	 * nothing while item is null. Ids whose name rdeApp cannot find get no chip, although the loop
	 * still creates a TextView for them.
	 */
	public void loadRecipient(){
		if(item!=null){
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					lytRecipient = (PredicateLayout) findViewById(R.id.lytReceipientList);
					
					TextView[] txtRecipient=new TextView[item.delegates.length];
					
			        final float scale = getResources().getDisplayMetrics().density;
			        // The padding dimension is multiplied by screen density and rounded by adding
			        // 0.5 before truncation: 4 at density 2 gives 8.5, which becomes 8.
			        int pixels = (int) (getResources().getDimension(R.dimen.message_row_new_count_padding) * scale + 0.5f);

			        
					for(int i=0; i<txtRecipient.length;i++){
						txtRecipient[i]=new TextView(MessageViewActivity.this);
						
						if (rdeApp.getDelegateNameById(item.delegates[i]) != null) {
							txtRecipient[i].setText(rdeApp.getDelegateNameById(item.delegates[i]));
							LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							tParams.setMargins(pixels, pixels, pixels, pixels);
							txtRecipient[i].setLayoutParams(tParams);
					
							txtRecipient[i].setPadding(pixels,pixels , pixels, pixels);
							txtRecipient[i].setBackgroundColor(getResources().getColor(R.color.message_recipient_text_background));
							txtRecipient[i].setTextColor(getResources().getColor(R.color.message_recipient_text));
							txtRecipient[i].setMaxLines(1);
							txtRecipient[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.new_message_receipient_text_size));
							
							lytRecipient.addView(txtRecipient[i]);
						}
					}
					// Set inside the UI runnable, so it becomes true only after the chips are
					// added.
					isRecipientInited=true;
				}
				
			});
		}
	}
	
	/**
	 * Shows nothing unless item is the conversation whose id is current; a missing item is only
	 * logged.
	 */
	public void showMessages(){
		Log.e("showMessages()");
		Log.e("conversationId: "+conversationId);
		if (item != null && item.id == conversationId) {
			Log.e("item != null");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					lstMessages = (ListView) findViewById(R.id.lstMessages);
					
					// Sorts the list in place by the messages' own ordering before the adapter
					// sees it.
					Collections.sort(item.messageList);
					
					int accountId = app.settings.getInt("account_id");

					// The first call creates the adapter; later calls hand the list to the
					// existing adapter's refresh.
					if (lstMessages.getAdapter() == null) {
						Log.e("lstMessages.getAdapter() == null");
						MessageAdapter adapter = new MessageAdapter(MessageViewActivity.this, R.id.txtReceiveName, item.messageList, accountId);
						lstMessages.setAdapter(adapter);
						
					} else {
						Log.e("lstMessages.getAdapter()).refresh(item.messageList)");
						((MessageAdapter)lstMessages.getAdapter()).refresh(item.messageList);
					}
				}

			});
		} else {
			Log.e("item == null");
		}
	}
	
	/**
	 * Header cancel behaves like the header back button.
	 */
	public void onHeaderCancelButtonListener(View view) {
		Log.d("onHeaderCancelButtonListener()");
		onHeaderBackButtonListener(null);

	}

	@Override
	public void onBackPressed() {
		// Back only finishes this activity.
		finish();

	}
	
	/**
	 * Checks the typed text, puts the send button into its busy state and posts the message. The
	 * reply comes back to processFinish as CALLER_POST_MESSAGE.
	 */
	public void onSendButtonListener(View view) {
		Log.d("onSendButtonListener");

		// This local hides the field edtNewMessage, which this method leaves unset.
		EditText edtNewMessage=((EditText) findViewById(R.id.edtNewMessage));
		if(edtNewMessage!=null && edtNewMessage.getText()!=null){
			String messageString=edtNewMessage.getText().toString();
			
			// Empty text, or text longer than MAX_MESSAGE_LENGTH, is refused with a toast and
			// nothing else changes.
			if(messageString.length()==0){
				Toast.makeText(thisActivity, "Please enter a message...", Toast.LENGTH_SHORT).show();
			} else if(messageString.length()>MAX_MESSAGE_LENGTH){
				Toast.makeText(thisActivity, "You can only send messages up to "+MAX_MESSAGE_LENGTH+" characters long. Your message is "+messageString.length()+" characters long.", Toast.LENGTH_SHORT).show();
			} else {
				if(mHandler!=null){
					// Stops polling while the post is in flight; the callerId 5 or 7 response
					// re-posts the refresh.
					mHandler.removeCallbacks(refreshMessage);
				}
				((Button)view).setText("");
				// The button text is emptied and the spinner shown. Both are restored when a
				// failed post reply or any conversation reply arrives.
				findViewById(R.id.prgSend).setVisibility(View.VISIBLE);
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.edtNewMessage)).getWindowToken(), 0);
	
				// Pattern fields in order: year, month, day, hour, minute, then SSS milliseconds.
				DateFormat df = new SimpleDateFormat("yyyyMMddHHmmSSS");
				// The client id is the account id, a colon and the formatted time; for account 42
				// it starts with "42:".
				String uniqueId = app.settings.getInt("account_id") + ":" + df.format(new Date());
				Log.e("uniqueId = " + uniqueId);
				
				APIManager.postMessage(app.settings.getString("account_token"), conversationId, messageString, uniqueId);
	
			}
		}
	}
		
	@Override
	public void processFinish(int callerId, int status, String output) {
		Log.d("processFinish(" + status + ", " + output + ")");
		
		// Any open progress dialog is closed on every reply, whatever request it answers.
		if(progressDialog!=null && progressDialog.isAdded()){
			progressDialog.dismiss();
		}

		
		// A 401 is tested before callerId, so a 401 from any request takes the re-login path and
		// no other branch runs.
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
			loginErrorCount++;
			if (loginErrorCount < MAX_LOGIN_ERRORS) {
				setLoginTimer();
			} else {
				Toast.makeText(thisActivity, "Sorry, we cannot log you in to read this conversation.", Toast.LENGTH_SHORT).show();
				finish();
				
			}
		
			
		} else if (callerId == APIManager.CALLER_LOGIN) {
			// A new token after a 401: saved, then the messages are fetched again.
			try {
				app.settings.set("account_token", new JSONObject(output).getString("token"));
				app.settings.save();
			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}
			isRefreshing = true;
			// Asks only for messages after the newest one held, or passes 0 when item is null.
			APIManager.singleConversationMessages(app.settings.getString("account_token"), conversationId + "", (item == null ? 0 : item.getLatestHighId()) + "");
		} else if (callerId == APIManager.CALLER_DELEGATES) {
			Log.e("callerId == APIManager.CALLER_DELEGATES");
			try {
				JSONTokener tokener = new JSONTokener(output);
				// Entries that fail to parse are skipped one by one; only a failure to read the
				// array itself reaches the outer catch.
				JSONArray array = new JSONArray(tokener);
				ArrayList<DelegatesItem> _delegates = new ArrayList<DelegatesItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o;
					try {
						o = array.getJSONObject(i);
						DelegatesItem tItem = new DelegatesItem();
						tItem.populate(o);
						_delegates.add(tItem);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				
				if(_delegates!=null){
					int accountId = app.settings.getInt("account_id");
					if (accountId != -1) {
						// Iterates over a copy so the current account can be removed from
						// _delegates inside the loop. An accountId of -1 skips the removal.
						for (DelegatesItem tItem : new ArrayList<DelegatesItem>(_delegates)) {
							if (tItem.id == accountId) {
								Log.e("tItem.id " + tItem.id + " == " + accountId);
								_delegates.remove(tItem);
							}
						}
					}
					// toArray fills the presized array, and rdeApp then sorts the delegates by
					// name.
					rdeApp.delegates = new DelegatesItem[_delegates.size()];
					rdeApp.delegates= _delegates.toArray(rdeApp.delegates);
	
					rdeApp.sortDelegateNameAlphabetically();
					
					for(int n=0;n<_delegates.size();n++){
						Log.e("rdeApp.delegates.name = " + rdeApp.delegates[n].name);
					}
				}
				// A message fetch follows whether or not any delegate parsed.
				isRefreshing=true;
				int latestId=0;
				if(item!=null){
					Log.e("item not null ");
					latestId = item.getLatestHighId();
				}
				APIManager.singleConversationMessages(app.settings.getString("account_token"), Integer.toString(conversationId), Integer.toString(latestId));
				
				
			} catch (JSONException | NullPointerException e) {
				// No list (or no answer): the next poll asks for the messages.
				e.printStackTrace();
				isRefreshing = false;
			}
		} else if (callerId == APIManager.CALLER_POST_MESSAGE) {
			Log.e("callerId == APIManager.CALLER_POST_MESSAGE");
			// 204 and 200 both count as a successful post; any other status keeps the text, puts the
			// button back and polls on.
			if (status == HttpURLConnection.HTTP_NO_CONTENT || status == HttpURLConnection.HTTP_OK) {
				isRefreshing = true;
				
				// Looked up here because onSendButtonListener set only its local variable.
				if (edtNewMessage == null) {
					edtNewMessage = (EditText) findViewById(R.id.edtNewMessage);
				}
				edtNewMessage.setText("");

				// we want to pull down any new messages since the one we've
				// just sent (if there are any)
				int latestHighId = 0;
				if (item != null) {
					latestHighId = item.getLatestHighId();
				}
				APIManager.singleConversationMessages(app.settings.getString("account_token"), conversationId + "", latestHighId + "");
			} else {
				((Button) findViewById(R.id.btnSend)).setText(R.string.send);
				findViewById(R.id.prgSend).setVisibility(View.GONE);
				Toast.makeText(thisActivity, "Sorry, your message could not be sent.", Toast.LENGTH_SHORT).show();
				// Polling was stopped when the send began, so it is restarted one interval from
				// now.
				mHandler.removeCallbacks(refreshMessage);
				mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
			}
			
			
		} else if (callerId == APIManager.CALLER_SINGLE_CONVERSATION) {
			Log.e("callerId == APIManager.CALLER_SINGLE_CONVERSATION"); 
			
			((Button) findViewById(R.id.btnSend)).setText(R.string.send);
			findViewById(R.id.prgSend).setVisibility(View.GONE);
			if (status == HttpURLConnection.HTTP_OK) {		
				try {
					JSONTokener tokener = new JSONTokener(output);
					JSONObject jsonObj = new JSONObject(tokener);
					if(jsonObj!=null){
						ConversationItem convItem = new ConversationItem();
						convItem.populate(jsonObj);
	
						// A reply for another conversation id is parsed but dropped.
						if(convItem.id==conversationId){
							if(convItem.messageList!=null && convItem.messageList.size()>0){
								// Later batches are merged into the held item; the first batch
								// becomes item.
								if(item!=null){
									item.addMessage(convItem.messageList);
								} else {
									item=convItem;
								}
								
								// Recipients are laid out once, on the first batch that has
								// messages.
								if(!isRecipientInited){
									loadRecipient();
								}
								
								// The merged conversation is cached and marked read up to its
								// newest id.
								rdeApp.saveConversationItem(this,item);
								
								APIManager.setConversationAsRead(app.settings.getString("account_token"), conversationId, item.getLatestHighId());
							} else {
								Log.e("convItem.messageList: "+convItem.messageList);
								if(convItem.messageList!=null){
									Log.e("convItem.messageList.size(): "+convItem.messageList.size());
								}
							}
						}
					}
					
					// lytRecipient is set only inside loadRecipient's runnable, so this retries
					// when an earlier call found item null.
					if(lytRecipient==null){
						loadRecipient();
					}
					
					// The list is redrawn even when no new messages came.
					showMessages();
					
				} catch (JSONException e) {
					e.printStackTrace();
					((Button) findViewById(R.id.btnSend)).setText(R.string.send);
					findViewById(R.id.prgSend).setVisibility(View.GONE);
				}
				// Cleared after both success and a parse failure, and then the next poll is
				// queued.
				isRefreshing=false;
				
				if(mHandler!=null){
					mHandler.removeCallbacks(refreshMessage);
					mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
				}

			} else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
				Log.e("status == 404");
				((Button) findViewById(R.id.btnSend)).setText(R.string.send);
				findViewById(R.id.prgSend).setVisibility(View.GONE);		
				// On a 404, isRefreshing stays set and nothing is re-queued here. OK opens
				// MessageActivity and finishes this one.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder
			    	.setCancelable(false)
			        .setMessage("You're not part of this conversation.")
			        
			        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	 
					    @Override
					    public void onClick(DialogInterface dialog,int id) {
					    	startMessageActivity();
						}
			        })
			        .show();
			} else {
				// Any other status: the next poll asks again.
				isRefreshing = false;
				mHandler.removeCallbacks(refreshMessage);
				mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
			}
		}
	}
	
	protected void startMessageActivity() {
		Intent i = new Intent(this, MessageActivity.class);
		startActivity(i);
		finish();
	}
	
	
	
	
	/**
	 * Loads the cached copy off the main thread behind a Loading dialog; the result reaches the UI
	 * through onConversationLoaded.
	 */
	private void loadConversation(){
		if(conversationId!=-1){
			progressDialog=new ProgressDialogFragment();
			progressDialog.init("Loading...", null, 0);
			progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");		
			
			new Thread(){
				@Override
				public void run(){

					// item is written on this thread and then read on the UI thread.
					item=rdeApp.loadConversation(MessageViewActivity.this, conversationId);

					Log.e("STARTTED_MESSAGE_VIEW" + item);
					
					onConversationLoaded();
					
				}
				
			}.start();
			
			if(mHandler!=null){
				// Any queued poll is dropped; onConversationLoaded or onResume queues the next
				// one.
				mHandler.removeCallbacks(refreshMessage);
			}
			// Cleared on this thread right after the start, so onConversationLoaded finds it false
			// unless another fetch began in the meantime.
			isRefreshing=false;
		}
		
	}
	
	
	
	
	/**
	 * One poll step: while not paused, asks for messages newer than item's newest id if a
	 * conversation is set and no fetch is outstanding. It then re-queues itself either way, so a
	 * slow reply delays only the fetch, not the loop.
	 */
	Runnable refreshMessage = new Runnable() {
		@Override
		public void run() {
			Log.e("refreshMessage");
			if (!isPaused) {
				
				Log.e("refreshMessage !isPaused");
				if (conversationId != -1 && !isRefreshing) {
					isRefreshing=true;
					
					int latestId=0;
					if(item!=null){
						latestId = item.getLatestHighId();
					}
	
					APIManager.singleConversationMessages(app.settings.getString("account_token"), conversationId+"", latestId+"");
				}
				if(mHandler!=null){
					mHandler.removeCallbacks(refreshMessage);
					mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
				}
			}
		}
	};

	
	/**
	 * Dismisses the Loading dialog and starts the first fetch unless one is already outstanding.
	 * Without a delegate list it requests delegates first, and that reply then fetches messages.
	 * With a list it fetches messages, starts polling, and shows the cached recipients and
	 * messages at once if the list view is not yet set up.
	 */
	private void onConversationLoaded() {
			runOnUiThread(new Runnable() {
	
				@Override
				public void run() {

					if(progressDialog!=null && progressDialog.isAdded()){
						progressDialog.dismiss();
					}
					
					int latestId=0;
					if(item!=null){
						latestId = item.getLatestHighId();
					}
					if(!isRefreshing){
						isRefreshing=true;
						
						if(rdeApp.delegates==null){
							Log.d("rdeApp.delegates == null");
							
							// Posted to run after the current runnable, so the new dialog replaces
							// the one just dismissed.
							new Handler().post(new Runnable() {
								  
								    @Override
								    public void run() {
								    	
										if(progressDialog!=null && progressDialog.isAdded()){
								    		progressDialog.dismiss();
								    	}

										progressDialog=new ProgressDialogFragment();
										progressDialog.init("Loading...", null, 0);
										progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
								    }
								});
							
							APIManager.delegates(app.settings.getString("account_token"));

					
						} else {
					
							APIManager.singleConversationMessages(app.settings.getString("account_token"), Integer.toString(conversationId), Integer.toString(latestId));
							
							isPaused = false;
							if (mHandler != null) {
								mHandler.removeCallbacks(refreshMessage);
								mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
							}
							
							if(lstMessages==null){
								loadRecipient();
								showMessages();
							}
						}
					}
					
				}
			});
	}
	
	/**
	 * Re-queues the login so only one is pending; this uses the inherited handler, not mHandler.
	 */
	protected void setLoginTimer() {
		Log.d("setLoginTimer()");
		handler.removeCallbacks(startLoginTask);
		handler.postDelayed(startLoginTask, LOGIN_WAIT_MS);
	}

	protected void cancelLoginTimer() {
		Log.d("cancelLoginTimer()");
		handler.removeCallbacks(startLoginTask);
	}

	/**
	 * Shows a Logging in dialog and logs in with the PIN stored in settings. The reply returns to
	 * processFinish as CALLER_LOGIN.
	 */
	protected Runnable startLoginTask = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressDialog = new ProgressDialogFragment();
					progressDialog.init("Logging in...", null, 0);
					progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
					
					String accountPin = app.settings.getString("account_pin");
					APIManager.login(accountPin);
				}
			});
		}

	};

	
}
