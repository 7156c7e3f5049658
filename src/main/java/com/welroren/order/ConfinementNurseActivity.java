/*
 * Collects an order form with a due date, a level, a pet choice, an expected price, a contact name
 * and phone, a city and a street address, then posts it to a server. onCreate binds the views and
 * intiView prefills them from the "info" preferences. Each picker row opens a child activity using
 * its own view id as request code, and onActivityResult writes the returned value back into that
 * row. submit maps the shown level and pet text back to 1-based numbers, validates every field,
 * requires the isLogin flag and sends a form-encoded POST on an AsyncTask. A status of 0 stores
 * the order locally and broadcasts "order_update", and onPostExecute switches the OrderDialog to
 * success or failure.
 */
package com.welroren.order;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welroren.R;
import com.welroren.common.AddressManager;
import com.welroren.common.Constants;
import com.welroren.common.OrderDialog;
import com.welroren.common.SimpleAlertDialog;
import com.welroren.common.Utility;
import com.welroren.db.DBManager;
import com.welroren.db.model.ConfinementNurseModel;
import com.welroren.home.LoginActivity;
import com.welroren.myself.DatePickerActivity;
import com.welroren.myself.ListCheckActivity;
import com.welroren.myself.PersonalLineView;
import com.welroren.myself.TextMofityActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 月嫂订单提交界面
 */
public class ConfinementNurseActivity extends Activity implements View.OnClickListener {
    /**
     * Extra key, put as true on the intent that opens DatePickerActivity from the due-date row.
     */
    public static final String FROM_DUE_DATE = "dueDate";
    /**
     * 控件
     */
    private TextView title;
    private ImageView back;
    private PersonalLineView dueDate;  // 预产期
    private PersonalLineView level;   // 等级
    private PersonalLineView pet;     // 宠物
    /**
     * Free text; submit accepts it only when it matches a plain unsigned decimal pattern.
     */
    private EditText price;     // 心理价位
    private PersonalLineView contacter;
    private PersonalLineView contactPhone;
    /**
     * Holds a city name, not an id; submit turns the name back into an id through AddressManager.
     */
    private TextView city;     // 城市
    private EditText address;
    private Button submit;
    /**
     * 获取预产期的毫秒数
     */
    private long millionSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the platform rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_confinement_nurse);
        AddressManager.getInstance(this);
        title = (TextView) findViewById(R.id.title_back_txt);
        title.setText(R.string.home_confinement_nurse);
        back = (ImageView) findViewById(R.id.title_back);
        back.setOnClickListener(this);
        dueDate = (PersonalLineView) findViewById(R.id.confinement_nurse_date);
        dueDate.setOnClickListener(this);
        level = (PersonalLineView) findViewById(R.id.confinement_nurse_level);
        level.setOnClickListener(this);
        pet = (PersonalLineView) findViewById(R.id.confinement_nurse_pet);
        pet.setOnClickListener(this);
        price = (EditText) findViewById(R.id.confinement_nurse_price);
        city = (TextView) findViewById(R.id.order_city);
        address = (EditText) findViewById(R.id.order_detail_address);
        contacter = (PersonalLineView) findViewById(R.id.order_contacter);
        contacter.setOnClickListener(this);
        contactPhone = (PersonalLineView) findViewById(R.id.order_contact_phone);
        contactPhone.setOnClickListener(this);
        submit = (Button) findViewById(R.id.order_submit);
        submit.setOnClickListener(this);
        // Runs last because it writes into the views looked up above.
        intiView();
    }

    /**
     * 初始化控件
     * 从配置文件中获得:
     * 宠物,城市,地址,电话,联系人
     * 等级默认第一个
     */
    private void intiView() {
        // The same "info" store that submit later reads for isLogin and token.
        SharedPreferences preferences = getSharedPreferences("info", 0);
        String valueStr = preferences.getString("city_id", "");
        // The level always starts at the first entry; no stored level is read.
        level.setRightValue(getResources().getStringArray(R.array.nurse_level)[0]);  // 默认第一个
        int value = preferences.getInt("chongwu", 0);
        String[] petArray = getResources().getStringArray(R.array.pet_array);
        // Stored pet numbers are 1-based from 1 to 5; anything else, including the default 0 for a
        // missing key, falls back to 1. Example: a stored 3 shows petArray[2], a stored 0 shows
        // petArray[0].
        if (value < 1 || value > 5) {
            value = 1;
        }
        pet.setRightValue(petArray[value - 1]);
        // With no saved city id a fixed default name is shown, and submit must still map that name
        // to an id through AddressManager.
        if (TextUtils.isEmpty(valueStr)) {
            city.setText("包头");    // valueStr = ""
        } else {
            valueStr = AddressManager.getInstance(this).getCityName(valueStr);
            // An empty name means the id can't be resolved yet, so a listener sets the city text
            // once already() fires; if it still can't resolve, the text from the layout stays.
            if (TextUtils.isEmpty(valueStr)) {
                // The id is read again because valueStr now holds the empty name and is not final,
                // so the callback can't use it.
                final String tmp = preferences.getString("city_id", "");
                AddressManager.getInstance(this).addDataListener(new AddressManager.AddressReady() {
                    @Override
                    public void already() {
                        String cityName = AddressManager.getInstance(null).getCityName(tmp);
                        if (!TextUtils.isEmpty(cityName)) {
                            city.setText(cityName);
                        }
                    }
                });
            } else {
                city.setText(valueStr);
            }
        }
        // Address, contact name and phone appear as saved, or empty when the key is absent.
        valueStr = preferences.getString("address", "");
        address.setText(valueStr);
        valueStr = preferences.getString("name", "");
        contacter.setRightValue(valueStr);
        valueStr = preferences.getString("phone", "");
        contactPhone.setRightValue(valueStr);
    }

    /**
     * 点击事件响应
     * - 修改预产期,等级,宠物
     * - 联系人,联系人电话
     * - 提交
     * - 返回
     */
    @Override
    public void onClick(View v) {
        // Request codes are the clicked view ids, so onActivityResult switches on the same R.id
        // constants.
        switch (v.getId()) {
            case R.id.order_submit:  // 提交
                submit();
                break;
            case R.id.confinement_nurse_date: { // 预产期
                Intent intent = new Intent(this, DatePickerActivity.class);
                intent.putExtra(FROM_DUE_DATE, true);
                startActivityForResult(intent, R.id.confinement_nurse_date);
            }
            break;
            case R.id.confinement_nurse_level: {   // 等级
                Intent intent = new Intent(this, ListCheckActivity.class);
                // "type" selects which list ListCheckActivity shows; its pick comes back as the
                // result code.
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_NURSE_LEVEL);
                intent.putExtra("save", false);
                // Only the level picker sets FLAG_ACTIVITY_CLEAR_TOP: if a ListCheckActivity is
                // already in the task, the activities above it are cleared and that instance gets
                // the intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, R.id.confinement_nurse_level);
            }
            break;
            case R.id.confinement_nurse_pet: { // 宠物
                Intent intent = new Intent(this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_PET);
                intent.putExtra("save", false);
                startActivityForResult(intent, R.id.confinement_nurse_pet);
            }
            break;
            case R.id.title_back:// 返回  [finish]
                // Leaves without writing anything back to preferences.
                finish();
                break;
            case R.id.order_contacter: { // 联系人
                Intent intent = new Intent(this, TextMofityActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_NAME);
                intent.putExtra("save", false);
                startActivityForResult(intent, R.id.order_contacter);
            }
            break;
            case R.id.order_contact_phone: { // 联系电话
                Intent intent = new Intent(this, TextMofityActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_PHONE);
                intent.putExtra("save", false);
                startActivityForResult(intent, R.id.order_contact_phone);
            }
            break;
        }
    }

    /**
     * 预产期,等级,宠物,联系人,联系人电话 [回调]
     *
     * @param requestCode 发起请求的控件 id
     * @param resultCode 等级或宠物的选中下标
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null data intent leaves every row as it was, whatever the result code.
        if (data != null) {
            switch (requestCode) {
                case R.id.confinement_nurse_date:  { // 预产期
                    String name = data.getStringExtra("value");
                    // Stays 0 when the extra is missing, which submit treats as no due date.
                    millionSeconds = data.getLongExtra("millionSeconds", 0);
                    dueDate.setRightValue(name);
                }
                break;
                case R.id.confinement_nurse_level:  // 等级
                    // The result code carries the picked index, not RESULT_OK; only 0 to 2 are
                    // applied. Example: resultCode 1 shows array[1], and resultCode -1 changes
                    // nothing.
                    if (resultCode >= 0 && resultCode < 3) {
                        String[] array = getResources().getStringArray(R.array.nurse_level);
                        level.setRightValue(array[resultCode]);
                    }
                    break;
                case R.id.confinement_nurse_pet:  // 宠物
                    // Same rule for pets with bound 5, the same range intiView accepts as 1 to 5.
                    if (resultCode >= 0 && resultCode < 5) {
                        String[] petArray = getResources().getStringArray(R.array.pet_array);
                        pet.setRightValue(petArray[resultCode]);
                    }
                    break;
                case R.id.order_contacter:     // 联系人
                    // Text pickers return their text under "value"; the result code is not checked
                    // here.
                    contacter.setRightValue(data.getStringExtra("value"));
                    break;
                case R.id.order_contact_phone:   // 联系人电话
                    contactPhone.setRightValue(data.getStringExtra("value"));
                    break;
            }
        }
    }

    /**
     * 获取,验证数据后提交
     * FORM
     * {
     * token：用户token,
     * name：联系人,
     * phone：联系人电话,
     * city_id：城市,
     * address：详细地址,
     * yuchanqi：预产期(秒),
     * yuesaodengji：等级编号,
     * chongwu：宠物,
     * xinlijiawei：心理价位
     * }
     */
    public void submit() {
        // Final copies so the AsyncTask below can read them.
        final String name = contacter.getRightValue();
        final String phone = contactPhone.getRightValue();
        // The id is derived from the displayed name; an empty id fails the check below.
        final String cityID = AddressManager.getInstance(this).getCityID(city.getText().toString());
        final String addressStr = address.getText().toString();
        String petStr = pet.getRightValue();
        String[] petArray = getResources().getStringArray(R.array.pet_array);
        // A match at position i gives i + 1, so the third pet gives 3; no match leaves -1.
        int index = -1;
        for (int i = 0; i < petArray.length; i++) {
            if (petArray[i].equals(petStr)) {
                index = i + 1;
                break;
            }
        }
        final int petType = index;
        // petArray is reused for the level strings, with the same 1-based rule giving levelIndex.
        petArray = getResources().getStringArray(R.array.nurse_level);
        String levelStr = level.getRightValue();
        index = -1;
        for (int i = 0; i < petArray.length; i++) {
            if (petArray[i].equals(levelStr)) {
                index = i + 1;
                break;
            }
        }
        final int levelIndex = index;
        // Any missing piece shows one generic error dialog and sends nothing. The price pattern
        // accepts "12", "12.", "12.5" and ".5" and rejects "", "-3", "1,5" and "1.2.3".
        if (millionSeconds == 0 || levelIndex == -1 || petType == -1 || TextUtils.isEmpty(name) || TextUtils.isEmpty(phone) ||
                TextUtils.isEmpty(cityID) || TextUtils.isEmpty(addressStr) || !price.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+")) {
            SimpleAlertDialog dialog = new SimpleAlertDialog(this);
            dialog.setContent(R.string.order_data_error);
            dialog.show();
            return;
        }
        // Parsing follows the pattern check, so "12." becomes 12.0 and ".5" becomes 0.5.
        final float priceTmp = Float.parseFloat(price.getText().toString());

        SharedPreferences preferences = getSharedPreferences("info", 0);
        boolean isLogin = preferences.getBoolean("isLogin", false);
        // When not logged in, only LoginActivity opens; nothing is sent and the form keeps its
        // values for a later tap.
        if (!isLogin) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            // Shown before the connectivity check so both outcomes use the same dialog.
            final OrderDialog dialog = new OrderDialog(this);
            dialog.show();
            if (!Utility.hasInternet(getApplicationContext())) {
                dialog.showNoInternet();
                // Without a connection no request is made and the dialog stays dismissable.
                dialog.setCancelable(true);
                return;
            } else {
                dialog.showLoading();
                // Not cancelable while loading, so it stays until onPostExecute sets its final
                // state.
                dialog.setCancelable(false);
            }
            // Run with no arguments. The Boolean result is true on success, false when the server
            // answers with another status, and null when no usable answer arrives.
            new AsyncTask<Long, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Long... params) {
                    BufferedReader in = null;
                    PrintWriter out = null;
                    try {
                        URL url = new URL("https://www.service.example/appapi/index.php/user/order_ys");
                        URLConnection connection = url.openConnection();
                        connection.setRequestProperty("accept", "*/*");
                        connection.setRequestProperty("connection", "Keep-Alive");
                        // For an HTTP connection, enabling output turns the request into a POST
                        // carrying the body written below.
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        out = new PrintWriter(connection.getOutputStream());
                        SharedPreferences preferences = getSharedPreferences("info", 0);
                        StringBuffer param = new StringBuffer();
                        // Name, phone and address are percent-encoded as UTF-8; the token, city id
                        // and numbers are appended as they are.
                        param.append("token").append("=").append(preferences.getString("token", "")).append("&");
                        param.append("name").append("=").append(URLEncoder.encode(name, "UTF-8")).append("&");
                        param.append("phone").append("=").append(URLEncoder.encode(phone, "UTF-8")).append("&");
                        param.append("city_id").append("=").append(cityID).append("&");
                        param.append("address").append("=").append(URLEncoder.encode(addressStr, "UTF-8")).append("&");
                        // The due date goes out in whole seconds: 86400000 ms becomes 86400.
                        param.append("yuchanqi").append("=").append(millionSeconds / 1000).append("&");
                        // levelIndex and petType are the 1-based numbers found in submit.
                        param.append("yuesaodengji").append("=").append(levelIndex).append("&");
                        param.append("chongwu").append("=").append(petType).append("&");
                        // Appended through float's string form, so an entered "12" is sent as
                        // "12.0".
                        param.append("xinlijiawei").append("=").append(priceTmp);
                        out.print(param.toString());
                        // Flushed before the response stream is opened so the whole body is
                        // written before reading.
                        out.flush();
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String result;
                        // The first non-empty line that parses as JSON with a status decides the
                        // result; unparseable lines are logged and skipped.
                        while ((result = in.readLine()) != null) {
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject root = new JSONObject(result);
                                    // The status goes through toString before parsing, so both a
                                    // number and a numeric string work.
                                    int status = Integer.parseInt(root.get("status").toString());
                                    if (status == 0) {
                                        JSONObject data = root.getJSONObject("data");
                                        long orderID = data.getLong("number");
                                        String orderToken = data.getString("order_token");
                                        // The local record holds the form values, the server's
                                        // order number and token, the current time in ms and the
                                        // due date in seconds; 5 and 1 are fixed values passed as
                                        // they are.
                                        ConfinementNurseModel model = new ConfinementNurseModel(orderID, orderToken, 5, name, phone,
                                                cityID, addressStr, 1, System.currentTimeMillis(), millionSeconds / 1000, levelIndex, petType, priceTmp);
                                        DBManager manager = new DBManager(getApplicationContext());
                                        manager.addConfinementNurseRecord(model);
                                        // Local broadcast within this app carrying ORDER_ADD and
                                        // the new order token.
                                        Intent intent = new Intent("order_update");
                                        intent.putExtra("order_update_type", OrderView.ORDER_ADD);
                                        intent.putExtra("orderToken", orderToken);
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);   // 广播更新
                                        return true;
                                    } else {
                                        return false;
                                    }
                                } catch (Exception e) {
                                    // A malformed line does not end the loop; reading goes on with
                                    // the next line.
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any connection or stream error ends in the null return below.
                        e.printStackTrace();
                    } finally {
                        // Runs on every exit, including the early returns inside try, closing the
                        // writer before the reader.
                        try {
                            if (out != null) {
                                out.close();
                            }
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached after an error or when the stream ends without a deciding line;
                    // onPostExecute treats null as failure.
                    return null;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // null and false both show the failure state and leave the form open.
                    if (result == null || !result) {
                        dialog.showFailure();
                        dialog.setCancelable(true);
                    } else {
                        dialog.showSuccess();
                        dialog.setCancelable(true);
                        // Created in onPostExecute on the main thread, so the runnable runs there
                        // after 2000 ms.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After the success message, the dialog closes,
                                // SubmitSuccessActivity opens and this form finishes, so Back does
                                // not return to it.
                                dialog.dismiss();
                                Intent intent = new Intent(ConfinementNurseActivity.this, SubmitSuccessActivity.class);
                                ConfinementNurseActivity.this.startActivity(intent);
                                ConfinementNurseActivity.this.finish();
                            }
                        }, 2000);
                    }
                }
            }.execute();
        }
    }
}
