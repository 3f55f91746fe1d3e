/*
 * Pages a fixed list of prebuilt views in a ViewPager, each showing one image read from a local
 * file or fetched over HTTP. instantiateItem adds the view, shows a progress dialog the first time
 * a position appears, and starts a thread that calls getURLimage. That thread posts the bitmap to
 * a main-thread Handler, which sizes the ImageView to the screen width and closes the dialog.
 * Bitmaps are cached by position in imagesArray and recycled when a page is destroyed. views,
 * imgUrls, progressBar and isLoads all share the same position index.
 */
package com.galvovex.apabi.reader.shuyuan.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvovex.apabi.domain.ShuyuanConfig;
import com.galvovex.apabi.reader.shuyuan.interaction.tasks.util.ImageCompressUtil;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.ReaderLog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class PictureViewPagerAdapter extends PagerAdapter{
	private List<View> views;
	private Activity rootActivity;
	private List<String> imgUrls;
	HandlerThread ht = null;
	/**
	 * Holds one cached bitmap per page position; an entry may be null or recycled.
	 */
	private SparseArray<Bitmap> imagesArray;
	private ProgressDialog[] progressBar;
	/**
	 * Set once the first result for a position has been handled, so later visits show no new
	 * progress dialog.
	 */
	private boolean[] isLoads;
	//用于显示图片
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Bitmap bmp = (Bitmap)msg.obj;
				int index = msg.arg1;
				ImageView img = (ImageView) views.get(index).findViewById(R.id.shuyuan_picture);
				DisplayMetrics metrics = new DisplayMetrics();
				rootActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// The image keeps its aspect ratio at screen width. Example: a 540×720 bitmap on a
				// 1080-pixel-wide screen gives 1080/540 = 2.0 and a height of 2.0 × 720 = 1440.
				float scale = (float)metrics.widthPixels/bmp.getWidth();
				int height = (int)((float)metrics.widthPixels/bmp.getWidth() * bmp.getHeight());
				img.setLayoutParams(new RelativeLayout.LayoutParams(metrics.widthPixels, height));
				img.setImageBitmap(bmp);
				break;
			default:
				break;
			}
			// Runs for success (what 0) and failure (what 1) alike, so the dialog closes even when
			// no image arrives.
			if(!isLoads[msg.arg1] && progressBar[msg.arg1].isShowing()){
				progressBar[msg.arg1].dismiss();
				isLoads[msg.arg1] = true;
			}
		}
	};
	public PictureViewPagerAdapter(List<View> views,Activity rootActivity,List<String> imgUrls){
		this.views = views;
		this.rootActivity = rootActivity;
		this.imgUrls = imgUrls;
		this.imagesArray = new SparseArray<Bitmap>();
		progressBar = new ProgressDialog[views.size()];
		isLoads = new boolean[views.size()];
		for (int i = 0; i < isLoads.length; i++) {
			isLoads[i] = false;
		}
	}
	//释放view与bitmap
	@Override
	public void destroyItem(View arg0, int arg1, Object arg2) {
		// The ImageView is cleared before recycling so it never draws a recycled bitmap. The
		// recycled entry stays in imagesArray, and getURLimage treats it as missing and reloads
		// it.
		ImageView img = (ImageView) views.get(arg1).findViewById(R.id.shuyuan_picture);
		img.setImageBitmap(null);
		if ((imagesArray.get(arg1) != null) && !imagesArray.get(arg1).isRecycled())
			imagesArray.get(arg1).recycle();	
		((ViewPager) arg0).removeView(views.get(arg1));
	}
	
	public void releaseBitmaps(){
		try {
			if(imagesArray != null){
				for (int i = 0; i < imagesArray.size(); i++) {
					if ((imagesArray.get(i) != null) && !imagesArray.get(i).isRecycled())
						imagesArray.get(i).recycle();	
				}
			}
		} catch (Exception e) {
			Log.e("PcitureViewAdapter,异常:", e.getMessage());
		}
	}
	@Override
	public Object instantiateItem(View view, final int position) {
		((ViewPager) view).addView(views.get(position),0);
		final String url = imgUrls.get(position);
		final int index = position;
		// The load thread starts on every visit, but getURLimage returns the cached bitmap while
		// it is still valid.
		if(!isLoads[position]){
			progressBar[position] = new ProgressDialog(rootActivity,R.style.MyDialog);
			progressBar[position].setMessage("加载中...");
			progressBar[position].show();
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {         
				Bitmap bmp = getURLimage(url,index); 
				ReaderLog.e("PictureViewPagerAdapter", "run bmp==null:" + (bmp == null));
				if(bmp != null){
					Message msg = new Message();
					msg.what=0;
					msg.obj=bmp;
					msg.arg1 = index;
					handler.sendMessage(msg); 
				}else{
					// A null result is sent as what 1, so the handler closes the dialog without
					// touching the image.
					handler.sendMessage(handler.obtainMessage(1, index, 0));
				}
			}
		}).start();
		return views.get(position);
	}
	@Override
	public int getCount() {
		return views!= null?views.size() :0;
	}
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}
	
	public Bitmap getURLimage(String url,int position) {  

		// The image is reloaded only when the cached entry is absent or recycled.
		Bitmap bmp = imagesArray.get(position, null);  
		if (bmp == null || imagesArray.get(position) == null || imagesArray.get(position).isRecycled()) { 
			try {   
				// After the prefix is stripped, the rest is a local file path, decoded with
				// inSampleSize 2: half the width and height, a quarter of the pixels. Any other
				// URL is fetched over HTTP with a 6-second connect timeout. Any exception leaves
				// bmp null.
				if(url.startsWith(ShuyuanConfig.SHUYUAN_URI_PREFIX)){
					url = url.substring(ShuyuanConfig.SHUYUAN_URI_PREFIX.length());
					File file = new File(url);
					if(file.exists()){
						BitmapFactory.Options options = new BitmapFactory.Options();  
						options.inSampleSize = 2;  
						options.inTempStorage = new byte[5 * 1024];
						bmp = BitmapFactory.decodeFile(url, options);  
					}else{
						ReaderLog.e("PictureViewPager","ulr:"+url+", is not exist");
					}
				}else{
					// Gets an InputStream containing the image from the Web.  
					URL myurl = new URL(url);  
					HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();  
					conn.setConnectTimeout(6000);   
					conn.setDoInput(true);  
					conn.setUseCaches(true);
					conn.connect();   

					InputStream is = conn.getInputStream();   
					bmp = BitmapFactory.decodeStream(is);   
					is.close();   
					conn.disconnect(); 
				}
			} catch (Exception e) {  
				e.printStackTrace();  
			} 

			Bitmap newBitMap = null;

			if (bmp != null) {
				// Size is row bytes times rows. Example: a 1000×800 ARGB_8888 bitmap is 4000 × 800
				// = 3,200,000 bytes, above 409,600, so it goes through compressByQuality. The
				// original is recycled only when a new bitmap comes back.
				int size = bmp.getRowBytes() * bmp.getHeight();  
				if (size > 400 * 1024) {  
					newBitMap = ImageCompressUtil.compressByQuality(bmp, 400L); 
				} 
			}

			if (newBitMap != null) {   
				bmp.recycle();
				imagesArray.put(position, newBitMap);  
			} else {  
				// A null bmp is stored too, so the caller receives null and the next visit tries
				// again.
				imagesArray.put(position, bmp);  
			}  
		}
		return imagesArray.get(position);    

	}
	
}
