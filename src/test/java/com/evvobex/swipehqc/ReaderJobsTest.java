/*
 * Runs card-reader sales end to end from login, with the real reader driver exchanging audio with
 * ReaderDevice and the card server replaced by EmvServer. The fragment flow helper fills in
 * amount, signature and receipt contact inside one GenericFragmentActivity, while the activity
 * flow helper walks the same steps through separate activities. Tests plug in, insert or swipe a
 * card, or send raw frames, then wait on status texts or on the fragment shown. They then check
 * the Transaction carried in the fragment's arguments and what ApiServer recorded. Each test
 * starts servers and reader fresh and closes its screens afterwards, because the reader and the
 * processing flag are static.
 */
package com.evvobex.swipehqc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evvobex.common.PaintView;
import com.evvobex.model.Transaction;
import com.evvobex.service.UploadSignatureService;
import com.evvobex.stubs.ApiServer;
import com.evvobex.stubs.emv.EmvServer;
import com.evvobex.stubs.reader.ReaderCard;
import com.evvobex.stubs.reader.ReaderDevice;
import com.evvobex.stubs.reader.ShadowReaderAudioTrack;
import com.telrevik.swipehqc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.time.Year;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The card-reader jobs of issue 7, each from the app's start: the real driver plays its commands to
 * the reader stand-in (ReaderDevice, behind AudioTrack and AudioRecord) and Swipe talks to the
 * card-processing stand-in (EmvServer), which records the sale with the API replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderAudioTrack.class)
public class ReaderJobsTest {

	/**
	 * The expiry is given as year then month, so 2812 appears on the receipt as 12/28.
	 */
	private static final ReaderCard CHIP = ReaderCard.chip("JANE CITIZEN", "4111111111111111", "2812");
	private static final ReaderCard STRIPE = ReaderCard.stripe("TAMA HOHAIA", "5454545454545454", "2905");

	private ReaderDevice reader;

	/**
	 * The order matters: the servers are started and reset before the reader, and the static
	 * processing flag is cleared so that a sale left open by an earlier test does not block this
	 * one.
	 */
	@Before
	public void freshServersAndReader() {
		AppDriver.startServers();
		ApiServer.reset();
		EmvServer.start();
		BaseActivity.setProcessingTransaction(false);
		reader = ReaderDevice.reset();
		// the signature is queued on external storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void leaveTheScreens() {
		// Closing the screens stops a reader or screen of this test from reacting in the next
		// test.
		AppDriver.closeScreens();
	}

	@Test
	public void chipPaymentIsApprovedAndTheReceiptAndSignatureGoOut() {
		GenericFragmentActivity host = readerFragmentFromNewSale("20");
		// The view is taken once, and it stays the swipe fragment's view until the receipt
		// replaces it.
		View screen = shown(host).getView();
		reader.plugIn(host);
		waitForText(screen, R.id.bottomStatusText, host.getString(R.string.swipeactivity_status_swipe_or_insert_card_when_ready));
		assertEquals("Battery high", text(screen, R.id.readerBattValueText));
		reader.insert(CHIP);

		AppDriver.idleUntil(() -> shown(host) instanceof ReceiptFragment && shown(host).getView() != null);
		// The reader must have received both commands during the chip sale.
		assertTrue(reader.commands().containsAll(List.of("32", "34")));
		Transaction sale = transactionOf(host);
		assertEquals("A0000000031010", sale.getAID());
		String receipt = text(shown(host).getView(), R.id.receiptTextView);
		// The receipt must show only the last four digits, along with the holder's name and the
		// expiry as month/year.
		assertTrue(receipt, receipt.contains("**** **** **** 1111") && receipt.contains("JANE CITIZEN") && receipt.contains("12/28"));
		// verifyTransaction gives the id the card server recorded; the receipt and signature follow
		AppDriver.idleUntil(() -> ApiServer.receipts().size() == 1);
		// The transaction id is read from the API replacement's record, so the receipt and
		// signature are matched by the id the server gave.
		String txId = (String) lastTransaction().get("transaction_id");
		assertEquals(sale.getIdentifierId(), lastTransaction().get("identifier_id"));
		assertEquals(txId, ApiServer.receipts().get(0).get("transaction_id"));
		assertEquals("tama@mail.example", ApiServer.receipts().get(0).get("send_to"));
		// Robolectric records started services instead of running them, so the upload service is
		// built and run by hand with the intent the app started.
		Intent upload = shadowOf(host.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(UploadSignatureService.class, upload).create().startCommand(0, 1);
		AppDriver.idleUntil(() -> ApiServer.signatures().containsKey(txId));
	}

	@Test
	public void swipedCardIsApprovedAndAnotherSaleIsDeclinedByItsAmount() {
		GenericFragmentActivity host = readerFragmentFromNewSale("40");
		reader.plugIn(host);
		waitForText(shown(host).getView(), R.id.bottomStatusText, host.getString(R.string.swipeactivity_status_swipe_or_insert_card_when_ready));
		reader.swipe(STRIPE);
		AppDriver.idleUntil(() -> shown(host) instanceof ReceiptFragment && shown(host).getView() != null);
		Transaction sale = transactionOf(host);
		// The expiry 2905 becomes 05/29 on the transaction.
		assertTrue(sale.getAccepted());
		assertEquals("5454", sale.getCcLast4Digits());
		assertEquals("TAMA HOHAIA", sale.getCardHolderName());
		assertEquals("05/29", sale.getCardExpiry());
		assertEquals("accepted", lastTransaction().get("tx_status"));

		// New sale on the receipt: the activity flow. 10.01 and 15 % GST make 11.51, and the card
		// server declines amounts ending in .51
		shown(host).getView().findViewById(R.id.newSaleButton).performClick();
		// the reader is still plugged in: the screen starts it at once
		SwipeActivity swipe = readerActivityFromNewSale(AppDriver.nextStarted(host), "10.01");
		waitForText(swipe.getWindow().getDecorView(), R.id.bottomStatusText, swipe.getString(R.string.swipeactivity_status_swipe_or_insert_card_when_ready));
		reader.swipe(STRIPE);
		waitForText(swipe.getWindow().getDecorView(), R.id.middleStatusText, swipe.getString(R.string.swipeactivity_error_declined));
		assertEquals(View.VISIBLE, swipe.findViewById(R.id.statusIcon).getVisibility());
		assertEquals("declined", lastTransaction().get("tx_status"));
		// The recorded amount includes the tax, which proves the tax was added before the server
		// was asked.
		assertEquals("11.51", lastTransaction().get("tx_amount"));
	}

	@Test
	public void readerErrorsShowTheirScreensAndRetryStartsAgain() {
		GenericFragmentActivity host = readerFragmentFromNewSale("25");
		View screen = shown(host).getView();
		// nothing plugged in
		waitForText(screen, R.id.bottomStatusText, host.getString(R.string.swipeactivity_status_insert_reader_now));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.insertReaderContainer).getVisibility());

		// The first identifier arrives in the background, so the wait comes before it is saved for
		// the comparison.
		AppDriver.idleUntil(() -> transactionOf(host).getIdentifierId() != null);
		String firstIdentifier = transactionOf(host).getIdentifierId();
		// battery returns the reader, so the level is set before the plug-in and the critical
		// level is reported at once.
		reader.battery(ReaderDevice.BATTERY_CRITICAL).plugIn(host);
		waitForText(screen, R.id.statusTitleText, host.getString(R.string.swipeactivity_error_battery_critical_title));

		// Retry asks for a new identifier and starts the reader again
		reader.battery(ReaderDevice.BATTERY_FULL);
		screen.findViewById(R.id.retryButton).performClick();
		AppDriver.idleUntil(() -> transactionOf(host).getIdentifierId() != null);
		// A different identifier shows that Retry requested a new one instead of reusing the
		// first.
		assertNotEquals(firstIdentifier, transactionOf(host).getIdentifierId());
		// the old reader object is shut down and a new one made 2 s later
		idleWithClock(() -> reader.commands().lastIndexOf("42") > reader.commands().indexOf("42"));
		waitForText(screen, R.id.bottomStatusText, host.getString(R.string.swipeactivity_status_swipe_or_insert_card_when_ready));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bottomStatusText).getVisibility());

		// a chip card swiped is sent to the chip
		reader.swipe(CHIP);
		waitForText(screen, R.id.statusTitleText, host.getString(R.string.swipeactivity_error_use_chip_card_title));
		// The chip card swiped must not reach the command sent when the chip sale ran in the first
		// test.
		assertFalse(reader.commands().contains("32"));
	}

	@Test
	@Config(shadows = EvenPlayBuffer.class)
	public void commandsFillingThePlayBufferAndAShortFrameHeardBackLeaveTheReaderWorking() {
		GenericFragmentActivity host = readerFragmentFromNewSale("30");
		reader.plugIn(host);
		// every one-byte command fills the play buffer exactly
		waitForText(shown(host).getView(), R.id.bottomStatusText, host.getString(R.string.swipeactivity_status_swipe_or_insert_card_when_ready));
		// the phone's own card test heard back: a frame of length 1
		reader.sendRaw((byte) 0x65, (byte) 0x56, (byte) 0x00, (byte) 0x01, (byte) 0x31, (byte) 0x03).swipe(STRIPE);
		AppDriver.idleUntil(() -> shown(host) instanceof ReceiptFragment && shown(host).getView() != null);
	}

	/** A play buffer of 1040 shorts, the length of a one-byte command's frame (13 bytes of 80 shorts). */
	@Implements(AudioTrack.class)
	public static class EvenPlayBuffer extends ShadowReaderAudioTrack {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRateInHz, int channelConfig, int audioFormat) {
			return 1040;
		}
	}

	@Test
	public void readerScreenAnimationsStopWhenTheirViewsHide() {
		// 10.01 and 15 % GST make 11.51, which the card server declines
		SwipeActivity swipe = readerActivityFromNewSale(new Intent(AppDriver.loginAndSetPin(), NewTransactionActivity.class), "10.01");
		View screen = swipe.getWindow().getDecorView();
		View arrow = swipe.findViewById(R.id.downArrow1);
		reader.plugIn(swipe);
		waitForText(screen, R.id.bottomStatusText, swipe.getString(R.string.swipeactivity_status_swipe_or_insert_card_when_ready));
		// the hidden insert-reader arrows stay still
		float alpha = arrow.getAlpha();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(alpha, arrow.getAlpha(), 0f);
		reader.swipe(STRIPE);
		waitForText(screen, R.id.middleStatusText, swipe.getString(R.string.swipeactivity_error_declined));
		// the card animation stopped with the processing and error views
		assertEquals(View.GONE, swipe.findViewById(R.id.cardBack).getVisibility());
		assertEquals(View.GONE, swipe.findViewById(R.id.cardFront).getVisibility());
	}

	@Test
	public void enterCardDetailsInsteadTakesTheSaleToThePaymentForm() throws Exception {
		GenericFragmentActivity host = readerFragmentFromNewSale("21.50");
		Menu menu = CatalogueJobsTest.optionsMenu(host);
		// The result is unused; the lookup fails the test if the Help item is missing.
		CatalogueJobsTest.menuItem(menu, "Help");
		host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, CatalogueJobsTest.menuItem(menu, "Enter card details instead"));
		PaymentFormActivity payment = AppDriver.open(PaymentFormActivity.class, AppDriver.nextStarted(host));
		WebView page = SaleFlowJobsTest.paymentPage(payment.getWindow().getDecorView());
		// The payment page is keyed by the identifier in its URL, and the amount is looked up on
		// the server through that identifier.
		String identifierId = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("identifier_id");
		// 21.50 × 1.15 = 24.725, which rounds to 24.73.
		assertEquals("24.73", ApiServer.identifier(identifierId).get("amount"));
		// Next year's expiry keeps the test card valid whenever the test runs.
		SaleFlowJobsTest.pay(page, "4111111111111111", "12", String.valueOf(Year.now().getValue() + 1));
		ReceiptActivity receipt = AppDriver.open(ReceiptActivity.class, AppDriver.nextStarted(payment));
		assertTrue(((Transaction) receipt.getIntent().getSerializableExtra("com.telrevik.extra.TRANSACTION")).getAccepted());
	}

	// ---------------------------------------------------------------------------------------------

	/** The activity flow from New sale: amount, signature, mobile number, then the reader screen. */
	private static SwipeActivity readerActivityFromNewSale(Intent newSale, String amount) {
		NewTransactionActivity form = AppDriver.open(NewTransactionActivity.class, newSale);
		((EditText) form.findViewById(R.id.amountEditText)).setText(amount);
		clickContinue(form);
		ConfirmActivity confirm = AppDriver.open(ConfirmActivity.class, AppDriver.nextStarted(form));
		sign((PaintView) confirm.findViewById(R.id.signPaintView));
		clickContinue(confirm);
		ReceiptInputActivity contact = AppDriver.open(ReceiptInputActivity.class, AppDriver.nextStarted(confirm));
		((EditText) contact.findViewById(R.id.mobileEditText)).setText("0219876543");
		clickContinue(contact);
		return AppDriver.open(SwipeActivity.class, AppDriver.nextStarted(contact));
	}

	/** Main menu's New sale in the fragment flow: amount, signature, email, then the reader fragment. */
	private static GenericFragmentActivity readerFragmentFromNewSale(String amount) {
		// Each step waits until the next fragment and its view exist, because the fragment swaps
		// after Continue are not immediate.
		MainActivity main = AppDriver.loginAndSetPin();
		main.findViewById(R.id.menu_new_sale_button).performClick();
		GenericFragmentActivity host = AppDriver.open(GenericFragmentActivity.class, AppDriver.nextStarted(main));
		((EditText) shown(host).getView().findViewById(R.id.amountEditText)).setText(amount);
		clickContinue(host);
		AppDriver.idleUntil(() -> shown(host) instanceof ConfirmFragment && shown(host).getView() != null);
		sign((PaintView) shown(host).getView().findViewById(R.id.signPaintView));
		clickContinue(host);
		AppDriver.idleUntil(() -> shown(host) instanceof ReceiptInputFragment && shown(host).getView() != null);
		((EditText) shown(host).getView().findViewById(R.id.emailEditText)).setText("tama@mail.example");
		clickContinue(host);
		AppDriver.idleUntil(() -> shown(host) instanceof SwipeFragment && shown(host).getView() != null);
		return host;
	}

	private static Fragment shown(GenericFragmentActivity host) {
		// Pending transactions run first, so a fragment that was committed a moment ago can
		// already be found.
		host.getSupportFragmentManager().executePendingTransactions();
		return host.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
	}

	private static Transaction transactionOf(GenericFragmentActivity host) {
		// Reads the transaction that the shown fragment received in its arguments; it fails if the
		// fragment has no arguments.
		return (Transaction) shown(host).getArguments().getSerializable("com.telrevik.extra.TRANSACTION");
	}

	private static Map<String, Object> lastTransaction() {
		// The last entry recorded for the merchant is the latest sale; an empty list throws
		// IndexOutOfBoundsException.
		List<Map<String, Object>> all = ApiServer.transactions(((MyApplication) RuntimeEnvironment.getApplication()).getMerchant().getMerchantId());
		return all.get(all.size() - 1);
	}

	/** As AppDriver.idleUntil, letting the main looper's clock run with real time, for the app's delayed work. */
	private static void idleWithClock(BooleanSupplier done) {
		// Each check moves the main looper's clock 50 ms forward before testing, so delayed posts,
		// such as the 2 s reader restart, can become due.
		AppDriver.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return done.getAsBoolean();
		});
	}

	private static void waitForText(View root, int id, String expected) {
		// Waits until the text matches exactly; text that never matches leaves idleUntil to end
		// the wait.
		AppDriver.idleUntil(() -> expected.equals(text(root, id)));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void clickContinue(Activity activity) {
		// Continue is an options item, clicked through the shadow as the action bar would click
		// it.
		shadowOf(activity).clickMenuItem(R.id.action_continue);
		AppDriver.idleUntil(() -> true);
	}

	private static void sign(PaintView pad) {
		// Down, move and up events draw one stroke from (10, 10) to (60, 40) over 20 ms, enough
		// for the pad to hold a signature.
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
	}
}
