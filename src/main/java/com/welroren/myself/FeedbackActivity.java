/*
 * Collects free-text feedback and sends it to the server with the saved token. Empty input only
 * shows an alert dialog and keeps the screen open. Any other text is posted by a background task
 * that reads and discards the response and shows a toast if sending fails. The activity closes as
 * soon as the task is started.
 */
package com.welroren.myself;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welroren.R;
import com.welroren.common.SimpleAlertDialog;
import com.welroren.db.model.OrderModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class FeedbackActivity extends Activity implements View.OnClickListener{
	private TextView title;
	private EditText edittext;
	private TextView cancel;
	private TextView ok;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);
		title = (TextView)findViewById(R.id.modify_title_txt);
		title.setText(R.string.myself_line_feedback);
		edittext = (EditText)findViewById(R.id.feedback_edit);
		cancel = (TextView)findViewById(R.id.modify_title_left);
		cancel.setOnClickListener(this);
		ok = (TextView)findViewById(R.id.modify_title_right);
		ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.modify_title_left:
			finish();
			break;
		case R.id.modify_title_right:
			// Declared final so the anonymous task below can capture the text.
			final String s = edittext.getText().toString();
			if(TextUtils.isEmpty(s)){
				SimpleAlertDialog alert = new SimpleAlertDialog(this);
				alert.setContent(R.string.input_feedback_advise);
				alert.show();
				return;
			}else{
				// The OrderModel result type is never filled in; doInBackground returns null on
				// every path.
				new AsyncTask<String, Void, OrderModel>() {
					@Override
					protected OrderModel doInBackground(String... params) {
						PrintWriter out = null;
						BufferedReader in = null;
						try {
							URL realUrl = new URL("https://www.service.example/appapi/index.php/user/user_feedback");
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
							StringBuffer param = new StringBuffer();
							param.append("token").append("=").append(sp.getString("token", ""));
							// Only the feedback text is URL-encoded as UTF-8; the token is
							// appended as it is stored.
							param.append("&content=").append(URLEncoder.encode(s, "UTF-8"));
							// 发送请求参数
							out.print(param.toString());
							// flush输出流的缓冲
							out.flush();
							// 定义BufferedReader输入流来读取URL的响应
							in = new BufferedReader(
									new InputStreamReader(conn.getInputStream()));
							String line;
							// The response is read to the end but not checked, so a rejected
							// submission shows no message.
							while ((line = in.readLine()) != null) {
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
				}.execute();
			}
			// Only reached for non-empty text, because the empty case returns above.
			finish();
			break;
		}
	}

}
