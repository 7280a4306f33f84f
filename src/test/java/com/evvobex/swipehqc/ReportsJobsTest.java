/*
 * Drives the app under Robolectric from login through its transaction and invoice reports, against
 * the stub ApiServer and its seed data. Each test logs in with AppDriver.loginAndSetPin, opens a
 * screen from the main menu (a GenericFragmentActivity host) or from the older MenuActivity, and
 * waits with idleUntil for the list adapter to be filled before it asserts on rows, totals, detail
 * fields and the intents that are started. ApiServer holds static state that all the tests share,
 * so seedData resets it around each one. The helpers at the end click rows, read text, check list
 * contents and totals, and post the payment page's card form over HTTP the way a browser would.
 */
package com.evvobex.swipehqc;

import static com.evvobex.swipehqc.AppDriver.idleUntil;
import static com.evvobex.swipehqc.AppDriver.nextStarted;
import static com.evvobex.swipehqc.AppDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvobex.model.CompletedTransaction;
import com.evvobex.model.CompletedTransactionPOJO;
import com.evvobex.model.InvoicePOJO;
import com.evvobex.model.Transaction;
import com.evvobex.stubs.ApiServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.telrevik.swipehqc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;

/**
 * Transactions with their totals and details on a map, and invoices with their details, run from
 * the app's start against the API replacement in stubs/ (seed data: stubs/data/seed.json).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest {

	/**
	 * The seed merchant whose data changeMerchant edits and whose transactions assertTotalsShown
	 * sums.
	 */
	private static final String MERCHANT_ID = "20418";

	/** Seed transactions of the last week, newest first. */
	private static final String[] SEED_TRANSACTIONS_NEWEST_FIRST = {"700101", "700103", "700102", "700104"};

	/**
	 * Running both before and after each test means a test starts from seed data and leaves none
	 * of its changes behind, such as a paid invoice or a removed suburb. startServers is called
	 * each time, ahead of reset.
	 */
	@Before
	@After
	public void seedData() {
		AppDriver.startServers();
		ApiServer.reset();
	}

	/**
	 * Row 0 of the list is not a transaction, so the seed ids are checked from row 1. The options
	 * menu must also offer Help and Settings, and choosing Settings must start SettingsActivity.
	 */
	@Test
	public void transactionsFromMainMenuAreListedNewestFirstWithTotals() {
		MainActivity main = AppDriver.loginAndSetPin();
		GenericFragmentActivity screen = openFromMainMenu(main, R.id.menu_transactions_button);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Waiting for more than one row rather than just an adapter, because the first row is not
		// a transaction and can be there before the data arrives.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		assertListedIds(list, 1);
		assertTotalsShown(screen);
		Menu menu = CatalogueJobsTest.optionsMenu(screen);
		// Help is only looked up, not selected.
		CatalogueJobsTest.menuItem(menu, "Help");
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, CatalogueJobsTest.menuItem(menu, "Settings"));
		open(SettingsActivity.class, nextStarted(screen));
	}

	@Test
	public void transactionsFromOlderMenuAreListedNewestFirstWithTotals() {
		AppDriver.loginAndSetPin();
		TransactionsActivity screen = openFromOlderMenu(TransactionsActivity.class, R.id.menuTransactionsBtn);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		assertListedIds(list, 1);
		assertTotalsShown(screen);
	}

	@Test
	public void transactionDetailsShowTheTransactionOnTheMap() {
		// the customer's address lacks its suburb
		ApiServer.changeMerchant(MERCHANT_ID, m -> ((Map<?, ?>) ((java.util.List<?>) m.get("contacts")).get(0)).remove("cont_suburb"));
		// The suburb removed above does not appear in the expected address.
		String address = "12 Quay Street, Wellington, 6011, New Zealand";
		MainActivity main = AppDriver.loginAndSetPin();
		GenericFragmentActivity screen = openFromMainMenu(main, R.id.menu_transactions_button);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// Row 1 is the newest seed transaction, 700101.
		clickRow(list, 1);
		GenericFragmentActivity details = open(GenericFragmentActivity.class, nextStarted(screen));
		assertEquals("700101", text(details, R.id.transdetailsReferenceTxt));
		assertEquals("**** **** **** 4242", text(details, R.id.transdetailsCardNoTxt));
		assertEquals("Accepted", text(details, R.id.transdetailsStatusTxt));
		assertTrue(text(details, R.id.transdetailsAmountTxt).contains("11.50"));
		assertEquals("Mere Parata", text(details, R.id.transdetailsCardnameTxt));
		assertEquals(address, text(details, R.id.transdetailsAddressTxt));
		// The fragment flow shows its map in a MapView, while the older details screen below uses
		// a SupportMapFragment; both must be centred on the same seed point.
		assertPointsAtSeedLocation(((MapView) details.findViewById(R.id.mapView)).getMap());

		// The older screens hand the same transaction to TransactionDetailsActivity.
		TransactionsActivity older = openFromOlderMenu(TransactionsActivity.class, R.id.menuTransactionsBtn);
		ListView olderList = (ListView) older.findViewById(android.R.id.list);
		idleUntil(() -> olderList.getAdapter() != null && olderList.getAdapter().getCount() > 1);
		clickRow(olderList, 1);
		Intent detailsIntent = nextStarted(older);
		// The older list passes the transaction itself as a serializable extra, not just its id.
		assertEquals("700101", ((CompletedTransaction) detailsIntent.getSerializableExtra("com.telrevik.extra.TRANSACTION")).getTransaction_id());
		TransactionDetailsActivity olderDetails = open(TransactionDetailsActivity.class, detailsIntent);
		assertEquals("**** **** **** 4242", text(olderDetails, R.id.transdetailsCardNoTxt));
		assertEquals(address, text(olderDetails, R.id.transdetailsAddressTxt));
		SupportMapFragment map = (SupportMapFragment) olderDetails.getSupportFragmentManager().findFragmentById(R.id.mapContainer);
		assertPointsAtSeedLocation(map.getMap());
	}

	@Test
	public void transactionWithoutLocationSaysSoInsteadOfAMap() {
		MainActivity main = AppDriver.loginAndSetPin();
		GenericFragmentActivity screen = openFromMainMenu(main, R.id.menu_transactions_button);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// Row 2 is the second newest seed transaction, 700103, which has no location, so the map
		// view is hidden entirely.
		clickRow(list, 2);
		GenericFragmentActivity details = open(GenericFragmentActivity.class, nextStarted(screen));
		assertEquals("700103", text(details, R.id.transdetailsReferenceTxt));
		assertEquals(View.GONE, details.findViewById(R.id.mapView).getVisibility());
	}

	@Test
	public void listsAnsweredWhileTheirScreenIsAwayShowWhenItReturns() {
		// The fetch is answered while each screen is stopped, so the list must be filled and the
		// progress view hidden by the time the screen comes back.
		MainActivity main = AppDriver.loginAndSetPin();
		// The user leaves the transactions screen before its fetch is answered, then comes back.
		ActivityController<GenericFragmentActivity> transactions = leaveBeforeTheServerAnswers(main, R.id.menu_transactions_button);
		ListView list = (ListView) transactions.get().findViewById(android.R.id.list);
		// Only the adapter is awaited here: the screen is still stopped, and the rows are checked
		// after it comes back.
		idleUntil(() -> list.getAdapter() != null);
		transactions.restart().resume();
		assertListedIds(list, 1);
		assertEquals(View.GONE, transactions.get().findViewById(R.id.progressView).getVisibility());
		// Each controller is torn down before the next screen is built from the same main
		// activity.
		transactions.pause().stop().destroy();

		// The invoices screen, left the same way, is turned before the user comes back.
		ActivityController<GenericFragmentActivity> invoices = leaveBeforeTheServerAnswers(main, R.id.menu_invoices_button);
		idleUntil(() -> ((ListView) invoices.get().findViewById(android.R.id.list)).getAdapter() != null);
		// recreate swaps in a new activity instance, so every later get() reads the new one; its
		// two rows must come from the answer that reached the old instance.
		invoices.recreate().restart().resume();
		assertEquals(2, ((ListView) invoices.get().findViewById(android.R.id.list)).getAdapter().getCount());
		assertEquals(View.GONE, invoices.get().findViewById(R.id.progressBar).getVisibility());
		invoices.pause().stop().destroy();
	}

	@Test
	public void openInvoicesAreListedAndSearchableByCustomerName() {
		MainActivity main = AppDriver.loginAndSetPin();
		GenericFragmentActivity screen = openFromMainMenu(main, R.id.menu_invoices_button);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter() != null);
		// INV-1040 is paid, so only the two open invoices are listed.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(invoiceNumbers(list.getAdapter()).contains("INV-1041"));
		assertTrue(invoiceNumbers(list.getAdapter()).contains("INV-1042"));

		// The older invoices screen must list the same two open invoices.
		InvoicesActivity older = openFromOlderMenu(InvoicesActivity.class, R.id.menuInvoicesBtn);
		ListView olderList = (ListView) older.findViewById(android.R.id.list);
		idleUntil(() -> olderList.getAdapter() != null);
		assertEquals(2, olderList.getAdapter().getCount());
		((android.widget.Filterable) olderList.getAdapter()).getFilter().filter("reid");
		// Filtering runs asynchronously, so the test waits for the count to drop. The lower-case
		// query matches only the customer of INV-1041, which shows the match ignores case.
		idleUntil(() -> olderList.getAdapter().getCount() == 1);
		assertEquals("INV-1041", ((InvoicePOJO) olderList.getAdapter().getItem(0)).inv_number);
	}

	@Test
	public void invoiceDetailsShowTheInvoiceWithPay() {
		MainActivity main = AppDriver.loginAndSetPin();
		GenericFragmentActivity screen = openFromMainMenu(main, R.id.menu_invoices_button);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter() != null);
		// The row is found by invoice number because the list's order is not fixed by these tests.
		int row = invoiceNumbers(list.getAdapter()).indexOf("INV-1041");
		clickRow(list, row);
		GenericFragmentActivity details = open(GenericFragmentActivity.class, nextStarted(screen));
		assertEquals("Tom Reid", text(details, R.id.invoiceCustnameTxt));
		assertEquals("Invoice no. INV-1041", text(details, R.id.invoiceInvoicenoTxt));
		assertTrue(text(details, R.id.invoiceAmountTxt).contains("420.00"));
		assertEquals("Status: Sent", text(details, R.id.invoiceStatusTxt));
		// Pay is offered because the invoice is still unpaid, as its Sent status shows.
		assertEquals(View.VISIBLE, details.findViewById(R.id.invoicePayButton).getVisibility());

		// Pay starts the payment page with the invoice's own identifier.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_default_payment_method", "1").commit();
		// The preference is written before the click so that Pay goes to the payment page rather
		// than the card reader.
		details.findViewById(R.id.invoicePayButton).performClick();
		Intent payment = nextStarted(details);
		assertEquals(PaymentFormActivity.class.getName(), payment.getComponent().getClassName());
		Transaction invoice = (Transaction) payment.getSerializableExtra("com.telrevik.extra.TRANSACTION");
		assertEquals(Transaction.TRANSACTION_TYPE.INVOICE, invoice.getTransactionType());
		assertEquals("INV3H8W6P2X5", invoice.getIdentifierId());
		// compareTo ignores scale, so 420.00 and 420.0 count as equal, which BigDecimal.equals
		// would not allow.
		assertEquals(0, new BigDecimal("420.00").compareTo(invoice.getTotal()));
	}

	@Test
	public void unpaidInvoiceIsPaidOnThePaymentPageAndThenNoLongerOpen() throws Exception {
		MainActivity main = AppDriver.loginAndSetPin();
		// The merchant takes payments on the payment page rather than the card reader (a Settings choice).
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_default_payment_method", "1").commit();
		InvoicesActivity invoices = openFromOlderMenu(InvoicesActivity.class, R.id.menuInvoicesBtn);
		ListView list = (ListView) invoices.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter() != null);
		clickRow(list, invoiceNumbers(list.getAdapter()).indexOf("INV-1041"));
		InvoiceDetailActivity detail = open(InvoiceDetailActivity.class, nextStarted(invoices));
		assertEquals("Invoice no. INV-1041", text(detail, R.id.invoiceInvoicenoTxt));
		assertEquals("Tom Reid", text(detail, R.id.invoiceCustnameTxt));

		// Pay goes through the flow controller to the payment page of the invoice's identifier.
		detail.findViewById(R.id.invoicePayButton).performClick();
		// Opening the payment form finishes the invoice detail screen, which the next assertion
		// checks.
		PaymentFormActivity form = open(PaymentFormActivity.class, nextStarted(detail));
		assertTrue(detail.isFinishing());
		WebView page = (WebView) ((ViewGroup) form.findViewById(R.id.webViewPlaceHolder)).getChildAt(0);
		// The page URL carries the identifier as a query parameter and later serves as the base
		// address for the form post.
		String pageUrl = shadowOf(page).getLastLoadedUrl();
		assertTrue(pageUrl, pageUrl.contains("identifier_id=INV3H8W6P2X5"));

		// The customer fills in the card form; the page then navigates to its result.
		String result = submitCardForm(pageUrl, "INV3H8W6P2X5", "4242424242424242", "Tom Reid");
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, result));
		Intent receipt = nextStarted(form);
		assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
		Transaction paid = (Transaction) receipt.getSerializableExtra("com.telrevik.extra.TRANSACTION");
		assertTrue(paid.getAccepted());
		assertEquals("4242", paid.getCcLast4Digits());
		open(ReceiptActivity.class, receipt);

		// The invoice is paid, so it is no longer among the open invoices.
		assertEquals("paid", ApiServer.identifier("INV3H8W6P2X5").get("status"));
		// The second invoice is then paid without the app, by posting to the same page address:
		// submitCardForm resolves pay.php against pageUrl, so the identifier already in that URL
		// does not matter.
		GenericFragmentActivity again = openFromMainMenu(main, R.id.menu_invoices_button);
		ListView open = (ListView) again.findViewById(android.R.id.list);
		idleUntil(() -> open.getAdapter() != null);
		assertEquals(java.util.Arrays.asList("INV-1042"), invoiceNumbers(open.getAdapter()));

		// Once the customer has paid the last one online, the empty view shows with its link.
		submitCardForm(pageUrl, "INV5B1R7T3N8", "4242424242424242", "Sam Te Rangi");
		GenericFragmentActivity none = openFromMainMenu(main, R.id.menu_invoices_button);
		ListView empty = (ListView) none.findViewById(android.R.id.list);
		idleUntil(() -> empty.getAdapter() != null);
		assertEquals(0, empty.getAdapter().getCount());
		assertEquals(View.VISIBLE, none.findViewById(R.id.emptyView).getVisibility());
		assertTrue(text(none, R.id.emptyViewSubtitle).contains("merchant console"));
	}

	// --- steps ---

	/** Posts the payment page's card form as a browser does and returns where it redirects (result.php). */
	private static String submitCardForm(String pageUrl, String identifier, String card, String name) throws Exception {
		// pay.php replaces the last path segment of the page address, so the post goes to the same
		// server and directory as the page.
		HttpURLConnection post = (HttpURLConnection) new URL(new URL(pageUrl), "pay.php").openConnection();
		// Redirects are not followed, so the 302 response and its Location header can be read
		// directly.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		// An expiry two years ahead of the current year keeps the card valid whenever the test
		// runs.
		String year = String.valueOf(java.time.Year.now().getValue() + 2);
		// Only the name is URL-encoded, because it contains a space; the identifier and card
		// number are sent as they are.
		String body = "identifier_id=" + identifier + "&card_number=" + card + "&name=" + URLEncoder.encode(name, "UTF-8")
				+ "&expiry_month=12&expiry_year=" + year + "&cvv=123";
		post.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		assertEquals(302, post.getResponseCode());
		return post.getHeaderField("Location");
	}

	/** Opens a screen from the main menu and leaves it (pause, stop) while the API replacement holds its answers. */
	private static ActivityController<GenericFragmentActivity> leaveBeforeTheServerAnswers(MainActivity main, int menuButton) {
		// The click only records the intent the main menu starts. Robolectric then builds the
		// activity from it, so the test controls each lifecycle step.
		main.findViewById(menuButton).performClick();
		Intent intent = nextStarted(main);
		java.util.List<ActivityController<GenericFragmentActivity>> screen = new java.util.ArrayList<>();
		// The screen is created, started, resumed, paused and stopped inside the changeMerchant
		// callback, so its fetch goes out while the server is held there. The one-element list
		// carries the controller out of the lambda, which cannot assign a local variable.
		ApiServer.changeMerchant(MERCHANT_ID, m -> screen.add(Robolectric.buildActivity(GenericFragmentActivity.class, intent).setup().pause().stop()));
		return screen.get(0);
	}

	private static GenericFragmentActivity openFromMainMenu(MainActivity main, int menuButton) {
		main.findViewById(menuButton).performClick();
		return open(GenericFragmentActivity.class, nextStarted(main));
	}

	/** Opens a screen from the older main menu, MenuActivity (once logged in). */
	private static <T extends Activity> T openFromOlderMenu(Class<T> type, int menuButton) {
		// A new MenuActivity is built and set up on every call; it relies on the login that the
		// caller has already done.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(menuButton).performClick();
		return open(type, nextStarted(menu));
	}

	private static void clickRow(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// getView with no recycled view supplies a row view, and performItemClick passes it to the
		// list's item click listener together with the position and its adapter id.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Rows after the header hold the seed transactions, newest first. */
	private static void assertListedIds(ListView list, int firstRow) {
		// The count must equal the leading rows plus the four seed transactions exactly, so with
		// firstRow 1 the list holds 5 rows, and any extra or missing transaction fails the test.
		ListAdapter adapter = list.getAdapter();
		assertEquals(firstRow + SEED_TRANSACTIONS_NEWEST_FIRST.length, adapter.getCount());
		for (int i = 0; i < SEED_TRANSACTIONS_NEWEST_FIRST.length; i++) {
			assertEquals(SEED_TRANSACTIONS_NEWEST_FIRST[i], ((CompletedTransactionPOJO) adapter.getItem(firstRow + i)).transaction_id);
		}
	}

	/** Today has no seed sale; the month so far holds the accepted ones since the 1st. */
	private static void assertTotalsShown(Activity screen) {
		// The month start is taken in the device's local time zone, on the 1st at 00:00:00.
		Calendar monthStart = Calendar.getInstance();
		monthStart.set(Calendar.DAY_OF_MONTH, 1);
		monthStart.set(Calendar.HOUR_OF_DAY, 0);
		monthStart.set(Calendar.MINUTE, 0);
		monthStart.set(Calendar.SECOND, 0);
		BigDecimal monthToDate = BigDecimal.ZERO;
		for (Map<String, Object> tx : ApiServer.transactions(MERCHANT_ID)) {
			// tx_date holds seconds since the epoch, so it is multiplied by 1000 before being
			// compared with the Calendar's milliseconds. Only accepted transactions count toward
			// the total.
			if ("accepted".equals(tx.get("tx_status")) && Long.parseLong((String) tx.get("tx_date")) * 1000 >= monthStart.getTimeInMillis()) {
				monthToDate = monthToDate.add(new BigDecimal((String) tx.get("tx_amount")));
			}
		}
		// "-" is what the field shows until the totals arrive.
		idleUntil(() -> !"-".equals(text(screen, R.id.transMtdTxt)));
		assertEquals("$0.00", text(screen, R.id.transTodayTxt));
		// For example, accepted sales of 11.50 and 20.00 this month give "$31.50"; the sum is
		// formatted to two decimals.
		assertEquals("$" + String.format("%.2f", monthToDate), text(screen, R.id.transMtdTxt));
	}

	private static java.util.List<String> invoiceNumbers(ListAdapter adapter) {
		java.util.List<String> numbers = new java.util.ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Numbers come back in adapter order, so indexOf gives the row to click, or -1 if the
			// invoice is not listed.
			numbers.add(((InvoicePOJO) adapter.getItem(i)).inv_number);
		}
		return numbers;
	}

	private static void assertPointsAtSeedLocation(GoogleMap map) {
		// Both the camera target and the only marker must sit on the seed coordinates, within 1e-6
		// degrees; only the marker's latitude is checked.
		LatLng target = map.getCameraPosition().target;
		assertEquals(-41.2924, target.latitude, 1e-6);
		assertEquals(174.7787, target.longitude, 1e-6);
		assertEquals(1, map.getMarkers().size());
		assertEquals(-41.2924, map.getMarkers().get(0).getPosition().latitude, 1e-6);
	}
}
