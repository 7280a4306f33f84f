package com.evvobex.swipehqc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvobex.connection.SwipeAPIFragment;
import com.evvobex.model.Merchant;
import com.evvobex.model.SwipeRegion;
import com.telrevik.swipehqc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The account jobs of issue 4, each run from the launcher against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private static final int[] PIN_BOXES = {R.id.pinvalidatorPin1Txt, R.id.pinvalidatorPin2Txt,
			R.id.pinvalidatorPin3Txt, R.id.pinvalidatorPin4Txt};

	private static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	private static boolean pinStored() {
		return SwipeSecureActivityBase.merchantHasSetupPIN(app());
	}

	private static String popupText() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no popup shown", popup);
		assertTrue(popup.isShowing());
		TextView text = (TextView) popup.getContentView().findViewById(R.id.messageInfoTxt);
		return text.getText().toString();
	}

	@Test
	public void logInStoresTheMerchantAndThePinOpensTheMenu() {
		LoginActivity login = AppDriver.startLogin();
		Spinner regions = (Spinner) login.findViewById(R.id.countrySpinner);
		assertEquals("NZ", ((SwipeRegion) regions.getSelectedItem()).getCountryCode());

		MainActivity main = AppDriver.open(MainActivity.class, AppDriver.loginAndSetPinIntent());

		Merchant merchant = app().getMerchant();
		assertNotNull(merchant.getMerchantId());
		assertNotNull(merchant.getApikey());
		assertEquals("NZ", merchant.getSwipeRegion());
		assertNotNull(merchant.getSystemDefaultCurrency());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).contains("pref_default_payment_method"));
		// the PIN encrypts the merchant id and key: they are never stored in clear
		assertFalse(merchant.getFields().containsValue(merchant.getApikey()));
		assertTrue(pinStored());
		assertEquals(SwipeAppSecurity.APP_STATE_PIN_VALIDATED, SwipeAppSecurity.appState);
	}

	@Test
	public void anEmptyFieldShowsItsMessageAtTheFieldAndSendsNothing() {
		LoginActivity login = AppDriver.startLogin();
		AppDriver.submitLogin(login, "", AppDriver.PASSWORD);
		assertEquals("Email is required", popupText());
		AppDriver.submitLogin(login, AppDriver.EMAIL, "");
		assertEquals("Password is required", popupText());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SwipeAPIFragment.isRunning(login, "/login.php"));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndStaysOnTheForm() {
		LoginActivity login = AppDriver.startLogin();
		AppDriver.submitLogin(login, AppDriver.EMAIL, "not-the-password");
		AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null);
		String shown = ShadowToast.getTextOfLatestToast();
		assertFalse(shown.isEmpty());
		assertFalse("System Error".equals(shown));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		assertNull(app().getMerchant().getMerchantId());
	}

	@Test
	public void theRightPinUnlocksOnTheNextStart() {
		AppDriver.loginAndSetPin();
		String merchantId = app().getMerchant().getMerchantId();
		// the process ends: the merchant held in memory is gone
		app().clearMerchant();

		LoginActivity login = AppDriver.startLogin();
		PinValidatorActivity pin = AppDriver.open(PinValidatorActivity.class, AppDriver.nextStarted(login));
		assertTrue(login.isFinishing());
		AppDriver.typePin(pin, AppDriver.PIN, PIN_BOXES);
		AppDriver.open(MainActivity.class, AppDriver.nextStarted(pin));
		assertEquals(merchantId, app().getMerchant().getMerchantId());
	}

	@Test
	public void wrongPinsAreCountedAndTheFourthSignsOut() {
		AppDriver.loginAndSetPin();
		app().clearMerchant();
		PinValidatorActivity pin = AppDriver.open(PinValidatorActivity.class, AppDriver.nextStarted(AppDriver.startLogin()));
		for (int attempt = 1; attempt <= 3; attempt++) {
			ShadowToast.reset();
			AppDriver.typePin(pin, "9999", PIN_BOXES);
			AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals("Incorrect PIN. Please try again.", ShadowToast.getTextOfLatestToast());
			assertEquals(attempt, PreferenceManager.getDefaultSharedPreferences(pin).getInt("mFailedAttempts", 0));
		}
		AppDriver.typePin(pin, "9999", PIN_BOXES);
		AppDriver.open(LoginActivity.class, AppDriver.nextStarted(pin));
		assertFalse(pinStored());
		assertNull(app().getMerchant().getSwipeRegion());
	}

	@Test
	public void signOutFromThePinScreenMenuClearsTheMerchant() {
		AppDriver.loginAndSetPin();
		PinValidatorActivity pin = AppDriver.open(PinValidatorActivity.class, AppDriver.nextStarted(AppDriver.startLogin()));
		shadowOf(pin).clickMenuItem(R.id.action_sign_out);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		LoginActivity login = AppDriver.open(LoginActivity.class, AppDriver.nextStarted(pin));
		assertFalse(pinStored());
		assertTrue(app().getMerchant().getFields().isEmpty());
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginBtn).getVisibility());
	}

	@Test
	public void signUpOpensTheRegistrationPageAndForgotPasswordItsPopup() {
		LoginActivity login = AppDriver.startLogin();
		login.findViewById(R.id.loginSignupBtn).performClick();
		Intent web = AppDriver.nextStarted(login);
		WebActivity page = AppDriver.open(WebActivity.class, web);
		assertEquals("Sign up", page.getSupportActionBar().getTitle());
		assertEquals(login.getString(R.string.url_registrationpage),
				shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

		login.findViewById(R.id.loginForgotPassBtn).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
	}

	@Test
	public void leavingTheAppLocksItButADelayedLockWaits() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, AppDriver.loginAndSetPinIntent()).setup();
		ActivityManager.RunningTaskInfo otherApp = new ActivityManager.RunningTaskInfo();
		otherApp.topActivity = new ComponentName("com.example.launcher", "com.example.launcher.Home");
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);

		// Help hands over to the dialler or the support page with a delayed lock: a quick return does not lock
		main.get().findViewById(R.id.menu_help_button).performClick();
		assertNotNull(shadowOf(main.get()).getNextStartedActivity());
		assertTrue(SwipeAppSecurity.isDelayedLock);
		shadowOf(am).setTasks(Collections.singletonList(otherApp));
		main.pause().stop();
		assertEquals(SwipeAppSecurity.APP_STATE_DELAYED_LOCK, SwipeAppSecurity.appState);
		shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		main.restart().resume();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		assertEquals(SwipeAppSecurity.APP_STATE_PIN_VALIDATED, SwipeAppSecurity.appState);

		// immediate lock: the credentials are dropped and the next resume asks for the PIN
		shadowOf(am).setTasks(Collections.singletonList(otherApp));
		main.pause().stop();
		assertNull(app().getMerchant().getMerchantId());
		assertNull(app().getMerchant().getApikey());
		shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		main.restart().resume();
		Intent lock = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PinValidatorActivity.class.getName(), lock.getComponent().getClassName());
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void onARootedDeviceOnlyExitWorks() {
		ShadowBuild.setTags("release-keys,test-keys");
		LoginActivity login = AppDriver.startLogin();
		assertEquals(View.VISIBLE, login.findViewById(R.id.rootWarningLayout).getVisibility());
		assertFalse(login.findViewById(R.id.loginBtn).isEnabled());
		login.findViewById(R.id.loginSignupBtn).performClick();
		assertNull(shadowOf(login).getNextStartedActivity());
		login.findViewById(R.id.exitButton).performClick();
		assertTrue(login.isFinishing());
	}
}
