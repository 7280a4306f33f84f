/*
 * Signature confirmation screen for a card or split payment, with an action bar title and subtitle
 * that break down the charge. It reads the transaction from the intent, shows legal text naming
 * the business and the amount, and collects a signature on a PaintView. The continue menu item
 * stores the signature bitmap and passes the transaction to the payment flow controller. An
 * optional tip comes back from TipDialogFragment through onFinishEditTipDialog. That method
 * updates the totals and starts a calculate-charge request, whose result returns through onSuccess
 * and refreshes the screen. The static title builder is shared with CashPaymentActivity.
 */
package com.evvobex.swipehqc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.evvobex.common.PaintView;
import com.evvobex.common.Utils;
import com.evvobex.connection.SwipeAPIFragment;
import com.evvobex.connection.SwipeAPIHelpers;
import com.evvobex.model.Transaction;

import java.math.BigDecimal;

import org.json.JSONObject;

public class ConfirmActivity extends BaseActivity implements TipDialogFragment.EditTipDialogListener,
        SwipeAPIFragment.SwipeAPIFragmentListener {
    /* Static variable definition */
    public final static String CALCULATE_CHARGE_FRAGMENT_TAG = "calculate_charge_worker";

    /**
     * Preference key; once the user ticks the dialog checkbox and presses OK, showAcceptedPopup
     * stops showing the dialog.
     */
    public final static String PREF_DONT_SHOW_TRANSACTION_ACCEPTED_DIALOG = "dontReshowTransactionAcceptedDialog";

    /* Instance variable definition */
    private PaintView mSignatureView;

    private Transaction mTransaction;

    private Button mAddTipButton;
    private TextView mLegalText;

    private View mSignHintText;

    /**
     * True while a 200 ms fade is running; it blocks a fade-out from starting during a fade-in or
     * during another fade-out.
     */
    private boolean mSignHintTextIsAnimating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setProcessingTransaction(true);

        Intent i = getIntent();
        Bundle extras = i.getExtras();
        // Precondition: the intent must carry a serialized Transaction under this key.
        mTransaction = (Transaction) extras.getSerializable("com.telrevik.extra.TRANSACTION");

        initUI();

        // getAccepted is a nullable Boolean, so only an explicit TRUE, as set by
        // CashPaymentActivity.onSuccess, shows the popup.
        if (mTransaction.getAccepted() != null && mTransaction.getAccepted().equals(Boolean.TRUE)) {
            showAcceptedPopup();
        }
    }

    @Override
    protected void initUI() {
        super.initUI();

        setContentView(R.layout.confirm);

        mSignatureView = (PaintView) findViewById(R.id.signPaintView);
        mSignHintText = findViewById(R.id.signHintText);
        mAddTipButton = (Button) findViewById(R.id.addTipBtn);
        mLegalText = (TextView) findViewById(R.id.signLegalText);

        mSignatureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch hides the hint; returning false leaves the event to the PaintView, so
                // drawing still happens.
                setSignHintTextVisible(false);
                return false;
            }
        });

        // Must run after the views are looked up, because it writes mLegalText.
        updateTotalsInUI();

        Button clearBtn = (Button) findViewById(R.id.clearSignatureBtn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSignature();
            }
        });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so tipping stays on until the setting is turned off.
        final boolean isTippingAllowedBySettings = sharedPreferences.getBoolean("pref_tipping_enabled", true);

        // if tipping is not allowed in settings or it's not allowed for this transaction, don't show the button

        boolean displayAddTipButton = isTippingAllowedBySettings && !mTransaction.isCartTransaction() &&
                mTransaction.shouldAllowTips() && mTransaction.getTransactionType() !=
                Transaction.TRANSACTION_TYPE.INVOICE;

        // All four conditions must hold; for example, an invoice transaction hides the button even
        // when the setting allows tips.
        if (displayAddTipButton) {
            mAddTipButton.setVisibility(View.VISIBLE);

            mAddTipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addTipClicked();
                }
            });
        } else {
            mAddTipButton.setVisibility(View.GONE);
        }
    }

    public void showAcceptedPopup() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean dontShowDialog = prefs.getBoolean(PREF_DONT_SHOW_TRANSACTION_ACCEPTED_DIALOG, false);

        if (!dontShowDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View content = getLayoutInflater().inflate(R.layout.dialog_transaction_accepted_get_signature, null);

            final CheckBox dontReshowCheckbox = (CheckBox)content.findViewById(android.R.id.checkbox);

            builder.setMessage("Please get customer's signature for your records")
                    .setTitle("Transaction Accepted!")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Saves the checkbox state on every OK, so leaving it unticked writes
                            // false and the dialog keeps appearing.
                            prefs.edit().putBoolean(PREF_DONT_SHOW_TRANSACTION_ACCEPTED_DIALOG, dontReshowCheckbox.isChecked()).commit();
                            dialog.dismiss();
                        }
                    }).setView(content);

            AlertDialog dlg = builder.create();
            dlg.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.menu_new_transaction_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                confirmExit();
                break;

            case R.id.action_continue:
                confirmClicked();
                break;
        }

        return true;
    }

    private void addTipClicked() {
        // launch the tip dialog
        TipDialogFragment dlg = new TipDialogFragment();
        Bundle args = new Bundle();

        // The dialog receives the amount minus any discount and excludes the tip; for example,
        // 50.00 with a 5.00 discount sends 45.00.
        BigDecimal discountedAmount = mTransaction.getAmount();
        if (mTransaction.getDiscount() != null) {
            discountedAmount = discountedAmount.subtract(mTransaction.getDiscount());
        }

        args.putSerializable("com.telrevik.extra.AMOUNT", discountedAmount);

        // set the default tip to the previous value (in case we're editing an existing tip)
        if (mTransaction.getTip() != null) {
            args.putSerializable("com.telrevik.extra.DEFAULT_TIP", mTransaction.getTip());
        }

        args.putSerializable("com.telrevik.extra.CURRENCY", mTransaction.getCurrencyObject());

        dlg.setArguments(args);
        dlg.show(getSupportFragmentManager(), "tip_dialog");
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    private void setSignHintTextVisible(boolean visible) {
        // Fades in only from a hidden state, setting the flag for the 200 ms the animation runs.
        if (visible && mSignHintText.getVisibility() != View.VISIBLE) {
            mSignHintText.setVisibility(View.VISIBLE);

            AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
            alphaAnim.setDuration(200);
            alphaAnim.setInterpolator(new DecelerateInterpolator());
            mSignHintText.startAnimation(alphaAnim);

            mSignHintTextIsAnimating = true;

            alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSignHintTextIsAnimating = false;
                }
            });
        } else if (!visible && !mSignHintTextIsAnimating && mSignHintText.getVisibility() == View.VISIBLE) {
            // Fades out only when the hint is visible and no fade is running, so a touch during
            // the fade-in leaves the hint shown. GONE is applied at animation end, so the view
            // stays drawn while it fades.
            AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
            alphaAnim.setDuration(200);
            alphaAnim.setInterpolator(new DecelerateInterpolator());

            alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSignHintText.setVisibility(View.GONE);
                    mSignHintTextIsAnimating = false;
                }
            });

            mSignHintText.startAnimation(alphaAnim);
            mSignHintTextIsAnimating = true;
        }
    }

    private void updateCalculatedCharge() {
        //  first, we need the calculated charge amount from the cart (or if there is no cart, just from the base amount)
        if (SwipeAPIHelpers.callCalculateChargeAPI(this, CALCULATE_CHARGE_FRAGMENT_TAG, mTransaction)) {
            // The spinner appears only when the request actually started; onComplete hides it.
            setSupportProgressBarIndeterminateVisibility(true);
        } else {
            Utils.Log(this, "callCalculateChargeAPI() failed, probably no data connection or api already being called");
        }
    }

    private void updateTotalsInUI()
    {
        if (mTransaction.getIdentifierId() == null) {
            // only recompute the total while no transaction identifier exists

            BigDecimal discountAmount = mTransaction.getDiscount() == null ? BigDecimal.ZERO : mTransaction.getDiscount();
            BigDecimal tipAmount = mTransaction.getTip() == null ? BigDecimal.ZERO : mTransaction.getTip();

            Utils.Log(this, String.format("debug: amount = %s, discount = %s, tip = %s", mTransaction.getAmount(),
                    mTransaction.getDiscount(), mTransaction.getTip()));

            // Total is amount minus discount plus tip, with null parts counted as zero: 50.00 -
            // 5.00 + 7.50 = 52.50.
            BigDecimal amount = mTransaction.getAmount().subtract(discountAmount).add(tipAmount);
            mTransaction.setTotal(amount);
        }

        setTitleFromTransaction(this, mTransaction);

        String businessName = getMerchant().getCompany() == null ? getString(R.string.confirmactivity_default_company_name) :
                getMerchant().getCompany();

        // Uses the card amount when it is set, otherwise the tax-inclusive total, matching the
        // amount in the title's default branch.
        BigDecimal amount = mTransaction.getCardAmount() != null ? mTransaction.getCardAmount() : mTransaction.getTaxInclusiveTotal();

        // Formatter rounds a BigDecimal half-up to two places, so 52.5 becomes "$52.50".
        String amountAsCurrency = String.format("%s%.2f", mTransaction.getCurrencyObject().getSymbol(), amount);

        mLegalText.setText(String.format(getString(R.string.confirmactivity_legal_text),
                businessName, amountAsCurrency));
    }

    private void clearSignature() {
        mSignatureView.reset();
        // After the pad is cleared, the hint fades back in.
        setSignHintTextVisible(true);
    }

    @Override
    public void onFinishEditTipDialog(BigDecimal tip) {
        // The tip is stored before the recalculation so the request includes it. The screen shows
        // the tip at once, and refreshes again when onSuccess delivers the new charge data.
        mTransaction.setTip(tip);
        updateTotalsInUI();

        // now, we need the calculated charge amount from the cart (or if there is no cart, just from the base amount)
        updateCalculatedCharge();
    }

    private void confirmClicked() {
        // An empty pad only shows a message; the transaction does not move on until a signature
        // exists.
        if (mSignatureView.isEmpty()) {
            Utils.showMessageInfo(this, mSignatureView, R.string.confirmactivity_enter_signature,
                    Color.BLACK);
        } else {
            Bitmap sign = mSignatureView.getSign();
            // The signature is stored before the hand-off so the next activity receives it.
            mTransaction.setSignature(sign);

            getMerchant().getPaymentFlowController().launchNextActivity(this, mTransaction);
        }
    }

    private void setCalculateChargeData(JSONObject jsonObject) {
        Utils.Log(this, "setCalculateChargeData() called with = " + jsonObject);

        // mTransaction is passed in so the response can update it before the title and totals are
        // redrawn.
        SwipeAPIHelpers.parseCalculateChargeData(jsonObject, mTransaction);

        setTitleFromTransaction(this, mTransaction);

        updateTotalsInUI();
    }

    /*
        from SwipeAPIFragmentListener
         */
    @Override
    public void onComplete(String tag) {
        // This runs after the request ends, hiding the spinner started in updateCalculatedCharge.
        // onError only logs; the totals shown already hold the tip, with the tax unchanged.
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onError(String tag, int responseCode, String errorMessage) {
        // Errors are only logged, and the screen keeps the totals it already shows.
        Utils.Log(this, "onError message = " + errorMessage);
    }

    @Override
    public void onSuccess(String tag, JSONObject data) {
        // Every success is treated as calculate-charge data, because updateCalculatedCharge starts
        // the only request made here.
        setCalculateChargeData(data);
    }

    /**
     * Precondition: activity must be a SherlockFragmentActivity or a SherlockActivity, because the
     * else branch casts without checking. Both activities in this package call it.
     */
    public static void setTitleFromTransaction(Activity activity, Transaction transaction)
    {
        ActionBar actionBar = null;
        if (activity instanceof SherlockFragmentActivity) {
            actionBar = ((SherlockFragmentActivity)activity).getSupportActionBar();
        } else {
            actionBar = ((SherlockActivity)activity).getSupportActionBar();
        }

        Utils.Log("ConfirmActivity", "debug: transaction = " + transaction);

        String currencySymbol = transaction.getCurrencyObject().getSymbol();
        BigDecimal discount = transaction.getDiscount() == null ? BigDecimal.ZERO : transaction.getDiscount();
        BigDecimal tip = transaction.getTip() == null ? BigDecimal.ZERO : transaction.getTip();
        BigDecimal tax = transaction.getTaxAmount() == null ? BigDecimal.ZERO : transaction.getTaxAmount();
        String title;

        // Split payments show the card amount and cash-only payments show the cash amount. All
        // other transactions show the card amount when set, otherwise the tax-inclusive total.
        if (transaction.isSplitPaymentTransaction()) {
            title = String.format(activity.getString(R.string.confirmactivity_action_bar_title_split_payment),
                    currencySymbol, transaction.getCardAmount());
        } else if (transaction.isCashOnlyTransaction()) {
            title = String.format(activity.getString(R.string.confirmactivity_action_bar_title_cash_payment),
                    currencySymbol, transaction.getCashAmount());
        } else {
            BigDecimal chargeAmount = transaction.getCardAmount() != null ? transaction.getCardAmount() : transaction.getTaxInclusiveTotal();

            title = String.format(activity.getString(R.string.confirmactivity_action_bar_title),
                    currencySymbol, chargeAmount);
        }

        actionBar.setTitle(title);

        // The subtitle is cleared unless discount, tip or tax is above zero, with nulls read as
        // zero. Otherwise it starts from the base amount and appends each positive part in the
        // order discount, tip, tax. For example, amount 50.00 with a tip of 7.50 gives the base
        // segment plus the tip segment.
        if (!Utils.isGreaterThanZero(discount) && !Utils.isGreaterThanZero(tip) && !Utils.isGreaterThanZero(tax)) {
            actionBar.setSubtitle(null);
        } else {
            String subTitle = String.format(activity.getString(R.string.confirmactivity_action_bar_subtitle_base),
                    currencySymbol, transaction.getAmount());

            if (Utils.isGreaterThanZero(discount)) {
                subTitle += String.format(activity.getString(R.string.confirmactivity_action_bar_subtitle_discount),
                        currencySymbol, discount);
            }

            if (Utils.isGreaterThanZero(tip)) {
                subTitle += String.format(activity.getString(R.string.confirmactivity_action_bar_subtitle_tip),
                        currencySymbol, tip);
            }

            if (Utils.isGreaterThanZero(tax)) {
                subTitle += String.format(activity.getString(R.string.confirmactivity_action_bar_subtitle_tax),
                        currencySymbol, tax);
            }

            actionBar.setSubtitle(subTitle);
        }
    }

}
