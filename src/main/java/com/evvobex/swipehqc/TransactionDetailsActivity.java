/*
 * Shows one completed transaction passed in the launching Intent under the TRANSACTION extra.
 * onCreate binds the views, then populateFields fills them and, when the transaction has a
 * location, adds a map fragment. The map is fetched by setUpMapIfNeeded, which runs right after
 * that fragment is committed and again on each onResume; once it succeeds, setUpMap centres the
 * map on the location and adds a marker. The merchant from MyApplication supplies a fallback
 * currency, and onResume sets SwipeAppSecurity.isDelayedLock.
 */
package com.evvobex.swipehqc;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telrevik.swipehqc.R;
import com.evvobex.common.ActivityConstants;
import com.evvobex.common.Utils;
import com.evvobex.model.CompletedTransaction;
import com.evvobex.model.Currency;
import com.evvobex.model.Merchant;

import java.math.BigDecimal;
import java.util.Calendar;

public class TransactionDetailsActivity extends SwipeSecureFragmentActivityBase {

	private TextView   locationErrorTxt;
	private TextView   transdetailsDatetimeTxt;
	private ImageView transdetailsCardTypeImg;
	private TextView   transdetailsDescriptionTxt;
	private TextView   transdetailsCardnoTxt;
	private TextView transdetailsAmountTxt;
	private TextView   transdetailsCardnameTxt;
	private TextView transdetailsAddressTxt;
	private TextView transdetailsReferenceTxt;
	private TextView transdetailsEmailTxt;
	private TextView transdetailsPhoneTxt;
	private TextView transdetailsMobileTxt;
	private TextView transdetailsSalespersonTxt;
	private TextView transdetailsStatusTxt;
	
	/**
	 * Kept so that setUpMap can read the location once the map becomes available; stays null when
	 * the intent lacks the extra.
	 */
	private CompletedTransaction mTransaction;
	/**
	 * Source of the default currency used when a transaction has none.
	 */
	private Merchant merchant;
	/**
	 * Created only when the transaction has a location; while it is null, setUpMapIfNeeded does
	 * nothing.
	 */
	private SupportMapFragment mMapFragment;
	/**
	 * Becomes non-null once obtained, which stops setUpMap from running again on later resumes.
	 */
	private GoogleMap mMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		final MyApplication appState = ((MyApplication)getApplicationContext());
		merchant = appState.getMerchant();
		
		// Window flags and features are set before setContentView because requestWindowFeature
		// throws once content has been added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.transactiondetails);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.transactiondetailsactivity_title);
		Utils.setLogoAsActionBarIcon(this, actionBar);
		
		locationErrorTxt = (TextView)findViewById(R.id.noLocationTextView);
		transdetailsStatusTxt = (TextView) findViewById(R.id.transdetailsStatusTxt);
		transdetailsDatetimeTxt = (TextView)findViewById(R.id.transdetailsDatetimeTxt);
		transdetailsDescriptionTxt = (TextView)findViewById(R.id.transdetailsDescriptionTxt);
		transdetailsCardnoTxt = (TextView)findViewById(R.id.transdetailsCardNoTxt);
		transdetailsAmountTxt = (TextView)findViewById(R.id.transdetailsAmountTxt);
		transdetailsCardnameTxt = (TextView)findViewById(R.id.transdetailsCardnameTxt);
		transdetailsAddressTxt = (TextView)findViewById(R.id.transdetailsAddressTxt);
		transdetailsPhoneTxt = (TextView) findViewById(R.id.transdetailsPhoneTxt);
		transdetailsMobileTxt = (TextView) findViewById(R.id.transdetailsMobileTxt);
		transdetailsEmailTxt = (TextView) findViewById(R.id.transdetailsEmailTxt);
		transdetailsReferenceTxt = (TextView) findViewById(R.id.transdetailsReferenceTxt);
		transdetailsSalespersonTxt = (TextView) findViewById(R.id.transdetailsSalespersonTxt);
		transdetailsCardTypeImg = (ImageView)findViewById(R.id.transdetailsCardTypeImg);

		//get the extras from the calling activity
		if(getIntent().getExtras().containsKey("com.telrevik.extra.TRANSACTION")){
			mTransaction = (CompletedTransaction) getIntent().getExtras().getSerializable("com.telrevik.extra.TRANSACTION");
			// If the extra is missing, no field is filled, no map is added and mTransaction stays
			// null.
			populateFields(mTransaction);
		}
		
		// Sets the entry animation; onPause and onStop set the matching exit animation.
		overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);
	}
	
	private void populateFields(CompletedTransaction transaction) {
		transdetailsReferenceTxt.setText(transaction.getTransaction_id());
		
		//tx_date is in unix seconds, convert to milliseconds for display
		Calendar calendar = Calendar.getInstance();
		// Example: a tx_date of "1700000000" becomes 1,700,000,000,000 ms; a non-numeric string
		// makes Long.parseLong throw.
		calendar.setTimeInMillis(Long.parseLong( transaction.getTx_date() ) * 1000L);
		transdetailsDatetimeTxt.setText(DateUtils.formatDateTime(this, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL));

		// Cleared first so that card types other than visa and master show no logo.
		transdetailsCardTypeImg.setBackgroundDrawable(null);
		if(transaction.getCh_card_type().equals("visa")){
			transdetailsCardTypeImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.visa));
		}else if(transaction.getCh_card_type().equals("master")){
			transdetailsCardTypeImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.mastercard));
		}

		transdetailsDescriptionTxt.setText(transaction.getTd_description());
		// Without last four digits the card number field keeps its layout text.
		if(transaction.getCh_last_four() != null)
		{
			transdetailsCardnoTxt.setText("**** **** **** " + transaction.getCh_last_four());
		}

		//Set color for tx_status
		transdetailsStatusTxt.setTextColor(Color.GREEN);
		// Only these three statuses turn red; any other value, including unknown ones, stays
		// green.
		if(transaction.getTx_status().equals("declined") ||
				transaction.getTx_status().equals("test-declined") ||
				transaction.getTx_status().equals("pending")){
			transdetailsStatusTxt.setTextColor(Color.RED);
		}
		
		if(transaction.getTx_currency() == null){ //no currency set, fall back to the merchant default
			// This writes into the transaction object itself, so later reads of getTx_currency,
			// including the suffix after the amount, see the merchant default.
			transaction.setTx_currency(merchant.getDefaultCurrency());
		}
		
		// The code is trimmed and upper-cased only for the lookup, so " usd" and "USD" find the
		// same Currency, while the untrimmed value is still appended after the amount.
		Currency currency = Currency.getCurrency(transaction.getTx_currency().trim().toUpperCase());
		// The amount string is parsed as BigDecimal, which throws NumberFormatException on
		// non-numeric input.
		transdetailsAmountTxt.setText(currency.getSymbol() + " " + Utils.currencyFormat(new BigDecimal(transaction.getTx_amount())) + " " + transaction.getTx_currency());
		transdetailsStatusTxt.setText(Utils.upperCaseFirstChar(transaction.getTx_status()));
		transdetailsAddressTxt.setText(transaction.getSingleLineAddress());
		transdetailsCardnameTxt.setText(transaction.getCont_full_name());
		// The salesperson line shows name and email only when tx_maid has text; otherwise it shows
		// a not-applicable string.
		if(!TextUtils.isEmpty(transaction.getTx_maid())){
			transdetailsSalespersonTxt.setText(String.format("%s %s %s", transaction.getMa_first_name(), transaction.getMa_last_name(), transaction.getMa_email()));
		}else{
			transdetailsSalespersonTxt.setText(getString(R.string.transactiondetailsactivity_not_applicable));
		}
		transdetailsEmailTxt.setText(transaction.getCont_email());
		transdetailsMobileTxt.setText(transaction.getCont_mobile());
		transdetailsPhoneTxt.setText(transaction.getCont_phone());

		//link the details fields
		transdetailsEmailTxt.setAutoLinkMask(0);
		transdetailsSalespersonTxt.setAutoLinkMask(0);
		transdetailsPhoneTxt.setAutoLinkMask(0);
		transdetailsMobileTxt.setAutoLinkMask(0);
		Linkify.addLinks(transdetailsEmailTxt, Linkify.EMAIL_ADDRESSES);
		Linkify.addLinks(transdetailsSalespersonTxt, Linkify.EMAIL_ADDRESSES);
		Linkify.addLinks(transdetailsPhoneTxt, Linkify.PHONE_NUMBERS);
		Linkify.addLinks(transdetailsMobileTxt, Linkify.PHONE_NUMBERS);

		if(transaction.getLocation() != null)
		{
			//show and setup map
			locationErrorTxt.setVisibility(View.GONE);
			
			// A new SupportMapFragment is added to mapContainer each time populateFields runs. The
			// map may not be ready yet, so setUpMapIfNeeded is tried here and again in onResume,
			// which follows onCreate.
			mMapFragment = SupportMapFragment.newInstance();
			FragmentTransaction fragmentTransaction =
	                getSupportFragmentManager().beginTransaction();
	        fragmentTransaction.add(R.id.mapContainer, mMapFragment);
	        fragmentTransaction.commit();
	        setUpMapIfNeeded();	 
		}
		else
		{
			//show error message
			locationErrorTxt.setVisibility(View.VISIBLE);
			locationErrorTxt.setText(getString(R.string.transactiondetailsactivity_location_error_no_data));
		}
	}
	
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        getSupportMenuInflater().inflate(R.menu.menu_standard, menu);
	        return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Every item is reported as handled by returning true, including unmatched ones; home
	        // closes this activity rather than navigating elsewhere.
	        switch (item.getItemId()) {
	            case android.R.id.home:
	                finish();
	                break;
	            case R.id.action_help:
	                Utils.launchHelp(this);
	                break;
	            case R.id.action_settings:
	                startActivity(new Intent(this, SettingsActivity.class));
	                break;
	            default:
	                break;
	        }
	        return true;
	    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_POP_OFF_STACK is acted on: the same code is set as this activity's result
		// and the screen closes. Every result code, including that one, is still passed to the
		// superclass.
		switch(resultCode)
		{
		case ActivityConstants.RESULT_POP_OFF_STACK:
			//pass the result back to the caller and close
			setResult(ActivityConstants.RESULT_POP_OFF_STACK);
			finish();
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	 @Override
	    protected void onPause() {
	    	super.onPause();
	    	// Exit animation, also set in onStop.
	    	overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
	    }
	
	/**
	 * Click handler that sets the same SwipeAppSecurity.isDelayedLock flag that onResume sets.
	 */
	static class DelayLockListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Utils.Log(this, "delayed lock called");
			SwipeAppSecurity.isDelayedLock = true;
		}
	}
	
	   @Override
	    protected void onResume() {
	        super.onResume();
	        setUpMapIfNeeded();
	        // Set to true on every resume of this screen, after the map attempt.
	        SwipeAppSecurity.isDelayedLock = true;
	    }

	 @Override
		public void onStart() {
			super.onStart();
			// Paired with activityStop in onStop so that analytics brackets the visible period.
			EasyTracker.getInstance(this).activityStart(this);
		}

		@Override
		public void onStop() {
			super.onStop();
			EasyTracker.getInstance(this).activityStop(this);
			overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
		}
	    
	 private void setUpMapIfNeeded() {
	        // Do a null check to confirm that we have not already instantiated the map.
	        if (mMap == null) {
	            // Try to obtain the map from the SupportMapFragment.
	            if(mMapFragment != null)
	            {
	            	// getMap returns null when the map is not ready or Google Play services are
	            	// unavailable; the error text is then shown and mMap stays null, so the next
	            	// call tries again.
	            	mMap = mMapFragment.getMap();
	            	// Check if we were successful in obtaining the map.
	            	if(mMap != null) 
	            	{
	            		// An earlier try, right after the asynchronous commit, may have shown the error.
	            		locationErrorTxt.setVisibility(View.GONE);
	            		setUpMap();
	            	}
	            	else
	            	{
	            		//Google Maps couldn't be retrieved.
	            		locationErrorTxt.setVisibility(View.VISIBLE);
	            		locationErrorTxt.setText(getString(R.string.transactiondetailsactivity_location_error_no_play_services));
	            	}
	            }
	        }
	    }
	 
	 /**
	     * Moves the camera to the transaction location and adds a marker there.
	     * <p/>
	     * This should only be called when we are sure that {@link #mMap} is not null.
	     */
	    private void setUpMap() {
	    	// Reads the location from mTransaction rather than a parameter, so it relies on
	    	// onCreate having stored a transaction with a location, which is the only case in
	    	// which the map fragment exists.
	    	LatLng latLng = new LatLng(mTransaction.getLocation().latitude, mTransaction.getLocation().longitude);
	    	final CameraPosition position =
                    new CameraPosition.Builder().target(latLng)
                            .zoom(15.5F)
                            .build();

	    	final CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);	    	
	    	// moveCamera jumps straight to zoom 15.5 without animation, and the marker is placed
	    	// at the same point.
	    	mMap.moveCamera(update);
	    	mMap.addMarker(new MarkerOptions().position(latLng));
	    }
}
