/*
 * Drives the card-reader payment screen: it gets a transaction identifier from the server unless
 * the transaction is an invoice, waits for a reader on the headset jack, starts a reader
 * transaction and turns the reader's callbacks into screen states. The headset-plug receiver is
 * registered only once an identifier exists and no error is waiting for the user. When it sees a
 * plug-in it shows the connected view and calls startListeningForCard, which builds the Swipe
 * object with merchant and identifier parameters and the amount. Swipe callbacks are moved onto
 * the UI thread: a battery report shows the swipe prompt, PROCESSING shows a spinner, APPROVED
 * copies card data into the Transaction and hands it to the payment flow controller, and other
 * statuses show an error view. mWaitingForUserInput survives recreation and keeps the flow paused
 * after an error until the retry button is pressed.
 */
package com.evvobex.swipehqc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.telrevik.common.Prof;
import com.telrevik.swipehqc.R;
import com.telrevik.txn.Swipe;
import com.telrevik.txn.SwipeHandler;
import com.evvobex.common.Utils;
import com.evvobex.connection.SwipeAPIFragment;
import com.evvobex.connection.SwipeAPIHelpers;
import com.evvobex.model.Transaction;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class controls the UI of the activity where the user can swipe/dip their card.
 * 
 */

public class SwipeActivity extends BaseActivity implements SwipeHandler, SwipeAPIFragment.SwipeAPIFragmentListener {

	/**
	 * The card animators are rebuilt on every showSwipeOrInsertAnim call and kept here so
	 * hideSwipeOrInsertAnim can cancel them.
	 */
	private ObjectAnimator cardBackFadeInOut, cardFrontFadeInOut;
	/**
	 * The looping arrow set, kept so hideInsertDeviceAnim can cancel it.
	 */
	private AnimatorSet mArrowAnimations;
	/**
	 * Null until a reader is plugged in and createSwipeReaderObject runs; it is cleared only
	 * before a delayed re-creation.
	 */
	private Swipe mSwipe;
	private HeadsetPlugReceiver mHeadsetPlugReceiver;
	private View mSwipeSpinner, mReaderConnectedContainer, mInsertDeviceContainer, mCreditCardFrontView, mCreditCardBackView, mBattStatusContainer, mStatusContainer, mDownArrow1, mDownArrow2, mDownArrow3, mRootView;
	private TextView mBottomStatusText, mReaderBatteryValueText, mStatusTitleText, mMiddleStatusText;
	private Transaction mTransaction;
	/**
	 * mWaitingForUserInput pauses automatic listening after an error; mSwipeReaderInitInProgress
	 * blocks overlapping reader starts; mHeadsetPluggedIn and mProcessingStarted decide whether a
	 * DEVICEERROR is shown; mArrowAnimationsAdded stops duplicate arrow sets from being built and
	 * lets the running set restart itself.
	 */
	private boolean mWaitingForUserInput = false, mSwipeReaderInitInProgress = false, mHeadsetPluggedIn = false, mProcessingStarted = false, mArrowAnimationsAdded = false;
	private Button mRetryButton;
	private ImageView mStatusIcon;
	/**
	 * Bundle key for saving mWaitingForUserInput, so a rotated or recreated activity does not
	 * start listening again after an error.
	 */
	private static final String EXTRA_WAITING_FOR_USER_INPUT = "com.telrevik.extra.WAITING_FOR_USER_INPUT";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Transaction extra must be present; getExtras() or the cast fails otherwise.
		setProcessingTransaction(true);

		mTransaction = (Transaction)getIntent().getExtras().getSerializable("com.telrevik.extra.TRANSACTION");

		// initUI runs before any API call, because setProcessingView and setErrorView below need
		// the views it looks up.
		initUI();

		// if this isn't an already entered invoice, call create transaction identifier
		if(mTransaction.getTransactionType() != Transaction.TRANSACTION_TYPE.INVOICE) {
			// The API call result only says whether the request could be sent; the identifier
			// arrives later in onSuccess, which then starts listening for the reader.
			setTransactionLocationIfApplicable(mTransaction);

			if (SwipeAPIHelpers.callCreateTxnIdentifierAPI(this, mTransaction))
				setProcessingView(getString(R.string.swipeactivity_setting_up_transaction));
			else
				setErrorView(getString(R.string.swipeactivity_error_setting_up_transaction_title), getString(R.string.swipeactivity_error_setting_up_transaction, getString(R.string.nointernetconnection)), null);
		}

		// The saved flag is restored after the setup call, so a restored error state wins before
		// onResume decides whether to listen.
		if(savedInstanceState != null && savedInstanceState.containsKey(EXTRA_WAITING_FOR_USER_INPUT)) {
			mWaitingForUserInput = savedInstanceState.getBoolean(EXTRA_WAITING_FOR_USER_INPUT);
			Utils.Log(this, "restored state, waitingForUserInput = "+mWaitingForUserInput);
		}
	}

	/**
	 * An identifier is present after onSuccess stores one and is cleared after a failed
	 * non-invoice transaction, so this doubles as "setup succeeded and is still valid".
	 */
	private boolean createTransactionIdentifierAlreadyCalled() {
		return mTransaction.getIdentifierId() != null;
	}

	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.swipe);

		// The title comes from the transaction, so mTransaction must be set before initUI is
		// called.
		ConfirmActivity.setTitleFromTransaction(this, mTransaction);

		mRootView = findViewById(R.id.swipeRootView);
		mSwipeSpinner = findViewById(R.id.swipe_spinner);
		mInsertDeviceContainer = findViewById(R.id.insertReaderContainer);
		mCreditCardFrontView = findViewById(R.id.cardFront);
		mCreditCardBackView = findViewById(R.id.cardBack);
		mDownArrow1 = findViewById(R.id.downArrow1);
		mDownArrow2 = findViewById(R.id.downArrow2);
		mDownArrow3 = findViewById(R.id.downArrow3);
		mReaderConnectedContainer = findViewById(R.id.readerConnectedContainer);
		mBattStatusContainer = findViewById(R.id.battStatusContainer);
		mStatusContainer = findViewById(R.id.statusContainer);
		mRetryButton = (Button)findViewById(R.id.retryButton);
		mStatusIcon = (ImageView)findViewById(R.id.statusIcon);
		mStatusTitleText = (TextView)findViewById(R.id.statusTitleText);
		mMiddleStatusText = (TextView)findViewById(R.id.middleStatusText);
		mBottomStatusText = (TextView)findViewById(R.id.bottomStatusText);
		mReaderBatteryValueText = (TextView)findViewById(R.id.readerBattValueText);
		
		// Kept as a method so the button and any other caller share one retry path.
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				retryButtonClicked();				
			}
		});

		// The screen starts on the insert-reader prompt, even while the identifier request is
		// still running.
		setInsertReaderView();
	}

	// depending on the state of the flow, this button either retries transaction setup or resumes listening for the reader
	public void retryButtonClicked() {
		// retry if transaction identifier creation never succeeded
		if(!createTransactionIdentifierAlreadyCalled()) {
			// Without an identifier a new one is requested. mWaitingForUserInput is cleared only
			// if the request was sent, so after a failed send the error view stays up and the next
			// press tries again.
			setTransactionLocationIfApplicable(mTransaction);
			if (SwipeAPIHelpers.callCreateTxnIdentifierAPI(this, mTransaction)) {
				setProcessingView(getString(R.string.swipeactivity_setting_up_transaction));
				mWaitingForUserInput = false;
			} else {
				Utils.ToastMakeText(this, R.string.nointernetconnection);
			}
		} else {
			// With a valid identifier, an invoice after an error for example, the flow just
			// resumes by registering the headset receiver again.
			mWaitingForUserInput = false;
			startListeningForHeadsetPlug();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getSupportMenuInflater().inflate(R.menu.menu_swipe_activity, menu); 
	    
	    boolean canMakeManualTxns = getMerchant().canMakeManualTransactions();
	    
	    // The manual payment entry is hidden here, and switchToManualEntry checks the same
	    // merchant setting again in case it is reached another way.
	    if(!canMakeManualTxns) {
	    	menu.findItem(R.id.action_use_payment_form).setVisible(false);
	    }
	    
	    return true; 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			// Up navigation and the back key both go through confirmExit, so leaving
			// mid-transaction always asks first.
			case android.R.id.home:
				confirmExit();
				break;
			case R.id.action_help:
				Utils.launchHelp(this);
				break;
			case R.id.action_use_payment_form:
				switchToManualEntry();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
		
	private void startListeningForCard() {
		Utils.Log(this, "in startListeningForCard()...");
		
		// Plug events can repeat while a delayed re-creation is pending; this flag ignores them
		// until createSwipeReaderObject resets it.
		if(mSwipeReaderInitInProgress)
			return;
		
		mSwipeReaderInitInProgress = true;
		
		// Reader parameters need identifier_id, so reaching this without an identifier is a
		// programming error and fails hard.
		if(mTransaction.getIdentifierId() == null)
			throw new RuntimeException("Error: startListeningForCard() called when transaction identifier hasn't been set");
		
		if(mSwipe != null) {
			Utils.Log(this, "swipe object non-null, calling shutdown and reiniting after delay");
			// An existing reader object is shut down and replaced after 2000 ms instead of being
			// reused, so every plug-in starts a new reader transaction.
			mSwipe.shutdownDevice();
			
			// give the device time to shut down before reinitialising
			Handler handler = new Handler();			
	
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mSwipe = null;					
					createSwipeReaderObject();
				}			
			}, 2000); 
		} else {
			Utils.Log(this, "swipe object null, initing immediately");
			createSwipeReaderObject();
		}
	}
	
	private void createSwipeReaderObject() {
		Utils.Log(this, "In createSwipeReaderObject(), emv server = "+getMerchant().getEMVServerUrl());
		
		// The flag is cleared first, so the early return below does not leave later plug-in events
		// blocked.
		mSwipeReaderInitInProgress = false;
		
		AudioManager am = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// The plug broadcast may be stale by the time this runs, after the 2 s delay for example,
		// so the jack is checked again. If no AudioManager is returned, the check is skipped and
		// the reader is created anyway.
		if(am != null && !am.isWiredHeadsetOn()) {
			Utils.Log(this, "nothing plugged in, aborting...");
			return;
		}
		
		mSwipe = new Swipe(getMerchant().getEMVServerUrl(), this);
		
		// The chip-bypass setting is read from default shared preferences each time a reader is
		// created, so a change takes effect on the next plug-in.
		boolean bypassChipCheck = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_chip_bypass_enabled", false);
		Utils.Log(this, "bypassChipCheck = "+bypassChipCheck);
		mSwipe.setBypassChipCardChecking(bypassChipCheck);		
		
		mSwipe.setHandler(this);
		
		// build API params
		Map<String, String> params = new HashMap<String, String>();
		// These three values are the only API parameters passed to the reader library; the
		// identifier comes from the earlier server call.
		params.put("merchant_id", getMerchant().getMerchantId());
		params.put("api_key", getMerchant().getApikey());
		params.put("identifier_id", mTransaction.getIdentifierId());
		
		// pass it to swipe lib
		mSwipe.setTransactionParameters(params);		
		
		Utils.Log(this, "params = "+params);
		
		// The timer key must match exactly the strings passed to Prof.stopTimer in
		// transactionStatus.
		Prof.startTimer("mSwipe.startTransaction() -> transactionStatus() approved/declined");
		
		// A set card amount takes priority over the tax-inclusive total, so a partial card payment
		// charges only the card portion.
		mSwipe.startTransaction(mTransaction.getCardAmount() != null ? mTransaction.getCardAmount().doubleValue() : mTransaction.getTaxInclusiveTotal().doubleValue());
	}

	private void switchToManualEntry() {
		if(!getMerchant().canMakeManualTransactions()) {
			Utils.ToastMakeText(this, "Error: manual transactions disabled for gateway/merchant");
			return;
		}

		Utils.Log(this, "in switch to manualEntry, mTransaction.getIdentifier() = "+mTransaction.getIdentifierId());
		
		// set manual payment override
		mTransaction.setPaymentMethodOverride(Transaction.PAYMENT_METHOD_OVERRIDE.FORCE_PAYMENT_PAGE);
		
		getMerchant().getPaymentFlowController().switchToManualPayment(this, mTransaction);
	}	
	
	/**
	 * Holds the screen on only while the root view is shown; it is switched on at PROCESSING and
	 * off at any final status.
	 */
	private void setKeepScreenOn(boolean keepOn) {
		Utils.Log(this, "setKeepScreenOn() called with "+keepOn);
		
		if(mRootView != null)
			mRootView.setKeepScreenOn(keepOn);
	}
	
	public void startListeningForHeadsetPlug() {
		// The prompt is reset before registering. ACTION_HEADSET_PLUG is a sticky broadcast, so if
		// a reader is already plugged in, the receiver gets the current state at once and the flow
		// moves on.
		setInsertReaderView();

		if(mHeadsetPlugReceiver == null)
			mHeadsetPlugReceiver = new HeadsetPlugReceiver();

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(mHeadsetPlugReceiver, intentFilter);
	}

	public void stopListeningForHeadsetPlug() {
		if(mHeadsetPlugReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered, for example onPause after an error already unregistered it, and that
				// exception is ignored.
				unregisterReceiver(mHeadsetPlugReceiver);
			}
			catch(IllegalArgumentException e) {
				// receiver wasn't registered
			}			
		}
	}

	@Override
	public void onResume() {
		Utils.Log(this, "in onResume(), mWaitingForUserInput = "+mWaitingForUserInput);
		
		// Listening resumes on every return to the foreground, but only after setup succeeded and
		// no error is waiting to be dismissed.
		if(createTransactionIdentifierAlreadyCalled() && !mWaitingForUserInput)
			startListeningForHeadsetPlug();

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(EXTRA_WAITING_FOR_USER_INPUT, mWaitingForUserInput);		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		// Unregistering on pause stops plug events from changing the UI or starting a reader while
		// the activity is in the background.
		stopListeningForHeadsetPlug();

		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
	    // shutdownDevice may also have run in onStop or transactionStatus; the reader object is
	    // not nulled here.
	    if(mSwipe != null)
			mSwipe.shutdownDevice();
	    // Clearing mArrowAnimationsAdded and cancelling stops the arrow set from restarting itself
	    // after the activity is gone.
	    hideInsertDeviceAnim();
	    
		super.onDestroy();		
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// shut down the swipe object when the activity stops
		if(mSwipe != null)
			mSwipe.shutdownDevice();
	}
	
	@Override
	public void onBackPressed() {
		confirmExit();
	}
	
	@Override
	public void transactionStatus(final String status) {
	    // The reader library can call back off the UI thread, so every branch that touches views
	    // runs through runOnUiThread.
	    runOnUiThread(new Runnable() {			 
	        @Override
	        public void run() {
				Utils.Log(this, "transactionStatus(): "+status);

				if(status.equals("PROCESSING")) {
					// mProcessingStarted marks that the card was read, so a later DEVICEERROR is
					// shown even if the reader has been unplugged.
					mProcessingStarted = true;

					setKeepScreenOn(true);
					// The plug receiver is dropped during processing so an unplug cannot reset the
					// screen to the insert prompt mid-transaction.
					stopListeningForHeadsetPlug();					
					setProcessingView();					
				}
				else if(status.equals("APPROVED")) {
					Prof.stopTimer("mSwipe.startTransaction() -> transactionStatus() approved/declined");

					setKeepScreenOn(false);
					// The device is shut down before the data is read, so transactionAccepted
					// reads the transaction data from the reader object after shutdown.
					if(mSwipe != null)
						mSwipe.shutdownDevice();					
					transactionAccepted();					
				}				
				else {
					Prof.stopTimer("mSwipe.startTransaction() -> transactionStatus() approved/declined");
					
					setKeepScreenOn(false);					

					Utils.Log(this, "status is something other than approved or processed ("+status+")");

					// The library's last error message is read before shutdown and can override
					// the error chosen from the status.
					String swipeError = null;
					
					if(mSwipe != null && mSwipe.getLastErrorMessage() != null) {
						swipeError = mSwipe.getLastErrorMessage();
						Utils.Log(this, "Swipe error message: "+swipeError);
					}
					
					if(mSwipe != null)
						mSwipe.shutdownDevice();
					
					int errorTitle = R.string.swipeactivity_error_unknown_title;
					int error = R.string.swipeactivity_error_unknown;
					Integer iconDrawable = null;

					// check if the chip card needs to be flipped, regardless of status
					if(swipeError != null && swipeError.matches("Transaction Fault: Failed to power on ICC")) {
						errorTitle = R.string.swipeactivity_error_flip_chip_card_title;
						error = R.string.swipeactivity_error_flip_chip_card;
					}
					else if(status.equals("DECLINED")) {
						error = R.string.swipeactivity_error_declined;
						
						iconDrawable = R.drawable.declined_x;
					}					
					else if(status.equals("DEVICEERROR")) {
						// ignore device errors if the reader is unplugged and the txn never started processing
						if(!mHeadsetPluggedIn && !mProcessingStarted) {
							Utils.Log(this, "suppressing device error as headset unplugged and txn never started processing");
							return;
						}
						errorTitle = R.string.swipeactivity_error_device_title;
						error = R.string.swipeactivity_error_device;
					}
					else if(status.equals("NOTACCEPTED")) {
						errorTitle = R.string.swipeactivity_error_not_accepted_title;
						error = R.string.swipeactivity_error_not_accepted;
					}
					else if(status.equals("PROCESSINGERROR")) {
						errorTitle = R.string.swipeactivity_error_processing_title;
						error = R.string.swipeactivity_error_processing;
					}
					else if(status.equals("BATTCRITICAL")) {
						errorTitle = R.string.swipeactivity_error_battery_critical_title;
						error = R.string.swipeactivity_error_battery_critical;
					}
					else if(status.equals("USECHIPCARD")) {
						errorTitle = R.string.swipeactivity_error_use_chip_card_title;
						error = R.string.swipeactivity_error_use_chip_card;
					}
					else if(status.equals("INVALIDMAGDATA")) {
						errorTitle = R.string.swipeactivity_error_invalid_mag_data_title;
						error = R.string.swipeactivity_error_invalid_mag_data;
					}

					// Any other status, including unknown ones, ends here with the generic title
					// and message unless a branch above changed them.
					mWaitingForUserInput = true;
					setErrorView(getString(errorTitle), getString(error), iconDrawable);						
					// Invoices keep their identifier, so retry only starts listening again; other
					// types lose it, so retry requests a new one first.
					if(mTransaction.getTransactionType() != Transaction.TRANSACTION_TYPE.INVOICE) {
						// set identifier to null for non-invoices so that if the user tries again, new identifiers are generated
						mTransaction.setIdentifierId(null);
					}

					// The receiver is dropped so replugging the reader does nothing until the
					// retry button is pressed.
					stopListeningForHeadsetPlug();
				}
	        }
	    });
	}
	
	@Override
	public void applicationSelection(Map<Integer,String> mAppList) {		
	}

	@Override
	public void readerVersion(final String version) {
		// The version may be reported off the UI thread. createSwipeReaderObject() has already
		// started the transaction.
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
				Utils.Log(this, "version = "+version);
				
				// The firmware line stays hidden in the layout until the reader reports a version.
				TextView versionText = (TextView)findViewById(R.id.firmwareVersionText);
				versionText.setVisibility(View.VISIBLE);
				versionText.setText("Firmware: "+version);
	        }
	    });
	}

	@Override
	public void batteryStatus(final int level, final float percentage, final Swipe.BATT_STATUS battStatus) {
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	Utils.Log(this, String.format("got batt level = %d, percentage = %f, status = %s%n", level, percentage, battStatus));
	        	
	        	// A battery report is taken as the reader being ready, so updateBatteryLevel also
	        	// switches to the swipe prompt.
	        	updateBatteryLevel(percentage, battStatus);
	        }
	    });
	}

	private void transactionAccepted() {
		// set transaction attributes that were returned from the swipe library
		mTransaction.setAccepted(true);
		
		Map<String, String> txnData = mSwipe.getTransactionData();				
		
		String nameOnCard = txnData.get("nameOnCard");
		// Slashes are removed from the name on the card, so "SMITH/JOHN" becomes "SMITHJOHN".
		nameOnCard = nameOnCard.trim().replace("/", "");
		
		// expiry comes in as YYMM; store as MM/YY
		String dateString = txnData.get("expiryDate");
		// The first two characters become the year and the rest the month, joined as month/year. A
		// three-character value gives a one-character month; shorter or missing values leave the
		// expiry unset.
		if(dateString != null && dateString.length() >= 3) {		
			String expYear = dateString.substring(0,2);
			String expMonth = dateString.substring(2);		
			dateString = expMonth + "/" + expYear;
			mTransaction.setCardExpiry(dateString);
		}
		
		mTransaction.setCardHolderName(nameOnCard);
		
		mTransaction.setTimeCompleted(txnData.get("time"));

		mTransaction.setAID(txnData.get("aid"));
		mTransaction.setApplication(txnData.get("selectedApplication"));
		mTransaction.setPaymentMethodUsed(Transaction.PAYMENT_METHOD.READER);
				
		Utils.Log(this, "txnData = "+txnData);
		
		// only store non-obscured CC number portion if the length makes sense
		String cc = txnData.get("PAN");	
		// Only the last four characters of the PAN are stored; for a 16-character PAN that is
		// substring(12, 16), and a PAN shorter than four is not stored.
		if(cc.length() >= 4) {
			int len = cc.length();
			mTransaction.setCcLast4Digits(cc.substring(len-4, len));							
		}
		
		// The flow controller decides the next screen; this activity only fills the Transaction
		// before handing it over.
		getMerchant().getPaymentFlowController().launchNextActivity(this, mTransaction);			
	}
	
	
	private void setInsertReaderView() {
		// Each set*View method sets the status container, bottom text, battery row, spinner and
		// both animations, so each call fully replaces the previous screen state.
		mStatusContainer.setVisibility(View.GONE);
		mBottomStatusText.setVisibility(View.VISIBLE);
		mBottomStatusText.setText(R.string.swipeactivity_status_insert_reader_now);
		mBattStatusContainer.setVisibility(View.GONE);
		// The battery text is reset to "--" because an unplugged reader has no level; the next
		// batteryStatus callback fills it again.
		clearBatteryLevel();
		hideSpinner();
		showInsertDeviceAnim();
		hideDeviceConnected();
		hideSwipeOrInsertAnim();
	}
	
	private void setDeviceConnectedView() {
		mStatusContainer.setVisibility(View.GONE);
		mBottomStatusText.setVisibility(View.VISIBLE);
		mBottomStatusText.setText(R.string.swipeactivity_status_reader_connected);
		mBattStatusContainer.setVisibility(View.VISIBLE);
		hideSpinner();
		hideInsertDeviceAnim();
		showDeviceConnected();
		hideSwipeOrInsertAnim();
	}

	private void setSwipeNowView() {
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
		setProcessingView(getString(R.string.swipeactivity_processing));
	}
	
	private void setProcessingView(String text) {
		// With no argument the generic processing text is shown; the one-argument form also shows
		// the setup message while the identifier is requested.
		mStatusContainer.setVisibility(View.GONE);
		mBottomStatusText.setVisibility(View.VISIBLE);
		mBottomStatusText.setText(text);
		mBattStatusContainer.setVisibility(View.VISIBLE);
		showSpinner();
		hideInsertDeviceAnim();		
		hideDeviceConnected();
		hideSwipeOrInsertAnim();
	}

	private void setErrorView(String title, String text, Integer iconDrawableId) {
		mStatusContainer.setVisibility(View.VISIBLE);
		mBottomStatusText.setVisibility(View.GONE);
		mStatusTitleText.setText(title);
		mMiddleStatusText.setText(text);
		mBattStatusContainer.setVisibility(View.VISIBLE);
		
		// A null icon id hides the icon, so only errors that pass an icon, DECLINED here, show
		// one.
		if(iconDrawableId != null) {	
			mStatusIcon.setVisibility(View.VISIBLE);
			mStatusIcon.setImageResource(iconDrawableId);
		} else {
			mStatusIcon.setVisibility(View.GONE);
		}

		hideSpinner();
		hideInsertDeviceAnim();		
		hideDeviceConnected();
		hideSwipeOrInsertAnim();
	}
	
	private void showInsertDeviceAnim() {
		mInsertDeviceContainer.setVisibility(View.VISIBLE);

		// don't add repeated anims; hideInsertDeviceAnim() stops the running ones
		if(!mArrowAnimationsAdded) {
			mArrowAnimationsAdded = true;
			
			// Keyframes 0, 1, 1, 0 over 2000 ms: the arrow fades in over the first third, holds,
			// then fades out. Arrows two and three start 150 ms and 300 ms later, so the set takes
			// 2300 ms per cycle.
			ObjectAnimator arrow1FadeInOut = ObjectAnimator.ofFloat(mDownArrow1, "alpha", 0f, 1f, 1f, 0f);
			arrow1FadeInOut.setDuration(2000);

			ObjectAnimator arrow2FadeInOut = ObjectAnimator.ofFloat(mDownArrow2, "alpha", 0f, 1f, 1f, 0f);
			arrow2FadeInOut.setDuration(2000);
			arrow2FadeInOut.setStartDelay(150);

			ObjectAnimator arrow3FadeInOut = ObjectAnimator.ofFloat(mDownArrow3, "alpha", 0f, 1f, 1f, 0f);
			arrow3FadeInOut.setDuration(2000);
			arrow3FadeInOut.setStartDelay(300);

			final AnimatorSet set = new AnimatorSet();
			mArrowAnimations = set;
			set.playTogether(arrow1FadeInOut, arrow2FadeInOut, arrow3FadeInOut);
			set.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationEnd(Animator arg0) {
					// The set restarts itself on end until the flag is cleared.
					// hideInsertDeviceAnim clears the flag before cancelling, because cancel also
					// fires onAnimationEnd and would restart the loop otherwise.
					if(mArrowAnimationsAdded)
						set.start();
				}
				@Override
				public void onAnimationCancel(Animator arg0) {				
				}
				@Override
				public void onAnimationRepeat(Animator arg0) {
				}
				@Override
				public void onAnimationStart(Animator arg0) {				
				}
	
			});
			set.start();
		}
	}

	private void hideInsertDeviceAnim() {
		mInsertDeviceContainer.setVisibility(View.GONE);		
		// The flag is cleared before cancel() so the end listener of the running set sees false
		// and does not restart it.
		mArrowAnimationsAdded = false;
		if(mArrowAnimations != null)
			mArrowAnimations.cancel();
	}

	private void showSwipeOrInsertAnim() {
		// Six keyframes over 2000 ms give five 400 ms steps: fade in over the first 400 ms, hold
		// for 1200 ms, fade out over the last 400 ms.
		cardBackFadeInOut = ObjectAnimator.ofFloat(mCreditCardBackView, "alpha", 0f, 1f, 1f, 1f, 1f, 0f);
		cardBackFadeInOut.setDuration(2000);

		cardFrontFadeInOut = ObjectAnimator.ofFloat(mCreditCardFrontView, "alpha", 0f, 1f, 1f, 1f, 1f, 0f);
		cardFrontFadeInOut.setDuration(2000);

		// alternate between the back and front card animations
		Animator.AnimatorListener cardAnimatorListener = new Animator.AnimatorListener() {
			// Shared by both animators, one flag per call of this method: one cancel stops both
			// from restarting, because cancel also triggers onAnimationEnd.
			private boolean cancelled = false;

			@Override
			public void onAnimationEnd(Animator anim) {
				// Each animator starts the other when it ends, so the back and front of the card
				// alternate until hideSwipeOrInsertAnim() cancels them.
				if(cancelled)
					return;
				if(anim == cardBackFadeInOut) {
					mCreditCardBackView.setVisibility(View.GONE);
					cardFrontFadeInOut.start();
				} else if(anim == cardFrontFadeInOut) {
					mCreditCardFrontView.setVisibility(View.GONE);
					cardBackFadeInOut.start();
				} 				
			}

			@Override
			public void onAnimationCancel(Animator arg0) {				
				cancelled = true;
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationStart(Animator anim) {
				// The card face is made visible only when its animator starts, so at most one face
				// shows at a time.
				if(anim == cardBackFadeInOut)
					mCreditCardBackView.setVisibility(View.VISIBLE);
				else if(anim == cardFrontFadeInOut)					
					mCreditCardFrontView.setVisibility(View.VISIBLE);
			}			
		};

		cardBackFadeInOut.addListener(cardAnimatorListener);
		cardFrontFadeInOut.addListener(cardAnimatorListener);
		cardBackFadeInOut.start();
	}

	private void hideSwipeOrInsertAnim() {
		mCreditCardFrontView.setVisibility(View.GONE);
		mCreditCardBackView.setVisibility(View.GONE);
		
		// Only the animators from the latest showSwipeOrInsertAnim call are held in the fields,
		// and only those are cancelled.
		if(cardBackFadeInOut != null)
			cardBackFadeInOut.cancel();
		if(cardFrontFadeInOut != null)
			cardFrontFadeInOut.cancel();
	}


	private void showSpinner() {
		mSwipeSpinner.setVisibility(View.VISIBLE);

		Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);
		// The loaded animation is set to repeat forever, so the spinner turns until hideSpinner
		// clears it.
		rotation.setRepeatCount(Animation.INFINITE);

		mSwipeSpinner.startAnimation(rotation);		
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
		mReaderBatteryValueText.setText("--");
	}

	private void updateBatteryLevel(float percent, Swipe.BATT_STATUS batteryStatus) {
		String displayName = getString(battStatusName(batteryStatus));
		
		// The status name is wrapped in a font tag coloured by status, and Html.fromHtml turns
		// that into styled text.
		String battStatusHtml = String.format("<font color='%s'>%s</font>", battStatusColor(batteryStatus), displayName);

		// only show percentage on debug builds
		if(Utils.isDebugBuild()) {
			// Pattern "#" rounds to a whole number, so 87.6 shows as "88% " before the coloured
			// name.
			DecimalFormat df = new DecimalFormat("#");
			String percentStr = df.format(percent);
			battStatusHtml = percentStr+"% "+battStatusHtml;
		}
		
		mReaderBatteryValueText.setText(Html.fromHtml(battStatusHtml));
		
		// a battery status update means the reader is ready, so show the swipe/insert prompt and animation
		setSwipeNowView();
	}
	
	/**
	 * Lazily built on first use and static, so both maps are shared by every instance of this
	 * activity.
	 */
	private static Map<Swipe.BATT_STATUS, String> sBattStatusColors; 
	private static Map<Swipe.BATT_STATUS, Integer> sBattStatusNames; 

	private static String battStatusColor(Swipe.BATT_STATUS battStatus) {
		if(sBattStatusColors == null) {
			sBattStatusColors = new HashMap<Swipe.BATT_STATUS, String>();
			sBattStatusColors.put(Swipe.BATT_STATUS.CRITICAL, "#ff0000");
			sBattStatusColors.put(Swipe.BATT_STATUS.ERROR, "#ff0000");
			sBattStatusColors.put(Swipe.BATT_STATUS.HIGH, "#00ff00");
			sBattStatusColors.put(Swipe.BATT_STATUS.MEDIUM, "#ffcc00");
			sBattStatusColors.put(Swipe.BATT_STATUS.LOW, "#ff0000");
		}		
		
		// default to white
		return sBattStatusColors.containsKey(battStatus) ? sBattStatusColors.get(battStatus) : "#ffffff";
	}
	
	private static Integer battStatusName(Swipe.BATT_STATUS battStatus) {
		if(sBattStatusNames == null) {
			sBattStatusNames = new HashMap<Swipe.BATT_STATUS, Integer>();
			sBattStatusNames.put(Swipe.BATT_STATUS.CRITICAL, R.string.reader_battery_status_critical);
			sBattStatusNames.put(Swipe.BATT_STATUS.ERROR, R.string.reader_battery_status_error);
			sBattStatusNames.put(Swipe.BATT_STATUS.HIGH, R.string.reader_battery_status_high);
			sBattStatusNames.put(Swipe.BATT_STATUS.MEDIUM, R.string.reader_battery_status_medium);
			sBattStatusNames.put(Swipe.BATT_STATUS.LOW, R.string.reader_battery_status_low);
		}		
		
		// A status not in the map returns 0 instead of a string resource id.
		return sBattStatusNames.containsKey(battStatus) ? sBattStatusNames.get(battStatus) : 0;
	}
	
	private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            // The "state" extra is 0 for unplugged and 1 for plugged; a missing extra reads as -1
            // and, like any other value, is ignored.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {										
	            int state = intent.getIntExtra("state", -1);                
	            switch (state) {
                    case 0:
                        Utils.Log(SwipeActivity.this, "Headset unplugged");
                        mHeadsetPluggedIn = false;  
                        
                		// Unplugging only resets the prompt; the current reader object is not shut
                		// down here.
                		setInsertReaderView();
                        
                        break;
                    case 1:
                        Utils.Log(SwipeActivity.this, "Headset plugged in");	    	
                        mHeadsetPluggedIn = true;
                        
                        setDeviceConnectedView();
                        // This is the only call to startListeningForCard, so a reader is created
                        // only from a plug-in event or the sticky state delivered on registration.
                        startListeningForCard();
                        
                        break;
                    default:
                        break;
	            }
	        }
        }
    }

	public static int dpToPx(Context context, float dp) {
		// Converts using the display density and truncates; for example 10 dp at density 2.0 gives
		// 20 px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	@Override
	public void onComplete(String tag) {
		// Hides the action bar's indeterminate progress once the API call finishes.
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onError(String tag, int responseCode, String errorMessage) {
		Utils.Log(this, errorMessage);
		// The server's error message goes into the setup-error text.
		setErrorView(getString(R.string.swipeactivity_error_setting_up_transaction_title), getString(R.string.swipeactivity_error_setting_up_transaction, errorMessage), null);
	}

	@Override
	public void onSuccess(String tag, JSONObject result) {
		// The identifier is stored on mTransaction first, so
		// createTransactionIdentifierAlreadyCalled is true when the receiver is registered.
		SwipeAPIHelpers.setTransactionIdentifierData(result, mTransaction);
		
		// reset this
		mProcessingStarted = false;

		startListeningForHeadsetPlug();			
	}

}
