package com.mirito.freefall_labs.panantipodes;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import billing.Billing;

/**
 * Asks for a donation. The Donate button buys the donation through the app store's billing
 * service, then says whether it was paid.
 */
public class DonationActivity extends Activity {

    public static String DONATION_PRODUCT_ID="donation";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation);

        findViewById(R.id.btDonate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean bPaid=Billing.purchase(DonationActivity.this,DONATION_PRODUCT_ID);
                Toast.makeText(DonationActivity.this, bPaid ? R.string.donation_thanks : R.string.donation_none, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
