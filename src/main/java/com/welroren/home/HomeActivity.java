/*
 * Hosts three pages (home, orders and personal center) in a custom pager and keeps three bottom
 * tabs in step with whichever page is shown. onCreate builds the page views in a fixed order that
 * onDestroy and the tab handlers index into, and it reads the starting page from the launching
 * intent. Tab clicks and setCurrentPage move the pager; the page listener then records the index
 * and repaints the tabs. When no login flag is stored, the order and personal center tabs open
 * LoginActivity instead.
 */
package com.welroren.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.welroren.R;
import com.welroren.myself.PersonalCenterView;
import com.welroren.order.OrderView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class HomeActivity extends Activity implements OnClickListener {

	private MyViewPager viewPager;
	private List<View> viewList;
	// 首页
	private HomeTabView home;
	// 订单
	private HomeTabView order;
	// 个人中心
	private HomeTabView myself;

	/**
	 * Page to show on resume. It is set from the intent extra in onCreate and updated on every
	 * page selection, so returning to the activity restores the last page shown.
	 */
	private int selectIndex = 0;

	public static final String KEY_INDEX = "home_index";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home);
		viewPager = (MyViewPager) findViewById(R.id.vPager);
		viewPager.setScrollble(false);

		// The list order defines the page indexes: 0 is home, 1 is orders and 2 is personal
		// center.
		viewList = new ArrayList<View>();
		HomeView homeView = new HomeView(HomeActivity.this);
		viewList.add(homeView);
		OrderView orderView = new OrderView(HomeActivity.this);
		viewList.add(orderView);
		PersonalCenterView personalCenterView = new PersonalCenterView(
				HomeActivity.this);
		viewList.add(personalCenterView);
		viewPager.setAdapter(new MyPagerAdapter(viewList));
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		home = (HomeTabView) findViewById(R.id.tab_home);
		home.update(HomeTabView.HOME, true);
		home.setOnClickListener(this);
		order = (HomeTabView) findViewById(R.id.tab_order);
		order.update(HomeTabView.ORDER, false);
		order.setOnClickListener(this);
		myself = (HomeTabView) findViewById(R.id.tab_myself);
		myself.update(HomeTabView.MYSELF, false);
		myself.setOnClickListener(this);

		// Stored rather than applied here; onResume moves the pager, using 0 (home) when the extra
		// is absent.
		selectIndex = getIntent().getIntExtra(KEY_INDEX, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		viewPager.setCurrentItem(selectIndex);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// These casts rely on the list order fixed in onCreate; each page view is told to
		// unregister its receiver.
		HomeView homeView = (HomeView) viewList.get(0);
		homeView.unregistReceiver();

		OrderView orderView = (OrderView) viewList.get(1);
		orderView.unregistReceiver();

		PersonalCenterView personalCenterView = (PersonalCenterView) viewList
				.get(2);
		personalCenterView.unregisterReceiver();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tab_home) {
			viewPager.setCurrentItem(0);
		} else if (v.getId() == R.id.tab_order) {
			// Without the login flag, the pager stays on its current page and LoginActivity is
			// started instead.
			if (!isLogin()) {
				Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
				startActivity(intent);
				return;
			}
			viewPager.setCurrentItem(1);
		} else if (v.getId() == R.id.tab_myself) {
			// 如果未登陆，跳转到登陆界面
			if (!isLogin()) {
				Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
				startActivity(intent);
				return;
			}
			viewPager.setCurrentItem(2);
		}
	}

	private boolean isLogin() {
		// The flag is the boolean isLogin in the private "info" preferences; a missing entry
		// counts as logged out.
		SharedPreferences UserInfoPreferences = getSharedPreferences("info", Context.MODE_PRIVATE);
		return UserInfoPreferences.getBoolean("isLogin", false);

	}

	public void setCurrentPage(int position) {
		viewPager.setCurrentItem(position);
	}

	public class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageSelected(int index) {
			selectIndex = index;
			if (index == 0) {
				home.update(HomeTabView.HOME, true);
				order.update(HomeTabView.ORDER, false);
				myself.update(HomeTabView.MYSELF, false);
			} else if (index == 1) {
				home.update(HomeTabView.HOME, false);
				order.update(HomeTabView.ORDER, true);
				myself.update(HomeTabView.MYSELF, false);
			} else if (index == 2) {
				home.update(HomeTabView.HOME, false);
				order.update(HomeTabView.ORDER, false);
				myself.update(HomeTabView.MYSELF, true);
			}
		}

		/**
		 * position is the leftmost visible page during a drag or an animated change, so the tabs
		 * follow it before onPageSelected fires. It uses the same three-way repaint as
		 * onPageSelected.
		 */
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// change tab background
			if (position == 0) {
				home.update(HomeTabView.HOME, true);
				order.update(HomeTabView.ORDER, false);
				myself.update(HomeTabView.MYSELF, false);
			} else if (position == 1) {
				home.update(HomeTabView.HOME, false);
				order.update(HomeTabView.ORDER, true);
				myself.update(HomeTabView.MYSELF, false);
			} else if (position == 2) {
				home.update(HomeTabView.HOME, false);
				order.update(HomeTabView.ORDER, false);
				myself.update(HomeTabView.MYSELF, true);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		/**
		 * Removes the view from the pager but keeps it in the list, so instantiateItem can add the
		 * same instance back later.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		/**
		 * Adds the prebuilt view at child index 0 and returns the view itself as the page key,
		 * which is why isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * Returning null means the pager keeps no adapter state across recreation, and
		 * restoreState ignores whatever it receives.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

}
