/*
 * Shows the merchant's hosted payment page in a WebView for one transaction and turns the page's
 * result redirect back into transaction fields. On view creation it either loads the page with an
 * invoice's identifier or asks the API for a transaction identifier, whose reply comes back over
 * the event bus while the fragment is resumed. A three-value state decides whether the error panel
 * or the loading indicator is visible, and that state is saved across recreation. A card scan can
 * be started from a button or a menu item, and its result is typed into the page's form fields by
 * injected JavaScript.
 */
package com.evvobex.swipehqc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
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

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import retrofit.RestAdapter;
import retrofit.android.AndroidLog;

public class PaymentFormFragment extends BaseFragment {
    /**
     * URLs containing this name are let through by the WebView client without being checked for a
     * result page.
     */
    private static final String PROCESSING_PHP = "processing.php";
    /**
     * Retrofit-built API client, created again on each non-invoice processTransaction call.
     */
    protected ISwipeAPI mService;
    /**
     * Bundle key under which mState survives recreation; the WebView's own state is saved into the
     * same bundle.
     */
    private static final String KEY_STATE = "state";
    
    /**
     * Transaction being paid, read from the fragment arguments in onCreate and filled from the
     * page's result in processTransactionResults. It must be non-null before the view is created,
     * because processTransaction dereferences it.
     */
    private Transaction mTransaction;
    /**
     * Last state passed to updateUIState; written out in onSaveInstanceState.
     */
    private State mState;
    
    // whether API call for getting calculate charge results is in progress
    // right
    // now
    private boolean mAPICallInProgress = false;
    /**
     * Made visible in onCreateView and hidden only by the WebView client's onPageFinished.
     */
    private View mProgressSpinner;
    private View mErrorMessagesContainer;
    private TextView mErrorTitleText;
    protected TextView mErrorDescriptionText;
    protected Button mRetryButton;
    private RelativeLayout mWebViewPlaceHolder;
    private TextView textviewPaymentNote;
    private Button buttonScanCard;
    /**
     * Created once per fragment instance and reused when the view is rebuilt, so the loaded page
     * and its form survive; onCreateView moves it into each new placeholder.
     */
    private WebView mWebView;
    
    private static final String TAG = ScanCardActivity.class.getSimpleName();


	 /**
	  * Request code sent with the scan intent; onActivityResult handles only results that carry
	  * it.
	  */
	 static final int MY_SCAN_REQUEST_CODE = 99; // arbitrary int

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Flags through BaseActivity that a transaction is being processed.
        BaseActivity.setProcessingTransaction(true);
        
		// Needed so that onCreateOptionsMenu is called and the scan and help items appear.
		setHasOptionsMenu(true);

        // Restore the UI state if one was saved
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_STATE)) {
            this.mState = (State) savedInstanceState.getSerializable(KEY_STATE);
        } else {
            // A fresh fragment starts in LOADING because neither the identifier request nor the
            // page load has run yet.
            this.mState = State.LOADING;
        }
        
        // The arguments bundle must exist, since getArguments() is dereferenced without a null
        // check; the transaction entry is read only while mTransaction is still null.
        if (mTransaction == null
				&& getArguments().containsKey("com.telrevik.extra.TRANSACTION")) {
			mTransaction = (Transaction) getArguments().getSerializable(
					"com.telrevik.extra.TRANSACTION");
		}

		// The screen title comes from the transaction only when one was supplied.
		if (mTransaction != null) {
			ConfirmFragment.setTitleFromTransaction(getActivity(), mTransaction);
		}
        
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.payment_form, container, false);
        
        this.mProgressSpinner = v.findViewById(R.id.progressBar);
        this.mErrorMessagesContainer = v.findViewById(R.id.statusContainer);
        this.mErrorTitleText = (TextView) v.findViewById(R.id.statusTitleText);
        this.mErrorDescriptionText = (TextView) v.findViewById(R.id.statusDescriptionText);
        this.mRetryButton = (Button) v.findViewById(R.id.retryButton);
        this.mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryButtonClicked();
            }
        });

        this.mWebViewPlaceHolder = (RelativeLayout) v.findViewById(R.id.webViewPlaceHolder);

        textviewPaymentNote = (TextView) v.findViewById(R.id.tvPaymentNote);
        textviewPaymentNote.setText(getString(R.string.paymentformactivity_payment_notice));
        
        buttonScanCard = (Button) v.findViewById(R.id.btnScanCard);
        buttonScanCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToScanCard();
			}
		});

        // The spinner stays up until the WebView client's onPageFinished hides it.
        mProgressSpinner.setVisibility(View.VISIBLE);
        
        if (mWebView == null) {
			mWebView = new WebView(getActivity());
            
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // JavaScript is needed by the payment page and by loadScanResult, which injects
            // scripts to fill the form.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Progress goes to setLoadProgress, which acts only on 100.
                    setLoadProgress(progress);
                }
            });
			// Subclassing MyWebViewClient adds onPageFinished while keeping its result-URL, error
			// and SSL handling.
			mWebView.setWebViewClient(new MyWebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					mProgressSpinner.setVisibility(View.GONE);
				}
			});
		}
        // A rebuilt view (e.g. on return from the back stack) finds the WebView still in the old
        // placeholder.
        if (mWebView.getParent() != null) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        // Re-adding the view works only because any old parent was removed just above.
        mWebViewPlaceHolder.addView(this.mWebView);

        // N.b. The state could have been changed -- updateUIState may
        // override what was just set
        updateUIState(this.mState);
        return v;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs on every view creation, including a return from the back stack, so the identifier
        // request or page load is repeated each time.
        processTransaction();
    }
    
    private void showErrorView(boolean visible) {
        mErrorMessagesContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Both texts are read back and set again in onConfigurationChanged.
     */
    private void updateErrorMessage(String errorTitle, String errorDescription) {
        mErrorTitleText.setText(errorTitle);
        mErrorDescriptionText.setText(errorDescription);
    }
    
    /**
     * Retry runs the whole flow again from LOADING, including a new identifier request for
     * non-invoice transactions.
     */
    private void retryButtonClicked() {
        processTransaction();
    }
    
    /**
     * Sets spinner and error-panel visibility for the given state, then records it; LOADED and any
     * other value share one branch that hides both. For example, ERROR shows only the error panel.
     */
    private void updateUIState(State newState) {
        Utils.Log(this, "new state = " + newState);
        switch (newState) {
            case LOADING:
                showLoadingSpinner(true);
                showErrorView(false);
                break;
            case ERROR:
                showLoadingSpinner(false);
                showErrorView(true);
                break;
            case LOADED:
            default:
                showLoadingSpinner(false);
                showErrorView(false);
                break;
        }
        // Stored after the views change, so the saved state matches what was just shown.
        mState = newState;
    }
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, 
			com.actionbarsherlock.view.MenuInflater inflater) {

			inflater.inflate(R.menu.menu_payment_form_activity, menu);
			// add the scan card menu item

	        int MENU_SCAN_CARD = 0;
	        // Adds an item with id 0 titled "Scan Card"; onOptionsItemSelected matches that same 0
	        // to start the scan.
	        menu.addSubMenu(Menu.NONE, MENU_SCAN_CARD, Menu.NONE, "Scan Card");
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Id 0 is the scan item added in onCreateOptionsMenu.
		case 0: // switch to scan card

			switchToScanCard();
			break;  
		case R.id.action_help:
			Utils.launchHelp(getSherlockActivity());
			break;
		default:
			break;
		}
		// Every item, handled or not, is reported as consumed.
		return true;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);

	  // Data is passed on even when the scan was cancelled; loadScanResult tells the cases apart
	  // by whether the scan extra is present.
	  if (requestCode == MY_SCAN_REQUEST_CODE) {
		  loadScanResult(getActivity(), mWebView, data);
	  }
	}

	/**
	 * Fills the card.io scan result into the payment page through JavaScript. Shared with
	 * PaymentFormActivity.
	 */
	@SuppressLint("NewApi")
	static void loadScanResult(Activity activity, WebView mWebView, Intent data) {
		  // These defaults stay empty or zero when no scan result arrived, which leaves
		  // strCardType empty so that only the cancel toast is shown.
		  String strCrd = "";
		  String strName = "";
		  String strCVV = "";
		  int intExpM = 0;
		  String strExpM = "";
		  int intExpY = 0;
		  String strExpY = "";
		  String strCardType = "";
		  
	    if ((data != null) && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
	      CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

	    	strCrd = scanResult.cardNumber;
	    	strName = scanResult.cardholderName;
	    	strCVV = scanResult.cvv;
	    	// Zero-based index for the month select: an expiryMonth of 3 gives index 2.
	    	intExpM = scanResult.expiryMonth-1;
	    	
	    	// Two-digit label for the visible month text: 3 becomes "03" and 11 stays "11".
	    	if ( scanResult.expiryMonth >= 10 ) {
				strExpM = "" + scanResult.expiryMonth;
			} else {
				strExpM = "0" + scanResult.expiryMonth;
			}
	    	
	    	strCardType = scanResult.getCardType().name;
	    	
	    	Calendar calendar = Calendar.getInstance();
	    	int year = calendar.get(Calendar.YEAR);
		    // Offset of the expiry year from the current year, used as the year select's index; a
		    // card expiring two years from now gives 2. The visible label is the full year.
		    intExpY = scanResult.expiryYear-year;
	    	strExpY = "" + scanResult.expiryYear;
	    }
	    
        // Credit card number
    	String strScript1 = "javascript: function loadCard(loc,val) { \n                 " +
    			"document.getElementById(loc).value = val; \n                 " +
    			"} loadCard('card_number','" + strCrd + "'); loadCard('name','" + escapeJsString(strName) + "');loadCard('cvv','" + strCVV + "');";
        
    	// Month (internally the selectedIndex=-1)
    	String strScript2 = "javascript: function loadExp(loc,strLoc,str,val,pos) { \n                 " +
    										"document.getElementById(loc).selectedIndex = val; \n                 " +  
    										"document.getElementsByClassName(strLoc)[pos].getElementsByTagName('span')[0].innerHTML = str; \n                 " +
    										"} " +
    										"loadExp('select-choice-month','ui-btn-text','" + strExpM + "'," + intExpM + ",2); loadExp('year','ui-btn-text','" + strExpY + "'," + intExpY + ",3);";
        
        // Checks the Visa radio, unchecks the MasterCard one, and rewrites the class of each
        // radio's next sibling so the styled labels show the matching on and off looks.
        String strScriptVisa = "javascript: document.getElementById('card_type_visa').checked = true; document.getElementById('card_type_master').checked = false; document.getElementById('card_type_visa').nextSibling.className = 'ui-first-child ui-radio-on ui-btn-active ui-btn ui-btn-corner-all ui-fullsize ui-btn-icon-left ui-btn-up-a'; document.getElementById('card_type_master').nextSibling.className = 'ui-radio-off ui-btn ui-btn-up-a ui-btn-corner-all ui-fullsize ui-btn-icon-left ui-last-child'"; // Visa
        String strScriptMasterCard = "javascript: document.getElementById('card_type_visa').checked = false; document.getElementById('card_type_master').checked = true; document.getElementById('card_type_visa').nextSibling.className = 'ui-first-child ui-radio-off ui-btn ui-btn-up-a ui-btn-corner-all ui-fullsize ui-btn-icon-left'; document.getElementById('card_type_master').nextSibling.className = 'ui-last-child ui-radio-on ui-btn-active ui-btn ui-btn-corner-all ui-fullsize ui-btn-icon-left ui-btn-up-a'"; // MasterCard


	    // Only these two card type names fill the form; any other scanned type falls through to
	    // the unsupported-card toast.
	    if ( (strCardType.equals("Visa")) || (strCardType.equals("MasterCard")) ) {
	        // evaluateJavascript exists from KitKat on; older releases run the same scripts
	        // through loadUrl with the javascript: scheme.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	            mWebView.evaluateJavascript(strScript1, null );
	            mWebView.evaluateJavascript(strScript2, null );
	            // checkWholeNumber is a function on the payment page itself, called once the
	            // number field is filled.
	            mWebView.evaluateJavascript("javascript: checkWholeNumber();", null );
		    	if ( strCardType.equals("Visa") ) {
		    		mWebView.evaluateJavascript(strScriptVisa, null );
		    	}
		    	if ( strCardType.equals("MasterCard") ) {
		    		mWebView.evaluateJavascript(strScriptMasterCard, null );
		    	}
	        } else {
	            mWebView.loadUrl(strScript1);
	            mWebView.loadUrl(strScript2);
	            mWebView.loadUrl("javascript:checkWholeNumber();");
		    	if ( strCardType.equals("Visa") ) {
		    		mWebView.loadUrl(strScriptVisa);
		    	}
		    	if ( strCardType.equals("MasterCard") ) {
		    		mWebView.loadUrl(strScriptMasterCard);
		    	}
	        }
	        
		    Toast.makeText(activity, "Scan Completed - Card details loaded.", Toast.LENGTH_SHORT).show();
	    } else {
	    	// Reached either with a scan of another card type, which shows the error, or with no
	    	// scan result, which shows the cancel message.
	    	if ( (data != null) && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT) ) {
	    		Toast.makeText(activity, "Scan Error - Only Visa and MasterCards are supported for EvvoBex.", Toast.LENGTH_LONG).show();
	    	} else {
	    		Toast.makeText(activity, "Scan was cancelled.", Toast.LENGTH_SHORT).show();
	    	}
	    }
	}

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJsString(String value) {
		// Null passes through unchanged.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; O'Neil becomes O\'Neil.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
    
	private void switchToScanCard() {
		  // MY_SCAN_REQUEST_CODE is arbitrary and is only needed if we care
		  // to distinguish between multiple camera calls.
		  startActivityForResult(newScanIntent(getActivity()), MY_SCAN_REQUEST_CODE);
	}

	/**
	 * The card.io scan intent, shared with PaymentFormActivity.
	 */
	static Intent newScanIntent(Context context) {

		  // Requiring expiry, CVV and cardholder name supplies the fields that loadScanResult
		  // injects; no postal code is asked for.
		  Intent scanIntent = new Intent(context, CardIOActivity.class);

		  // customize these values to suit your needs.
		  scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
		  scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true);
		  scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
		  scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
		  scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true); 
		  scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true);
		  scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);
		  scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true);
		  scanIntent.putExtra(CardIOActivity.EXTRA_UNBLUR_DIGITS, true);
		  return scanIntent;
	}

	/**
	 * Only a full load moves the state to LOADED; values below 100 change nothing.
	 */
	private void setLoadProgress(int progress) {
        if (progress == 100) {
            updateUIState(State.LOADED);
        }
    }

    /**
     * Invoice transactions already carry an identifier, so the page loads with it at once. Other
     * types first get one from the API, and onSwipeAPICallSucceeded loads the page when the reply
     * arrives.
     */
    private void processTransaction() {
        Utils.Log(this, "in processTransaction(), mTransaction.getIdentifierId() = " + mTransaction.getIdentifierId());
        updateUIState(State.LOADING);
        if (mTransaction.getTransactionType() == Transaction.TRANSACTION_TYPE.INVOICE) {
            Utils.Log(this, "transaction identifier already set (probably an invoice) - going directly to PP");
            loadPaymentPage(null, mTransaction.getIdentifierId(), null);
        } else {
            // Set the transaction location if applicable
            setTransactionLocationIfApplicable(mTransaction);
            
            // Logs full requests under the "RETROFIT" tag against the merchant's API URL.
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getMerchant().getApiUrl()).setLogLevel(
                    RestAdapter.LogLevel.FULL).setLog(new AndroidLog("RETROFIT")).build();
            mService = restAdapter.create(ISwipeAPI.class);
            // The result arrives as a bus event, so it is handled only while the fragment is
            // registered between onResume and onPause.
            SwipeAPIHelpers.callCreateTxnIdentifierAPI(mService, getMerchant(), mTransaction);
        }
    }

    private void loadPaymentPage(String productId, String transactionIdentifier, String currency) {
        loadPaymentPage(productId, transactionIdentifier, currency, null);
    }

    /**
     * The checkout flag is always passed as false, and null arguments are left out of the URL by
     * buildPaymentUrl.
     */
    private void loadPaymentPage(String productId, String transactionIdentifier, String currency, Integer quantity) {
        String url = buildPaymentUrl(getMerchant().getPaymentPageUrl(), productId, transactionIdentifier, currency,
                quantity, false);
        Utils.Log(this, "payment URL: " + url);

        mWebView.loadUrl(url);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // some attributes are not handled by the configration change,
        // may be the webview.., that's why the below to lines
        // simpley removing the webview from palce holder
        // else when we try to add the webview again to mWebViewPlaceHolder
        // it will be showing the illegal state expetion like
        // webview alredy childview
        if (mWebView != null) {
            // Detached here; onCreateView also removes the WebView from any old parent before
            // adding it again.
            mWebViewPlaceHolder.removeView(this.mWebView);
        }
        super.onConfigurationChanged(newConfig);
        // The error texts are read and written back unchanged.
        String errorTitle = mErrorTitleText.getText().toString();
        String errorDescription = mErrorDescriptionText.getText().toString();
        mErrorTitleText.setText(errorTitle);
        mErrorDescriptionText.setText(errorDescription);
        
        if (mTransaction != null) {
            // The title is set again from the transaction after the configuration change.
            ConfirmActivity.setTitleFromTransaction(getActivity(), mTransaction);
        }
    }
    
    @Override
    public void onPause() {
        // While unregistered, bus events are not delivered to this fragment, so API replies
        // arriving when paused are not handled.
        super.onPause();
        // Un-register BUS
        BusProvider.getInstance().unregister(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Register BUS
        BusProvider.getInstance().register(this);
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The UI state and the WebView's history share this one bundle.
        outState.putSerializable(KEY_STATE, this.mState);
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
    }
    
    /**
     * Reads the result redirect's query: "accepted" and "test-accepted" both mark the transaction
     * accepted, and any other value marks it declined.
     */
    private void processTransactionResults(Uri uri) {
        String result = uri.getQueryParameter("result");
        if (result.matches("accepted") || result.matches("test-accepted")) {
            mTransaction.setAccepted(true);
        } else {
            mTransaction.setAccepted(false);
        }
        
        String name = uri.getQueryParameter("name");
        String transaction_id = uri.getQueryParameter("transaction_id");
        String pan = uri.getQueryParameter("last_four_digits");
        
        mTransaction.setCardHolderName(name);
        mTransaction.setTransactionId(transaction_id);
        mTransaction.setPaymentMethodUsed(Transaction.PAYMENT_METHOD.PAYMENT_PAGE);

        // Last four digits may or may not exist - let's be accommodating
        if (pan != null && pan.length() >= 4) {
            // Keeps only the last four characters: "123456" stores "3456", while shorter or
            // missing values leave the field unset.
            int n = pan.length();
            mTransaction.setCcLast4Digits(pan.substring(n - 4, n));
        }
        // Hands the filled transaction to the merchant's flow controller for the next fragment;
        // the host activity must implement IPaymentFragmentHost.
        getMerchant().getPaymentFlowController().launchNextFragment(PaymentFormFragment.this, (IPaymentFragmentHost) getActivity(), mTransaction);
    }
    
    /**
     * Six fixed flags always lead the list, followed by each optional value only when it is
     * non-null, and checkout only when it is TRUE. For example, identifier "abc" with the rest
     * null adds only identifier_id=abc. Utils.urlWithParams joins the list onto the page URL.
     */
    public static String buildPaymentUrl(String paymentPageUrl, String product_id, String identifier_id,
            String currency, Integer item_quantity, Boolean checkout) {
        
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("override_redir", "true"));
        params.add(new BasicNameValuePair("use_number_format", "true"));
        params.add(new BasicNameValuePair("hide_email", "true"));
        params.add(new BasicNameValuePair("return_card_data", "true"));
        params.add(new BasicNameValuePair("hide_currency", "true"));
        params.add(new BasicNameValuePair("mobile_user_version", "swipe_android_v1"));
        
        if (product_id != null) {
            params.add(new BasicNameValuePair("product_id", product_id));
        }
        if (identifier_id != null) {
            params.add(new BasicNameValuePair("identifier_id", identifier_id));
        }
        if (currency != null) {
            params.add(new BasicNameValuePair("currency", currency));
        }
        if (item_quantity != null) {
            params.add(new BasicNameValuePair("item_quantity", item_quantity.toString()));
        }
        if (checkout != null && checkout.equals(Boolean.TRUE)) {
            params.add(new BasicNameValuePair("checkout", "true"));
        }
        return Utils.urlWithParams(paymentPageUrl, params);
    }
    
    /**
     * Calls from updateUIState and the API handlers change nothing on screen; mProgressSpinner is
     * hidden only by onPageFinished.
     */
    private void showLoadingSpinner(boolean visible) {
        // Loading spinner display is disabled
    }
    
    @Subscribe
    public void onSwipeAPICallSucceeded(SwipeAPICallSucceeded event) {
        // The bus delivers every successful API call to every registered subscriber, so only
        // replies from the identifier or cart endpoints are handled here.
        String requestUrl = event.response.getUrl();
        if (requestUrl.contains("/createTransactionIdentifier.php") || requestUrl.contains("/createCart.php")) {
            mAPICallInProgress = false;
            showLoadingSpinner(false);
            Utils.ToastMakeText(getActivity(), "calculate charge success");
            
            SwipeResponse<Map<String, Object>> swipeResponse = event.swipeResponse;
            // Needs both a 200 code and data; otherwise the server's message goes into the error
            // panel.
            if (swipeResponse.response_code == 200 && swipeResponse.data != null) {
                // Copies the identifier data into the transaction before the page URL is built
                // from getIdentifierId.
                SwipeAPIHelpers.setTransactionIdentifierData(swipeResponse.data, mTransaction);
                loadPaymentPage(null, mTransaction.getIdentifierId(), null);
            } else {
                updateErrorMessage(getString(R.string.paymentformactivity_generic_error_title),
                        swipeResponse.message);
                updateUIState(State.ERROR);
            }
        }
    }

    @Subscribe
    public void onSwipeAPICallFailed(SwipeAPICallFailed event) {
        // A failure event from any endpoint switches to the error panel, with the event's string
        // form as the description.
        mAPICallInProgress = false;
        showLoadingSpinner(false);
        updateErrorMessage(getString(R.string.paymentformactivity_generic_error_title), event.toString());
        updateUIState(State.ERROR);
    }
    
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("MyWebViewClient", "in shouldOverrideUrlLoading(), got url = " + url);
            boolean result = false;
            
            if (!url.contains(PROCESSING_PHP)) { // ignore the processing php url
                Uri uri = Uri.parse(url);
                String lastPart = uri.getLastPathSegment();
                
                // matches tests the whole last path segment, not a substring of it.
                if (lastPart != null && lastPart.matches("result.php")) {
                    processTransactionResults(uri);
                    result = true;
                }
            }
            return result;
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The load failure is shown both as a toast and in the error panel.
            Utils.ToastMakeText(PaymentFormFragment.this.getActivity(), getString(
                    R.string.paymentformactivity_couldn_t_load_payment_page, description));
            updateErrorMessage(getString(R.string.paymentformactivity_generic_error_title),
                    getString(R.string.paymentformactivity_couldn_t_load_payment_page, description));
            updateUIState(State.ERROR);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Utils.Log(this, "onPageStarted() with url " + url);
            // On API 13 and older, the result page is also caught here when it starts loading.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Uri uri = Uri.parse(url);
                String lastPart = uri.getLastPathSegment();
                if (lastPart != null && lastPart.matches("result.php")) {
                    processTransactionResults(uri);
                }
            }
        }
        
        /**
         * Stops loading the page on an SSL error and shows the error to the user.
         */
        @SuppressLint("InlinedApi")
		@Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Cancelling keeps the page on the failing connection from loading, so the user sees
            // only the error panel.
            handler.cancel();
            String message = "SSL Certificate error.";
            // Maps the primary error to a message; codes not listed keep the generic one.
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
                case SslError.SSL_DATE_INVALID:
                    message = "The certificate date is invalid.";
                    break;
                case SslError.SSL_INVALID:
                    message = "The certificate is invalid.";
                    break;
            }
            updateErrorMessage("SSL Certificate Error", message);
            updateUIState(State.ERROR);
        }
    }
    
    /**
     * An enum, so it can be stored with putSerializable.
     */
    private enum State {
        LOADING, LOADED, ERROR
    }

}
