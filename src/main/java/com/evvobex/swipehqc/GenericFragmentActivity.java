/*
 * Hosts a single fragment chosen at run time by class name from the launching intent; it is
 * created by reflection on first creation only, with the intent extras as its arguments. The list
 * callbacks for transactions, invoices and products each start a new instance of this same
 * activity, naming a detail fragment class and putting the selected item in the extras.
 * Payment-flow fragments instead call showFragment, which swaps the current fragment in place with
 * a fade and a back-stack entry, so Back returns to the previous step.
 */
package com.evvobex.swipehqc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.evvobex.model.CompletedTransactionPOJO;
import com.evvobex.model.InvoicePOJO;
import com.evvobex.paymentflow.IPaymentFragmentHost;

/**
 * A 'shell' activity hosting a single fragment whose class name is passed in the
 * launching intent; the intent extras are handed to the fragment as its arguments.
 */
public class GenericFragmentActivity extends SwipeSecureFragmentActivityBase
    implements TransactionsFragment.TransactionListCallbacks, ProductsFragment.ProductsListCallbacks, ProductsFragment.LaunchCartCallback, InvoicesFragment.InvoiceListCallbacks, IPaymentFragmentHost {

    /**
     * Must name a SherlockFragment subclass by fully qualified class name, with a public
     * no-argument constructor, because newInstance creates it.
     */
    public static final String EXTRA_FRAGMENT_CLASS_NAME = "com.telrevik.extra.FRAGMENT_CLASS_NAME";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // removing the notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Requested before setContentView, since Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_item_detail);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Any failure here (a missing extra, an unknown class, or a class that is not a
            // SherlockFragment) is only printed, leaving the container empty.
            try {
                String fragmentClassName =
                    getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS_NAME);
                SherlockFragment fragment =
                    (SherlockFragment) Class.forName(fragmentClassName).newInstance();
                if (getIntent().getExtras() != null) {
                    // The whole extras bundle is passed, including the class-name entry itself, so
                    // the fragment sees the same keys the intent carried.
                    fragment.setArguments(getIntent().getExtras());
                }

                getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up finishes the whole activity, so any fragments pushed by showFragment are left
            // along with it.
            finish();
            handled = true;
        }

        // Items not handled here fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(CompletedTransactionPOJO txn) {
        // Each selection opens a fresh instance of this activity, so Back from a detail screen
        // returns to the list activity.
        Intent intent = new Intent(this, GenericFragmentActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, TransactionDetailsFragment.class.getName());
        intent.putExtra("com.telrevik.extra.TRANSACTION", txn);
        startActivity(intent);
    }

    @Override
    public void onItemSelected(InvoicePOJO invoice) {
        Intent intent = new Intent(this, GenericFragmentActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, InvoiceDetailsFragment.class.getName());
        intent.putExtra("com.telrevik.extra.INVOICE", invoice);
        startActivity(intent);
    }
    
    @Override
    public void onItemSelected(String productId) {
        Intent intent = new Intent(this, GenericFragmentActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, ProductDetailsFragment.class.getName());
        intent.putExtra("com.telrevik.extra.PRODUCT_ID", productId);
        startActivity(intent);
    }

    @Override
    public void onCheckoutClicked() {
        Intent intent = new Intent(this, GenericFragmentActivity.class);
        // Only the class name is passed, so the cart fragment's arguments contain nothing else.
        intent.putExtra(EXTRA_FRAGMENT_CLASS_NAME, CartFragment.class.getName());
        startActivity(intent);
    }

    private void fadeInContentFragment(SherlockFragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The four animations are enter, exit, pop-enter and pop-exit, so forward and Back
        // transitions use the same fade.
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in,
            R.anim.fade_out);
        fragmentTransaction.replace(R.id.item_detail_container, fragment);
        // The back-stack entry lets Back reverse the replace and restore the earlier fragment.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void showFragment(SherlockFragment fragment) {
        fadeInContentFragment(fragment);
    }

}
