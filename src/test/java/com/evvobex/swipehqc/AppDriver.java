package com.evvobex.swipehqc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.EditText;

import com.evvobex.stubs.ApiServer;
import com.evvobex.stubs.emv.EmvServer;
import com.telrevik.swipehqc.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps for tests that run the app from its start against the local replacements in
 * stubs/: start the servers, log in with the seed account and set the PIN.
 */
public final class AppDriver {
	public static final String EMAIL = "owner@harbourcafe.example";
	public static final String PASSWORD = "flatwhite42";
	public static final String PIN = "1234";

	/** The screens this driver opened; Robolectric pauses none of them when another one opens. */
	private static final List<ActivityController<?>> screens = new ArrayList<>();

	private AppDriver() {
	}

	/**
	 * Pauses and stops every screen opened since the last call, as leaving them does on a phone, so
	 * that none (a reader screen's headset receiver, bus subscription or reader) outlives its test.
	 */
	static void closeScreens() {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop();
		}
		screens.clear();
	}

	/** Starts the local API replacement and card-processing server (idempotent). */
	static void startServers() {
		ApiServer.start();
		EmvServer.start();
	}

	/** Idles the main looper, sleeping a little between rounds, until done holds; fails after about 60 s. */
	static void idleUntil(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("condition not met within 60 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				fail("interrupted");
			}
		}
	}

	/** Starts LoginActivity as the launcher does. */
	static LoginActivity startLogin() {
		startServers();
		// The app's security flags are static and outlive a test's application: start logged out.
		SwipeAppSecurity.isDelayedLock = false;
		goOnline();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return track(Robolectric.buildActivity(LoginActivity.class, launch).setup());
	}

	/** The device's networks carry their type names, as on a device (Robolectric's default ones have none). */
	static void goOnline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
	}

	/** Waits until the activity starts another one and returns that intent (consumed). */
	static Intent nextStarted(Activity from) {
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Builds and shows the activity that the intent names. */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertNotNull(intent);
		if (!intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getName() + " but " + intent.getComponent().getClassName() + " was started");
		}
		return track(Robolectric.buildActivity(type, intent).setup());
	}

	private static <T extends Activity> T track(ActivityController<T> screen) {
		screens.add(screen);
		return screen.get();
	}

	/** Types the four digits of a PIN into four PIN boxes, as a user does. */
	static void typePin(Activity activity, String pin, int... boxIds) {
		for (int i = 0; i < 4; i++) {
			((EditText) activity.findViewById(boxIds[i])).setText(pin.substring(i, i + 1));
		}
	}

	/** Fills and submits the login form. */
	static void submitLogin(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.loginUserTxt)).setText(email);
		((EditText) login.findViewById(R.id.loginPasswordTxt)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
	}

	/** Logs in with the seed account, sets PIN 1234 and returns the MainActivity that opens. */
	static MainActivity loginAndSetPin() {
		return open(MainActivity.class, loginAndSetPinIntent());
	}

	/** As loginAndSetPin, but returns the intent that starts MainActivity, for a test that drives its lifecycle. */
	static Intent loginAndSetPinIntent() {
		LoginActivity login = startLogin();
		submitLogin(login, EMAIL, PASSWORD);
		SetupActivity setup = open(SetupActivity.class, nextStarted(login));
		typePin(setup, PIN, R.id.setupPin1Txt, R.id.setupPin2Txt, R.id.setupPin3Txt, R.id.setupPin4Txt);
		return nextStarted(setup);
	}

	/** Clicks the preference with this key in a preference screen's list, as a tap on its row does. */
	@SuppressWarnings("deprecation")
	static void clickPreference(PreferenceActivity activity, String key) {
		ShadowAlertDialog.reset();
		PreferenceScreen screen = activity.getPreferenceScreen();
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
				screen.onItemClick(activity.getListView(), null, i + activity.getListView().getHeaderViewsCount(), i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no preference " + key + " on the screen");
	}
}
