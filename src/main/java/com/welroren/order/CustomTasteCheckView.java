/*
 * Offers six taste toggles in which the first five can be combined freely and the sixth, "none",
 * excludes all the others. checkedList keeps one flag per option, and every click changes both
 * that flag and the view's background between order_category_border and
 * order_category_border_check so the two stay in step. getCheckedData reads only checkedList and
 * renders the picked options as bracketed 1-based numbers.
 */
package com.welroren.order;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welroren.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 口味
 */
public class CustomTasteCheckView extends LinearLayout implements View.OnClickListener {
    /**
     * 六个口味
     */
    private TextView light;
    private TextView flour;
    private TextView peppery;
    private TextView sweet;
    private TextView salt;
    private TextView none;

    /**
     * 选择后的true false 值
     */
    private List<Boolean> checkedList;

    public CustomTasteCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.custom_taste_check_layout, this);
        light = (TextView) findViewById(R.id.order_taste_light);
        light.setOnClickListener(this);
        flour = (TextView) findViewById(R.id.order_taste_flour);
        flour.setOnClickListener(this);
        peppery = (TextView) findViewById(R.id.order_taste_peppery);
        peppery.setOnClickListener(this);
        sweet = (TextView) findViewById(R.id.order_taste_sweet);
        sweet.setOnClickListener(this);
        salt = (TextView) findViewById(R.id.order_taste_salt);
        salt.setOnClickListener(this);
        none = (TextView) findViewById(R.id.order_taste_none);
        none.setOnClickListener(this);
        // Indexes follow the views: 0 light, 1 flour, 2 peppery, 3 sweet, 4 salt, 5 none; all
        // start false, so nothing counts as picked before a click.
        checkedList = new ArrayList<Boolean>(6);
        for (int i = 0; i < 6; i++) {
            checkedList.add(false);
        }
    }

    /**
     * 6个选项中,除了无其他皆可多选
     * Care for [无]
     */
    @Override
    public void onClick(View v) {
        // Each regular option first clears "none" if it is set, then toggles its own flag, so a
        // second click on a picked option unpicks it.
        switch (v.getId()) {
            case R.id.order_taste_light:  // 清淡
                // Picking any regular option drops "none", so "none" never stays on together with
                // a regular choice.
                if (checkedList.get(5)) {
                    none.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(5, false);
                }
                // Toggle: a picked option goes back to the plain border and false, an unpicked one
                // gets the checked border and true.
                if (checkedList.get(0)) {
                    light.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(0, false);
                } else {
                    light.setBackgroundResource(R.drawable.order_category_border_check);
                    checkedList.set(0, true);
                }
                break;
            // Same pattern as above, using index 1.
            case R.id.order_taste_flour:
                if (checkedList.get(5)) {
                    none.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(5, false);
                }
                if (checkedList.get(1)) {
                    flour.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(1, false);
                } else {
                    flour.setBackgroundResource(R.drawable.order_category_border_check);
                    checkedList.set(1, true);
                }
                break;
            // Same pattern, using index 2.
            case R.id.order_taste_peppery:
                if (checkedList.get(5)) {
                    none.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(5, false);
                }
                if (checkedList.get(2)) {
                    peppery.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(2, false);
                } else {
                    peppery.setBackgroundResource(R.drawable.order_category_border_check);
                    checkedList.set(2, true);
                }
                break;
            // Same pattern, using index 3.
            case R.id.order_taste_sweet:
                if (checkedList.get(5)) {
                    none.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(5, false);
                }
                if (checkedList.get(3)) {
                    sweet.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(3, false);
                } else {
                    sweet.setBackgroundResource(R.drawable.order_category_border_check);
                    checkedList.set(3, true);
                }
                break;
            // Same pattern, using index 4.
            case R.id.order_taste_salt:
                if (checkedList.get(5)) {
                    none.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(5, false);
                }
                if (checkedList.get(4)) {
                    salt.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(4, false);
                } else {
                    salt.setBackgroundResource(R.drawable.order_category_border_check);
                    checkedList.set(4, true);
                }
                break;
            case R.id.order_taste_none:
                // Tapping "none" while it is on only turns it off, leaving all six false so
                // getCheckedData returns "".
                if (checkedList.get(5)) {
                    none.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(5, false);
                } else {
                    // 选中"无"时取消其他所有选项
                    none.setBackgroundResource(R.drawable.order_category_border_check);
                    checkedList.set(5, true);
                    // Only options that are on are reset; ones already off keep their background.
                    if (checkedList.get(0)) {
                        light.setBackgroundResource(R.drawable.order_category_border);
                        checkedList.set(0, false);
                    }
                    if (checkedList.get(1)) {
                        flour.setBackgroundResource(R.drawable.order_category_border);
                        checkedList.set(1, false);
                    }
                    if (checkedList.get(2)) {
                        peppery.setBackgroundResource(R.drawable.order_category_border);
                        checkedList.set(2, false);
                    }
                    if (checkedList.get(3)) {
                        sweet.setBackgroundResource(R.drawable.order_category_border);
                        checkedList.set(3, false);
                    }
                    if (checkedList.get(4)) {
                        salt.setBackgroundResource(R.drawable.order_category_border);
                        checkedList.set(4, false);
                    }
                }
                break;
        }
    }

    /**
     * 返回选中项的编号(从1开始), 格式如 [1][3]
     */
    public String getCheckedData() {
        // Example: light and sweet picked give "[1][4]", "none" alone gives "[6]", nothing picked
        // gives "".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < checkedList.size(); i++) {
            // A null entry is skipped; the constructor fills all six with false.
            if (checkedList.get(i) != null && checkedList.get(i)) {
                builder.append("[").append((i + 1)).append("]");
            }
        }
        return builder.toString();
    }
}
