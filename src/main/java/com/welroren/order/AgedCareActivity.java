/*
 * Collects an aged-care service order from a form, validates it and posts it to a server, then
 * stores and announces the new order. onCreate binds the views, and intiView fills them from the
 * "info" SharedPreferences and from AddressManager. onClick opens ListCheckActivity or
 * TextMofityActivity for the picker lines, and onActivityResult writes their replies back into
 * those lines. On submit, the displayed texts are turned back into 1-based indexes and a city ID,
 * checked, and sent as a form-encoded POST from an AsyncTask while an OrderDialog shows progress.
 * A reply with status 0 saves an AgedCareModel through DBManager, broadcasts "order_update"
 * locally and, after two seconds, opens SubmitSuccessActivity.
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
import com.welroren.db.model.AgedCareModel;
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
 * The activity is its own OnClickListener, so one onClick switch on view IDs serves the back
 * arrow, the four picker lines and the submit button.
 */
public class AgedCareActivity extends Activity implements View.OnClickListener{
    private ImageView back;
    private TextView title;
    /**
     * Its checked state is sent as 1 or 0 under "shifouzhujia" and stored in the saved record.
     */
    private SingleCheckView isLiveHome;
    /**
     * getCheckedData supplies the service-frequency string; an empty result fails validation in
     * submit.
     */
    private CustomWeekCheckView weekCheck;
    private SingleCheckView agedSex;
    /**
     * Holds display text from the aged_status array; submit recovers the number by matching that
     * text.
     */
    private PersonalLineView agedStatus;
    private PersonalLineView pet;
    private EditText price;
    
    /**
     * Shows a city name rather than an ID; submit converts it back through
     * AddressManager.getCityID.
     */
    private TextView city;
    private EditText address;
    private PersonalLineView contacter;
    private PersonalLineView contactPhone;
    private Button submit;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_aged_care);
        // Called first with this activity, so the AddressManager instance exists before intiView
        // and submit use it; the listener below later asks for it with a null context.
        AddressManager.getInstance(this);
        
        title=(TextView)findViewById(R.id.title_back_txt);
        title.setText(R.string.home_aged_care);
        back=(ImageView)findViewById(R.id.title_back);
        back.setOnClickListener(this);
        
        isLiveHome=(SingleCheckView)findViewById(R.id.aged_care_live);
        weekCheck=(CustomWeekCheckView)findViewById(R.id.aged_care_week_check);
        agedSex=(SingleCheckView)findViewById(R.id.aged_care_sex);
        agedStatus=(PersonalLineView)findViewById(R.id.aged_care_status);
        agedStatus.setOnClickListener(this);
        pet=(PersonalLineView)findViewById(R.id.aged_care_pet);
        pet.setOnClickListener(this);
        price=(EditText)findViewById(R.id.aged_care_price);
        
        city=(TextView)findViewById(R.id.order_city);
        address=(EditText)findViewById(R.id.order_detail_address);
        contacter=(PersonalLineView)findViewById(R.id.order_contacter);
        contacter.setOnClickListener(this);
        contactPhone=(PersonalLineView)findViewById(R.id.order_contact_phone);
        contactPhone.setOnClickListener(this);
        submit=(Button)findViewById(R.id.order_submit);
        submit.setOnClickListener(this);
        // Must run after every view above is bound, because it writes into them.
        intiView();
    }
    
    /**
     * Prefills the pet, city, address, contact name and phone from the "info" preferences; the
     * elder status always starts at the first entry of aged_status.
     */
    private void intiView() {
        SharedPreferences pre=getSharedPreferences("info",Context.MODE_PRIVATE);
        String cityName=pre.getString("city_id", "");
        final int petIndex=pre.getInt("chongwu", 0);
        final String[] pets=getResources().getStringArray(R.array.pet_array);
        // The stored "chongwu" value is 1-based. Values 1 to 5 select pets[petIndex-1], so 3 shows
        // pets[2]; anything else, including the default 0, falls back to pets[0].
        if (petIndex<1||petIndex>5) {
            pet.setRightValue(pets[0]);
        }else {
            pet.setRightValue(pets[petIndex-1]);
        }

        agedStatus.setRightValue(getResources().getStringArray(R.array.aged_status)[0]);
        // With no saved city ID the city text gets a fixed default name, which submit must still
        // resolve to an ID through getCityID.
        if (TextUtils.isEmpty(cityName)) {
            city.setText("包头");
        }else {
            //保留城市ID，等地址数据加载后再查询城市名
            final String tmp=cityName;
            // getCityName returns empty while the address data is not ready, so the ID is kept in
            // tmp for the listener below.
            cityName=AddressManager.getInstance(this).getCityName(cityName);
            if (TextUtils.isEmpty(cityName)) {
                AddressManager.getInstance(this).addDataListener(new AddressManager.AddressReady() {
                    
                    @Override
                    public void already() {
                        // Runs once AddressManager reports its data ready; an ID that still has no
                        // name leaves the city text as laid out.
                        String result=AddressManager.getInstance(null).getCityName(tmp);
                        if (!TextUtils.isEmpty(result)) {
                            city.setText(result);
                        }
                    }
                });
            }else {
                city.setText(cityName);
            }
        }
        // Missing preferences give empty strings, which leave these fields blank and make submit
        // show the data-error alert.
        String addresstmp=pre.getString("address", "");
        address.setText(addresstmp);
        String contactername=pre.getString("name", "");
        contacter.setRightValue(contactername);
        String contacterphone=pre.getString("phone", "");
        contactPhone.setRightValue(contacterphone);
    }

    @Override
    public void onClick(View v) {
        // View IDs double as request codes for startActivityForResult, so onActivityResult
        // switches on the same constants.
        switch (v.getId()) {
        case R.id.title_back:
            finish();
            break;
        case R.id.aged_care_status:{
            Intent intent=new Intent(this,ListCheckActivity.class);
            intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_AGED_STATUS);
            intent.putExtra("save", false);
            startActivityForResult(intent, R.id.aged_care_status);
        }            
            break;
        case R.id.aged_care_pet:{
            Intent intent=new Intent(this,ListCheckActivity.class);
            intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_PET);
            intent.putExtra("save", false);
            startActivityForResult(intent, R.id.aged_care_pet);
        }            
            break;
            
        case R.id.order_contacter:{
            Intent intent=new Intent(this,TextMofityActivity.class);
            intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_NAME);
            intent.putExtra("save", false);
            startActivityForResult(intent, R.id.order_contacter);
        }
            break;
        case R.id.order_contact_phone:{
            Intent intent=new Intent(this,TextMofityActivity.class);
            intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_PHONE);
            intent.putExtra("save", false);
            startActivityForResult(intent, R.id.order_contact_phone);
        }
            break;
        // Validation, the login redirect and the network request all happen inside submit().
        case R.id.order_submit:
            submit();
        default:
            break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Replies without an Intent are ignored, so a picker closed without data leaves its field
        // unchanged.
        if (data!=null) {
            switch (requestCode) {
            case R.id.aged_care_status:
                // Here resultCode carries the chosen position: 0 to 3 indexes aged_status and 0 to
                // 4 indexes pet_array. Other values are dropped, so the array is never read out of
                // bounds.
                if(resultCode >=0 && resultCode <4){
                    String[] array=getResources().getStringArray(R.array.aged_status);
                    agedStatus.setRightValue(array[resultCode]);
                }
                break;
            case R.id.aged_care_pet:
                if(resultCode >=0 && resultCode <5){
                    String[] array=getResources().getStringArray(R.array.pet_array);
                    pet.setRightValue(array[resultCode]);
                }
                break;
            case R.id.order_contacter:
                // The text editors return the edited string under the "value" extra.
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
    
    /**
     * Reads every field on the UI thread into final locals that the background task captures,
     * validates them, then either redirects to login or sends the order.
     */
    private void submit() {
        final String name=contacter.getRightValue();
        final String phone=contactPhone.getRightValue();
        // An unresolved city name yields an empty ID and fails validation below.
        final String cityID=AddressManager.getInstance(this).getCityID(city.getText().toString());
        final String addressStr=address.getText().toString();
        final String serviceFrequce=weekCheck.getCheckedData();
      
        // Converts the shown pet text back to the 1-based number that intiView reads and the
        // request sends. For example, the second entry of pet_array gives 2, and text matching no
        // entry keeps -1.
        int petIndex=-1;
        String petStr=pet.getRightValue();
        String[] petArray=getResources().getStringArray(R.array.pet_array);
        for (int i = 0; i < petArray.length; i++) {
            if (petArray[i].equals(petStr)) {
                petIndex=i+1;
                break;
            }
        }
        final int petType=petIndex;
        
        // Same lookup for the elder status over aged_status; the petArray variable is reused to
        // hold that array.
        int index=-1;
        petArray=getResources().getStringArray(R.array.aged_status);
        String statusStr=agedStatus.getRightValue();
        for (int i = 0; i < petArray.length; i++) {
            if (petArray[i].equals(statusStr)) {
                index=i+1;
                break;
            }
        }
        final int statusIndex=index;
        
        
        // The price pattern accepts digits with an optional point and fraction ("12", "12.",
        // "12.5") or a leading point (".5"). An empty field, a sign or an exponent fails, so
        // Float.parseFloat below only receives these forms.
        if (TextUtils.isEmpty(serviceFrequce)||statusIndex==-1||petType==-1
                ||TextUtils.isEmpty(name)||TextUtils.isEmpty(phone)||TextUtils.isEmpty(cityID)
                ||TextUtils.isEmpty(addressStr)||!price.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+")) {
            //数据异常
            SimpleAlertDialog alertDialog=new SimpleAlertDialog(this);
            alertDialog.setContent(R.string.order_data_error);
            alertDialog.show();
            return;
        }
        final float priceTmp=Float.parseFloat(price.getText().toString());
        SharedPreferences pre=getSharedPreferences("info",Context.MODE_PRIVATE);
        boolean isLogin=pre.getBoolean("isLogin", false);
        // A user who is not logged in is sent to LoginActivity and nothing is submitted; the form
        // keeps its values, so the order can be sent again afterwards.
        if (!isLogin) {
            Intent intent=new Intent(this, LoginActivity.class);
            startActivity(intent);
        }else {
            final OrderDialog dialog = new OrderDialog(this);
            dialog.show();
            // Without a connection the dialog shows the offline state and can be dismissed.
            // Otherwise it shows loading and cannot be cancelled until onPostExecute updates it.
            if (!Utility.hasInternet(getApplicationContext())) {
                dialog.showNoInternet();
                dialog.setCancelable(true);
                return;
            }else {
                dialog.showLoading();
                dialog.setCancelable(false);
            }
            // doInBackground returns TRUE for an accepted order, FALSE for a reply with another
            // status, and null when the request throws or no line parses; onPostExecute treats
            // FALSE and null alike.
            new AsyncTask<Long, Void, Boolean>() {
                
                @Override
                protected Boolean doInBackground(Long... params) {
                    
                    PrintWriter out=null;
                    BufferedReader in =null;
                    try {
                        URL url=new URL("https://www.service.example/appapi/index.php/user/order_lrph");//照顾老人的接口
                        URLConnection conn=url.openConnection();
                        conn.setRequestProperty("accept", "*/*");
                        conn.setRequestProperty("connection", "Keep-Alive");
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        //发送post
                        out= new PrintWriter(conn.getOutputStream());
                        SharedPreferences pre=getSharedPreferences("info",Context.MODE_PRIVATE);
                        String token=pre.getString("token", "");
                        // Builds a form-encoded body: name, phone, address and frequency are
                        // URL-encoded as UTF-8, while the token, city ID and numeric fields are
                        // appended as they are.
                        StringBuffer param=new StringBuffer();
                        
                        param.append("token").append("=").append(token).append("&");//token
                        param.append("name").append("=").append(URLEncoder.encode(name,"UTF-8")).append("&");//姓名
                        param.append("phone").append("=").append(URLEncoder.encode(phone,"UTF-8")).append("&");//电话
                        param.append("city_id").append("=").append(cityID).append("&");//城市
                        param.append("address").append("=").append(URLEncoder.encode(addressStr,"UTF-8")).append("&");//详细地址
                        // Check views are sent as 1 when checked and 0 otherwise.
                        param.append("shifouzhujia").append("=").append(isLiveHome.getCheckedResult()?1:0).append("&");//是否住家
                        param.append("fuwupinlv").append("=").append(URLEncoder.encode(serviceFrequce, "UTF-8")).append("&");
                        param.append("fuwuduixiang").append("=").append(agedSex.getCheckedResult()?1:0).append("&");
                        param.append("laorenzhuangkuang").append("=").append(statusIndex).append("&");
                        param.append("chongwu").append("=").append(petType).append("&");
                        param.append("xinlijiawei").append("=").append(priceTmp);
                        out.print(param.toString());
                        // Flushing before getInputStream ensures the whole body is written before
                        // the reply is read.
                        out.flush();
                        //读取server返回结果
                        in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line;
                        // Only the first non-empty line that parses as JSON decides the outcome; a
                        // line that fails to parse is logged and the next line is tried.
                        while ((line=in.readLine())!=null) {
                            if (!TextUtils.isEmpty(line)) {
                                try {
                                    JSONObject json=new JSONObject(line);
                                    // Status 0 means accepted. "data" must then hold "number" and
                                    // "order_token"; a missing key throws into the inner catch,
                                    // and the loop moves on to the next line.
                                    if (Integer.parseInt(json.get("status").toString())==0) {
                                        //把order部分添加到数据库，并广播订单更新
                                        long orderID=json.getJSONObject("data").getLong("number");
                                        String orderToken=json.getJSONObject("data").getString("order_token");
                                        // The record combines the submitted values with the
                                        // server's order number and token and the current time in
                                        // milliseconds.
                                        AgedCareModel model=new AgedCareModel(orderID, orderToken, 4, name, phone,
                                                cityID, addressStr, 1, System.currentTimeMillis(), isLiveHome.getCheckedResult(),
                                                serviceFrequce,
                                                agedSex.getCheckedResult(), statusIndex, petType, priceTmp);
                                        DBManager manager=new DBManager(getApplicationContext());
                                        manager.addAgedCareRecord(model);
                                        // Receivers registered for "order_update" learn of the new
                                        // order by its token, with type OrderView.ORDER_ADD.
                                        Intent updateIntent=new Intent("order_update");
                                        updateIntent.putExtra("order_update_type", OrderView.ORDER_ADD);
                                        updateIntent.putExtra("orderToken", orderToken);
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                                        return true;
                                    }
                                    return false;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        // Both streams are closed whatever the outcome; a failure while closing is
                        // only logged.
                        try {
                            if (out!=null) {
                                out.close();
                            }
                            if (in!=null) {
                                in.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached after an exception or when the reply contained no line that parsed.
                    return null;
                }
                protected void onPostExecute(Boolean result) {
                    // result can be null, so it is checked before unboxing.
                    if (result!=null&&result) {
                        dialog.showSuccess();
                        dialog.setCancelable(true);
                        // The success state stays visible for 2000 ms. Then the dialog closes,
                        // SubmitSuccessActivity opens, and this form finishes, so Back does not
                        // return to it.
                        new Handler().postDelayed(new Runnable() {
                            
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Intent intent=new Intent(AgedCareActivity.this,SubmitSuccessActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }, 2000);
                    }else {
                        // On failure the dialog becomes dismissable and the form keeps its values
                        // for another attempt.
                        dialog.showFailure();
                        dialog.setCancelable(true);
                    }
                }
            }.execute();
        }
    }

}
