/*
 * Robolectric tests that start the app from login with a PIN set, go through the main menu into
 * settings, a screen's help dialog and the inactive-account screen, and check preferences, dialogs
 * and the intents each action starts. Most tests begin with AppDriver.loginAndSetPin, which gives
 * a main activity with a merchant loaded; openSettings then clicks through to a SettingsActivity.
 * Merchant fields are changed with updateFromMap and an opened DatasourceManager before the
 * affected screen is built, because the screen reads those fields when it is created. Dialog
 * checks use ShadowAlertDialog's latest dialog, so each check must follow the click that raised
 * that dialog.
 */
package com.evvobex.swipehqc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.evvobex.model.Merchant;
import com.evvobex.sqlite.DatasourceManager;
import com.telrevik.swipehqc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** Settings, help and the inactive-account screen (issue 9, jobs 1-3), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Casts the Robolectric application to MyApplication so tests can reach the merchant the app
	 * holds.
	 */
	private static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Clicks the menu's settings button, then opens the intent that this click started as a
	 * SettingsActivity.
	 */
	private static SettingsActivity openSettings(MainActivity main) {
		main.findViewById(R.id.menu_settings_button).performClick();
		return AppDriver.open(SettingsActivity.class, AppDriver.nextStarted(main));
	}

	/**
	 * The warning is suppressed because findPreference is deprecated; it returns null when a key
	 * was removed from the screen, and several tests assert on that.
	 */
	@SuppressWarnings("deprecation")
	private static Preference pref(SettingsActivity settings, String key) {
		return settings.findPreference(key);
	}

	@Test
	public void settingsShowTheMerchantsChoicesWithTheirValues() {
		SettingsActivity settings = openSettings(AppDriver.loginAndSetPin());

		// The three tax entries and the GST summary come from the merchant that loginAndSetPin
		// sets up.
		ListPreference tax = (ListPreference) pref(settings, SettingsActivity.PREF_TAX_REGION);
		assertArrayEquals(new CharSequence[] {"No tax", "Export (zero-rated) (0%)", "New Zealand GST (15%)"}, tax.getEntries());
		assertEquals("New Zealand GST (15%)", tax.getSummary());

		Preference method = pref(settings, SettingsActivity.PREF_DEFAULT_PAYMENT_METHOD);
		assertTrue(method.isEnabled());
		assertEquals("Card reader", method.getSummary());
		// Item 1 in the chooser switches from card reader to payment page; idling the main looper
		// lets the summary update before it is checked.
		AppDriver.clickPreference(settings, SettingsActivity.PREF_DEFAULT_PAYMENT_METHOD);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Payment page", method.getSummary());

		// neither payment flow offers tipping
		assertNull(pref(settings, SettingsActivity.PREF_TIPPING_ENABLED));
		// Location tagging stays on the screen even though tipping is removed.
		assertNotNull(pref(settings, SettingsActivity.PREF_LOCATION_TAGGING_ENABLED));
	}

	@Test
	public void withTaxOffTheTaxRegionIsRemoved() {
		MainActivity main = AppDriver.loginAndSetPin();
		DatasourceManager db = new DatasourceManager(main);
		db.open();
		// Turning tax off must happen before settings is opened, since the screen is built
		// afterwards without the tax region preference; the database is opened for the update and
		// closed after it.
		app().getMerchant().updateFromMap(Collections.singletonMap("mc_tax_enabled", "no"), db);
		db.close();
		assertNull(pref(openSettings(main), SettingsActivity.PREF_TAX_REGION));
	}

	@Test
	public void choosingALanguageRestartsTheAppInIt() {
		SettingsActivity settings = openSettings(AppDriver.loginAndSetPin());
		// Item 1 of the language list is stored as "si", and choosing it restarts the app in a
		// cleared task while settings finishes.
		AppDriver.clickPreference(settings, SettingsActivity.PREF_LANGUAGE_OVERRIDE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent restart = AppDriver.nextStarted(settings);
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(settings.isFinishing());
		assertEquals("si", PreferenceManager.getDefaultSharedPreferences(settings).getString(SettingsActivity.PREF_LANGUAGE_OVERRIDE, null));
		// Building the menu from the restart intent proves that the stored override reaches the
		// new activity's configuration locale.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, restart).setup().get();
		assertEquals("si", menu.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void supportTermsAndSharingHandOverWithTheRegionsPages() {
		SettingsActivity settings = openSettings(AppDriver.loginAndSetPin());
		Merchant merchant = app().getMerchant();

		// The terms open in WebActivity with the merchant's terms URL as the extra.
		AppDriver.clickPreference(settings, SettingsActivity.PREF_TERMS_AND_CONDITIONS);
		Intent terms = AppDriver.nextStarted(settings);
		assertEquals(WebActivity.class.getName(), terms.getComponent().getClassName());
		assertEquals(merchant.getTermsPageUrl(), terms.getStringExtra(WebActivity.EXTRA_URL));

		// a device without telephony gets the support page
		AppDriver.clickPreference(settings, SettingsActivity.PREF_SUPPORT);
		Intent support = AppDriver.nextStarted(settings);
		assertEquals(merchant.getSupportPageUrl(), support.getStringExtra(WebActivity.EXTRA_URL));
		assertEquals("Support", support.getStringExtra(WebActivity.EXTRA_TITLE));

		// Feedback goes out as a send intent with exactly one recipient.
		AppDriver.clickPreference(settings, SettingsActivity.PREF_SEND_FEEDBACK);
		Intent feedback = AppDriver.nextStarted(settings);
		assertEquals(Intent.ACTION_SEND, feedback.getAction());
		assertArrayEquals(new String[] {"feedback@pay-portal.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));

		AppDriver.clickPreference(settings, SettingsActivity.PREF_TELL_FRIENDS);
		Intent tell = AppDriver.nextStarted(settings);
		// The shared text ends with the store details path for this package.
		assertTrue(tell.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + settings.getPackageName()));

		AppDriver.clickPreference(settings, SettingsActivity.PREF_RATE_APP);
		assertEquals("market://details?id=" + settings.getPackageName(), AppDriver.nextStarted(settings).getDataString());
		// Handing off to the store must leave isDelayedLock set.
		assertTrue(SwipeAppSecurity.isDelayedLock);

		AppDriver.clickPreference(settings, SettingsActivity.PREF_LEGAL_NOTICES);
		assertEquals("Legal notices", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void tenTapsOnTheVersionShowTheMerchantsFields() {
		SettingsActivity settings = openSettings(AppDriver.loginAndSetPin());
		assertEquals("1.0", pref(settings, SettingsActivity.PREF_APP_VERSION).getSummary());
		// Nine taps show no dialog and the tenth opens merchant information, so the trigger is
		// exactly ten taps.
		for (int i = 0; i < 9; i++) {
			AppDriver.clickPreference(settings, SettingsActivity.PREF_APP_VERSION);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AppDriver.clickPreference(settings, SettingsActivity.PREF_APP_VERSION);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Merchant information", shadowOf(dialog).getTitle());
		// The fields are listed in text1 as a name, a colon, padding and then the value.
		String fields = ((TextView) dialog.findViewById(android.R.id.text1)).getText().toString();
		assertTrue(fields, fields.contains("mc_company:    Harbour Cafe"));
	}

	@Test
	public void signOutFromSettingsClearsTheMerchant() {
		SettingsActivity settings = openSettings(AppDriver.loginAndSetPin());
		AppDriver.clickPreference(settings, SettingsActivity.PREF_SIGN_OUT);
		// Confirming with the positive button signs out, and the next activity started is login.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.open(LoginActivity.class, AppDriver.nextStarted(settings));
		// Signing out clears both the PIN setup flag and the merchant's fields.
		assertFalse(SwipeSecureActivityBase.merchantHasSetupPIN(settings));
		assertTrue(app().getMerchant().getFields().isEmpty());
	}

	@Test
	public void aScreensHelpShowsItsTitleAndText() {
		AppDriver.loginAndSetPin();
		ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
		// The help menu item adds an InfoDialogFragment tagged info_dialog; idleUntil waits until
		// that fragment transaction has run.
		shadowOf(products).clickMenuItem(R.id.action_help);
		AppDriver.idleUntil(() -> products.getSupportFragmentManager().findFragmentByTag("info_dialog") != null);
		InfoDialogFragment help = (InfoDialogFragment) products.getSupportFragmentManager().findFragmentByTag("info_dialog");
		AlertDialog dialog = (AlertDialog) help.getDialog();
		// The expected title and message come from helpString, so the test holds whether or not
		// the screen has its own help text.
		assertEquals(helpString(products, "productsactivity_help_title", R.string.default_help_title),
				shadowOf(dialog).getTitle().toString());
		assertEquals(helpString(products, "productsactivity_help_content", R.string.default_help_content),
				shadowOf(dialog).getMessage().toString());
	}

	private static String helpString(android.content.Context context, String name, int fallback) {
		// getIdentifier returns 0 when no string resource has that name, and then the default is
		// used; for example, a screen without productsactivity_help_title gets default_help_title.
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return context.getString(id != 0 ? id : fallback);
	}

	@Test
	public void anInactiveMerchantGetsTheInactiveScreenInsteadOfASale() {
		MainActivity main = AppDriver.loginAndSetPin();
		DatasourceManager db = new DatasourceManager(main);
		db.open();
		// Setting mc_status to "suspended" makes the merchant inactive for the checks that follow.
		app().getMerchant().updateFromMap(Collections.singletonMap("mc_status", "suspended"), db);
		db.close();

		// A new sale from the menu leads to AccountInactiveActivity instead, and that screen's
		// support button opens WebActivity.
		main.findViewById(R.id.menu_new_sale_button).performClick();
		AccountInactiveActivity inactive = AppDriver.open(AccountInactiveActivity.class, AppDriver.nextStarted(main));
		inactive.findViewById(R.id.accountInactiveSupportBtn).performClick();
		assertEquals(WebActivity.class.getName(), AppDriver.nextStarted(inactive).getComponent().getClassName());

		// Opening the sale screen directly also finishes it at once and redirects to the inactive
		// screen.
		NewTransactionActivity sale = Robolectric.buildActivity(NewTransactionActivity.class).setup().get();
		assertTrue(sale.isFinishing());
		assertEquals(AccountInactiveActivity.class.getName(), AppDriver.nextStarted(sale).getComponent().getClassName());

		// The menu shows its warning banner while the merchant is inactive.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.warningBannerContainer).getVisibility());
	}
}
