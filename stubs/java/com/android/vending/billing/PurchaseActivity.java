// Stand-in for the Google Play Store's purchase screen, which the billing service's buy intent
// starts. It answers at once: the purchase's data when the SKU is paid, else "user cancelled".
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
	static final String SKU = "sku";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Answers without any screen or signature, unlike Google Play's purchase dialog.
		String data = BillingService.pay(getIntent().getStringExtra(SKU));
		if (data == null) {
			setResult(RESULT_CANCELED, new Intent().putExtra(BillingService.RESPONSE_CODE, BillingService.RESPONSE_USER_CANCELED));
		} else {
			setResult(RESULT_OK, new Intent().putExtra(BillingService.RESPONSE_CODE, BillingService.RESPONSE_OK)
					.putExtra(BillingService.INAPP_PURCHASE_DATA, data));
		}
		finish();
	}
}
