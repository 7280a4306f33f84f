package com.evvobex.swipehqc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.connection.SwipeAPIResponseListener;
import com.evvobex.connection.SwipeAPIService;
import com.evvobex.connection.WebServiceConnection;
import com.evvobex.model.Currency;
import com.evvobex.model.Merchant;
import com.evvobex.model.ProductManager;
import com.evvobex.sqlite.DatasourceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main menu for a user who has successfully logged in to the evvobex app
 */
public class MenuActivity extends SwipeSecureActivityBase implements View.OnClickListener {

	private Merchant merchant;
	private View mWarningLayout;
	// this value represents the time of the most recent sync -
	// using this value we can prevent the user from spamming the app
	// with sync requests
	private Long mLastSyncTime = null;
	/**
	 * Minimum gap between merchant syncs. A resume 3000 ms after the last sync is skipped, and one
	 * 6000 ms after it goes ahead.
	 */
	private static final int SYNC_MIN_DELAY_MS = 5000;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the application-wide merchant, so updates written by the sync are seen by every
		// activity holding it.
		MyApplication app = (MyApplication) this.getApplicationContext();
		merchant = app.getMerchant();

		// These lines turn off the top action bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Utils.hideActionBarOnAllVersions(this);
		setContentView(R.layout.menu);
		
		// adds a simple cool screen overlay animation
		this.overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);
			
		Button settingsButton = (Button) findViewById(R.id.mainSettingsBtn);
		settingsButton.setOnClickListener(this);
		Button productsButton = (Button) findViewById(R.id.menuProductsBtn);
		productsButton.setOnClickListener(this);
		Button invoicesButton = (Button) findViewById(R.id.menuInvoicesBtn);
		invoicesButton.setOnClickListener(this);
		Button transactionsButton = (Button) findViewById(R.id.menuTransactionsBtn);
		transactionsButton.setOnClickListener(this);
		Button startTxnButton = (Button) findViewById(R.id.menuNewSaleBtn);
		startTxnButton.setOnClickListener(this);
		
		Button supportButton = (Button) findViewById(R.id.supportButton);
		supportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsActivity.supportOptionClicked(MenuActivity.this, merchant);
			}
		});
		
		mWarningLayout = findViewById(R.id.warningBannerContainer);
		
		if (!merchant.isAccountActive()) 
		{
			TextView tv = (TextView) findViewById(R.id.warningText);
			ImageButton hideButton = (ImageButton) findViewById(R.id.hideWarningButton);
			
			tv.setText(Html.fromHtml(getString(R.string.menuactivity_inactive_account_warning_banner)));
			hideButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view)
				{
					hideInactiveAccountWarning();
				}
			});
			
			showInactiveAccountWarning();
		}
		else
		{
			// Active accounts get the banner hidden at once, with no slide-in.
			findViewById(R.id.warningBannerContainer).setVisibility(View.GONE);
		}
		
		// make sure the default preference values are set
		initDefaultSettings(this, merchant);	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
	}

	/**
	 * Makes the cool screen ejection animation happen
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		this.overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
	}
	
	/**
	 * Responds to button press events on the main menu
	 */
	@Override
	public void onClick(View view) {
		Intent i = null;
		
		switch(view.getId()) 
		{
		case R.id.mainSignoutBtn:
			signOutClicked();
			break;
		case R.id.menuProductsBtn:
			// Starts the new ProductsActivity
			i = new Intent(this, ProductsActivity.class);
			// Every screen uses request code 1. onActivityResult only delegates to super, so
			// results are not told apart.
			startActivityForResult(i, 1);
			break;
		case R.id.menuInvoicesBtn:
			// Start the invoice activity
			i = new Intent(this, InvoicesActivity.class);
			startActivityForResult(i, 1);
			break;
		case R.id.menuTransactionsBtn:
			// Start the transaction activity
			i = new Intent(this, TransactionsActivity.class);
			startActivityForResult(i, 1);
			break;
		case R.id.menuNewSaleBtn:
			// Only a new sale checks for a connection. The other screens open regardless.
			if (!Utils.isInternetConnectionAvailable(this)) {
				Utils.ToastMakeText(this, R.string.nointernetconnection);
				break;
			} else {				 
				// Start the new transaction activity
				i = new Intent(this, NewTransactionActivity.class);
				startActivityForResult(i, 1);
				break;
			}
		case R.id.mainSettingsBtn:
			// Starts the new settings menu
			i = new Intent(this, SettingsActivity.class);
			startActivityForResult(i, 1);
			break;		
		}				
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		Utils.Log(this, " ----- ");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		this.overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Utils.Log(this.getClass().toString(), "onDestroy");
	}
	
	/**
	 * Whenever we resume the main menu, clear the processing transaction flag
	 * and resync the merchant info and products
	 */
	@Override
	protected void onResume() {
		// This is cleared before super.onResume(), so any resume logic in the superclass already
		// sees no transaction in progress.
		BaseActivity.setProcessingTransaction(false);
		super.onResume();

		// Throttled by SYNC_MIN_DELAY_MS, so quick pause/resume cycles do not send repeated
		// requests.
		syncMerchantInfo();
		ProductManager.getSharedInstance(this).refresh();
	}
		
	/**
	 * The signout button was pressed
	 */
	private void signOutClicked()
	{
		// Only "yes" signs out. "No" has no listener and just dismisses the dialog.
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.menuactivity_signout_confirm)
		.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				PinValidatorActivity.signOut(MenuActivity.this);
			}
		})
		.setNegativeButton(R.string.no, null)
		.show();
	}
	
	
	/**
	 * Loads the latest merchant data from the server and stores it
	 * in the local database.
	 */
	private void syncMerchantInfo()
	{
		// Each of the three requests below has its own callback that writes only its own result.
		// None of them reads another's result.
		Utils.Log(this, "syncMerchantInfo() called");
				
		// make sure we cannot send too many synchronization requests;
		// the first time through, no sync has happened yet
		if (mLastSyncTime != null)
		{
			// only synchronize if enough time has passed since the last sync
			Long timePassedInMs = System.currentTimeMillis() - mLastSyncTime; 
			// The clock is set when a sync starts, not when it succeeds. A failed sync therefore
			// also holds off the next one for the full 5000 ms.
			if (timePassedInMs < SYNC_MIN_DELAY_MS)
			{
				Utils.Log(this, "not syncing, min time between syncs not yet exceeded");
				return;
			}
		}
		
		// set time of this sync
		mLastSyncTime = System.currentTimeMillis();
				
		doFetchMerchantData(merchant.getApiUrl(), merchant.getMerchantId(), 
			merchant.getApikey(), Merchant.ALL_MERCHANT_FIELDS, 
			new FetchMerchantDataListener()
			{
				@Override
				public void onSuccess(List<NameValuePair> fieldValues)
				{
					// Null means the server sent an empty data object (see doFetchMerchantData).
					// The local merchant is then left as it was.
					if(fieldValues != null)
					{
						Utils.Log(this, "in FetchMerchantDataListener.onSuccess(), fieldValues = " + fieldValues);
						DatasourceManager db = new DatasourceManager(MenuActivity.this);
						db.open();
						merchant.updateFromNameValuePairs(fieldValues, db);
						db.close();
					}
				}
				
				@Override 
				public void onStart()
				{
					
				}
				
				@Override
				public void onError(String errorMessage)
				{
					Utils.Log(this, "Couldn't sync merchant info, reason: " + errorMessage);
				}
			});

			// fetch the merchant admin to update its ma_level
			if (merchant.getMerchantAdminID() != null) {
				String adminId = merchant.getMerchantAdminID();
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("search_by", "merchantadmin_id"));
				params.add(new BasicNameValuePair("keyword", adminId));
				
				SwipeAPIService.call(merchant, "/fetchMerchantAdmin.php", params, new SwipeAPIResponseListener() {
					@Override
					public void success(JSONObject data) {
						Utils.Log(MenuActivity.this, "fetchmerchantadmin api success, data = " + data.toString());
						updateAdminLevel(merchant, data, MenuActivity.this);
					}
					@Override
					public void error(int code, String humanReadableMessage) {
						Utils.Log(MenuActivity.this, "fetchmerchantadmin api error, code = " + code  + ", msg = " + humanReadableMessage);
					}
				});
			}
			
			Utils.Log(this, "before currency code fetch, merchant.getAvailableCurrencyCodes() = " + merchant.getAvailableCurrencies());
			Utils.Log(this, "before currency code fetch, merchant.getSystemDefaultCurrency() = " + merchant.getSystemDefaultCurrency());
			Utils.Log(this, "before currency code fetch, merchant.getEMVUrl() = " + merchant.getEMVServerUrl());
			// fetch currency codes
			// need to do this so merchant object knows what currencies are available
			Utils.Log(this, "about to fetch currency codes for merchant...");
			SwipeAPIService.call(merchant, "/fetchCurrencyCodes.php", new SwipeAPIResponseListener() {
				@Override
				public void success(JSONObject data) {
					Utils.Log(this, "fetchCurrencyCodes api call succeeded, data = " + data.toString());
					ArrayList<String> currencyCodes = new ArrayList<String>();
					// Currency codes are the values of the response object, and its keys only
					// serve to reach them. A value that throws is logged and skipped.
					Iterator<String> it = data.keys();
					while (it.hasNext()) {
						String index = it.next();
						try {
							currencyCodes.add(data.getString(index));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					List<Currency> availableCurrencies = Currency.getCurrencies(currencyCodes);
					Utils.Log(this, "corresponding currency objects = " + availableCurrencies.toString());
					// Stored currencies are replaced only when at least one code maps to a
					// Currency. An empty result keeps the old list, just like the error path.
					if (availableCurrencies.size() > 0) {
						DatasourceManager db = new DatasourceManager(MenuActivity.this);
						db.open();
						merchant.setAvailableCurrencies(availableCurrencies, db);
						db.close();
					}
				}

				@Override
				public void error(int code,
						String humanReadableMessage) {
					// DO NOT set the currency codes to empty
					Utils.Log(this, "error when attempting to check merchant currency codes = " + code + " " + humanReadableMessage);
				}			
			});
			
			Utils.Log(this, "emv server = " + merchant.getEMVServerUrl());
	}
	
	/**
	 * Sets up defaults in the shared preferences, if they have not yet
	 * been set up, then applies the default values from the preferences xml.
	 */
	public static void initDefaultSettings(Context context, Merchant merchant)
	{
		// Each default is written only when its key is absent, so a user's choice is never
		// overwritten. setDefaultValues does not overwrite existing keys either, so the values set
		// here take priority over the xml defaults.
		Utils.Log("initDefaultSettings", "initDefaultSettings() called");
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		
		// tipping checkbox is only set if not yet set
		if (!sharedPref.contains("pref_tipping_enabled"))
		{
			SharedPreferences.Editor ed = sharedPref.edit();
			//  default to TRUE if tipping is customary in the location's locale
			//  default to FALSE for other countries, where tipping is not customary
			ed.putBoolean("pref_tipping_enabled", Utils.isTippingCustomary(Locale.getDefault()));
			ed.commit();
		}
		
		// default payment method, reader or links
		if (!sharedPref.contains("pref_default_payment_method"))
		{
			String READER_VALUE = "0";
			String PAYMENT_PAGE_VALUE = "1";
			// The reader ("0") is the default only when getCanUseReader() returns Boolean.TRUE.
			// Null or false selects the payment page ("1").
			String s = merchant.getCanUseReader() == Boolean.TRUE ? READER_VALUE : PAYMENT_PAGE_VALUE;
			SharedPreferences.Editor ed = sharedPref.edit();
			ed.putString("pref_default_payment_method", s);
			ed.commit();
		}
		
		// default tax region, if the merchant has one set up
		if (!sharedPref.contains("pref_tax_region"))
		{
			String defaultTaxRegion = merchant.getDefaultTaxRegion();
			// With no default region the key stays absent, so it is checked again on the next
			// call.
			if (defaultTaxRegion != null)
			{
				SharedPreferences.Editor ed = sharedPref.edit();
				ed.putString("pref_tax_region", defaultTaxRegion);
				ed.commit();
			}
		}
		
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);	
	}
	
	/**
	 * Animate inactive account warning into view
	 */
	private void showInactiveAccountWarning() {
		mWarningLayout.setVisibility(View.VISIBLE);
		// Slides down from one full own height above (-1) to its resting place over 300 ms.
		Animation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, -1f, 
				Animation.RELATIVE_TO_SELF, 0f
		);
		anim.setDuration(300);
		anim.setInterpolator(new DecelerateInterpolator());
		mWarningLayout.startAnimation(anim);
		
	}
	
	/**
	 * Animate inactive warning out of view
	 */
	private void hideInactiveAccountWarning() {
			
		// only animate if the warning is still showing
		if (mWarningLayout.getVisibility() != View.GONE) {
			Animation anim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0f, 
					Animation.RELATIVE_TO_SELF, 0f, 
					Animation.RELATIVE_TO_SELF, 0f, 
					Animation.RELATIVE_TO_SELF, -1f
			);
			anim.setDuration(300);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// The view is set to GONE only once the slide ends, so the exit stays visible.
					// A second tap after that does nothing.
					mWarningLayout.setVisibility(View.GONE);
				}
			});
			
			mWarningLayout.startAnimation(anim);
		}
	}
	
	/**
	 * Our listener that is fired for cross-thread communication when the 
	 * merchant data has been downloaded from the server.
	 */
	public interface FetchMerchantDataListener
	{
		public void onStart();
		public void onSuccess(List<NameValuePair> fieldValues);
		public void onError(String errorMessage);
	}

	/**
	 * Fetches merchant specific information from the server 
	 */
	public static void doFetchMerchantData(String apiUrl, String merchantId, String apiKey, 
			FetchMerchantDataListener callback) {
		// Passing null fields means no fields[i] parameters are sent.
		doFetchMerchantData(apiUrl, merchantId, apiKey, null, callback);		
	}
	
	/**
	 * If merchantFields == null, no fields are requested explicitly.
	 * Possible values are in Merchant.ALL_MERCHANT_FIELDS
	 */
	public static void doFetchMerchantData(String apiUrl, String merchantId, String apiKey, String[] merchantFields,
			final FetchMerchantDataListener callback) {
			
		String uri = apiUrl + "/fetchMerchant.php";
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("merchant_id", merchantId));
		params.add(new BasicNameValuePair("apikey", apiKey));
		if (merchantFields != null) {
			for (int i = 0; i < merchantFields.length; i++) {
				// Fields are indexed in order. For example, {"a","b"} sends fields[0]=a and
				// fields[1]=b.
				params.add(new BasicNameValuePair("fields[" + i + "]", merchantFields[i]));
			}
		}
		
		// The no-argument Handler binds to the calling thread's Looper. This must run on a thread
		// with a Looper, such as the main thread, and the callbacks run there.
		Handler wscHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// what DID_SUCCEED carries the response string in obj, DID_ERROR signals an error and
				// DID_START the start.
				// Any other value is ignored.
				switch(msg.what)
				{
				// the success case
				case WebServiceConnection.DID_SUCCEED:
					String response = (String) msg.obj;
				
					try 
					{
						JSONObject jsonResponse = new JSONObject(response);
						int response_code = jsonResponse.getInt("response_code");
					
						// Only response_code 200 counts as success. Every other code is reported
						// through onError.
						switch (response_code) 
						{					
						case 200:
							JSONObject jsonData = new JSONObject(jsonResponse.getString("data"));
							if (jsonData.length() == 0) {
								// Empty.  May have been an invalid field name
								callback.onSuccess(null);
							}
							else {
								List<NameValuePair> fieldValues = new ArrayList<NameValuePair>();
								
								Iterator iter = jsonData.keys();
								while(iter.hasNext())
								{
									String key = (String) iter.next();
									try {
										// Every value, numbers included, is passed on as a string.
										// A key whose value throws is dropped.
										fieldValues.add(new BasicNameValuePair(key, jsonData.getString(key)));
									} catch (JSONException e) {}
								}
								
								callback.onSuccess(fieldValues);
							}
							break;
						default:
							callback.onError("Error, response code = " + response_code);
						}				
					} catch (JSONException e) {
						// Malformed JSON or a missing response_code also ends up in onError.
						callback.onError("JSONException with response from server");
					}
					
					break;

				// error case
				case WebServiceConnection.DID_ERROR:
					callback.onError("WebServiceConnection error");
					break;
				
				// start case
				case WebServiceConnection.DID_START:
					callback.onStart();
					break;
				}
			}
		};	
		
		Utils.Log("MenuActivity", "doFetchMerchantData() url: " + uri);
		
		WebServiceConnection wsc = new WebServiceConnection(wscHandler);
		wsc.post(uri, params);
			
	}

	/**
	 * Updates the ma_level from MerchantAdmin in the local SQLite DB
	 */
	public static void updateAdminLevel(Merchant merchant, JSONObject data, Context context) {
		try {
			// The admin record is expected under key "0". If that key or ma_level is missing, the
			// exception is logged and the DB is never opened, so nothing changes.
			JSONObject maFields = data.getJSONObject("0");
			String level = maFields.getString(Merchant.MA_LEVEL);
			DatasourceManager db = new DatasourceManager(context);
			db.open();
			merchant.updateField(Merchant.MA_LEVEL, level, db);
			db.close();
			Utils.Log(MenuActivity.class, "got ma_level = " + level + ", storing in object context");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
