/*
 * Full-screen image browser. It receives an array of image paths and a starting index in the
 * launching intent and shows one paged view per path in a ViewPager. A row of dot ImageViews marks
 * the current page. The dot for the current page is disabled and all others are enabled.
 * currentIndex is shared state between initDots and setCurrentDot and always names the disabled
 * dot. The starting page is posted through viewHandler, so it is applied on the main thread after
 * onCreate has returned and the dots exist.
 */
package com.galvovex.apabi.reader.shuyuan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvovex.apabi.reader.shuyuan.adapter.PictureViewPagerAdapter;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PictureViewPager extends Activity implements ViewPager.OnPageChangeListener {
	private ViewPager vp;
	private PictureViewPagerAdapter pictureViewAdapter;
	/**
	 * One inflated page view per file; setCurrentDot uses its size as the upper bound for a valid
	 * position.
	 */
	private List<View> views;
	private ImageView[] dots; // 记录小点的数组
	private List<String> files;
	private int currentIndex; // 记录当前被选中的小点的位置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shuyuan_picture_guide);
		
		// 接受从Activity传过来的参数
		files = Arrays.asList(getIntent().getExtras().getStringArray("imageList"));
		// Not range-checked here. Both initDots and the start-page thread clamp values past the
		// end to the last index.
		final int _outterIndex = getIntent().getExtras().getInt("currentIndex");
		//当有需要显示的图片时，才需显示
		if (files != null && files.size() >= 1) {
			// Runs only when there is at least one file. With an empty list, views, dots and the
			// adapter stay null.
			initViews(_outterIndex);
			initDots(_outterIndex);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Builds one dot per file. DotImageView writes each dot into dots[i] and appends it to the
	 * picture_ll row, so dot i sits at position i. The start index is clamped the same way as in
	 * initViews, so the marked dot and the shown page agree. For example, 3 files and index 5 give
	 * currentIndex 2.
	 */
	private void initDots(int outterCurrent) {
		dots = new ImageView[files.size()];
		DotImageView dotImageView = new DotImageView(this);
		// 循环取得小点图片
		for (int i = 0; i < files.size(); i++) {
			dotImageView.doDotImageShow(i);
			dots[i].setEnabled(true); // 都设为灰色
		}

		if(outterCurrent >= files.size())
		{
			currentIndex = files.size() - 1;
		}else
		{
			currentIndex = outterCurrent;
		}
		
		dots[currentIndex].setEnabled(false); // 设置为黑色，即选中状态
	}

	/**
	 * Inflates one page layout per file and hands the views, together with the file list, to the
	 * adapter. The start page is not set directly. A worker thread sends it as the message code to
	 * viewHandler, so setCurrentItem runs later on the main thread.
	 */
	private void initViews(final int outterIndex) {
		LayoutInflater inflater = LayoutInflater.from(this);

		views = new ArrayList<View>();
		// 初始化引导图片列表
		for (int i = 0; i < files.size(); i++) { // 注意for循环的终止条件
			views.add(inflater.inflate(R.layout.shuyuan_picture_one, null));
		}
		
		// 初始化Adapter
		pictureViewAdapter = new PictureViewPagerAdapter(views, this, files);
		vp = (ViewPager) findViewById(R.id.picture_viewpager);
		vp.setAdapter(pictureViewAdapter);
		vp.setOnPageChangeListener(this);
		new Thread(new Runnable() 
		{
            public void run() 
            {
            	// Same clamp as in initDots: an index of 4 with 2 files becomes 1, the last page.
            	int showIndex = outterIndex;
            	if(outterIndex >= files.size())
            	{
            		showIndex = files.size() - 1;
            	}
            	viewHandler.sendEmptyMessage(showIndex);
            }
        }).start();
	}

	/**
	 * Created during Activity construction, so it is bound to the main thread's looper. msg.what
	 * carries the page index, and changing the page triggers onPageSelected, which moves the dot.
	 */
	private final Handler viewHandler = new Handler() 
	{
    	public void handleMessage(Message msg) 
    	{
    		vp.setCurrentItem(msg.what);
    	    super.handleMessage(msg);
    	}
    };

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Keeps the dot row in step with swipes and with the start page set by viewHandler.
		setCurrentDot(arg0);
	}

	/**
	 * Creates dots on behalf of the outer activity. It writes into the outer dots array and looks
	 * up the picture_ll row through rootActivity on every call.
	 */
	private class DotImageView {
		private Activity rootActivity;

		public DotImageView(Activity activity) {
			this.rootActivity = activity;
		}

		public void doDotImageShow(int index) {
			ImageView dotImageView = new ImageView(rootActivity);
			dotImageView.setImageResource(R.drawable.picture_guide_white_dark_dot);
			// setPadding takes pixel values, so dot spacing does not scale with screen density.
			dotImageView.setPadding(15, 15, 15, 15);
			dotImageView.setClickable(true);

			// 重新建立图片布局，垂直居中
			LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			tempParams.gravity = Gravity.CENTER_VERTICAL;
			dotImageView.setLayoutParams(tempParams);

			// 获取图片父布局，将小点ImageView加入整体布局中
			LinearLayout group = (LinearLayout) rootActivity.findViewById(R.id.picture_ll);
			// The dot is stored before it is added, so initDots can set its state right after each
			// call.
			dots[index] = dotImageView;
			group.addView(dotImageView);
		}
	}

	/**
	 * Ignores positions outside 0..views.size()-1 and the current position. Otherwise it swaps the
	 * enabled state between the old and new dot. For example, going from 0 to 2 disables dots[2],
	 * enables dots[0] and sets currentIndex to 2.
	 */
	private void setCurrentDot(int positon) {
		if (positon < 0 || positon > views.size() - 1 || currentIndex == positon) {
			return;
		}
		// 将小点同步切换到当期那页面
		dots[positon].setEnabled(false);
		dots[currentIndex].setEnabled(true);

		currentIndex = positon;
	}
}
