/*
 * Robolectric tests of the home page: the banner download and its file cache, the service-line
 * dial intent, and unpaid bills. The home page lists these bills after login, and both it and the
 * order detail screen try to pay them. billedOrder prepares a bill through server calls. The
 * payment tests then check the order string the server handed out and that the bill stays unpaid.
 */
package com.welroren;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welroren.home.HomeActivity;
import com.welroren.order.OrderDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomePageTest extends WithBackend {

	/** The colours of the banner pages the pager holds now: the first two. */
	private static Set<Integer> bannerColours(HomeActivity home) {
		// ViewPager keeps only pages next to the current one as children, so at start this reads
		// the first two banners, each identified by its top-left pixel.
		ViewPager pager = home.findViewById(R.id.home_view_banner_viewPager);
		Set<Integer> colours = new HashSet<>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			colours.add(((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap().getPixel(0, 0));
		}
		return colours;
	}

	@Test
	public void downloadsCachesAndShowsTheBanner() throws Exception {
		final File files = RuntimeEnvironment.getApplication().getFilesDir();
		final HomeActivity first = open(HomeActivity.class);
		// The first start must show both banner colours and write the banner list file;
		// banner2.png shows the images are kept as numbered files.
		waitFor(() -> bannerColours(first).equals(Set.of(0xff5dade2, 0xfff5b041)) && new File(files, "banner").exists());
		assertTrue(new File(files, "banner2.png").exists());

		// a second start with the same banner list shows the kept images, not new downloads
		Files.copy(new File(files, "banner1.png").toPath(), new File(files, "banner0.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		final HomeActivity second = open(HomeActivity.class);
		// With banner0.png now a copy of banner1.png, the visible pages share one colour, which
		// shows the kept files were used.
		waitFor(() -> bannerColours(second).equals(Set.of(0xfff5b041)));

		ViewPager pager = second.findViewById(R.id.home_view_banner_viewPager);
		pager.setCurrentItem(2);
		// Item 2 is the third page, so the third indicator must carry the blue circle background.
		assertEquals(second.getDrawable(R.drawable.blue_circle_indicator_bg).getConstantState(),
				second.findViewById(R.id.banner_indicator_3).getBackground().getConstantState());
	}

	@Test
	public void callsTheServiceLine() {
		info().edit().putString("service_phone", "4001234567").commit();
		HomeActivity home = open(HomeActivity.class);
		// The button opens the dialer with the stored number through ACTION_DIAL rather than
		// placing the call.
		home.findViewById(R.id.home_view_call).performClick();
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4001234567", dial.getDataString());
	}

	/**
	 * Logs in a fresh phone with the code the server returns, books a home cleaning, and
	 * dispatches it with status 2 and amount 120 so there is a bill to pay; the returned order
	 * also carries the token.
	 */
	private JSONObject billedOrder() throws Exception {
		String code = post("user/msgCode", "phone=13800000030").getString("msgCode");
		String token = post("user/login", "phone=13800000030&msgCode=" + code).getJSONObject("data").getString("token");
		JSONObject order = post("user/order_jjbj", "token=" + token + "&name=a&phone=13800000030&city_id=1502&address=b&fuwumianji=2&fuwushijian=1800000000").getJSONObject("data");
		post("admin/dispatch", "order_token=" + order.getString("order_token")
				+ "&housekeeping_name=x&status=2&fuwuxinxi=1&jine=120&shuoming=%E9%A6%96%E6%AC%A1%E6%9C%8D%E5%8A%A1%E8%B4%B9");
		return order.put("token", token);
	}

	@Test
	public void listsOpenBillsAfterLoginAndPaysThemUnpaid() throws Exception {
		JSONObject order = billedOrder();
		final HomeActivity home = open(HomeActivity.class);
		final LinearLayout bills = home.findViewById(R.id.home_view_pay_order_container);
		// While logged out, the bill container stays hidden.
		waitFor(() -> bills.getVisibility() == View.GONE);

		info().edit().putBoolean("isLogin", true).putString("token", order.getString("token")).commit();
		// After login through preferences, the local reload broadcast makes the page fetch bills
		// again.
		LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("reload"));
		waitFor(() -> bills.getVisibility() == View.VISIBLE);
		assertEquals("您有1笔待付款", ((TextView) home.findViewById(R.id.home_pay_title)).getText().toString());

		View line = bills.getChildAt(0);
		line.performClick();
		// Clicking the bill row opens the order detail with that order's token and number.
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(order.getString("order_token"), detail.getStringExtra(OrderDetailActivity.ORDER_TOKEN));
		assertEquals(order.getLong("number"), detail.getLongExtra(OrderDetailActivity.ORDER_ID, 0));

		line.findViewById(R.id.right_value).performClick();
		// Payment does not complete here, and the failure toast ends the flow.
		waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		List<String> payOrders = serverField("payOrders");
		assertEquals(1, payOrders.size());
		// The server handed out one order string, carrying the subject, body and fee of 120 in
		// quoted form.
		assertTrue(payOrders.get(0), payOrders.get(0).contains("subject=\"家居保洁\"&body=\"首次服务费\"&total_fee=\"120\""));
		assertTrue(payOrders.get(0).startsWith("out_trade_no=\""));
		// The bill is still listed afterwards.
		assertEquals(View.VISIBLE, bills.getVisibility());
	}

	@Test
	public void paysAnOpenBillFromTheOrderDetailUnpaid() throws Exception {
		JSONObject order = billedOrder();
		info().edit().putBoolean("isLogin", true).putString("token", order.getString("token")).commit();
		// The detail screen is opened directly with the order's number, type 1 and token.
		final OrderDetailActivity detail = open(OrderDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class)
						.putExtra(OrderDetailActivity.ORDER_ID, order.getLong("number"))
						.putExtra(OrderDetailActivity.ORDER_TYPE, 1)
						.putExtra(OrderDetailActivity.ORDER_TOKEN, order.getString("order_token")));
		final LinearLayout bills = detail.findViewById(R.id.order_detail_pay_container);
		waitFor(() -> bills.getChildCount() > 0);
		TextView button = bills.getChildAt(0).findViewById(R.id.right_value);
		// A bill waiting for payment labels its button with order_detail_need_pay.
		assertEquals(detail.getString(R.string.order_detail_need_pay), button.getText().toString());

		bills.getChildAt(0).performClick();
		waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		List<String> payOrders = serverField("payOrders");
		assertTrue(payOrders.get(0), payOrders.get(0).contains("subject=\"首次服务费\"&body=\"家居保洁\"&total_fee=\"120\""));
	}
}
