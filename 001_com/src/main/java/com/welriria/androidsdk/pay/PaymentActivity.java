package com.welriria.androidsdk.pay;

import android.os.Bundle;

/**
 * The Google Play pay screen: buys the intent's "sku" for its "userid", "roleid" and "serverid"
 * ("remark" goes with the order).
 */
public class PaymentActivity extends PaymentBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		initData();
		initIapData();
	}

	@Override
	void initData() {
		userid = getIntent().getStringExtra("userid");
		roleid = getIntent().getStringExtra("roleid");
		serverid = getIntent().getStringExtra("serverid");
		remark = getIntent().getStringExtra("remark");
		sku = getIntent().getStringExtra("sku");
	}

	@Override
	void initView() {
		showProgress();
	}

	@Override
	void preparePay() {
		pay();
	}
}
