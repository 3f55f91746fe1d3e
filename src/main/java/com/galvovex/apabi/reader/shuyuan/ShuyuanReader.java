/*
 * Hosts a full-screen WebView for the store pages and connects it to native code through a
 * JavaScript bridge. onCreate starts an update check and, on the first launch only, background
 * setup of the shared ReaderDataEntry singleton. It then warns if there is no network, configures
 * the WebView, and loads either the search page or the main page. Lifecycle callbacks forward
 * stop, destroy and restart events to JsInteraction, and onActivityResult returns camera, gallery
 * and cropping results to the page as paths starting with SHUYUAN_URI_PREFIX.
 */
package com.galvovex.apabi.reader.shuyuan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galvovex.apabi.domain.ShuyuanConfig;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.readershelf.ReaderShelf;
import com.galvovex.apabi.reader.shuyuan.interaction.JsInteraction;
import com.galvovex.apabi.reader.shuyuan.interaction.util.InteractionUtils;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.reusable.BackgroundTask;
import com.galvovex.apabi.reader.view.reusable.OnBackGroundTask;
import com.galvovex.apabi.reader.view.reusable.OnConfirmDialog;
import com.galvovex.apabi.reader.view.reusable.SimpleConfirmationDialog;
import com.galvovex.apabi.util.BookUtils;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.WirelessNetworkChecker;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShuyuanReader extends Activity implements OnConfirmDialog{
	
	/**
	 * Page scripts reach the bridge under this name as a property of window.
	 */
	private final String JSOBJ_INTERACTION = "jsInteraction";
	private WebView webview = null;
	private final String TAG = "ShuyuanReader";
	private ReaderDataEntry readerDataEntry;
	private JsInteraction jsInteraction;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//初始化友盟自动更新
		umengUpdateSettings();
		//执行更新检查
		UmengUpdateTask task = new UmengUpdateTask();
		task.execute();
		
		
		// 初始化全局单例ReaderDataEntry
		boolean isInstCreated = ReaderDataEntry.isInstanceCreated();
		
		readerDataEntry = ReaderDataEntry.getInstance();
		
		if (!isInstCreated) {
			initializeAsyncly();
		}
		// Runs on every create, unlike the background setup, which runs once.
		readerDataEntry.ensureDatabaseOpen(this);
		this.webview = new WebView(this);
		setContentView(this.webview);

		// Registered with AppManager, whose AppExit is what onRestart calls when the network is
		// gone.
		AppManager.getAppManager().addActivity(this);
		
		//如果初始化时发现无网络，则提醒用户在设置里打开网络
		if(!WirelessNetworkChecker.checkNetworkEnable(this) ){
			final ShuyuanReader reader = this;
			// OK opens ReaderShelf, quit finishes this activity, and the back key rechecks the
			// network and finishes if it is still off. In this branch the page is never loaded,
			// because the same check guards loadUrl below.
			new SimpleConfirmationDialog(this, R.string.notwireless_prompt_exit, new OnConfirmDialog() {
				
				@Override
				public void onConfirmQuit() {
					reader.finish();
				}
				
				@Override
				public void onConfirmOK() {
					Intent intent = new Intent();
					intent.setClass(reader, ReaderShelf.class);
					reader.startActivity(intent);
				}

				@Override
				public void OnKeyDown(int keyCode, KeyEvent event) {
					//按返回键后，再判断一次是否打开了设置
					if(!WirelessNetworkChecker.checkNetworkEnable(reader) ){
						reader.finish();
					}
				}
			});
		}

		WebSettings settings = this.webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		
		this.webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links with no host, or with the same host as the main store page, stay in this
				// WebView. Any other host goes to an external app through ACTION_VIEW; if no app
				// handles it, only a warning is logged. True is returned in both cases, so the
				// WebView never navigates by itself.
				String host = Uri.parse(url).getHost();
				// Store pages and the unpacked local web pages (no host) load here, with the bridge.
				if (host == null || host.length() == 0
						|| host.equalsIgnoreCase(Uri.parse(ShuyuanConfig.XUEZHI_KETANG_MAIN).getHost())) {
					view.loadUrl(url);
					return true;
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "No activity for URL: " + url);
				}
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(TAG, "Finished loading URL: " + url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
		});
		this.webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		

		this.webview.setWebChromeClient(new WebChromeClient());

		// The bridge must exist before the first loadUrl, so the page sees it on its first load.
		// onKeyDown and the lifecycle methods also assume this field is set.
		this.jsInteraction = new JsInteraction(this, this.webview, this);
		this.webview.addJavascriptInterface(jsInteraction, JSOBJ_INTERACTION);
		//如果可以连上网络
		if(WirelessNetworkChecker.checkNetworkEnable(this) ){
			this.webview.loadUrl(getUrl());
		}
		
	}
	
	
	/**
	 * This capitalised OnKeyDown belongs to OnConfirmDialog and is separate from
	 * Activity.onKeyDown below; the activity ignores it.
	 */
	@Override
	public void OnKeyDown(int keyCode, KeyEvent event) {
		
	}

	//在webview中响应返回页面按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 
        // Back is always consumed and handed to the page through jsGoBack, so the back key never
        // finishes the activity here.
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	jsInteraction.jsGoBack();
            return true; 
            
        } 
        return super.onKeyDown(keyCode, event); 
	}	
	

	//入口网页
	private String getUrl(){
	
		//接收传过来的搜索关键字
		Bundle bundle = this.getIntent().getExtras();
		// Example: a "kw" extra of "a b" is encoded as "a+b" and placed into the
		// XUEZHI_KETANG_SEARCH format. A missing or empty kw, or an encoding failure, falls back
		// to the main page.
		if (bundle != null){
			String kw = bundle.getString("kw");
			if(kw != null && !"".equals(kw)){
				try {
					return String.format(ShuyuanConfig.XUEZHI_KETANG_SEARCH, URLEncoder.encode(kw, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return ShuyuanConfig.XUEZHI_KETANG_MAIN;
	}
	
	
	@Override
	protected void onStart() {
		Log.e(TAG, "onStart()--->");
		super.onStart();
	}


	@Override
	public void onConfirmQuit() {
		
	}
	/**
	 * JsInteraction was given this activity as its OnConfirmDialog, so a confirmation raised
	 * through the bridge finishes the activity here.
	 */
	@Override
	public void onConfirmOK() {
		this.finish();
	}

	@Override
	protected void onStop() {
		// Tells the page each time the activity stops; onRestart later sends the page back to the
		// platform page.
		jsInteraction.javaStopNotify();
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		// The page is notified first, then the reader resources held by the singleton are
		// released.
		jsInteraction.exitNotify();
		
		//释放ReaderDataEntry中的阅读器资源
		if (readerDataEntry != null)
		{
			readerDataEntry.unInitReader();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Loads the native library, then sets the device id, base resources, the CEBX kit and the
	 * reader, skipping steps already done. It returns -1 when initReader fails or the reader still
	 * reports itself uninitialised, and 0 otherwise. onPostExecute ignores the result, so nothing
	 * reacts to a failure.
	 */
	private void initializeAsyncly() {
		BackgroundTask initTask = new BackgroundTask();
		OnBackGroundTask ibt = new OnBackGroundTask() {
			@Override
			public Integer onBackgroundRunning() {
				readerDataEntry.loadLibrary();

				Context context = ShuyuanReader.this;
				readerDataEntry.setDeviceIdIfNotSet(context);

				readerDataEntry.initReaderBaseResources(context, false);
				
				if (!readerDataEntry.isCEBXKitInitialized()) {
					readerDataEntry.initCEBXKitWrapper(context);
				}
				BookUtils.ScanningParam param = new BookUtils.ScanningParam();
				
				//初始化原生图书库
				if (!readerDataEntry.isReaderInitialized()) {
					if (!readerDataEntry.initReader(context, param))
						return -1;
				}
				if (!readerDataEntry.isReaderInitialized()) {
					ReaderLog.e(TAG, "program error.");
					return -1;
				}
				return 0;
			}

			@Override
			public void onPostExecute(Integer result) {
				
			}
		};
		initTask.init(this, null, ibt);
		initTask.execute();
	}
	
	@Override
	protected void onRestart() {
		Log.e(TAG, "onRestart--->");
		super.onRestart();
		// Coming back from another activity rechecks the network: without it the whole app exits,
		// otherwise the page is sent to the platform page.
		if(!WirelessNetworkChecker.checkNetworkEnable(this) ){
			AppManager.getAppManager().AppExit(this);
		}else{
			jsInteraction.jsGotoPlatform();
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled results get no callback, so the page is not told about them.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case ShuyuanConfig.SHUYUAN_CAMERA_TAKE:
				//拍照
				jsInteraction.scanPhoto2SysGallery();
				jsInteraction.jsPhotographOk();
				break;
				
			case ShuyuanConfig.SHUYUAN_CAMERA_SELECT:
				// 相册
				ContentResolver resolver = getContentResolver();
				Uri imgUri = data.getData();
				Cursor cursor = resolver.query(imgUri, null, null, null, null);
				cursor.moveToFirst();
				// The MediaStore DATA column holds the file path; if the provider lacks it, column
				// 1 is read instead. The added prefix is the one getURLimage in the adapter strips
				// to load a local file.
				int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				String imgPath = cursor.getString(dataColumn >= 0 ? dataColumn : 1);
				imgPath = ShuyuanConfig.SHUYUAN_URI_PREFIX + imgPath;
				jsInteraction.jsPickPhoto(imgPath);
				
				break;
				
			case ShuyuanConfig.SHUYUAN_IMAGE_CROPPING:
				// 图片裁剪
				String path = "";
				if(data != null) {
			        Bundle extras = data.getExtras();
			        if(extras != null) {
			        	Bitmap photo = extras.getParcelable("data");
			        	path = InteractionUtils.saveBitmap(photo);
			        }
				}
				path = ShuyuanConfig.SHUYUAN_URI_PREFIX + path;
				jsInteraction.jsImageCroppingNotice(path);
				
				break;
			}
		}
	}
	
	/**
	 * Runs before UmengUpdateTask. The automatic popup is off, so the listener shows the update
	 * dialog itself, only for status 0; other statuses are ignored. Download results show a toast,
	 * and checks run on any network.
	 */
	private void umengUpdateSettings(){
		// 关闭自动更新弹出窗口
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
		
			@Override
			public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
				switch (updateStatus) {
					case 0: // 有更新
						UmengUpdateAgent.showUpdateDialog(ShuyuanReader.this, updateInfo);
						break;
				}
			}
		});
		
		// 设置下载监听器
		UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {

			@Override
			public void OnDownloadEnd(int result) {
				switch (result) {
					case 0:
						Toast.makeText(ShuyuanReader.this, "下载失败", Toast.LENGTH_SHORT).show();
						break;
					case 1:
						Toast.makeText(ShuyuanReader.this, "下载成功", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});
		
		// 非Wifi网络下也检查更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);
	}
	
	
	/**
	 * Calls UmengUpdateAgent.update off the main thread; the listeners set in umengUpdateSettings
	 * handle the result.
	 */
	private class UmengUpdateTask extends AsyncTask<String,Void,Integer>{
		
		@Override
		protected Integer doInBackground(String... params) {
			UmengUpdateAgent.update(ShuyuanReader.this);
			return 0;
		}
		
	}

	
}
