/*
 * Collects an infant-care order form that is prefilled from the "info" preferences, and posts it
 * to the server on a background thread. onCreate binds the views, and intiView fills in the
 * defaults. onClick opens ListCheckActivity or TextMofityActivity for the pet, baby age, contact
 * name and phone, and onActivityResult writes each picked value back. submit checks the fields and
 * the isLogin flag, then an AsyncTask sends a form-encoded body. On status 0 it stores the order
 * locally and broadcasts "order_update", and the result switches OrderDialog to its success or
 * failure state.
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
import com.welroren.db.model.InfantsNurseModel;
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

public class InfantsNurseActivity extends Activity implements View.OnClickListener {

	private TextView title;
	private ImageView back;
	// 是否住家
	private SingleCheckView isLiveHome;
	// 服务频率（按周选择）
	private CustomWeekCheckView weekCheck;
	// 婴儿性别
	private SingleCheckView babySex;
	// 宝宝年龄
	private PersonalLineView babyAge;
	// 宠物
	private PersonalLineView pet;
	// 心理价位
	private EditText price;
	// 城市、地址
	private TextView city;
	private EditText address;
	private PersonalLineView contacter;
	private PersonalLineView contactPhone;
	private Button submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_infants_nurse);

		AddressManager.getInstance(this);

		title = (TextView) findViewById(R.id.title_back_txt);
		title.setText(R.string.home_infants_nurse);
		back = (ImageView) findViewById(R.id.title_back);
		back.setOnClickListener(this);

		isLiveHome = (SingleCheckView) findViewById(R.id.infants_nurse_live);
		weekCheck = (CustomWeekCheckView) findViewById(R.id.infants_nurse_week_check);
		babySex = (SingleCheckView) findViewById(R.id.infants_nurse_baby_sex);
		babyAge = (PersonalLineView) findViewById(R.id.infants_nurse_baby_age);
		babyAge.setOnClickListener(this);
		pet = (PersonalLineView) findViewById(R.id.infants_nurse_pet);
		pet.setOnClickListener(this);
		price = (EditText) findViewById(R.id.infants_nurse_price);
		city = (TextView) findViewById(R.id.order_city);
		address = (EditText) findViewById(R.id.order_detail_address);
		// 联系人
		contacter = (PersonalLineView) findViewById(R.id.order_contacter);
		contacter.setOnClickListener(this);
		// 联系人电话
		contactPhone = (PersonalLineView) findViewById(R.id.order_contact_phone);
		contactPhone.setOnClickListener(this);
		submit = (Button) findViewById(R.id.order_submit);
		submit.setOnClickListener(this);

		intiView();
	}

	private void intiView() {
		SharedPreferences sp = getSharedPreferences("info", MODE_PRIVATE);

		// 取上一次的城市，地址、联系人，联系电话默认
		final String cityID;
		// The stored pet choice is 1-based. Anything outside 1..5, including the default 0 when
		// nothing was saved, falls back to 1, so petArray[value - 1] always reads an index in
		// 0..4.
		String temp = sp.getString("city_id", "");
		int value = sp.getInt("chongwu", 0);
		String[] petArray = getResources().getStringArray(R.array.pet_array);
		if (value < 1 || value > 5)
			value = 1;
		pet.setRightValue(petArray[value - 1]);
		String[] ageArr = getResources().getStringArray(R.array.baby_age_array);
		// Baby age is not restored from preferences; it always starts at the first entry of the
		// array.
		babyAge.setRightValue(ageArr[0]);

		// With no saved city id, the city shows the default name and cityID stays empty.
		if (TextUtils.isEmpty(temp)) {
			city.setText("包头");
			cityID = temp;
		} else {
			// The saved id is turned into a display name. If no name comes back, a listener
			// repeats the lookup with the saved id when already() is called, and the view keeps
			// its layout text until then.
			temp = AddressManager.getInstance(this).getCityName(temp);
			if (TextUtils.isEmpty(temp)) {
				cityID = sp.getString("city_id", "");
				AddressManager.getInstance(this).addDataListener(new AddressManager.AddressReady() {

					@Override
					public void already() {
						String name = AddressManager.getInstance(null).getCityName(cityID);
						if (!TextUtils.isEmpty(name))
							city.setText(name);
					}
				});
			} else {
				cityID = temp;
				city.setText(temp);
			}
		}
		// Address, contact name and phone come from the same preferences and default to empty
		// strings.
		temp = sp.getString("address", "");
		address.setText(temp);
		temp = sp.getString("name", "");
		contacter.setRightValue(temp);
		temp = sp.getString("phone", "");
		contactPhone.setRightValue(temp);

	}

	@Override
	public void onClick(View view) {
		// Each picker is started with its own view id as the request code, which onActivityResult
		// switches on to know which field to update.
		switch (view.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.infants_nurse_pet: {
			Intent intent = new Intent(this, ListCheckActivity.class);
			intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_PET);
			intent.putExtra("save", false);
			startActivityForResult(intent, R.id.infants_nurse_pet);
		}
			break;
		case R.id.infants_nurse_baby_age: {
			Intent intent = new Intent(this, ListCheckActivity.class);
			intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_BABY_AGE);
			intent.putExtra("save", false);
			startActivityForResult(intent, R.id.infants_nurse_baby_age);
		}
			break;
		case R.id.order_contacter: {
			Intent intent = new Intent(this, TextMofityActivity.class);
			intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_NAME);
			intent.putExtra("save", false);
			startActivityForResult(intent, R.id.order_contacter);
		}
			break;
		case R.id.order_contact_phone: {
			Intent intent = new Intent(this, TextMofityActivity.class);
			intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_PHONE);
			intent.putExtra("save", false);
			startActivityForResult(intent, R.id.order_contact_phone);
		}

			break;
		case R.id.order_submit:
			submit();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A null result intent aborts even for the pickers, whose chosen index arrives in
		// resultCode rather than in the intent.
		if (data == null)
			return;
		switch (requestCode) {
		case R.id.infants_nurse_pet:
			// Only indexes 0..4 for pets and 0..3 for baby age are accepted. For example,
			// resultCode 2 shows petArray[2], and anything else leaves the field unchanged.
			if (resultCode < 0 || resultCode >= 5)
				return;
			String[] petArray = getResources().getStringArray(R.array.pet_array);
			pet.setRightValue(petArray[resultCode]);
			break;
		case R.id.infants_nurse_baby_age:
			if (resultCode < 0 || resultCode >= 4)
				return;
			String[] babyAgeArray = getResources().getStringArray(R.array.baby_age_array);
			babyAge.setRightValue(babyAgeArray[resultCode]);
			break;

		case R.id.order_contacter:
			contacter.setRightValue(data.getStringExtra("value"));
			break;
		case R.id.order_contact_phone:
			contactPhone.setRightValue(data.getStringExtra("value"));
			break;
		}
	}

	/**
	 * Reads every field and converts the pet and age labels back to 1-based positions in their
	 * arrays, so the third label gives 3. It then stops with an alert if any value is missing or
	 * invalid, before it checks login or the network.
	 */
	private void submit() {
		final String name = contacter.getRightValue();
		final String phone = contactPhone.getRightValue();
		// The city id is looked up from the displayed name, not from the saved id; an empty result
		// fails the check below.
		final String cityID = AddressManager.getInstance(this).getCityID(city.getText().toString());
		final String addressStr = address.getText().toString();
		final String serviceFrequce = weekCheck.getCheckedData();
		final String petStr = pet.getRightValue();
		String[] list = getResources().getStringArray(R.array.pet_array);
		// A label that is not found in the array leaves index at -1, which the check below
		// rejects.
		int index = -1;
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(petStr)) {
				index = i + 1;
				break;
			}
		}
		final int petType = index;
		list = getResources().getStringArray(R.array.baby_age_array);
		final String ageStr = babyAge.getRightValue();
		index = -1;
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(ageStr)) {
				index = i + 1;
				break;
			}
		}
		final int ageIndex = index;

		if (TextUtils.isEmpty(serviceFrequce) || ageIndex == -1 || petType == -1 || TextUtils.isEmpty(name) || TextUtils.isEmpty(phone)
				|| TextUtils.isEmpty(cityID) || TextUtils.isEmpty(addressStr) || !price.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+")) {
			SimpleAlertDialog dialog = new SimpleAlertDialog(this);
			dialog.setContent(R.string.order_data_error);
			dialog.show();
			return;
		}
		final float priceTmp = Float.parseFloat(price.getText().toString());
		SharedPreferences sp = getSharedPreferences("info", MODE_PRIVATE);
		boolean isLogin = sp.getBoolean("isLogin", false);
		// Login is checked only after the form passes, so a logged-out user goes to LoginActivity
		// with a complete form, and this activity stays open to submit again afterwards.
		if (!isLogin) {
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}

		final OrderDialog dialog = new OrderDialog(this);
		// The dialog is shown before the connectivity check. Without internet it becomes
		// cancelable and no request is made; while loading it cannot be cancelled until
		// onPostExecute runs.
		dialog.show();

		if (!Utility.hasInternet(getApplicationContext())) {
			dialog.showNoInternet();
			dialog.setCancelable(true);
			return;
		} else {
			dialog.showLoading();
			dialog.setCancelable(false);
		}

		// doInBackground returns true for status 0, false for any other status, and null when the
		// request throws or no line parses. onPostExecute treats null the same as false.
		new AsyncTask<Long, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Long... arg0) {
				PrintWriter out = null;
				BufferedReader in = null;

				try {

					URL realUrl = new URL(Constants.URL.INFANTSNURSE);
					URLConnection conn = realUrl.openConnection();
					// 设置通用的请求属性
					conn.setRequestProperty("accept", "*/*");
					conn.setRequestProperty("connection", "Keep-Alive");
					conn.setDoOutput(true);
					conn.setDoInput(true);
					// 获取URLConnection对象对应的输出流
					out = new PrintWriter(conn.getOutputStream());

					SharedPreferences sp = getSharedPreferences("info", MODE_PRIVATE);
					String token = sp.getString("token", "");

					// The body is key=value pairs joined by &. Name, phone, address and frequency
					// are URL-encoded as UTF-8, while the token, city id and numbers are appended
					// as they are. Each check view is sent as 1 or 0.
					StringBuffer param = new StringBuffer();
					param.append("token").append("=").append(token).append("&");
					param.append("name").append("=").append(URLEncoder.encode(name, "UTF-8")).append("&");
					param.append("phone").append("=").append(URLEncoder.encode(phone, "UTF-8")).append("&");
					param.append("city_id").append("=").append(cityID).append("&");
					param.append("address").append("=").append(URLEncoder.encode(addressStr, "UTF-8")).append("&");
					param.append("shifouzhujia").append("=").append(isLiveHome.getCheckedResult() ? 1 : 0).append("&");
					param.append("fuwupinlv").append("=").append(URLEncoder.encode(serviceFrequce, "UTF-8")).append("&");
					param.append("fuwuduixiang").append("=").append(babySex.getCheckedResult() ? 1 : 0).append("&");
					param.append("baobaonianling").append("=").append(ageIndex).append("&");
					param.append("chongwu").append("=").append(petType).append("&");
					param.append("xinlijiawei").append("=").append(priceTmp);

					// 发送请求参数
					out.print(param.toString());
					// flush输出流的缓冲
					out.flush();
					// 定义BufferedReader输入流来读取URL的响应
					in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					// The response is read line by line, and the first line that parses with a
					// status decides the result. Blank lines are skipped, and a line that throws
					// while parsing is logged, after which the loop moves on.
					while ((line = in.readLine()) != null) {
						if (TextUtils.isEmpty(line))
							continue;
						try {
							JSONObject object = new JSONObject(line);

							int status = Integer.parseInt(object.get("status").toString());
							if (status == 0) {
								long id = object.getJSONObject("data").getLong("number");
								String orderToken = object.getJSONObject("data").getString("order_token");
								// The local record takes the server's number and order_token
								// together with the submitted form values and the current time in
								// milliseconds.
								InfantsNurseModel model = new InfantsNurseModel(id, orderToken, 3, name,
										phone, cityID, addressStr, 1, System.currentTimeMillis(),
										isLiveHome.getCheckedResult(), serviceFrequce, babySex.getCheckedResult(), ageIndex, petType, priceTmp);
								DBManager manager = new DBManager(getApplicationContext());
								manager.addInfantsNurseRecord(model);
								// Receivers registered with LocalBroadcastManager for
								// "order_update" get ORDER_ADD and the new order token.
								Intent intent = new Intent("order_update");
								intent.putExtra("order_update_type", OrderView.ORDER_ADD);
								intent.putExtra("orderToken", orderToken);
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

								return true;
							} else {
								return false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Both streams are closed whether or not the request succeeded; an IOException
					// while closing is only logged.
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

			@Override
			protected void onPostExecute(Boolean result) {
				if (result != null && result) {
					dialog.showSuccess();
					dialog.setCancelable(true);
					// The success state stays up for 2000 ms. Then the dialog closes,
					// SubmitSuccessActivity opens and this form finishes.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							dialog.dismiss();
							startActivity(new Intent(InfantsNurseActivity.this, SubmitSuccessActivity.class));
							finish();
						}
					}, 2000);
				} else {
					dialog.showFailure();
					dialog.setCancelable(true);
				}
			}
		}.execute();
	}

}
