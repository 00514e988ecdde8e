/*
 * Lets the user pick up to five delegates, write a message, and either start a conversation with
 * them or post into the current one. It then polls the server for that conversation's messages and
 * shows them. Lifecycle methods make this activity the API callback target and start or stop a
 * Handler loop that reruns refreshMessage at the app's refresh interval. processFinish routes each
 * reply by caller id: a started conversation or a posted message leads to a fetch of new messages,
 * and that fetch's reply merges, saves and displays them before the poll is scheduled again. The
 * selected ids, conversationId, the loaded item and the isRefreshing and isPaused flags are shared
 * by all these handlers.
 */
package com.brimelor.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.brimelor.android.data.ConversationItem;
import com.brimelor.android.data.DelegatesItem;
import com.brimelor.android.list.AZItemAdapter;
import com.brimelor.android.list.MessageAdapter;
import com.brimelor.android.list.RadiodaysDelegatesListAdapter;
import com.brimelor.android.utils.APIManager;
import com.brimelor.android.widget.PredicateLayout;
import com.renvolia.framework.utils.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("DefaultLocale")
public class RadiodaysNewMessageDelegateActivity extends ConferenceActivity implements APIManager.AsyncResponse
{
	private ListView lstDelegates, lstAZ, lstMessages;
	private ViewFlipper flpNewMessage;
	private RadiodaysDelegatesListAdapter delegateAdapter;
	private EditText edtNewMessage;
	private String msgInput = "";
	/**
	 * Upper bound on characters in one message, checked in onSendButtonListener before any request
	 * is made.
	 */
	private static final int MAX_MESSAGE_LENGTH = 500;
	/**
	 * -1 means no conversation exists yet: sending then starts a new one, and polling skips the
	 * fetch until processFinish stores the id the server returns.
	 */
	int conversationId = -1;
	/**
	 * Conversation whose messages are shown. New messages from each fetch are merged into it, and
	 * its latest high id tells the server where to continue.
	 */
	private ConversationItem item;
	private Handler mHandler = new Handler();
	/**
	 * Set while a message fetch is in flight, so that refreshMessage does not start a second one.
	 * It is cleared only in the single-conversation branch of processFinish.
	 */
	boolean isRefreshing = false;
	/**
	 * Lets a refreshMessage run that was already dequeued skip its fetch and not reschedule itself
	 * after the activity has paused.
	 */
	boolean isPaused = false;

	/**
	 * Ids of the chosen recipients, in the order they were picked. Size is capped at 5 by the
	 * delegate list listener.
	 */
	private ArrayList<Integer> selectedDelegates = new ArrayList<Integer>();

	private EditText searchView;
	private LinearLayout searchViewWrapper;
	private RelativeLayout searchButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_message_page);		
		// If the framework is not initialised the activity closes at once, so no listeners or
		// views are set up.
		if (app != null && app.frameworkInitialised)
		{
			// Routes API replies to processFinish on this activity.
			APIManager.delegate = this;

			searchButton = (RelativeLayout) findViewById(R.id.searchButton);
			searchButton.setOnClickListener(onSearchClickListener());

			searchViewWrapper = (LinearLayout) findViewById(R.id.searchViewWrapper);

			ImageButton btnCancelListener = (ImageButton) findViewById(R.id.cancel);
			btnCancelListener.setOnClickListener(onCancelClickListener());

			searchView = (EditText) findViewById(R.id.searchView);
			searchView.setHintTextColor(getResources().getColor(R.color.grey));
			searchView.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence cs, int start, int before, int count) {
					// When user changed the Text
					delegateAdapter.getFilter().filter(cs);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			searchView.setOnFocusChangeListener(new OnFocusChangeListener() 
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus) 
				{
					//Focus handing
					if(hasFocus)
					{
						setImeVisibility(true);
					}
					else
					{
						setImeVisibility(false);
					}
				}
			});

			searchView.setOnEditorActionListener(new OnEditorActionListener() 
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
				{
			        // IME_NULL with a key-down event is the Enter key. Returning false leaves the
			        // default handling in place, so this only hides the keyboard.
			        if(actionId == EditorInfo.IME_NULL  
			                && event.getAction() == KeyEvent.ACTION_DOWN) 
			        { 
						setImeVisibility(false);
			        } 
			        return false; 
			    } 				

			});
			
			// Set up main header here
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
			{
				actionBar.setTitle("");
				actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}


		}
		else
		{
			Log.e("Tried to restart crashed app. Exiting.");
			finish();
		}
	}
	
	/**
	 * Closes search: clearing the text resets the filter, the wrapper hides and the search button
	 * returns. Dropping focus makes the focus listener hide the keyboard.
	 */
	private OnClickListener onCancelClickListener() {
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchView.getText().clear();
				searchViewWrapper.setVisibility(View.INVISIBLE);
				searchButton.setVisibility(View.VISIBLE);
				searchView.clearFocus();
			}
		};
	}

	/**
	 * Swaps the search button for the search field. Requesting focus fires the focus listener,
	 * which brings up the keyboard.
	 */
	private OnClickListener onSearchClickListener() {
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setVisibility(View.INVISIBLE);
				searchViewWrapper.setVisibility(View.VISIBLE);
				searchView.requestFocus();
			}
		};
	}
	
	/**
	 * Showing is posted through the view's queue so it runs after the focus change completes.
	 * Hiding first removes any pending show, so losing focus quickly does not reopen the keyboard.
	 */
	private void setImeVisibility(boolean visible) 
	{
	    if (visible) 
	    {
	        searchView.post(mShowImeRunnable);
	    } 
	    else 
	    {
	        searchView.removeCallbacks(mShowImeRunnable);
	        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
	        if (imm != null) 
	        {
	            imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
	        }
	    }
	}

	private Runnable mShowImeRunnable = new Runnable() 
	{
		public void run() 
		{
			InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(searchView, 0);
			}
		}
	};

	@Override
	public void onResume()
	{
		Log.d("onResume()");
		super.onResume();

		// load conversation
		if (conversationId != -1)
		{
			// Reloads the stored conversation and records it as current in settings, which
			// onDestroy removes again.
			item = rdeApp.loadConversation(this, conversationId);
			app.settings.set("currentConversationId", conversationId);
			app.settings.save();
		}

		// Reassigned on every resume as well as in onCreate, so API replies reach this activity
		// whenever it returns to the foreground.
		APIManager.delegate = this;
		isPaused = false;
		flpNewMessage = (ViewFlipper) findViewById(R.id.flpNewMessage);

		// Setup delegates list
		if (lstDelegates == null)
		{
			lstDelegates = (ListView) findViewById(R.id.lstDelegates);
			// The adapter list copies the references of the app's delegates array. Setting
			// item.selected here therefore also marks the shared objects, which
			// onHeaderBackButtonListener resets.
			delegateAdapter = new RadiodaysDelegatesListAdapter(
					RadiodaysNewMessageDelegateActivity.this,
					R.id.txtDelegateName,
					new ArrayList<DelegatesItem>(Arrays.asList(rdeApp.delegates))
					);
			lstDelegates.setAdapter(delegateAdapter);
			lstDelegates.setOnItemClickListener(onDelegateListListener);

			// Setup A-Z shortcut list
			ArrayList<String> sortOrder = new ArrayList<String>();
			// Collects the upper-cased first letter of each delegate's sortOrder, walking from the
			// end of the array. A letter is skipped when its de-accented form is already in the
			// list, and the result is sorted for the A-Z column.
			for (int i = rdeApp.delegates.length - 1; i >= 0; i--) 
			{
				String firstLetter = rdeApp.delegates[i].sortOrder.substring(0, 1)
						.toUpperCase();
				if (!sortOrder.contains(rdeApp.deAccent(firstLetter)))
				{
					sortOrder.add(firstLetter);
				}
			}
			Collections.sort(sortOrder);
			lstAZ = (ListView) findViewById(R.id.lstAZ);
			lstAZ.setAdapter(new AZItemAdapter(this, R.id.txtLetter, sortOrder));
			lstAZ.setOnItemClickListener(onAZItemClickListener);
		}

		// Removing before posting keeps exactly one refresh pending, even when onResume runs again
		// while a run is queued.
		if (mHandler != null)
		{
			mHandler.removeCallbacks(refreshMessage);
			mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The flag and the callback removal together stop polling: one drops the queued run, the
		// other stops a run already in progress from posting a new one.
		isPaused = true;
		if (mHandler != null)
		{
			mHandler.removeCallbacks(refreshMessage);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		isPaused = true;
		// Clears the current-conversation marker written in onResume and processFinish once this
		// screen is gone.
		if(app != null && app.settings != null && app.settings.contains("currentConversationId"))
		{
			app.settings.delete("currentConversationId");
			app.settings.save();
		}
		if (mHandler != null)
		{
			mHandler.removeCallbacks(refreshMessage);
		}
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		app.analytics.sendAnalyticsStartActivity(this);
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		app.analytics.sendAnalyticsStopActivity(this);
	}

	public OnItemClickListener onDelegateListListener = new OnItemClickListener() 
	{
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, 
	            long id) {
			
			
			// The adapter's section value is subtracted from the tapped row to get the item index.
			// For example, row 7 with section value 2 looks up item 5.
			int sectionForPosition = delegateAdapter.getSectionForPosition(position);
            int listPosition = position - sectionForPosition;
           
            Log.e("onDelegateListListener onDelegateListListener");
			
			DelegatesItem item = (DelegatesItem) delegateAdapter.getItemAtPosition(listPosition);
                        
            if (selectedDelegates.contains(item.id)) 
            {
            	// An Integer object is passed so that ArrayList.remove(Object) removes the id
            	// itself, not the element at index item.id.
            	selectedDelegates.remove(new Integer(item.id));
				item.selected = false;
            }
            else
            {
            	// Adding a sixth recipient is refused with a dialog, and the selection is left
            	// unchanged.
            	if (selectedDelegates.size() < 5)
            	{
            		selectedDelegates.add(new Integer(item.id));
            		item.selected = true;
            	}
            	else
            	{
            		AlertDialog.Builder alertDlg = new AlertDialog.Builder(
            				RadiodaysNewMessageDelegateActivity.this);
            		alertDlg.setCancelable(true)
            		.setMessage("You can only select a maximum of 5 delegates. Click on a delegate in the list or at the top of the screen to remove them from this message.")
            		.setPositiveButton("OK", null).show();
            	}
            }

			// Redraws the rows so that the changed selected flag is shown.
			delegateAdapter.notifyDataSetChanged();
		}
	};

	protected OnItemClickListener onAZItemClickListener = new OnItemClickListener() 
	{
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, 
	            long id) {
			Log.d("onItemClick()");
            TextView txtLetter = (TextView) view.findViewById(R.id.txtLetter);
            String letter = txtLetter.getText().toString();
            // The adapter returns -1 when no delegate starts with the letter, and then the list is
            // not moved.
            int listPosition = delegateAdapter.getPositionForSection(letter);
            if (listPosition != -1)
            {
            	// Scrolls so the first delegate for the letter sits 32 pixels below the top of the
            	// list.
            	lstDelegates.setSelectionFromTop(listPosition, 32);
            }
		}
	};

	/**
	 * Remove delegate from selected delegates if tapped
	 */
	private OnClickListener OnSelectedDelegateNameClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			DelegatesItem item;

			if (view != null)
			{
				if (view.getTag() != null)
				{
					// The tag is the id as a decimal string, set when onWriteMessageButtonListener
					// builds the recipient labels.
					int id = Integer.parseInt((String) view.getTag());
					item = delegateAdapter.getItemById(id);
					if (item != null)
					{
						if (selectedDelegates.contains(item.id)) 
						{
							selectedDelegates.remove(new Integer(item.id));
							item.selected = false;
							// The label is hidden rather than removed from the layout, and the id
							// leaves selectedDelegates, so it is no longer sent.
							view.setVisibility(View.GONE);

							delegateAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	};

	/**
	 * Polling step. While the activity is not paused and a conversation exists, it asks for
	 * messages newer than the latest high id it has, or from 0 when nothing is loaded. It then
	 * posts itself again after conversationRefreshInterval.
	 */
	Runnable refreshMessage = new Runnable() 
	{
		@Override
		public void run() 
		{
			Log.e("refreshMessage()");
			Log.e("isPaused: " + isPaused);
			if (!isPaused)
			{
				if (conversationId != -1)
				{
					// Only the fetch is skipped while one is pending. The next run is still
					// scheduled below.
					if (!isRefreshing)
					{
						Log.e("Refreshing");
						isRefreshing = true;
						int highId = 0;
						if (item != null)
						{
							Log.e("item not null ");
							highId = item.getLatestHighId();
						}
						APIManager.singleConversationMessages(
								app.settings.getString("account_token"),
								"" + conversationId, "" + highId);
					}

				}
				if (mHandler != null)
				{
					mHandler.removeCallbacks(refreshMessage);
					mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
				}
			}
		}
	};

	public void showMessages()
	{
		Log.e("showMessages()");
		if (item != null)
		{
			// List updates are posted with runOnUiThread, so they happen on the UI thread
			// whichever thread calls this method.
			this.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					lstMessages = (ListView) findViewById(R.id.lstMessages);
					// Sorts the conversation's message list in place before it is shown.
					Collections.sort(item.messageList);
					int yourId = app.settings.getInt("account_id");
					// The adapter is created on the first display. Later calls hand it the updated
					// list through refresh.
					if (lstMessages.getAdapter() == null)
					{
						MessageAdapter adapter = new MessageAdapter(RadiodaysNewMessageDelegateActivity.this, R.id.txtReceiveName, item.messageList, yourId);
						lstMessages.setAdapter(adapter);
					}
					else
					{
						MessageAdapter adapter = (MessageAdapter) lstMessages.getAdapter();
						adapter.refresh(item.messageList);
					}
				}
			});
		}
	}

	public void onWriteMessageButtonListener(View view)
	{
		Log.d("onWriteMessageButtonListener()");

		// Moving to the compose view needs at least one recipient. Otherwise the user gets a
		// dialog and the view does not flip.
		if (selectedDelegates.size() > 0) 
		{
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					if (flpNewMessage == null) 
					{
						flpNewMessage = (ViewFlipper) findViewById(R.id.flpNewMessage);
					}
					// Moves the ViewFlipper from the delegate picker to the compose page.
					flpNewMessage.showNext();

					PredicateLayout lytReceipientList = (PredicateLayout) findViewById(R.id.lytReceipientList);
					TextView[] receipientList = new TextView[selectedDelegates.size()];
					// getDimension gives pixels, already scaled by display density. Adding 0.5
					// before the int cast rounds to the nearest pixel instead of truncating, e.g.
					// 3dp × 1.5 + 0.5 = 5.0, which becomes 5.
					float paddingInPx = getResources().getDimension(R.dimen.message_row_new_count_padding);
					int padding = (int) (paddingInPx + 0.5f);
					for (int i = 0; i < receipientList.length; i++) 
					{
						receipientList[i] = new TextView(RadiodaysNewMessageDelegateActivity.this);
						// A delegate whose name lookup returns null gets no label, but its id
						// stays selected and is still sent.
						if (rdeApp.getDelegateNameById(selectedDelegates.get(i)) != null)
						{
							receipientList[i].setText(rdeApp.getDelegateNameById(selectedDelegates.get(i)));
							receipientList[i].setTag("" + selectedDelegates.get(i));
							receipientList[i].setOnClickListener(OnSelectedDelegateNameClickListener);
							LayoutParams params = new LayoutParams(
									LayoutParams.WRAP_CONTENT, 
									LayoutParams.WRAP_CONTENT 
					        );
							params.setMargins(padding, padding, padding, padding);
							receipientList[i].setLayoutParams(params);
							receipientList[i].setPadding(padding, padding, padding, padding);
							receipientList[i].setBackgroundColor(getResources().getColor(R.color.message_recipient_text_background));
							receipientList[i].setTextColor(getResources().getColor(R.color.message_recipient_text));
							receipientList[i].setMaxLines(1);
							// getDimension already returns scaled pixels, so the size is given in
							// PX units to avoid scaling it twice.
							receipientList[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.new_message_receipient_text_size));
							lytReceipientList.addView(receipientList[i]);
						}
						
					}

				}
			});
		} 
		else 
		{
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
			alertDlg.setCancelable(true)
			.setMessage("Please select at least one recipient")
			.setPositiveButton("OK", null).show();
		}
	}

	public void onBackPressed() {
		onHeaderBackButtonListener(null);
	}

	public void onHeaderCancelButtonListener(View v)
	{
		Log.d("onHeaderCancelButtonListener");
		onHeaderBackButtonListener(null);
	}

	/**
	 * The shared delegate objects keep their selected flags after this activity closes, so they
	 * are reset here before finishing. Polling is stopped as well.
	 */
	public void onHeaderBackButtonListener(View v)
	{
		Log.d("onHeaderBackButtonListener()");

		for (DelegatesItem item : rdeApp.delegates) // Clear selected delegates array at application level
		{
			if (item.selected)
			{
				item.selected = false;
			}
		}

		if (mHandler != null)
		{
			mHandler.removeCallbacks(refreshMessage);
		}

		finish();
	}

	public void onSendButtonListener(View view)
	{
		Log.d("onSendButtonListener()");

		// Polling stops while a send is in progress. It is scheduled again when processFinish
		// handles the single-conversation reply or a failed send.
		if (mHandler != null)
		{
			mHandler.removeCallbacks(refreshMessage);
		}

		edtNewMessage = (EditText) findViewById(R.id.edtNewMessage);
		if (edtNewMessage != null)
		{
			if (edtNewMessage.getText() != null)
			{
				msgInput = edtNewMessage.getText().toString();
				// An empty or too-long message only shows a toast, and nothing is sent.
				if (msgInput.length() == 0)
				{
					Toast.makeText(thisActivity, "Please enter a message...", Toast.LENGTH_SHORT).show();
				}
				else if (msgInput.length() > MAX_MESSAGE_LENGTH)
				{
					Toast.makeText(
							thisActivity,
							"You can only send messages up to " + MAX_MESSAGE_LENGTH + " characters long. Your message is "+ msgInput.length() +" characters long.",
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The request takes an int array, so the selected Integer ids are unboxed into
					// one, in selection order.
					int[] selectedDelegatesArray = new int[selectedDelegates.size()];
					Iterator<Integer> i = selectedDelegates.iterator(); // Get iterator
					int x = 0;
					while (i.hasNext()) // Convert Integer to int 
					{
						selectedDelegatesArray[x++] = i.next();
					}

					((Button) view).setText("");
					findViewById(R.id.prgSend).setVisibility(View.VISIBLE);

					// Dismiss keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.edtNewMessage)).getWindowToken(), 0);

					DateFormat df = new SimpleDateFormat("yyyyMMddHHmmSSS");
					// An id made from the account id and the current time is sent with the
					// request.
					String uniqueId = app.settings.getInt("account_id") + ":" + df.format(new Date());
					Log.e("uniqueId = "+ uniqueId);

					// Without a conversation the message starts one with the chosen recipients.
					// Otherwise it is posted into the existing conversation and recipients are not
					// sent.
					if (conversationId == -1)
					{
						Log.d("conversationId == -1");
						APIManager.conversation(
								app.settings.getString("account_token"),
								msgInput, selectedDelegatesArray, uniqueId);

					}
					else
					{
						Log.d("conversationId != -1");
						APIManager.postMessage(
								app.settings.getString("account_token"),
								conversationId, msgInput, uniqueId);

					}
				}
			}
		}
	}

	/**
	 * API callback for this activity. Each reply is handled by its caller id, and the two other
	 * callers end by requesting a single-conversation fetch, whose reply is handled in the last
	 * branch.
	 */
	@Override
	public void processFinish(int callerId, int statusCode, String output)
	{
		Log.e("processFinish(" + statusCode + ", " + output + ")");
		Log.e("callerId: " + callerId);

		if (callerId == APIManager.CALLER_START_NEW_CONVERSATION)
		{
			Log.e("CALLER_START_NEW_CONVERSATION");
			if (statusCode == 200)
			{
				try {
					JSONTokener tk= new JSONTokener(output);
					JSONObject jo = new JSONObject(tk);
					if (jo != null)
					{
						Log.e(jo.toString(2));
						// The server's new conversation id replaces -1. From then on, sends post
						// into this conversation and polling fetches its messages.
						conversationId = (Integer)jo.get("conversationId");
						if (conversationId != -1)
						{
							app.settings.set("currentConversationId", conversationId);
							app.settings.save();
						}
						Log.e("conversationId = "+ conversationId);

						if (edtNewMessage == null)
						{
							edtNewMessage = (EditText) findViewById(R.id.edtNewMessage);
						}
						edtNewMessage.setText("");

						int highId = 0;
						if (item != null)
						{
							Log.e("item not null ");
							highId = item.getLatestHighId();
						}

						// Marks a fetch as pending, so that refreshMessage does not start another
						// before the reply comes back.
						isRefreshing = true;
						APIManager.singleConversationMessages(
								app.settings.getString("account_token"),
								"" + conversationId, "" + highId);
					}

				} catch (JSONException e) {
					// Malformed JSON restores the send button, but no fetch follows, so polling is
					// not scheduled again from here.
					e.printStackTrace();


					((Button) findViewById(R.id.btnSend)).setText(R.string.send);
					findViewById(R.id.prgSend).setVisibility(View.GONE);

				}
			}
			else
			{
				// No single-conversation response follows a refused start, so it is handled as a
				// failed one: the send button comes back and polling is posted again.
				processFinish(APIManager.CALLER_SINGLE_CONVERSATION, statusCode, output);
			}

		}
		else if (callerId == APIManager.CALLER_SINGLE_CONVERSATION)
		{
			Log.e("CALLER_SINGLE_CONVERSATION");

			((Button) findViewById(R.id.btnSend)).setText(R.string.send);
			// The send button comes back for every single-conversation reply, whatever the status
			// or content.
			findViewById(R.id.prgSend).setVisibility(View.GONE);

			if (statusCode == 200)
			{
				try {
					JSONTokener tk= new JSONTokener(output);
					JSONObject jo = new JSONObject(tk);
					if (jo != null)
					{
						ConversationItem tempItem = new ConversationItem();
						tempItem.populate(jo);
						// Replies for any other conversation are ignored, so a late answer for an
						// earlier id does not mix into the current item.
						if (tempItem.id == conversationId)
						{
							if (tempItem.messageList != null)
							{
								if (tempItem.messageList.size() > 0)
								{
									// The first batch becomes the item. Later batches are appended
									// to it, and the result is saved and marked read up to its
									// latest high id.
									if (item != null)
									{
										item.addMessage(tempItem.messageList);
									}
									else
									{
										item = tempItem;
									}
									rdeApp.saveConversationItem(this, item);
									APIManager.setConversationAsRead( // Mark messages as read
											app.settings.getString("account_token"), 
											conversationId, item.getLatestHighId());
								}
							}
						}
					}
					// Runs for every parsed 200 reply, even when nothing new arrived, so the list
					// is refreshed.
					showMessages();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Cleared and rescheduled for every status code, so a failed fetch is tried again at
			// the next interval.
			isRefreshing = false;

			if (mHandler != null)
			{
				mHandler.removeCallbacks(refreshMessage);
				mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
			}
		}
		else if (callerId == APIManager.CALLER_POST_MESSAGE)
		{
			Log.e("callerId == APIManager.CALLER_POST_MESSAGE");
			// if response code was 204 or 200
			if (statusCode == 204 || statusCode == 200)
			{
				if (edtNewMessage == null)
				{
					edtNewMessage = (EditText) findViewById(R.id.edtNewMessage);
				}
				edtNewMessage.setText("");

				isRefreshing = true;
				int lastId = 0;
				if (item != null)
				{
					lastId = item.getLatestHighId();
				}
				APIManager.singleConversationMessages(
						app.settings.getString("account_token"),
						"" + conversationId, "" + lastId);
			}
			else
			{
				// A refused post too, as a failed single-conversation response.
				processFinish(APIManager.CALLER_SINGLE_CONVERSATION, statusCode, output);
			}
		}
	}
}
