package com.evvobex.swipehqc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.InvoicePOJO;

/**
 * Shows one invoice from the extra "com.telrevik.extra.INVOICE". Pay builds the INVOICE
 * transaction and hands it to the merchant's payment flow controller, which starts the payment.
 */
public class InvoiceDetailActivity extends BaseActivity {

	private InvoicePOJO mInvoice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invoicedetail);
		initUI();

		mInvoice = (InvoicePOJO) getIntent().getSerializableExtra("com.telrevik.extra.INVOICE");
		View root = findViewById(android.R.id.content);
		InvoiceDetailsFragment.showInvoice(root, mInvoice);
		findViewById(R.id.invoicePayButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMerchant().getPaymentFlowController().launchNextActivity(InvoiceDetailActivity.this,
						InvoiceDetailsFragment.buildTransaction(InvoiceDetailActivity.this, mInvoice));
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_standard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_help:
			Utils.launchHelp(this);
			break;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		}
		return true;
	}
}
