/*
 * Runs the card-reader step of a payment for one Transaction. For non-invoice transactions it
 * first requests a transaction identifier over the REST service and waits for the result on the
 * event bus. Once an identifier exists, it listens for headset-jack broadcasts; plugging the
 * reader in builds a Swipe object and starts a transaction for the card amount, or for the
 * tax-inclusive total if there is no card amount. Swipe callbacks are posted to the UI thread and
 * switch among insert-reader, connected, swipe-now, processing and error views, each of which sets
 * every widget group so only one state shows. Approval copies the reader data into the Transaction
 * and hands it to the payment flow controller. Any other status shows an error and stops
 * listening, and Retry restarts the cycle; mWaitingForUserInput survives recreation so a waiting
 * error is not replaced.
 */
package com.evvobex.swipehqc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.telrevik.common.Prof;
import com.telrevik.swipehqc.R;
import com.telrevik.txn.Swipe;
import com.telrevik.txn.SwipeHandler;
import com.squareup.otto.Subscribe;
import com.evvobex.common.BusProvider;
import com.evvobex.common.Utils;
import com.evvobex.connection.ISwipeAPI;
import com.evvobex.connection.SwipeAPICallFailed;
import com.evvobex.connection.SwipeAPICallSucceeded;
import com.evvobex.connection.SwipeAPIHelpers;
import com.evvobex.connection.SwipeResponse;
import com.evvobex.model.Transaction;
import com.evvobex.paymentflow.IPaymentFragmentHost;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.android.AndroidLog;

public class SwipeFragment extends BaseFragment implements SwipeHandler {
	/**
	 * Bundle key for mWaitingForUserInput; onCreate reads it back only when the key is present, so
	 * a fresh instance keeps the default false.
	 */
	private static final String EXTRA_WAITING_FOR_USER_INPUT = "com.telrevik.extra.WAITING_FOR_USER_INPUT";
	/**
	 * Stays null until a headset plug leads to createSwipeReaderObject; startListeningForCard
	 * shuts down and replaces an existing one.
	 */
	private Swipe mSwipe;
	private View mRootView;
	private View mInsertDeviceContainer;
	private View mReaderConnectedContainer;
	private View mCreditCardFrontView;
	private View mCreditCardBackView;
	private View mDownArrow1;
	private View mDownArrow2;
	private View mDownArrow3;
	/**
	 * Both card animators are recreated on each showSwipeOrInsertAnim and kept in fields so
	 * hideSwipeOrInsertAnim can cancel them and the shared listener can tell which one ended.
	 */
	private ObjectAnimator cardBackFadeInOut;
	private ObjectAnimator cardFrontFadeInOut;
	/**
	 * Built once per showing of the insert-reader arrows; hideInsertDeviceAnim cancels it.
	 */
	private AnimatorSet mArrowAnimations;
	private View mSwipeSpinner;
	private View mBattStatusContainer;
	private View mStatusContainer;
	private ImageView mStatusIcon;
	private Button mRetryButton;
	private TextView mStatusTitleText;
	private TextView mMiddleStatusText;
	private TextView mBottomStatusText;
	private TextView mReaderBatteryValueText;
	private TextView mFirmwareVersionText;
	private HeadsetPlugReceiver mHeadsetPlugReceiver;
	/**
	 * Created only for non-invoice transactions in onCreate; for invoices it stays null.
	 */
	private ISwipeAPI mService;
	
	/**
	 * True while an error view waits for the Retry button; onResume checks it so it does not
	 * re-register the headset receiver underneath the error.
	 */
	private boolean mWaitingForUserInput = false;
	/**
	 * Keeps startListeningForCard from scheduling a second reader init while one is pending;
	 * createSwipeReaderObject clears it at its start.
	 */
	private boolean mSwipeReaderInitInProgress = false;
	/**
	 * Last plug state from a headset broadcast; together with mProcessingStarted it decides
	 * whether a DEVICEERROR status is shown or ignored.
	 */
	private boolean mHeadsetPluggedIn = false;
	/**
	 * Set by the PROCESSING status and reset when a new identifier arrives, so device errors
	 * before processing can be suppressed.
	 */
	private boolean mProcessingStarted = false;
	private boolean mAPICallInProgress = false;
	/**
	 * True while the arrow set should keep looping; its onAnimationEnd listener restarts the set
	 * only while this holds.
	 */
	private boolean mArrowAnimationsAdded = false;
	
	/**
	 * Whether its identifier id is non-null decides, throughout the fragment, whether the reader
	 * may be started or an identifier must be requested first.
	 */
	private Transaction mTransaction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BaseActivity.setProcessingTransaction(true);
		
		setHasOptionsMenu(true);
		
		// Precondition: the arguments must hold a serialized Transaction under this key, or the
		// type check on the next line throws a NullPointerException.
		mTransaction = (Transaction)getArguments().getSerializable("com.telrevik.extra.TRANSACTION");

		// Invoices build no service and make no identifier call, so they depend on an identifier
		// already being set for onResume to start listening.
		if (mTransaction.getTransactionType() != Transaction.TRANSACTION_TYPE.INVOICE) { //don't create transaction identifier for invoices
			setTransactionLocationIfApplicable(mTransaction);

			//create the API service:
			RestAdapter restAdapter = new RestAdapter.Builder()
					.setEndpoint(getMerchant().getApiUrl())
					.setLogLevel(RestAdapter.LogLevel.FULL)
					.setLog(new AndroidLog("RETROFIT"))
					.build();
			mService = restAdapter.create(ISwipeAPI.class);


			// The reply comes back as a SwipeAPICallSucceeded or SwipeAPICallFailed bus event,
			// handled by the @Subscribe methods at the end of this class.
			SwipeAPIHelpers.callCreateTxnIdentifierAPI(mService, getMerchant(), mTransaction);
		}

		// Check whether we're recreating a previously destroyed instance
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			if (savedInstanceState.containsKey(EXTRA_WAITING_FOR_USER_INPUT)) {
				// Restoring this lets onResume on a recreated instance leave the error waiting
				// instead of going back to listening.
				mWaitingForUserInput = savedInstanceState.getBoolean(EXTRA_WAITING_FOR_USER_INPUT);
				
				Utils.Log(this, "restored state, waitingForUserInput = " + mWaitingForUserInput);
			}
	    }
	}
	
	//Make sure the "create transaction identifier" API response has indeed been received (if the transaction is not
	//an invoice transaction).
	private boolean createTransactionIdentifierAlreadyCalled() {
		// This returns to false after a failed non-invoice transaction, because transactionStatus
		// nulls the identifier so Retry will request a new one.
		return mTransaction.getIdentifierId() != null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.swipe, container, false); 
		
		ConfirmActivity.setTitleFromTransaction(getActivity(), mTransaction);

		mRootView = view.findViewById(R.id.swipeRootView);
		mSwipeSpinner = view.findViewById(R.id.swipe_spinner);
		
		mInsertDeviceContainer = view.findViewById(R.id.insertReaderContainer);
		mCreditCardFrontView = view.findViewById(R.id.cardFront);
		mCreditCardBackView = view.findViewById(R.id.cardBack);
		mDownArrow1 = view.findViewById(R.id.downArrow1);
		mDownArrow2 = view.findViewById(R.id.downArrow2);
		mDownArrow3 = view.findViewById(R.id.downArrow3);
		mReaderConnectedContainer = view.findViewById(R.id.readerConnectedContainer);
		mBattStatusContainer = view.findViewById(R.id.battStatusContainer);
		mStatusContainer = view.findViewById(R.id.statusContainer);
		mRetryButton = (Button)view.findViewById(R.id.retryButton);
		mStatusIcon = (ImageView)view.findViewById(R.id.statusIcon);
		mStatusTitleText = (TextView)view.findViewById(R.id.statusTitleText);
		mMiddleStatusText = (TextView)view.findViewById(R.id.middleStatusText);
		mBottomStatusText = (TextView)view.findViewById(R.id.bottomStatusText);
		mReaderBatteryValueText = (TextView)view.findViewById(R.id.readerBattValueText);
		mFirmwareVersionText = (TextView)view.findViewById(R.id.firmwareVersionText);
		
		
		mRetryButton.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	           retryButtonClicked();
	         } 
	       });
		
		// The view opens in the insert-reader state; listening starts later, from onResume or from
		// the identifier success handler.
		setInsertReaderView();
        
        return view;
	}
	
	/**
	 * Chooses between two paths. With no identifier, after an API failure or a failed non-invoice
	 * transaction, it requests one again, and the success handler then starts listening. With an
	 * identifier, as for an invoice after an error, it just clears the error flag and listens
	 * again.
	 */
	public void retryButtonClicked() {
		if (createTransactionIdentifierAlreadyCalled() == false) {
			setTransactionLocationIfApplicable(mTransaction);
			mWaitingForUserInput = false;
			SwipeAPIHelpers.callCreateTxnIdentifierAPI(mService, getMerchant(), mTransaction);
		}
		else {
			mWaitingForUserInput = false;
			startListeningForHeadsetPlug();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_swipe_activity, menu);
		
		// Hides the manual-entry item when the merchant disallows it; switchToManualEntry checks
		// the same flag again before acting.
		boolean canMakeManualTxns = getMerchant().canMakeManualTransactions();
		
		if (canMakeManualTxns == false) {
			MenuItem item = menu.findItem(R.id.action_use_payment_form);
			item.setVisible(false);
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every item handled here counts as consumed; only unknown ids go to the superclass.
	    boolean handled = true;
		
	    switch (item.getItemId()) {
	        case R.id.action_help:
	            SettingsActivity.supportOptionClicked(getActivity(), getMerchant());
	            break;
			case R.id.action_use_payment_form:
				switchToManualEntry();
				break;
			case android.R.id.home:
				//nothing to do for home
				break;
	        default:
	        	handled = super.onOptionsItemSelected(item);
				break;
	    }
	    
	    return handled;
	}
	
	//prepare the Swipe object for processing swipe/chip cards 
	private void startListeningForCard() {
		
		Utils.Log(this, "in startListeningForCard()...");
		
		// Returns without doing anything while an earlier init is still pending.
		if (mSwipeReaderInitInProgress == false) {
			mSwipeReaderInitInProgress = true;
			
			// Precondition: the identifier is sent to the reader as identifier_id, so starting
			// without one is treated as a programming error.
			if (mTransaction.getIdentifierId() == null) {
				throw new RuntimeException("Error: startListeningForCard() called when transaction identifier hasn't been set");
			}
			
			// An existing reader is shut down first and a new one is built 2000 ms later through a
			// Handler on the current thread's looper.
			if (mSwipe != null) {
				Utils.Log(this, "swipe object non-null, calling shutdown and reiniting after delay");
				mSwipe.shutdownDevice();

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The field is cleared before rebuilding; if createSwipeReaderObject then
						// aborts because nothing is plugged in, it stays null.
						mSwipe = null;
						createSwipeReaderObject();
					}
				}, 2000); //give the device time to shut down before re-creating it
			}
			else {
				Utils.Log(this, "swipe object null, initing immediately");
				createSwipeReaderObject();
			}
		}
	}

	private void createSwipeReaderObject() {
		Utils.Log(this, "In createSwipeReaderObject(), emv server = " + getMerchant().getEMVServerUrl());
		
		// Clearing the flag here lets the next plug event start a fresh init, even when this call
		// returns early below.
		mSwipeReaderInitInProgress = false;

		//re-check if headset is plugged in just in case:
		AudioManager audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// Without a wired headset it returns with no reader, and nothing retries until the next
		// plug broadcast arrives.
		if (audioManager != null) {
			if (audioManager.isWiredHeadsetOn() == false) {
				Utils.Log(this, "nothing plugged in, aborting...");
				return;
			}
		}
		
        mSwipe = new Swipe(getMerchant().getEMVServerUrl(), getActivity());
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The chip-bypass setting comes from default shared preferences and is off when the key
		// has never been written.
		boolean bypassChipCheck = preferences.getBoolean("pref_chip_bypass_enabled", false);
        
		Utils.Log(this, "bypassChipCheck = " + bypassChipCheck);
        mSwipe.setBypassChipCardChecking(bypassChipCheck);
        
        /** Assign a handler to receive events from the Swipe object **/
        mSwipe.setHandler(this);

		/** Parameters identifying the merchant and transaction for the reader's transaction. */
		Map<String, String> params = new HashMap<String, String>();
		// These three values identify merchant and transaction to the reader's server; api_key is
		// masked only in the logged copy below.
		params.put("merchant_id", getMerchant().getMerchantId());
		params.put("api_key", getMerchant().getApikey());
		params.put("identifier_id", mTransaction.getIdentifierId());
		mSwipe.setTransactionParameters(params);
		
		//keep the api key out of the log:
		Map<String, String> loggedParams = new HashMap<String, String>(params);
		loggedParams.put("api_key", "***");
		Utils.Log(this, "params = " + loggedParams);

		// The label must match the stopTimer strings in transactionStatus exactly for the timing
		// to pair up.
		Prof.startTimer("mSwipe.startTransaction() -> transactionStatus() approved/declined");
		
		// The card amount takes precedence over the total: with a card amount of 20.00 and a total
		// of 50.00, the reader is started for 20.00.
		if (mTransaction.getCardAmount() != null) {
			mSwipe.startTransaction(mTransaction.getCardAmount().doubleValue());
		}
		else {
			mSwipe.startTransaction(mTransaction.getTaxInclusiveTotal().doubleValue());
		}
	}
	
	private void switchToManualEntry() {
		// Repeats the menu check, so the manual path is blocked even if reached some other way.
		if (getMerchant().canMakeManualTransactions() == false) {
			Utils.ToastMakeText(getActivity(), "Error: manual transactions disabled for gateway/merchant");
			return;
		}
		
		Utils.Log(this, "in switch to manualEntry, mTransaction.getIdentifier() = " + mTransaction.getIdentifierId());
		// The override is set on the Transaction before the flow controller receives it.
		mTransaction.setPaymentMethodOverride(Transaction.PAYMENT_METHOD_OVERRIDE.FORCE_PAYMENT_PAGE);
		getMerchant().getPaymentFlowController().switchToManualPayment(getActivity(), mTransaction);
	}
	
	private void setKeepScreenOn(boolean flag) {
		Utils.Log(this, "setKeepScreenOn() called with " + flag);
		
		// mRootView is null until onCreateView has run, so calls made before then do nothing.
		if (mRootView != null) { //just in case..
			mRootView.setKeepScreenOn(flag);
		}
	}
	
	//On this page we show the static Swipe Device text and start listening for incoming headset intents.
	public void startListeningForHeadsetPlug() {
		// Resets the screen to the insert-reader state before any plug event can move it on.
		setInsertReaderView();
		
		if (mHeadsetPlugReceiver == null) { //just in case...
			mHeadsetPlugReceiver = new HeadsetPlugReceiver();
		}

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current state at
        // once; a reader that is already plugged in triggers state 1 and a reader init
        // immediately.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		getActivity().registerReceiver(mHeadsetPlugReceiver, filter);
	}
	
	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	 * swallowing it lets this run repeatedly, for example on PROCESSING and again in onPause.
	 */
	public void stopListeningForHeadsetPlug() {
		if (mHeadsetPlugReceiver != null) {
			try {
				getActivity().unregisterReceiver(mHeadsetPlugReceiver);
			}
			catch (IllegalArgumentException e) {}
		}
	}
	
	/**
	 * The "state" extra is 0 for unplugged and 1 for plugged; any other value, including -1 when
	 * the extra is absent, is ignored.
	 */
	private class HeadsetPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getIntExtra("state", -1);
				switch (state) {
					case 0:
						Utils.Log(getActivity(), "Headset unplugged");
						mHeadsetPluggedIn = false;
						setInsertReaderView();
						break;
					case 1:
						Utils.Log(getActivity(), "Headset plugged in");
						mHeadsetPluggedIn = true;
						setDeviceConnectedView(); //will output "Credit Card Reader Connected"
						// Each plug-in builds or rebuilds the reader, and every plug-in first
						// shows the connected view.
						startListeningForCard();
						break;
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		Utils.Log(this, "in onResume(), mWaitingForUserInput = " + mWaitingForUserInput);
		
		// Listening starts here only when an identifier exists and no error is waiting; otherwise
		// the identifier success handler or Retry starts it.
		if (createTransactionIdentifierAlreadyCalled() && mWaitingForUserInput == false) { //if an error is waiting for user input, don't start listening for headset plug
			startListeningForHeadsetPlug();
		}
		
		super.onResume();
		// The bus is registered only between onResume and onPause, so API results are handled only
		// while the fragment is resumed.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		//Save current input mode (whether there's an error showing that requires user input):
		savedInstanceState.putBoolean(EXTRA_WAITING_FOR_USER_INPUT, mWaitingForUserInput);
		
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		stopListeningForHeadsetPlug();
		
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onDestroy() {
		if (mSwipe != null) {
			mSwipe.shutdownDevice();
		}
		if (mArrowAnimations != null) {
			// Hiding sets mArrowAnimationsAdded to false and cancels the set, so the arrow loop
			// does not restart after destruction.
			hideInsertDeviceAnim();
		}
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
	    super.onStop();

	    // After a stop, onResume re-registers the receiver; the sticky plug broadcast then leads
	    // to startListeningForCard, which shuts this reader down again and rebuilds it after 2000
	    // ms.
	    if (mSwipe != null) {
	    	mSwipe.shutdownDevice();
	    }
	}

	@Override
	public void transactionStatus(final String status) {
		// All handling is posted to the UI thread because every branch changes views.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.Log(this, "transactionStatus(): " + status);
				
				// While processing, the receiver is unregistered, so plug and unplug broadcasts no
				// longer move the view back to insert-reader or connected.
				if (status.equals("PROCESSING")) {
					mProcessingStarted = true;
					
					setKeepScreenOn(true); //make sure screen stays on during processing
					
					//stop listening for headset plug while processing
					stopListeningForHeadsetPlug();
					
					setProcessingView();
				}
				else if (status.equals("APPROVED")) {
					// Both final branches stop the timer started in createSwipeReaderObject, and
					// both shut the reader down.
					Prof.stopTimer("mSwipe.startTransaction() -> transactionStatus() approved/declined");
					
					setKeepScreenOn(false); //it should be safe to turn the screen off now
					
					if (mSwipe != null) {
						mSwipe.shutdownDevice(); //it should be safe to shutdown the device now
					}
					
					transactionAccepted();
				}
				else { //none of approved status:
					Prof.stopTimer("mSwipe.startTransaction() -> transactionStatus() approved/declined");

					setKeepScreenOn(false); //it should also be safe to turn the screen off now
					
					Utils.Log(this, "status is something other than approved or processed (" + status + ")");
					
					String errorDetailStr = null;
					
					// The reader's error message is read before shutdownDevice is called below.
					if (mSwipe != null && mSwipe.getLastErrorMessage() != null) {
						String lastErrorMessage = mSwipe.getLastErrorMessage();
						Utils.Log(this, "Swipe error message: " + lastErrorMessage);
						errorDetailStr = lastErrorMessage;
					}
					
					if (mSwipe != null) {
						mSwipe.shutdownDevice(); //it should be safe to shutdown the device now
					}
					
					// Any status not matched below keeps these generic title and message strings
					// and shows no icon.
					int errorTitleId = R.string.swipeactivity_error_unknown_title;
					int errorMsgId = R.string.swipeactivity_error_unknown;
					Integer statusIconId = null;
					
					// String.matches needs the whole message to match this pattern, so only that
					// exact text picks the flip-chip message; this check runs before the status
					// checks and therefore takes priority.
					if (errorDetailStr != null && errorDetailStr.matches("Transaction Fault: Failed to power on ICC")) {
						errorTitleId = R.string.swipeactivity_error_flip_chip_card_title;
						errorMsgId = R.string.swipeactivity_error_flip_chip_card;
					}
					else if (status.equals("DECLINED")) {
						errorMsgId = R.string.swipeactivity_error_declined;
						statusIconId = R.drawable.declined_x;
					}
					else if (status.equals("DEVICEERROR")) {
						//suppress device errors when the headset is unplugged and processing never started:
						if (mHeadsetPluggedIn || mProcessingStarted) {
							errorTitleId = R.string.swipeactivity_error_device_title;
							errorMsgId = R.string.swipeactivity_error_device;
						}
						else {
							Utils.Log(this, "suppressing device error as headset unplugged and txn never started processing");
							return;
						}
					}
					else if (status.equals("NOTACCEPTED")) {
						errorTitleId = R.string.swipeactivity_error_not_accepted_title;
						errorMsgId = R.string.swipeactivity_error_not_accepted;
					}
					else if (status.equals("PROCESSINGERROR")) {
						errorTitleId = R.string.swipeactivity_error_processing_title;
						errorMsgId = R.string.swipeactivity_error_processing;
					}
					else if (status.equals("BATTCRITICAL")) {
						errorTitleId = R.string.swipeactivity_error_battery_critical_title;
						errorMsgId = R.string.swipeactivity_error_battery_critical;
					}
					else if (status.equals("USECHIPCARD")) {
						errorTitleId = R.string.swipeactivity_error_use_chip_card_title;
						errorMsgId = R.string.swipeactivity_error_use_chip_card;
					}
					else if (status.equals("INVALIDMAGDATA")) {
						errorTitleId = R.string.swipeactivity_error_invalid_mag_data_title;
						errorMsgId = R.string.swipeactivity_error_invalid_mag_data;
					}
					
					// Set before the error view is shown so that onResume and a saved state both
					// keep the error on screen.
					mWaitingForUserInput = true;
					
					//display background status view and text:
					setErrorView(getString(errorTitleId), getString(errorMsgId), statusIconId);
					
					if (mTransaction.getTransactionType() != Transaction.TRANSACTION_TYPE.INVOICE) { //don't create transaction identifier for invoices
						// Nulling the identifier makes createTransactionIdentifierAlreadyCalled
						// false, so Retry requests a fresh one; invoices keep theirs, and Retry
						// then just listens again.
						mTransaction.setIdentifierId(null); //set this to null so we can re-call create identifier if the user clicks retry
					}
					
					//stop listening for card:
					stopListeningForHeadsetPlug();
				}
			}
		});
	}  

	@Override
	public void batteryStatus(final int level, final float percentage, final Swipe.BATT_STATUS battStatus) {
		// Each battery report also moves the screen to the swipe-now view, through
		// updateBatteryLevel.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.Log(this, String.format("got batt level = %d, percentage = %f, status = %s%n", level, percentage, battStatus));
				updateBatteryLevel(percentage, battStatus);
			}
		});
	}

	@Override
	public void applicationSelection(Map<Integer, String> applications) {
	}

	@Override
	public void readerVersion(final String version) {
		// Only shows the version, on the UI thread: createSwipeReaderObject has already started
		// the transaction.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.Log(this, "version = " + version);
				mFirmwareVersionText.setVisibility(View.VISIBLE);
				mFirmwareVersionText.setText("Firmware: " + version);
			}
		});
	}
	
	//card wasn't declined, fill in the transaction from the reader data and show the next fragment in the payment flow
	private void transactionAccepted() { 
		// Reader data goes into the Transaction before the next fragment in the flow receives it.
		mTransaction.setAccepted(true);
		
		Map<String, String> txnResponse = mSwipe.getTransactionData();
		
		// Any "/" in the card name is removed and the name is trimmed before it is stored.
		String ccName = txnResponse.get("nameOnCard");
		
		//strip out any "/" in the name:
		ccName = ccName.trim().replace("/", "");
		
		//expiry comes back as "YYMM":
		String exp = txnResponse.get("expiryDate");
		// For example "2512" gives year "25" and month "12", so the expiry is stored as "12/25";
		// values shorter than 3 characters leave the expiry unset.
		if (exp != null && exp.length() >= 3) {
			String year = exp.substring(0, 2);
			String month = exp.substring(2);
			exp = month+"/"+year;
			mTransaction.setCardExpiry(exp); //set exp as "MM/YY"
		}
		
		mTransaction.setCardHolderName(ccName);
		mTransaction.setTimeCompleted(txnResponse.get("time"));
		mTransaction.setAID(txnResponse.get("aid"));
		mTransaction.setApplication(txnResponse.get("selectedApplication"));
        mTransaction.setPaymentMethodUsed(Transaction.PAYMENT_METHOD.READER);
        
        Utils.Log(this, "txnData = " + txnResponse);
        
        // For example a masked PAN of "476173******0119" stores "0119"; a value shorter than 4
        // characters leaves the last four digits unset.
        String maskedPan = txnResponse.get("PAN");
        if (maskedPan.length() >= 4) {
        	int len = maskedPan.length();
        	mTransaction.setCcLast4Digits(maskedPan.substring(len-4, len));
        }
        
        // The flow controller decides the next fragment; the host activity must implement
        // IPaymentFragmentHost.
        getMerchant().getPaymentFlowController().launchNextFragment(this, (IPaymentFragmentHost)getActivity(), mTransaction);
	}
	
	//hide credit card swipe UI and show "insert reader now" UI:
	private void setInsertReaderView() {
		//hide errorview:
		mStatusContainer.setVisibility(View.GONE);
		
		mBottomStatusText.setVisibility(View.VISIBLE);
		mBottomStatusText.setText(R.string.swipeactivity_status_insert_reader_now);
		
		// Battery status is hidden here and reset to the "--" placeholder, so a newly connected
		// reader starts with no stale level.
		mBattStatusContainer.setVisibility(View.GONE);
		
		//clear out battery UI:
		clearBatteryLevel();
		
		hideSpinner();
		showInsertDeviceAnim();
		hideDeviceConnected();
		hideSwipeOrInsertAnim();
	}
	
	/**
	 * Shows the battery container but keeps its text, so "--" remains until the first battery
	 * report.
	 */
	private void setDeviceConnectedView() {
		//hide errorview:
		mStatusContainer.setVisibility(View.GONE);
		
		mBottomStatusText.setVisibility(View.VISIBLE);
		mBottomStatusText.setText(R.string.swipeactivity_status_reader_connected);
		
		mBattStatusContainer.setVisibility(View.VISIBLE);
		
		hideSpinner();
		hideInsertDeviceAnim();
		showDeviceConnected();
		hideSwipeOrInsertAnim();
	}
	
	/**
	 * Reached only from updateBatteryLevel, so the swipe prompt appears once the reader has
	 * reported its battery.
	 */
	private void setSwipeNowView() {
		//hide errorview:
		mStatusContainer.setVisibility(View.GONE);
		
		mBottomStatusText.setVisibility(View.VISIBLE);
		mBottomStatusText.setText(R.string.swipeactivity_status_swipe_or_insert_card_when_ready);
		
		mBattStatusContainer.setVisibility(View.VISIBLE);
		
		hideSpinner();
		hideInsertDeviceAnim();
		showDeviceConnected();
		showSwipeOrInsertAnim();
	}
	
	private void setProcessingView() {
		// Uses the standard processing text; the overload takes any other message.
		setProcessingView(getString(R.string.swipeactivity_processing));
	}
	
	private void setProcessingView(String msg) {
		//hide errorview:
		mStatusContainer.setVisibility(View.GONE);
		
		mBottomStatusText.setVisibility(View.VISIBLE);
		mBottomStatusText.setText(msg);
		
		mBattStatusContainer.setVisibility(View.VISIBLE);
		
		showSpinner();
		hideInsertDeviceAnim();
		hideDeviceConnected();
		hideSwipeOrInsertAnim();
	}
	
	/**
	 * The icon is shown only when a drawable is passed; in this class only the DECLINED status
	 * passes one.
	 */
	private void setErrorView(String title, String msg, Integer statusIconDrawableRes) {
		//make errorview visible:
		mStatusContainer.setVisibility(View.VISIBLE);
		
		//hide bottomstatustext:
		mBottomStatusText.setVisibility(View.GONE);
		
		mStatusTitleText.setText(title);
		mMiddleStatusText.setText(msg);
		
		mBattStatusContainer.setVisibility(View.VISIBLE);
		
		if (statusIconDrawableRes != null) {
			mStatusIcon.setVisibility(View.VISIBLE);
			mStatusIcon.setImageResource(statusIconDrawableRes);
		}
		else {
			mStatusIcon.setVisibility(View.GONE);
		}
		
		hideSpinner();
		hideInsertDeviceAnim();
		hideDeviceConnected();
		hideSwipeOrInsertAnim();
	}
    
    private void showInsertDeviceAnim() {
    	mInsertDeviceContainer.setVisibility(View.VISIBLE);
    	
    	// The arrow set is built and started once per showing. Hiding the container cancels it
    	// and stops its onAnimationEnd restart.
    	if (mArrowAnimationsAdded == false) {
    		mArrowAnimationsAdded = true;
    		
    		// Each arrow fades 0 to 1, holds, then back to 0 over 2000 ms; arrows two and three
    		// start 150 and 300 ms later, so one pass of the set lasts 2300 ms before
    		// onAnimationEnd restarts it.
    		ObjectAnimator arrowFadeInOut1 = ObjectAnimator.ofFloat(mDownArrow1, "alpha", 0f, 1f, 1f, 0f);
    		arrowFadeInOut1.setDuration(2000);

    		ObjectAnimator arrowFadeInOut2 = ObjectAnimator.ofFloat(mDownArrow2, "alpha", 0f, 1f, 1f, 0f);
    		arrowFadeInOut2.setDuration(2000);
    		arrowFadeInOut2.setStartDelay(150);
    		
    		ObjectAnimator arrowFadeInOut3 = ObjectAnimator.ofFloat(mDownArrow3, "alpha", 0f, 1f, 1f, 0f);
    		arrowFadeInOut3.setDuration(2000);
    	    arrowFadeInOut3.setStartDelay(300);
    	    
    	    final AnimatorSet set = new AnimatorSet();
    	    mArrowAnimations = set;
    	    set.playTogether(arrowFadeInOut1, arrowFadeInOut2, arrowFadeInOut3);
    	    set.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) { //loop the animations until hidden:
					// Animator cancel also calls onAnimationEnd, so the flag, cleared in
					// hideInsertDeviceAnim before cancel, is what stops the restart.
					if (mArrowAnimationsAdded) {
						set.start();
					}
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
    	    set.start();
    	}
    }
    
    private void hideInsertDeviceAnim() {
    	mInsertDeviceContainer.setVisibility(View.GONE);
    	// The flag is cleared before cancel so the end callback that cancel triggers does not
    	// start the set again.
    	mArrowAnimationsAdded = false;
    	if (mArrowAnimations != null) {
    		mArrowAnimations.cancel();
    	}
    }
	
	//show an animation illustrating how to swipe a card (alternating fronts and backs of the card image):
    private void showSwipeOrInsertAnim() {
    	// Six evenly spaced alpha values over 2000 ms give a 400 ms fade-in, a 1200 ms hold at
    	// full alpha and a 400 ms fade-out.
    	cardBackFadeInOut = ObjectAnimator.ofFloat(mCreditCardBackView, "alpha", 0f, 1f, 1f, 1f, 1f, 0f);
    	cardBackFadeInOut.setDuration(2000);
    	
    	cardFrontFadeInOut = ObjectAnimator.ofFloat(mCreditCardFrontView, "alpha", 0f, 1f, 1f, 1f, 1f, 0f);
    	cardFrontFadeInOut.setDuration(2000);
    	
    	//add listeners:
    	Animator.AnimatorListener cardAnimatorListener = new Animator.AnimatorListener() {
			// Shared by both animators, so cancelling either one stops the back-and-forth loop;
			// the check is needed because onAnimationEnd still runs after a cancel.
			private boolean cancelled = false;
			
			@Override
			public void onAnimationStart(Animator anim) {
				//make the animating view visible when starting:
				if (anim == cardBackFadeInOut) {
					mCreditCardBackView.setVisibility(View.VISIBLE);
				}
				else if (anim == cardFrontFadeInOut) {
					mCreditCardFrontView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator anim) { //loop the card back and forth until cancelled:
				if (cancelled) {
					return;
				}
				// Back and front alternate: the view that just finished is hidden and the other
				// animator starts, giving one card face every 2000 ms.
				if (anim == cardBackFadeInOut) {
					mCreditCardBackView.setVisibility(View.GONE);
					cardFrontFadeInOut.start();
				}
				else if (anim == cardFrontFadeInOut) {
					mCreditCardFrontView.setVisibility(View.GONE);
					cardBackFadeInOut.start();
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}
		};
    	cardBackFadeInOut.addListener(cardAnimatorListener);
		cardFrontFadeInOut.addListener(cardAnimatorListener);
		
		cardBackFadeInOut.start();
    }
    
    //stop the card from swiping any more and hide the card views:
    private void hideSwipeOrInsertAnim() {
    	mCreditCardFrontView.setVisibility(View.GONE);
    	mCreditCardBackView.setVisibility(View.GONE);
    	// The animators are null until the swipe animation has been shown once, hence the checks.
    	if (cardBackFadeInOut != null) {
    		cardBackFadeInOut.cancel();
    	}
    	if (cardFrontFadeInOut != null) {
    		cardFrontFadeInOut.cancel();
    	}
    }
    
    private void showSpinner() {
    	mSwipeSpinner.setVisibility(View.VISIBLE);
        Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_rotation);
        // Repeats until hideSpinner calls clearAnimation.
        rotate.setRepeatCount(Animation.INFINITE);
    	mSwipeSpinner.startAnimation(rotate);
    }
    
    private void hideSpinner() {
    	mSwipeSpinner.clearAnimation();
    	mSwipeSpinner.setVisibility(View.GONE);
    }
    
    private void showDeviceConnected() {
		mReaderConnectedContainer.setVisibility(View.VISIBLE);
    }
    
    private void hideDeviceConnected() {
		mReaderConnectedContainer.setVisibility(View.GONE);
    }
    
    private void clearBatteryLevel() {
		// Placeholder shown until a battery report arrives.
		mReaderBatteryValueText.setText("--");
    }
    
    private void updateBatteryLevel(float percentage, Swipe.BATT_STATUS battStatus) {
    	// For example MEDIUM becomes a font tag with color #ffcc00 around the medium-status
    	// string, rendered through Html.fromHtml.
    	String statusStr = String.format("<font color='%s'>%s</font>", battStatusColor(battStatus), getString(battStatusName(battStatus)));
    	
    	//only show the percentage numbers for debug builds:
    	if (Utils.isDebugBuild()) {
    		// The "#" pattern prints a whole number, so 73.6 becomes "74% " in front of the status
    		// text.
    		DecimalFormat decimalFormat = new DecimalFormat("#");
    		statusStr = decimalFormat.format(percentage) + "% " + statusStr;
    	}
    	
        CharSequence text = Html.fromHtml(statusStr);
		mReaderBatteryValueText.setText(text);
	    
		// Every battery report moves the screen to the swipe-now state.
		setSwipeNowView();
    }
	
	/**
	 * Built on first use; any status without an entry gets white (#ffffff).
	 */
	private static Map<Swipe.BATT_STATUS, String> sBattStatusColors;
	private static String battStatusColor( Swipe.BATT_STATUS battStatus) {
		if (sBattStatusColors == null) {
			sBattStatusColors = new HashMap<Swipe.BATT_STATUS, String>();
			
			sBattStatusColors.put(Swipe.BATT_STATUS.CRITICAL, "#ff0000");
			sBattStatusColors.put(Swipe.BATT_STATUS.ERROR, "#ff0000");
			sBattStatusColors.put(Swipe.BATT_STATUS.HIGH, "#00ff00");
			sBattStatusColors.put(Swipe.BATT_STATUS.MEDIUM, "#ffcc00");
			sBattStatusColors.put(Swipe.BATT_STATUS.LOW, "#ff0000");
		}
		
		if (sBattStatusColors.containsKey(battStatus)) {
			return sBattStatusColors.get(battStatus);
		}
		else {
			return "#ffffff";
		}
	}
	
	private static Map<Swipe.BATT_STATUS, Integer> sBattStatusNames;
	/**
	 * Built on first use, mapping each listed status to its string resource id; any other status
	 * returns 0.
	 */
	private static Integer battStatusName( Swipe.BATT_STATUS battStatus) {
		if (sBattStatusNames == null) {
			sBattStatusNames = new HashMap<Swipe.BATT_STATUS, Integer>();
			
			sBattStatusNames.put(Swipe.BATT_STATUS.CRITICAL, R.string.reader_battery_status_critical);
			sBattStatusNames.put(Swipe.BATT_STATUS.ERROR, R.string.reader_battery_status_error);
			sBattStatusNames.put(Swipe.BATT_STATUS.HIGH, R.string.reader_battery_status_high);
			sBattStatusNames.put(Swipe.BATT_STATUS.MEDIUM, R.string.reader_battery_status_medium);
			sBattStatusNames.put(Swipe.BATT_STATUS.LOW, R.string.reader_battery_status_low);
		}
		
		if (sBattStatusNames.containsKey(battStatus)) {
			return sBattStatusNames.get(battStatus);
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Scales dp by the screen density and truncates; 10 dp at density 1.5 gives 15 px.
	 */
	public static int dpToPx(Context context, float dp) {
	    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
	
	@Subscribe
	public void onSwipeAPICallSucceeded(SwipeAPICallSucceeded event) {
		//check url to find out which API call succeeded:
		String urlStr = event.response.getUrl();
		
		// Both endpoints are handled as the identifier reply; responses from other URLs are
		// ignored here.
		if (urlStr.contains("/createTransactionIdentifier.php") || urlStr.contains("/createCart.php")) {
			mAPICallInProgress = false;
			Utils.ToastMakeText(getActivity(), "calculate charge success");

			SwipeResponse<Map<String, Object>> swipeResp = event.swipeResponse;
			
			// Success needs response code 200 and non-null data; otherwise the error view shows
			// the event text and the identifier stays as it was, so Retry requests it again.
			if (swipeResp.response_code == 200 && swipeResp.data != null) {
				//now set all the fields in the transaction object according to the createTransaction identifier call:
				SwipeAPIHelpers.setTransactionIdentifierData(swipeResp.data, mTransaction);
				
				//now that we have all the transaction identifier data, put up the reader UI and start listening for headset:
				mProcessingStarted = false; //processing hasn't started yet, so device errors will be suppressed while the headset is unplugged
				// Listening starts only after the identifier fields are filled in, which is what
				// startListeningForCard requires.
				startListeningForHeadsetPlug();
			}
			else { //failure
				setErrorView(getString(R.string.swipeactivity_error_setting_up_transaction_title), getString(R.string.swipeactivity_error_setting_up_transaction, event.toString()), null);
			}
        }
	}
	
	@Subscribe
	public void onSwipeAPICallFailed(SwipeAPICallFailed event) {
		mAPICallInProgress = false;
		
		// The identifier is still unset after a failure, so Retry goes down the path that calls
		// the API again.
		setErrorView(getString(R.string.swipeactivity_error_setting_up_transaction_title), getString(R.string.swipeactivity_error_setting_up_transaction, event.error.getMessage()), null);
	}
	
}
