/*
 * Checks the home screen's three-page pager and its tabs under Robolectric. It covers the start on
 * the home page with its tab highlighted, the pager refusing swipes, the order and myself tabs
 * sending a logged-out user to login, and tab clicks switching pages once logged in.
 */
package com.welroren;

import android.view.MotionEvent;
import android.widget.TextView;

import com.welroren.home.HomeActivity;
import com.welroren.home.LoginActivity;
import com.welroren.home.MyViewPager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends WithBackend {

	private static int tabColor(HomeActivity home, int tab) {
		// A tab counts as selected when its label shows the title_background colour; the others
		// use tab_text_normal.
		return ((TextView) home.findViewById(tab).findViewById(R.id.home_tab_tx)).getCurrentTextColor();
	}

	@Test
	public void opensOnTheHomePageWithThreeTabs() {
		HomeActivity home = open(HomeActivity.class);
		MyViewPager pager = home.findViewById(R.id.vPager);
		// Three pages, one per tab, starting on page 0, the home page.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals("首页", ((TextView) home.findViewById(R.id.tab_home).findViewById(R.id.home_tab_tx)).getText().toString());
		assertEquals(home.getColor(R.color.title_background), tabColor(home, R.id.tab_home));
		assertEquals(home.getColor(R.color.tab_text_normal), tabColor(home, R.id.tab_order));
		// only the tabs switch pages: the pager takes no swipe
		assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
	}

	@Test
	public void orderAndMyselfTabsOpenLoginWhenLoggedOut() {
		HomeActivity home = open(HomeActivity.class);
		MyViewPager pager = home.findViewById(R.id.vPager);
		for (int tab : new int[] {R.id.tab_order, R.id.tab_myself}) {
			// Each of these tabs must start LoginActivity instead of switching pages.
			home.findViewById(tab).performClick();
			assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
			// The pager stays on page 0 while login opens.
			assertEquals(0, pager.getCurrentItem());
		}
	}

	@Test
	public void tabsSwitchPagesWhenLoggedIn() throws Exception {
		// Once logged in, each tab sets its own page, 1, 2 and back to 0, without starting any
		// activity.
		loggedIn("13800000001");
		HomeActivity home = open(HomeActivity.class);
		MyViewPager pager = home.findViewById(R.id.vPager);
		home.findViewById(R.id.tab_order).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(home.getColor(R.color.title_background), tabColor(home, R.id.tab_order));
		home.findViewById(R.id.tab_myself).performClick();
		assertEquals(2, pager.getCurrentItem());
		home.findViewById(R.id.tab_home).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
