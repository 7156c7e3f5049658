/*
 * Lets the user edit a home address made of province, city and detail text, starting from the city
 * id and address stored in the "info" preferences. Each part is picked in a child activity started
 * for a result, and onActivityResult copies the reply into the current fields. Save checks the
 * current values against the loaded ones and returns a combined display string to the caller. It
 * then starts a background task that posts the values to the server, stores them locally and
 * records failed fields in "submitFailureSet". The activity finishes without waiting for that
 * task.
 */
package com.welroren.myself;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.welroren.R;
import com.welroren.common.AddressManager;
import com.welroren.common.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class AddressPickerActivity extends Activity implements View.OnClickListener{
	private AddressManager addressManager;
	private String currentProvince;
	private String currentCity;
	private String currentDetail;
	/**
	 * Values as loaded in initView; save compares the current values against these to decide
	 * whether anything changed.
	 */
	private String originalCity;
	private String originalDetail;
	private TextView title;
	private TextView cancel;
	private TextView save;
	private UserInfoLineView province;
	private UserInfoLineView city;
	private UserInfoLineView detailAddress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		addressManager = AddressManager.getInstance(this);
		setContentView(R.layout.activity_address_picker);
		initView();
	}
	
	private void initView(){
		title = (TextView)findViewById(R.id.modify_title_txt);
		title.setText(R.string.user_info_home_address);
		cancel = (TextView)findViewById(R.id.modify_title_left);
		cancel.setOnClickListener(this);
		save = (TextView)findViewById(R.id.modify_title_right);
		save.setOnClickListener(this);
		province = (UserInfoLineView)findViewById(R.id.user_address_province);
		city = (UserInfoLineView)findViewById(R.id.user_address_city);
		detailAddress = (UserInfoLineView)findViewById(R.id.user_address_detail);
		province.setOnClickListener(this);
		city.setOnClickListener(this);
		detailAddress.setOnClickListener(this);
		
		// Mode 0 is private; the same "info" file holds the token, the address fields and the
		// failure set used below.
		SharedPreferences sp = getSharedPreferences("info", 0);
		originalCity = currentCity = sp.getString("city_id", "");
		originalDetail = currentDetail = sp.getString("address", "");
		
		// With no stored city a fixed province and city are shown and the city id is looked up by
		// name, while originalCity stays empty, so this default counts as a change on save.
		if(TextUtils.isEmpty(originalCity)){
			currentCity = addressManager.getCityID("\u5305\u5934");
			currentProvince = "\u5185\u8499\u53e4";
			province.setValue("\u5185\u8499\u53e4");
			city.setValue("\u5305\u5934");
		}else{
			currentProvince = addressManager.getProvinceNameByCID(originalCity);
			province.setValue(currentProvince);
			city.setValue(addressManager.getCityName(originalCity));
		}
		detailAddress.setValue(originalDetail);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
        switch(v.getId()){
        // Each request code is the id of the clicked view, which lets onActivityResult tell which
        // picker replied.
        case R.id.user_address_province:
        	intent.setClass(this, ListCheckActivity.class);
        	intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_PROVINCE);
        	intent.putExtra("provinceName",currentProvince);
        	startActivityForResult(intent, R.id.user_address_province);
        	break;
        case R.id.user_address_city:
        	intent.setClass(this, ListCheckActivity.class);
        	intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_CITY);
        	intent.putExtra("cityid",currentCity);
        	intent.putExtra("provinceName",currentProvince);
        	startActivityForResult(intent, R.id.user_address_city);
        	break;
        case R.id.user_address_detail:
        	intent.setClass(this, TextMofityActivity.class);
        	intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_ADDRESS);
        	intent.putExtra("cityid",currentCity);
        	startActivityForResult(intent, R.id.user_address_detail);
        	break;
        case R.id.modify_title_left:
	        finish();
	        break;
        case R.id.modify_title_right:
        	// && binds tighter than ||, so save is skipped when city and detail are both empty or
        	// both unchanged; for example, city unchanged but detail edited goes on to upload.
        	if((TextUtils.isEmpty(currentCity)&&TextUtils.isEmpty(currentDetail))||
        			currentCity.equals(originalCity)&& currentDetail.equals(originalDetail)){
        		return;
        	}
        	// Province-and-city text and the detail are joined with no separator; this string goes
        	// back to the caller and into the "address_display" preference.
        	final String display = addressManager.getProvinceAndCity(currentCity)+currentDetail;
        	intent.putExtra("value",display);
        	setResult(Integer.MAX_VALUE, intent);
			// The task reads currentCity and currentDetail when it runs on the background thread,
			// not when it is created.
			new AsyncTask<Long, Void, Void>() {
				@Override
				protected Void doInBackground(Long... params) {
					PrintWriter out = null;
					BufferedReader in = null;
					try {
						URL realUrl = new URL("https://www.service.example/appapi/index.php/user/user_info_up");
						// 打开和URL之间的连接
						URLConnection conn = realUrl.openConnection();
						// 设置通用的请求属性
						conn.setRequestProperty("accept", "*/*");
						conn.setRequestProperty("connection", "Keep-Alive");
						// 发送POST请求必须设置如下两行
						conn.setDoOutput(true);
						conn.setDoInput(true);
						// 获取URLConnection对象对应的输出流
						out = new PrintWriter(conn.getOutputStream());

						// Preferences are written before the response is read, so the local copy
						// changes even when the server later reports status -1.
						SharedPreferences sp = getSharedPreferences("info", 0);
						SharedPreferences.Editor editor = sp.edit();
						StringBuffer param = new StringBuffer();
						// Body is token=…&city_id=…&address=…, with only the address URL-encoded
						// as UTF-8.
						param.append("token").append("=").append(sp.getString("token", "")).append("&");
						Intent result = new Intent();
						result.putExtra("value", display);
						setResult(Integer.MAX_VALUE, result);
						param.append("city_id").append("=").append(currentCity).append("&");
						param.append("address").append("=").append(URLEncoder.encode(currentDetail, "UTF-8"));
						editor.putString("city_id", currentCity);
						editor.putString("address", currentDetail);
						editor.putString("address_display", display);
						editor.apply();
						// 发送请求参数
						String paramStr = param.toString();
						out.print(paramStr);
						// flush输出流的缓冲
						out.flush();
						// 定义BufferedReader输入流来读取URL的响应
						in = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						String line;
						// Every non-empty response line is parsed as its own JSON object; a line
						// that is not JSON or has no status is printed and skipped.
						while ((line = in.readLine()) != null) {
							if(TextUtils.isEmpty(line)){
								continue;
							}
							try {
								JSONObject json = new JSONObject(line);
								int status = Integer.parseInt(json.get("status").toString());
								if(status == -1){
									// remember the fields that failed to sync
									Set<String> set = new HashSet<String>(getSharedPreferences("info", 0).getStringSet("submitFailureSet", new HashSet<String>()));
									set.add("city_id");
									set.add("address");
									editor.putStringSet("submitFailureSet", set);
									editor.apply();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// 没有送到服务器：告诉用户
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.tips_submit_failure, Toast.LENGTH_SHORT).show();
							}
						});
					}finally{// 使用finally块来关闭输出流、输入流
						try {
							if (out != null) {
								out.close();
							}
							if (in != null) {
								in.close();
							}
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
					return null;
				}
			}.execute(new Long[0]);
 		    // Runs right after execute, so the activity closes while the upload is still in
 		    // progress.
 		    finish();
	        break;
        default:
	        break;
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker, or one that returns no "value", leaves every field as it was.
		if(data == null || !data.hasExtra("value") ){
			return;
		}
		switch (requestCode) {
		case R.id.user_address_province:
			province.setValue(data.getStringExtra("value"));
			currentProvince = data.getStringExtra("value");
			// If the chosen province is not the one the current city belongs to, the city is
			// cleared so that a city id and province that do not match are never kept together.
			String province = addressManager.getProvinceNameByCID(currentCity);
			if(!province.equals(currentProvince)){
				city.setValue("");
				currentCity = "";
			}
			break;
		case R.id.user_address_city:
			String ct = data.getStringExtra("value");
			city.setValue(ct);
			// The picker returns a city name, which is turned back into the id that is uploaded
			// and stored.
			currentCity = addressManager.getCityID(ct);
			break;
		case R.id.user_address_detail:
			currentDetail = data.getStringExtra("value");
			detailAddress.setValue(currentDetail);
			break;
		}
	}
	
}
