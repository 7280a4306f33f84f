package com.evvobex.swipehqc;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.Currency;
import com.evvobex.model.InvoicePOJO;
import com.evvobex.model.Transaction;
import com.evvobex.paymentflow.SwipeDefaultPaymentFlowController;

/**
 * Shows one invoice passed in the arguments under "com.telrevik.extra.INVOICE", with a Pay button
 * for an invoice that is still open. Pay builds the INVOICE transaction and starts the payment
 * screen, which hands it on to the merchant's payment flow controller.
 */
public class InvoiceDetailsFragment extends SherlockFragment {

	private InvoicePOJO mInvoice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mInvoice = (InvoicePOJO) getArguments().getSerializable("com.telrevik.extra.INVOICE");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.invoicedetail, container, false);

		ActionBar actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.invoicedetailactivity_help_title);

		showInvoice(v, mInvoice);
		v.findViewById(R.id.invoicePayButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The fragment flow of the controllers takes ad hoc sales only, so the invoice goes
				// to the payment screen of the activity flow, which the controller continues.
				SwipeDefaultPaymentFlowController.launchPaymentActivity(getActivity(), buildTransaction(getActivity(), mInvoice));
			}
		});
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only invoices sent to the customer and not yet paid can be paid from the app.
	 */
	static boolean isOpen(InvoicePOJO invoice) {
		String status = invoice.inv_status;
		return "sent".equals(status) || "send".equals(status) || "pending".equals(status);
	}

	/**
	 * Fills the views of R.layout.invoicedetail, and shows Pay only for an open invoice.
	 */
	static void showInvoice(View v, InvoicePOJO invoice) {
		Context context = v.getContext();

		((TextView) v.findViewById(R.id.invoiceCustnameTxt)).setText(context.getString(
				R.string.invoicesactivity_customer_name_1_given_2_family,
				Utils.upperCaseFirstChar(invoice.inv_first_name), Utils.upperCaseFirstChar(invoice.inv_last_name)));
		String company = Utils.upperCaseFirstChar(invoice.inv_company);
		((TextView) v.findViewById(R.id.invoiceCompanyTxt)).setText(company == null || company.isEmpty()
				? context.getString(R.string.invoicesactivity_no_company) : company);
		((TextView) v.findViewById(R.id.invoiceInvoicenoTxt)).setText(
				context.getString(R.string.invoicesactivity_invoice_number) + invoice.inv_number);

		Currency currency = Currency.getCurrency(invoice.inv_currency.trim().toUpperCase());
		((TextView) v.findViewById(R.id.invoiceAmountTxt)).setText(context.getString(R.string.invoicedetailactivity_amount)
				+ currency.getSymbol() + Utils.currencyFormat(Utils.stringToDecimal(invoice.inv_amount)) + " " + invoice.inv_currency);

		String dueDate = DateUtils.formatDateTime(context, Long.parseLong(invoice.inv_due_date) * 1000,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
		((TextView) v.findViewById(R.id.invoiceDuedateTxt)).setText(context.getString(R.string.invoicesactivity_due_date) + dueDate);
		((TextView) v.findViewById(R.id.invoiceStatusTxt)).setText(
				context.getString(R.string.invoicesactivity_status) + Utils.upperCaseFirstChar(invoice.inv_status));

		v.findViewById(R.id.invoicePayButton).setVisibility(isOpen(invoice) ? View.VISIBLE : View.GONE);
	}

	/**
	 * The INVOICE transaction for the invoice. Its identifier was made when the invoice was
	 * created, so the payment page opens with it directly.
	 */
	static Transaction buildTransaction(Context context, InvoicePOJO invoice) {
		Transaction transaction = new Transaction();
		transaction.setTransactionType(Transaction.TRANSACTION_TYPE.INVOICE);
		transaction.setIdentifierId(invoice.inv_transaction_identifier);
		transaction.setItem(context.getString(R.string.invoicedetailactivity_invoice_item, invoice.inv_number));
		transaction.setAmount(Utils.stringToDecimal(invoice.inv_amount));
		transaction.setTotal(Utils.stringToDecimal(invoice.inv_amount));
		transaction.setCurrency(invoice.inv_currency);
		transaction.setEmail(invoice.inv_email);
		return transaction;
	}
}
