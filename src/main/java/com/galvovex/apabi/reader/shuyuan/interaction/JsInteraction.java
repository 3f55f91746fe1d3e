/*
 * Bridges a WebView page and the native reader. Page script calls the java* methods to do native
 * work such as opening or downloading books, storing keys, camera, gallery, cropping, upload,
 * dialogs and sharing. The js* methods send results back by loading "javascript:" URLs into the
 * same WebView. Download progress goes through the shared jsNotificationReceiver queue: producers
 * add JsNotification items, the NotifyTask thread drains them while delivery is on, and handler
 * passes each one to jsUpdateProgress on the thread that built this object. Dialog clicks take a
 * similar route through handler2 to jsOnDialogClickResult.
 */
package com.galvovex.apabi.reader.shuyuan.interaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.galvovex.apabi.domain.ShuyuanConfig;
import com.galvovex.apabi.download.DownloadCenter;
import com.galvovex.apabi.download.DownloadTask;
import com.galvovex.apabi.download.ShuyuanDownloadTask;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.readershelf.ReaderShelf;
import com.galvovex.apabi.reader.shuyuan.interaction.tasks.XuezhiUploadASyncTask;
import com.galvovex.apabi.reader.shuyuan.interaction.tasks.util.ImageCompressUtil;
import com.galvovex.apabi.reader.shuyuan.interaction.util.InteractionUtils;
import com.galvovex.apabi.reader.shuyuan.onlineshop.ShuyuanCfxGetter;
import com.galvovex.apabi.reader.shuyuan.PictureViewPager;
import com.galvovex.apabi.reader.shuyuan.webupgrade.WebUpgrade;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.apabiid.AccountAssistant;
import com.galvovex.apabi.reader.view.reusable.OnConfirmDialog;
import com.galvovex.apabi.reader.view.reusable.SimpleConfirmationDialog;
import com.galvovex.apabi.reader.weixin.ShareType;
import com.galvovex.apabi.reader.weixin.WXShareModel;
import com.galvovex.apabi.reader.weixin.WXUtils;
import com.galvovex.apabi.reader.weixin.WeixinShareUtils;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.StringUtil;
import com.galvovex.apabi.util.WirelessNetworkChecker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JsInteraction {
    /**
     * Numbers returned by javaGetBookState; the page compares its result against these values.
     */
    public static final int BOOK_STATE_NOTDOWNLOADED = 0;
    public static final int BOOK_STATE_DOWNLOADING = 1;
    public static final int BOOK_STATE_DOWNLOADED = 2;

    /**
     * Type codes accepted by javaShowMessage; any other value shows nothing.
     */
    private static final int SHOW_MESSAGE_TOAST = 0;
    private static final int SHOW_MESSAGE_DIALOG = 1;
    /**
     * Values sent to the page through jsOnDialogClickResult, for the positive and the negative
     * dialog button.
     */
    private static final int RESULT_POSITIVE = 0;
    private static final int RESULT_NAGATIVE = 1;

    /**
     * Bundle keys for the progress messages that NotifyTask posts to handler.
     */
    public static final String KEY_DOWNLAOD_BOOKID = "MetaID";
    public static final String KEY_DOWNLOAD_PROGERSS = "Progress";
    public static final String KEY_UPGRADE_MESSAGE = "Message";
    public static final String KEY_UPGRADE_STATE = "State";
    /**
     * Bundle key under which the dialog buttons pass their result code to handler2.
     */
    public static final String KEY_DIALOG_RESULT = "DialogResult";

    /**
     * Element and attribute read by parseVersionXml; for example <Version value="12"/> yields 12.
     */
    private static final String TAG_VERSION = "Version";
    private static final String TAG_VALUE = "value";

    private WebView webView;

    /**
     * Created and started once per instance in the constructor; javaStartNotify and javaStopNotify
     * switch its delivery on and off.
     */
    public NotifyTask notifyTask;

    /**
     * Both handlers are built with no Looper argument, so they deliver on the thread that ran the
     * constructor.
     */
    private Handler handler;
    private Handler handler2;
    private Context context;

    /**
     * Set by javaCallCamera and read by jsPhotographOk and scanPhoto2SysGallery; it stays null
     * until the camera has been called once.
     */
    private String mCurrentCameraUrl;
    private ProgressDialog progressBar;
    /**
     * Starting at -1000 makes the first javaOpenBook call always pass its 1000 ms check, because
     * any current time minus -1000 is above 1000.
     */
    private long mLastTime = -1000L;
    private long mCurTime = 0L;
    private OnConfirmDialog promptExit;

    /**
     * The context must be an Activity, since several methods cast it. The constructor must run on
     * a thread with a Looper, because it creates Handlers.
     */
    public JsInteraction(Context context, WebView webView, OnConfirmDialog promptExit) {
        this.context = context;
        this.promptExit = promptExit;
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle b = msg.getData();
                int progresss = b.getInt(KEY_DOWNLOAD_PROGERSS);
                String id = b.getString(KEY_DOWNLAOD_BOOKID);
                jsUpdateProgress(progresss, id);
            }
        };
        this.webView = webView;

        // The field has no initializer, so this test always passes here and each instance starts
        // exactly one notify thread. That thread waits until javaStartNotify enables it.
        if (notifyTask == null) {
            notifyTask = new NotifyTask();
            // it waits for notifications as long as the store lives, so it gets a thread of its own
            // (not one of the AsyncTask pool: its threads are bounded, and store pages would use them all up)
            notifyTask.executeOnExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                    new Thread(command, "NotifyTask").start();
                }
            });
        }

        // Button listeners post here instead of calling the page directly, so the page callback
        // runs on the constructing thread.
        this.handler2 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int type = msg.getData().getInt(KEY_DIALOG_RESULT);
                jsOnDialogClickResult(type);
            }
        };

        // Each new instance calls init on the process-wide ImageLoader singleton again with the
        // same settings.
        initImageLoader();

        WXUtils.setJsInteraction(this);
    }

    /**
     * These four helpers delegate to the jsNotificationReceiver singleton, so the queue and its
     * add flag are shared with every other instance and with any producer that calls
     * addNotification.
     */
    private void setCanAddNotify(boolean result) {
        jsNotificationReceiver.getInstance().setCanAddNotify(result);
    }

    public void addNotification(JsNotification jsnotification) {
        jsNotificationReceiver.getInstance().addNotification(jsnotification);
    }

    private JsNotification getNotification() {
        return jsNotificationReceiver.getInstance().getNotification();
    }

    private boolean removeAllNotification() {
        return jsNotificationReceiver.getInstance().removeAllNotification();
    }

    /**
     * 转义字符串，使其可安全放入单引号包围的 javascript 字符串中
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes must be doubled first; otherwise the backslashes added before quotes would
        // be doubled as well. For example, a'b\c becomes a\'b\\c. A null input returns null, which
        // string concatenation then writes as the text null.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * js调用
     * 更新书的下载状态
     */
    public void jsUpdateProgress(int progress, String id) {
        // The id is passed through StringUtil.correctMetaId but not through escapeJs before it
        // goes into the script.
        Log.e("jsUpdateProgress--->", "metaID = " + StringUtil.correctMetaId(id) + " , progress = " + progress);
        webView.loadUrl("javascript:jsUpdateProgress('" + progress + "', '" + StringUtil.correctMetaId(id) + "')");
    }

    /**
     * 测试问题
     * @param progress
     * @param metaID
     */
    public void javaDebug(String progress, String metaID){
        Log.e("javaDebug--->", "var1 : " + progress + ", var2: " + metaID);
    }

    /**
     * java调用
     * 客户端通知js开始 update Progress，通过JS做通知，并开启任务
     */
    public void javaStartNotify() {
        Log.e("java被调", "javaStartNotify");
        // The queue is cleared before adding is enabled and the thread is woken, so progress
        // queued while delivery was off is never replayed.
        removeAllNotification();
        setCanAddNotify(true);
        if (null != notifyTask) {
            Log.e("java被调", "startNotify");
            notifyTask.startNotify();
        } else {
            Log.e("java被调", "notifyTask 是空");
        }
    }

    /**
     * java调用
     * 客户端通知js结束 update Progress，通过JS做通知，并停止任务
     */
    public void javaStopNotify() {
        Log.e("java被调", "javaStopNotify");
        if (null != notifyTask) {
            Log.e("java被调", "javaStopNotify");
            // stopNotify only clears the flag. The thread finishes the item it is handling and
            // then blocks on its next check, and adding is disabled afterwards.
            notifyTask.stopNotify();
        }
        setCanAddNotify(false);
    }

    /**
     * 退出更新进度
     */
    public void exitNotify() {
        // Turns delivery on, which also clears the queue, and then queues an exit marker.
        // NotifyTask leaves its loop when it reaches the marker, and its thread ends.
        JsInteraction.this.javaStartNotify();
        JsNotification Notification = new JsNotification(true);
        JsInteraction.this.addNotification(Notification);
    }

    public void javaSetKey(String key, String value) {
        Log.e("javaSetKey--->", "key = " + key + ", value = " + value);
        // Keys and values are stored as strings in the shared Shuyuan store; javaGetKey reads them
        // back from the same store.
        ReaderDataEntry.getInstance().getShuyuanStoreUtil().putString(key, value);
    }

    public String javaGetKey(String key) {
        String value = ReaderDataEntry.getInstance().getShuyuanStoreUtil().getString(key);
        Log.e("javaGetKey--->", "key = " + key + ", value = " + value);
        return value;
    }

    /**
     * 跳转到书架
     */
    public void javaGotoBookShelf() {
        Intent intent = new Intent();
        intent.setClass(context, ReaderShelf.class);
        context.startActivity(intent);
    }

    /**
     * 获得书的状态metaid
     */

    public int javaGetBookState(String metaid) {
        // A running download takes priority: a book that is downloading reports 1 even if its file
        // exists. A file that exists but has expired reports 0, the same as a book that was never
        // downloaded.
        int result = 0;
        if (isBookDownloading(metaid)) {  //下载中
            result = BOOK_STATE_DOWNLOADING;
            Log.e("javaGetBookState--->", "metaID = " + metaid + ", BOOK_STATE_DOWNLOADING");
        } else if (isBookExist(metaid) && !isBookOverTime(metaid)) {  //看过，是否过期了
            result = BOOK_STATE_DOWNLOADED;
            Log.e("javaGetBookState--->", "metaID = " + metaid + ", BOOK_STATE_DOWNLOADED");
        } else {  //没下载过
            result = BOOK_STATE_NOTDOWNLOADED;
            Log.e("javaGetBookState--->", "metaID = " + metaid + ", BOOK_STATE_NOTDOWNLOADED");
        }
        return result;
    }

    private boolean isBookDownloading(String metaid) {
        boolean result = false;
        // Looks up the task by metaid in the APABI task list of the shared DownloadCenter.
        DownloadTask downloadTask = ReaderDataEntry.getInstance().getDownloadCenter()
                .getDownloadTask(DownloadCenter.DWONLOADTASK_APABI, metaid);
        if (downloadTask != null)
            Log.e("isBookDownloading--->", "metaID = " + metaid +
                    ", DownloadID = " + downloadTask.getDownloadID());
        // A book counts as downloading only when a task exists and its progress is below 100 and
        // not -1. A missing task, -1, or any value of 100 or more all give false.
        if (downloadTask == null) {
            Log.e("isBookDownloading--->", "task is null !!!" + "metaID = " + metaid);
        } else if (downloadTask.getProgress() == -1) {
            Log.e("isBookDownloading--->", "Progress is -1  " + "metaID = " + metaid);
        } else if (downloadTask.getProgress() < 100) {
            Log.e("isBookDownloading--->", "Progress is < 100  " + "metaID = " + metaid);
            result = true;
        } else {
            Log.e("isBookDownloading--->", "Progress is  " + downloadTask.getProgress() + "metaID = " + metaid);
        }
        return result;
    }

    private boolean isBookExist(String metaId) {
        String filePath = getContentFilePath(metaId);
        boolean exist = FileUtil.isFileExist(filePath);
        return exist;
    }

    private boolean isBookOverTime(String id) {
        String filePath = getContentFilePath(id);
        // The database is opened before getTimeLeft, which reads the remaining time for the
        // content file.
        ReaderDataEntry.getInstance().ensureDatabaseOpen(context);
        final int status = ReaderDataEntry.getInstance().getTimeLeft(filePath);
        // A book counts as expired for any negative status or for either of the two JusCenter time
        // codes; every other status counts as valid.
        if (status < 0 || status == JusCenter.ERROR_REMAINTIME_OUT || status == JusCenter.ERROR_REMAINTIME_NOVOUCHER) {
            return true;
        } else {
            return false;
        }
    }

    private String getContentFilePath(String metaID) {
        String filePath = FileUtil.getContentPathByMetaID(metaID);
        return filePath;
    }

    /*
     * 判断网络是否存在
     */
    public boolean javaIsNetworkExist() {
        return WirelessNetworkChecker.checkNetworkEnable(context);
    }

    /**
     * 通过MetaID打开书
     * **/
    public void openBook(String MetaID) {
        // Opens the reader only when the file exists and the path is not empty; otherwise the call
        // does nothing. Request code 1 sends the result to the hosting Activity's
        // onActivityResult.
        Log.e("JsInteraction", "openBook");
        String contentFilePath = getContentFilePath(MetaID);
        boolean exist = FileUtil.isFileExist(contentFilePath);
        if (exist && contentFilePath.length() > 0){
            Bundle bundle = new Bundle();
            bundle.putString("FilePath", contentFilePath);
            Intent urIntent = new Intent(context, ReadingViewAtv.class);
            urIntent.putExtras(bundle);
            ((Activity)context).startActivityForResult(urIntent, 1);
        }
    }

    /**
     * 通过MetaID打开书
     * **/
    public void javaOpenBook(String MetaID) {
        Log.e("JsInteraction", "javaOpenBook");
        // Repeated taps are dropped. If the last accepted call was at 5000 ms, a call at 5800 is
        // ignored and a call at 6200 opens the book and becomes the new reference. mLastTime moves
        // only when a call is accepted.
        mCurTime = System.currentTimeMillis();
        if(mCurTime - mLastTime > 1000){
            openBook(MetaID);
            mLastTime = mCurTime;
        }
    }

    /**
     * 下载图书
     **/
    public void javaDownloadBook(String metaUrl, String MetaID) {
        // A second request for a book that is still downloading returns at once, so the same book
        // is never queued twice.
        int flag = javaGetBookState(MetaID);
        //正在下载
        if (BOOK_STATE_DOWNLOADING == flag) {
            return;
        }
        ShuyuanDownloadTask downloadTask = new ShuyuanDownloadTask();
        ShuayuanDownloadRecever receiver = new ShuayuanDownloadRecever(this, context);
        // The task is initialized and started only when the DownloadCenter accepts it; if it is
        // rejected, nothing is reported to the page.
        boolean re = ReaderDataEntry.getInstance().getDownloadCenter().addDownloadTask(downloadTask);
        if (re) {
            ShuyuanCfxGetter shuyuanGetter = new ShuyuanCfxGetter(metaUrl, MetaID);
            AccountAssistant assistant = ReaderDataEntry.getInstance().getShuyuanAccountAssistant();
            String org = assistant.getOrganization();
            String ssoid = assistant.getShuyuanUserId();
            // The receiver holds this instance and the context. The organization and user id come
            // from the Shuyuan account assistant.
            downloadTask.init(shuyuanGetter, receiver, context, MetaID, org, ssoid);
            downloadTask.execute();
        }
        return;
    }

    /**
     * java调用
     * @param organization  所属组织
     * @param version 当前版本
     * @param isBackground是否是后台  true ,表示后台，用来检测更新
     */
    public void javaCheckUpgradeWeb(String organization, int version, boolean isBackground) {
        // With no network, WebUpgrade is not created and the page gets no state callback.
        if (javaIsNetworkExist()) {
            WebUpgrade webUpgrade = new WebUpgrade(this);
            webUpgrade.upgadeWeb(organization, version, isBackground);
        }
        return;
    }

    /**
     * js调用
     */
    public void jsNotifyUpgradeWebState(int state, String msg) {
        // Only the message is escaped; the state is a number.
        webView.loadUrl("javascript:jsNotifyUpgradeWebState('" + state + "', '" + escapeJs(msg) + "')");
    }

    public void javaExitReader(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is created on the UI thread, and the OnConfirmDialog passed to the
                // constructor handles the user's confirmation.
                new SimpleConfirmationDialog(context, R.string.prompt_exit, promptExit);
            }
        });
    }

    /**
     * The page calls the bridge on the WebView's own thread; toasts and dialogs are made on the UI
     * thread.
     */
    private void runOnUiThread(Runnable action) {
        ((Activity) context).runOnUiThread(action);
    }

    public void jsGoBack(){
        // Asks the page to handle Back itself; javaGoBackDefault is the native fallback that steps
        // back through the WebView history.
        webView.loadUrl("javascript:jsGoBack()");
    }

    public void javaGoBackDefault(){
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void jsGotoPlatform(){
        webView.loadUrl("javascript:jsGotoPlatform()");
    }

    /** 判断文件是否存在
     * @param filePath 文件路径
     * @return
     */
    public boolean javaIsFileExist(String filePath){
        // The path is joined to the web resource root as given, with one separator between them.
        String root = getWebRootPath();
        return FileUtil.isFileExist(root + File.separator + filePath);
    }

    public int javaGetWebVersion(String versionFilePath){
        // Returns 0 when the path is null, the file is missing or unreadable, or no Version value
        // is found.
        int result = 0;
        if(versionFilePath != null){
            String fullPath = getWebRootPath() + File.separator + versionFilePath;
            if(FileUtil.isFileExist(fullPath)){
                byte[] data = FileUtil.readFile(fullPath);
                if(data != null){
                    Integer version = parseVersionXml(data);
                    if(version != null)
                        result = version.intValue();
                }
            }
        }
        return result;
    }

    private String getWebRootPath(){
        return ReaderDataEntry.getInstance().getApabiReaderWebResourceRoot();
    }

    private Integer parseVersionXml(byte[] data){
        // The bytes are decoded with the platform default charset before parsing.
        String versionStr = new String(data);
        Integer version = null;
        StringReader reader = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            reader = new StringReader(versionStr);
            parser.setInput(reader);
            int eventType = parser.getEventType();
            // The parser walks every event to the end of the document, so if several Version tags
            // carry a value, the last one wins.
            while(eventType != XmlPullParser.END_DOCUMENT){
                String name = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (TAG_VERSION.equalsIgnoreCase(name)) {
                        String value = parser.getAttributeValue(null, TAG_VALUE);
                        if (value != null) {
                            version = Integer.parseInt(value);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:

                    break;
                default:
                    break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 显示信息，可用主要显示出错信息
     * @param type 显示方式 ：{@link SHOW_MESSAGE_TOAST , SHOW_MESSAGE_DIALOG   ......}
     * @param message 信息内容
     */
    public void javaShowMessage(int type, String title, String message){
        switch (type) {
        case SHOW_MESSAGE_TOAST:
            // Only the toast path replaces a null message with the generic error text; the dialog
            // path passes the message on as it is.
            final String msg = message == null ? context.getString(R.string.msg_undefined_error) : message;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
            break;
        case SHOW_MESSAGE_DIALOG:
            doMessageShowOnUiThread(title, message, null);
            break;

        default:
            break;
        }
    }

    public void javaMessage(String title, String message, String poisiveStr){
        doMessageShowOnUiThread(title, message, poisiveStr);
    }

    private void doMessageShowOnUiThread(final String title, final String message, final String poisiveStr){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doMessageShow(title, message, poisiveStr);
            }
        });
    }

    private void doMessageShow(String title, String message, String poisiveStr){
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // An empty or null title or message is left unset. The positive label falls back to the
        // btn_positive resource when it is null or empty.
        if (title != null && title.length() != 0) {
            alertDialog.setTitle(title);
        }
        if(message != null && message.length() != 0){
            alertDialog.setMessage(message);
        }
        alertDialog.setButton(poisiveStr == null || "".equals(poisiveStr) ? context
                .getString(R.string.btn_positive) :poisiveStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("SHOW_MESSAGE_DIALOG", "RESULT_POSITIVE");
                        // Each button posts its code to handler2, so the page receives 0 or 1.
                        // Closing the dialog with Back cancels it without firing either listener,
                        // so the page receives nothing.
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putInt(KEY_DIALOG_RESULT, RESULT_POSITIVE);
                        msg.setData(b);
                        handler2.sendMessage(msg);
                    }
                });
        alertDialog.setButton2(context.getString(R.string.btn_nagative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.e("SHOW_MESSAGE_DIALOG", "RESULT_NAGATIVE");
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt(KEY_DIALOG_RESULT, RESULT_NAGATIVE);
                msg.setData(b);
                handler2.sendMessage(msg);
            }
        });
        alertDialog.show();
    }

    /**
     * jS调用
     * @param result
     */
    public void jsOnDialogClickResult(int result){
        Log.e("jsOnDialogClickResult", "type = " + result);
        webView.loadUrl("javascript:jsOnDialogClickResult('" + result + "')");
    }

    /**
     * 处理点击附件
     */
    public void javaClickAttachment(String filePath){
        // The string is parsed as a URI and opened with ACTION_VIEW, whatever its scheme.
        Uri uri = Uri.parse(filePath);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(it);
    }

    /**
     * 调用系统摄像头
     */
    public String javaCallCamera(){
        //action is capture
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name comes from the configured date pattern under the China locale, plus
        // ".jpg". The folder is created first if it does not exist.
        String pictureNme = DateFormat.format(ShuyuanConfig.SHUYUAN_PICTURE_FILENAME, Calendar.getInstance(Locale.CHINA)) + ".jpg";
        File savePath = new File(ShuyuanConfig.SHUYUAN_PICTURE_PATH);
        if(!savePath.exists()){
            savePath.mkdirs();
        }
        Uri origin = Uri.fromFile(new File(ShuyuanConfig.SHUYUAN_PICTURE_PATH, pictureNme));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, origin);
        ((Activity)context).startActivityForResult(intent, ShuyuanConfig.SHUYUAN_CAMERA_TAKE);
        // The returned URL is the prefix plus the absolute path, so getFilePath can strip it back
        // to the file path later.
        mCurrentCameraUrl = ShuyuanConfig.SHUYUAN_URI_PREFIX + ShuyuanConfig.SHUYUAN_PICTURE_PATH
                + "/" + pictureNme;
        return mCurrentCameraUrl;
    }

    /**
     * 调用系统相册
     */
    public void	javaOpenGallery(){
        // The chosen image comes back to the hosting Activity's onActivityResult under
        // SHUYUAN_CAMERA_SELECT.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        ((Activity)context).startActivityForResult(intent, ShuyuanConfig.SHUYUAN_CAMERA_SELECT);
    }

    /**
     * jS调用
     * 系统照相成功
     */
    public void jsPhotographOk(){
        // Builds a 150x150 thumbnail from the last camera file before telling the page that the
        // photo is ready.
        ImageCompressUtil.extractThumbnail(getFilePath(mCurrentCameraUrl), 150, 150);
        webView.loadUrl("javascript:jsPhotographOk()");
    }

    /**
     * java调用
     * 删除上传的图片
     */
    public void deletePicture(String[] urls){
        // Each url may carry the URI prefix. A file is deleted only when it exists and lies inside
        // the picture folder; any other url is skipped without notice.
        for(String f : urls){
            File file = new File(getFilePath(f));
            if(isInPictureFolder(file) && file.exists()){
                file.delete();
            }
        }
    }

    private static boolean isInPictureFolder(File file){
        try {
            // Canonical paths resolve ".." and links, so pictures/../other is rejected. Adding the
            // separator stops a sibling folder such as "pictures2" from matching a base of
            // "pictures".
            String base = new File(ShuyuanConfig.SHUYUAN_PICTURE_PATH).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * jS调用
     * 从系统相册中选择成功 , 获取图片地址
     */
    public void jsPickPhoto(String url){
        // Builds the thumbnail from the picked file, with the prefix stripped, before passing the
        // original url to the page.
        ImageCompressUtil.extractThumbnailPickPhoth(getFilePath(url), 150, 150);
        webView.loadUrl("javascript:jsPickPhoto('" + escapeJs(url) + "')");
    }

    /**
     * @param url 将要加入系统相册的图片路径 (content://com.galvovex.apabi.reader/sdcard/iShuyuanApp/......)
     * 将新产生的图片，插入系统图片库, 目前只针对照相后
     */
    public void scanPhoto2SysGallery(String url){
        // The prefix length is cut off without checking the prefix. For a url of prefix plus
        // "/sdcard/a.jpg", the media scanner gets file:/sdcard/a.jpg.
        String filePath = url.substring(ShuyuanConfig.SHUYUAN_URI_PREFIX.length());
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(filePath));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * jS调用
     * 将新产生的图片，插入系统图片库, 目前只针对照相后
     */
    public void scanPhoto2SysGallery(){
        // Does nothing until javaCallCamera has set a URL.
        if(mCurrentCameraUrl != null && !"".equals(mCurrentCameraUrl)){
            scanPhoto2SysGallery(mCurrentCameraUrl);
        }
    }

    /**
     * java调用
     * 弹出加载提示框
     *
     * @param show 是否显示提示框
     */
    public void javaLoadingDialog(final boolean show){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each show creates a new dialog and replaces the reference, so a hide call
                // dismisses only the most recent one.
                if(show){
                    progressBar = new ProgressDialog(context, R.style.MyDialog);
                    progressBar.setMessage("加载中...");
                    progressBar.setCancelable(false);
                    progressBar.setCanceledOnTouchOutside(false);
                    progressBar.show();
                }else{
                    if(progressBar != null && progressBar.isShowing())
                        progressBar.dismiss();
                }
            }
        });
    }

    /**
     * java调用
     * 获取文件大小，单位(KB)
     * @param url 文件路径
     * @return 文件的大小
     */
    public long javaGetFileSize(String url){
        File file  = new File(getFilePath(url));
        // The size is in whole KB by integer division; for example, 1536 bytes gives 1. A missing
        // file gives -1.
        return file.exists() ? (int) (file.length() / 1024) : -1;
    }

    /**
     * java调用
     * @param url 上传文件的路径
     * @param isCompress 是否压缩
     * @param callbaclUrl 上传回调地址
     */
    public void javaUpload(String url, boolean isCompress, String callbaclUrl){
        XuezhiUploadASyncTask xzTask = new XuezhiUploadASyncTask();
        // The task receives the file path with the prefix stripped, the compress flag, the
        // callback address and this instance.
        xzTask.init(getFilePath(url), isCompress, callbaclUrl, this);
        xzTask.execute();
    }

    /**
     * jS调用
     * 上传完成后，通知JS
     */
    public void jsUploadNotify(String url){
        webView.loadUrl("javascript:jsUploadNotify('" + escapeJs(url) + "')");
    }

    /**
     * java调用
     * @param url 需要显示图片url地址
     * @param position 当前显示第几张
     */
    public void jsPhotoWall(String[] url, int position){
        Intent intent = new Intent(context, PictureViewPager.class);
        // The page's url array and start index travel as the "imageList" and "currentIndex"
        // extras.
        intent.putExtra("imageList", url);
        intent.putExtra("currentIndex", position);
        context.startActivity(intent);
    }

    /**
     * javaScript 调用
     * 获取手机的分辨率
     * @return 字符窜 ： {width:xxx, height:xxx}
     */
    public String jsGetResolution(){
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        // For example, this returns {width:1080, height:1920}; the keys are unquoted, so the
        // string is not strict JSON.
        return String.format("{width:%d, height:%d}", display.getWidth(), display.getHeight());
    }

    /** 使用系统图片裁减功能
     * java调用
     * @param photoPath 裁减图片地址
     */
    public void javaImageCropping(String photoPath){
        String path = getFilePath(photoPath);
        // getFilePath returns its input unchanged only when the prefix is absent. Such a path is
        // downloaded to a local file first, with the loading dialog shown while this thread waits.
        if(path.equals(photoPath)){
            javaLoadingDialog(true);
            path = InteractionUtils.downImage2Local(path);
            javaLoadingDialog(false);
        }
        File file = new File(path);
        //调用系统裁减功能
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(file), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);  //直接返回bitmap
        ((Activity)context).startActivityForResult(intent, ShuyuanConfig.SHUYUAN_IMAGE_CROPPING);
    }

    /**
     * jS调用
     * 图片裁减完成后的通知
     * @param url 裁减后图片的路径
     */
    public void jsImageCroppingNotice(String url){
        webView.loadUrl("javascript:jsCroppingNotice('" + escapeJs(url) + "')");
    }

    /**
     * java 调用
     * 改变软键盘的显示状态
     * @param keyboardDisplay true:显示软键盘  false:不显示
     */
    public void javaSwitchInputManagerStatus(boolean keyboardDisplay){
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboardDisplay) {// 显示软键盘
            // Both branches call toggleSoftInput, so the visible result depends on the keyboard's
            // current state; only the show flags differ between them.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {// 不显示软键盘
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    /**
     * java调用
     * 分享链接
     * 微信分享
     * @param type 分享类型
     * @param title 标题
     * @param content 内容
     * @param url 链接
     */
    public void javaWXShareLink(int type, String title, String content, String url, String imgUrl){
        // Each share method checks first that the app is installed and otherwise shows a toast.
        // The image path has the URI prefix stripped.
        if(isWXAppInstalled()){
            WXShareModel shareModel = new WXShareModel();
            shareModel.setContent(content);
            shareModel.setTitle(title);
            shareModel.setImageUrl(getFilePath(imgUrl));
            shareModel.setUrl(url);
            // ShareType.findShareType maps the page's integer to the share target.
            ShareType shareType = ShareType.findShareType(type);
            shareModel.setShareType(shareType);
            WeixinShareUtils.wechatShareLink(WXUtils.createIWXAPI(context), shareModel, context);
        }else{
            javaShowMessage(SHOW_MESSAGE_TOAST, null, context.getString(R.string.wx_is_not_installed));
        }
    }

    /**
     * java调用
     * 分享图片
     * 微信分享
     * @param type 分享类型
     * @param imgPath 本地图片路径或者网络图片路径 path or URL
     */
    public void javaWXShareImage(int type, String imgPath){
        if(isWXAppInstalled()){
         WXShareModel shareModel = new WXShareModel();
         shareModel.setImageUrl(getFilePath(imgPath));
         ShareType shareType = ShareType.findShareType(type);
         shareModel.setShareType(shareType);
         WeixinShareUtils.wechatShareImage(WXUtils.createIWXAPI(context), shareModel, context);
        }else{
            javaShowMessage(SHOW_MESSAGE_TOAST, null, context.getString(R.string.wx_is_not_installed));
        }
    }

    /**
     * java调用
     * 分享音乐或者是视频
     * 微信分享
     * @param type 分享类型
     * @param isMusic 是否是音乐 true :音乐  false :视频
     * @param isLowband 是否使用下载地址
     * @param title 标题
     * @param content 内容
     * @param imgUrl 图片url
     */
    public void javaWXShareMusicVideo(int type, boolean isMusic,
            boolean isLowband, String title, String content, String musicVideoUrl, String imgUrl){
        if(isWXAppInstalled()){
               WXShareModel shareModel = new WXShareModel();
               shareModel.setImageUrl(getFilePath(imgUrl));
               ShareType shareType = ShareType.findShareType(type);
               shareModel.setShareType(shareType);
               shareModel.setContent(content);
               shareModel.setTitle(title);
               if(isMusic){
                   // isLowband picks the download-URL setter instead of the plain URL setter, for
                   // both music and video.
                   if(isLowband){
                       shareModel.setMusicDownUrl(musicVideoUrl);
                   }else{
                       shareModel.setMusicUrl(musicVideoUrl);
                   }
                   WeixinShareUtils.webchatShareMusic(WXUtils.createIWXAPI(context), shareModel, context);
               }else{
                   if(isLowband){
                       shareModel.setVideoDownUrl(musicVideoUrl);
                   }else{
                       shareModel.setVideoUrl(musicVideoUrl);
                   }
                   WeixinShareUtils.wechatShareVideo(WXUtils.createIWXAPI(context), shareModel, context);
               }
          }
        else{
            javaShowMessage(SHOW_MESSAGE_TOAST, null, context.getString(R.string.wx_is_not_installed));
        }
    }

    /**
     * jS调用
     * 微信分享通知
     * @param code 结果值
     */
    public void jsWXShareNotice(int code){
        // Passes the share result code from the share flow on to the page unchanged.
        webView.loadUrl("javascript:jsWXShareNotice('" + code + "')");
    }
    /**
     * 判断微信是否安装
     * @return
     */
    public boolean isWXAppInstalled(){
        // Each call builds a new IWXAPI through WXUtils.createIWXAPI.
        return WeixinShareUtils.isWXAppInstalled(WXUtils.createIWXAPI(context));
    }

    private String getFilePath(String url){
        // Strips the custom URI prefix to get a file path; any other string, such as an http URL,
        // is returned as it is.
        return url.startsWith(ShuyuanConfig.SHUYUAN_URI_PREFIX) ? url
                .substring(ShuyuanConfig.SHUYUAN_URI_PREFIX.length()) : url;
    }

    private void initImageLoader(){
        // RGB_565 bitmaps use half the memory of ARGB_8888. Images are cached in memory and on
        // disk, scaled exactly, and a placeholder is shown for empty or failed URIs.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.empty_photo)
        .showImageOnFail(R.drawable.empty_photo)
        .cacheInMemory(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY)
        .cacheOnDisc(true)
        .build();

        // The disk cache is capped at 50 MB and at most 100 files, and three loader threads run
        // just below normal priority.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration
        .Builder(context)
        .defaultDisplayImageOptions(defaultOptions)
        .threadPoolSize(3)
        .threadPriority(Thread.NORM_PRIORITY - 1)
        .discCacheSize(50 * 1024 * 1024)
        .discCacheFileCount(100)
        .writeDebugLogs()
        .build();
        ImageLoader.getInstance().init(configuration);
    }

    /**
     * The only override with work is doInBackground, a consumer loop on its own thread; the other
     * callbacks just call super.
     */
    public class NotifyTask extends AsyncTask<String, Void, Integer> {
        /**
         * The lock guards condition: startNotify sets it and wakes the thread, and stopNotify
         * clears it.
         */
        private Object lock = new Object();
        private boolean condition = false;

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        public boolean startNotify() {
            ReaderLog.e("NotifyTask", "startNotify--->");
            synchronized (lock) {
                ReaderLog.e("NotifyTask", "startNotify(1)--->");
                condition = true;
                // notify wakes the one thread waiting in doInBackground.
                lock.notify();
            }
            return true;
        }

        public boolean stopNotify() {
            Log.e("stopNotify--->", "");
            synchronized (lock) {
                ReaderLog.e("NotifyTask", "startNotify(1)--->");
                condition = false;
            }
            return true;
        }

        @Override
        protected Integer doInBackground(String... params) {
            while (true) {
                synchronized (lock) {
                    // The inner while re-checks the flag after every wake-up or interrupt, so the
                    // loop continues only while delivery is enabled.
                    while (!condition) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The queue is polled outside the lock. An empty queue causes a 10 ms sleep, so an
                // idle but enabled loop checks about 100 times a second.
                JsNotification jsNotification = getNotification();
                if (jsNotification != null) {
                    // The exit marker queued by exitNotify ends the loop and the thread; later
                    // javaStartNotify calls then find no thread waiting.
                    if (jsNotification.isExited()) {
                        break;
                    } else {
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putInt(KEY_DOWNLOAD_PROGERSS, jsNotification.getProgress());
                        b.putString(KEY_DOWNLAOD_BOOKID, jsNotification.getMetaID());
                        msg.setData(b);
                        // The message goes to handler, which calls jsUpdateProgress on the
                        // constructing thread, where loadUrl runs.
                        handler.sendMessage(msg);
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
            return null;
        }

    }
}
