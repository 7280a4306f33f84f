package com.evvobex.swipehqc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.CompletedTransactionPOJO;
import com.evvobex.model.InvoicePOJO;
import com.evvobex.model.Merchant;
import com.evvobex.paymentflow.IPaymentFragmentHost;

/**
 * Hosts the main menu. In two-pane mode menu choices swap fragments into the content container.
 * Otherwise each choice launches its own activity.
 */
public class MainActivity extends SwipeSecureFragmentActivityBase implements MenuFragment.MenuListener,
        TransactionsFragment.TransactionListCallbacks, ProductsFragment.ProductsListCallbacks, ProductsFragment.LaunchCartCallback,
        InvoicesFragment.InvoiceListCallbacks, IPaymentFragmentHost {

    private boolean mTwoPane;
    private Merchant merchant;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up main activity layout:
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        final MyApplication app = (MyApplication) getApplicationContext();
        merchant = app.getMerchant();

        if (findViewById(R.id.fragment_content_container) != null) {
            // Container view is present, so we are running on tablet:
            mTwoPane = true;

            // Set the user-selected menu item to activated:
            ((MenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_menu)).setActivateOnItemClick(true);
        }
    }

    // TODO: replace with class hierarchy for menu items, each containing the fragment it needs?
    @Override
    public void onMenuItemSelected(MenuFragment.MENU_ITEM selection) {
        // Twin-pane (tablet) or single-pane (phone) layout?
        if (mTwoPane) {
            // SETTINGS and HELP return early, so neither swaps the content fragment.
            SherlockFragment fragment = null;

            switch (selection) {
                case PRODUCTS:
                    fragment = new ProductsFragment();
                    break;
                case INVOICES:
                    fragment = new InvoicesFragment();
                    break;
                case TRANSACTIONS:
                    fragment = new TransactionsFragment();
                    break;
                case NEW_SALE:
                    // An inactive account gets AccountInactiveActivity instead of a new sale
                    // screen, and nothing is swapped.
                    if (!merchant.isAccountActive()) {
                        Intent intent = new Intent(this, AccountInactiveActivity.class);
                        startActivity(intent);
                        return; // early out
                    } else {
                        fragment = new NewTransactionFragment();
                    }
                    break;
                case SETTINGS:
                    // Show settings in a new activity:
                    Intent settingsIntent = new Intent(this, SettingsActivity.class);
                    startActivity(settingsIntent);
                    return; // early out
                case HELP:
                    // Ok in tablet mode because we are not leaving the app:
                    SettingsActivity.supportOptionClicked(this, merchant);
                    return; // early out
                default:
                    Utils.Log(this, "Unrecognised menu item selection = " + selection);
                    break;
            }

            if (fragment != null) {
                fadeInContentFragment(fragment);
            }

        } else {
            // Phone mode: don't inject fragments into twin-pane container, launch a new activity instead:
            Intent intent = new Intent(this, GenericFragmentActivity.class);
            // The chosen fragment is passed by class name in the extra. An unrecognised selection
            // leaves it null, so no activity is started.
            String fragmentClassName = null;
            switch (selection) {
                case PRODUCTS:
                    fragmentClassName = ProductsFragment.class.getName();
                    break;
                case INVOICES:
                    fragmentClassName = InvoicesFragment.class.getName();
                    break;
                case TRANSACTIONS:
                    fragmentClassName = TransactionsFragment.class.getName();
                    break;
                case NEW_SALE:
                    if (!merchant.isAccountActive()) {
                        startActivity(new Intent(this, AccountInactiveActivity.class));
                        return; // early out
                    }
                    fragmentClassName = NewTransactionFragment.class.getName();
                    break;
                case SETTINGS:
                    // Show settings in a new activity:
                    Intent settingsIntent = new Intent(this, SettingsActivity.class);
                    startActivity(settingsIntent);
                    return; // early out
                case HELP:
                    SettingsActivity.supportOptionClicked(this, merchant);
                    return; // early out
                default:
                    Utils.Log(this, "Unrecognised menu item selection = " + selection);
                    break;
            }
            if (fragmentClassName != null) {
                intent.putExtra("com.telrevik.extra.FRAGMENT_CLASS_NAME", fragmentClassName);
                startActivity(intent);
            }
        }
    }

    /**
     * Callback method from {@link TransactionsFragment} indicating that
     * the given transaction was selected.
     */
    @Override
    public void onItemSelected(CompletedTransactionPOJO txn) {
        Utils.Log(this, "item selected = " + txn);
        // Transaction details are shown here only in two-pane mode. Otherwise this callback only
        // logs.
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putSerializable("com.telrevik.extra.TRANSACTION", txn);
            TransactionDetailsFragment fragment = new TransactionDetailsFragment();
            fragment.setArguments(arguments);
            fadeInContentFragment(fragment);
        }
    }

    /**
     * Callback method from {@link ProductsFragment} indicating that
     * the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String productID) {
        // Unlike transactions, products, checkout and invoices always swap into the content
        // container, whatever mTwoPane says. That relies on the container being in the layout.
        Bundle arguments = new Bundle();
        arguments.putSerializable("com.telrevik.extra.PRODUCT_ID", productID);
        ProductDetailsFragment fragment = new ProductDetailsFragment();
        fragment.setArguments(arguments);
        fadeInContentFragment(fragment);
    }

    @Override
    public void onCheckoutClicked() {
        CartFragment fragment = new CartFragment();
        fadeInContentFragment(fragment);
    }

    @Override
    public void onItemSelected(InvoicePOJO invoice) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("com.telrevik.extra.INVOICE", invoice);
        InvoiceDetailsFragment fragment = new InvoiceDetailsFragment();
        fragment.setArguments(arguments);
        fadeInContentFragment(fragment);
    }

    private void fadeInContentFragment(SherlockFragment newFragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The four animations cover enter, exit, and both directions when popping the back stack,
        // so Back also fades.
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        fragmentTransaction.replace(R.id.fragment_content_container, newFragment);
        // Keeping each replace on the back stack lets Back restore the previous content fragment
        // instead of leaving the activity.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Implement the IPaymentFragmentHost interface so other fragments can flip to a new screen as they need:
     */
    @Override
    public void showFragment(SherlockFragment fragment) {
        Utils.Log(this, "stub: showFragment called with " + fragment);
        fadeInContentFragment(fragment);
    }
}
