/*
 * Shows a labelled pair of options where one is selected at a time. The constructor reads the
 * icon, tip text, both option labels and divider visibility from the SingleCheck XML attributes,
 * then marks the left option selected. Clicks on either option update oneChecked and swap the two
 * borders, and getCheckedResult reports whether the left option is selected.
 */
package com.welroren.order;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welroren.R;

public class SingleCheckView extends RelativeLayout implements View.OnClickListener{
	
	private TextView oneValue;
	
	private TextView twoValue;
	
	private TextView content;
	
	private ImageView icon;
	
	private View divider;
	
	/**
	 * True while the left option is selected, which matches the border set at the end of the
	 * constructor.
	 */
	private boolean oneChecked=true;

	public SingleCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.custom_single_check_layout, this);
		// Missing values fall back to user_guide, app_name, null labels and a shown divider.
		TypedArray ta=context.obtainStyledAttributes(attrs,R.styleable.SingleCheck);
		int icon=ta.getResourceId(R.styleable.SingleCheck_icon, R.drawable.user_guide);
		int checkTipsId=ta.getResourceId(R.styleable.SingleCheck_checkTips, R.string.app_name);
		String one=ta.getString(R.styleable.SingleCheck_oneValue);
		String two=ta.getString(R.styleable.SingleCheck_twoValue);
		boolean showDivider=ta.getBoolean(R.styleable.SingleCheck_showDivider1, true);
		// Called after every attribute has been read, as TypedArray must not be used once
		// recycled.
		ta.recycle();
		this.icon=(ImageView)findViewById(R.id.left_image);
		this.icon.setImageResource(icon);
		content=(TextView)findViewById(R.id.content_tx);
		content.setText(checkTipsId);
		oneValue=(TextView)findViewById(R.id.left_check);
		// A missing oneValue or twoValue attribute gives null, which leaves that option without
		// text.
		oneValue.setText(one);
		oneValue.setOnClickListener(this);
		twoValue=(TextView)findViewById(R.id.right_check);
		twoValue.setText(two);
		twoValue.setOnClickListener(this);
		divider=findViewById(R.id.single_check_line_divider);
		if(!showDivider){
			divider.setVisibility(View.GONE);
		}
		oneValue.setBackgroundResource(R.drawable.order_category_border_check);
		twoValue.setBackgroundResource(R.drawable.order_category_border);
	}
	
	public void setRightValue(String value){
		twoValue.setText(value);
		// Also makes the right option visible, whatever visibility the layout gave it.
		twoValue.setVisibility(View.VISIBLE);
	}
	
	public String getRightValue(){
		return this.twoValue.getText().toString();
	}

	@Override
	public void onClick(View v) {
		// Each branch sets the flag and both backgrounds, so the selected border always follows
		// oneChecked; clicks from other views change nothing.
		switch(v.getId()){
		case R.id.left_check:
			oneChecked=true;
			oneValue.setBackgroundResource(R.drawable.order_category_border_check);
			twoValue.setBackgroundResource(R.drawable.order_category_border);
			break;
		case R.id.right_check:
			oneChecked=false;
			oneValue.setBackgroundResource(R.drawable.order_category_border);
			twoValue.setBackgroundResource(R.drawable.order_category_border_check);
			break;
		}
	}
	
	public boolean getCheckedResult(){
		return this.oneChecked;
	}

}
