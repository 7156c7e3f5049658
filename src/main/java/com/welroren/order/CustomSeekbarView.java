/*
 * Shows a stepped area picker: a SeekBar whose position selects one entry of the area string
 * array, with a unit suffix removed, and a label echoing that entry. The constructor restores the
 * stored 1-based "zongmianji" choice through initView, user drags update the label through
 * updateView, and getCheckData turns the label back into a 1-based number.
 */
package com.welroren.order;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welroren.R;

/**
 * 自定义拖动条
 */
public class CustomSeekbarView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    private TextView area;
    private SeekBar seekBar;

    private String[] valueArray;
    private SharedPreferences preferences;

    public CustomSeekbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.custom_seekbar_layout, this);
        area = (TextView) findViewById(R.id.area_txt);
        seekBar = (SeekBar) findViewById(R.id.order_seekbar);
        preferences = context.getSharedPreferences("info", 0);
        valueArray = context.getResources().getStringArray(R.array.area_array);
        for (int i = 0; i < valueArray.length; i++) {
            valueArray[i] = valueArray[i].replace("平米", "");
        }
        // The stored value is a 1-based index and defaults to 1, the first entry.
        int storedValue = preferences.getInt("zongmianji", 1);
        initView(valueArray[storedValue - 1]);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * 初始化值
     *
     * @param storedValue 已保存的面积值
     */
    private void initView(String storedValue) {
        for (int i = 0; i < valueArray.length; i++) {
            if (valueArray[i].equals(storedValue)) {
                // Entry i sits at 10 + 20 * i and the last at 100; i = 2 gives 50, and updateView
                // maps 50 / 20 back to index 2.
                int progress = 10;
                if (i == valueArray.length - 1) {
                    progress = 100;
                } else {
                    progress += i * 20;
                }
                seekBar.setProgress(progress);
                area.setText(storedValue);
                break;
            }
        }
    }

    /**
     * 更新主界面的值
     *
     * @param progress 拖动条进度
     */
    private void updateView(int progress) {
        // 100 shows index 5; otherwise progress / 20 picks the entry, so 0 to 19 give index 0 and
        // 80 to 99 give index 4.
        if (progress == 100) {
            area.setText(valueArray[5]);
        } else {
            int index = progress / 20;
            area.setText(valueArray[index]);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves update the label; initView sets it itself after setProgress.
        if (fromUser) {
            updateView(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public int getCheckData() {
        String value = area.getText().toString();
        for (int i = 0; i < valueArray.length; i++) {
            if (valueArray[i].equals(value)) {
                return i + 1;
            }
        }
        // A label matching no entry returns 1.
        return 1;
    }
}
