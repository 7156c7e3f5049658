/*
 * Shows a date picker, with a 24-hour time picker when requested, in one of three modes chosen by
 * intent extras. With "time" or "dueDate", the chosen moment is returned to the caller as text
 * plus milliseconds and nothing is saved. Otherwise it edits the birthday kept in "info" as
 * seconds, and on save it uploads and stores the new value only if it differs from the stored one.
 * The upload runs in a background task, and the activity finishes as soon as that task starts.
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
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.welroren.R;
import com.welroren.common.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class DatePickerActivity extends Activity implements View.OnClickListener{
	private TextView title;
	private TextView cancel;
	private TextView save;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private boolean displayTime = false;
	/**
	 * False only in "dueDate" mode, where the picked date is returned instead of uploaded.
	 */
	private boolean needSave = true;
	/**
	 * Stored birthday in seconds; 0 means none has been saved.
	 */
	private long originalValue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_date_picker);
		cancel = (TextView)findViewById(R.id.modify_title_left);
		cancel.setOnClickListener(this);
		title = (TextView)findViewById(R.id.modify_title_txt);
		save = (TextView)findViewById(R.id.modify_title_right);
		save.setOnClickListener(this);
		datePicker = (DatePicker)findViewById(R.id.myself_data_picker);
		timePicker = (TimePicker)findViewById(R.id.myself_time_picker);
		timePicker.setIs24HourView(true);
		displayTime = getIntent().getBooleanExtra("time",false);
		if(displayTime == false){
			timePicker.setVisibility(View.GONE);
			boolean dueDate = getIntent().getBooleanExtra("dueDate",false);
			if(dueDate){
				needSave = false;
				Calendar c1 = Calendar.getInstance();
				Calendar c2 = Calendar.getInstance();
				c2.set(1970, 0, 0, 0, 0);
				datePicker.setMinDate(c1.getTimeInMillis()-c2.getTimeInMillis());
				// Calendar is lenient, so adding 10 to the month rolls into the next year, e.g.
				// month 5 becomes 15, which is month 3 of the following year; the upper bound lies
				// 10 months after the lower one.
				c1.set(c1.MONTH, c1.get(c1.MONTH)+10);
				datePicker.setMaxDate(c1.getTimeInMillis()-c2.getTimeInMillis());
				title.setText(R.string.order_date);
			}else{
				SharedPreferences sp = getSharedPreferences("info", 0);
				originalValue = sp.getLong("birth_date", 0);
				String[] dif = Utility.getDateYMDStr(originalValue).split("-");
				String[] p ;
				if(originalValue != 0){
					// The stored value is in seconds, so it is scaled to milliseconds before
					// formatting.
					p = Utility.getDateYMDStr(originalValue*1000).split("-");
				}else{
					// With no stored birthday the picker opens on today's date.
					p = Utility.getDateYMDStr(Calendar.getInstance().getTimeInMillis()).split("-");
				}
				// The text holds year, month and day; the month is reduced by one because
				// DatePicker months count from 0.
				datePicker.updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1])-1 , Integer.parseInt(p[2]));
				title.setText(R.string.user_info_birthday);
			}
		}else{
			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			c2.set(1970, 0, 0, 0, 0);
			datePicker.setMinDate(c1.getTimeInMillis()-c2.getTimeInMillis());
			timePicker.setCurrentHour(c1.get(c1.HOUR_OF_DAY));
			timePicker.setCurrentMinute(c1.get(c1.MINUTE));
			// A lenient day overflow moves into the next month, e.g. day 28 plus 7 gives day 4 or
			// 5 of the following month, depending on its length; the bound lies a week after the
			// lower one.
			c1.set(c1.DAY_OF_MONTH, c1.get(c1.DAY_OF_MONTH)+7);
			datePicker.setMaxDate(c1.getTimeInMillis()-c2.getTimeInMillis());
			title.setText(R.string.order_time);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.modify_title_left:
			finish();
			break;
		case R.id.modify_title_right:
			int year = datePicker.getYear();
			int month = datePicker.getMonth();
			int day = datePicker.getDayOfMonth();
			Intent intent = new Intent();
			String date;
			if(displayTime){
				// The picked date and time are turned into milliseconds; the "millionSeconds"
				// extra carries that value.
				long second = Utility.getMillisecond(year, month, day, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				date = Utility.getDateYMDHMStr(second);
				intent.putExtra("value", date);
				intent.putExtra("millionSeconds", second);
				setResult(Integer.MAX_VALUE, intent);
				finish();
			}else{
				if(!needSave){
					long second = Utility.getMillisecond(year, month, day);
					date = Utility.getDateYMDStr(second);
					intent.putExtra("value", date);
					intent.putExtra("millionSeconds", second);					
					setResult(Integer.MAX_VALUE, intent);
					finish();
				}else{
					long second = Utility.getMillisecond(year, month, day);
					// The picked date is compared in seconds with the stored value; when they are
					// equal nothing is set or sent and the activity stays open.
					if(second/1000 != originalValue){
						date = Utility.getDateYMDStr(second);
						intent.putExtra("value", date);
						setResult(Integer.MAX_VALUE, intent);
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
	
									SharedPreferences sp = getSharedPreferences("info", 0);
									SharedPreferences.Editor editor = sp.edit();
									StringBuffer param = new StringBuffer();
									param.append("token").append("=").append(sp.getString("token", "")).append("&");
									// params[0] is the seconds value passed to execute, which is
									// both uploaded and stored.
									param.append("birth_date").append("=").append(params[0]);
									editor.putLong("birth_date", params[0]);
									editor.apply();
									// 发送请求参数
									out.print(param.toString());
									// flush输出流的缓冲
									out.flush();
									// 定义BufferedReader输入流来读取URL的响应
									in = new BufferedReader(
											new InputStreamReader(conn.getInputStream()));
									String line;
									while ((line = in.readLine()) != null) {
										if(TextUtils.isEmpty(line)){
											continue;
										}
										try {
											JSONObject json = new JSONObject(line);
											int status = Integer.parseInt(json.get("status").toString());
											// Status -1 adds "birth_date" to a copy of the failure
											// set so the field can be sent again later.
											if(status == -1){
												// remember the fields that failed to sync
												Set<String> set = new HashSet<String>(getSharedPreferences("info", 0).getStringSet("submitFailureSet", new HashSet<String>()));
												set.add("birth_date");
												editor.putStringSet("submitFailureSet", set);
												editor.apply();
											}else{
												// Reading the "data" object and its "name" throws if
												// either is absent, and the inner catch prints it.
												JSONObject data = json.getJSONObject("data");
												data.getString("name");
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
						}.execute(second/1000);
		 				finish();
					}
				}
			}
			break;
		}

	}

}
