package com.evvobex.swipehqc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.connection.SwipeAPIFragment;
import com.evvobex.connection.SwipeAPIHelpers;
import com.evvobex.model.Transaction;

import org.json.JSONObject;

/**
 * Activity twin of PaymentFormFragment: gets the transaction identifier (createTransactionIdentifier,
 * or createCart for a cart), shows the hosted payment page, and on result.php fills in the result
 * and hands the transaction to the merchant's payment flow controller.
 */
public class PaymentFormActivity extends BaseActivity implements SwipeAPIFragment.SwipeAPIFragmentListener {

    private static final String PROCESSING_PHP = "processing.php";

    private Transaction mTransaction;
    private View mProgressSpinner;
    private View mErrorMessagesContainer;
    private TextView mErrorTitleText;
    private TextView mErrorDescriptionText;
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setProcessingTransaction(true);

        mTransaction = (Transaction) getIntent().getExtras().getSerializable("com.telrevik.extra.TRANSACTION");

        initUI();
        processTransaction();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initUI() {
        super.initUI();
        setContentView(R.layout.payment_form);
        ConfirmActivity.setTitleFromTransaction(this, mTransaction);

        mProgressSpinner = findViewById(R.id.progressBar);
        mErrorMessagesContainer = findViewById(R.id.statusContainer);
        mErrorTitleText = (TextView) findViewById(R.id.statusTitleText);
        mErrorDescriptionText = (TextView) findViewById(R.id.statusDescriptionText);
        ((TextView) findViewById(R.id.tvPaymentNote)).setText(R.string.paymentformactivity_payment_notice);

        Button retryButton = (Button) findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processTransaction();
            }
        });
        Button scanButton = (Button) findViewById(R.id.btnScanCard);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToScanCard();
            }
        });

        mWebView = new WebView(this);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new PaymentPageClient());
        ((RelativeLayout) findViewById(R.id.webViewPlaceHolder)).addView(mWebView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_payment_form_activity, menu);
        // item id 0 is the scan action, as in PaymentFormFragment
        menu.add(Menu.NONE, 0, Menu.NONE, "Scan Card");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0:
            switchToScanCard();
            break;
        case R.id.action_help:
            Utils.launchHelp(this);
            break;
        case android.R.id.home:
            confirmExit();
            break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    private void switchToScanCard() {
        startActivityForResult(PaymentFormFragment.newScanIntent(this), PaymentFormFragment.MY_SCAN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PaymentFormFragment.MY_SCAN_REQUEST_CODE) {
            PaymentFormFragment.loadScanResult(this, mWebView, data);
        }
    }

    private void processTransaction() {
        showError(null, null);
        // Invoices already carry an identifier, so the page loads at once.
        if (mTransaction.getTransactionType() == Transaction.TRANSACTION_TYPE.INVOICE) {
            loadPaymentPage();
        } else {
            setTransactionLocationIfApplicable(mTransaction);
            if (!SwipeAPIHelpers.callCreateTxnIdentifierAPI(this, mTransaction)) {
                showError(getString(R.string.paymentformactivity_generic_error_title), getString(R.string.nointernetconnection));
            }
        }
    }

    private void loadPaymentPage() {
        String url = PaymentFormFragment.buildPaymentUrl(getMerchant().getPaymentPageUrl(), null,
                mTransaction.getIdentifierId(), null, null, false);
        Utils.Log(this, "payment URL: " + url);
        mWebView.loadUrl(url);
    }

    /**
     * A null title hides the error view and shows the spinner.
     */
    private void showError(String title, String description) {
        mErrorTitleText.setText(title);
        mErrorDescriptionText.setText(description);
        mErrorMessagesContainer.setVisibility(title == null ? View.GONE : View.VISIBLE);
        mProgressSpinner.setVisibility(title == null ? View.VISIBLE : View.GONE);
    }

    private void processTransactionResults(Uri uri) {
        String result = uri.getQueryParameter("result");
        mTransaction.setAccepted("accepted".equals(result) || "test-accepted".equals(result));
        mTransaction.setCardHolderName(uri.getQueryParameter("name"));
        mTransaction.setTransactionId(uri.getQueryParameter("transaction_id"));
        mTransaction.setPaymentMethodUsed(Transaction.PAYMENT_METHOD.PAYMENT_PAGE);

        String pan = uri.getQueryParameter("last_four_digits");
        if (pan != null && pan.length() >= 4) {
            mTransaction.setCcLast4Digits(pan.substring(pan.length() - 4));
        }
        getMerchant().getPaymentFlowController().launchNextActivity(this, mTransaction);
    }

    @Override
    public void onComplete(String tag) {
    }

    @Override
    public void onError(String tag, int responseCode, String errorMessage) {
        showError(getString(R.string.paymentformactivity_generic_error_title), errorMessage);
    }

    @Override
    public void onSuccess(String tag, JSONObject data) {
        SwipeAPIHelpers.setTransactionIdentifierData(data, mTransaction);
        loadPaymentPage();
    }

    /**
     * Catches the navigation to result.php, so the transaction is finished in the app.
     */
    private class PaymentPageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (!url.contains(PROCESSING_PHP) && "result.php".equals(uri.getLastPathSegment())) {
                processTransactionResults(uri);
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressSpinner.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showError(getString(R.string.paymentformactivity_generic_error_title),
                    getString(R.string.paymentformactivity_couldn_t_load_payment_page, description));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
            showError("SSL Certificate Error", "The payment page's certificate is not valid.");
        }
    }
}
