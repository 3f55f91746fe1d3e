/*
 * Shows a dialog for picking a path: an editable path field above a FilePathBrowser, with zero,
 * one or two buttons. Browser clicks copy the chosen directory, or a file when extensions were
 * given, into both the field and mFileStorePath. Confirming, by the OK button or by Enter in the
 * field, runs onOk, which re-reads the field and checks the path exists before onOkListener is
 * called. Every constructor builds and shows the dialog at once through init.
 */
package com.galvovex.apabi.reader.file;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FilePathBrowserDlg {
    private Context mContext = null;
    private AlertDialog mFileStoreDlg = null;
    private EditText mPathEditText;

    private String mStrTitle = "";
    private int mBtnCount = 2;
    private String mCurDirectory = "";
    private boolean mIsEnableFile = false;
    
    /**
     * Maps each allowed extension to its icon id; null when no extensions were given, in which
     * case files are neither listed nor selectable.
     */
    private HashMap<String, Integer> mFileExtention = null;
    
    private OnFilePathBrowserListener mOnFilePathBrowserDlgListener = null;

    /**
     * Updated by browser clicks and by onOk; typed text reaches it only when onOk runs, so Cancel
     * reports the last clicked or starting path rather than what is in the field.
     */
    private String mFileStorePath = "";

    private View.OnKeyListener mOnKeyListener = new View.OnKeyListener()
    {
        
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
            {
                // A failed check has already dismissed the dialog and shown a toast, so the key is
                // consumed; with no listener the event is not consumed and the dialog stays open.
                if(!onOk())
                {
                    return true;
                }
                if(mOnFilePathBrowserDlgListener != null)
                {
                    mOnFilePathBrowserDlgListener.onOkListener(mFileStorePath);
                    dismissDlg();
                    return true;
                }
                return false;
            }
            return false;
        }

    };
    
    public FilePathBrowserDlg(Context context, String title, int btnCount, String curDirectory)
    {
        init(context, title, btnCount, null, curDirectory, null);
    }

    public FilePathBrowserDlg(Context context, String title, int btnCount, String curDirectory,
            OnFilePathBrowserListener onFilePathBrowserListener)
    {
        init(context, title, btnCount, null, curDirectory, onFilePathBrowserListener);
    }
    
    public FilePathBrowserDlg(Context context, String title, int btnCount, String extension, String curDirectory,
            OnFilePathBrowserListener onFilePathBrowserListener)
    {
        ArrayList<ExtensionShowingPair> extensionIconPair = new ArrayList<ExtensionShowingPair>();
        // The single extension gets no icon id (-1), so its files use the browser's default file
        // icon.
        extensionIconPair.add(new ExtensionShowingPair(extension));
        init(context, title, btnCount, extensionIconPair, curDirectory, onFilePathBrowserListener);
    }

    public FilePathBrowserDlg(Context context, String title, int btnCount, ArrayList<ExtensionShowingPair> extensionIconPair,
            String curDirectory)
    {
        init(context, title, btnCount, extensionIconPair, curDirectory, null);
    }

    public FilePathBrowserDlg(Context context, String title, int btnCount, ArrayList<ExtensionShowingPair> extensionIconPair,
            String curDirectory, OnFilePathBrowserListener onFilePathBrowserListener)
    {
        init(context, title, btnCount, extensionIconPair, curDirectory, onFilePathBrowserListener);
    }

    private void init(Context context, String title, int btnCount,
            ArrayList<ExtensionShowingPair> extensionIconPair, String curDirectory,
            OnFilePathBrowserListener onFilePathBrowserDlgListener)
    {

        mContext = context;
        if (mStrTitle != null)
        {
            mStrTitle = title;
        }
        mBtnCount = btnCount;
        mIsEnableFile = false;
        // Files become visible and selectable only when at least one extension is supplied;
        // otherwise only directories can be browsed.
        if(extensionIconPair != null && !extensionIconPair.isEmpty())
        {
            mIsEnableFile = true;
        }
        mCurDirectory = curDirectory;
        mFileExtention = convertToMap(extensionIconPair);
        mOnFilePathBrowserDlgListener = onFilePathBrowserDlgListener;
        // Builds and shows the dialog, so every field above must be set first.
        onSelStorePath();
    }


    public void onSelStorePath() {

        mFileStoreDlg = new AlertDialog.Builder(mContext).create();
        if (mStrTitle != null && mStrTitle.length() != 0) {
            mFileStoreDlg.setTitle(mStrTitle);
        }
        RelativeLayout storePathLayout = (RelativeLayout) mFileStoreDlg.getLayoutInflater().inflate(
                R.layout.reader_settings_store_path, null);
        mFileStoreDlg.setView(storePathLayout);
        
        mPathEditText = (EditText) storePathLayout.findViewById(R.id.reader_setting_file_store_path);
        mPathEditText.setOnKeyListener(this.mOnKeyListener);
        mPathEditText.setText(mCurDirectory);
        mFileStorePath = mCurDirectory;

        FilePathBrowser fileBrowserLayout = (FilePathBrowser) storePathLayout.findViewById(R.id.reader_settings_browse_file_path);
        fileBrowserLayout.setVerticalScrollBarEnabled(false);
        // Highlighting of the clicked file is turned on only when the dialog has at least one
        // button, since with none a file click closes the dialog straight away.
        fileBrowserLayout.initialize(mCurDirectory, new FileBrowserListener() {
            
            public void onDirItemClick(String mFilePath) {
                mPathEditText.setText(mFilePath);
                mFileStorePath = mFilePath;
            }
            
            public void onFileItemClick(String mFilePath) {
                if(mIsEnableFile)
                {
                    mPathEditText.setText(mFilePath);
                    mFileStorePath = mFilePath;
                    // With no buttons a file click acts as confirmation: the listener gets the
                    // path and the dialog closes, without the existence check of onOk.
                    if (mBtnCount < 1)
                    {
                        if(mOnFilePathBrowserDlgListener != null)
                        {
                            mOnFilePathBrowserDlgListener.onOkListener(mFileStorePath);
                        }
                        dismissDlg();
                    }
                }
            }

            public boolean showFile(String filePath)
            {
                    if(!mIsEnableFile)
                    {
                        return false;
                    }
                    if(filePath == null)
                    {
                        return false;
                    }
                    // Matching is an exact key lookup: only files whose extension, as
                    // FileUtil.getFileExt returns it, equals a registered key are listed.
                    String extension = FileUtil.getFileExt(filePath);
                    return containsExtension(extension);
            }

            public int getIconResIdForFile(String filePath)
            {
                String extension = FileUtil.getFileExt(filePath);
                return FilePathBrowserDlg.this.getIconForExtension(extension);
            }

        }, mBtnCount > 0);

        // One button gives OK only, two or more give OK and Cancel, and zero gives none, leaving
        // file clicks and Enter as the ways to confirm.
        if (mBtnCount == 1) {
            setButton1();
        }

        if (mBtnCount > 1) {

            setButton1();
            setButton2();
        }

        mFileStoreDlg.show();
    }

    public void setOnFilePathBrowserListener(OnFilePathBrowserListener listener)
    {
        mOnFilePathBrowserDlgListener = listener;
    }
    
    public String getCurFilePath()
    {
        // Never returns null: a null path comes back as the empty string.
        return mFileStorePath != null ? mFileStorePath : "";
    }

    public void dismissDlg()
    {
        mFileStoreDlg.dismiss();
    }

    /**
     * Later pairs with the same extension overwrite earlier ones, e.g. ('pdf', 5) then ('pdf', -1)
     * leaves -1.
     */
    private HashMap<String, Integer> convertToMap(ArrayList<ExtensionShowingPair> extention)
    {
        HashMap<String, Integer> ret = null;
        if(extention != null && !extention.isEmpty())
        {
            ret = new HashMap<String, Integer>();
            for(ExtensionShowingPair pair:extention)
            {
                ret.put(pair.extension, pair.iconResId);
            }
        }
        return ret;
    }

    private boolean containsExtension(String ext)
    {
        return mFileExtention == null ? false : mFileExtention.containsKey(ext);
    }
    
    /**
     * Returns -1 for an unknown extension or when no map exists; the browser then draws its
     * default icon.
     */
    private int getIconForExtension(String ext)
    {
        int ret = -1;
        if(mFileExtention != null)
        {
            Integer iconResId = mFileExtention.get(ext);
            if(iconResId != null)
            {
                ret = iconResId.intValue();
            }
        }
        return ret;
    }

    private void setButton1()
    {
        if (mBtnCount >= 1)
        {
            mFileStoreDlg.setButton(mContext.getText(R.string.btn_gotopage_Ok),
                    new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // When the check fails, onOk has already dismissed the dialog and
                            // shown its error, so nothing more is done here.
                            if(onOk())
                            {
                                if (mBtnCount >= 1)
                                {
                                    if(mOnFilePathBrowserDlgListener != null)
                                    {
                                        mOnFilePathBrowserDlgListener.onOkListener(mFileStorePath);
                                    }
                                }
                                dialog.dismiss();
                            }
                        }
                    });
        }
    }

    private void setButton2() {
        if (mBtnCount > 1) {
            mFileStoreDlg.setButton2(mContext.getText(R.string.btn_gotopage_Cancle),
                    new DialogInterface.OnClickListener() {
                        
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if(mOnFilePathBrowserDlgListener != null)
                            {
                                mOnFilePathBrowserDlgListener.onCancelListener(mFileStorePath);
                            }
                            dialog.dismiss();
                        }
                    });
        }
    }
    
    /**
     * Copies the field text into mFileStorePath, then returns true only for a non-empty path that
     * exists; an empty or missing path dismisses the dialog, shows a toast and returns false.
     */
    private boolean onOk()
    {
        boolean ret = false;
        if(mPathEditText != null && mPathEditText.getText() != null)
        {
            mFileStorePath = mPathEditText.getText().toString();
        }
        if (mFileStorePath != null && mFileStorePath.length() != 0)
        {
            File storePath = new File(mFileStorePath);
            if (!storePath.exists())
            {
                mFileStoreDlg.dismiss();
                Toast.makeText(mContext,R.string.error_no_exist_store_path, Toast.LENGTH_SHORT).show();
            }
            else
            {
                ret = true;
            }
        }
        else
        {
            mFileStoreDlg.dismiss();
            Toast.makeText(mContext,R.string.error_null_reader_settings_store_path,Toast.LENGTH_SHORT).show();
        }
        return ret;
    }

}
