/*
 * Tests the order list on the home screen and the order detail screen, using orders booked
 * straight on the test server. user() logs in a fresh user before each test. book and bookCleaning
 * post the same form routes the app uses, and the test then opens HomeActivity's order tab or
 * OrderDetailActivity and waits until the screen shows what the server returned. "order_update"
 * broadcasts sent by hand make the list reload, append or update a status. The rating test checks
 * both the broadcast the detail screen sends and the order the server keeps.
 */
package com.welroren;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welroren.home.HomeActivity;
import com.welroren.myself.PersonalLineView;
import com.welroren.order.AutoListView;
import com.welroren.order.OrderDetailActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends WithBackend {

	/**
	 * Contact fields shared by every booking: a URL-encoded name and address, a phone and a city
	 * id, placed after the token so every route gets the same contact.
	 */
	private static final String CONTACT = "&name=%E5%BC%A0%E4%B8%89&phone=13800000020&city_id=1502&address=%E8%A5%BF%E8%B7%AF1%E5%8F%B7";

	private String token;

	@Before
	public void user() throws Exception {
		// JUnit runs the superclass @Before first, so the server is already up when this user is
		// made.
		token = loggedIn("13800000020");
	}

	private JSONObject book(String route, String fields) throws Exception {
		// Returns only the answer's "data" object, where the tests below find the new order's
		// number and order_token.
		return post("user/" + route, "token=" + token + CONTACT + "&" + fields).getJSONObject("data");
	}

	private JSONObject bookCleaning(int area) throws Exception {
		// The area is a code, not square metres: the detail test expects code 6 to show as 200平米.
		// The service time is in seconds and is formatted from that value times 1000 further down.
		return book("order_jjbj", "fuwumianji=" + area + "&fuwushijian=1800000000");
	}

	private ListView orderList() {
		// Clicking the order tab starts the list's first page load, which the caller waits for.
		HomeActivity home = open(HomeActivity.class);
		home.findViewById(R.id.tab_order).performClick();
		return home.findViewById(R.id.order_listview);
	}

	/** A finger pulls the list down, back towards its top. */
	private static void drag(ListView list) {
		// All events share one down time: an ACTION_DOWN at y=20, then ten moves, each 30 px lower
		// and 10 ms later, ending at y=320 as a downward pull.
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, 20 + i * 30, 0));
		}
	}

		private static String rowText(ListView list, int position, int view) {
		// Builds a fresh row view from the adapter instead of reading a laid-out child, so rows
		// off screen can be read too.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(view)).getText().toString();
	}

	@Test
	public void listsTheOrdersAPageAtATimeAndOpensTheDetail() throws Exception {
		// Two orders beyond one page, so the second page must hold exactly two.
		for (int i = 0; i < AutoListView.PAGE_SIZE + 2; i++) {
			bookCleaning(1);
		}
		final ListView list = orderList();
		waitFor(() -> list.getAdapter().getCount() == AutoListView.PAGE_SIZE);
		// After the first page arrives, the sleep and a further second of looper time check that
		// no second page loads on its own.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(AutoListView.PAGE_SIZE, list.getAdapter().getCount());
		// Row 0 shows the status and the type name of a freshly booked cleaning order.
		assertEquals("已提交", rowText(list, 0, R.id.order_item_status));
		assertEquals("家居保洁", rowText(list, 0, R.id.order_item_type_txt));

		// Selecting the page's last row makes the list fetch the next page, which adds the two
		// remaining orders.
		list.setSelection(AutoListView.PAGE_SIZE - 1);
		waitFor(() -> list.getAdapter().getCount() == AutoListView.PAGE_SIZE + 2);

		// sendBroadcastSync delivers on this thread before the drag starts.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
				.sendBroadcastSync(new Intent("order_update").putExtra("order_update_type", 0x9999));
		drag(list);
		ShadowLooper.idleMainLooper();
		// The reload may bring the list back to one page; if so, the last row is selected again to
		// fetch page two, and either path must end with every order listed.
		waitFor(() -> {
			if (list.getAdapter().getCount() == AutoListView.PAGE_SIZE) {
				list.setSelection(AutoListView.PAGE_SIZE - 1);
			}
			return list.getAdapter().getCount() == AutoListView.PAGE_SIZE + 2;
		});

		// Clicking position 3 must start OrderDetailActivity with that row's order id and type 1,
		// the type used for cleaning in the detail test.
		list.performItemClick(null, 3, 3);
		Intent detail = shadowOf((HomeActivity) list.getContext()).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(Long.parseLong(rowText(list, 3, R.id.order_item_id)), detail.getLongExtra(OrderDetailActivity.ORDER_ID, 0));
		assertEquals(1, detail.getIntExtra(OrderDetailActivity.ORDER_TYPE, 0));
	}

	@Test
	public void withNoOrdersShowsTheEmptyView() throws Exception {
		final ListView list = orderList();
		// The empty view is found in the list's parent, next to the list.
		final View empty = ((View) list.getParent()).findViewById(R.id.order_emptyview);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		// With no orders, the list itself is hidden.
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void reloadsAppendsAndUpdatesOnBroadcasts() throws Exception {
		// The first order is kept so its row can be found by number later.
		JSONObject first = bookCleaning(1);
		final ListView list = orderList();
		waitFor(() -> list.getAdapter().getCount() == 1);
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());

		bookCleaning(2);
		// After a second booking, type 0x9999 is expected to bring the list to two rows by
		// reloading it.
		broadcasts.sendBroadcast(new Intent("order_update").putExtra("order_update_type", 0x9999));
		waitFor(() -> list.getAdapter().getCount() == 2);

		JSONObject third = bookCleaning(3);
		// Type 0x9998 with the new order's token is expected to add just that order, giving three
		// rows.
		broadcasts.sendBroadcast(new Intent("order_update").putExtra("order_update_type", 0x9998)
				.putExtra("orderToken", third.getString("order_token")));
		waitFor(() -> list.getAdapter().getCount() == 3);

		// Type 0x9996 carries an order id and status 4. The wait searches the rows by number,
		// since the row's position is not fixed, and expects 已完成.
		broadcasts.sendBroadcast(new Intent("order_update").putExtra("order_update_type", 0x9996)
				.putExtra("order_id", first.getLong("number")).putExtra("order_status", 4));
		waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (rowText(list, i, R.id.order_item_id).equals(first.getString("number"))) {
					return "已完成".equals(rowText(list, i, R.id.order_item_status));
				}
			}
			return false;
		});
	}

	private OrderDetailActivity detail(JSONObject order, int type) throws Exception {
		// Builds the intent the list would send, with number, type, status 1 and token.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class)
				.putExtra(OrderDetailActivity.ORDER_ID, order.getLong("number"))
				.putExtra(OrderDetailActivity.ORDER_TYPE, type)
				.putExtra(OrderDetailActivity.ORDER_STATUS, 1)
				.putExtra(OrderDetailActivity.ORDER_TOKEN, order.getString("order_token"));
		final OrderDetailActivity activity = open(OrderDetailActivity.class, intent);
		// The id text fills only after the server's answer has reached the screen.
		waitFor(() -> ((TextView) activity.findViewById(R.id.order_item_id)).getText().length() > 0);
		return activity;
	}

	/** The row's value, or null when the row is hidden. */
	private static String row(OrderDetailActivity detail, int id) {
		PersonalLineView row = detail.findViewById(id);
		return row.getVisibility() == View.VISIBLE ? row.getRightValue() : null;
	}

	@Test
	public void theDetailShowsTheRowsOfEachServiceType() throws Exception {
		// Each block books one service type through its own route and opens it with the matching
		// type, 1 to 5. A null row is one that the screen hides for that type.
		OrderDetailActivity clean = detail(bookCleaning(6), 1);
		assertEquals("200平米", row(clean, R.id.order_detail_area));
		// The expected time is the booked seconds times 1000, formatted in the JVM's default time
		// zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1800000000000L)), row(clean, R.id.order_detail_time));
		assertEquals(null, row(clean, R.id.order_detail_pet));
		assertEquals("内蒙古包头西路1号", row(clean, R.id.order_detail_address));
		assertEquals("张三", row(clean, R.id.order_detail_name));
		assertEquals("家居保洁", ((TextView) clean.findViewById(R.id.order_item_type_txt)).getText().toString());

		// fuwupinlv is a URL-encoded run of bracketed numbers: [1][3] shows as 周一 周三, and each day
		// is followed by a space. kouweipianhao [2] gives 面食 with a trailing space, chongwu 3
		// gives 狗, and area code 1 gives 60平米.
		OrderDetailActivity hourly = detail(book("order_cqzdg", "fuwumianji=1&fuwupinlv=%5B1%5D%5B3%5D&fuwurenshu=3&kouweipianhao=%5B2%5D&chongwu=3"), 2);
		assertEquals("60平米", row(hourly, R.id.order_detail_area));
		assertEquals("周一 周三 ", row(hourly, R.id.order_detail_frequence));
		assertEquals("3", row(hourly, R.id.order_detail_people_cnt));
		assertEquals("面食 ", row(hourly, R.id.order_detail_taste));
		assertEquals("狗", row(hourly, R.id.order_detail_pet));
		assertEquals(null, row(hourly, R.id.order_detail_time));

		// fuwuduixiang 0 shows 女, baobaonianling 2 shows 1-2岁, shifouzhujia 1 shows 是, and
		// xinlijiawei is echoed as typed.
		OrderDetailActivity infant = detail(book("order_yes", "shifouzhujia=1&fuwupinlv=%5B2%5D&fuwuduixiang=0&baobaonianling=2&chongwu=1&xinlijiawei=3000.0"), 3);
		assertEquals("是", row(infant, R.id.order_detail_livehome));
		assertEquals("女", row(infant, R.id.order_detail_sex));
		assertEquals("1-2岁", row(infant, R.id.order_detail_age));
		assertEquals("3000.0", row(infant, R.id.order_detail_price));
		assertEquals(null, row(infant, R.id.order_detail_area));

		// For this type the age row holds laorenzhuangkuang: 4 shows 卧床, fuwuduixiang 1 shows 男,
		// shifouzhujia 0 shows 否, and chongwu 2 shows 猫.
		OrderDetailActivity aged = detail(book("order_lrph", "shifouzhujia=0&fuwupinlv=%5B7%5D&fuwuduixiang=1&laorenzhuangkuang=4&chongwu=2&xinlijiawei=2500.0"), 4);
		assertEquals("否", row(aged, R.id.order_detail_livehome));
		assertEquals("男", row(aged, R.id.order_detail_sex));
		assertEquals("卧床", row(aged, R.id.order_detail_age));
		assertEquals("猫", row(aged, R.id.order_detail_pet));

		// yuesaodengji 3 shows 高级月嫂, and the service date row shows yuchanqi, in seconds, as
		// yyyy-MM-dd.
		OrderDetailActivity nurse = detail(book("order_ys", "yuchanqi=1800000000&yuesaodengji=3&chongwu=1&xinlijiawei=8000.0"), 5);
		assertEquals("高级月嫂", row(nurse, R.id.order_detail_level));
		assertEquals("2027-01-15", row(nurse, R.id.order_detail_service_date));
		assertEquals(null, row(nurse, R.id.order_detail_livehome));
	}

	@Test
	public void ratesTheServiceAndBroadcastsTheNewStatus() throws Exception {
		JSONObject order = bookCleaning(2);
		// The admin route assigns a housekeeper with status 4 and fuwuxinxi 2; rating is later
		// expected to move fuwuxinxi to 3.
		post("admin/dispatch", "order_token=" + order.getString("order_token") + "&housekeeping_name=%E7%8E%8B%E9%98%BF%E5%A7%A8&status=4&fuwuxinxi=2");
		final List<Integer> statuses = new ArrayList<>();
		// Registered before the detail opens, so it catches the broadcast the screen sends on
		// load: one message, with status 4 from the server although the intent said 1.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getIntExtra("order_status", 0));
			}
		}, new IntentFilter("order_update"));

		OrderDetailActivity detail = detail(order, 1);
		assertEquals("[4]", statuses.toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.order_detail_service_layout).getVisibility());
		assertEquals("王阿姨", ((TextView) detail.findViewById(R.id.order_detail_waiter_name)).getText().toString());
		// With a housekeeper assigned, the service section shows and the pay section stays hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.order_detail_pay_layout).getVisibility());
		final TextView evaluate = detail.findViewById(R.id.order_detail_waiter_evaluate);
		assertEquals("评价", evaluate.getText().toString());

		evaluate.performClick();
		RatingBar bar = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.evaluate_ratingbar);
		// Calls the listener directly, with fromUser true as a touch would pass. The label changes
		// at once, while the server update runs in the background and is polled through
		// order_info.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4, true);
		assertEquals("4星", evaluate.getText().toString());
		final String orderToken = order.getString("order_token");
		waitFor(() -> post("order/order_info", "order_token=" + orderToken).getJSONObject("data").getInt("fuwuxinxi") == 3);
		assertEquals(4, post("order/order_info", "order_token=" + orderToken).getJSONObject("data").getInt("pingjiadengji"));
	}
}
