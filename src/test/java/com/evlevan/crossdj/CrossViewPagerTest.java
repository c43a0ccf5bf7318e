/*
 * Checks CrossViewPager's pageLeft and pageRight on a three-page adapter: each call moves by one
 * page and returns true, while a call at the first or last page returns false and leaves the
 * current item where it is.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrossViewPagerTest {

	@Test
	public void pagesOneStepAndAnswersFalseAtBothEnds() {
		final CrossViewPager pager = new CrossViewPager(RuntimeEnvironment.getApplication());
		// Each page is a plain View added to the container and removed on destroy;
		// isViewFromObject compares by identity because the page object is the view itself.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(container.getContext());
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});

		// At page 0 there is no page to the left.
		assertFalse(pager.pageLeft());
		assertEquals(0, pager.getCurrentItem());
		assertTrue(pager.pageRight());
		assertTrue(pager.pageRight());
		assertEquals(2, pager.getCurrentItem());
		// At page 2, the last of getCount() 3, there is none to the right.
		assertFalse(pager.pageRight());
		assertEquals(2, pager.getCurrentItem());
		assertTrue(pager.pageLeft());
		assertEquals(1, pager.getCurrentItem());
	}
}
