/*
 * Holds one shared province-to-city table, read from a cache file in the app's files directory or,
 * when that file is absent, from the server. getInstance with a context creates the instance and
 * starts the load on a worker thread. The parsed table is installed on the main thread, which also
 * runs the waiting AddressReady callbacks. Until then the lookups return empty strings or empty
 * lists.
 */
package com.welroren.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 省市数据：先读缓存文件，没有则从服务器下载并写入缓存。加载在后台线程完成，
 * 完成后在主线程通知各个监听者。
 */
public class AddressManager {

	private static AddressManager instance;

	// 省名 -> (城市id -> 城市名)
	private Map<String, Map<String, String>> provinces = new LinkedHashMap<String, Map<String, String>>();
	/**
	 * Filled by addDataListener while nothing is loaded, and emptied once a load succeeds.
	 */
	private final List<AddressReady> listeners = new ArrayList<AddressReady>();
	/**
	 * loaded turns true when a table is installed; loading covers a running attempt and is cleared
	 * whether it succeeds or not.
	 */
	private boolean loaded = false;
	private boolean loading = false;

	/**
	 * 第一次调用时创建并开始加载；传null只取已有的实例。
	 */
	public static synchronized AddressManager getInstance(Context context) {
		if (instance == null && context != null) {
			instance = new AddressManager();
		}
		// A failed load leaves both flags false, so the next call with a context starts another
		// attempt; the application context keeps the worker from holding an activity.
		if (instance != null && context != null && !instance.loaded && !instance.loading) {
			instance.load(context.getApplicationContext());
		}
		return instance;
	}

	private void load(final Context context) {
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Map<String, Map<String, String>> result = read(context);
				// Fields and callbacks are handled on the main looper, so listeners run on the
				// main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						loading = false;
						// On failure the listeners stay queued and are called after a later load
						// succeeds.
						if (result == null) {
							return;
						}
						provinces = result;
						loaded = true;
						for (AddressReady listener : listeners) {
							listener.already();
						}
						listeners.clear();
					}
				});
			}
		}).start();
	}

	private Map<String, Map<String, String>> read(Context context) {
		File cache = new File(context.getFilesDir(), Constants.JSONKey.ADDRESS_CACHE_FILE_NAME);
		try {
			boolean cached = cache.exists();
			// An existing cache file is read instead of the server, and nothing here refreshes it.
			InputStream in = cached ? new FileInputStream(cache) : new URL(Constants.URL.GETPROVINCITY).openConnection().getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			// The whole reply is expected on its first line; that same line becomes the cache on
			// success.
			String line = reader.readLine();
			reader.close();
			JSONObject json = new JSONObject(line);
			if (json.getInt(Constants.JSONKey.STATUS) != 0) {
				return null;
			}
			Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
			JSONArray array = json.getJSONArray(Constants.JSONKey.DATA);
			for (int i = 0; i < array.length(); i++) {
				JSONObject province = array.getJSONObject(i);
				Map<String, String> cities = new LinkedHashMap<String, String>();
				JSONArray cityArray = province.getJSONArray(Constants.JSONKey.CITY);
				for (int j = 0; j < cityArray.length(); j++) {
					JSONObject city = cityArray.getJSONObject(j);
					cities.put(city.getString(Constants.JSONKey.ID), city.getString(Constants.JSONKey.NAME));
				}
				result.put(province.getString(Constants.JSONKey.NAME), cities);
			}
			// Writing comes after status 0 and a full parse, so only a reply that parsed
			// completely is written.
			if (!cached) {
				FileOutputStream out = new FileOutputStream(cache);
				out.write(line.getBytes("UTF-8"));
				out.close();
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 数据已加载时立即回调，否则加载完成后回调
	 */
	public void addDataListener(AddressReady listener) {
		// With the table already there, the callback runs at once on the calling thread.
		if (loaded) {
			listener.already();
		} else {
			listeners.add(listener);
		}
	}

	public String getCityName(String cityId) {
		for (Map<String, String> cities : provinces.values()) {
			if (cities.containsKey(cityId)) {
				return cities.get(cityId);
			}
		}
		return "";
	}

	public String getCityID(String cityName) {
		// Linear search by name: with duplicate names the first in server order wins, and no match
		// gives the empty string.
		for (Map<String, String> cities : provinces.values()) {
			for (Map.Entry<String, String> city : cities.entrySet()) {
				if (city.getValue().equals(cityName)) {
					return city.getKey();
				}
			}
		}
		return "";
	}

	public String getProvinceNameByCID(String cityId) {
		for (Map.Entry<String, Map<String, String>> province : provinces.entrySet()) {
			if (province.getValue().containsKey(cityId)) {
				return province.getKey();
			}
		}
		return "";
	}

	/**
	 * 省名加城市名，如 "内蒙古包头"
	 */
	public String getProvinceAndCity(String cityId) {
		// An unknown id yields the empty string from both parts.
		return getProvinceNameByCID(cityId) + getCityName(cityId);
	}

	public List<String> getProvinceList() {
		// A copy, in the server's province order, which LinkedHashMap keeps.
		return new ArrayList<String>(provinces.keySet());
	}

	public List<String> getCityList(String provinceName) {
		Map<String, String> cities = provinces.get(provinceName);
		return cities == null ? new ArrayList<String>() : new ArrayList<String>(cities.values());
	}

	public interface AddressReady {
		void already();
	}
}
