/*
 * Builds one payment row from order_pay_line_layout: a fixed pay icon, a left label, a price in
 * the centre and a right-hand badge. needPay switches that badge between its unpaid and paid text,
 * background and colour, and the caller can attach a click listener to the badge and hide the
 * bottom divider.
 */
package com.welroren.order;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welroren.R;

public class PayLineView extends RelativeLayout {
	
	private TextView rightValue;

	private ImageView leftImage;

	private TextView leftValue;

	private TextView centerValue;

	private View divider;

	public PayLineView(Context context) {
		super(context);
		inflate(context, R.layout.order_pay_line_layout, this);
		leftImage = (ImageView) findViewById(R.id.left_image);
		leftImage.setImageResource(R.drawable.pay_order_icon);
		leftValue = (TextView) findViewById(R.id.left_txt);
		centerValue = (TextView) findViewById(R.id.center_txt);
		divider = findViewById(R.id.myself_line_divider);
		rightValue = (TextView) findViewById(R.id.right_value);
	}

	public void setLeftValue(String str) {
		leftValue.setText(str);
	}

	public void setCenterValue(float price) {
		// The price gets a fixed symbol and two spaces in front; Float.toString gives 12.5 for
		// 12.5f and 12.0 for 12f, with no fixed number of decimals.
		centerValue.setText("\uffe5  " + Float.toString(price));
	}

	public void needPay(boolean needPay) {
		// Each branch sets text, background and text colour together, so calling it again fully
		// replaces the earlier state.
		if (needPay) {
			rightValue.setText(R.string.order_detail_need_pay);
			rightValue.setBackgroundResource(R.drawable.red_rounded_rectangles_bg);
			rightValue.setTextColor(Color.parseColor("#FFFFFF"));
		} else {
			rightValue.setText(R.string.order_detail_payed);
			rightValue.setBackgroundResource(R.drawable.white_rounded_rectangles_bg);
			rightValue.setTextColor(Color.parseColor("#45AAA2"));
		}
	}
	
	public void setRightOnClickListener(View.OnClickListener listener){
		rightValue.setOnClickListener(listener);
	}

	public void showDivider(boolean show) {
		// Only hides the divider; passing true leaves its current visibility as it is.
		if (!show) {
			divider.setVisibility(GONE);
		}
	}

}
