/*
 * Runs the payment-confirmation step, where the customer signs on a PaintView, can add a tip, and
 * then continues to the next payment-flow fragment. onCreate reads the merchant from the
 * application and the Transaction from the fragment arguments. onCreateView wires the signature
 * pad, the clear and tip buttons, and draws the totals. A tip chosen in the dialog comes back
 * through onFinishEditTipDialog and is stored on the transaction. A calculateCharge request then
 * follows, and its response is parsed against the same transaction before the title and legal text
 * are redrawn. The continue action refuses to proceed without a signature, then stores the
 * signature bitmap on the transaction and hands it to the merchant's payment-flow controller.
 */
package com.evvobex.swipehqc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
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
import com.evvobex.connection.SwipeAPIHelpers;
import com.evvobex.connection.SwipeAPIResponseListener;
import com.evvobex.connection.SwipeAPIService;
import com.evvobex.model.Merchant;
import com.evvobex.model.Transaction;
import com.evvobex.paymentflow.IPaymentFragmentHost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.json.JSONObject;

public class ConfirmFragment extends BaseFragment implements TipDialogFragment.EditTipDialogListener {

    /******************************************************************************
     * INSTANCE VARIABLES
     ******************************************************************************/
    private PaintView mSignatureView;
    /**
     * Shows the legal wording with the company name and the amount being charged, refreshed by
     * updateTotalsInUI.
     */
    private TextView mLegalText;
    /**
     * Changed in place by this fragment (tip, total, charge data, signature) and then passed on by
     * confirmClicked, so every change here travels to the next step.
     */
    private Transaction mTransaction;
    /**
     * Taken from MyApplication in onCreate; it supplies the company name for the legal text and is
     * passed to the calculateCharge call.
     */
    private Merchant merchant;

    private Button mAddTipButton;
    /**
     * Hidden with a fade on the first touch of the signature pad and faded back in after the
     * signature is cleared.
     */
    private View mSignHintText;

    /**
     * True while either fade runs; a fade-out is not started while this is set, so a touch during
     * the fade-in leaves the hint visible.
     */
    private boolean mSignHintTextIsAnimating = false;

    /******************************************************************************
     * OVERRIDDEN METHODS
     ******************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        MyApplication app = (MyApplication) getActivity().getApplicationContext();
        merchant = app.getMerchant();
        // Sets BaseActivity's static processing-transaction flag as soon as this screen is
        // created.
        BaseActivity.setProcessingTransaction(true);
        // The fragment must be created with arguments holding a Transaction under this key; every
        // later method dereferences mTransaction without a null check.
        mTransaction = (Transaction) getArguments().getSerializable("com.telrevik.extra.TRANSACTION");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.confirm, container, false);

        mSignatureView = (PaintView) v.findViewById(R.id.signPaintView);
        mSignHintText = v.findViewById(R.id.signHintText);
        mAddTipButton = (Button) v.findViewById(R.id.addTipBtn);
        mLegalText = (TextView) v.findViewById(R.id.signLegalText);

        // Returning false leaves the event unconsumed by this listener, so the PaintView still
        // draws the stroke; the listener only fades out the hint.
        mSignatureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSignHintTextVisible(false);
                return false;
            }
        });

        // Runs after mLegalText has been looked up, because updateTotalsInUI writes into it and
        // sets the action bar title.
        updateTotalsInUI();

        Button clearBtn = (Button) v.findViewById(R.id.clearSignatureBtn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSignature();
            }
        });

        // The tip button shows only if the preference is on (default true), the transaction is not
        // a cart and it is not an invoice; turning the preference off hides it whatever the
        // transaction.
        boolean showTipButton = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_tipping_enabled", true);
        showTipButton &= !mTransaction.isCartTransaction();
        showTipButton &= mTransaction.getTransactionType() != Transaction.TRANSACTION_TYPE.INVOICE;
        if (showTipButton) {
            mAddTipButton.setVisibility(View.VISIBLE);
            mAddTipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTipClicked();
                }
            });

        } else {
            mAddTipButton.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_new_transaction_activity, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            // Up pops the fragment back stack, returning to the previous fragment instead of
            // finishing the activity.
            getActivity().getSupportFragmentManager().popBackStack();
            break;
        case R.id.action_continue:
            confirmClicked();
            break;
        }

        // Reports every item as handled, including ids not matched above.
        return true;
    }

    /******************************************************************************
     * CLASS METHODS
     ******************************************************************************/

    private void addTipClicked() {
        TipDialogFragment dlg = new TipDialogFragment();
        Bundle args = new Bundle();
        // The dialog's base is the amount minus any discount, before tax and tip; for example an
        // amount of 20.00 with a 5.00 discount passes 15.00.
        BigDecimal discountedAmount = mTransaction.getAmount();
        if (mTransaction.getDiscount() != null) {
            discountedAmount = discountedAmount.subtract(mTransaction.getDiscount());
        }
        args.putSerializable("com.telrevik.extra.AMOUNT", discountedAmount);
        // A tip already set is passed so the dialog can start from it; without one the key is
        // absent.
        if (mTransaction.getTip() != null) {
            args.putSerializable("com.telrevik.extra.DEFAULT_TIP", mTransaction.getTip());
        }
        args.putSerializable("com.telrevik.extra.CURRENCY", mTransaction.getCurrencyObject());
        dlg.setArguments(args);
        // the dialog reports to this fragment, the listener, not to the host activity
        dlg.setTargetFragment(this, 0);
        dlg.show(this.getActivity().getSupportFragmentManager(), "tip_dialog");
    }

    /**
     * Fades the hint in over 200 ms only when it is not already visible, and fades it out only
     * when it is visible and no fade is running.
     */
    private void setSignHintTextVisible(boolean isVisible) {
        if (isVisible && mSignHintText.getVisibility() != View.VISIBLE) {
            // The view is made visible before the 0-to-1 alpha animation starts, so it appears
            // from transparent.
            mSignHintText.setVisibility(View.VISIBLE);
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(200);
            animation.setInterpolator(new DecelerateInterpolator());
            mSignHintText.startAnimation(animation);
            mSignHintTextIsAnimating = true;
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSignHintTextIsAnimating = false;
                }
            });
        } else if (!isVisible && !mSignHintTextIsAnimating && mSignHintText.getVisibility() == View.VISIBLE) {
            // For the fade-out the view stays VISIBLE during the animation and becomes GONE only
            // in onAnimationEnd, which also releases the animating flag.
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(200);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSignHintText.setVisibility(View.GONE);
                    mSignHintTextIsAnimating = false;
                }
            });
            mSignHintText.startAnimation(animation);
            mSignHintTextIsAnimating = true;
        }
    }

    /**
     * Asks calculateCharge for the charge with the new tip (tax included), as ConfirmActivity does;
     * the answer refreshes the title and legal text. The tip button is not offered for carts.
     */
    private void updateCalculatedCharge() {
        // Builds the form parameters: the base amount as the charge, the discount and tip only
        // when set (each with type "value"), and the tax region only when one exists.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("currency", mTransaction.getCurrency()));
        params.add(new BasicNameValuePair("charge", Utils.decimal2Str(mTransaction.getAmount())));
        if (mTransaction.getDiscount() != null) {
            params.add(new BasicNameValuePair("discount", Utils.decimal2Str(mTransaction.getDiscount())));
            params.add(new BasicNameValuePair("discount_type", "value"));
        }
        if (mTransaction.getTip() != null) {
            params.add(new BasicNameValuePair("tip", Utils.decimal2Str(mTransaction.getTip())));
            params.add(new BasicNameValuePair("tip_type", "value"));
        }
        if (mTransaction.getTaxRegion() == null) {
            params.add(new BasicNameValuePair("apply_tax", "no"));
        } else {
            params.add(new BasicNameValuePair("apply_tax", "yes"));
            params.add(new BasicNameValuePair("tax_region", mTransaction.getTaxRegion()));
        }
        // The response comes back asynchronously; the getActivity check skips the update if the
        // fragment has been detached by then.
        SwipeAPIService.call(merchant, "/calculateCharge.php", params, new SwipeAPIResponseListener() {
            @Override
            public void success(JSONObject data) {
                if (getActivity() != null) {
                    setCalculateChargeData(data);
                }
            }
        });
    }

    /**
     * Recalculates the local total when needed and updates the ActionBar title/subtitle
     * and the legal text to reflect state of the current transaction.
     */
    private void updateTotalsInUI() {

        // Without an identifier the total is calculated locally
        if (mTransaction.getIdentifierId() == null) {
            // Null discount and tip count as zero, so the local total is amount − discount + tip;
            // for example 20.00 − 5.00 + 3.00 gives 18.00, with no tax added here.
            BigDecimal discount =
                mTransaction.getDiscount() == null ? BigDecimal.ZERO : mTransaction.getDiscount();

            BigDecimal tip =
                mTransaction.getTip() == null ? BigDecimal.ZERO : mTransaction.getTip();

            Utils.Log(this, String
                .format("debug: amount = %s, discount = %s, tip = %s", mTransaction.getAmount(),
                    mTransaction.getDiscount(), mTransaction.getTip()));

            BigDecimal newTotal = mTransaction.getAmount().subtract(discount).add(tip);
            mTransaction.setTotal(newTotal);
        }
        setTitleFromTransaction(getActivity(), mTransaction);

        // Falls back to the string resource when the merchant has no company name.
        String company =
            merchant.getCompany() == null ? getString(R.string.confirmactivity_default_company_name)
                : merchant.getCompany();

        // When a card amount is set, the legal text quotes it instead of the tax-inclusive total.
        BigDecimal chargeAmount = mTransaction.getCardAmount() != null ? mTransaction.getCardAmount() : mTransaction.getTaxInclusiveTotal();
        // Formatting a BigDecimal with %.2f rounds half-up to two places, so 18.005 prints as
        // 18.01 after the currency symbol.
        String total = String.format("%s%.2f", mTransaction.getCurrencyObject().getSymbol(),
            chargeAmount);

        mLegalText.setText(String.format(
            getString(R.string.confirmactivity_legal_text),
            company, total));
    }

    private void clearSignature() {
        // Clears the drawn strokes and shows the hint again so the customer knows to sign anew.
        mSignatureView.reset();
        setSignHintTextVisible(true);
    }

    @Override
    public void onFinishEditTipDialog(BigDecimal amount) {
        // The new tip replaces any earlier one; the title and legal text change only when the
        // calculateCharge response arrives.
        mTransaction.setTip(amount);
        updateCalculatedCharge();
    }

    private void confirmClicked() {

        // With nothing drawn, a message is shown against the pad and the screen stays as it is.
        if (mSignatureView.isEmpty()) {
            Utils.showMessageInfo(getActivity(), mSignatureView,
                R.string.confirmactivity_enter_signature, Color.BLACK);
        }
        else {
            Bitmap sign = mSignatureView.getSign();
            mTransaction.setSignature(sign);
            // The host activity must implement IPaymentFragmentHost or this cast throws; the
            // controller receives the transaction with the signature attached.
            getMerchant().getPaymentFlowController().launchNextFragment(this,
                (IPaymentFragmentHost) getActivity(), mTransaction);
        }

    }

    private void setCalculateChargeData(JSONObject calculateChargeData) {
        Utils.Log(this, "setCalculateChargeData() called with = " + calculateChargeData);
        // Hands the server response and the transaction to the parser before the UI is redrawn
        // from the transaction.
        SwipeAPIHelpers.parseCalculateChargeData(calculateChargeData, mTransaction);
        setTitleFromTransaction(getActivity(), mTransaction);
        updateTotalsInUI();
    }

    /******************************************************************************
     * STATIC METHODS
     ******************************************************************************/

    public static void setTitleFromTransaction(Activity activity, Transaction transaction) {
        // The activity must be a SherlockFragmentActivity or a SherlockActivity; any other type
        // fails with a ClassCastException in the else branch.
        ActionBar actionBar = null;

        if (activity instanceof SherlockFragmentActivity) {
            SherlockFragmentActivity sherlockActivity = (SherlockFragmentActivity) activity;
            actionBar = sherlockActivity.getSupportActionBar();
        } else {
            SherlockActivity sherlockActivity = (SherlockActivity) activity;
            actionBar = sherlockActivity.getSupportActionBar();
        }

        Utils.Log("ConfirmActivity", "debug: transaction = " + transaction);
        String symbol = transaction.getCurrencyObject().getSymbol();

        // Null discount, tip and tax are treated as zero both for the subtitle test and for the
        // amounts shown.
        BigDecimal discount =
            transaction.getDiscount() == null ? BigDecimal.ZERO : transaction.getDiscount();
        BigDecimal tip = transaction.getTip() == null ? BigDecimal.ZERO : transaction.getTip();
        BigDecimal tax = transaction.getTaxAmount() == null ? BigDecimal.ZERO : transaction.getTaxAmount();

        String title;
        // A split payment titles the card amount, a cash-only payment the cash amount, and
        // otherwise the card amount if set, else the tax-inclusive total.
        if (transaction.isSplitPaymentTransaction()) {
            title = String.format(
                    activity.getString(R.string.confirmactivity_action_bar_title_split_payment),
                    symbol, transaction.getCardAmount());

        } else if (transaction.isCashOnlyTransaction()) {
            title = String.format(activity.getString(R.string.confirmactivity_action_bar_title_cash_payment),
                    symbol, transaction.getCashAmount());

        } else {

            BigDecimal total = transaction.getCardAmount() != null ? transaction.getCardAmount()
                : transaction.getTaxInclusiveTotal();
            title = String.format(activity.getString(R.string.confirmactivity_action_bar_title),
                    symbol, total);
        }
        actionBar.setTitle(title);

        String subTitle = null;
        // A subtitle is built only if discount, tip or tax is above zero; for example amount 20,
        // discount 5, tip 0, tax 1.50 gives the base, discount and tax pieces, with tip left out.
        if (Utils.isGreaterThanZero(discount) || Utils.isGreaterThanZero(tip) || Utils.isGreaterThanZero(tax)) {

            // base string
            subTitle =
                String.format(
                    activity.getString(R.string.confirmactivity_action_bar_subtitle_base), symbol,
                    transaction.getAmount());

            if (Utils.isGreaterThanZero(discount)) {
                subTitle +=
                    String.format(
                        activity.getString(R.string.confirmactivity_action_bar_subtitle_discount),
                        symbol, discount);
            }

            if (Utils.isGreaterThanZero(tip)) {
                subTitle +=
                    String.format(
                        activity.getString(R.string.confirmactivity_action_bar_subtitle_tip),
                        symbol, tip);
            }

            if (Utils.isGreaterThanZero(tax)) {
                subTitle +=
                        String.format(
                                activity.getString(R.string.confirmactivity_action_bar_subtitle_tax),
                                symbol, tax);
            }
        }
        // When nothing was above zero the subtitle is null, which clears any subtitle left from an
        // earlier call.
        actionBar.setSubtitle(subTitle);
    }
}
