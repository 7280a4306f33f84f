/*
 * Shows the login screen only when no encrypted credentials are stored; otherwise it sends the
 * merchant straight to PIN validation. A valid login SHA-256-hashes the password and posts it with
 * the trimmed email to the login endpoint of the region chosen in the country spinner, through
 * SwipeAPIFragment. SwipeAPIFragment reports back via onSuccess, onError and onComplete. A
 * successful response fills the shared application Merchant, stores its default and available
 * currencies, and moves on to the setup screen; a JSON failure at any step clears all merchant
 * data. The loading dialog follows the in-flight "/login.php" call: it is shown again on
 * recreation while that call runs, and dismissed on pause or completion.
 */
package com.evvobex.swipehqc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.telrevik.swipehqc.R;
import com.evvobex.adapter.RegionSpinnerAdapter;
import com.evvobex.common.QuickAction;
import com.evvobex.common.RootCheck;
import com.evvobex.common.Utils;
import com.evvobex.connection.SwipeAPIFragment;
import com.evvobex.model.Currency;
import com.evvobex.model.Merchant;
import com.evvobex.model.SwipeRegion;
import com.evvobex.sqlite.DatasourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SwipeSecureFragmentActivityBase implements View.OnClickListener, SwipeAPIFragment.SwipeAPIFragmentListener {

    /**
     * Shared Merchant taken from MyApplication; only assigned on the login path, so it stays null
     * when onCreate redirects to PIN validation. handleLoginResults and
     * handleFetchCurrenciesResults write the server data into it.
     */
    private Merchant merchant;
    /**
     * Holds only the most recent popup; each call to showMessageInfo or forgotPasswordClicked
     * replaces it with a new QuickAction.
     */
    private QuickAction quickAction;

    private AutoCompleteTextView mLoginUserTxt;
    private EditText mLoginPasswordTxt;
    private View mLoginButton;
    private View mForgotPasswordButton;
    private View mSignupButton;
    /**
     * Null until the first dialog is shown; callLoginAPI, onComplete and onPause check for null
     * before dismissing it.
     */
    private ProgressDialog mLoadingDialog;
    private Spinner mCountrySpinner;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utils.isDebugBuild()) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setAppOptOut(true);
        } else {
            Crashlytics.start(this);
        }

        DatasourceManager datasourceManager = new DatasourceManager(this);
        datasourceManager.open();
        boolean pinAlreadySetup = false;
        // A non-null credentials record means a PIN has already been set up, so the database is
        // closed again before deciding where to go.
        if (datasourceManager.fetchEncryptedCredentials() != null) {
            pinAlreadySetup = true;
        }
        datasourceManager.close();

        if (pinAlreadySetup) {
            // The merchant has already logged in before, transfer to PIN validation screen.
            Intent pinValidationIntent = new Intent(this, PinValidatorActivity.class);
            startActivity(pinValidationIntent);
            // Finishing removes this activity from the back stack, so none of the login UI below
            // is built.
            finish();
        } else {
            // The theme must be applied before setContentView inflates the layout, or the inflated
            // views would not pick it up.
            if (getResources().getBoolean(R.bool.use_paycom_theme_on_login)) {
                setTheme(R.style.Theme_Swipe_Paycom);
            }

            final MyApplication app = (MyApplication) getApplicationContext();
            merchant = app.getMerchant();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Utils.hideActionBarOnAllVersions(this);
            SwipeAppSecurity.appState = "LOGGEDOUT";
            setContentView(R.layout.login);
            // Don't force the keyboard open:
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // These views must be looked up before initEmailSuggestions and initCountrySpinner
            // run, because both set adapters on them.
            mLoginUserTxt = (AutoCompleteTextView) findViewById(R.id.loginUserTxt);
            mLoginPasswordTxt = (EditText) findViewById(R.id.loginPasswordTxt);
            mCountrySpinner = (Spinner) findViewById(R.id.countrySpinner);
            mLoginButton = findViewById(R.id.loginBtn);
            mForgotPasswordButton = findViewById(R.id.loginForgotPassBtn);
            mSignupButton = findViewById(R.id.loginSignupBtn);

            initEmailSuggestions();
            initCountrySpinner();

            TextView versionTxt = (TextView) findViewById(R.id.loginVersionTxt);
            versionTxt.setText(getString(R.string.loginactivity_version, Utils.getAppVersion(this)));

            // Animation stuff:
            overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);

            // On a rooted device the inputs and login button are disabled and no click listeners
            // are attached, so onClick never runs. Exit is the only available action.
            if (RootCheck.isDeviceRooted()) {
                View rootWarningView = findViewById(R.id.rootWarningLayout);
                rootWarningView.setVisibility(View.VISIBLE);
                mLoginButton.setEnabled(false);
                mLoginUserTxt.setEnabled(false);
                mLoginPasswordTxt.setEnabled(false);
                mCountrySpinner.setEnabled(false);
                Button exitButton = (Button) findViewById(R.id.exitButton);
                exitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoginActivity.this.finish();
                    }
                });
            } else {
                if (savedInstanceState == null && Utils.isDebugBuild()) {
                }

                mLoginButton.setOnClickListener(this);
                mForgotPasswordButton.setOnClickListener(this);
                mSignupButton.setOnClickListener(this);

                // If the activity is recreated, for example on rotation, while a login call is
                // still running, the dialog is shown again so it can be dismissed by onComplete.
                if (SwipeAPIFragment.isRunning(this, "/login.php")) {
                    showLoadingDialog();
                }
            }
            Utils.Log(this, "end of login oncreate(), merchant = " + merchant);
        }
    }

    /**
     * Offers device account names that look like email addresses as autocomplete suggestions. The
     * HashSet removes duplicates, so the list order is unspecified.
     */
    private void initEmailSuggestions() {
        Account[] accounts = AccountManager.get(this).getAccounts();
        final Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }
        List<String> emails = new ArrayList<String>(emailSet);
        mLoginUserTxt.setAdapter(new ArrayAdapter<String>(this, R.layout.login_email_dropdown_item, emails));
    }

    /**
     * Selects the region matching the device locale's country, otherwise New Zealand. For example,
     * with locale country "US" and no "US" region, spinnerSelection stays -1 and becomes nzIndex.
     * If several regions match, the last one wins. If there is no NZ entry, -1 is passed on
     * unchanged. matches() treats the code as a regex, which amounts to equality for plain
     * two-letter codes.
     */
    private void initCountrySpinner() {
        RegionSpinnerAdapter adapter = new RegionSpinnerAdapter(this);
        Locale userLocale = Locale.getDefault();
        int nzIndex = -1;
        int spinnerSelection = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            SwipeRegion country = (SwipeRegion) adapter.getItem(i);
            if (country.getCountryCode().matches("NZ")) {
                nzIndex = i;
            }
            if (country.getCountryCode().matches(userLocale.getCountry())) {
                spinnerSelection = i;
            }
        }
        if (spinnerSelection == -1) {
            Utils.Log(this, "user's preferred locale " + userLocale.getCountry() + " is not a swipe region, falling back to NZ");
            spinnerSelection = nzIndex;
        }
        mCountrySpinner.setAdapter(adapter);
        mCountrySpinner.setSelection(spinnerSelection);
    }

    /**
     * Assumes the selected spinner item is a SwipeRegion. It is read both when building the login
     * URL and again when the response is stored.
     */
    private String getCountryCode() {
        SwipeRegion region = (SwipeRegion)mCountrySpinner.getSelectedItem();
        return region.getCountryCode();
    }

    @Override
    public void onClick(View view) {
        // Only the login, forgot-password and sign-up buttons register this listener, and they
        // only do so on non-rooted devices.
        switch (view.getId()) {
            case R.id.loginBtn:
                loginClicked();
                break;
            case R.id.loginForgotPassBtn:
                forgotPasswordClicked();
                break;
            case R.id.loginSignupBtn:
                signUpClicked();
                break;
            default:
                Utils.Log(this, "Warning: unknown view id received in onClick() = " + view.getId());
        }
    }

    /**
     * Checks email, then password, then connectivity, and stops at the first failure with a
     * message. Any exception thrown here, including from the API call, is swallowed silently.
     */
    private void loginClicked() {
        try {
            String email = mLoginUserTxt.getText().toString();
            String password = mLoginPasswordTxt.getText().toString();

            if (Utils.isEmptyString(email)) {
                // ERROR - show user information:
                mLoginUserTxt.requestFocus();
                // findFocus after requestFocus returns the focused field, so the popup is anchored
                // to the field that is empty.
                showMessageInfo(mLoginUserTxt.findFocus(),
                        getString(R.string.loginactivity_field_is_required, getString(R.string.loginactivity_email)),
                        Color.RED);
            } else if (Utils.isEmptyString(password)) {
                // ERROR - show user information:
                mLoginPasswordTxt.requestFocus();
                showMessageInfo(mLoginPasswordTxt.findFocus(),
                        getString(R.string.loginactivity_field_is_required, getString(R.string.loginactivity_password)),
                        Color.RED);
            } else if (!Utils.isInternetConnectionAvailable(this)) {
                Utils.ToastMakeText(this, R.string.nointernetconnection);
            } else {
                callLoginAPI(email, password);
            }

        } catch (Exception e) {
            // ERROR - Do nothing.
        }
    }

    /**
     * Repeats the connectivity check so it holds on its own. The password is never sent in plain
     * text, only its SHA-256 hash.
     */
    private void callLoginAPI(String email, String password) {
        Utils.Log(this, "callLoginAPI");

        // If no internet, show no internet message and exit - don't bother trying:
        if (!Utils.isInternetConnectionAvailable(this)) {
            Utils.ToastMakeText(this, R.string.nointernetconnection);
            return;
        }

        String hashedPassword = Utils.sha256(password);
        String baseUrl = SwipeRegion.getSwipeUrlForCountryCode(getCountryCode());
        // The endpoint path is also the key that onCreate passes to SwipeAPIFragment.isRunning, so
        // the two must stay identical.
        String loginUrl = baseUrl + "/login.php";

        // Format fields correctly - remove trailing spaces:
        String rawEmail = email.trim();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", rawEmail);
        params.put("password", hashedPassword);

        // Returns whether a call was queued. When it returns false, no new dialog is shown and the
        // one tied to the running call is left alone.
        boolean callAdded = SwipeAPIFragment.callAPI(this, loginUrl, params, true);
        if (callAdded) {
            // Dismiss existing dialog if still present:
            if (mLoadingDialog != null) {
                // Dismissing first keeps only one dialog on screen, because showLoadingDialog
                // overwrites the field reference.
                mLoadingDialog.dismiss();
            }
            showLoadingDialog();
        } else {
            Utils.Log(this, "Error: callAPI() failed, probably called with task fragment for same API already running");
        }
    }

    /**
     * Creates an indeterminate progress dialog with an empty title and stores it, replacing any
     * previous reference.
     */
    private void showLoadingDialog() {
        // Show loading dialog:
        mLoadingDialog = ProgressDialog.show(this, "", getString(R.string.loginactivity_validating_account), true);
    }

    private void signUpClicked() {
        // WebActivity receives the title and URL through these extra keys.
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("com.telrevik.extra.EXTRA_TITLE", getString(R.string.registrationactivity_title));
        intent.putExtra("com.telrevik.extra.EXTRA_URL", getString(R.string.url_registrationpage));
        startActivity(intent);
    }

    private void forgotPasswordClicked() {
        // Anchors a forgot-password popup to its button. The dismiss listener does nothing.
        quickAction = new QuickAction(this, 1);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_forgotpassword, null);
        quickAction.addView(view);
        quickAction.show(mForgotPasswordButton);
        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from staying attached to a window that may be
        // destroyed. onCreate shows it again if the call is still running.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        // Animation stuff:
        overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so analytics sees matching start and stop events.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);

        // Animation stuff:
        overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
    }

    private static JSONObject buildFakeLoginData(String merchantID, String mcAPIKey) {
        JSONObject loginJSON = new JSONObject();
        try {
            loginJSON.put("merchant_id", merchantID);
            loginJSON.put("mc_apikey", mcAPIKey);
            loginJSON.put(Merchant.SYSTEM_DEFAULT_CURRENCY, "NZD");
            JSONObject currenciesJSON = new JSONObject();
            currenciesJSON.put("0", "NZD");
            loginJSON.put("currencies", currenciesJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loginJSON;
    }

    @Override
    public void onComplete(String tag) {
        // Dismisses the loading dialog and ignores the tag. onError only shows a toast, so closing
        // the dialog is left to this callback.
        Utils.Log(this, "onComplete called");
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void onError(String tag, int responseCode, String errorMessage) {
        // The server's error message is shown to the user unchanged.
        Utils.Log(this, "onError called with message " + errorMessage);
        // TODO: distinguish between internet errors, invalid login error, etc?
        Utils.ToastMakeText(this, errorMessage);
    }

    @Override
    public void onSuccess(String tag, JSONObject data) {
        // The tag is ignored because the only call this activity starts is the login call.
        handleLoginResults(data);
    }

    /**
     * Builds a popup with coloured text anchored to the given view, replacing any earlier
     * quickAction.
     */
    private void showMessageInfo(View parent, String message, int color) {
        quickAction = new QuickAction(this, 1);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_message, null);

        TextView messageInfoTxt = (TextView) view.findViewById(R.id.messageInfoTxt);
        messageInfoTxt.setText(message);
        messageInfoTxt.setTextColor(color);
        quickAction.addView(view);
        quickAction.show(parent);
        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * merchant_id and mc_apikey are required: getString throws JSONException when either is
     * missing, which aborts the login. Every other merchant field is optional and only logged when
     * absent.
     */
    private void handleLoginResults(JSONObject retvalObj) {
        try {
            merchant.setMerchantId(retvalObj.getString("merchant_id"));
            merchant.setApikey(retvalObj.getString("mc_apikey"));
            Map<String, String> stringFields = new HashMap<String, String>();
            for (String field : Merchant.ALL_MERCHANT_FIELDS) {
                if (retvalObj.has(field)) {
                    stringFields.put(field, retvalObj.getString(field));
                } else {
                    Utils.Log(this, "WARNING: merchant data is missing field " + field);
                }
            }
            // The region is read from the spinner when the response arrives and stored alongside
            // the server fields.
            stringFields.put(Merchant.MERCHANT_REGION, getCountryCode());
            DatasourceManager db = new DatasourceManager(this);
            db.open();
            merchant.updateFromMap(stringFields, db);
            db.close();
            // Currency handling runs only after the merchant fields have been saved.
            handleFetchCurrenciesResults(retvalObj);
        } catch (JSONException jse) {
            // Clearing all merchant data discards the ID and API key already set above, so a
            // half-finished login leaves nothing behind.
            Utils.ToastMakeText(this, getString(R.string.loginactivity_login_error, jse.getMessage()));
            // Ensure we have no residual data lying around:
            PinValidatorActivity.clearAllMerchantData(this);
        }
    }

    /**
     * Works in two stages. The default currency is required, and without it the merchant data is
     * cleared and the method returns. The currencies object then sets the available list and leads
     * to setup.
     */
    private void handleFetchCurrenciesResults(JSONObject retvalObj) {
        Utils.Log(this, "handleFetchCurrenciesResults() called with data = " + retvalObj.toString());

        try {
            String defaultCurrencyCode = retvalObj.getString(Merchant.SYSTEM_DEFAULT_CURRENCY);
            DatasourceManager db = new DatasourceManager(this);
            db.open();
            merchant.setSystemDefaultCurrency(defaultCurrencyCode, db);
            db.close();
        } catch (JSONException e2) {
            e2.printStackTrace();
            Utils.ToastMakeText(this, R.string.loginactivity_error_fetching_default_currency_for_merchant_region);
            // Ensure we have no residual data lying around:
            PinValidatorActivity.clearAllMerchantData(this);
            return;
        }

        try {
            // Expects an object such as {"0":"NZD","1":"AUD"}, whose values become ["NZD","AUD"]
            // in key-iteration order. A value that cannot be read as a string is skipped rather
            // than failing the whole list.
            JSONObject currenciesJSON = retvalObj.getJSONObject("currencies");
            ArrayList<String> currencyCodes = new ArrayList<String>();
            Iterator<?> keys = currenciesJSON.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                try {
                    currencyCodes.add(currenciesJSON.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Continue trying to get valid currency names.
                }
            }

            List<Currency> currencies = Currency.getCurrencies(currencyCodes);
            Utils.Log(this, "corresponding currency objects = " + currencies.toString());
            // The available currencies are only written when at least one code maps to a Currency.
            // Otherwise nothing is stored, yet setup still proceeds.
            if (currencies.size() > 0) {
                DatasourceManager db = new DatasourceManager(this);
                db.open();
                merchant.setAvailableCurrencies(currencies, db);
                db.close();
            }
            // Default settings are initialised before SetupActivity starts, and finish() removes
            // the login screen from the back stack.
            MenuActivity.initDefaultSettings(this, merchant);
            Utils.Log(this, "about to start setup activity, sys default currency now = " + merchant.getSystemDefaultCurrency());
            // Move to initial setup screen:
            Intent setupActivity = new Intent(this, SetupActivity.class);
            startActivity(setupActivity);
            finish();
        } catch (JSONException e1) {
            // A missing or non-object "currencies" value lands here. The default currency saved in
            // the first stage is wiped along with everything else.
            Utils.ToastMakeText(this, getString(R.string.loginactivity_error_fetching_merchants_available_currencies, e1.getMessage()));
            e1.printStackTrace();
            // Ensure we have no residual data lying around:
            PinValidatorActivity.clearAllMerchantData(this);
        }
    }
}
