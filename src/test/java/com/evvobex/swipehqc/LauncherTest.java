/*
 * Starts the app from its launcher and checks that a signed-out user gets the login form with
 * every field shown and New Zealand as the preselected region.
 */
package com.evvobex.swipehqc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import com.evvobex.model.SwipeRegion;
import com.telrevik.swipehqc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherShowsLoginForm() throws Exception {
		Activity activity = StartApp.launch();

		assertTrue(activity instanceof LoginActivity);
		for (int id : new int[] { R.id.loginUserTxt, R.id.loginPasswordTxt, R.id.loginBtn, R.id.loginForgotPassBtn, R.id.loginSignupBtn }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		Spinner regions = (Spinner) activity.findViewById(R.id.countrySpinner);
		// The spinner's items are SwipeRegion objects, so the default is checked by country code,
		// not by the displayed label.
		assertEquals("NZ", ((SwipeRegion) regions.getSelectedItem()).getCountryCode());
	}
}
