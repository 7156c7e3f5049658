/*
 * Draws one row of the personal centre: a left icon, a label, an optional right value, a
 * right-hand image and a divider underneath. All of these are set from the XML attributes of the
 * PersonalCenterLine styleable. The right value keeps the visibility the layout gives it until
 * setRightValue shows it. Choosing the logo drawable as the right image switches the row to a
 * layout with no arrow, where the right value sits against the right edge.
 */
package com.welroren.myself;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welroren.R;
import com.welroren.common.Utility;

public class PersonalLineView extends RelativeLayout {

    private ImageView leftImage;
    private ImageView rightImage;
    private TextView leftValue;
    private TextView rightValue;
    private View divider;

    public PersonalLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.myself_line_layout, this);
        // Missing attributes fall back to defaults: the guide icon, the app name as label, the
        // right arrow, and a visible divider.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PersonalCenterLine);
        int leftImageId = typedArray.getResourceId(R.styleable.PersonalCenterLine_leftImage, R.drawable.user_guide);
        int leftValueId = typedArray.getResourceId(R.styleable.PersonalCenterLine_content, R.string.app_name);
        // content is read twice: getString gives the literal text when the attribute is a plain
        // string, and the resource id is the fallback otherwise; for example, with content unset
        // leftValueStr is null, so the label shows app_name.
        String leftValueStr = typedArray.getString(R.styleable.PersonalCenterLine_content);
        int rightDrawable = typedArray.getResourceId(R.styleable.PersonalCenterLine_rightImage, R.drawable.arrows_right);
        boolean showDivider = typedArray.getBoolean(R.styleable.PersonalCenterLine_showDivider, true);
        // Every value was already copied into a local, so the array can be recycled before the
        // views are looked up.
        typedArray.recycle();
        leftImage = (ImageView) findViewById(R.id.left_image);
        leftImage.setImageResource(leftImageId);
        leftValue = (TextView) findViewById(R.id.content_tx);
        if (TextUtils.isEmpty(leftValueStr)) {
            leftValue.setText(leftValueId);
        } else {
            leftValue.setText(leftValueStr);
        }
        rightImage = (ImageView) findViewById(R.id.right_image);
        divider = findViewById(R.id.myself_line_divider);
        if(!showDivider){
            divider.setVisibility(GONE);
        }
        rightValue = (TextView) findViewById(R.id.right_value);
        // The logo as right image means: no arrow, right value aligned to the right edge
        if (rightDrawable == R.drawable.logo) {
            rightImage.setVisibility(GONE);
            // Replaces the params from the layout: the right value fills the row's height and is
            // pinned to the parent's right edge after the label, with a 15dp right margin
            // converted to pixels.
            RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.content_tx);
            layoutParams.setMargins(0, 0, Utility.dip2px(context, 15.0F), 0);
            rightValue.setLayoutParams(layoutParams);
        } else {
            rightImage.setImageResource(rightDrawable);
        }
    }

    /**
     * Both overloads also make the right value visible, so a row shows it only after one of them
     * is called.
     */
    public void setRightValue(String value) {
        rightValue.setText(value);
        rightValue.setVisibility(View.VISIBLE);
    }


    public void setRightValue(SpannableString spanStr) {
        rightValue.setText(spanStr);
        rightValue.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the shown text as a plain string, so any spans set through the SpannableString
     * overload are dropped.
     */
    public String getRightValue() {
        return rightValue.getText().toString();
    }

    public void setLeftValue(String value) {
        leftValue.setText(value);
    }

    public void setLeftImage(int resId) {
        leftImage.setImageResource(resId);
    }

}
