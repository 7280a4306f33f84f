/*
 * Keeps the device awake and shows one button that starts a card-scanning activity for a result.
 * The request asks the scanner to require expiry, CVV and cardholder name but not postal code, to
 * scan the expiry, hide its logo, keep the app theme and show unblurred digits. onActivityResult
 * reads the scanned card only for the matching request code, and only when the returned intent
 * carries a scan result.
 */
package com.evvobex.swipehqc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telrevik.swipehqc.R;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

public class ScanCardActivity extends Activity {

    private static final String TAG = ScanCardActivity.class.getSimpleName();
    /**
     * Any value works as long as it matches the check in onActivityResult; results from other
     * requests are ignored.
     */
    private static final int MY_SCAN_REQUEST_CODE = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        BaseActivity.setProcessingTransaction(true); // stop app from going to sleep while processing customer's transaction

        setContentView(R.layout.activity_scan_card);

        Button scanCreditCard = (Button)findViewById(R.id.scan_credit_card);
        // assert only fires when the VM has assertions enabled; otherwise a missing button fails
        // at the next line with a NullPointerException.
        assert scanCreditCard != null;
        scanCreditCard.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent scanIntent = new Intent(ScanCardActivity.this, CardIOActivity.class);

                scanIntent.putExtra("io.card.payment.requireExpiry", true);
                scanIntent.putExtra("io.card.payment.scanExpiry", true);
                scanIntent.putExtra("io.card.payment.requireCVV", true);
                scanIntent.putExtra("io.card.payment.requirePostalCode", false);
                scanIntent.putExtra("io.card.payment.hideLogo", true);
                scanIntent.putExtra("io.card.payment.requireCardholderName", true);
                scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);
                scanIntent.putExtra("io.card.payment.keepApplicationTheme", true);
                scanIntent.putExtra("io.card.payment.unblurDigits", true);

                startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three checks must pass, so a null intent, or one without the scan result extra, is
        // ignored.
        if (requestCode == MY_SCAN_REQUEST_CODE && data != null && data.hasExtra("io.card.payment.scanResult")) {
            CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");
        }
    }
}
