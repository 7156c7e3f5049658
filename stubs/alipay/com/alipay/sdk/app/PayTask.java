/*
 * Stand-in for the Alipay SDK's PayTask. Alipay is a billing service and is not rebuilt here:
 * this class takes the order string and never pays. Every call answers resultStatus 6001
 * (cancelled), so the app shows its "支付失败" message.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={not paid: payment stand-in};result={}";
	}
}
