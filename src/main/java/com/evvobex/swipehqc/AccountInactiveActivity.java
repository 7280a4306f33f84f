package com.evvobex.swipehqc;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;

/**
 * Shown in place of a new sale when the merchant's account is not active: says so and offers
 * the way to support.
 */
public class AccountInactiveActivity extends SwipeSecureActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_inactive);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.accountinactiveactivity_help_title);

        findViewById(R.id.accountInactiveSupportBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication app = (MyApplication) getApplicationContext();
                SettingsActivity.supportOptionClicked(AccountInactiveActivity.this, app.getMerchant());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
