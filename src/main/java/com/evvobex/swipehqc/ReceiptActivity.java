package com.evvobex.swipehqc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.analytics.tracking.android.EasyTracker;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.connection.SwipeAPIFragment;
import com.evvobex.connection.SwipeAPIHelpers;
import com.evvobex.model.Cart;
import com.evvobex.model.Merchant;
import com.evvobex.model.Transaction;
import com.evvobex.service.UpdateContactService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ReceiptActivity extends SwipeSecureFragmentActivityBase  implements SwipeAPIFragment.SwipeAPIFragmentListener {
	public static final String EXTRA_RECEIPT_SENT = "com.telrevik.extra.RECEIPT_SENT";

	private Merchant merchant;
	private Transaction mTransaction;
	private TextView mReceiptTextView;
	private boolean mReceiptSent = false;  // have we already sent a receipt? e.g. don't do it again if device rotated, etc
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// we are back at the Receipt activity so there cannot be any transaction "in progress".
		// if there is one in progress (as indicated by this global flag) then it's a mistake
		// that the user is back here, so reset it.
		BaseActivity.setProcessingTransaction(false);

		MyApplication app = (MyApplication) getApplicationContext();
		merchant = app.getMerchant();

		
		// do init stuff before UI - getting merch details and the transaction object 
		// for displaying the receipt.
		
		// retrieve the Transaction object.
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry the transaction under this key. Everything below reads
		// mTransaction.
		mTransaction = (Transaction)extras.getSerializable("com.telrevik.extra.TRANSACTION");

		// This must come after mTransaction is set, because initUI reads it for the title, icon
		// and receipt text.
		initUI();  // NB this call also displays the receipt on screen.

		// The restored flag is read before the send check below, so a rotation does not resend the
		// receipt or clear the cart again.
		if (savedInstanceState != null) {
			mReceiptSent = savedInstanceState.getBoolean(EXTRA_RECEIPT_SENT, false);
		}
		
		// call the API and send a receipt (if it hasn't already been sent - e.g. if the device has been rotated).
		// NB that we don't try to send the transaction - if it's declined in this activity it's just
		// part of the regular flow - the error was displayed from the previous activity.
		boolean approved = ! (mTransaction.getAccepted().booleanValue() == false);
		if (approved && ! mReceiptSent) {
			
			// send "mode: send" api calls for email and/or mobile, compulsory arg dest for email or sms
			sendReceipt(mTransaction);

			// if a cart transaction, clear the cart from the app.
			if (mTransaction.isCartTransaction()) {
				// The cart is cleared only on the first pass for an approved transaction.
				Cart cart = app.getCart();
				cart.clear();
			}
		}
		
		// Call the update service to update the contact email/mobile for this transaction.
		if (mTransaction.shouldUpdateContactInfo() && (mTransaction.getEmail() != null || mTransaction.getMobile() != null)) {
			Intent msgIntent = new Intent(this, UpdateContactService.class);
			msgIntent.putExtra("com.telrevik.extra.TRANSACTION_ID", mTransaction.getTransactionId());
			msgIntent.putExtra("com.telrevik.extra.EMAIL", mTransaction.getEmail()); 
			msgIntent.putExtra("com.telrevik.extra.MOBILE", mTransaction.getMobile());
			startService(msgIntent);
		}
	}
	
	
	/* 
	 * initialise display stuff
	 */
	private void initUI() {

		// full screen, no title bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.receipt);

		// This is paired with the hold and push-out animations set in onStop.
		overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		Utils.setLogoAsActionBarIcon(this, actionBar);
		boolean approved = !(mTransaction.getAccepted() == false);
		actionBar.setTitle(approved ? R.string.receipt_activity_approved : R.string.receipt_activity_declined);

		mReceiptTextView = (TextView) findViewById(R.id.receiptTextView);
		
		Button homeButton = (Button) findViewById(R.id.homeButton);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				homeButtonClicked();
			}
		});
		Button newSaleButton = (Button) findViewById(R.id.newSaleButton);
		newSaleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { newSaleButtonClicked(); }
		});
		
		
		TextView message = (TextView) findViewById(R.id.receiptMainMessage);
		ImageView icon = (ImageView) findViewById(R.id.receiptAcceptedIcon);
		if (approved)
		{
			message.setText(R.string.receipt_activity_transaction_completed);
			icon.setImageResource(R.drawable.accepted_tick);
		}
		else
		{
			message.setText(R.string.receipt_activity_transaction_declined);
			icon.setImageResource(R.drawable.declined_x);
		}
		
		// display receipt on screen...
		String receiptText = ReceiptActivity.buildReceiptText(this, mTransaction);
		mReceiptTextView.setText(receiptText);
	}


	@Override
	public void onStart() {
		super.onStart();

		/*
		 * Get a tracker object to use in enabling Google Analytics
		 * tracking of this activity.
		 */
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStop(this);
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);	}

	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The flag is written before super so it is stored with the rest of the instance state.
		savedInstanceState.putBoolean(EXTRA_RECEIPT_SENT, mReceiptSent);
		super.onSaveInstanceState(savedInstanceState);
	}	
	

	// handle menu item clicks...
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv;
		switch (item.getItemId()) {
		case android.R.id.home: // this is the home-button within the ActionBar.
			homeButtonClicked();
			rv = true;
			break;
		default:
			rv = super.onOptionsItemSelected(item);
		}
		return rv;
	}
	
	
	// handle back button presses from the device (goes back to the main activity like the Home button, but without finishing)
	@Override
	public void onBackPressed() {
		// This matches homeButtonClicked except that it does not call finish().
		Intent myIntent = new Intent(this, MainActivity.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(myIntent);
	}

	
	
	private void homeButtonClicked()
	{
		Intent myIntent = new Intent(this, MainActivity.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(myIntent);
		finish();
	}

	
	private void newSaleButtonClicked()
	{
		Intent myIntent = new Intent(this, NewTransactionActivity.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP); 
		startActivity(myIntent);
		finish();
	}
		
	
	/***************************************
	 * receipt-text stuff from this point...
	 */

	public static String buildReceiptText(Context c, Transaction transaction)
	{
		// @TODO what about amounts/decimal points for other currencies ???  just add a check for USD??? 
		final String ROW_FORMAT = "%s %s%n";

		String receipt = "";
		if (transaction.getCcLast4Digits() != null)
		{
			// Only the last four digits are shown. For example, "1234" becomes "**** **** ****
			// 1234".
			final String MASKED_PAN = "**** **** **** ";
			String maskedPan = MASKED_PAN + transaction.getCcLast4Digits();
			// Each row is "label value" followed by the platform line separator.
			receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_card_number), maskedPan.trim()); 
		}
		
		if (transaction.getCardHolderName() != null)
			receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_cardholder), transaction.getCardHolderName().trim());
		
		if (transaction.getCardExpiry() != null)
			receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_card_expiry), transaction.getCardExpiry());	 
		
		if (transaction.getTimeCompleted() != null)
			receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_date_of_transaction), transaction.getTimeCompleted().trim());

		if (transaction.getItem() != null && ! transaction.getItem().isEmpty())
			receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_item_name), transaction.getItem()); 

		// The original amount appears whenever a discount or tip object exists, even if its value
		// is zero. The discount and tip rows appear only when the value is above zero.
		if (transaction.getDiscount() != null || transaction.getTip() != null)
			receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_original_amount), String.format("%.2f", transaction.getAmount()));
		if (transaction.getDiscount() != null && Utils.isGreaterThanZero(transaction.getDiscount()))
			receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_discount), String.format("- %.2f", transaction.getDiscount())); 
		if (transaction.getTip() != null && Utils.isGreaterThanZero(transaction.getTip()))
			receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_tip), String.format("+ %.2f", transaction.getTip())); 

		// Tax is shown whenever it is non-null, including zero.
		if (transaction.getTaxAmount() != null)
			receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_tax), String.format("+ %.2f", transaction.getTaxAmount()));

		// This blank line separates the card and item details from the amounts.
		receipt += String.format("%n");
		boolean haveCardAmount = (transaction.getCardAmount() != null && Utils.isGreaterThanZero(transaction.getCardAmount())) ? true : false;
		boolean haveCashAmount = (transaction.getCashAmount() != null && Utils.isGreaterThanZero(transaction.getCashAmount())) ? true : false;
		
		// print card/cash separately if *both* card and cash
		if (haveCardAmount && haveCashAmount)
			receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_card_amount), String.format("%.2f", transaction.getCardAmount()));
		if (haveCashAmount)  // ... print the cash amount if there is one
			receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_cash_amount), String.format("%.2f", transaction.getCashAmount()));
		// The total row is always added, so the result is never empty.
		receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_total_including_tax), String.format("%.2f", transaction.getTaxInclusiveTotal()));

		return receipt;
	}
	
	
	/*
	 * queue signature for upload to server. Simply sticks it on the upload queue via the appropriate Utils method.
	 */
	public void pushSignatureOntoUploadQueue(Transaction transaction)
	{
		String tid = transaction.getTransactionId();
		// A signature is keyed by transaction ID, so without an ID the upload is skipped.
		if (tid == null)
		{
			Utils.Log(this, "can't upload signature as transaction ID is null");
			return;
		}
		Bitmap sign = transaction.getSignature();
		if (sign == null)
		{
			Utils.Log(this, "can't upload - signature bitmap is null");
			return;
		}
			
		String mercherId = merchant.getMerchantId();
		String apikey = merchant.getApikey(); 
		
		// queue signature for upload
		try {
			// The signature is queued before processing starts, so that run picks it up. Any
			// exception from either step is only printed, and the receipt flow carries on.
			Utils.queueSignatureForUpload(getApplicationContext(), tid, sign);
			// start queue processing which will result in the queued signature upload.
			Utils.processSignatureQueue(getApplicationContext(), mercherId, apikey);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/* 
	 * Call the receiptController.php API to send e/s receipts. This function
	 * just calls callReceiptApi() for each send-to destination (email/sms)
	 * 
	 * Note the API takes a transaction_id and/or, if a cart, a cart_id.
	 */
	public void sendReceipt(Transaction transaction)
	{
		// The flag is set before any network call and is saved in onSaveInstanceState, so a
		// recreated activity never sends again. A verifyTransaction round trip re-enters this
		// method from onSuccess with the flag already true. A failed send is never retried.
		mReceiptSent  = true;  // set this here to prevent sending again if device rotated and onCreate() called again. If failure, oh well...
		
		String transId = transaction.getTransactionId();  // may be null if there's a server-side verifyTransaction to be called first.
		
		Utils.Log(this, "in sendReceipt(), transaction id = " + transaction.getTransactionId());
		
		// A card transaction without an ID is verified first. onSuccess stores the returned ID and
		// calls this method again, which then takes the else branch. If the identifier ID is also
		// null, nothing is sent or uploaded, yet the flag stays true.
		if (transId == null && transaction.isCashOnlyTransaction() == false)
		{
			// if no transaction id, call the verifyTransaction API first. NB that this only applies
			// to non-cash-only transactions.
			if (transaction.getIdentifierId() != null)
			{
				SwipeAPIHelpers.callVerifyTransactionAPI(this, transaction.getIdentifierId());  // calls onSuccess()...
				return;
			}
			else
			{
				Utils.Log(this, "in sendReceipt(), can't call verifyTransaction as identifier ID is null (programming error?)");
			}
		}
		else
		{
			// we have a transaction id or a cash-only transaction. upload signature (if there is one)
			pushSignatureOntoUploadQueue(transaction);
			
			// This is reached for a cash-only transaction with no ID. It can still send by cart
			// ID. With neither ID, only the signature step is attempted, and that step also gives
			// up without an ID.
			if (transId == null && transaction.getCartId() == null)
			{
				Utils.Log(this, "Error: can't send receipt(s) as transaction ID and cart ID are null");
			}
			else
			{
				if (transaction.getEmail() != null)
				{
					// Email goes out only when the transaction allows sending from the app. SMS
					// goes out whenever a mobile number is present.
					if (transaction.shouldSendEmailReceiptFromApp()) 
						callReceiptApi(transaction.getTransactionId(), transaction.getCartId(), "email", transaction.getEmail());
				}
				if (transaction.getMobile() != null)
				{
					callReceiptApi(transaction.getTransactionId(), transaction.getCartId(), "sms", transaction.getMobile());
				}
			}
		}
	}

	
	/* 
	 * Call the receiptController.php API to send an email or sms receipt.
	 */
	public void callReceiptApi(String transactionId, String cartId, String dest, String sendTo)
	{
		// The receipt API needs at least one of the two IDs. When both are present, both are sent.
		if (transactionId == null && cartId == null)
		{
			Utils.Log(this, "Error in callReceiptApi(): both transactionId and cartId are null");
			return;
		}

		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("merchant_id", merchant.getMerchantId()));
		params.add(new BasicNameValuePair("api_key", merchant.getApikey()));
		params.add(new BasicNameValuePair("mode", "send"));
		params.add(new BasicNameValuePair("dest", dest));	
		params.add(new BasicNameValuePair("send_to", sendTo));	 // the email address or mobile number

		if (transactionId != null)
			params.add(new BasicNameValuePair("transaction_id", transactionId));
		if (cartId != null)
			params.add(new BasicNameValuePair("cart_id", cartId));
		
		// get the API path
		String apiPath = merchant.getApiUrl() + "/receiptController.php";
		
		// append the query string to the api path
		try {
			// If the query cannot be encoded, the method returns and no request is queued.
			apiPath += "?" + Utils.getQuery(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
	
		// The listeners capture the application context rather than the activity, so a response
		// that arrives after the activity is gone still has a valid context to log with.
		final Context appContext = this.getApplicationContext();

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, apiPath, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Utils.Log(appContext, "receipt controller api call succeeded, response = " + response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.Log(appContext, "receipt controller api call failed, error="
						+ error.getMessage());
			}
		});
		// This requires the application class to be MyApplication. The shared request queue sends
		// the request asynchronously.
		MyApplication app = (MyApplication) appContext;
		RequestQueue queue = app.getRequestQueue();
		queue.add(request);
	}

	

	//
	// Overridden callback functions for API fragment responses
	//
	@Override
	public void onComplete(String tag) {
		Utils.Log(this, "oncomplete()"); 
	}

	@Override
	public void onError(String tag, int responseCode, String errorMessage) {
		Utils.Log(this, "onError(), msg = " + errorMessage);
	}

	@Override
	public void onSuccess(String tag, JSONObject response) {
		Utils.Log(this, "onSuccess(), data = " + response);
		// optString returns an empty string, not null, when the key is missing, so the length
		// check is the test that matters.
		String transId = response.optString("transaction_id");  // new transaction id returned by verifyTransaction
		if (transId != null && transId.length() > 0)
		{
			mTransaction.setTransactionId(response.optString("transaction_id")); 
			sendReceipt(mTransaction);
		}
		else
		{
			Utils.Log(this, "Error: data did not contain a transaction_id, can't send a receipt!");
		}
	}
}
