/*
 * Shows the about screen: it inflates the about-us layout, fills in the reader version from
 * ReaderDataEntry and wires two title-bar buttons. Back only closes the screen, while finish also
 * returns RESULTCODE_FINISH, which makes the settings screen that started it close as well. The
 * activity also listens for animation ends to swap two credit text views, and reports resume and
 * pause to MobclickAgent analytics.
 */
package com.galvovex.apabi.reader.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.ScreenUtil;
import com.umeng.analytics.MobclickAgent;

public class AboutApabiReader extends Activity implements Animation.AnimationListener {
	private Animation mAnimationOne;
	private Animation mAnimationTwo;
	private Button btnBack = null; 
	private Button btnFinish = null; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// requestWindowFeature has to run before setContentView, or Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// The full-screen state is set to false while the screen is created and to true in
		// onStart, which runs on every start, including returns from the background.
		ScreenUtil.setFullScreenState(this, false);
		LayoutInflater inflater = (LayoutInflater) this.getBaseContext().getSystemService( 
				Context.LAYOUT_INFLATER_SERVICE);
		ScrollView AboutUsLayout = (ScrollView) inflater.inflate(R.layout.reader_settings_about_us,null); 
		setContentView(AboutUsLayout);
		final String mReaderVersion=ReaderDataEntry.getInstance().getReaderVersion();
		final TextView editionNumberTv = (TextView)findViewById(R.id.reader_settings_about_us_edition_number);
		editionNumberTv.setText(mReaderVersion);	
		
		//标题栏控件初始化
		btnBack = (Button) AboutUsLayout.findViewById(R.id.button_back);
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutApabiReader.this.finish();
			}
		});
		
		btnFinish = (Button) AboutUsLayout.findViewById(R.id.button_finish);
		btnFinish.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This result code is what ReaderSettingsActivity.onActivityResult checks before
				// finishing itself.
				AboutApabiReader.this.setResult(ActivityCode.RESULTCODE_FINISH);
				AboutApabiReader.this.finish();
			}
		});	
	}
		
	@Override
	public void onStart() {
		ScreenUtil.setFullScreenState(this, true);
		super.onStart();		
	}
	
	@Override
    public void onAnimationEnd(Animation animation) {
        // When one animation ends, its text view is hidden and the other animation starts on the
        // other text view, so the owner and source lines take turns; the two animations are told
        // apart by hashCode.
        if (animation.hashCode() == mAnimationOne.hashCode()) {
            ((TextView)findViewById(R.id.reader_settings_about_us_project_owner)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.reader_settings_about_us_project_source)).startAnimation(mAnimationTwo);
            ((TextView)findViewById(R.id.reader_settings_about_us_project_source)).setVisibility(View.VISIBLE);
        }
        if (animation.hashCode() == mAnimationTwo.hashCode()) {
            ((TextView)findViewById(R.id.reader_settings_about_us_project_source)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.reader_settings_about_us_project_owner)).startAnimation(mAnimationOne);
            ((TextView)findViewById(R.id.reader_settings_about_us_project_owner)).setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onAnimationStart(Animation animation) {
    }
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent onResume and onPause are called in the matching lifecycle methods so each
		// visit is counted as one session.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
