/*
 * Drives the login screen against the test server that WithBackend starts. The main test types a
 * phone number and asks for a code. It then reads back the code the server recorded in its "codes"
 * field, submits it, and checks the stored preferences and the local broadcasts. The other tests
 * cover the input checks and how the code button returns after its countdown. Server calls finish
 * in the background and reach the screen through the main looper, so results are awaited with
 * waitFor rather than asserted at once.
 */
package com.welroren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welroren.home.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends WithBackend {

	@Test
	public void logsInWithTheSmsCodeAndSyncsTheProfile() throws Exception {
		String token = loggedIn("13800000002");
		// The profile goes onto the server first and the local copy is wiped next, so the email
		// and address asserted at the end can only come from the sync that follows login.
		post("user/user_info_up", "token=" + token + "&email=a%40b.cn&city_id=1502&address=%E8%A5%BF%E8%B7%AF1%E5%8F%B7");
		info().edit().clear().commit();
		final List<String> broadcasts = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each call appends the action and the int extra "order_update_type", with 0 when
				// it is absent, so the list also records the order of delivery.
				broadcasts.add(intent.getAction() + intent.getIntExtra("order_update_type", 0));
			}
		};
		// One receiver serves all three actions, so a single list shows which of them fired and in
		// what sequence.
		for (String action : new String[] {"order_update", "phone", "reload"}) {
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
					.registerReceiver(receiver, new IntentFilter(action));
		}

		final LoginActivity login = open(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_phone)).setText("13800000002");
		assertTrue(login.findViewById(R.id.login_get_code).isEnabled());
		login.findViewById(R.id.login_get_code).performClick();
		// The server keeps every code it sends, keyed by phone, and the test reads this live map
		// in place of an SMS.
		final Map<String, String> codes = serverField("codes");
		waitFor(() -> codes.containsKey("13800000002"));
		((EditText) login.findViewById(R.id.login_verification_code)).setText(codes.get("13800000002"));
		login.findViewById(R.id.login_submit).performClick();
		// Finishing alone is not enough, because the profile sync lands later, so the wait also
		// needs address_display filled in.
		waitFor(() -> login.isFinishing() && !info().getString("address_display", "").isEmpty());

		assertTrue(info().getBoolean("isLogin", false));
		assertEquals(token, info().getString("token", ""));
		assertEquals("13800000002", info().getString("phone", ""));
		assertEquals("a@b.cn", info().getString("email", ""));
		assertEquals("内蒙古包头 西路1号", info().getString("address_display", ""));
		// 0x9999 is 39321 in decimal, so the first entry is order_update carrying that type, and
		// phone and reload carry no type and show 0.
		assertEquals("[order_update39321, phone0, reload0]", broadcasts.toString());
	}

	@Test
	public void checksThePhoneTheFieldsAndTheCode() throws Exception {
		final LoginActivity login = open(LoginActivity.class);
		EditText phone = login.findViewById(R.id.login_phone);
		phone.setText("1380000");
		// Seven digits keep the code button disabled.
		assertFalse(login.findViewById(R.id.login_get_code).isEnabled());

		// Eleven digits are enough to enable the button, yet a number starting with 2 still ends
		// in the phone error once clicked.
		phone.setText("23800000003");
		login.findViewById(R.id.login_get_code).performClick();
		assertEquals(login.getString(R.string.phone_number_error), alertText());

		login.findViewById(R.id.login_submit).performClick();
		// Submitting with an empty code field shows the content_empty alert.
		assertEquals(login.getString(R.string.content_empty), alertText());

		phone.setText("13800000003");
		login.findViewById(R.id.login_get_code).performClick();
		final Map<String, String> codes = serverField("codes");
		waitFor(() -> codes.containsKey("13800000003"));
		// Takes whichever of the two values differs from the real code, so the submitted code is
		// always wrong.
		String wrong = codes.get("13800000003").equals("0000") ? "1111" : "0000";
		((EditText) login.findViewById(R.id.login_verification_code)).setText(wrong);
		login.findViewById(R.id.login_submit).performClick();
		// The mismatch is only known once the server answers, hence the wait for the alert.
		waitFor(() -> login.getString(R.string.msgcode_error).equals(alertText()));
		assertFalse(login.isFinishing());
		assertFalse(info().getBoolean("isLogin", false));
	}

	@Test
	public void theCodeButtonComesBackAfterItsCountdownWhateverIsTyped() throws Exception {
		final LoginActivity login = open(LoginActivity.class);
		EditText phone = login.findViewById(R.id.login_phone);
		TextView button = login.findViewById(R.id.login_get_code);
		phone.setText("13800000004");
		button.performClick();
		// Typing a different valid number while the first countdown runs leaves the button usable
		// for that number.
		phone.setText("13800000005");
		assertTrue(button.isEnabled());
		button.performClick();
		phone.setText("");
		// The loop leaves only when the button is enabled and at least 62 s have passed, and it
		// fails after 65 s, so the second countdown must end in that window even with the field
		// emptied.
		long end = System.currentTimeMillis() + 65000;
		while (!button.isEnabled() || System.currentTimeMillis() < end - 3000) {
			assertTrue(System.currentTimeMillis() < end);
			// Lets whatever the countdown has posted to the main thread run between real sleeps.
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		assertEquals(login.getString(R.string.verify), button.getText().toString());
		button.performClick();
		// With the field empty, the click ends in the phone error again.
		assertEquals(login.getString(R.string.phone_number_error), alertText());
	}
}
