/*
 * Shows one completed transaction passed in the fragment arguments. It fills the text views with
 * the reference, date, card, amount, status, contact and salesperson details, and when the
 * transaction has a location it centres an embedded map on it and drops a marker there. The
 * merchant is read from the application in onCreate, before onCreateView, because populateFields
 * uses the merchant's default currency when the transaction has none. The MapView is created in
 * onCreateView, and the fragment's resume, pause, save-state, low-memory and destroy calls are
 * passed on to it.
 */
package com.evvobex.swipehqc;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.CompletedTransactionPOJO;
import com.evvobex.model.Currency;
import com.evvobex.model.Merchant;

import java.math.BigDecimal;
import java.util.Calendar;

public class TransactionDetailsFragment extends SherlockFragment {

	/**
	 * Set only when the map is shown; otherwise it stays null and only mMapView receives lifecycle
	 * calls.
	 */
	GoogleMap mMap;
	MapView mMapView;
	
	private ImageView transdetailsCardTypeImg;
	private TextView transdetailsReferenceTxt;
	private TextView transdetailsStatusTxt;
	private TextView transdetailsDatetimeTxt;
	private TextView transdetailsAmountTxt;
	private TextView transdetailsDescriptionTxt;
	private TextView transdetailsCardnameTxt;
	private TextView transdetailsCardnoTxt;
	private TextView transdetailsAddressTxt;
	
	private TextView transdetailsPhoneTxt;
	private TextView transdetailsMobileTxt;
	private TextView transdetailsEmailTxt;
	private TextView transdetailsSalespersonTxt;
	
	private TextView locationErrorTxt;
	
	private Merchant merchant;
	/**
	 * Stays null when the arguments lack the transaction key; the fields then keep their layout
	 * text and the map is hidden.
	 */
	private CompletedTransactionPOJO mTransaction;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication app = (MyApplication) this.getActivity().getApplicationContext();
		this.merchant = app.getMerchant();
		
		// Needed so this fragment receives the home item in onOptionsItemSelected.
		this.setHasOptionsMenu(true);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.transactiondetails, container, false);
		
		// The hosting activity must be a SherlockFragmentActivity for this cast and for the
		// support action bar.
		ActionBar actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.transactiondetailsactivity_title);
		
		
		locationErrorTxt = (TextView) v.findViewById(R.id.noLocationTextView);
		
		transdetailsStatusTxt = (TextView) v.findViewById(R.id.transdetailsStatusTxt);
		transdetailsDatetimeTxt = (TextView) v.findViewById(R.id.transdetailsDatetimeTxt);
		transdetailsDescriptionTxt = (TextView) v.findViewById(R.id.transdetailsDescriptionTxt);
		transdetailsCardnoTxt = (TextView) v.findViewById(R.id.transdetailsCardNoTxt);
		transdetailsAmountTxt = (TextView) v.findViewById(R.id.transdetailsAmountTxt);
		transdetailsCardnameTxt = (TextView) v.findViewById(R.id.transdetailsCardnameTxt);
		transdetailsAddressTxt = (TextView) v.findViewById(R.id.transdetailsAddressTxt);
		transdetailsPhoneTxt = (TextView) v.findViewById(R.id.transdetailsPhoneTxt);
		transdetailsMobileTxt = (TextView) v.findViewById(R.id.transdetailsMobileTxt);
		transdetailsEmailTxt = (TextView) v.findViewById(R.id.transdetailsEmailTxt);
		transdetailsReferenceTxt = (TextView) v.findViewById(R.id.transdetailsReferenceTxt);
		transdetailsSalespersonTxt = (TextView) v.findViewById(R.id.transdetailsSalespersonTxt);

		transdetailsCardTypeImg = (ImageView) v.findViewById(R.id.transdetailsCardTypeImg);
		
		// The fragment must be created with an arguments bundle; the transaction is read only when
		// the key is present.
		if (this.getArguments().containsKey("com.telrevik.extra.TRANSACTION"))
		{
			mTransaction = (CompletedTransactionPOJO) this.getArguments().getSerializable("com.telrevik.extra.TRANSACTION");
			// This must run after every findViewById above, because populateFields writes straight
			// into those fields.
			populateFields(mTransaction);
		}
		
		mMapView = (MapView) v.findViewById(R.id.mapView);
		// The saved state is passed on so the map can restore itself; this must come before getMap
		// and the other forwarded lifecycle calls.
		mMapView.onCreate(savedInstanceState);
		
		// set up the map; without a transaction (no argument) the fields stay blank and no map shows
		if (mTransaction == null || mTransaction.getLocationLatLng() == null || mMapView.getMap() == null) {
			mMapView.setVisibility(View.GONE);
		} else {
			
				mMap = mMapView.getMap();
			
				// Set up GMap instance
				mMap.getUiSettings().setMyLocationButtonEnabled(true);
	            mMap.setMyLocationEnabled(true);
	            // Initialising the maps library before CameraUpdateFactory is used allows camera
	            // updates to be built from it.
	            MapsInitializer.initialize(getActivity());
	            LatLng location = new LatLng(mTransaction.getLocationLatLng()
	                    .latitude, mTransaction.getLocationLatLng().longitude);
	            // Moves the camera at once, without animation, to street-level zoom on the
	            // transaction point; the marker below marks the same point.
	            CameraUpdate update = CameraUpdateFactory
	                    .newCameraPosition(new CameraPosition.Builder()
	                            .target(location).zoom(15.5f).build());
	            mMap.moveCamera(update);
	            mMap.addMarker(new MarkerOptions().position(location));

		}
		return v;
	}
	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mMapView is assigned in onCreateView, so this relies on that method having run.
		mMapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}



	private void populateFields(CompletedTransactionPOJO transaction){
		
		transdetailsReferenceTxt.setText(transaction.transaction_id);
		
		java.util.Calendar c = java.util.Calendar.getInstance();
		// tx_date holds seconds since the epoch as a string, so it is scaled to milliseconds;
		// "1400000000" becomes 1400000000000. A non-numeric string makes Long.parseLong throw
		// NumberFormatException.
		c.setTimeInMillis(Long.parseLong(transaction.tx_date)*1000);
		
		// Formats in the device locale with weekday, date and time, and abbreviates month and
		// weekday names.
		transdetailsDatetimeTxt.setText(DateUtils.formatDateTime(getActivity(),
                c.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_ABBREV_ALL));
		
		// Cleared first so that only an exact, case-sensitive "visa" or "master" shows a logo; any
		// other card type leaves it blank.
		transdetailsCardTypeImg.setBackgroundDrawable(null);  
		if (transaction.ch_card_type.equals("visa")) transdetailsCardTypeImg.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.visa));
		else if (transaction.ch_card_type.equals("master")) transdetailsCardTypeImg.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.mastercard));
		
		transdetailsDescriptionTxt.setText(transaction.td_description);
		
		// When ch_last_four is null the card-number view keeps its layout text.
		if (transaction.ch_last_four != null) transdetailsCardnoTxt.setText("**** **** **** "+transaction.ch_last_four);
		
		// Green by default; only the three statuses checked next turn it red. A null tx_status
		// would throw here.
		transdetailsStatusTxt.setTextColor(Color.GREEN);
		
		if (transaction.tx_status.equals("declined")  || transaction.tx_status.equals("test-declined") || transaction.tx_status.equals("pending"))  {
			transdetailsStatusTxt.setTextColor(Color.RED);
		}
		
		// Writes the default currency into the transaction object itself. The code is trimmed and
		// upper-cased only for the lookup, so " nzd" looks up "NZD", but the text below ends with
		// the stored value.
		if (transaction.tx_currency == null) transaction.tx_currency = merchant.getDefaultCurrency();
		Currency tcurrency = Currency.getCurrency(transaction.tx_currency.trim().toUpperCase());
		
		// Built as symbol, space, formatted amount, space, currency code; tx_amount must be a
		// decimal string that BigDecimal accepts.
		transdetailsAmountTxt.setText(tcurrency.getSymbol()+" "+Utils.currencyFormat(new BigDecimal(transaction.tx_amount))+" "+transaction.tx_currency);
		
		transdetailsStatusTxt.setText(Utils.upperCaseFirstChar(transaction.tx_status));
		transdetailsAddressTxt.setText(transaction.getSingleLineAddress());
		transdetailsCardnameTxt.setText(transaction.cont_full_name);
		
		// A salesperson is shown only when tx_maid is non-empty, as first name, last name and
		// email joined by spaces.
		if (!TextUtils.isEmpty(transaction.tx_maid))
		{
			transdetailsSalespersonTxt.setText(String.format("%s %s %s",transaction.ma_first_name,transaction.ma_last_name,transaction.ma_email));
		}
		else
		{
			transdetailsSalespersonTxt.setText(getString(R.string.transactiondetailsactivity_not_applicable));
		}
		transdetailsEmailTxt.setText(transaction.cont_email);
		transdetailsMobileTxt.setText(transaction.cont_mobile);
		transdetailsPhoneTxt.setText(transaction.cont_phone);
		
		// Clearing the auto-link masks means only the link types added below apply: email links on
		// the email and salesperson views, and phone links on the two number views.
		transdetailsEmailTxt.setAutoLinkMask(0);
		transdetailsSalespersonTxt.setAutoLinkMask(0);
		transdetailsPhoneTxt.setAutoLinkMask(0);
		transdetailsMobileTxt.setAutoLinkMask(0);
		
		Linkify.addLinks(transdetailsEmailTxt, Linkify.EMAIL_ADDRESSES);
		Linkify.addLinks(transdetailsSalespersonTxt, Linkify.EMAIL_ADDRESSES);
		Linkify.addLinks(transdetailsPhoneTxt, Linkify.PHONE_NUMBERS);
		Linkify.addLinks(transdetailsMobileTxt, Linkify.PHONE_NUMBERS);
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                    case android.R.id.home:
                            // Home pops this fragment off the back stack rather than finishing the
                            // activity; every item is reported as handled.
                            getActivity().getSupportFragmentManager().popBackStack();
                            break;                      
            }
            return true;
            
    }

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		mMapView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		mMapView.onResume();
		super.onResume(); 
		// Sets the delayed-lock flag while this screen is showing; TransactionsActivity sets it
		// back to false in its own onResume.
		SwipeAppSecurity.isDelayedLock = true;
		
	}

}
