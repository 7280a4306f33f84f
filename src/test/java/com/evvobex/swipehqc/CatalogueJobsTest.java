/*
 * Drives the app through its catalogue screens the way a user would, and checks what each screen
 * shows and what lands in the cart and the payment intent. Each test starts from login and PIN
 * through AppDriver and then clicks real views. The tests change the seed merchant in ApiServer to
 * stage catalogue and account states. They wait on list counts or fragments with idleUntil instead
 * of assuming work is finished. The static helpers at the end are shared with MenuJobsTest and
 * ReaderJobsTest, and resetState must run around every test because ApiServer and ProductManager
 * hold static state.
 */
package com.evvobex.swipehqc;

import static com.evvobex.swipehqc.AppDriver.idleUntil;
import static com.evvobex.swipehqc.AppDriver.nextStarted;
import static com.evvobex.swipehqc.AppDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.evvobex.model.Cart;
import com.evvobex.model.Product;
import com.evvobex.model.ProductManager;
import com.evvobex.model.Transaction;
import com.evvobex.sqlite.DatasourceManager;
import com.evvobex.stubs.ApiServer;
import com.telrevik.swipehqc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** The jobs of issue 5 (main menu, products, product detail, cart), each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {

	/**
	 * The intent extra through which GenericFragmentActivity is told which fragment class to host;
	 * tests compare it with a fragment's class name.
	 */
	private static final String EXTRA_FRAGMENT = GenericFragmentActivity.EXTRA_FRAGMENT_CLASS_NAME;

	/**
	 * Runs both before and after each test, so a test starts clean even when the previous one (in
	 * this class or another) failed before its own cleanup.
	 */
	@Before
	@After
	public void reset() throws Exception {
		// Kept static so MenuJobsTest can reuse the same reset from its own hooks.
		resetState();
	}

	/**
	 * Puts the API replacement back to its seed, and forgets the product manager: a static singleton
	 * that would keep the database of an earlier test's application.
	 */
	static void resetState() throws Exception {
		// Must come first, so that a refresh started later in the test reads the seed catalogue
		// and not one an earlier test changed.
		ApiServer.reset();
		ProductManager.clearSharedInstance();
		// The field is read by name through reflection, so renaming it in ProductManager breaks
		// this reset at run time with NoSuchFieldException.
		java.lang.reflect.Field refreshing = ProductManager.class.getDeclaredField("isRefreshing");
		refreshing.setAccessible(true);
		// setBoolean on a null target works only because the field is static, and clearing it
		// keeps a refresh that an earlier test left unfinished from carrying its flag into this
		// one.
		refreshing.setBoolean(null, false);
	}

	@Test
	public void mainMenuOpensEachScreenOnAPhone() {
		// A phone layout has no content container, so every menu button must start a new activity
		// instead of swapping a fragment.
		MainActivity main = AppDriver.loginAndSetPin();
		assertNull(main.findViewById(R.id.fragment_content_container));

		int[] buttons = {R.id.menu_products_button, R.id.menu_invoices_button, R.id.menu_transactions_button, R.id.menu_new_sale_button};
		Class<?>[] fragments = {ProductsFragment.class, InvoicesFragment.class, TransactionsFragment.class, NewTransactionFragment.class};
		// The buttons and fragments arrays are paired by index, so both must keep the same order
		// and length.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// Each click is read back at once, because getNextStartedActivity consumes the intent
			// and the next click would queue another.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(GenericFragmentActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(fragments[i].getName(), started.getStringExtra(EXTRA_FRAGMENT));
		}
		main.findViewById(R.id.menu_settings_button).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Help: the dialler where the device can call, else the support page
		main.findViewById(R.id.menu_help_button).performClick();
		Intent help = shadowOf(main).getNextStartedActivity();
		// The help intent is either a chooser wrapping a dial intent, or a direct start of
		// WebActivity, and each branch checks only its own form.
		if (Intent.ACTION_CHOOSER.equals(help.getAction())) {
			assertEquals(Intent.ACTION_DIAL, ((Intent) help.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		} else {
			assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
		}

		// the generic screen hosts the fragment named in its intent, behind the lock of the secure screens
		GenericFragmentActivity products = open(GenericFragmentActivity.class, intentFor(main, R.id.menu_products_button));
		assertTrue(products instanceof SwipeSecureFragmentActivityBase);
		assertTrue(products.getSupportFragmentManager().findFragmentById(R.id.item_detail_container) instanceof ProductsFragment);
		// its product refresh ends here, so that no answer reaches the next test's database
		ListView list = (ListView) products.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
	}

	@Test
	@Config(qualifiers = "large")
	public void mainMenuSwapsFragmentsIntoTheContentPaneOnALargeScreen() {
		MainActivity main = AppDriver.loginAndSetPin();
		assertNotNull(main.findViewById(R.id.fragment_content_container));

		main.findViewById(R.id.menu_products_button).performClick();
		idleUntil(() -> content(main) instanceof ProductsFragment);
		assertNull(shadowOf(main).getNextStartedActivity());
		// The list is found inside the fragment's own view, because on a large screen the activity
		// hosts several panes.
		ListView list = (ListView) content(main).getView().findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

		// a product, then the cart, each fade in on the back stack
		clickRow(list, 0);
		idleUntil(() -> content(main) instanceof ProductDetailsFragment);
		content(main).getView().findViewById(R.id.addButton).performClick();
		content(main).getView().findViewById(R.id.checkoutButton).performClick();
		idleUntil(() -> content(main) instanceof CartFragment);
		// Three entries: the products fragment, the detail fragment and the cart fragment, each
		// added on top of the one before.
		assertEquals(3, main.getSupportFragmentManager().getBackStackEntryCount());
		main.getSupportFragmentManager().popBackStack();
		idleUntil(() -> content(main) instanceof ProductDetailsFragment);

		// an inactive account gets the inactive screen instead of a new sale
		main.findViewById(R.id.menu_transactions_button).performClick();
		idleUntil(() -> content(main) instanceof TransactionsFragment);
		// The status is written to the stored merchant after the transactions pane is showing, so
		// only the New sale click sees the inactive account.
		setMerchantField("mc_status", "suspended");
		main.findViewById(R.id.menu_new_sale_button).performClick();
		assertEquals(AccountInactiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The content pane keeps the transactions fragment, which proves the inactive account
		// started an activity instead of swapping a fragment.
		assertTrue(content(main) instanceof TransactionsFragment);
	}

	@Test
	public void productsAreListedSearchedAndRefreshed() {
		GenericFragmentActivity screen = openProducts();
		ListView list = (ListView) screen.findViewById(android.R.id.list);

		// the three active products, priced in NZD, each with its image from the files host
		ListAdapter adapter = list.getAdapter();
		// listed by name
		assertEquals("Blueberry muffin", rowText(list, 0, R.id.catalogueProdnameTxt));
		assertEquals("Flat white", rowText(list, 1, R.id.catalogueProdnameTxt));
		assertEquals("$5.00 NZD", rowText(list, 1, R.id.catalogueProdpriceTxt));
		assertEquals("House blend beans 1 kg", rowText(list, 2, R.id.catalogueProdnameTxt));
		// Rendering every row starts each image load; the wait below checks until the loader has
		// cached all three images at their full size (0, 0).
		for (int i = 0; i < adapter.getCount(); i++) {
			adapter.getView(i, null, list);
		}
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		idleUntil(() -> {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (!app.getImageLoader().isCached(((Product) adapter.getItem(i)).getProd_image(), 0, 0)) {
					return false;
				}
			}
			return true;
		});

		// search by name
		Menu menu = optionsMenu(screen);
		// the action bar wraps the collapsible search view in a frame
		SearchView search = (SearchView) ((android.view.ViewGroup) menuItem(menu, "Search").getActionView()).getChildAt(0);
		// Passing false filters without submitting, so the list narrows as if the user were still
		// typing.
		search.setQuery("muffin", false);
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Blueberry muffin", rowText(list, 0, R.id.catalogueProdnameTxt));
		// An empty query brings back the full list.
		search.setQuery("", false);
		idleUntil(() -> list.getAdapter().getCount() == 3);

		// Refresh fetches again: the merchant emptied the catalogue, so the list shows its empty view
		withSeedMerchant(m -> ((List<?>) m.get("products")).clear());
		// The refresh item is looked up by the string resource id that the menu registers as its
		// item id, and it is sent through onMenuItemSelected as the action bar would send it.
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.string.action_refresh));
		idleUntil(() -> list.getAdapter().getCount() == 0);
		// With zero rows the list hides itself and the empty view takes its place, so both
		// visibilities are checked.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyView).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void refreshOfAProductWithoutItsNameFailsAndTheNextRefreshLoadsTheCatalogue() {
		GenericFragmentActivity screen = openProducts();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		Menu menu = optionsMenu(screen);
		// Only the first seed product loses its name, and that alone is enough to fail the whole
		// refresh with the loading error toast.
		withSeedMerchant(m -> ((Map<String, Object>) ((List<?>) m.get("products")).get(0)).remove("prod_name"));
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.string.action_refresh));
		// Success here is shown by the error toast text, since the list keeps its three earlier
		// rows.
		idleUntil(() -> screen.getString(R.string.productsactivity_error_loading_products).equals(ShadowToast.getTextOfLatestToast()));

		// named again, and the beans taken off: the next refresh loads the two
		withSeedMerchant(m -> {
			((Map<String, Object>) ((List<?>) m.get("products")).get(0)).put("prod_name", "Flat white");
			((List<?>) m.get("products")).remove(2);
		});
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.string.action_refresh));
		// Two rows prove that the failed refresh left nothing behind that would block the next
		// one.
		idleUntil(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void productDetailChangesTheQuantityInTheCart() {
		GenericFragmentActivity products = openProducts();
		ListView list = (ListView) products.findViewById(android.R.id.list);
		clickRow(list, 0);   // blueberry muffin 4.50
		Intent detailIntent = nextStarted(products);
		assertEquals(ProductDetailsFragment.class.getName(), detailIntent.getStringExtra(EXTRA_FRAGMENT));
		GenericFragmentActivity detail = open(GenericFragmentActivity.class, detailIntent);

		// The detail header spaces the symbol from the amount, unlike the list row.
		assertEquals("$ 4.50 NZD", text(detail, R.id.singlePriceHeaderText));
		assertEquals("24 in stock", text(detail, R.id.stockRemainingText));
		detail.findViewById(R.id.addButton).performClick();
		detail.findViewById(R.id.addButton).performClick();
		detail.findViewById(R.id.addButton).performClick();
		detail.findViewById(R.id.minusButton).performClick();
		// A wait whose condition always holds.
		idleUntil(() -> true);

		Cart cart = ((MyApplication) RuntimeEnvironment.getApplication()).getCart();
		// Three adds and one minus leave 2 in the cart, and 2 × 4.50 gives the 9.00 checked below.
		assertEquals(2, cart.getQuantityOfProduct("9102"));
		assertEquals("2 in cart", text(detail, R.id.amountInCartText));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.cartBar).getVisibility());
		assertEquals("2", text(detail, R.id.numItemsText));
		assertEquals("$ 9.00", text(detail, R.id.cartTotalText));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cartKeepsToStockAndListsAProductWithoutAPriceInTheNewCurrency() {
		// The seed is changed before the products screen opens, so the first refresh already loads
		// these values.
		withSeedMerchant(m -> {
			List<Map<String, Object>> seed = (List<Map<String, Object>>) m.get("products");
			seed.get(0).remove("prod_sale_price_AUD");   // flat white
			seed.get(1).put("prod_minimum_purchase", "3");   // muffins, bought by 3, with 2 left
			seed.get(1).put("prod_stock", "2");
		});
		GenericFragmentActivity products = openProducts();
		ListView list = (ListView) products.findViewById(android.R.id.list);
		// Row 0 in the name-sorted list is the muffin, which is seed index 1.
		GenericFragmentActivity detail = openRow(products, list, 0);
		detail.findViewById(R.id.addButton).performClick();
		Cart cart = ((MyApplication) RuntimeEnvironment.getApplication()).getCart();
		// A minimum purchase of 3 with only 2 in stock means the add button leaves the quantity at
		// 0.
		assertEquals(0, cart.getQuantityOfProduct("9102"));

		// the merchant prices in AUD from now on, and the flat white in the cart has no AUD price
		detail = openRow(products, list, 1);
		detail.findViewById(R.id.addButton).performClick();
		// The currency changes after the flat white is in the cart, so the cart must list an item
		// that has no price in AUD.
		setMerchantField("mc_default_currency", "AUD");
		detail.findViewById(R.id.checkoutButton).performClick();
		GenericFragmentActivity cartScreen = open(GenericFragmentActivity.class, nextStarted(detail));
		ListView rows = (ListView) cartScreen.findViewById(android.R.id.list);
		// The row is rendered by hand from the adapter and its label read directly.
		assertEquals("Flat white x1", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.productInCartText)).getText().toString());
		// leaves the cart, whose bus subscription would otherwise hear a later test's sale
		AppDriver.closeScreens();
	}

	@Test
	public void aProductGoneFromTheCatalogueShowsItsErrorInsteadOfItsDetails() {
		GenericFragmentActivity products = openProducts();
		ListView list = (ListView) products.findViewById(android.R.id.list);
		clickRow(list, 0);
		// The intent is taken before the refresh, so it still names a product that the refresh is
		// about to delete.
		Intent detailIntent = nextStarted(products);
		// The merchant emptied the catalogue, and a refresh removed the product before its screen opened.
		withSeedMerchant(m -> ((List<?>) m.get("products")).clear());
		products.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(products).findItem(R.string.action_refresh));
		idleUntil(() -> list.getAdapter().getCount() == 0);

		String error = products.getString(R.string.productdetailactivity_error_fetching_product_details_from_database);
		// Opening the stale intent must raise the fetch error toast and leave the add button
		// disabled, not crash.
		GenericFragmentActivity detail = open(GenericFragmentActivity.class, detailIntent);
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertFalse(detail.findViewById(R.id.addButton).isEnabled());
		// The older detail screen alike.
		ShadowToast.reset();
		// The older detail activity receives the same extras, so both screens look up the same
		// missing product.
		Intent older = new Intent(products, ProductDetailActivity.class).putExtras(detailIntent);
		ProductDetailActivity olderDetail = Robolectric.buildActivity(ProductDetailActivity.class, older).setup().get();
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertFalse(olderDetail.findViewById(R.id.addButton).isEnabled());
	}

	@Test
	public void cartTakesDiscountsRefusesAZeroTotalAndPaysWithTax() {
		GenericFragmentActivity products = openProducts();
		ListView list = (ListView) products.findViewById(android.R.id.list);
		// Rows in name order: 1 is the flat white at 5.00, 2 the beans at 32.00.
		GenericFragmentActivity detail = openRow(products, list, 1);   // flat white 5.00
		detail.findViewById(R.id.addButton).performClick();
		detail = openRow(products, list, 2);                            // beans 32.00
		detail.findViewById(R.id.addButton).performClick();
		detail.findViewById(R.id.checkoutButton).performClick();
		Intent cartIntent = nextStarted(detail);
		assertEquals(CartFragment.class.getName(), cartIntent.getStringExtra(EXTRA_FRAGMENT));
		GenericFragmentActivity cart = open(GenericFragmentActivity.class, cartIntent);

		ListView rows = (ListView) cart.findViewById(android.R.id.list);
		assertEquals(2, rows.getAdapter().getCount());
		// 5.00 + 32.00 = 37.00.
		assertEquals("Total: $ 37.00", text(cart, R.id.cartTotalText));
		// + and - on a row
		View row = rows.getAdapter().getView(0, null, rows);
		row.findViewById(R.id.addButton).performClick();
		idleUntil(() -> text(cart, R.id.cartTotalText).equals("Total: $ 42.00"));
		row.findViewById(R.id.minusButton).performClick();
		idleUntil(() -> text(cart, R.id.cartTotalText).equals("Total: $ 37.00"));

		// a discount as an amount, then as a percent
		TextView discount = (TextView) cart.findViewById(R.id.discountAmountEditText);
		discount.setText("7");
		// An amount discount takes 7 off 37.00, giving 30.00.
		assertEquals("Total: $ 30.00", text(cart, R.id.cartTotalText));
		cart.findViewById(R.id.percentDiscountButton).performClick();
		assertEquals("%", text(cart, R.id.discountSymbolRight));
		discount.setText("10");
		// In percent mode the same field means 10 %, so 37.00 − 3.70 = 33.30.
		assertEquals("Total: $ 33.30", text(cart, R.id.cartTotalText));

		// a total of zero is refused with its message, and nothing opens
		discount.setText("100");
		cart.findViewById(R.id.payNowButton).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(cart.getString(R.string.newtransactionactivity_use_smaller_discount),
				((TextView) popup.getContentView().findViewById(R.id.messageInfoTxt)).getText().toString());
		assertNull(shadowOf(cart).getNextStartedActivity());

		// the seed merchant charges GST in its default region NZ: the tax comes from calculateCartCharge first
		discount.setText("10");
		cart.findViewById(R.id.payNowButton).performClick();
		Intent payment = nextStarted(cart);
		assertEquals(PaymentMethodSelectionActivity.class.getName(), payment.getComponent().getClassName());
		Transaction txn = (Transaction) payment.getSerializableExtra("com.telrevik.extra.TRANSACTION");
		assertEquals(Transaction.TRANSACTION_TYPE.CART, txn.getTransactionType());
		assertEquals(2, txn.getCartContents().size());
		assertEquals("NZ", txn.getTaxRegion());
		assertEquals(0, new BigDecimal("33.30").compareTo(txn.getTotal()));
		// 33.30 × 0.15 = 4.995, which rounds to 5.00.
		assertEquals(0, new BigDecimal("5.00").compareTo(txn.getTaxAmount()));    // 15% of 33.30, rounded
	}

	// ---------------------------------------------------------------------------------------------

	static Intent intentFor(MainActivity main, int button) {
		main.findViewById(button).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Returns only after the first refresh has listed all three seed products, so callers can
	 * click rows at once.
	 */
	static GenericFragmentActivity openProducts() {
		MainActivity main = AppDriver.loginAndSetPin();
		GenericFragmentActivity screen = open(GenericFragmentActivity.class, intentFor(main, R.id.menu_products_button));
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		return screen;
	}

	/**
	 * The activity passed in must be the one hosting the list, because the detail intent is read
	 * from its started activities.
	 */
	static GenericFragmentActivity openRow(Activity from, ListView list, int position) {
		clickRow(list, position);
		return open(GenericFragmentActivity.class, nextStarted(from));
	}

	/**
	 * Returns whatever fragment sits in the large-screen content pane; it is null on a phone
	 * layout.
	 */
	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_content_container);
	}

	/**
	 * The row view is built by hand from the adapter, so the click works even when the list has
	 * not been laid out.
	 */
	static void clickRow(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	static String rowText(ListView list, int position, int id) {
		// A fresh row view is built on each call, so the text reflects the adapter's current data.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Builds the options menu as the action bar does (onCreatePanelMenu). */
	static Menu optionsMenu(Activity activity) {
		// RoboMenu stands in for the action bar's menu; the assert fails the test if the activity
		// declines to show a menu.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		return menu;
	}

	/**
	 * Titles are CharSequences, so contentEquals compares them to the string; a missing title
	 * fails the test with the title in the message.
	 */
	static MenuItem menuItem(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * Writes through a database opened only for this call and closes it afterwards.
	 */
	static void setMerchantField(String field, String value) {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		DatasourceManager db = new DatasourceManager(app);
		db.open();
		app.getMerchant().updateField(field, value, db);
		db.close();
	}

	/** Changes the seed merchant in the API replacement. */
	static void withSeedMerchant(java.util.function.Consumer<Map<String, Object>> change) {
		// The merchant id must match the one that login uses, or the change reaches no screen.
		ApiServer.changeMerchant("20418", change);
	}
}
