/*
 * Shows the order-submitted screen. Its button starts HomeActivity on index 0 with CLEAR_TOP, so
 * activities above an existing home are dropped, and then finishes this screen.
 */
package com.welroren.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.welroren.R;
import com.welroren.home.HomeActivity;

/**
 * 订单提交成功
 */
public class SubmitSuccessActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_submit_success);
		findViewById(R.id.back_to_home).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra(HomeActivity.KEY_INDEX, 0);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
