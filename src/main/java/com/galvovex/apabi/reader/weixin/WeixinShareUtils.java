/*
 * Builds WeChat share requests for links, images, music and video from a WXShareModel and sends
 * them through a given IWXAPI, choosing the chat scene for ShareToFriend and the timeline
 * otherwise. Link, music and video requests are built and sent on the calling thread, which also
 * loads their thumbnail via getBitmap. Images are loaded on a new thread and handed as an ImageReq
 * to the main-looper handler, which makes the thumbnail and sends. getBitmap reads http or https
 * paths through InteractionUtils.downImage and anything else as a local file, and reports a
 * missing file through a toast posted on the same handler.
 */
package com.galvovex.apabi.reader.weixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.galvovex.apabi.reader.shuyuan.interaction.util.InteractionUtils;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.File;

public class WeixinShareUtils {
	
	//检测微信客户端
	public static boolean isWXAppInstalled(IWXAPI wxApi) {
		return wxApi.isWXAppInstalled();
	}
	
	final static String HTTP = "http://";
	/**
	 * Side in pixels of the square thumbnail made for image shares.
	 */
	final static int THUMB_SIZE = 150;
	/**
	 * Bound to the main looper: the page's bridge, which may first use this class, calls on a
	 * thread of the WebView's own, which has no looper.
	 */
	static Handler handler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only code 0 is handled; wechatShareImage posts it with an ImageReq whose bitmap is
			// already loaded.
			case 0:
				ImageReq imageReq = (ImageReq) msg.obj;
				WXImageObject imgObj = new WXImageObject(imageReq.getBmp());
				 
				WXMediaMessage message = new WXMediaMessage();
				message.mediaObject = imgObj;
				 
				// The full image is scaled to a 150 by 150 thumbnail first and only then recycled,
				// because scaling reads the source pixels.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(imageReq.getBmp(), THUMB_SIZE, THUMB_SIZE, true);
				imageReq.getBmp().recycle();
				message.thumbData = Util.bmpToByteArray(thumbBmp, true);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img");
				req.message = message;
				// Any type other than ShareToFriend, null included, goes to the timeline.
				req.scene = imageReq.getShareType() == ShareType.ShareToFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
				imageReq.getWxApi().sendReq(req);
				break;

			default:
				break;
			}
		}
	};
	
	
	//分享连接
	public static void wechatShareLink(IWXAPI wxApi,final WXShareModel wxShareModel,final Context context){
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = wxShareModel.getUrl();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = wxShareModel.getTitle();
		msg.description = wxShareModel.getContent();
		msg.setThumbImage(getBitmap(wxShareModel.getImageUrl(),context));
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("link");
		req.message = msg;
		req.scene = wxShareModel.getShareType() ==ShareType.ShareToFriend? SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}
	
	//分享图片
	public static void wechatShareImage(final IWXAPI wxApi,WXShareModel wxShareModel,final Context context){
		// The share type and API are fixed now; the bitmap is set only once the background load
		// returns one.
		final ImageReq imageReq = new ImageReq();
		
		imageReq.setShareType(wxShareModel.getShareType());
		imageReq.setWxApi(wxApi);
		
		final String url = wxShareModel.getImageUrl();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;
				
				try {
					// Loading runs here, off the calling thread; any exception is printed and,
					// like a null result, leaves no message posted, so nothing is shared.
					bmp = getBitmap(url,null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (bmp != null) {
					imageReq.setBmp(bmp);
					Message msg = new Message();
					msg.what = 0;
					msg.obj = imageReq;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	//分享音乐
	public static void webchatShareMusic(IWXAPI wxApi,WXShareModel wxShareModel, final Context context){
	    WXMusicObject music = new WXMusicObject();
	    
	    // A non-empty low-band URL wins and musicUrl is then left unset; an empty or null one
	    // falls back to musicUrl.
	    if (wxShareModel.getMusicDownUrl() != null && !"".equals(wxShareModel.getMusicDownUrl())) {
	    	music.musicLowBandUrl = wxShareModel.getMusicDownUrl();
		} else {
			music.musicUrl = wxShareModel.getMusicUrl();
		}
	    
	    final WXMediaMessage msg = new WXMediaMessage();
	    msg.mediaObject = music;
	    msg.title = wxShareModel.getTitle();
	    msg.description = wxShareModel.getContent();
	    
	    // The thumbnail loads on the calling thread; an empty or null image URL gives a null
	    // bitmap.
	    Bitmap thumb = getBitmap(wxShareModel.getImageUrl(), context);
	    
	    msg.thumbData = Util.bmpToByteArray(thumb, true);
	    
	    SendMessageToWX.Req req = new SendMessageToWX.Req();
	    req.transaction = buildTransaction("music");
	    req.message = msg;
	    req.scene = wxShareModel.getShareType() ==ShareType.ShareToFriend? SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
	    wxApi.sendReq(req);
	}
	
	//分享视频
	public static void wechatShareVideo(IWXAPI wxApi,WXShareModel wxShareModel, final Context context){
		WXVideoObject video = new WXVideoObject();
		// Same choice as for music: the low-band URL if non-empty, else videoUrl.
		if (wxShareModel.getVideoDownUrl() != null && !"".equals(wxShareModel.getVideoDownUrl())) {
			video.videoLowBandUrl = wxShareModel.getVideoDownUrl();
		} else {
			video.videoUrl = wxShareModel.getVideoUrl();
		}
		
		WXMediaMessage msg = new WXMediaMessage(video);
		msg.title = wxShareModel.getTitle();
		msg.description = wxShareModel.getContent();
		
		Bitmap thumb = getBitmap(wxShareModel.getImageUrl(), context);
	    
	    msg.thumbData = Util.bmpToByteArray(thumb, true);
	    
	    SendMessageToWX.Req req = new SendMessageToWX.Req();
	    req.transaction = buildTransaction("video");
	    req.message = msg;
	    req.scene = wxShareModel.getShareType() ==ShareType.ShareToFriend? SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
	    wxApi.sendReq(req);
	}
	
	@Deprecated
	public static void wechatShareAppdata(IWXAPI wxApi,WXShareModel wxShareModel, final Context context){
	}
	
	/**
	 * Tags the request with the type plus the current millisecond count, e.g. "link" followed by
	 * those digits, or the digits alone for a null type.
	 */
	private static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	/**
	 * Returns null for a null or empty path, or when a local file does not exist; the toast for a
	 * missing file reads a string from the context, so that case needs a non-null context.
	 */
	static Bitmap getBitmap(String path,Context context) {
		Bitmap bitmap = null;
		
		if (path != null && !"".equals(path)) {
			if (path.startsWith(HTTP) || path.startsWith("https://")) {
				bitmap = InteractionUtils.downImage(path);
			}else{
				File file = new File(path);
				if (!file.exists()) {
					String tip = context.getString(R.string.send_img_file_not_exist);
					makeToast(context, tip+" path = "+path);
				}else{
					bitmap = BitmapFactory.decodeFile(path);
				}
			}
		}
		
		return bitmap;
	}
	
	static void makeToast(final Context context,final String tip) {
		// Shown on the main thread: the page's bridge calls on a thread that has no looper.
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, tip, Toast.LENGTH_LONG).show();
			}
		});
	}
}
