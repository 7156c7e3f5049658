/*
 * Phone-number login screen: the user types a number, requests an SMS code, then submits the
 * number and code. onClick dispatches by view id to three background HTTP POSTs:
 * getVerificationCode, login, and, after a successful login, syncUserInfo. Each one opens a
 * URLConnection, writes a form body and reads the reply as JSON. A Timer drives a once-per-second
 * countdown on the code button, and the timer and secondCnt fields are shared by onClick,
 * showAlertDialog and onDestroy. Login results go into the "info" SharedPreferences and are
 * announced through local broadcasts before the activity finishes.
 */
package com.welroren.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welroren.R;
import com.welroren.common.AddressManager;
import com.welroren.common.SimpleAlertDialog;
import com.welroren.common.Utility;
import com.welroren.order.OrderView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The activity is the click listener for all four clickable views, and onClick tells them apart by
 * view id.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private ImageView close;
	private EditText phoneNumber;
	private ImageView clear;
	private TextView getVerificationCode;
	private EditText verificationCodeTxt;
	private Button btnStart;
	/**
	 * Drives the resend countdown. It is null when no countdown is running, and it is cancelled
	 * from onClick, showAlertDialog and onDestroy.
	 */
	private Timer timer;
	/**
	 * Seconds left before the code button is re-enabled. It is reset to 60 on each request and
	 * only changed on the UI thread through runOnUiThread.
	 */
	private int secondCnt = 60; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar is removed before setContentView, because window features must be
		// requested before the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		
		close = (ImageView) findViewById(R.id.login_close);
		close.setOnClickListener(this);
		phoneNumber = (EditText) findViewById(R.id.login_phone);
		// The listener is registered before clear and getVerificationCode are looked up. That
		// works because it only fires on later text changes, after onCreate has assigned both
		// fields.
		phoneNumber.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Eleven or more characters enable the code button; one to ten show the clear icon
				// but keep the button disabled; zero hides the icon and disables the button. For
				// example, typing the 11th digit switches the button to the title colour.
				if (s.length() >= 11) {
					clear.setVisibility(View.VISIBLE);
					getVerificationCode.setEnabled(true);
					getVerificationCode.setTextColor(getResources().getColor(R.color.title_background));
					
				} else if (s.length() <= 0) {
					clear.setVisibility(View.GONE);
					getVerificationCode.setEnabled(false);
					getVerificationCode.setTextColor(getResources().getColor(R.color.tab_text_normal));
				} else {
					clear.setVisibility(View.VISIBLE);
					getVerificationCode.setEnabled(false);
					getVerificationCode.setTextColor(getResources().getColor(R.color.tab_text_normal));
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		clear = (ImageView) findViewById(R.id.phone_clear);
		clear.setOnClickListener(this);
		
		getVerificationCode = (TextView) findViewById(R.id.login_get_code);
		getVerificationCode.setOnClickListener(this);
		// Starts disabled because the phone field is empty until the user types.
		getVerificationCode.setEnabled(false);
		getVerificationCode.setTextColor(getResources().getColor(R.color.tab_text_normal));
		verificationCodeTxt = (EditText) findViewById(R.id.login_verification_code);
		
		btnStart = (Button) findViewById(R.id.login_submit);
		btnStart.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.login_close:
			LoginActivity.this.finish();
			break;
		case R.id.phone_clear:
			// Clearing the text fires onTextChanged with length 0, which hides this icon and
			// disables the code button.
			phoneNumber.setText("");
			break;
		case R.id.login_get_code:
			String tel = phoneNumber.getText().toString();
			// Only the leading digit is checked here, since the text watcher only enables this
			// button at 11 or more characters.
			if(!tel.startsWith("1")){
				SimpleAlertDialog sad = new SimpleAlertDialog(this);
				sad.setContent(R.string.phone_number_error);
				sad.show();
				return;
			}
			// The request is fired before the countdown starts; its failure path in
			// showAlertDialog cancels this same timer and restores the button.
			getVerificationCode(tel);
			
			secondCnt = 60;
			getVerificationCode.setEnabled(false);
			// Cancelling any previous timer keeps two countdowns from decrementing secondCnt at
			// the same time.
			if(timer != null){
				timer.cancel();
			}
			timer = new Timer();
			// Zero delay and a 1000 ms period: the ticks show 60S, 59S … 0S, so the label changes
			// back after about 61 seconds, once secondCnt drops to -1.
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							getVerificationCode.setText(secondCnt+"S");
							secondCnt--;
							// The label is set before the decrement, so 0S is shown once before
							// the reset to the verify text.
							if(secondCnt < 0){
								timer.cancel();
								getVerificationCode.setText(R.string.verify);
								getVerificationCode.setEnabled(true);
								timer = null;
							}
						}
					});
				}
			}, 0, 1000);
			break;
		case R.id.login_submit:
			String phone = phoneNumber.getText().toString();
			String msgCode = verificationCodeTxt.getText().toString();
			// Both fields must be non-empty; no other format check is done before sending.
			if(TextUtils.isEmpty(phone) || TextUtils.isEmpty(msgCode)){
				showAlertDialog(R.string.content_empty);
				return;
			}
			login(phone, msgCode);
			break;
		}
	}
	
	private void login(String phone, String msgCode){
		new AsyncTask<String, Void, Integer>() {

			@Override
			protected Integer doInBackground(String... params) {
				PrintWriter out = null;
				BufferedReader in = null;
				// MAX_VALUE marks that no status was parsed; if the reply has no usable line,
				// onPostExecute falls to its final else and shows login_error.
				int result = Integer.MAX_VALUE;
				try {
					URL realUrl = new URL("https://api.example/appapi/index.php/user/login");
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
					StringBuffer param = new StringBuffer();
					// The form body is phone=<number>&msgCode=<code>, for example
					// phone=10000000000&msgCode=1234.
					param.append("phone").append("=").append(params[0].toString())
							.append("&");
					param.append("msgCode").append("=").append(params[1].toString());
					out.print(param.toString());
					out.flush();
					// 定义BufferedReader输入流来读取URL的响应
					in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					
					String strString = "";
					// Every non-empty line is parsed separately, and result keeps the status of
					// the last line that parsed, so a later line overrides an earlier one.
					while ((strString = in.readLine()) != null) {
						if (TextUtils.isEmpty(strString))
							continue;
						try{
							JSONObject obj = new JSONObject(strString);
							int status = Integer.parseInt(obj.get("status").toString());
							result = status;
							// Statuses 0 and 1 both count as success, here and in onPostExecute.
							if(status == 0 || status == 1){
							
								AddressManager.getInstance(getApplicationContext());
								// Mode 0 is MODE_PRIVATE. The typed phone is stored first and
								// replaced by the server's phone when data carries one.
								SharedPreferences.Editor infoEditor = LoginActivity.this.getSharedPreferences("info", 0).edit();
								infoEditor.putString("phone", params[0]);
								infoEditor.putBoolean("isLogin", true);
								JSONObject data = obj.getJSONObject("data");
								if(data.has("token")) infoEditor.putString("token", data.getString("token"));
								if(data.has("phone")) infoEditor.putString("phone", data.getString("phone"));
								if(data.has("name")) infoEditor.putString("name", data.getString("name"));
								infoEditor.apply();
								// getString throws if data has no token, which lands in the inner
								// catch; by then the editor has already been applied.
								syncUserInfo(data.getString("token"));
								// Three local broadcasts tell other screens to refresh orders, the
								// phone display and a reload. They are sent from the background
								// thread, before onPostExecute finishes this activity.
								Intent intent = new Intent("order_update");
								intent.putExtra("order_update_type", OrderView.ORDER_UPDATE);
								LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);
								
								LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(new Intent("phone"));
								LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(new Intent("reload"));
							}
						}catch(Exception e){
							e.printStackTrace();
							showAlertDialog(R.string.login_error);
						}
					}
					return result;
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
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				// Reached only after an exception in the outer try, so onPostExecute receives null
				// and shows login_error.
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Mapping: null, -1 and any other value show login_error, -2 shows msgcode_error,
				// and 0 or 1 close the screen.
				if(result == null){
					showAlertDialog(R.string.login_error);
				}else if(result == 0){
					LoginActivity.this.finish();
				}else if(result == 1){
					LoginActivity.this.finish();
				}else if(result == -1){
					showAlertDialog(R.string.login_error);
				}else if(result == -2){
					showAlertDialog(R.string.msgcode_error);
				}else{
					showAlertDialog(R.string.login_error);
				}
			}
		}.execute(new String[]{phone, msgCode});
		
	}

	/**
	 * Fetches the full profile with the token from login and copies it into the "info"
	 * preferences. It is started from login's background thread and returns the raw reply, which
	 * no onPostExecute consumes.
	 */
	private void syncUserInfo(String token){
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				PrintWriter out = null;
				BufferedReader in = null;
				String result = null;
				try {
					URL realUrl = new URL("https://api.example/appapi/index.php/user/user_info");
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
					StringBuffer param = new StringBuffer();
					param.append("token").append("=").append(params[0].toString());
					out.print(param);
					out.flush();
					// 定义BufferedReader输入流来读取URL的响应
					in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					
					String strString = "";
					// Only the first line of the reply is read.
					if ((strString = in.readLine()) != null) {
						JSONObject obj = new JSONObject(strString);
						int status = Integer.parseInt(obj.get("status").toString());
						if(status == 0){
							JSONObject userinfo = obj.getJSONObject("data");
							// Every key is read with getString, so a missing field throws and the
							// rest of the block is skipped, including apply.
							SharedPreferences.Editor infoEditor = getApplicationContext().getSharedPreferences("info", 0).edit();
							infoEditor.putString("token", userinfo.getString("token"));
							infoEditor.putString("phone", userinfo.getString("phone"));
							infoEditor.putString("name", userinfo.getString("name"));
							// Numeric fields are written only when non-empty, so an empty string
							// leaves any earlier stored value in place; a non-numeric value throws
							// and aborts the whole update.
							if(!TextUtils.isEmpty(userinfo.getString("sex")))
							infoEditor.putInt("sex", Integer.parseInt(userinfo.getString("sex")));
							if(!TextUtils.isEmpty(userinfo.getString("birth_date")))
							infoEditor.putLong("birth_date", Utility.getDateFromStr(userinfo.getString("birth_date")).getTime() / 1000);
							infoEditor.putString("ID_number", userinfo.getString("ID_number"));
							infoEditor.putString("other_certificates_number", userinfo.getString("other_certificates_number"));
							infoEditor.putString("email", userinfo.getString("email"));
							infoEditor.putString("telephone", userinfo.getString("telephone"));
							String city = userinfo.getString("city");
							infoEditor.putString("city", city);
							String province = userinfo.getString("province");
							infoEditor.putString("province", province);
							String address = userinfo.getString("address");
							infoEditor.putString("address", address);
							// The display string joins province and city with no gap and adds a
							// space before the street. For example, province "P", city "C" and
							// address "A" give "PC A".
							infoEditor.putString("address_display", province + city + " " + address);
							infoEditor.putString("postal_code", userinfo.getString("postal_code"));
							if(!TextUtils.isEmpty(userinfo.getString("jiatingchangzhu")))
							infoEditor.putInt("jiatingchangzhu", Integer.parseInt(userinfo.getString("jiatingchangzhu")));
							if(!TextUtils.isEmpty(userinfo.getString("chengnianrenrenshu")))
							infoEditor.putInt("chengnianrenrenshu", Integer.parseInt(userinfo.getString("chengnianrenrenshu")));
							if(!TextUtils.isEmpty(userinfo.getString("liuzhishibasuirenshu")))
							infoEditor.putInt("liuzhishibasuirenshu", Integer.parseInt(userinfo.getString("liuzhishibasuirenshu")));
							if(!TextUtils.isEmpty(userinfo.getString("sanzhiliusuirenshu")))
							infoEditor.putInt("sanzhiliusuirenshu", Integer.parseInt(userinfo.getString("sanzhiliusuirenshu")));
							if(!TextUtils.isEmpty(userinfo.getString("sansuiyixiarenshu")))
							infoEditor.putInt("sansuiyixiarenshu", Integer.parseInt(userinfo.getString("sansuiyixiarenshu")));
							if(!TextUtils.isEmpty(userinfo.getString("zongmianji")))
							infoEditor.putInt("zongmianji", Integer.parseInt(userinfo.getString("zongmianji")));
							if(!TextUtils.isEmpty(userinfo.getString("tingshuliang")))
							infoEditor.putInt("tingshuliang", Integer.parseInt(userinfo.getString("tingshuliang")));
							if(!TextUtils.isEmpty(userinfo.getString("fangjianshuliang")))
							infoEditor.putInt("fangjianshuliang", Integer.parseInt(userinfo.getString("fangjianshuliang")));
							if(!TextUtils.isEmpty(userinfo.getString("weishengjianshuliang")))
							infoEditor.putInt("weishengjianshuliang", Integer.parseInt(userinfo.getString("weishengjianshuliang")));
							if(!TextUtils.isEmpty(userinfo.getString("yangtaishuliang")))
							infoEditor.putInt("yangtaishuliang", Integer.parseInt(userinfo.getString("yangtaishuliang")));
							if(!TextUtils.isEmpty(userinfo.getString("huayuanshuliang")))
							infoEditor.putInt("huayuanshuliang", Integer.parseInt(userinfo.getString("huayuanshuliang")));
							infoEditor.apply();
						}
						// The raw line is returned whatever the status was.
						result = strString;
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
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				return result;
			}

		}.execute(new String[]{token});
	}
	/**
	 * Asks the server to send an SMS code to tel, then checks the first reply line on the UI
	 * thread.
	 */
	private void getVerificationCode(String tel){
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				PrintWriter out = null;
				BufferedReader in = null;
				String result = null;
				try {
					URL realUrl = new URL("https://api.example/appapi/index.php/user/msgCode");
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
					StringBuffer param = new StringBuffer();
					param.append("phone").append("=").append(params[0]);
					out.print(param);
					out.flush();
					// 定义BufferedReader输入流来读取URL的响应
					in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					
					String strString = "";
					if ((strString = in.readLine()) != null) {
						result = strString;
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
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// Only status 0 counts as sent. A failed request (null result), a non-JSON
					// reply or any other status all reach the dialog below.
					if (new JSONObject(result).getInt("status") == 0) {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// showAlertDialog recognises this string id and also stops the countdown, so the
				// user can request a code again at once.
				showAlertDialog(R.string.msgcode_get_error);
			}

		}.execute(new String[]{tel});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so its TimerTask no longer posts UI updates after the activity is
		// gone.
		if(timer != null){
			timer.cancel();
		}
	}

	/**
	 * 弹出提示框
	 * 
	 * @param resId 提示内容的字符串资源ID
	 */
	public void showAlertDialog(int resId) {
		SimpleAlertDialog sad = new SimpleAlertDialog(this);
		sad.setContent(resId);
		sad.show();
		// Only the code-request failure resets the countdown; other errors leave a running timer
		// alone.
		if(resId == R.string.msgcode_get_error && timer != null){
			timer.cancel();
			getVerificationCode.setText(R.string.verify);
			getVerificationCode.setEnabled(true);
			timer = null;
		}
	}

}
