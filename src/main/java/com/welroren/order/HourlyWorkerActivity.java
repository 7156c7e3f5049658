/*
 * Shows an hourly-worker order form prefilled from the "info" SharedPreferences, lets the user
 * change several rows through picker activities, and posts the finished order to a server. Each
 * picker is started with its row's view id as request code, and onActivityResult uses that id to
 * write the reply back into the same row. submit reads every widget, checks that nothing is
 * missing and that the login flag is set, then sends form-encoded parameters from an AsyncTask. On
 * status 0 the returned order number and token are stored through DBManager and announced with a
 * local "order_update" broadcast. The OrderDialog created in submit is shared with the task's
 * callbacks, which switch it between the loading, success and failure states.
 */
package com.welroren.order;

import android.app.Activity;
import android.content.Context;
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
import com.welroren.db.model.HourlyWorkerModel;
import com.welroren.home.LoginActivity;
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
 * One click handler serves the back icon, the four picker rows and the submit button, told apart
 * by view id.
 */
public class HourlyWorkerActivity extends Activity implements View.OnClickListener {
    
    private TextView title;
    private ImageView back;
    
    /**
     * seekBar, weekCheck and tasteCheck are read directly in submit, while each PersonalLineView
     * keeps its value as right-side text that submit reads back and sometimes parses.
     */
    private CustomSeekbarView seekBar;
    private CustomWeekCheckView weekCheck;
    private PersonalLineView peopleCount;
    private CustomTasteCheckView tasteCheck;
    private PersonalLineView pet;
    private TextView city;
    private EditText address;
    private PersonalLineView contacter;
    private PersonalLineView contactPhone;
    private Button submit;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is why it runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_hourly_worker);
        
        title = (TextView)findViewById(R.id.title_back_txt);
        title.setText(R.string.home_hourly_worker);
        
        back = (ImageView)findViewById(R.id.title_back);
        back.setOnClickListener(this);
        
        seekBar = (CustomSeekbarView)findViewById(R.id.hourly_worker_seekbar);
        weekCheck = (CustomWeekCheckView)findViewById(R.id.hourly_worker_week_check);
        peopleCount = (PersonalLineView)findViewById(R.id.hourly_people_count);
        // Only rows that open a picker activity get a listener; the address field is edited in
        // place.
        peopleCount.setOnClickListener(this);
        tasteCheck = (CustomTasteCheckView)findViewById(R.id.hourly_worker_taste_check);
        pet = (PersonalLineView)findViewById(R.id.hourly_worker_pet);
        pet.setOnClickListener(this);
        city = (TextView)findViewById(R.id.order_city);
        address = (EditText)findViewById(R.id.order_detail_address);
        contacter = (PersonalLineView)findViewById(R.id.order_contacter);
        contacter.setOnClickListener(this);
        contactPhone = (PersonalLineView)findViewById(R.id.order_contact_phone);
        contactPhone.setOnClickListener(this);
        submit = (Button)findViewById(R.id.order_submit);
        submit.setOnClickListener(this);
        
        // initView writes into the widgets, so it runs only after every findViewById above has
        // assigned them.
        initView();
    }
    
    private void initView() {
        SharedPreferences sp = getSharedPreferences("info", Context.MODE_PRIVATE);
        
        // A missing count defaults to 0, which submit rejects, so a user with no saved value must
        // choose one before ordering.
        int count = sp.getInt("jiatingchangzhu", 0);
        peopleCount.setRightValue(Integer.toString(count));
        
        int petIndex = sp.getInt("chongwu", 0);
        String[] petArray = getResources().getStringArray(R.array.pet_array);
        // The stored pet value is 1-based; anything outside 1..5, including the default 0, falls
        // back to 1. Example: a stored 3 shows petArray[2].
        if (petIndex < 1 || petIndex > 5) {
            petIndex = 1;
        }
        pet.setRightValue(petArray[petIndex - 1]);
        
        final String cityId = sp.getString("city_id", "");
        // With no saved city id a fixed default name is shown, and submit later turns that name
        // back into an id through getCityID.
        if (TextUtils.isEmpty(cityId)) {
            city.setText("包头");
        } else {
            String cityName = AddressManager.getInstance(this).getCityName(cityId);
            // An empty name means the city data is not ready yet, so a listener fills in the name
            // once AddressManager calls already(); if the id is still unknown then, the TextView
            // stays unchanged.
            if (TextUtils.isEmpty(cityName)) {
                AddressManager.getInstance(this).addDataListener(new AddressManager.AddressReady() {

                    @Override
                    public void already() {
                        String name = AddressManager.getInstance(null).getCityName(cityId);
                        if (!TextUtils.isEmpty(name)) {
                            city.setText(name);
                        }
                    }
                });
            } else {
                city.setText(cityName);
            }
        }
        
        // Missing address, name or phone become empty strings, which the check in submit refuses.
        String addr = sp.getString("address", "");
        address.setText(addr);
        
        String name = sp.getString("name", "");
        contacter.setRightValue(name);
        
        String phone = sp.getString("phone", "");
        contactPhone.setRightValue(phone);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back: {
                finish();
                break;
            }
            
            case R.id.hourly_people_count: {
                Intent intent = new Intent(HourlyWorkerActivity.this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_CHANGZHU);
                intent.putExtra("save", false);
                // The request code is the row's own view id, so onActivityResult can route the
                // reply back to this row.
                startActivityForResult(intent, R.id.hourly_people_count);
                break;
            }
            
            case R.id.hourly_worker_pet: {
                Intent intent = new Intent(HourlyWorkerActivity.this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_PET);
                intent.putExtra("save", false);
                startActivityForResult(intent, R.id.hourly_worker_pet);
                break;
            }
            
            case R.id.order_contacter: {
                // Free-text rows use TextMofityActivity, whose reply comes back in the "value"
                // extra.
                Intent intent = new Intent(HourlyWorkerActivity.this, TextMofityActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_NAME);
                intent.putExtra("save", false);
                startActivityForResult(intent, R.id.order_contacter);
                break;
            }
            
            case R.id.order_contact_phone: {
                Intent intent = new Intent(HourlyWorkerActivity.this, TextMofityActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_PHONE);
                intent.putExtra("save", false);
                startActivityForResult(intent, R.id.order_contact_phone);
                break;
            }
            
            case R.id.order_submit: {
                submit();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null data intent leaves every row untouched; the list pickers report their choice in
        // resultCode rather than in an extra.
        if (data != null) {
            switch (requestCode) {
                case R.id.hourly_people_count: {
                    int people = resultCode;
                    // The count is clamped: any result outside 0..15 becomes 0. Example: 20 shows
                    // "0", which submit then rejects.
                    if (resultCode < 0 || resultCode > 15) {
                        people = 0;
                    }

                    peopleCount.setRightValue(Integer.toString(people));
                    break;
                }

                case R.id.hourly_worker_pet: {
                    // Here resultCode is a 0-based index into pet_array, unlike the 1-based stored
                    // value; an index outside 0..4 keeps the current text.
                    if (resultCode >= 0 && resultCode < 5) {
                        String[] petArray = getResources().getStringArray(R.array.pet_array);
                        pet.setRightValue(petArray[resultCode]);
                    }
                    break;
                }

                case R.id.order_contacter: {
                    // Whatever is in the "value" extra is shown as is; an empty value later fails
                    // the submit check.
                    contacter.setRightValue(data.getStringExtra("value"));
                    break;
                }

                case R.id.order_contact_phone: {
                    contactPhone.setRightValue(data.getStringExtra("value"));
                    break;
                }
            }
        }
    }

    /**
     * All inputs are copied into final locals so the anonymous AsyncTask can capture them.
     */
    private void submit() {
        final String contactPerson = contacter.getRightValue();
        final String mPhone = contactPhone.getRightValue();
        final String cityName = city.getText().toString();
        // The city id comes from a reverse lookup of the displayed name; an empty result fails
        // validation.
        final String cityId = AddressManager.getInstance(this).getCityID(cityName);
        final String detailedAddress = address.getText().toString();
        final int mSeekbar = seekBar.getCheckData();
        final String mTime = weekCheck.getCheckedData();
        // The row text is always an integer string, because only initView and onActivityResult set
        // it.
        final int mCount = Integer.parseInt(peopleCount.getRightValue());
        final String taste = tasteCheck.getCheckedData();
        final String mPet = pet.getRightValue();
        String[] petArray = getResources().getStringArray(R.array.pet_array);
        int tempPetIndex = -1;
        // The pet index is recovered by matching the row text and stored 1-based. Example: the
        // second entry gives 2; no match leaves -1, which fails the check.
        for (int i = 0; i < petArray.length; i++) {
            if (petArray[i].equals(mPet)) {
                tempPetIndex = i + 1;
                break;
            }
        }
        final int mPetIndex = tempPetIndex;
        // Every field must be present; otherwise the else branch shows a single generic error
        // without naming the field.
        if (!TextUtils.isEmpty(mTime) && mCount != 0 && !TextUtils.isEmpty(taste) && mPetIndex != -1
                && !TextUtils.isEmpty(contactPerson) && !TextUtils.isEmpty(mPhone)
                && !TextUtils.isEmpty(cityId) && !TextUtils.isEmpty(detailedAddress)) {
            SharedPreferences sp = getSharedPreferences("info", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("isLogin", false);
            // Without the login flag the login screen opens and the form stays unchanged, so the
            // user must press submit again afterwards.
            if (!isLogin) {
                startActivity(new Intent(HourlyWorkerActivity.this, LoginActivity.class));
            } else {
                final OrderDialog dialog = new OrderDialog(HourlyWorkerActivity.this);
                dialog.show();
                // With no connection the dialog shows the no-internet state, stays cancelable, and
                // the method returns before any task starts.
                if (!Utility.hasInternet(getApplicationContext())) {
                    dialog.showNoInternet();
                    dialog.setCancelable(true);
                    return;
                } else {
                    dialog.showLoading();
                    // While loading the dialog cannot be cancelled, so it stays up until
                    // onPostExecute changes its state.
                    dialog.setCancelable(false);
                }
                // The Long parameter type is never used; execute() is called with no arguments.
                new AsyncTask<Long, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Long... params) {
                        PrintWriter out = null;
                        BufferedReader in = null;
                        String result = "";
                        try {
                            String url = "https://api.example/appapi/index.php/user/order_cqzdg";
                            URL realUrl = new URL(url);
                            URLConnection conn = realUrl.openConnection();
                            conn.setRequestProperty("accept", "*/*");
                            conn.setRequestProperty("connection", "Keep-Alive");
                            // setDoOutput(true) makes an HTTP URLConnection send a POST with the
                            // body written below.
                            conn.setDoOutput(true);
                            conn.setDoInput(true);
                            out = new PrintWriter(conn.getOutputStream());
                            // The token is read here, on the background thread, right before the
                            // body is built.
                            SharedPreferences sp = getSharedPreferences("info", Context.MODE_PRIVATE);
                            String token = sp.getString("token", "");
                            // The body is form-encoded: the free-text fields are URL-encoded as
                            // UTF-8, while the token, city id and numbers are appended unencoded.
                            StringBuffer param = new StringBuffer();
                            param.append("token").append("=").append(token).append("&");
                            param.append("name").append("=").append(URLEncoder.encode(contactPerson, "UTF-8")).append("&");
                            param.append("phone").append("=").append(URLEncoder.encode(mPhone, "UTF-8")).append("&");
                            param.append("city_id").append("=").append(cityId).append("&");
                            param.append("address").append("=").append(URLEncoder.encode(detailedAddress, "UTF-8")).append("&");
                            param.append("fuwumianji").append("=").append(mSeekbar).append("&");
                            param.append("fuwupinlv").append("=").append(URLEncoder.encode(mTime, "UTF-8")).append("&");
                            param.append("fuwurenshu").append("=").append(mCount).append("&");
                            param.append("kouweipianhao").append("=").append(URLEncoder.encode(taste, "UTF-8")).append("&");
                            param.append("chongwu").append("=").append(mPetIndex);
                            out.print(param.toString());
                            out.flush();
                            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            // Response lines are read one by one; the first non-empty line that
                            // parses with a status decides the result.
                            while (true) {
                                result = in.readLine();
                                if (null == result) {
                                    break;
                                } else if (!TextUtils.isEmpty(result)) {
                                    // a line that fails to parse is skipped and the next one is tried
                                    try {
                                        JSONObject jsonObj = new JSONObject(result);
                                        int status = Integer.parseInt(jsonObj.get("status").toString());
                                        // Status 0 means success; any other status returns false
                                        // at once without reading further lines.
                                        if (status == 0) {
                                            long number = jsonObj.getJSONObject("data").getLong("number");
                                            String token1 = jsonObj.getJSONObject("data").getString("order_token");
                                            HourlyWorkerModel model = new HourlyWorkerModel(number, token1,
                                                    2, contactPerson, mPhone,
                                                    cityId, detailedAddress, 1,
                                                    System.currentTimeMillis(), mSeekbar, mTime, mCount, taste, mPetIndex);
                                            DBManager manager = new DBManager(getApplicationContext());
                                            // The record is saved before the broadcast, so
                                            // receivers that look up the order token can already
                                            // find it.
                                            manager.addHourlyWorkerRecord(model);
                                            // The local broadcast tells listeners inside the app
                                            // that an order with this token was added.
                                            Intent intent = new Intent("order_update");
                                            intent.putExtra("order_update_type", OrderView.ORDER_ADD);
                                            intent.putExtra("orderToken", token1);
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            return true;
                                        } else {
                                            return false;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                                if (in != null) {
                                    in.close();
                                }
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                        // null is returned when the stream ends with no line that parses, or when
                        // an exception is thrown; onPostExecute treats it as a failure.
                        return null;
                    }
                    
                    protected void onPostExecute(Boolean result) {
                        // Checking for null first avoids a NullPointerException when the Boolean
                        // is unboxed.
                        if (result != null && result) {
                            dialog.showSuccess();
                            dialog.setCancelable(true);
                            // onPostExecute runs on the UI thread, so this Handler posts to the
                            // main looper and the Runnable runs there 2000 ms later.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    startActivity(new Intent(HourlyWorkerActivity.this, SubmitSuccessActivity.class));
                                    // Finishing the form means pressing back on the success screen
                                    // does not return to an order that was already sent.
                                    HourlyWorkerActivity.this.finish();
                                }
                            }, 2000);
                        } else {
                            // A non-zero status, a network error and an unreadable response all
                            // end here with the same failure state.
                            dialog.showFailure();
                            dialog.setCancelable(true);
                        }
                    };
                }.execute();
            }
        } else {
            // Shown when any field fails validation; the login check and the network call are
            // never reached.
            SimpleAlertDialog dialog = new SimpleAlertDialog(this);
            dialog.setContent(R.string.order_data_error);
            dialog.show();
        }
    }
}
