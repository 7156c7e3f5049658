/*
 * Runs an Alipay payment for one order on a new thread. It posts the order's id, body, subject,
 * price and a notify URL as a form to the server and takes the order string from the JSON reply.
 * It hands that string to the SDK's PayTask, then sends the SDK's raw result to the caller's
 * handler as message what 1, with the result in obj.
 */
package com.welroren.alipay;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.welroren.common.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 支付宝支付：从服务器取得订单串，交给支付宝SDK，再把SDK的结果发给handler（what为1）
 */
public class AlipayUtility {

	public void pay(final Activity activity, final String orderId, final String body, final String subject,
			final String price, final Handler handler) {
		// Both the HTTP request and PayTask.pay run on this thread, since Android refuses network
		// access on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String orderInfo = getOrderInfo(orderId, body, subject, price);
				String result = new PayTask(activity).pay(orderInfo);
				// The message is handled on the handler's own looper, so the caller reads the
				// result there.
				handler.sendMessage(handler.obtainMessage(1, result));
			}
		}).start();
	}

	private String getOrderInfo(String orderId, String body, String subject, String price) {
		try {
			URLConnection conn = new URL(Constants.URL.ALLIY_PAY).openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			PrintWriter out = new PrintWriter(conn.getOutputStream());
			StringBuffer param = new StringBuffer();
			param.append(Constants.Order.PAY_ORDER_ID).append("=").append(orderId).append("&");
			param.append(Constants.Order.ORDER_PAY_BODY).append("=").append(URLEncoder.encode(body, "UTF-8")).append("&");
			param.append(Constants.Order.ORDER_PAY_SUBJECT).append("=").append(URLEncoder.encode(subject, "UTF-8")).append("&");
			param.append(Constants.Order.ORDER_PAY_FEE).append("=").append(price).append("&");
			param.append(Constants.Order.ORDER_PAY_URL).append("=").append(URLEncoder.encode(Constants.URL.PAY_NOTIFY, "UTF-8"));
			out.print(param.toString());
			out.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			String orderInfo = "";
			// Each non-empty line is parsed as JSON, and a line with status 0 replaces orderInfo,
			// so the last such line wins; with none it stays empty.
			while ((line = in.readLine()) != null) {
				if (!TextUtils.isEmpty(line)) {
					JSONObject json = new JSONObject(line);
					if (json.getInt(Constants.JSONKey.STATUS) == 0) {
						orderInfo = json.getString(Constants.JSONKey.DATA);
					}
				}
			}
			in.close();
			return orderInfo;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, from connecting to parsing, yields the empty string, which pay passes
			// on to PayTask.
			return "";
		}
	}
}
