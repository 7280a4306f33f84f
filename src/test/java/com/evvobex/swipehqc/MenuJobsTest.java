/*
 * Tests the older menu screen that the app returns to when a card sale is cancelled, and the older
 * product, detail and cart activities reached from it. Each test reaches MenuActivity through
 * cancelSale, which runs a full cart sale from login up to the card screen and backs out. The
 * first two tests change the seed merchant in ApiServer and wait for the menu's sync to carry the
 * change into the app's Merchant, and into the stored fields when the merchant was loaded from the
 * database. Shared helpers and the static reset come from CatalogueJobsTest.
 */
package com.evvobex.swipehqc;

import static com.evvobex.swipehqc.AppDriver.idleUntil;
import static com.evvobex.swipehqc.AppDriver.nextStarted;
import static com.evvobex.swipehqc.AppDriver.open;
import static com.evvobex.swipehqc.CatalogueJobsTest.clickRow;
import static com.evvobex.swipehqc.CatalogueJobsTest.menuItem;
import static com.evvobex.swipehqc.CatalogueJobsTest.openProducts;
import static com.evvobex.swipehqc.CatalogueJobsTest.openRow;
import static com.evvobex.swipehqc.CatalogueJobsTest.optionsMenu;
import static com.evvobex.swipehqc.CatalogueJobsTest.rowText;
import static com.evvobex.swipehqc.CatalogueJobsTest.text;
import static com.evvobex.swipehqc.CatalogueJobsTest.withSeedMerchant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;
import com.evvobex.model.Merchant;
import com.evvobex.model.Transaction;
import com.telrevik.swipehqc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** Issue 9, jobs 4 and 5: the older menu with its merchant sync, and the older product screens. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	@Before
	@After
	public void reset() throws Exception {
		// The same reset as the catalogue tests, since these tests also depend on the seed
		// catalogue and the product manager singleton.
		CatalogueJobsTest.resetState();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aCancelledSaleReturnsToTheOlderMenuWhichSyncsTheMerchantAndOpensEachScreen() {
		// the merchant changed on the server since the login
		withSeedMerchant(m -> {
			((Map<String, Object>) m.get("fields")).put("mc_company", "Harbour Cafe and Bakery");
			((Map<String, Object>) ((List<?>) m.get("admins")).get(0)).put("ma_level", "manager");
			((List<Object>) m.get("currencies")).add("USD");
		});
		// The server changes are made before the menu opens, so only the menu's own sync can bring
		// them into the app.
		MenuActivity menu = cancelSale();

		Merchant merchant = ((MyApplication) RuntimeEnvironment.getApplication()).getMerchant();
		// The wait runs until all three changes have arrived, because the sync completes in the
		// background.
		idleUntil(() -> "Harbour Cafe and Bakery".equals(merchant.getCompany()) && "manager".equals(merchant.getMerchantAdminLevel())
				&& merchant.getAvailableCurrencies().toString().contains("USD"));
		// The cancelled sale leaves the cart empty.
		assertTrue(((MyApplication) RuntimeEnvironment.getApplication()).getCart().isEmpty());

		// The buttons and screens arrays are paired by index.
		int[] buttons = {R.id.menuProductsBtn, R.id.menuInvoicesBtn, R.id.menuTransactionsBtn, R.id.menuNewSaleBtn, R.id.mainSettingsBtn};
		Class<?>[] screens = {ProductsActivity.class, InvoicesActivity.class, TransactionsActivity.class, NewTransactionActivity.class, SettingsActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}

		// New sale needs a connection
		ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network the shadow knows of is marked disconnected, so the app's connectivity
		// check sees no connection.
		for (NetworkInfo network : cm.getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		// The toast shadow is cleared so the wait below triggers only on a toast from this click.
		ShadowToast.reset();
		menu.findViewById(R.id.menuNewSaleBtn).performClick();
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(menu.getString(R.string.nointernetconnection), ShadowToast.getTextOfLatestToast());
		// No activity may start when the connection check fails.
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void currenciesFetchedByTheOlderMenuAreKeptInTheFieldsThatEachSyncSaves() {
		AppDriver.loginAndSetPin();
		// on the next start the merchant is read back from the database, and the PIN unlocks it
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// With the merchant cleared from memory, the next start must read it back from the
		// database.
		app.clearMerchant();
		PinValidatorActivity pin = open(PinValidatorActivity.class, nextStarted(AppDriver.startLogin()));
		AppDriver.typePin(pin, AppDriver.PIN, R.id.pinvalidatorPin1Txt, R.id.pinvalidatorPin2Txt, R.id.pinvalidatorPin3Txt, R.id.pinvalidatorPin4Txt);
		MainActivity main = open(MainActivity.class, nextStarted(pin));
		// The currency is added after the merchant was loaded from the database, so only the
		// menu's sync can add it.
		withSeedMerchant(m -> ((List<Object>) m.get("currencies")).add("USD"));
		open(MenuActivity.class, new Intent(main, MenuActivity.class));
		Merchant merchant = app.getMerchant();
		idleUntil(() -> merchant.getAvailableCurrencies().toString().contains("USD"));
		// This checks the raw stored fields as well as the parsed list, so a sync that refreshed
		// only the in-memory list would fail here.
		assertTrue(merchant.getFields().get(Merchant.MERCHANT_AVAILABLE_CURRENCIES).contains("USD"));
	}

	@Test
	public void olderProductScreensListSearchShowAProductAndCheckOut() {
		MenuActivity menu = cancelSale();
		menu.findViewById(R.id.menuProductsBtn).performClick();
		ProductsActivity products = open(ProductsActivity.class, nextStarted(menu));
		ListView list = (ListView) products.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

		// The action bar wraps the search view in a frame, so the view itself is that frame's
		// first child.
		SearchView search = (SearchView) ((android.view.ViewGroup) menuItem(optionsMenu(products), "Search").getActionView()).getChildAt(0);
		search.setQuery("beans", false);
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("House blend beans 1 kg", rowText(list, 0, R.id.catalogueProdnameTxt));

		clickRow(list, 0);
		Intent detailIntent = nextStarted(products);
		// The older screens pass the product by id in an extra instead of naming a fragment.
		assertEquals("9103", detailIntent.getStringExtra("com.telrevik.extra.PRODUCT_ID"));
		ProductDetailActivity detail = open(ProductDetailActivity.class, detailIntent);
		assertEquals("$ 32.00 NZD", text(detail, R.id.singlePriceHeaderText));
		detail.findViewById(R.id.addButton).performClick();
		detail.findViewById(R.id.addButton).performClick();
		assertEquals("2 in cart", text(detail, R.id.amountInCartText));
		// Two bags at 32.00 each make 64.00.
		assertEquals("$ 64.00", text(detail, R.id.cartTotalText));

		detail.findViewById(R.id.checkoutButton).performClick();
		CartActivity cart = open(CartActivity.class, nextStarted(detail));
		assertEquals("Total: $ 64.00", text(cart, R.id.cartTotalText));
		cart.findViewById(R.id.payNowButton).performClick();
		Intent payment = nextStarted(cart);
		assertEquals(PaymentMethodSelectionActivity.class.getName(), payment.getComponent().getClassName());
		Transaction txn = (Transaction) payment.getSerializableExtra("com.telrevik.extra.TRANSACTION");
		// 15 % of 64.00 is 9.60.
		assertEquals(0, new BigDecimal("9.60").compareTo(txn.getTaxAmount()));   // GST 15% in NZ
	}

	/** From the app's start: a cart sale paid by card, cancelled on the next screen, lands on the older menu. */
	private static MenuActivity cancelSale() {
		// Row 1 in the name-sorted list is the flat white.
		GenericFragmentActivity products = openProducts();
		GenericFragmentActivity detail = openRow(products, (ListView) products.findViewById(android.R.id.list), 1);
		detail.findViewById(R.id.addButton).performClick();
		detail.findViewById(R.id.checkoutButton).performClick();
		GenericFragmentActivity cart = open(GenericFragmentActivity.class, nextStarted(detail));
		cart.findViewById(R.id.payNowButton).performClick();
		PaymentMethodSelectionActivity method = open(PaymentMethodSelectionActivity.class, nextStarted(cart));
		// Paying by card leads to a sale screen whose class the intent names, so it is resolved at
		// run time by classOf.
		method.findViewById(R.id.cardOnlyBtn).performClick();
		Intent next = nextStarted(method);
		BaseActivity sale = (BaseActivity) Robolectric.buildActivity(classOf(next), next).setup().get();
		sale.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation is accepted only if one is showing, so the helper works whether or not
		// backing out asks first.
		if (confirm != null && confirm.isShowing()) {
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		return open(MenuActivity.class, nextStarted(sale));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends BaseActivity> classOf(Intent intent) {
		try {
			return (Class<? extends BaseActivity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
