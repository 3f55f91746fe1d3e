/*
 * First-launch guide. onCreate inflates every guide layout once into a list that the inner adapter
 * serves to the ViewPager, and the activity itself listens for page changes so it can move the
 * disabled dot. currentIndex is the state shared between onCreate and onPageSelected, and it
 * always names the page whose dot is disabled. Only the last page leads on, through startShuyuan,
 * which writes the preference before leaving.
 */
package com.galvovex.apabi.reader.shuyuan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Guide shown on the first launch: the guide pages with one dot per page (the current page's dot
 * is the only disabled one). The start button on the last page records that the guide was seen,
 * so later launches go straight to the store, and opens the store.
 */
public class Viewpager extends Activity implements ViewPager.OnPageChangeListener {

	/**
	 * The preference file the isFirstIn flag is written to.
	 */
	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	/**
	 * The order here is the page order. The dots layout needs at least this many children, since
	 * getChildAt returns null for an index past its end.
	 */
	private static final int[] GUIDE_PAGES = { R.layout.shuyuan_guid_one,
			R.layout.shuyuan_guide_two, R.layout.shuyuan_guide_three,
			R.layout.shuyuan_guide_four };

	private List<View> views;
	private LinearLayout dots;
	private int currentIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shuyuan_guide);

		LayoutInflater inflater = LayoutInflater.from(this);
		views = new ArrayList<View>();
		for (int page : GUIDE_PAGES) {
			// Inflated without a parent, so the adapter can attach each page to the pager itself.
			views.add(inflater.inflate(page, null));
		}

		ViewPager vp = (ViewPager) findViewById(R.id.viewpager);
		vp.setAdapter(new GuidePagerAdapter());
		vp.setOnPageChangeListener(this);

		// The layout holds one dot per page.
		dots = (LinearLayout) findViewById(R.id.ll);
		// Marks page 0 as current before any page change arrives.
		dots.getChildAt(currentIndex).setEnabled(false);

		// Only the last page has the start button, so the lookup runs on that page's view, not on
		// the activity's.
		views.get(views.size() - 1).findViewById(R.id.iv_start_shuyuan)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startShuyuan();
					}
				});
	}

	private void startShuyuan() {
		// SplashActivity reads this flag to skip the guide from now on.
		SharedPreferences.Editor editor = getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE).edit();
		editor.putBoolean("isFirstIn", false);
		// commit writes synchronously, so the flag is stored before the store opens.
		editor.commit();

		startActivity(new Intent(Intent.ACTION_MAIN).setClass(this,
				ShuyuanReader.class));
		// Finishing takes the guide off the back stack, so Back from the store does not return
		// here.
		finish();
	}

	@Override
	public void onPageSelected(int position) {
		// Re-enables the old dot before disabling the new one, so when position equals
		// currentIndex that dot still ends up disabled.
		dots.getChildAt(currentIndex).setEnabled(true);
		dots.getChildAt(position).setEnabled(false);
		currentIndex = position;
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns each page view as its own key, so an identity check is the
			// match.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is one fixed view instance, so it is added and removed rather than
			// rebuilt.
			container.addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}
	}
}
