// Stand-in for Google Play's buy screen: it answers unpaid, so its Buy button gives Play's error response (6); Back cancels.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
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
				service.cancelPurchase();
				setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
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
