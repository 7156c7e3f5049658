/*
 * Shows a one-button message dialog whose text can be set before or after it is created; pressing
 * the OK view dismisses it.
 */
package com.welroren.common;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welroren.R;

public class SimpleAlertDialog extends AlertDialog implements
		android.view.View.OnClickListener {

	private Context context;
	/**
	 * Keeps the message so that a setContent call made before onCreate is applied once the views
	 * exist.
	 */
	private String contentStr;

	private TextView content;
	private TextView ok;

	public SimpleAlertDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_layout);

		content = (TextView) findViewById(R.id.dialog_message);
		// A null or empty message is skipped here, so the layout's own text stays; after creation,
		// setContent with an empty string does clear the text.
		if (!TextUtils.isEmpty(contentStr)) {
			content.setText(contentStr);
		}

		ok = (TextView) findViewById(R.id.dialog_ok);
		ok.setOnClickListener(this);
	}

	public void setContent(int resId) {
		contentStr = context.getString(resId);
		if (content != null) {
			content.setText(contentStr);
		}
	}

	public void setContent(String message) {
		contentStr = message;
		if (content != null) {
			content.setText(contentStr);
		}
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

}
