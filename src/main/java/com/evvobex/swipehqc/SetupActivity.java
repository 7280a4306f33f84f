/*
 * Collects a four-digit PIN from four single-digit fields and uses it to encrypt the current
 * merchant's ID and API key, then stores the result in the local database. Each field's PinWatcher
 * moves focus forward as digits arrive and calls notifyPin, which starts an EncryptionTask only
 * once all four fields hold text. The task encrypts off the UI thread, then on the UI thread saves
 * the ciphertext, salt and IV through stashCredentials. On success it marks the PIN as validated
 * in SwipeAppSecurity.appState and returns to MainActivity. The progress dialog in mLoadingDialog
 * is shared by the task and onPause, and each of them may dismiss it.
 */
package com.evvobex.swipehqc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.telrevik.swipehqc.R;
import com.evvobex.common.SwipeSecurity;
import com.evvobex.common.SwipeSecurity.EncryptionError;
import com.evvobex.common.SwipeSecurity.EncryptionResults;
import com.evvobex.common.Utils;
import com.evvobex.model.Merchant;
import com.evvobex.sqlite.DatasourceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets the user set up a PIN.
 */
public class SetupActivity extends SwipeSecureActivityBase {
    public static final String TAG = "SetupActivity";

    /**
     * Created in EncryptionTask.onPreExecute and dismissed when the task finishes or the activity
     * pauses; it stays null until the first task starts, which is why every dismiss checks for
     * null.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Application-wide merchant whose ID and API key are read when the PIN is complete and handed
     * to the encryption task.
     */
    private Merchant merchant;

    /**
     * Each field holds one digit; their texts joined in order 1 to 4 form the PIN.
     */
    private EditText setupPin1Txt;
    private EditText setupPin2Txt;
    private EditText setupPin3Txt;
    private EditText setupPin4Txt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final MyApplication app = (MyApplication) this.getApplicationContext();
        merchant = app.getMerchant();

        setContentView(R.layout.setup);

        // play our transition animation so the user knows what happened
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);

        // remove android status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.setupactivity_title);
        Utils.setLogoAsActionBarIcon(this, actionBar);

        // four single-digit PIN fields
        setupPin1Txt = (EditText) findViewById(R.id.setupPin1Txt);
        setupPin2Txt = (EditText) findViewById(R.id.setupPin2Txt);
        setupPin3Txt = (EditText) findViewById(R.id.setupPin3Txt);
        setupPin4Txt = (EditText) findViewById(R.id.setupPin4Txt);

        // The set only serves to give every field the same input type, masking and watcher, so its
        // iteration order does not matter: each PinWatcher keeps its own field.
        Set<EditText> pinDigits = new HashSet<EditText>(4);
        pinDigits.add(setupPin1Txt);
        pinDigits.add(setupPin2Txt);
        pinDigits.add(setupPin3Txt);
        pinDigits.add(setupPin4Txt);

        for (EditText pinDigit : pinDigits) {
            pinDigit.setInputType(InputType.TYPE_CLASS_NUMBER);
            pinDigit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // One watcher per field lets afterTextChanged tell which field changed by comparing
            // against its stored EditText.
            pinDigit.addTextChangedListener(new PinWatcher(pinDigit));
        }

        /* Set the cursor to be focused on the first text field and immediately bring up the
         * numpad.  Delay is required so Android isn't confused by asking it to immediately
         * shift focus after just transitioning into the activity.
         */
        setupPin1Txt.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager)
                        SetupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(setupPin1Txt, 0);
            }
        }, 200);
    }

    /**
     * Watches a single PIN field and advances focus to the following field once that field holds
     * text.
     */
    private class PinWatcher implements TextWatcher {
        private EditText mEditText;

        public PinWatcher(EditText src) {
            mEditText = src;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Move focus to the next digit field once a digit is entered.
            if (!s.toString().equals("")) {
                // Clearing the next field fires that field's own watcher with empty text, which
                // the empty check skips, so focus moves only one step. For example, typing 7 into
                // field 1 focuses and empties field 2. Typing into field 4 moves no focus and only
                // reaches notifyPin.
                if (mEditText.equals(setupPin1Txt)) {
                    setupPin2Txt.requestFocus();
                    setupPin2Txt.setText("");
                } else if (mEditText.equals(setupPin2Txt)) {
                    setupPin3Txt.requestFocus();
                    setupPin3Txt.setText("");
                } else if (mEditText.equals(setupPin3Txt)) {
                    setupPin4Txt.requestFocus();
                    setupPin4Txt.setText("");
                }
                // A digit typed into field 1, 2 or 3 empties the field after it, so notifyPin
                // finds all four filled only after field 4 receives a digit.
                notifyPin();
            }
        }
    }

    /**
     * Once all four digits are entered, encrypts the credentials with the PIN.
     */
    private void notifyPin() {
        if (setupPin1Txt.getText().toString().length() > 0
                && setupPin2Txt.getText().toString().length() > 0
                && setupPin3Txt.getText().toString().length() > 0
                && setupPin4Txt.getText().toString().length() > 0) {
            // Joined in field order, so fields holding 4, 0, 9 and 1 give the PIN "4091".
            String pin = setupPin1Txt.getText().toString()
                        + setupPin2Txt.getText().toString()
                        + setupPin3Txt.getText().toString()
                        + setupPin4Txt.getText().toString();
            String merchantId = merchant.getMerchantId();
            String apiKey = merchant.getApikey();
            // The three values travel as one varargs array in the fixed order PIN, merchant ID,
            // API key, and doInBackground unpacks them by that index.
            new EncryptionTask().execute(new String[] { pin, merchantId, apiKey });
        }
    }

    /**
     * Encrypts the merchant ID and API key with the specified PIN.
     */
    private class EncryptionTask extends AsyncTask<String, Void, EncryptionResults> {
        /**
         * Set in doInBackground when encryption throws, then read in onPostExecute to report why
         * the result is null.
         */
        EncryptionError mSavedError;

        @Override
        protected EncryptionResults doInBackground(String... pinAndCreds) {
            // States the expected three-element order; it is checked only when assertions are
            // enabled.
            assert (pinAndCreds.length == 3);
            String pin = pinAndCreds[0];
            String merchantId = pinAndCreds[1];
            String apiKey = pinAndCreds[2];
            EncryptionResults result = null;

            try {
                result = SwipeSecurity.encrypt(pin, merchantId, apiKey);
            } catch (EncryptionError e) {
                // The error is kept rather than rethrown because doInBackground cannot hand an
                // exception to the UI thread; the null result returned below signals the failure.
                mSavedError = e;
            }

            return result;

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the indeterminate dialog is up for
            // the whole encryption.
            mLoadingDialog = ProgressDialog.show(SetupActivity.this, "",
                    "Setting up new PIN...", true);
            mLoadingDialog.show();
        }

        @Override
        protected void onPostExecute(EncryptionResults result) {
            // A null result without a saved error shows no message. In both cases the dialog is
            // dismissed and the activity stays open.
            if (result == null) {
                if (mSavedError != null) {
                    Utils.ToastMakeText(SetupActivity.this,
                            SetupActivity.this.getString(R.string.setupactivity_error,
                                    mSavedError));
                    mSavedError.printStackTrace();
                }

                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            } else {
                // Saving happens here on the UI thread, after the background encryption has
                // finished.
                boolean storeResult = stashCredentials(result);
                if (storeResult) {
                    // success
                    SwipeAppSecurity.appState = SwipeAppSecurity.APP_STATE_PIN_VALIDATED;
                    // The state is marked validated first, so checkSecurity does not lock the app
                    // when MainActivity resumes with credentials present. CLEAR_TOP removes
                    // activities above an existing MainActivity.
                    Intent menu = new Intent(SetupActivity.this, MainActivity.class);
                    menu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(menu);
                    finish();

                    // The dialog is dismissed after finish(); onPause also dismisses it if it is
                    // still showing.
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                } else {
                    Utils.ToastMakeText(SetupActivity.this,
                            "Error: failed to store encrypted credentials in database");
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
        }
    };

    /**
     * Returns true only if open and storeCredentials both complete without throwing; any exception
     * is printed and yields false. A failure while closing is printed as well but leaves the
     * result unchanged.
     */
    private boolean stashCredentials(EncryptionResults result) {
        boolean success = false;

        // store the resulting data in sqlite for later use when decrypting the credentials
        DatasourceManager datasource = new DatasourceManager(this);
        try {
            datasource.open();
            datasource.storeCredentials(result.encryptedCredentials,
                    result.salt,
                    result.iv);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (datasource != null) {
                    datasource.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return success;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar home button just closes this screen; every item, handled or not,
            // reports true.
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismissing here keeps the progress dialog from outliving the activity, for example when
        // the success path calls finish().
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        // play our transition animation so the user knows what happened
        overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so analytics records the span during which this
        // screen is visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);

        // play transition animation to provide a visual cue that the user just did
        // something significant.
        overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
    }
}
