/*
 * Locks the app behind a four-digit PIN. Each digit is typed into its own box, and focus moves
 * between the boxes as digits are entered or deleted. Once all four boxes are filled, the PIN is
 * used to decrypt credentials stored in the database; this runs on a background task. On success
 * the merchant id and API key go into the application's Merchant and the main screen opens. Failed
 * attempts are counted in memory, in saved instance state and in default preferences; the fourth
 * failure signs the user out and wipes stored merchant data.
 */
package com.evvobex.swipehqc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.telrevik.swipehqc.R;
import com.evvobex.common.SwipeSecurity;
import com.evvobex.common.SwipeSecurity.DecryptionError;
import com.evvobex.common.SwipeSecurity.DecryptionResults;
import com.evvobex.common.SwipeSecurity.EncryptionResults;
import com.evvobex.common.Utils;
import com.evvobex.model.Merchant;
import com.evvobex.model.ProductManager;
import com.evvobex.sqlite.DatasourceManager;

import java.util.HashSet;
import java.util.Set;

public class PinValidatorActivity extends SwipeSecureActivityBase {

    /**
     * The fourth failure signs out: onPostExecute checks the count plus one against this value
     * before incrementing.
     */
    private static final int MAX_FAILED_ATTEMPTS = 4;
    // The number of failed attempts before we should start delaying the results of the attempt

    private static final int FAILED_ATTEMPT_DELAY_THRESHOLD = 2;
    /**
     * Used as the key for both the saved-instance Bundle and the default SharedPreferences entry.
     */
    private static final String KEY_FAILED_ATTEMPTS = "mFailedAttempts";

    /**
     * Holds the number of failed PIN attempts so far. It is loaded in onCreate as the larger of
     * the saved-state value and the preference value. incrementFailedAttempts and
     * resetFailedAttempts write it back to preferences.
     */
    private Integer mFailedAttempts = 0;

    private EditText pinvalidatorPin1Txt;
	private EditText pinvalidatorPin2Txt;
	private EditText pinvalidatorPin3Txt;
	private EditText pinvalidatorPin4Txt;
	
	public static final String TAG = "PinValidatorActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Utils.Log(this.getClass().toString(), "onCreate");
	    setContentView(R.layout.pinvalidator);
	    overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				      WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
        ab.setHomeButtonEnabled(false);
	    ab.setDisplayShowTitleEnabled(true);
	    ab.setTitle(R.string.pinvalidatoractivity_title);
        Utils.setLogoAsActionBarIcon(this, ab);

	    pinvalidatorPin1Txt = (EditText) findViewById(R.id.pinvalidatorPin1Txt);
		pinvalidatorPin2Txt = (EditText) findViewById(R.id.pinvalidatorPin2Txt);
		pinvalidatorPin3Txt = (EditText) findViewById(R.id.pinvalidatorPin3Txt);
		pinvalidatorPin4Txt = (EditText) findViewById(R.id.pinvalidatorPin4Txt);

        Set<EditText> pinDigits = new HashSet<EditText>(4);
        pinDigits.add(pinvalidatorPin1Txt);
        pinDigits.add(pinvalidatorPin2Txt);
        pinDigits.add(pinvalidatorPin3Txt);
        pinDigits.add(pinvalidatorPin4Txt);

        // Each box gets its own watcher and key listener. The set's iteration order does not
        // matter.
        for(EditText pinDigit : pinDigits) {
            pinDigit.setInputType(InputType.TYPE_CLASS_NUMBER);
            pinDigit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            pinDigit.addTextChangedListener(new PinWatcher(pinDigit));

            pinDigit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Deleting moves focus back one box and clears that box, so the next digit
                    // typed replaces it. In the first box, it clears the first box itself.
                    if (keyCode ==  KeyEvent.KEYCODE_DEL) { //Delete button
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (pinvalidatorPin1Txt == v) {
                            setPinBox(1);
                        } else if (pinvalidatorPin2Txt == v) {
                            // on 2nd text box, step back to the 1st text box
                            setPinBox(1);
                        } else if (pinvalidatorPin3Txt == v) {
                            setPinBox(2);
                        } else if (pinvalidatorPin4Txt == v) {
                            setPinBox(3);
                        }
                      }
                    }
                      // Returns false so the default handling of the key still runs.
                      return false;
                }
            });
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_FAILED_ATTEMPTS)) {
            mFailedAttempts = savedInstanceState.getInt(KEY_FAILED_ATTEMPTS);
        }
        // Takes the larger of the two sources. This way neither a rotation, which keeps the
        // Bundle, nor a process restart, which keeps only preferences, can lower the count.
        int storedFailedAttempts = PreferenceManager.getDefaultSharedPreferences(this).getInt(KEY_FAILED_ATTEMPTS, 0);
        if (storedFailedAttempts > mFailedAttempts) {
            mFailedAttempts = storedFailedAttempts;
        }

		clearPin();
	}

    /**
     * Any value other than 2, 3 or 4 falls through to the first box.
     */
    private void setPinBox(int box) {
        if (box == 2) {
            pinvalidatorPin2Txt.requestFocus();
            pinvalidatorPin2Txt.setText("");
        } else if (box ==3) {
            pinvalidatorPin3Txt.requestFocus();
            pinvalidatorPin3Txt.setText("");
        } else if (box ==4) {
            pinvalidatorPin4Txt.requestFocus();
            pinvalidatorPin4Txt.setText("");
        } else {
            pinvalidatorPin1Txt.requestFocus();
            pinvalidatorPin1Txt.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_pin_validator_activity, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the sign-out item has an action, but true is returned for every item.
        switch(item.getItemId()) {
            case R.id.action_sign_out:
                //on click of Sign out button
                resetPinClicked();
                break;
        }
        return true;
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the counter so a configuration change does not reset it.
        outState.putInt(KEY_FAILED_ATTEMPTS, mFailedAttempts);
        super.onSaveInstanceState(outState);
    }

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    Utils.Log(this.getClass().toString(), "onConfigurationChanged");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees the screen's visible span.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.Log(this.getClass().toString(), "onDestroy");
    }

	private class PinWatcher implements TextWatcher {

		private EditText mEditText;
		public PinWatcher(EditText s) {
			mEditText = s;
		}
		@Override
		public void afterTextChanged(Editable value) {
			// Clearing the next box below re-enters this watcher with an empty value. This check
			// ignores that call, so clearing does not cascade.
			if (!value.toString().equals("")) {
                if(mEditText.equals(pinvalidatorPin1Txt)) {
                    // Typing a digit advances focus and clears the next box. Because later boxes
                    // are wiped as earlier ones are filled, a full PIN exists only after all four
                    // are entered in order.
                    pinvalidatorPin2Txt.requestFocus();
                    pinvalidatorPin2Txt.setText("");
                } else if(mEditText.equals(pinvalidatorPin2Txt)) {
                    pinvalidatorPin3Txt.requestFocus();
                    pinvalidatorPin3Txt.setText("");
                } else if(mEditText.equals(pinvalidatorPin3Txt)) {
                    pinvalidatorPin4Txt.requestFocus();
                    pinvalidatorPin4Txt.setText("");
                } else {
                    // After the fourth digit, focus returns to the first box without clearing
                    // anything. This lets notifyPin still see all four digits.
                    pinvalidatorPin1Txt.requestFocus();
                }

                notifyPin();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			// do nothing
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			// do nothing
		}
		
	}
	

	private void notifyPin() {
		// Acts only when every box holds text. For example, boxes holding 1, 2, 3 and 4 give the
		// PIN string "1234".
		if (pinvalidatorPin1Txt.getText().toString().length() > 0 && pinvalidatorPin2Txt.getText().toString().length() > 0 && pinvalidatorPin3Txt.getText().toString().length() > 0 && pinvalidatorPin4Txt.getText().toString().length() > 0) {
            String pin = pinvalidatorPin1Txt.getText().toString() + pinvalidatorPin2Txt.getText().toString() +
                    pinvalidatorPin3Txt.getText().toString() + pinvalidatorPin4Txt.getText().toString();
			EncryptionResults encryptedInfo = fetchEncryptedCredentials(this);
            if (encryptedInfo == null) {
                Utils.Log(TAG, "Couldn't fetch encrypted credentials from database for some reason");
                Utils.ToastMakeText(this, R.string.pinvalidatoractivity_error_getting_encoded_login_data_from_database);
            } else {
                // The argument order, PIN first and then credentials, must match the casts in
                // DecryptionTask.doInBackground.
                new DecryptionTask().execute(pin, encryptedInfo);
            }
		}
	}


    /**
     * Returns null if opening the database or fetching throws. The exception is only printed, and
     * a null from the datasource is passed through as well. Close is attempted in every case, and
     * close failures are also only printed.
     */
    public static EncryptionResults fetchEncryptedCredentials(Context context) {
        DatasourceManager datasource = new DatasourceManager(context);
        EncryptionResults encryptedInfo = null;
        try {
            datasource.open();
            encryptedInfo = datasource.fetchEncryptedCredentials();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (datasource != null) {
                try {
                    datasource.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return encryptedInfo;
    }

	/**
	 * Clearing the boxes fires the watchers with empty text, which they ignore.
	 */
	private void clearPin() {
		pinvalidatorPin1Txt.setText("");
		pinvalidatorPin2Txt.setText("");
		pinvalidatorPin3Txt.setText("");
		pinvalidatorPin4Txt.setText("");
		pinvalidatorPin1Txt.requestFocus();
		// The keyboard is shown after a 200 ms delay rather than at once, right after focus is
		// requested.
		pinvalidatorPin1Txt.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		       InputMethodManager keyboard = (InputMethodManager)
		       getSystemService(Context.INPUT_METHOD_SERVICE);
		       keyboard.showSoftInput(pinvalidatorPin1Txt, 0);
		    }
		 }, 200);
	}
	
	// check for forgotten pin
	private void resetPinClicked() {
	    // Asks for confirmation first. Yes signs out; the no button has no listener, so the dialog
	    // just closes.
	    AlertDialog alertDialog = new AlertDialog.Builder(this)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setMessage(R.string.menuactivity_reset_pin)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
                signOut(PinValidatorActivity.this);
	        }
	    }).setNegativeButton(android.R.string.no, null).show();
	}


    /**
     * Wipes all stored merchant data, then opens the login screen. FLAG_ACTIVITY_CLEAR_TOP removes
     * it from the back stack if it is already there, and finishing this activity keeps the PIN
     * screen from being reached with Back.
     */
    public static void signOut(Activity activity) {
        clearAllMerchantData(activity);

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }


    /**
     * Clears state in three places: database tables, in-memory application and product objects,
     * and all default preferences.
     */
    public static void clearAllMerchantData(Activity activity) {
        DatasourceManager db = new DatasourceManager(activity);
        db.open();
        db.removeEncryptedCredentials();
        db.removeStorefrontProducts();
        db.clearMerchantFields();
        db.close();

        // clear in memory objects
        MyApplication app = (MyApplication)activity.getApplicationContext();
        app.clearMerchant();
        app.clearCart();
        ProductManager.clearSharedInstance();

        // clear cached preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Clearing all default preferences also removes the stored failed-attempt count. The next
        // sign-in therefore starts from zero.
        editor.clear();
        editor.commit();

        // Marks the app as logged out in the shared security state read by SwipeAppSecurity.
        SwipeAppSecurity.appState = "LOGGEDOUT";
    }

    private int getFailedAttempts() {
        return mFailedAttempts;
    }

    /**
     * Committed synchronously so the count survives the process being killed right after a failed
     * attempt.
     */
    private void incrementFailedAttempts() {
        mFailedAttempts++;
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(KEY_FAILED_ATTEMPTS, mFailedAttempts).commit();
    }

    /**
     * Removes the key rather than writing zero. onCreate's default of 0 then applies.
     */
    private void resetFailedAttempts() {
        mFailedAttempts = 0;
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .remove(KEY_FAILED_ATTEMPTS).commit();
    }


    /**
     * Decrypts the stored credentials with the entered PIN off the UI thread. onPreExecute and
     * onPostExecute run on the UI thread around it.
     */
    private class DecryptionTask extends AsyncTask<Object, Void, DecryptionResults> {

        ProgressDialog mLoadingDialog;
        /**
         * A snapshot taken in onPreExecute, so doInBackground reads this copy rather than the
         * activity's field.
         */
        int mPreviousFailedAttempts;
        /**
         * Set when decryption throws. In that case doInBackground returns null, which
         * onPostExecute treats as a wrong PIN.
         */
        DecryptionError mSavedError;

        protected DecryptionResults doInBackground(Object... objects) {
            assert objects.length == 2;
            assert objects[0] instanceof String;
            assert objects[1] instanceof EncryptionResults;
            String pin = (String) objects[0];
            EncryptionResults encryptionInfo = (EncryptionResults) objects[1];
            DecryptionResults ret = null;


            try {
                // Adds a five-second delay when the snapshot is at least 2, but not on the attempt
                // that would be the last. With counts 0 to 3, only the third attempt (previous
                // count 2) waits; the fourth (previous count 3) runs at once, since failing it
                // signs out anyway.
                if (mPreviousFailedAttempts >= FAILED_ATTEMPT_DELAY_THRESHOLD &&
                        mPreviousFailedAttempts + 1 != MAX_FAILED_ATTEMPTS) {

                    int secondsToDelay = 5;
                    Thread.sleep(1000 * secondsToDelay);
                }

                ret = SwipeSecurity.decrypt(pin, encryptionInfo);
            } catch (DecryptionError err) {
                mSavedError = err;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Null here means a wrong PIN, a decryption error or an interrupted sleep.
            return ret;
        }

        protected void onPreExecute() {
            mPreviousFailedAttempts = getFailedAttempts();
            mLoadingDialog = ProgressDialog.show(PinValidatorActivity.this, "",
                    PinValidatorActivity.this.getString(R.string.pinvalidatoractivity_unlocking), true);
            mLoadingDialog.show();
        }

        protected void onPostExecute(DecryptionResults results) {
            if (results == null) {
                // incorrect pin attempt

                if (mSavedError != null) {
                    mSavedError.printStackTrace();
                }

                // Uses the live field, not the snapshot. Example: with 3 stored failures, 3 + 1 >=
                // 4, so the user is signed out and the counter is not incremented.
                if (mFailedAttempts + 1 >= MAX_FAILED_ATTEMPTS) {
                    Utils.ToastMakeText(PinValidatorActivity.this, R.string.pinvalidatoractivity_forgot_pin_lockout_message);
                    signOut(PinValidatorActivity.this);
                } else {
                    Utils.ToastMakeText(PinValidatorActivity.this, R.string.pinvalidatoractivity_invalid_pin);
                    incrementFailedAttempts();
                    // Clears the boxes and refocuses the first one for the next try.
                    clearPin();
                }
                if (mLoadingDialog!=null) {
                    mLoadingDialog.dismiss();
                }
            } else {
                Utils.Log(TAG, "decryption successful");
                // Success clears the counter in memory and in preferences.
                resetFailedAttempts();
                MyApplication app = (MyApplication)getApplicationContext();
                Merchant merchant = app.getMerchant();
                // Puts the decrypted merchant id and API key on the application's shared Merchant
                // object for later screens.
                merchant.setMerchantId(results.merchantId);
                merchant.setApikey(results.apiKey);

                // access to API already validated, go to the main menu
                Crashlytics.setUserIdentifier(results.merchantId);
                // Marks the PIN as accepted in the shared security state, then replaces this
                // screen with the main screen.
                SwipeAppSecurity.appState = "PINVALID";
                Intent intent = new Intent(PinValidatorActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

                if (mLoadingDialog!=null) {
                    mLoadingDialog.dismiss();
                }
            }
        }
    }
}
