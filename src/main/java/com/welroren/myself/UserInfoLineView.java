/*
 * A custom profile row that inflates a key label, a value label and a divider. XML attributes set
 * the key text and whether the divider shows, and setValue is the only way to change the value
 * afterwards.
 */
package com.welroren.myself;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welroren.R;

public class UserInfoLineView extends RelativeLayout {
    private TextView key, value;
    private View divider;

    /**
     * Only the XML-inflation constructor exists, so the row is meant to be declared in layouts.
     */
    public UserInfoLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.user_info_line_layout, this);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UserInfoLine);
        // itemKey is read both as a resource id (defaulting to app_name) and as text. getString
        // resolves references too, so the id is used only when no text is found.
        int key = typedArray.getResourceId(R.styleable.UserInfoLine_itemKey, R.string.app_name);
        String keyStr = typedArray.getString(R.styleable.UserInfoLine_itemKey);
        // The divider shows unless hasDivider is explicitly false.
        boolean showDivider = typedArray.getBoolean(R.styleable.UserInfoLine_hasDivider, true);
        // The attribute values are copied into locals before recycle, because the TypedArray must
        // not be read after recycling.
        typedArray.recycle();

        this.key = (TextView) findViewById(R.id.user_info_item_key);
        if (TextUtils.isEmpty(keyStr)) {
            this.key.setText(key);
        } else {
            this.key.setText(keyStr);
        }

        this.value = (TextView) findViewById(R.id.user_info_item_value);

        divider = (View) findViewById(R.id.myself_line_divider);
        if (showDivider == false) {
            divider.setVisibility(View.GONE);
        }
    }

    public void setValue(String valueStr) {
        value.setText(valueStr);
    }

}
