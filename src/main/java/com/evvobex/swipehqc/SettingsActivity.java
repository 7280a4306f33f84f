/*
 * Builds and runs the merchant settings screen. onCreate loads the preference XML and then adjusts
 * it using the merchant held by the application: it removes entries the merchant cannot use and
 * builds the tax region list from the merchant's tax data. Clicks on the informational entries
 * open mail, share, dialer, store or in-app web screens, or show dialogs. While the screen is
 * resumed it listens for shared preference changes, so the payment method and tax region summaries
 * follow the stored values. Several of these launches set the shared
 * SwipeAppSecurity.isDelayedLock flag before starting another app.
 */
package com.evvobex.swipehqc;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.Merchant;
import com.evvobex.model.TaxObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as its own SharedPreferences listener, which keeps summaries in step with stored values,
 * and as its own per-preference change listener, which handles the language preference.
 */
public class SettingsActivity extends SwipeSecurePreferenceActivity implements
				SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
	// Preference keys
	public static final String PREF_TAX_REGION                 = "pref_tax_region";
	/**
	 * Key of the category that holds the payment entries; onCreate and initTaxRegionPreference
	 * remove entries from it when the merchant cannot use them.
	 */
	public static final String PREF_CATEGORY_PAYMENT_SETTINGS  = "pref_payment_settings";
	public static final String PREF_DEFAULT_PAYMENT_METHOD     = "pref_default_payment_method";
	public static final String PREF_SEND_FEEDBACK              = "pref_feedback";
	public static final String PREF_RATE_APP                   = "pref_rate_app";
	public static final String PREF_SUPPORT                    = "pref_support";
	public static final String PREF_TERMS_AND_CONDITIONS       = "pref_terms_and_conditions";
	public static final String PREF_LEGAL_NOTICES              = "pref_legal_notices";
	public static final String PREF_TELL_FRIENDS               = "pref_tell_friends";
	public static final String PREF_APP_VERSION                = "pref_app_version";
	public static final String PREF_SIGN_OUT                   = "pref_sign_out";
	public static final String PREF_TIPPING_ENABLED			   = "pref_tipping_enabled";
	public static final String PREF_LOCATION_TAGGING_ENABLED   = "pref_location_tagging_enabled";
	public static final String PREF_SHOW_SIGNATURE_FOR_MOTO    = "pref_show_signature_for_moto";
	public static final String PREF_LANGUAGE_OVERRIDE		   = "pref_language_override";

	/**
	 * Counts taps on the version entry. After 10 taps it resets to 0 and the merchant info dialog
	 * opens. The count lives only as long as this activity instance.
	 */
	private int mAppVersionClickCounter = 0;

	/**
	 * Taken from the application in onCreate and read by most handlers, so it must be set before
	 * any preference is set up.
	 */
	private Merchant merchant;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The merchant is fetched first because the removal decisions later in onCreate depend on
		// it.
		MyApplication app = (MyApplication)getApplicationContext();
		merchant = app.getMerchant();

		// Show sliding in animation
		SettingsActivity.this.overridePendingTransition(
				R.anim.pull_in_from_left,
				R.anim.hold);

		// Do not show status bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Every findPreference call below depends on the preferences loaded here, so this must run
		// before any of them.
		addPreferencesFromResource(R.xml.preferences);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.settings_activity_title);
		Utils.setLogoAsActionBarIcon(this, actionBar);

		// create dynamic tax region preference
		initTaxRegionPreference();

		// a language change restarts the app in that language (onPreferenceChange)
		findPreference(PREF_LANGUAGE_OVERRIDE).setOnPreferenceChangeListener(this);

		// sets the OnPreferenceClickListener for the send feedback option
		Preference feedbackPref = findPreference(PREF_SEND_FEEDBACK);
		feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				sendFeedbackOptionClicked();
				return true;
			}
		});

		// launchPlayStore returns false when no app can open the store link, and that becomes this
		// click's result.
		Preference rateAppPref = findPreference(PREF_RATE_APP);
		rateAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				final String appPackageName = getPackageName();
				return launchPlayStore(Uri.parse("market://details?id=" +
						appPackageName));
			}
		});

		// sets the OnPreferenceClickListener for the support option
		Preference supportPref = findPreference(PREF_SUPPORT);
		supportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference pref) {
				SettingsActivity.supportOptionClicked(SettingsActivity.this, merchant);
				return true;
			}
		});

		// sets the OnPreferenceClickListener for the Terms & Conditions option
		Preference termsPref = findPreference(PREF_TERMS_AND_CONDITIONS);
		termsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference pref) {
				termsAndConditionsOptionClicked();
				return true;
			}
		});

		// sets the OnPreferenceClickListener for the Legal Notices option
		Preference legalNoticesPref = findPreference(PREF_LEGAL_NOTICES);
		legalNoticesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference pref) {
				legalNoticesOptionClicked();
				return true;
			}
		});

		// sets the OnPreferenceClickListener for the tell a friend option
		Preference tellFriendsPref = findPreference(PREF_TELL_FRIENDS);
		tellFriendsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference pref) {
				tellAFriendOptionClicked();
				return true;
			}
		});

		// set the summary for the support option
		if (Utils.canDeviceMakePhoneCalls(this)) {
			supportPref.setSummary(R.string.pref_support_summary_phone);
		} else {
			supportPref.setSummary(R.string.pref_support_summary_tablet);
		}

		// setup app version pref
		Preference appVersionPref = findPreference(PREF_APP_VERSION);
		try {
			// If the package lookup fails, the summary shows "?" instead of a version name.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			appVersionPref.setSummary(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appVersionPref.setSummary("?");
		}
		
		// setup sign out pref
		Preference signOutPref = findPreference(PREF_SIGN_OUT);
		signOutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference pref) {
				signOutClicked();
				return true;
			}
		});
		
		// Returns false, so the tap is not treated as handled; the only effect is counting toward
		// the hidden dialog.
		appVersionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Show a secret dialog with some merchant info
				mAppVersionClickCounter++;
				if (mAppVersionClickCounter == 10) {
					mAppVersionClickCounter = 0;
					showMerchantInfoDialog();
				}
				return false;
			}
		});

		Preference paymentMethodPref = findPreference(PREF_DEFAULT_PAYMENT_METHOD);
		// The default payment method entry is removed when manual transactions are not allowed.
		// When they are allowed, the entry stays but is only enabled if the merchant can use a
		// card reader.
		if (!merchant.canMakeManualTransactions()) {
			PreferenceCategory category = (PreferenceCategory) findPreference(PREF_CATEGORY_PAYMENT_SETTINGS);
			category.removePreference(paymentMethodPref);
		} else {
			// The reader flag is compared with Boolean.TRUE, so any other value leaves the entry
			// greyed out.
			paymentMethodPref.setEnabled(merchant.getCanUseReader()==Boolean.TRUE);
		}

		Preference tippingPref = findPreference(PREF_TIPPING_ENABLED);
		// The tipping switch is shown only when the merchant's payment flow controller reports
		// tipping support.
		if (!merchant.getPaymentFlowController().supportsTipping()) {
			PreferenceCategory category = (PreferenceCategory) findPreference(PREF_CATEGORY_PAYMENT_SETTINGS);
			category.removePreference(tippingPref);
		}
	}

	private void signOutClicked() {
		// Asks for confirmation first. Only the positive button signs out; the negative button has
		// no listener and just closes the dialog.
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.menuactivity_signout_confirm)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PinValidatorActivity.signOut(SettingsActivity.this);
			}
		})
		.setNegativeButton(android.R.string.no, null)
		.show();
	}

	/**
	 * Method that creates the dynamic tax region preference
	 */
	private void initTaxRegionPreference() {
		ListPreference taxRegionPref = (ListPreference) findPreference(PREF_TAX_REGION);
		// This placeholder text stays until onResume runs onSharedPreferenceChanged for the tax
		// key and replaces it with the selected entry.
		taxRegionPref.setSummary("Initializing...");

		TreeMap<String, TaxObject> taxRegionData = this.merchant.getTaxSettingsData();

		// Check if use tax settings is enabled and also ensure that tax data has
		// been loaded successfully. If either of the two conditions are false
		// remove the dynamic tax region pref from the settings menu
		if ((!this.merchant.isTaxEnabled()) || (taxRegionData == null)) {
			PreferenceCategory category = (PreferenceCategory) findPreference(PREF_CATEGORY_PAYMENT_SETTINGS);
			category.removePreference(taxRegionPref);
		}
		else {
			// Both arrays are one longer than the map because slot 0 is reserved for the "no tax"
			// choice. For example, two regions give arrays of length 3.
			String[] taxEntries         = new String[taxRegionData.size() + 1];
			CharSequence[] taxEntryVals = new String[taxRegionData.size() + 1];

			taxEntries[0]   = this.getString(R.string.settings_activity_no_tax_entry);
			taxEntryVals[0] = this.getString(R.string.settings_activity_no_tax_entry_value);

			// Slots from 1 onward follow the TreeMap's key order, so the regions are listed sorted
			// by key.
			int i = 1;
			for (Map.Entry<String, TaxObject> e : taxRegionData.entrySet()) {
				// Shows the name followed by the total tax rounded to a whole percent; for
				// example, a total of 7.6 for a region named North displays as "North (8%)".
				taxEntries[i] = String.format("%s (%.0f%%)", e.getValue().getName(), e.getValue().getTotalTax());
				// The stored value is the map key, not the display text, so a saved region keeps
				// matching even if its label formatting changes.
				taxEntryVals[i] = e.getKey();
				i++;
			}

			taxRegionPref.setEntries(taxEntries);
			taxRegionPref.setEntryValues(taxEntryVals);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
		Resources res = getResources();
		// This is null for any preference removed from the screen in onCreate, such as the tax
		// region or the default payment method, so nothing is updated for it. Since Android 11,
		// clear() (sign out) reports a null key, which findPreference answers with the screen.
		Preference pref = findPreference(key);
		if (pref != null) {
			if (PREF_DEFAULT_PAYMENT_METHOD.equals(key)) {
				String[] paymentMethods = res.getStringArray(R.array.paymentMethodTitles);
				// The stored value is a string holding an index into paymentMethodTitles. When
				// nothing is stored it defaults to "0", which is the first title.
				int index = Integer.parseInt(sharedPref.getString(PREF_DEFAULT_PAYMENT_METHOD, "0"));
				String methodTitle = paymentMethods[index];
				pref.setSummary(methodTitle);
			} else if (PREF_TAX_REGION.equals(key)) {
				ListPreference listPref = (ListPreference) pref;
				String entry = (String)listPref.getEntry();
				if (entry != null) {
					// ListPreference treats its summary as a format string, so a literal percent
					// sign is doubled to stay literal; "North (8%)" becomes "North (8%%)" and
					// still displays as "North (8%)".
					entry = entry.replace("%", "%%");
				}
				listPref.setSummary(entry);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		// Registering here and unregistering in onPause pairs the listener with the visible
		// lifetime of the screen.
		SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);
		// The listener only fires on later changes, so these two keys are pushed through it once
		// to fill their summaries from the stored values.
		String[] list = new String[] {PREF_DEFAULT_PAYMENT_METHOD, PREF_TAX_REGION};
		for (String key : list) {
			onSharedPreferenceChanged(prefs, key);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Analytics
		EasyTracker.getInstance(this).activityStop(this);
		// Plays the slide-out animation, matching the slide-in animation set in onCreate.
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_left); 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch(item.getItemId()){
		// The action bar home button, enabled in onCreate, simply closes the screen.
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public void finish() {
		super.finish();
		// Overriding finish puts the exit animation on every path that closes the screen,
		// including the home button and the language restart.
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_left); 
	}

	private boolean launchPlayStore(Uri uri) {
		boolean ret = true;
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			// The flag is set before starting the store. It is cleared again if no activity can
			// handle the link, because the app is not actually left in that case.
			SwipeAppSecurity.isDelayedLock = true;
			startActivity(goToMarket);            
		} catch (ActivityNotFoundException e) {
			SwipeAppSecurity.isDelayedLock = false;
			Toast.makeText(this, R.string.settings_no_market_error, Toast.LENGTH_SHORT).show();
			ret = false;
		}
		return ret;
	}

	private void termsAndConditionsOptionClicked() {
		Intent intent = new Intent(this, WebActivity.class);
		// The extra keys must match what WebActivity reads for its title and page address.
		intent.putExtra("com.telrevik.extra.EXTRA_TITLE", this.getString(R.string.pref_terms_and_conditions));
		intent.putExtra("com.telrevik.extra.EXTRA_URL", merchant.getTermsPageUrl());
		startActivity(intent);
	}

	private void tellAFriendOptionClicked() {
		SwipeAppSecurity.isDelayedLock = true;
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.pref_tell_friends_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.pref_tell_friends_message)
				+ this.getString(R.string.url_google_play_base_url) + this.getPackageName());
		sendIntent.setType("text/plain");
		this.startActivity(sendIntent);
	}

	private void sendFeedbackOptionClicked() {
		SwipeAppSecurity.isDelayedLock = true;
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// The subject carries the app version, and the body starts with blank lines for the user's
		// text, followed by the device model and device name.
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Swipe Android " + Utils.getAppVersion(this) + " Feedback");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n-------------------------\n"
				+ "Model: " + android.os.Build.MODEL + "\n"
				+ "Device: " + android.os.Build.DEVICE);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_feedback)});
		sendIntent.setType("text/plain");
		this.startActivity(sendIntent);
	}

	private void legalNoticesOptionClicked() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pref_legal_notices)
		.setMessage(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this))
		.setPositiveButton(android.R.string.ok, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showMerchantInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Get the layout inflater
		LayoutInflater inflater = getLayoutInflater(); 
		// Inflate and set the layout for the dialog
		View view = inflater.inflate(R.layout.dialog_merchant_info, null);
		TextView text = (TextView) view.findViewById(android.R.id.text1);

		// Copying the fields into a TreeMap lists them sorted by key.
		TreeMap<String, String> merchantFields = new TreeMap<String, String>(merchant.getFields());
		if (merchantFields != null) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> field : merchantFields.entrySet()) {
				// Each field is written as "key:    value" with a blank line between fields; trim
				// removes the trailing newlines after the last field.
				sb.append(field.getKey()).append(":    ").append(field.getValue()).append("\n\n");
			}
			text.setText(sb.toString().trim());
		}

		builder.setView(view)
		.setTitle(R.string.dialog_merchant_info_title)
		.setNeutralButton(android.R.string.cancel, null);

		AlertDialog dlg = builder.create();
		// A tap outside the dialog does not close it; only the Cancel button or back does.
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}

	/**
	 * This method is static and takes the context and merchant as parameters, so it does not rely
	 * on this activity's own state.
	 */
	public static void supportOptionClicked(Context context, Merchant merchant) {
		boolean canMakeCalls = Utils.canDeviceMakePhoneCalls(context);

		if (canMakeCalls) {                	
			try {
				SwipeAppSecurity.isDelayedLock = true;
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				// The dial intent is wrapped in a chooser titled "Phone" with the support number
				// from resources, trimmed of spaces.
				callIntent.addFlags( Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP );
				callIntent.setData(Uri.parse("tel:" + context.getString(R.string.callsupport).trim()));
				context.startActivity(Intent.createChooser(callIntent, "Phone"));
			} catch (Exception e) {
				SwipeAppSecurity.isDelayedLock = false;
				e.printStackTrace();
				Toast.makeText(context, R.string.settings_failed_to_start_call, Toast.LENGTH_SHORT).show();
			}            		
		}else {
			SwipeAppSecurity.isDelayedLock = true;
			Intent intent = new Intent(context, WebActivity.class);
			intent.putExtra("com.telrevik.extra.EXTRA_TITLE", context.getString(R.string.supportactivity_title));
			// Devices that cannot make calls open the merchant's support page in WebActivity
			// instead.
			intent.putExtra("com.telrevik.extra.EXTRA_URL", merchant.getSupportPageUrl());
			context.startActivity(intent);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onPreferenceChange(Preference preference, Object value) {        
		String stringValue = value.toString();

		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			// When the new value is not among the entries, findIndexOfValue returns -1 and the
			// summary is cleared to null.
			int index = listPreference.findIndexOfValue(stringValue);
			preference.setSummary(index >= 0 ? listPreference.getEntries()[index].toString().replaceAll("%", "%%") : null);

			// This check runs before the new value is stored, so getValue still holds the old
			// language; picking the same language again does nothing.
			if (preference.getKey().equals(PREF_LANGUAGE_OVERRIDE) && !stringValue.equals(listPreference.getValue())) {
				// Language changed: restart from the main menu
				Intent intent = new Intent(this, MenuActivity.class);
				// These flags clear the existing task and start MenuActivity in a fresh one, so
				// every screen is rebuilt in the new language.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		}

		// Returning true lets the new value be saved.
		return true;
	}    
}
