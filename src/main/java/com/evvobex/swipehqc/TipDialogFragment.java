/*
 * Shows an amount field with a currency symbol, lets the user fill it with a preset percentage of
 * a base amount, and on OK parses the text and hands the resulting BigDecimal to a listener. The
 * arguments bundle must carry EXTRA_CURRENCY, and EXTRA_AMOUNT for the percent buttons to work;
 * EXTRA_DEFAULT_TIP is optional. mAmountEditText is the only state shared between onCreateView,
 * the percent handlers and finish, so onCreateView must run before the others.
 */
package com.evvobex.swipehqc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.Currency;

import java.math.BigDecimal;

/**
 * Dialog for entering a tip. On OK it passes the parsed amount to the target fragment if one is
 * set (ConfirmFragment), otherwise to the host activity; that one must implement
 * EditTipDialogListener.
 */
public class TipDialogFragment extends SherlockDialogFragment {
	/**
	 * Argument key for the BigDecimal base amount that the percent buttons multiply.
	 */
	public static final String EXTRA_AMOUNT = "com.telrevik.extra.AMOUNT";
    public static final String EXTRA_CURRENCY = "com.telrevik.extra.CURRENCY";
    /**
     * Optional argument key; when it is absent the field starts at zero.
     */
    public static final String EXTRA_DEFAULT_TIP = "com.telrevik.extra.DEFAULT_TIP";
	
	/**
	 * Set in onCreateView; setTipAmountFromPercentage writes it and finish reads it.
	 */
	private EditText mAmountEditText;
	
    public interface EditTipDialogListener {
        void onFinishEditTipDialog(BigDecimal inputText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        View view = inflater.inflate(R.layout.dialog_edit_tip, container);

        mAmountEditText = (EditText) view.findViewById(R.id.amountEditText);
        BigDecimal defaultTip = BigDecimal.ZERO;
        if(getArguments().containsKey(EXTRA_DEFAULT_TIP))
        {
        	defaultTip = (BigDecimal)getArguments().getSerializable(EXTRA_DEFAULT_TIP);
        }
        // String.format uses the default locale, so the separator may be a comma, which finish
        // converts before parsing; a default tip of 2.5 shows as 2.50.
        mAmountEditText.setText(String.format("%.2f",defaultTip));
        // Must be present in the arguments; only its symbol is used, shown beside the amount
        // field.
        Currency currency = (Currency)getArguments().getSerializable(EXTRA_CURRENCY);
        TextView currencySymbolLeft = (TextView)view.findViewById(R.id.currencySymbolLeft);
        currencySymbolLeft.setText(currency.getSymbol());
        

        final Button percentButton1 = (Button)view.findViewById(R.id.percentBtn1);
        final Button percentButton2 = (Button)view.findViewById(R.id.percentBtn2);
        final Button percentButton3 = (Button)view.findViewById(R.id.percentBtn3);
        final Button percentButton4 = (Button)view.findViewById(R.id.percentBtn4);
        final Button okButton = (Button)view.findViewById(R.id.okButton);
        final Button cancelButton = (Button)view.findViewById(R.id.cancelButton);
        
        
        // The four preset buttons overwrite whatever the user typed with 0, 10, 15 or 20 percent
        // of the base amount.
        percentButton1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTipAmountFromPercentage(new BigDecimal(0));
			}
		});
        
        percentButton2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTipAmountFromPercentage(new BigDecimal(10));
			}
		});
        
        percentButton3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTipAmountFromPercentage(new BigDecimal(15));
			}
		});
        
        percentButton4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTipAmountFromPercentage(new BigDecimal(20));
			}
		});
        
        okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        // Cancel closes the dialog without calling the listener.
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

        getDialog().setTitle(getString(R.string.addtip_dialog_title));

        return view;
    }
    
    private void setTipAmountFromPercentage(BigDecimal percent)
    {
    	// Example: base 50.00 and percent 15 give 15 / 100.0 = 0.15, then 50.00 × 0.15 = 7.5000,
    	// which is shown as 7.50.
    	BigDecimal baseAmount = (BigDecimal)getArguments().getSerializable(EXTRA_AMOUNT);
    	BigDecimal divided = percent.divide(new BigDecimal("100.0"));
    	BigDecimal tip = baseAmount.multiply(divided);
    	mAmountEditText.setText(String.format("%.2f", tip));
    }
    
    private void finish() {
        // The listener is resolved and cast before the text is parsed, so a host that does not
        // implement it throws ClassCastException even when the input is invalid.
        EditTipDialogListener activity = (EditTipDialogListener) (getTargetFragment() != null ? getTargetFragment() : getActivity());
        String amountStr = Utils.replaceCommasWithDecimalPoints(mAmountEditText.getText().toString());

        BigDecimal amount;
        // On empty or non-numeric text the dialog stays open and a toast asks for a valid amount;
        // dismiss runs only after the listener has taken the amount.
        try {
            amount = new BigDecimal(amountStr);
            activity.onFinishEditTipDialog(amount);
            dismiss();
        } catch (NumberFormatException e) {
            // show the user an error toast
            Utils.ToastMakeText(getActivity(), R.string.newtransactionactivity_enter_valid_amount);
        }
    }
}
