/*
 * Shows a tip dialog from a custom layout that switches between four states: loading, success,
 * failure and no internet. The views are looked up in onCreate, which Android runs on the first
 * show(), so each show method must be called after show(), or it dereferences a null field.
 */
package com.welroren.common;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welroren.R;

public class OrderDialog extends AlertDialog {
	private TextView tipsConent;
	private ProgressBar progressBar;
	private ImageView imageView;

	public OrderDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tips_dialog);
		
		tipsConent = (TextView) findViewById(R.id.tips_dialog_txt);
		progressBar = (ProgressBar) findViewById(R.id.tips_dialog_progressbar);
		imageView = (ImageView) findViewById(R.id.tips_dialog_img);
	}

	/**
	 * Each state makes exactly one of the progress bar and the image visible, so switching states
	 * never leaves both showing.
	 */
	public void showLoading() {
		progressBar.setVisibility(View.VISIBLE);
		tipsConent.setText(R.string.tips_loading);
		imageView.setVisibility(View.GONE);
	}

	public void showSuccess() {
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.success);
		tipsConent.setText(R.string.tips_submit_success);
		progressBar.setVisibility(View.GONE);
	}

	public void showFailure() {
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.failure);
		tipsConent.setText(R.string.tips_submit_failure);
		progressBar.setVisibility(View.GONE);
	}
	
	public void showNoInternet(){
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.no_internet);
		tipsConent.setText(R.string.tips_no_internet);
		progressBar.setVisibility(View.GONE);
	}
}
