/*
 * Drives the five booking forms through their views under Robolectric as a logged-in user, then
 * checks the order the server returns and the copy the local SQLite store keeps. submit is the
 * shared check: it presses submit, waits for the success screen, and compares the server order and
 * local rows with the expected type and contact phone. Further tests cover refused input, a
 * logged-out user, a stored city shown once the city list arrives, the local store's handling of
 * long and duplicate ids, and the success screen's way home.
 */
package com.welroren;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welroren.common.AddressManager;
import com.welroren.db.DBHelper;
import com.welroren.db.DBManager;
import com.welroren.db.model.AgedCareModel;
import com.welroren.db.model.OrderModel;
import com.welroren.home.HomeActivity;
import com.welroren.home.LoginActivity;
import com.welroren.myself.DatePickerActivity;
import com.welroren.myself.ListCheckActivity;
import com.welroren.myself.TextMofityActivity;
import com.welroren.order.AgedCareActivity;
import com.welroren.order.ConfinementNurseActivity;
import com.welroren.order.HomeCleanActivity;
import com.welroren.order.HourlyWorkerActivity;
import com.welroren.order.InfantsNurseActivity;
import com.welroren.order.SubmitSuccessActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookingTest extends WithBackend {

	private String token;

	/**
	 * Each test starts logged in, with name, city id 1502 and address stored; submit expects these
	 * on every server order, with 1502 shown as 包头.
	 */
	@Before
	public void user() throws Exception {
		token = loggedIn("13800000010");
		info().edit().putString("name", "张三").putString("city_id", "1502").putString("address", "西路1号").commit();
	}

	private <T extends Activity> T openBooking(Class<T> booking) throws Exception {
		final T activity = open(booking);
		// Waits until the city list can resolve 包头, so the form can turn the stored city id into a
		// name before anything is submitted.
		waitFor(() -> !AddressManager.getInstance(activity).getCityID("包头").isEmpty());
		return activity;
	}

	private int orderCount() throws Exception {
		return post("order/order_list", "token=" + token + "&page=1").getJSONArray("data").length();
	}

	/** Enters the contact phone on the text screen, as the user does. */
	private void contactPhone(Activity booking, String phone) throws Exception {
		booking.findViewById(R.id.order_contact_phone).performClick();
		// The lambda acts on the TextMofityActivity the click started; pressing its confirm button
		// hands the typed phone back to the form, which submit's phone check later confirms.
		pick(booking, TextMofityActivity.class, edit -> {
			((EditText) edit.findViewById(R.id.activity_modify_txt)).setText(phone);
			edit.findViewById(R.id.modify_title_right).performClick();
		});
	}

	/** A price that is no number is refused like an empty one, and the form stays. */
	private void refusesPrice(Activity booking, int price) {
		((EditText) booking.findViewById(price)).setText(".");
		// Submitting must show the data-error alert without finishing, so the caller can enter a
		// valid price and submit this same activity.
		booking.findViewById(R.id.order_submit).performClick();
		assertEquals(booking.getString(R.string.order_data_error), alertText());
		assertFalse(booking.isFinishing());
	}

	/** Submits the form and returns the order as the stand-in keeps it, after the success screen opened. */
	private JSONObject submit(final Activity booking, int type, String phone) throws Exception {
		booking.findViewById(R.id.order_submit).performClick();
		// Submission completes asynchronously; peek waits without consuming the intent, so the
		// next line can still take it.
		waitFor(() -> shadowOf(booking).peekNextStartedActivity() != null);
		assertEquals(SubmitSuccessActivity.class.getName(), shadowOf(booking).getNextStartedActivity().getComponent().getClassName());
		assertTrue(booking.isFinishing());
		// Exactly one order must exist for this user, so the first row of the list is the one just
		// submitted.
		assertEquals(1, orderCount());
		String orderToken = post("order/order_list", "token=" + token + "&page=1").getJSONArray("data").getJSONObject(0).getString("order_token");
		JSONObject order = post("order/order_info", "order_token=" + orderToken).getJSONObject("data");
		assertEquals(type, order.getInt("fuwuleixing"));
		assertEquals("张三", order.getString("name"));
		assertEquals(phone, order.getString("phone"));
		assertEquals("包头", order.getString("city"));
		assertEquals("西路1号", order.getString("address"));
		OrderModel local = new DBManager(booking).getAllOrder().get(0);
		assertEquals(order.getLong("number"), local.getOrderid());
		assertEquals(orderToken, local.getOrderToken());
		assertEquals(type, local.getOrdertype());
		// Maps order types 1 to 5 onto their tables; for example, type 4 takes index 3, AgedCare.
		String table = new String[] {"HomeClean", "HourlyWorker", "InfantsNurse", "AgedCare", "ConfinementNurse"}[type - 1];
		// The app's database file is opened read-only and the cursor closes at the end of the try;
		// the type's table must hold a row for the order id with the entered phone.
		try (Cursor row = SQLiteDatabase.openDatabase(booking.getDatabasePath(DBHelper.DBName).getPath(), null, SQLiteDatabase.OPEN_READONLY)
				.rawQuery("select phone from " + table + " where orderid = ?", new String[] {String.valueOf(local.getOrderid())})) {
			assertTrue(row.moveToFirst());
			assertEquals(phone, row.getString(0));
		}
		return order;
	}

	private static void clickRow(ListView list, int position) {
		// Builds the row view from the adapter and passes the position as both position and id,
		// which fires the list's item click listener without laying out the list.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void booksHomeCleaningWithATimeFromThePicker() throws Exception {
		// A stored area of 3 must reach the order as fuwumianji 3.
		info().edit().putInt("zongmianji", 3).commit();
		HomeCleanActivity booking = openBooking(HomeCleanActivity.class);
		booking.findViewById(R.id.home_clean_time).performClick();
		final long[] chosen = new long[1];
		pick(booking, DatePickerActivity.class, picker -> {
			picker.findViewById(R.id.modify_title_right).performClick();
			chosen[0] = shadowOf(picker).getResultIntent().getLongExtra("millionSeconds", 0);
		});
		// The picker's preset time lies in the future.
		assertTrue(chosen[0] > System.currentTimeMillis());
		JSONObject order = submit(booking, 1, "13800000010");
		assertEquals("3", order.getString("fuwumianji"));
		// The server keeps seconds: the picked milliseconds divided by 1000.
		assertEquals(String.valueOf(chosen[0] / 1000), order.getString("fuwushijian"));
	}

	@Test
	public void booksAnHourlyWorkerWithAPetFromTheList() throws Exception {
		// A stored count of 3 becomes fuwurenshu 3.
		info().edit().putInt("jiatingchangzhu", 3).commit();
		HourlyWorkerActivity booking = openBooking(HourlyWorkerActivity.class);
		booking.findViewById(R.id.home_clean_monday).performClick();
		// Days are numbered from Monday as 1, so Monday and Wednesday give [1][3], just as Tuesday
		// gives [2] and Sunday [7] below.
		booking.findViewById(R.id.home_clean_wednesday).performClick();
		booking.findViewById(R.id.order_taste_light).performClick();
		booking.findViewById(R.id.hourly_worker_pet).performClick();
		// Picking row 2 of the pet list arrives as chongwu 3, one more than the row position.
		pick(booking, ListCheckActivity.class, picker -> clickRow(picker.findViewById(R.id.myself_list_check), 2));
		contactPhone(booking, "04721234567");
		JSONObject order = submit(booking, 2, "04721234567");
		assertEquals("1", order.getString("fuwumianji"));
		assertEquals("[1][3]", order.getString("fuwupinlv"));
		assertEquals("3", order.getString("fuwurenshu"));
		assertEquals("[1]", order.getString("kouweipianhao"));
		assertEquals("3", order.getString("chongwu"));
	}

	@Test
	public void booksAnInfantNurse() throws Exception {
		InfantsNurseActivity booking = openBooking(InfantsNurseActivity.class);
		booking.findViewById(R.id.home_clean_tuesday).performClick();
		booking.findViewById(R.id.infants_nurse_baby_sex).findViewById(R.id.right_check).performClick();
		contactPhone(booking, "+86 138 0000 0010");
		refusesPrice(booking, R.id.infants_nurse_price);
		((EditText) booking.findViewById(R.id.infants_nurse_price)).setText("3000");
		JSONObject order = submit(booking, 3, "+86 138 0000 0010");
		assertEquals("1", order.getString("shifouzhujia"));
		assertEquals("[2]", order.getString("fuwupinlv"));
		assertEquals("0", order.getString("fuwuduixiang"));
		assertEquals("1", order.getString("baobaonianling"));
		assertEquals("1", order.getString("chongwu"));
		// The price is compared as a number, so both 3000 and 3000.0 pass.
		assertEquals(3000f, Float.parseFloat(order.getString("xinlijiawei")), 0);
	}

	@Test
	public void booksElderlyCare() throws Exception {
		AgedCareActivity booking = openBooking(AgedCareActivity.class);
		booking.findViewById(R.id.home_clean_sunday).performClick();
		booking.findViewById(R.id.aged_care_live).findViewById(R.id.right_check).performClick();
		contactPhone(booking, "0472-1234567");
		refusesPrice(booking, R.id.aged_care_price);
		((EditText) booking.findViewById(R.id.aged_care_price)).setText("2500");
		JSONObject order = submit(booking, 4, "0472-1234567");
		assertEquals("0", order.getString("shifouzhujia"));
		assertEquals("[7]", order.getString("fuwupinlv"));
		assertEquals("1", order.getString("fuwuduixiang"));
		assertEquals("1", order.getString("laorenzhuangkuang"));
		assertEquals(2500f, Float.parseFloat(order.getString("xinlijiawei")), 0);
	}

	@Test
	public void booksAMaternityNurseWithADueDate() throws Exception {
		ConfinementNurseActivity booking = openBooking(ConfinementNurseActivity.class);
		booking.findViewById(R.id.confinement_nurse_date).performClick();
		final long[] chosen = new long[1];
		pick(booking, DatePickerActivity.class, picker -> {
			picker.findViewById(R.id.modify_title_right).performClick();
			chosen[0] = shadowOf(picker).getResultIntent().getLongExtra("millionSeconds", 0);
		});
		refusesPrice(booking, R.id.confinement_nurse_price);
		((EditText) booking.findViewById(R.id.confinement_nurse_price)).setText("8000");
		JSONObject order = submit(booking, 5, "13800000010");
		assertEquals(String.valueOf(chosen[0] / 1000), order.getString("yuchanqi"));
		assertEquals("1", order.getString("yuesaodengji"));
	}

	@Test
	public void aStoredCityShowsOnceTheCityListArrives() throws Exception {
		info().edit().putString("city_id", "1302").commit();
		// After forgetCityList, each screen must come to show 唐山 for the stored id 1302, so the
		// field has to update when the list arrives and not only at start.
		for (Class<? extends Activity> booking : Arrays.asList(InfantsNurseActivity.class, ConfinementNurseActivity.class)) {
			forgetCityList();
			final TextView city = open(booking).findViewById(R.id.order_city);
			waitFor(() -> "唐山".equals(city.getText().toString()));
		}
	}

	@Test
	public void localOrdersKeepLongIdsAndADuplicateLeavesTheStoreUsable() {
		DBManager store = new DBManager(RuntimeEnvironment.getApplication());
		// 5000000000 exceeds the int maximum 2147483647, so the id survives only if it is stored
		// and read back as a long.
		store.addAgedCareRecord(agedCare(5000000000L));
		// Inserting the same id again must fail with a constraint error.
		assertThrows(SQLiteConstraintException.class, () -> store.addAgedCareRecord(agedCare(5000000000L)));
		// A fresh DBManager must still insert afterwards, leaving two orders with the long id
		// first.
		new DBManager(RuntimeEnvironment.getApplication()).addAgedCareRecord(agedCare(10001));
		List<OrderModel> orders = new DBManager(RuntimeEnvironment.getApplication()).getAllOrder();
		assertEquals(2, orders.size());
		assertEquals(5000000000L, orders.get(0).getOrderid());
	}

	private static AgedCareModel agedCare(long id) {
		// Records differ only in the id and the token built from it.
		return new AgedCareModel(id, "t" + id, 4, "张三", "13800000010", "1502", "西路1号", 1, 1800000000L, true, "[1]", true, 1, 1, 2500f);
	}

	@Test
	public void aMissingFieldOrALoggedOutUserSendsNothing() throws Exception {
		HomeCleanActivity clean = openBooking(HomeCleanActivity.class);
		clean.findViewById(R.id.order_submit).performClick();
		// An empty home-cleaning form is refused with the data-error alert.
		assertEquals(clean.getString(R.string.order_data_error), alertText());

		// With isLogin cleared, a filled form opens LoginActivity instead of sending, so the
		// server holds no order.
		info().edit().putBoolean("isLogin", false).commit();
		AgedCareActivity aged = openBooking(AgedCareActivity.class);
		aged.findViewById(R.id.home_clean_monday).performClick();
		((EditText) aged.findViewById(R.id.aged_care_price)).setText("2500");
		aged.findViewById(R.id.order_submit).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(aged).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, orderCount());
	}

	@Test
	public void theSuccessScreenGoesBackHome() {
		SubmitSuccessActivity success = open(SubmitSuccessActivity.class);
		success.findViewById(R.id.back_to_home).performClick();
		// Besides starting HomeActivity on index 0 with CLEAR_TOP, the success screen must finish
		// itself.
		Intent home = shadowOf(success).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(0, home.getIntExtra(HomeActivity.KEY_INDEX, -1));
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(success.isFinishing());
	}
}
