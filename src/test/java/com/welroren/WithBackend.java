package com.welroren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.welroren.common.AddressManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in (stubs/AppApiServer.java, in the default package, hence the
 * reflection) on a free port for each test and points the JVM's HTTPS proxy at it, as the app runs
 * here; the app's requests reach it only over TLS. The stand-in's HTTPS side runs in this JVM on the JDK's TLS, whose handshake
 * fails with Conscrypt's providers put first, so the app's connections use the JDK's TLS as well.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class WithBackend {

	protected Object server;

	private static int port;

	private final List<ActivityController<?>> opened = new ArrayList<>();

	/**
	 * Drops the city list singleton, as a new app process starts without it. A load that an
	 * earlier test began would otherwise report to that test's finished main looper and never end.
	 */
	protected static void forgetCityList() throws Exception {
		Field instance = AddressManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Before
	public void startBackend() throws Exception {
		forgetCityList();
		server = Class.forName("AppApiServer").getMethod("start", int.class).invoke(null, 0);
		port = (Integer) server.getClass().getMethod("port").invoke(server);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port));
	}

	@After
	public void stopBackend() throws Exception {
		for (ActivityController<?> controller : opened) {
			controller.pause().stop().destroy();
		}
		server.getClass().getMethod("stop").invoke(server);
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	/** A public field of the stand-in: its SMS outbox, feedback or pay orders. */
	@SuppressWarnings("unchecked")
	protected <T> T serverField(String field) throws Exception {
		return (T) server.getClass().getField(field).get(server);
	}

	/** Opens an activity as the system would, to be closed after the test. */
	protected <T extends Activity> T open(Class<T> activity, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	protected <T extends Activity> T open(Class<T> activity) {
		return open(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
	}

	/** Opens the activity that the given one started last, with the intent it was started with. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T openStarted(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return open(expected, intent);
	}

	public interface Choice<T> {
		void make(T picker) throws Exception;
	}

	/**
	 * Opens the picker that the given activity started for a result, makes the choice in it and
	 * hands its result back, as the system does.
	 */
	protected <T extends Activity> void pick(Activity from, Class<T> picker, Choice<T> choice) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(picker.getName(), intent.getComponent().getClassName());
		final T opened = open(picker, intent);
		choice.make(opened);
		waitFor(opened::isFinishing);
		shadowOf(from).receiveResult(intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
	}

	/** The text of the last SimpleAlertDialog shown. */
	protected static String alertText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
	}

	/** Posts a form to the stand-in as any client would and returns its JSON answer. */
	protected static JSONObject post(String route, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://test.example/appapi/index.php/" + route)
				.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return new JSONObject(bytes.toString("UTF-8"));
		}
	}

	protected static SharedPreferences info() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("info", Context.MODE_PRIVATE);
	}

	/** Makes a user on the stand-in and stores the login as LoginActivity does; returns the token. */
	protected static String loggedIn(String phone) throws Exception {
		String code = post("user/msgCode", "phone=" + phone).getString("msgCode");
		String token = post("user/login", "phone=" + phone + "&msgCode=" + code).getJSONObject("data").getString("token");
		info().edit().putBoolean("isLogin", true).putString("token", token).putString("phone", phone).commit();
		return token;
	}

	/**
	 * Runs the main looper, advancing its clock so that delayed posts run too, while background
	 * work goes on, until the condition holds.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not reached");
	}
}
