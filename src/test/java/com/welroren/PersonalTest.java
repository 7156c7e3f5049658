/*
 * Tests the "myself" tab and the profile screens reached from it, against the test server. user()
 * logs in a fresh user before each test. Most edit tests click a row on UserInfoActivity or
 * AddressPickerActivity and let WithBackend.pick open the started picker, make the choice and hand
 * back its result. They then compare the row text, the "info" preferences and the profile that
 * user/user_info returns. The remaining tests cover the guide web page and its error view,
 * feedback, a proxy that cannot be reached, and logging out.
 */
package com.welroren;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welroren.common.AddressManager;
import com.welroren.home.HomeActivity;
import com.welroren.home.LoginActivity;
import com.welroren.home.MyViewPager;
import com.welroren.myself.AddressPickerActivity;
import com.welroren.myself.DatePickerActivity;
import com.welroren.myself.FeedbackActivity;
import com.welroren.myself.ListCheckActivity;
import com.welroren.myself.TextMofityActivity;
import com.welroren.myself.UserInfoActivity;
import com.welroren.myself.WebActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PersonalTest extends WithBackend {

	private String token;

	@Before
	public void user() throws Exception {
		token = loggedIn("13800000040");
	}

	private JSONObject profile() throws Exception {
		// The server's copy of the profile; waitFor conditions poll it because saving runs in the
		// background after the screen updates.
		return post("user/user_info", "token=" + token).getJSONObject("data");
	}

	private static String value(UserInfoActivity info, int row) {
		// Each row is its own layout holding a user_info_item_value view, so the value is looked
		// up inside the row.
		return ((TextView) info.findViewById(row).findViewById(R.id.user_info_item_value)).getText().toString();
	}

	private static void clickRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches adapter items by equals against the label, so the items must be the
			// displayed strings. A missing label fails the test here instead of later.
			if (list.getAdapter().getItem(i).equals(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError(text + " not in the list");
	}

	private static String checkedRow(ListCheckActivity picker) {
		ListView list = picker.findViewById(R.id.myself_list_check);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The checked row is the first whose list_item_img is visible, built fresh from the
			// adapter; null when none shows.
			if (list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_img).getVisibility() == View.VISIBLE) {
				return (String) list.getAdapter().getItem(i);
			}
		}
		return null;
	}

	private HomeActivity myselfTab() {
		HomeActivity home = open(HomeActivity.class);
		home.findViewById(R.id.tab_myself).performClick();
		return home;
	}

	@Test
	public void showsThePhoneAndTheStoredProfile() throws Exception {
		// The profile is stored before the screen opens, so the rows must read it from there: sex
		// 2 shows 女, zongmianji 3 shows 100平米, chongwu 2 shows 猫, and birth_date is in seconds.
		info().edit().putString("name", "李四").putInt("sex", 2).putLong("birth_date", 643132800L)
				.putString("address_display", "内蒙古包头 西路1号").putInt("zongmianji", 3).putInt("chongwu", 2).commit();
		HomeActivity home = myselfTab();
		TextView phone = home.findViewById(R.id.myself_personal_info).findViewById(R.id.content_tx);
		assertEquals("13800000040", phone.getText().toString());
		info().edit().putString("phone", "13900000040").commit();
		// The "phone" broadcast makes the tab re-read the number; sendBroadcast delivers later,
		// hence the wait.
		LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("phone"));
		waitFor(() -> "13900000040".equals(phone.getText().toString()));

		home.findViewById(R.id.myself_personal_info).performClick();
		// openStarted takes the intent that the row click recorded.
		UserInfoActivity info = openStarted(home, UserInfoActivity.class);
		assertEquals("李四", value(info, R.id.user_info_name));
		assertEquals("女", value(info, R.id.user_info_sex));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(643132800000L), value(info, R.id.user_info_birthday));
		assertEquals("内蒙古包头 西路1号", value(info, R.id.user_info_home_address));
		assertEquals("100平米", value(info, R.id.user_info_total_area));
		assertEquals("猫", value(info, R.id.user_info_pet_cnt));
	}

	@Test
	public void editsATextRowAndSendsNothingWhenEmptyOrUnchanged() throws Exception {
		final UserInfoActivity info = open(UserInfoActivity.class);
		info.findViewById(R.id.user_info_email).performClick();
		pick(info, TextMofityActivity.class, edit -> {
			((EditText) edit.findViewById(R.id.activity_modify_txt)).setText("li@example.cn");
			edit.findViewById(R.id.modify_title_right).performClick();
		});
		assertEquals("li@example.cn", value(info, R.id.user_info_email));
		// The row shows the new value at once; the server copy follows, and the preference is
		// checked after it.
		waitFor(() -> "li@example.cn".equals(profile().getString("email")));
		assertEquals("li@example.cn", info().getString("email", ""));

		info.findViewById(R.id.user_info_name).performClick();
		pick(info, TextMofityActivity.class, edit -> {
			((EditText) edit.findViewById(R.id.activity_modify_txt)).setText("王五");
			edit.findViewById(R.id.modify_title_right).performClick();
		});
		waitFor(() -> "王五".equals(profile().getString("name")));

		// Opens the editor directly with type 4: both an empty text and the value saved above
		// leave it open, so no result is returned.
		for (String text : new String[] {"", "li@example.cn"}) {
			Intent intent = new Intent(info, TextMofityActivity.class).putExtra("type", 4);
			TextMofityActivity edit = open(TextMofityActivity.class, intent);
			((EditText) edit.findViewById(R.id.activity_modify_txt)).setText(text);
			edit.findViewById(R.id.modify_title_right).performClick();
			assertFalse(edit.isFinishing());
		}
	}

	@Test
	public void editsAListRowAndTheBirthday() throws Exception {
		final UserInfoActivity info = open(UserInfoActivity.class);
		info.findViewById(R.id.user_info_sex).performClick();
		pick(info, ListCheckActivity.class, list -> clickRow(list.findViewById(R.id.myself_list_check), "女"));
		assertEquals("女", value(info, R.id.user_info_sex));
		// The choice is stored as 2 locally and on the server, and reopening the picker shows that
		// row checked.
		assertEquals(2, info().getInt("sex", 0));
		assertEquals("2", profile().getString("sex"));
		info.findViewById(R.id.user_info_sex).performClick();
		assertEquals("女", checkedRow(openStarted(info, ListCheckActivity.class)));

		info.findViewById(R.id.user_info_pet_cnt).performClick();
		pick(info, ListCheckActivity.class, list -> clickRow(list.findViewById(R.id.myself_list_check), "狗"));
		// A new UserInfoActivity still shows the pet choice, so it outlives the screen that made
		// it.
		UserInfoActivity reopened = open(UserInfoActivity.class);
		assertEquals("狗", value(reopened, R.id.user_info_pet_cnt));
		reopened.findViewById(R.id.user_info_pet_cnt).performClick();
		assertEquals("狗", checkedRow(openStarted(reopened, ListCheckActivity.class)));

		info.findViewById(R.id.user_info_birthday).performClick();
		pick(info, DatePickerActivity.class, picker -> {
			((DatePicker) picker.findViewById(R.id.myself_data_picker)).updateDate(1990, 4, 20);
			picker.findViewById(R.id.modify_title_right).performClick();
		});
		assertEquals("1990-05-20", value(info, R.id.user_info_birthday));
		waitFor(() -> "1990-05-20".equals(profile().getString("birth_date")));
		// The preference holds seconds, hence the multiplication before formatting.
		assertEquals("1990-05-20", new SimpleDateFormat("yyyy-MM-dd").format(info().getLong("birth_date", 0) * 1000));
	}

	@Test
	public void editsTheHomeAddress() throws Exception {
		final UserInfoActivity info = open(UserInfoActivity.class);
		info.findViewById(R.id.user_info_home_address).performClick();
		Intent intent = shadowOf(info).getNextStartedActivity();
		final AddressPickerActivity picker = open(AddressPickerActivity.class, intent);
		// The city list loads in the background, and the pickers below need it, so the wait lasts
		// until the chosen city has an id.
		waitFor(() -> !AddressManager.getInstance(picker).getCityID("唐山").isEmpty());

		picker.findViewById(R.id.user_address_province).performClick();
		pick(picker, ListCheckActivity.class, list -> clickRow(list.findViewById(R.id.myself_list_check), "河北"));
		picker.findViewById(R.id.user_address_city).performClick();
		pick(picker, ListCheckActivity.class, list -> clickRow(list.findViewById(R.id.myself_list_check), "唐山"));
		picker.findViewById(R.id.user_address_detail).performClick();
		pick(picker, TextMofityActivity.class, edit -> {
			((EditText) edit.findViewById(R.id.activity_modify_txt)).setText("新华路2号");
			edit.findViewById(R.id.modify_title_right).performClick();
		});
		// Saving finishes the picker at once; the server is updated later, so it is polled.
		picker.findViewById(R.id.modify_title_right).performClick();
		assertTrue(picker.isFinishing());
		waitFor(() -> "唐山".equals(profile().getString("city")) && "新华路2号".equals(profile().getString("address")));
		assertEquals("河北", profile().getString("province"));
		// The preference keeps the chosen city's id, 1302, and a display address joining province,
		// city and street with no separator.
		assertEquals("1302", info().getString("city_id", ""));
		assertEquals("河北唐山新华路2号", info().getString("address_display", ""));
		assertEquals("河北唐山新华路2号", value(open(UserInfoActivity.class), R.id.user_info_home_address));
		// Reopening with the same intent must show the saved province checked.
		AddressPickerActivity again = open(AddressPickerActivity.class, intent);
		again.findViewById(R.id.user_address_province).performClick();
		assertEquals("河北", checkedRow(openStarted(again, ListCheckActivity.class)));
	}

	@Test
	public void opensAGuidePage() throws Exception {
		HomeActivity home = myselfTab();
		home.findViewById(R.id.myself_infants_nurse).performClick();
		WebActivity web = openStarted(home, WebActivity.class);
		String url = "https://www.service.example/appapi/index.php/user/user_yes";
		// The guide row loads a fixed route of the server with its title.
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
		assertEquals("育婴师服务指南", ((TextView) web.findViewById(R.id.title_back_txt)).getText().toString());
		// A plain JDK fetch honours the https.proxyHost and https.proxyPort that WithBackend sets,
		// so it reaches the same server and checks the page's heading.
		assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>育婴师服务指南</h1>"));

		WebView view = web.findViewById(R.id.web);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// An error followed by onPageFinished shows the error view; after the refresh click, a
		// clean start and finish hide it and show the web view.
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
		client.onPageFinished(view, url);
		assertEquals(View.VISIBLE, web.findViewById(R.id.request_error_view).getVisibility());
		web.findViewById(R.id.err_refresh).performClick();
		client.onPageStarted(view, url, null);
		client.onPageFinished(view, url);
		assertEquals(View.GONE, web.findViewById(R.id.request_error_view).getVisibility());
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void aChangeThatCannotReachTheServerSaysSo() throws Exception {
		// Port 1 makes every HTTPS request fail, and @After clears the property. Each of the five
		// actions must add exactly one toast to the running count, and the last toast is
		// tips_submit_failure.
		System.setProperty("https.proxyPort", "1");
		FeedbackActivity feedback = open(FeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.feedback_edit)).setText("服务很好");
		feedback.findViewById(R.id.modify_title_right).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 1);

		final UserInfoActivity info = open(UserInfoActivity.class);
		info.findViewById(R.id.user_info_email).performClick();
		pick(info, TextMofityActivity.class, edit -> {
			((EditText) edit.findViewById(R.id.activity_modify_txt)).setText("li@example.cn");
			edit.findViewById(R.id.modify_title_right).performClick();
		});
		waitFor(() -> ShadowToast.shownToastCount() == 2);

		info.findViewById(R.id.user_info_sex).performClick();
		pick(info, ListCheckActivity.class, list -> clickRow(list.findViewById(R.id.myself_list_check), "女"));
		waitFor(() -> ShadowToast.shownToastCount() == 3);

		info.findViewById(R.id.user_info_birthday).performClick();
		pick(info, DatePickerActivity.class, picker -> {
			((DatePicker) picker.findViewById(R.id.myself_data_picker)).updateDate(1990, 4, 20);
			picker.findViewById(R.id.modify_title_right).performClick();
		});
		waitFor(() -> ShadowToast.shownToastCount() == 4);

		info.findViewById(R.id.user_info_home_address).performClick();
		AddressPickerActivity picker = openStarted(info, AddressPickerActivity.class);
		picker.findViewById(R.id.user_address_detail).performClick();
		pick(picker, TextMofityActivity.class, edit -> {
			((EditText) edit.findViewById(R.id.activity_modify_txt)).setText("新华路2号");
			edit.findViewById(R.id.modify_title_right).performClick();
		});
		picker.findViewById(R.id.modify_title_right).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 5);
		assertEquals(info.getString(R.string.tips_submit_failure), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendsFeedbackAndRefusesAnEmptyOne() throws Exception {
		FeedbackActivity feedback = open(FeedbackActivity.class);
		feedback.findViewById(R.id.modify_title_right).performClick();
		// Empty feedback shows an alert and keeps the screen open.
		assertEquals(feedback.getString(R.string.input_feedback_advise), alertText());
		assertFalse(feedback.isFinishing());

		((EditText) feedback.findViewById(R.id.feedback_edit)).setText("服务很好");
		feedback.findViewById(R.id.modify_title_right).performClick();
		// The screen closes before the server answers, and the server stores the user's phone, a
		// colon and the text.
		assertTrue(feedback.isFinishing());
		final List<String> stored = serverField("feedback");
		waitFor(() -> stored.contains("13800000040: 服务很好"));
	}

	@Test
	public void logsOut() {
		HomeActivity home = myselfTab();
		home.findViewById(R.id.myself_logout).performClick();
		// Logout removes the keys outright rather than setting them false. It starts LoginActivity
		// with the bottom-in, top-out transition and returns the pager to page 0.
		assertFalse(info().contains("isLogin"));
		assertFalse(info().contains("token"));
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(R.anim.in_from_bottom, shadowOf(home).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.out_to_top, shadowOf(home).getPendingTransitionExitAnimationResourceId());
		assertEquals(0, ((MyViewPager) home.findViewById(R.id.vPager)).getCurrentItem());
	}
}
