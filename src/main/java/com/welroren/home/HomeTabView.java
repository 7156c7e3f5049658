/*
 * Bottom navigation tab that shows a label and an icon, and repaints them as selected or normal
 * for one of three tab kinds.
 */
package com.welroren.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welroren.R;

public class HomeTabView extends LinearLayout {

	/**
	 * Kept so that update can read colors through getResources.
	 */
	private Context context;

	// 首页
	public static final int HOME = 0x1;
	// 订单
	public static final int ORDER = 0x2;
	// 个人中心
	public static final int MYSELF = 0x3;

	private ImageView image;
	private TextView text;

	/**
	 * Does not inflate the layout, so text and image stay null. update needs the views found by
	 * the attribute constructor, which is the one used when the view comes from XML.
	 */
	public HomeTabView(Context context) {
		super(context);
		this.context = context;
	}

	public HomeTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.home_tab, this);

		text = (TextView) findViewById(R.id.home_tab_tx);
		image = (ImageView) findViewById(R.id.home_tab_im);
	}

	/**
	 * type picks the label and the icon pair. select picks the title_background color and the
	 * pressed icon; otherwise the tab uses tab_text_normal and the normal icon. A type other than
	 * the three constants changes nothing.
	 */
	public void update(int type, boolean select) {
		if (type == HOME) {
			text.setText(R.string.home_tab);
			if (select) {
				text.setTextColor(context.getResources().getColor(
						R.color.title_background));
				image.setImageResource(R.drawable.home_pressed);
			} else {
				text.setTextColor(context.getResources().getColor(
						R.color.tab_text_normal));
				image.setImageResource(R.drawable.home_normal);
			}
		} else if (type == ORDER) {
			text.setText(R.string.order_tab);
			if (select) {
				text.setTextColor(context.getResources().getColor(
						R.color.title_background));
				image.setImageResource(R.drawable.order_list_pressed);
			} else {
				text.setTextColor(context.getResources().getColor(
						R.color.tab_text_normal));
				image.setImageResource(R.drawable.order_list_normal);
			}
		} else if (type == MYSELF) {
			text.setText(R.string.myself_tab);
			if (select) {
				text.setTextColor(context.getResources().getColor(
						R.color.title_background));
				image.setImageResource(R.drawable.myself_pressed);
			} else {
				text.setTextColor(context.getResources().getColor(
						R.color.tab_text_normal));
				image.setImageResource(R.drawable.myself_normal);
			}
		}
	}

}
