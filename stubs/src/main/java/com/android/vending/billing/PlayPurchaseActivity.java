// Stand-in for Google Play's buy screen: a Buy button completes the purchase at PlayBillingService; Back cancels it.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class PlayPurchaseActivity extends Activity {

	private PlayBillingService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = (PlayBillingService) getIntent().getExtras().getBinder("service");
		Button buy = new Button(this);
		buy.setText("Buy " + getIntent().getStringExtra("sku"));
		buy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					setResult(RESULT_OK, service.completePurchase());
				} catch (Exception e) {
					setResult(RESULT_CANCELED, service.cancelPurchase());
				}
				finish();
			}
		});
		setContentView(buy);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, service.cancelPurchase());
		finish();
	}
}
