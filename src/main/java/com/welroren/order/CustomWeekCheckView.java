/*
 * Shows seven day labels from an inflated layout and lets the user switch each one on or off by
 * tapping it. A tap flips that day's entry in a seven-slot boolean list and swaps the label's
 * background between a plain border drawable and a checked border drawable, so the list and the
 * visuals stay in step. getCheckedData then turns the current selection into a string of bracketed
 * 1-based day numbers for the code that builds the order.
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

public class CustomWeekCheckView extends LinearLayout
        implements View.OnClickListener {

    /**
     * Field order and list order must agree: monday pairs with index 0 and sunday with index 6.
     * getCheckedData reports index plus one, so Monday is reported as 1 and Sunday as 7.
     */
    private TextView monday, tuesday, wednesday, thursday, friday, satureday, sunday;

    /**
     * Holds one flag per day, and every flag starts false so all labels begin unchecked. onClick
     * is the only place that changes the entries.
     */
    private List<Boolean> checkedList;

    public CustomWeekCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must be inflated into this view first, because the findViewById lookups below
        // search this view's children for the seven day ids.
        inflate(context, R.layout.custom_week_check_layout, this);

        monday = (TextView) findViewById(R.id.home_clean_monday);
        monday.setOnClickListener(this);
        tuesday = (TextView) findViewById(R.id.home_clean_tuesday);
        tuesday.setOnClickListener(this);
        wednesday = (TextView) findViewById(R.id.home_clean_wednesday);
        wednesday.setOnClickListener(this);
        thursday = (TextView) findViewById(R.id.home_clean_thursday);
        thursday.setOnClickListener(this);
        friday = (TextView) findViewById(R.id.home_clean_friday);
        friday.setOnClickListener(this);
        satureday = (TextView) findViewById(R.id.home_clean_satureday);
        satureday.setOnClickListener(this);
        sunday = (TextView) findViewById(R.id.home_clean_sunday);
        sunday.setOnClickListener(this);

        // The list is filled with exactly seven false values because onClick calls get and set on
        // indexes 0 to 6, and those calls need existing entries.
        checkedList = new ArrayList<Boolean>(7);
        for (int i = 0; i < 7; i++)
            checkedList.add(false);
    }


    @Override
    public void onClick(View v) {
        // Each case reads the day's current flag and applies the opposite background and value, so
        // a second tap on the same day restores the plain border. Clicks from any other view fall
        // to the default case and change nothing.
        switch (v.getId()) {
            case R.id.home_clean_monday:
                if (checkedList.get(0)) {
                    monday.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(0, false);
                } else {
                    monday.setBackgroundResource(R.drawable.order_category_border_check);
                    checkedList.set(0, true);
                }
                break;
            case R.id.home_clean_tuesday:
                if (checkedList.get(1)) {
                    tuesday.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(1, false);
                } else {
                    tuesday.setBackgroundResource(R.drawable.order_category_border_check);
                    checkedList.set(1, true);
                }
                break;
            case R.id.home_clean_wednesday:
                if (checkedList.get(2)) {
                    wednesday.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(2, false);
                } else {
                    wednesday.setBackgroundResource(R.drawable.order_category_border_check);
                    checkedList.set(2, true);
                }
                break;
            case R.id.home_clean_thursday:
                if (checkedList.get(3)) {
                    thursday.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(3, false);
                } else {
                    thursday.setBackgroundResource(R.drawable.order_category_border_check);
                    checkedList.set(3, true);
                }
                break;
            case R.id.home_clean_friday:
                if (checkedList.get(4)) {
                    friday.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(4, false);
                } else {
                    friday.setBackgroundResource(R.drawable.order_category_border_check);
                    checkedList.set(4, true);
                }
                break;
            case R.id.home_clean_satureday:
                if (checkedList.get(5)) {
                    satureday.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(5, false);
                } else {
                    satureday.setBackgroundResource(R.drawable.order_category_border_check);
                    checkedList.set(5, true);
                }
                break;
            case R.id.home_clean_sunday:
                if (checkedList.get(6)) {
                    sunday.setBackgroundResource(R.drawable.order_category_border);
                    checkedList.set(6, false);
                } else {
                    sunday.setBackgroundResource(R.drawable.order_category_border_check);
                    checkedList.set(6, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walks the list in order and appends each checked day as its 1-based number in brackets. For
     * example, with Monday and Wednesday checked it returns "[1][3]". With nothing checked it
     * returns an empty string.
     */
    public String getCheckedData() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < checkedList.size(); i++) {
            if (null != checkedList.get(i) && checkedList.get(i))
                sb.append("[").append(i + 1).append("]");
        }
        return sb.toString();
    }

}
