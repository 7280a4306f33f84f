/*
 * Drives the whole sale flow under Robolectric against the stub ApiServer: entering the amount
 * with a discount, calculating the tax, taking the receipt contact, paying on the hosted page in a
 * WebView or through the reader screen, and the receipt. It covers both the fragment form of the
 * flow inside a GenericFragmentActivity and the activity form. Other tests start sales from links,
 * carry a signature and tip, run the contact-update and signature-upload services, tag the
 * location and work offline. Every test shares ApiServer's static state and BaseActivity's
 * processing flag, which freshServerState resets. shown and waitFor read whichever fragment
 * occupies item_detail_container. pay does the browser's part by fetching the page's HTML, posting
 * its form and handing the redirect to the app's WebViewClient.
 */
package com.evvobex.swipehqc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evvobex.common.PaintView;
import com.evvobex.model.Transaction;
import com.evvobex.service.LocationService;
import com.evvobex.service.UpdateContactService;
import com.evvobex.service.UploadSignatureService;
import com.evvobex.stubs.ApiServer;
import com.telrevik.swipehqc.R;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The sale-flow jobs of issue 6, each run from the app's start against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class SaleFlowJobsTest {

	private static final String VISA = "4111111111111111";
	/** 19 digits: more than a script's number holds exactly. */
	private static final String LONG_VISA = "4111111111111111110";
	/**
	 * Derived from the current year so the card's expiry stays valid whenever the test runs,
	 * unlike the 2020 expiry used to get a decline.
	 */
	private static final String NEXT_YEAR = String.valueOf(Year.now().getValue() + 1);

	/**
	 * The processing flag is static, so without clearing it a sale from an earlier test would
	 * still count as in progress. uriSaleThenLogin relies on there being no sale in progress.
	 */
	@Before
	public void freshServerState() {
		AppDriver.startServers();
		ApiServer.reset();
		BaseActivity.setProcessingTransaction(false);
	}

	@Test
	public void newSaleChecksTheAmountAndAsksForTheTaxBeforeReceiptContact() {
		// Each empty or invalid amount must keep the form in place and show a popup message
		// instead of moving on.
		GenericFragmentActivity host = newSale(AppDriver.loginAndSetPin(), false);
		View form = shown(host).getView();
		clickContinue(host);
		assertEquals("Please enter an amount", popupText());
		type(form, R.id.amountEditText, "0");
		clickContinue(host);
		assertEquals("The amount must be greater than zero", popupText());

		type(form, R.id.amountEditText, "20");
		type(form, R.id.discountAmountEditText, "10");
		((ToggleButton) form.findViewById(R.id.percentDiscountButton)).setChecked(true);
		// The total updates on the form itself: 20 less 10 % is 18.00. Toggling to percent after
		// typing 10 changes the discount from 10 dollars to 10 %.
		assertEquals("18.00", ((TextView) form.findViewById(R.id.totalAmountText)).getText().toString());
		clickContinue(host);

		Transaction sale = transaction(waitFor(host, ReceiptInputFragment.class));
		// The sale stores the discount as an amount, 2, not as the 10 % that was typed.
		assertEquals(0, new BigDecimal("2").compareTo(sale.getDiscount()));
		assertEquals("NZ", sale.getTaxRegion());
		// calculateCharge: 15 % GST on 18.00
		assertEquals(0, new BigDecimal("2.70").compareTo(sale.getTaxAmount()));
		// 18.00 plus 2.70 tax gives a tax-inclusive total of 20.70.
		assertEquals(0, new BigDecimal("20.70").compareTo(sale.getTaxInclusiveTotal()));
	}

	@Test
	public void receiptContactChecksTheEmailAndSkippingAsksFirst() {
		// A partial email is rejected with a popup. Leaving both fields empty is allowed, but only
		// after the user confirms the skip warning.
		GenericFragmentActivity host = saleAtReceiptContact("12.50");
		View form = shown(host).getView();
		type(form, R.id.emailEditText, "mere.parata@");
		clickContinue(host);
		assertEquals("Please enter a valid email address", popupText());

		type(form, R.id.emailEditText, "");
		clickContinue(host);
		AlertDialog skip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.getString(R.string.receiptinputactivity_skip_warning), shadowOf(skip).getMessage().toString());
		skip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Transaction sale = transaction(waitFor(host, PaymentFormFragment.class));
		// After the skip, both contact fields stay null rather than empty strings.
		assertNull(sale.getEmail());
		assertNull(sale.getMobile());
	}

	@Test
	public void cardPaymentOnTheHostedPageApprovesAValidCard() throws Exception {
		GenericFragmentActivity host = saleAtReceiptContact("30");
		type(shown(host).getView(), R.id.emailEditText, "mere.parata@mail.example");
		clickContinue(host);
		WebView page = paymentPage(waitFor(host, PaymentFormFragment.class).getView());
		// The identifier_id query parameter of the loaded page keys the record that the app
		// created on the server.
		String identifierId = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("identifier_id");
		// 30 plus 15 % tax gives the tax-inclusive 34.50 sent to the server.
		assertEquals("34.50", ApiServer.identifier(identifierId).get("amount"));
		assertEquals("mere.parata@mail.example", ApiServer.identifier(identifierId).get("email"));

		pay(page, VISA, "Mere Parata", "12", NEXT_YEAR);

		Transaction sale = transaction(waitFor(host, ReceiptFragment.class));
		assertTrue(sale.getAccepted());
		assertEquals("1111", sale.getCcLast4Digits());
		assertEquals("Mere Parata", sale.getCardHolderName());
		// The receipt's transaction id must be the one the server stored for this identifier.
		assertEquals(ApiServer.identifier(identifierId).get("transaction_id"), sale.getTransactionId());
		assertEquals("Transaction completed", text(shown(host).getView(), R.id.receiptMainMessage));
	}

	@Test
	@Config(shadows = ScriptsWebView.class)
	public void scannedCardIsFilledIntoThePaymentPage() throws Exception {
		GenericFragmentActivity host = saleAtReceiptContact("9");
		type(shown(host).getView(), R.id.mobileEditText, "0211234567");
		clickContinue(host);
		View form = waitFor(host, PaymentFormFragment.class).getView();
		WebView page = paymentPage(form);

		form.findViewById(R.id.btnScanCard).performClick();
		// The scan is started for a result, so its reply is delivered back to the host with
		// receiveResult.
		Intent scan = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
		assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false));
		CreditCard card = new CreditCard(LONG_VISA, 12, Integer.parseInt(NEXT_YEAR), "123", null, "Mere Parata");
		shadowOf(host).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));

		assertEquals("Scan Completed - Card details loaded.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("getElementById('card_type_visa').checked = true"));
		// The number must appear inside quotes in the script, so all 19 digits reach the page
		// unchanged.
		assertTrue(((ScriptsWebView) Shadow.extract(page)).scripts.get(0).contains("loadCard('card_number','" + LONG_VISA + "')"));
		// the browser's part: the page posts what the script filled in
		pay(page, card.cardNumber, "12", String.valueOf(card.expiryYear));
		// pay's four-argument form supplies the cardholder name.
		assertTrue(transaction(waitFor(host, ReceiptFragment.class)).getAccepted());
	}

	@Test
	public void backFromTheReceiptShowsThePaymentPageAgain() throws Exception {
		GenericFragmentActivity host = saleAtReceiptContact("18");
		clickContinue(host);
		// Continuing with no contact raises the skip warning, and confirming it moves on to the
		// payment page.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pay(paymentPage(waitFor(host, PaymentFormFragment.class).getView()), VISA, "12", NEXT_YEAR);
		waitFor(host, ReceiptFragment.class);
		// Back from the receipt must return to the payment page fragment with its WebView still in
		// place.
		host.onBackPressed();
		assertNotNull(paymentPage(waitFor(host, PaymentFormFragment.class).getView()));
	}

	@Test
	public void receiptIsSentAndNewSaleStartsAnotherThatIsDeclined() throws Exception {
		GenericFragmentActivity host = saleAtReceiptContact("15");
		type(shown(host).getView(), R.id.mobileEditText, "0211234567");
		clickContinue(host);
		pay(paymentPage(waitFor(host, PaymentFormFragment.class).getView()), VISA, "12", NEXT_YEAR);
		View receipt = waitFor(host, ReceiptFragment.class).getView();
		String txId = transaction(shown(host)).getTransactionId();
		// The receipt is sent asynchronously, so the test waits until the server has recorded it.
		AppDriver.idleUntil(() -> ApiServer.receipts().size() == 1);
		Map<String, Object> sms = ApiServer.receipts().get(0);
		assertEquals("sms", sms.get("dest"));
		assertEquals("0211234567", sms.get("send_to"));
		assertEquals(txId, sms.get("transaction_id"));

		// New sale on the receipt: the activity form of the flow
		receipt.findViewById(R.id.newSaleButton).performClick();
		// The receipt's New sale starts the activity form of the flow instead of replacing
		// fragments in the host.
		NewTransactionActivity newSale = AppDriver.open(NewTransactionActivity.class, AppDriver.nextStarted(host));
		type(newSale.getWindow().getDecorView(), R.id.amountEditText, "8");
		clickContinue(newSale);
		ReceiptInputActivity contact = AppDriver.open(ReceiptInputActivity.class, AppDriver.nextStarted(newSale));
		type(contact.getWindow().getDecorView(), R.id.emailEditText, "james@mail.example");
		clickContinue(contact);
		PaymentFormActivity payment = AppDriver.open(PaymentFormActivity.class, AppDriver.nextStarted(contact));
		// Moving on to payment finishes the contact screen.
		assertTrue(contact.isFinishing());
		// expired card
		pay(paymentPage(payment.getWindow().getDecorView()), VISA, "01", "2020");

		// A declined sale sends no receipt, so the count stays at the one from the first sale.
		ReceiptActivity declined = AppDriver.open(ReceiptActivity.class, AppDriver.nextStarted(payment));
		assertFalse(transaction(declined.getIntent()).getAccepted());
		assertEquals("Declined", declined.getSupportActionBar().getTitle().toString());
		assertEquals("Transaction declined", text(declined.getWindow().getDecorView(), R.id.receiptMainMessage));
		assertEquals(1, ApiServer.receipts().size());
		declined.findViewById(R.id.homeButton).performClick();
		assertEquals(MainActivity.class.getName(), AppDriver.nextStarted(declined).getComponent().getClassName());
	}

	@Test
	public void signatureAndTipTravelWithTheSaleAndTheSignatureIsUploaded() throws Exception {
		// the seed merchant may use the reader, the reader being the default payment method
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = AppDriver.open(MainActivity.class, uriSaleThenLogin("evvobex://pay/v1?amount=20&description=Cake"));
		ConfirmActivity confirm = AppDriver.open(ConfirmActivity.class, AppDriver.nextStarted(main));
		PaintView pad = (PaintView) confirm.findViewById(R.id.signPaintView);
		clickContinue(confirm);
		// Continuing without a signature is refused with a popup. Clearing a signature must leave
		// the pad empty again.
		assertEquals("Please sign before continuing", popupText());
		sign(pad);
		confirm.findViewById(R.id.clearSignatureBtn).performClick();
		assertTrue(pad.isEmpty());
		sign(pad);

		confirm.findViewById(R.id.addTipBtn).performClick();
		tip(confirm, R.id.percentBtn2);
		// the tip is recalculated by calculateCharge; URI sales carry no tax region
		AppDriver.idleUntil(() -> String.valueOf(confirm.getSupportActionBar().getSubtitle()).contains("tip $2.00"));
		assertEquals("Charge $22.00", confirm.getSupportActionBar().getTitle().toString());
		clickContinue(confirm);

		ReceiptInputActivity contact = AppDriver.open(ReceiptInputActivity.class, AppDriver.nextStarted(confirm));
		type(contact.getWindow().getDecorView(), R.id.mobileEditText, "0219876543");
		clickContinue(contact);
		// the reader screen; its manual entry goes to the payment page with the signature
		SwipeActivity reader = AppDriver.open(SwipeActivity.class, AppDriver.nextStarted(contact));
		shadowOf(reader).clickMenuItem(R.id.action_use_payment_form);
		PaymentFormActivity payment = AppDriver.open(PaymentFormActivity.class, AppDriver.nextStarted(reader));
		WebView page = paymentPage(payment.getWindow().getDecorView());
		String identifierId = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("identifier_id");
		assertEquals("22.00", ApiServer.identifier(identifierId).get("amount"));
		pay(page, VISA, "12", NEXT_YEAR);

		ReceiptActivity receipt = AppDriver.open(ReceiptActivity.class, AppDriver.nextStarted(payment));
		Transaction sale = transaction(receipt.getIntent());
		// The signature and the tip must survive the reader screen and the payment page and arrive
		// in the receipt intent.
		assertNotNull(sale.getSignature());
		assertEquals(0, new BigDecimal("2").compareTo(sale.getTip()));
		// the queued signature starts the upload service, which Robolectric leaves to the test to run
		Intent upload = shadowOf(receipt.getApplication()).getNextStartedService();
		// The signature upload is started as a service when the receipt opens.
		assertEquals(UploadSignatureService.class.getName(), upload.getComponent().getClassName());
		// startCommand passes the intent to the intent service, which does the upload.
		Robolectric.buildIntentService(UploadSignatureService.class, upload).create().startCommand(0, 1);
		AppDriver.idleUntil(() -> ApiServer.signatures().containsKey(sale.getTransactionId()));
		byte[] png = ApiServer.signatures().get(sale.getTransactionId());
		// Bytes 1 to 3 of a PNG file's standard signature spell PNG, which shows the server
		// received an image and not text.
		assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
	}

	@Test
	public void contactUpdatesOfTwoReceiptsEachReachTheirOwnContact() {
		Context app = AppDriver.loginAndSetPin().getApplication();
		// two receipts hand in their contacts at once: the first an email, the second a mobile
		Intent first = new Intent(app, UpdateContactService.class).putExtra(UpdateContactService.EXTRA_TRANSACTION_ID, "700101")
				.putExtra(UpdateContactService.EXTRA_EMAIL, "mere@work.example");
		// The first intent carries only an email and the second only a mobile, each for a
		// different seed transaction.
		Intent second = new Intent(app, UpdateContactService.class).putExtra(UpdateContactService.EXTRA_TRANSACTION_ID, "700103")
				.putExtra(UpdateContactService.EXTRA_MOBILE, "0271112222");
		// Both intents go to the same service instance, the second with start id 2, so both
		// updates are queued while the first may still be under way.
		Robolectric.buildIntentService(UpdateContactService.class, first).create().startCommand(0, 1).get().onStartCommand(second, 0, 2);
		// until both are sent: the second contact has its mobile and the first has changed
		AppDriver.idleUntil(() -> "0271112222".equals(ApiServer.contacts("20418").get(1).get("cont_mobile"))
				&& !"mere.parata@mail.example 0211234567".equals(ApiServer.contacts("20418").get(0).get("cont_email") + " " + ApiServer.contacts("20418").get(0).get("cont_mobile")));
		// The first contact takes the new email and keeps its seed mobile, so the email-only
		// update cleared nothing else and the mobile went only to the second contact.
		assertEquals("mere@work.example", ApiServer.contacts("20418").get(0).get("cont_email"));
		assertEquals("0211234567", ApiServer.contacts("20418").get(0).get("cont_mobile"));
	}

	@Test
	public void saleByUriOpensWithItsValuesAfterLoginAndAUriWithoutAmountIsRefused() throws Exception {
		// The payment page is chosen before login so that the contact screen continues to
		// PaymentFormActivity.
		usePaymentPage(RuntimeEnvironment.getApplication());
		MainActivity main = AppDriver.open(MainActivity.class,
				uriSaleThenLogin("evvobex://pay/v1?amount=20&description=Cake&discountvalue=25&discounttype=percent"));
		// Built with a controller rather than AppDriver.open so the test can later pause and
		// resume it.
		ActivityController<ReceiptInputActivity> screen = Robolectric.buildActivity(ReceiptInputActivity.class, AppDriver.nextStarted(main)).setup();
		ReceiptInputActivity contact = screen.get();
		Transaction sale = transaction(contact.getIntent());
		assertEquals("Cake", sale.getItem());
		// A 25 % discount on 20 is 5, leaving a total of 15.
		assertEquals(0, new BigDecimal("5").compareTo(sale.getDiscount()));
		assertEquals(0, new BigDecimal("15").compareTo(sale.getTotal()));

		// a link without an amount while this sale is open: kept, then refused when the screen resumes
		NewTransactionIntentHandler handler = Robolectric.buildActivity(NewTransactionIntentHandler.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("evvobex://pay/v1?description=Tea"))).setup().get();
		// With a sale already open, the link without an amount finishes at once and starts
		// nothing.
		assertTrue(handler.isFinishing());
		assertNull(shadowOf(handler).getNextStartedActivity());
		// The refusal shows only when the open sale's screen resumes, as a toast, and that screen
		// stays open.
		screen.pause().resume();
		AppDriver.idleUntil(() -> "The sale link has no amount".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(contact.isFinishing());

		type(contact.getWindow().getDecorView(), R.id.emailEditText, "mere.parata@mail.example");
		clickContinue(contact);
		PaymentFormActivity payment = AppDriver.open(PaymentFormActivity.class, AppDriver.nextStarted(contact));
		WebView page = paymentPage(payment.getWindow().getDecorView());
		Map<String, Object> identifier = ApiServer.identifier(Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("identifier_id"));
		// No tax is added, since sales from links carry no tax region.
		assertEquals("15.00", identifier.get("amount"));
		assertEquals("Cake", identifier.get("description"));
	}

	@Test
	public void locationTaggingSendsTheLocationWithTheSale() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Tagging is switched on and a network fix is simulated before any sale screen exists, so
		// the fix is already there when the sale binds the service.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_location_tagging_enabled", true).commit();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(-41.2865);
		here.setLongitude(174.7762);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Robolectric binds services only to what the test names: the service itself
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, LocationService.class), service.onBind(null));

		GenericFragmentActivity host = saleAtReceiptContact("11");
		type(shown(host).getView(), R.id.emailEditText, "mere.parata@mail.example");
		clickContinue(host);
		WebView page = paymentPage(waitFor(host, PaymentFormFragment.class).getView());
		Map<String, Object> identifier = ApiServer.identifier(Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("identifier_id"));
		// The server stores the location as latitude and longitude joined by a comma.
		assertEquals("-41.2865,174.7762", identifier.get("location"));
	}

	@Test
	public void tipInTheFragmentFlowRecalculatesTheCharge() {
		MainActivity main = AppDriver.loginAndSetPin();
		// reader by default: the fragment flow shows the signature screen first
		GenericFragmentActivity host = newSale(main, true);
		type(shown(host).getView(), R.id.amountEditText, "40");
		clickContinue(host);
		View confirm = waitFor(host, ConfirmFragment.class).getView();
		confirm.findViewById(R.id.addTipBtn).performClick();
		tip(host, R.id.percentBtn4);
		// 20 % tip, then 15 % GST on the 40.00 charge
		AppDriver.idleUntil(() -> String.valueOf(host.getSupportActionBar().getSubtitle()).contains("tip $8.00"));
		assertTrue(host.getSupportActionBar().getSubtitle().toString().contains("tax $6.00"));
		// 40.00 plus the 8.00 tip plus 6.00 tax gives 54.00; the tax is taken on 40.00 only, not
		// on the tip.
		assertEquals("Charge $54.00", host.getSupportActionBar().getTitle().toString());
		sign((PaintView) confirm.findViewById(R.id.signPaintView));
		clickContinue(host);
		Transaction sale = transaction(waitFor(host, ReceiptInputFragment.class));
		assertNotNull(sale.getSignature());
		assertEquals(0, new BigDecimal("8").compareTo(sale.getTip()));
	}

	@Test
	public void newSaleShowsTheSpinnerWhileTheTaxIsCalculated() {
		GenericFragmentActivity host = newSale(AppDriver.loginAndSetPin(), false);
		type(shown(host).getView(), R.id.amountEditText, "20");
		// The menu item is clicked directly, without clickContinue's idle step, so the spinner can
		// be seen while the tax is still being calculated.
		shadowOf(host).clickMenuItem(R.id.action_continue);
		// The spinner is the platform's circular progress view, found by its framework id name.
		View spinner = host.findViewById(host.getResources().getIdentifier("progress_circular", "id", "android"));
		assertTrue(spinner.isShown());
		waitFor(host, ReceiptInputFragment.class);
		assertFalse(spinner.isShown());
	}

	@Test
	public void newSaleScreenTotalsOfflineKeepsItsSaleAcrossARotationAndShowsATipThatCannotBeSent() {
		MainActivity main = AppDriver.loginAndSetPin();
		ActivityController<NewTransactionActivity> screen = Robolectric.buildActivity(NewTransactionActivity.class,
				new Intent(main, NewTransactionActivity.class)).setup();
		setOnline(false);
		type(screen.get().getWindow().getDecorView(), R.id.amountEditText, "20");
		// While offline, the total is still worked out on the form: 20 with no discount gives
		// 20.00.
		assertEquals("20.00", text(screen.get().getWindow().getDecorView(), R.id.totalAmountText));
		setOnline(true);
		shadowOf(screen.get()).clickMenuItem(R.id.action_continue);
		// turned while calculateCharge runs
		screen.recreate();
		ConfirmActivity confirm = AppDriver.open(ConfirmActivity.class, AppDriver.nextStarted(screen.get()));
		assertEquals(0, new BigDecimal("3").compareTo(transaction(confirm.getIntent()).getTaxAmount()));

		setOnline(false);
		confirm.findViewById(R.id.addTipBtn).performClick();
		tip(confirm, R.id.percentBtn2);
		// Offline, the tip is still added to the charge shown: 20 plus a 2.00 tip plus 3.00 tax is
		// 25.00.
		assertEquals("Charge $25.00", confirm.getSupportActionBar().getTitle().toString());
	}

	// ---------------------------------------------------------------------------------------------

	private static void setOnline(boolean online) {
		// Every network the shadow reports is switched, so no connection is left that the app
		// could find.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo network : cm.getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		}
	}

	private static void usePaymentPage(Context context) {
		// The value 1 in this preference makes the payment page the default payment method, as the
		// tests that use it show.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_default_payment_method", "1").commit();
	}

	/** Main menu's New sale; reader false makes the payment page the default payment method. */
	private static GenericFragmentActivity newSale(MainActivity main, boolean reader) {
		// With reader true the preference is left as the seed merchant has it, which makes the
		// reader the default.
		if (!reader) {
			usePaymentPage(main);
		}
		main.findViewById(R.id.menu_new_sale_button).performClick();
		GenericFragmentActivity host = AppDriver.open(GenericFragmentActivity.class, AppDriver.nextStarted(main));
		// The host must first show the amount form; every later step relies on that.
		assertTrue(shown(host) instanceof NewTransactionFragment);
		return host;
	}

	private static GenericFragmentActivity saleAtReceiptContact(String amount) {
		GenericFragmentActivity host = newSale(AppDriver.loginAndSetPin(), false);
		type(shown(host).getView(), R.id.amountEditText, amount);
		clickContinue(host);
		waitFor(host, ReceiptInputFragment.class);
		return host;
	}

	/** Opens the app with a sale link, logs in and sets the PIN: returns the intent of the MainActivity that follows. */
	private static Intent uriSaleThenLogin(String uri) {
		// The link arrives as an ACTION_VIEW intent, as if it were opened from outside the app.
		NewTransactionIntentHandler handler = Robolectric.buildActivity(NewTransactionIntentHandler.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
		assertTrue(handler.isFinishing());
		// no sale in progress: the link opens the login screen, which the login below goes through
		assertEquals(LoginActivity.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
		return AppDriver.loginAndSetPinIntent();
	}

	private static Fragment shown(GenericFragmentActivity host) {
		// Transactions committed by the last click are applied first; otherwise the lookup could
		// still return the previous fragment.
		host.getSupportFragmentManager().executePendingTransactions();
		return host.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
	}

	private static <T extends Fragment> T waitFor(GenericFragmentActivity host, Class<T> type) {
		// Both the fragment type and its view are required, since a fragment can be in the
		// container before its view is created, and callers read getView right away.
		AppDriver.idleUntil(() -> type.isInstance(shown(host)) && shown(host).getView() != null);
		return type.cast(shown(host));
	}

	private static Transaction transaction(Fragment fragment) {
		// The fragment flow passes the sale in its arguments under the same key the activity flow
		// uses for its intent extra.
		return (Transaction) fragment.getArguments().getSerializable("com.telrevik.extra.TRANSACTION");
	}

	private static Transaction transaction(Intent intent) {
		return (Transaction) intent.getSerializableExtra("com.telrevik.extra.TRANSACTION");
	}

	private static void clickContinue(Activity activity) {
		// The click runs through the shadow's menu handling, the same path as choosing the item
		// from the action bar.
		shadowOf(activity).clickMenuItem(R.id.action_continue);
		AppDriver.idleUntil(() -> true);
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String popupText() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The message is read from the newest popup window the application has shown; if none was
		// shown, the test fails here.
		assertNotNull("no popup shown", popup);
		return ((TextView) popup.getContentView().findViewById(R.id.messageInfoTxt)).getText().toString();
	}

	/** A stroke across the signature pad. */
	private static void sign(PaintView pad) {
		// All three events share the same down time and advance 10 ms apart, forming one stroke
		// from (10,10) to (60,40).
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
		assertFalse(pad.isEmpty());
	}

	/** In the open tip dialog, picks a percentage and confirms. */
	private static void tip(com.actionbarsherlock.app.SherlockFragmentActivity host, int percentButton) {
		// Pending transactions are applied first so the dialog, added under the tag tip_dialog,
		// can be found.
		host.getSupportFragmentManager().executePendingTransactions();
		TipDialogFragment dialog = (TipDialogFragment) host.getSupportFragmentManager().findFragmentByTag("tip_dialog");
		dialog.getView().findViewById(percentButton).performClick();
		dialog.getView().findViewById(R.id.okButton).performClick();
	}

	/** Keeps every script the app runs in a WebView; Robolectric's own shadow keeps the last one. */
	@Implements(WebView.class)
	public static class ScriptsWebView extends ShadowWebView {
		/**
		 * Reads every script in the order the app evaluated it.
		 */
		final List<String> scripts = new ArrayList<>();

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			// Calling super keeps getLastEvaluatedJavascript working as well.
			super.evaluateJavascript(script, callback);
		}
	}

	/** The payment screen's WebView, once it has been given the payment page. */
	static WebView paymentPage(View root) {
		// The WebView is added to the placeholder at runtime as its first child; the test waits
		// until it has been given a page.
		WebView page = (WebView) ((ViewGroup) root.findViewById(R.id.webViewPlaceHolder)).getChildAt(0);
		AppDriver.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
		return page;
	}

	/**
	 * Pays with the default cardholder name used by most tests.
	 */
	static void pay(WebView page, String card, String month, String year) throws Exception {
		pay(page, card, "Mere Parata", month, year);
	}

	/**
	 * The browser's part: fetches the page the WebView was given, submits its form and hands the
	 * result.php address it is sent to to the screen's own WebViewClient.
	 */
	private static void pay(WebView page, String card, String name, String month, String year) throws Exception {
		// The page is fetched again over HTTP from the address the WebView was given, since the
		// shadow does not render it.
		String url = shadowOf(page).getLastLoadedUrl();
		String html = new String(read(open(url)), StandardCharsets.UTF_8);
		Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
		Matcher identifier = Pattern.compile("name=\"identifier_id\" value=\"([^\"]+)\"").matcher(html);
		// Both the form's action and its hidden identifier field must be present; if not, the
		// whole HTML becomes the failure message.
		assertTrue(html, action.find() && identifier.find());
		// The action is resolved against the page address, so a relative action stays on the same
		// server.
		HttpURLConnection post = open(new URL(new URL(url), action.group(1)).toString());
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		String form = "identifier_id=" + identifier.group(1) + "&card_number=" + card + "&name=" + URLEncoder.encode(name, "UTF-8")
				+ "&expiry_month=" + month + "&expiry_year=" + year + "&cvv=123";
		try (OutputStream out = post.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// The server answers the post with a 302 to its result address. Passing that address to
		// the app's WebViewClient and getting true back means the app, not the WebView, handles
		// the result.
		assertEquals(302, post.getResponseCode());
		String result = post.getHeaderField("Location");
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, result));
		AppDriver.idleUntil(() -> true);
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so callers see the 302 and its Location header themselves.
		connection.setInstanceFollowRedirects(false);
		return connection;
	}

	private static byte[] read(HttpURLConnection connection) throws Exception {
		// Only a 200 response is read; anything else fails the test before the body is touched.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toByteArray();
		}
	}
}
