/*
 * Collects a home-cleaning order on one screen and posts it to a server. Saved values from the
 * "info" preferences prefill the city, address, contact name and phone. The service time, contact
 * name and phone are edited in separate activities, and their results come back through
 * onActivityResult, keyed by the id of the tapped view. On submit the fields are validated and the
 * login flag is checked. A background task then sends a form-encoded POST, stores a local record
 * on success and broadcasts an order update. The shared millionSeconds field links the time picker
 * result to both the validation and the request body.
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
import com.welroren.db.model.HomeCleanModel;
import com.welroren.home.LoginActivity;
import com.welroren.myself.DatePickerActivity;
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

public class HomeCleanActivity extends Activity implements View.OnClickListener {

    private TextView title, city;

    private ImageView back;

    private PersonalLineView serviceTime, contacter, contactPhone;

    private Button submit;

    private EditText address;

    private CustomSeekbarView seekbarView;

    private View seekBarDivider;

    /**
     * Holds the service time in milliseconds from the date picker. It stays 0 until a result
     * arrives, and submit treats 0 as meaning no time was chosen.
     */
    private long millionSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home_clean);

        // Gets the AddressManager with this activity's context before initView and submit look up
        // city names and ids through it.
        AddressManager.getInstance(HomeCleanActivity.this);

        seekBarDivider = findViewById(R.id.seekbar_layout_bottom_divider);
        seekBarDivider.setVisibility(View.GONE);

        title = (TextView) findViewById(R.id.title_back_txt);
        title.setText(R.string.home_home_clean);

        back = (ImageView) findViewById(R.id.title_back);
        back.setOnClickListener(this);

        seekbarView = (CustomSeekbarView) findViewById(R.id.hourly_worker_seekbar);
        serviceTime = (PersonalLineView) findViewById(R.id.home_clean_time);
        serviceTime.setOnClickListener(this);

        city = (TextView) findViewById(R.id.order_city);
        address = (EditText) findViewById(R.id.order_detail_address);
        contacter = (PersonalLineView) findViewById(R.id.order_contacter);
        contacter.setOnClickListener(this);
        contactPhone = (PersonalLineView) findViewById(R.id.order_contact_phone);
        contactPhone.setOnClickListener(this);

        submit = (Button) findViewById(R.id.order_submit);
        submit.setOnClickListener(this);

        initView();
    }

    private void initView() {
        // All prefill values come from the same "info" preferences file that submit later reads
        // for the login flag and that the task reads for the token. Missing keys fall back to
        // empty strings.
        SharedPreferences share = getSharedPreferences("info", MODE_PRIVATE);
        String cityCode = share.getString("city_id", "");
        if (TextUtils.isEmpty(cityCode)) {
            // With no saved city id, a fixed default city name is shown. submit still maps that
            // name to an id through AddressManager, and if the lookup yields an empty id,
            // validation fails.
            city.setText("包头");
        } else {
            String cityName = AddressManager.getInstance(this).getCityName(cityCode);
            if (TextUtils.isEmpty(cityName)) {
                // city data not loaded yet; look the name up once it is ready
                final String tmp = cityCode;
                AddressManager.getInstance(this).addDataListener(new AddressManager.AddressReady() {
                    @Override
                    public void already() {
                        // Runs once the city data is ready. If the name is still empty, the label
                        // keeps whatever text it already shows.
                        String cityName = AddressManager.getInstance(null).getCityName(tmp);
                        if (!TextUtils.isEmpty(cityName))
                            city.setText(cityName);
                    }
                });
            } else
                city.setText(cityName);
        }
        String add = share.getString("address", "");
        address.setText(add);
        String name = share.getString("name", "");
        contacter.setRightValue(name);
        String phone = share.getString("phone", "");
        contactPhone.setRightValue(phone);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.order_submit:
                submit();
                break;
            case R.id.home_clean_time:
                Intent intent = new Intent(this, DatePickerActivity.class);
                intent.putExtra("time", true);
                // Each request code is the id of the tapped view, so onActivityResult can match a
                // returning result to the row that asked for it.
                startActivityForResult(intent, R.id.home_clean_time);
                break;
            case R.id.title_back:
                finish();
                break;
            case R.id.order_contacter:
                Intent nameIntent = new Intent(this, TextMofityActivity.class);
                nameIntent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_NAME);
                // The save extra is false for both contact rows. This screen only shows the
                // returned value in the row and writes nothing to preferences itself.
                nameIntent.putExtra("save", false);
                startActivityForResult(nameIntent, R.id.order_contacter);
                break;
            case R.id.order_contact_phone:
                Intent phoneIntent = new Intent(this, TextMofityActivity.class);
                phoneIntent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_PHONE);
                phoneIntent.putExtra("save", false);
                startActivityForResult(phoneIntent, R.id.order_contact_phone);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the data intent is checked, not resultCode. When no data comes back, the rows and
        // millionSeconds stay unchanged.
        if (data != null) {
            switch (requestCode) {
                case R.id.home_clean_time:
                    serviceTime.setRightValue(data.getStringExtra("value"));
                    // Defaults to 0 when the extra is missing, which keeps submit blocked by
                    // validation.
                    millionSeconds = data.getLongExtra("millionSeconds", 0);
                    break;
                case R.id.order_contacter:
                    contacter.setRightValue(data.getStringExtra("value"));
                    break;
                case R.id.order_contact_phone:
                    contactPhone.setRightValue(data.getStringExtra("value"));
                    break;
                default:
                    break;
            }
        }
    }

    private void submit() {
        final String name = contacter.getRightValue();
        final String phone = contactPhone.getRightValue();
        // The city id is looked up from the displayed name rather than read from preferences, so
        // whatever initView or the ready listener put in the label decides the id.
        final String city_id = AddressManager.getInstance(this).getCityID(city.getText().toString());
        final String ad = address.getText().toString();
        final int area = seekbarView.getCheckData();
        // If any of these values is zero or empty, an error dialog is shown and nothing is sent.
        // The seekbar area is not checked here.
        if (0 == millionSeconds || TextUtils.isEmpty(name) || TextUtils.isEmpty(phone)
                || TextUtils.isEmpty(city_id) || TextUtils.isEmpty(ad)) {
            SimpleAlertDialog dialog = new SimpleAlertDialog(this);
            dialog.setContent(R.string.order_data_error);
            dialog.show();
        } else {
            SharedPreferences shared = getSharedPreferences("info", MODE_PRIVATE);
            boolean isLogin = shared.getBoolean("isLogin", false);
            // Without the login flag, the user is sent to LoginActivity and nothing is submitted,
            // so the order has to be submitted again afterwards.
            if (!isLogin)
                startActivity(new Intent(HomeCleanActivity.this, LoginActivity.class));
            else {
                // The dialog is shown before the connectivity check so both outcomes can reuse it.
                // Offline, it shows the no-internet state and can be dismissed. Online, it shows
                // loading and stays non-cancelable until the task reports back.
                final OrderDialog dialog = new OrderDialog(HomeCleanActivity.this);
                dialog.show();

                if (!Utility.hasInternet(getApplicationContext())) {
                    dialog.showNoInternet();
                    dialog.setCancelable(true);
                    return;
                } else {
                    dialog.showLoading();
                    dialog.setCancelable(false);
                }

                new AsyncTask<Long, Void, Boolean>() {
                    // Written by doInBackground on success and read by onPostExecute to put the
                    // new order's token in the broadcast. Otherwise it stays empty.
                    private String orderToken = "";

                    @Override
                    protected Boolean doInBackground(Long... params) {
                        PrintWriter out = null;
                        BufferedReader in = null;
                        try {
                            String urlStr = "https://www.homeservice.example/appapi/index.php/user/order_jjbj";
                            URL url = new URL(urlStr);
                            URLConnection connection = url.openConnection();
                            connection.setRequestProperty("accept", "*/*");
                            connection.setRequestProperty("connection", "Keep-Alive");

                            // 发送POST请求必须设置如下两行
                            connection.setDoOutput(true);
                            connection.setDoInput(true);
                            // 获取URLConnection对象对应输出流
                            out = new PrintWriter(connection.getOutputStream());
                            // 发送请求参数
                            SharedPreferences share = getSharedPreferences("info", MODE_PRIVATE);
                            // The body is form-encoded. Name, phone and address go through
                            // URLEncoder as UTF-8, while the token, city_id and the numeric values
                            // are appended as they are.
                            StringBuffer sb = new StringBuffer();
                            sb.append("token").append("=").append(share.getString("token", ""))
                                    .append("&");
                            sb.append("name").append("=")
                                    .append(URLEncoder.encode(name, "UTF-8")).append("&");
                            sb.append("phone").append("=").append(URLEncoder.encode(phone, "UTF-8")).append("&");
                            sb.append("city_id").append("=").append(city_id).append("&");
                            sb.append("address").append("=")
                                    .append(URLEncoder.encode(ad, "UTF-8")).append("&");
                            sb.append("fuwumianji").append("=").append(area).append("&");
                            // Milliseconds become whole seconds through integer division. For
                            // example, 90,500 ms is sent as 90.
                            sb.append("fuwushijian").append("=")
                                    .append(millionSeconds / 1000);
                            out.print(sb.toString());
                            out.flush();
                            // 定义BufferedReader输入流来读取URL的响应
                            in = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream()));
                            String line;
                            // Each non-empty line is parsed as a JSON object, and the first one
                            // that parses with a status decides the result. A status of 0 stores
                            // the order and returns true, and any other status returns false. A
                            // line that fails to parse is printed, and the loop moves on to the
                            // next line.
                            while ((line = in.readLine()) != null) {
                                if (!TextUtils.isEmpty(line)) {
                                    try {
                                        JSONObject json = new JSONObject(line);
                                        int status = Integer.parseInt(json.get("status").toString());
                                        if (status == 0) {
                                            long orderNumber = json.getJSONObject("data").getLong("number");
                                            orderToken = json.getJSONObject("data").getString("order_token");
                                            // The local record combines the server's order number
                                            // and token with the submitted contact details, city,
                                            // address, area and the current time. It is written
                                            // only after the server returns status 0.
                                            HomeCleanModel model = new HomeCleanModel(orderNumber, orderToken, 1, name,
                                                    phone, city_id, ad, 1, System.currentTimeMillis(), area, 0);
                                            DBManager manager = new DBManager(getApplicationContext());
                                            manager.addHomeCleanRecord(model);
                                            return true;
                                        } else
                                            return false;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (out != null)
                                    out.close();
                                if (in != null)
                                    in.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Reached when no line yields a decision or the connection throws.
                        // onPostExecute treats this null the same as false.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        // On success, an order_update intent of type ORDER_ADD carrying the token
                        // is sent through LocalBroadcastManager, so only receivers inside the app
                        // get it.
                        if (null != aBoolean && aBoolean) {
                            Intent updateIntent = new Intent("order_update");
                            updateIntent.putExtra("order_update_type", OrderView.ORDER_ADD);
                            updateIntent.putExtra("orderToken", orderToken);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                            dialog.showSuccess();
                            dialog.setCancelable(true);
                            // The Handler is created here on the main thread. After 2000 ms the
                            // runnable closes the dialog, opens SubmitSuccessActivity and finishes
                            // this screen, all on the UI thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    startActivity(new Intent(HomeCleanActivity.this, SubmitSuccessActivity.class));
                                    finish();
                                }
                            }, 2000);
                        } else {
                            // Failure covers both a non-zero status and a null result. The dialog
                            // becomes cancelable so the user can close it and submit again.
                            dialog.showFailure();
                            dialog.setCancelable(true);
                        }
                    }
                }.execute();
            }
        }

    }
}
