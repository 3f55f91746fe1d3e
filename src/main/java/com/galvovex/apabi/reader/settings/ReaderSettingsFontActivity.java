/*
 * Lists the reader's fonts and lets the user choose one, import a font file from storage, or
 * delete an imported font. Which setting a choice updates depends on the static
 * SettingsInfo.mEntryModeFlag, and getView, setCurrentTypeFace and the delete handler all branch
 * on it in the same six ways. The font entries come from ReaderDataEntry's custom font list, kept
 * in mCustomFontFileList and copied as display names into the adapter's mItemsValueText. Both
 * lists are indexed by the same list-row position, so they have to stay aligned. The screen builds
 * its views and adapter in onCreate and previews the stored font in onStart; tapping a row saves a
 * new choice, and the footer button opens a file browser whose callback imports the file and
 * appends a row.
 */
package com.galvovex.apabi.reader.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.apabi.domain.FontInfo;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.file.FilePathBrowserDlg;
import com.galvovex.apabi.reader.file.OnFilePathBrowserListener;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ScreenUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for the font list; it implements OnItemClickListener so that taps on font rows reach
 * onItemClick.
 */
public class ReaderSettingsFontActivity extends Activity implements
        AdapterView.OnItemClickListener {
    private ListView mReaderSettingsFontLv;
    private TextView mCurrentChnFont;
    private TextView mCurrentEngFont;
    private LinearLayout mCurrentTheme;
    private ReaderSettingsFontViewAdapter mReaderSettingsFontViewAdapter;
    /**
     * Stays true until onSelFontPath finds mounted external storage. It is static, but onDestroy
     * sets it back to true, so each new screen starts browsing from the storage root.
     */
    private static boolean mIsFirstSettingFontPath = true;
    /**
     * Last path the file browser reported. onSelFontPath trims it to its parent directory and
     * reopens the browser there. It is static, so it outlives the activity instance.
     */
    private static String mLastFontFilePath;

    /**
     * Positions 0 and 1 are the built-in fonts, and the delete handler refuses them. Position 0 is
     * also the fallback: getView draws a row in font 0 when its own font cannot load, and deleting
     * an active font selects font 0 again.
     */
    private final int GB_FONT_POSITION = 0;
    private final int ANSI_FONT_POSITION = 1;

    /**
     * Adapter that turns mCustomFontFileList into rows, each with the font name drawn in its own
     * typeface and a check mark on the font stored for the current mode.
     */
    private class ReaderSettingsFontViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Display names, one for each entry of mCustomFontFileList at the same index. The row
         * position is used to look up names, typefaces and stored selections, so every change must
         * be made to both lists together.
         */
        private List<String> mItemsValueText;

        private class ListItemHolder {
            ImageView mIcon;
            TextView mFontName;
            ImageView mIconCheck;
        }

        /**
         * Must run after onCreate assigns mCustomFontFileList, because it reads that list's size
         * directly. The names are copied once here, and later changes come only through
         * addListItem and deleteListItem.
         */
        public ReaderSettingsFontViewAdapter() {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = (LayoutInflater) getBaseContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            if (mItemsValueText == null) {
                mItemsValueText = new ArrayList<String>();
            }
            final int userFontListSize = mCustomFontFileList.size();
            for (int i = 0; i < userFontListSize; i++) {
                String userFontName = mCustomFontFileList.get(i).mFontName; // only
                // name
                // not
                // include
                // extension
                if (userFontName == null) {
                    // A null name becomes an empty string so that getView always passes a string
                    // to setText and the row count still matches the font list.
                    mItemsValueText.add("");
                } else {
                    mItemsValueText.add(userFontName);
                }
            }
        }

        @Override
        public int getCount() {
            return mItemsValueText.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemsValueText.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the holder stored as the view tag, so findViewById runs
         * only when a row is first inflated from the shared theme-list row layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemHolder listViewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.reader_settings_reflow_theme_listview, null);
                listViewHolder = new ListItemHolder();
                listViewHolder.mIcon = (ImageView) convertView
                        .findViewById(R.id.reader_settings_theme_value_Icon);
                listViewHolder.mFontName = (TextView) convertView
                        .findViewById(R.id.reader_settings_theme_value_text);
                listViewHolder.mIconCheck = (ImageView) convertView
                        .findViewById(R.id.reader_settings_theme_value_switch);
                convertView.setTag(listViewHolder);
            } else {
                listViewHolder = (ListItemHolder) convertView.getTag();
            }

            // The icon slot of the shared row layout is not used for fonts. Only the name and the
            // check mark are shown.
            listViewHolder.mIcon.setVisibility(View.GONE);
            listViewHolder.mFontName.setText(mItemsValueText.get(position));
            
            // If a font cannot be loaded (null path, missing file or a parse failure), the name is
            // drawn in font 0 instead. If font 0 fails too, the typeface passed to the TextView
            // stays null.
            Typeface typeFace = getTypeFace(position);
            if (typeFace == null) {
                typeFace = getTypeFace(0);
            }
            listViewHolder.mFontName.setTypeface(typeFace);

            // Only the row whose position equals the stored current-font position for the active
            // mode shows the check mark. INVISIBLE, not GONE, keeps the mark's space so names do
            // not shift between rows.
            if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_TXT_FONT_SETTINGS) {
                if (position == SettingsInfo.getInstance().getTXTSettings()
                        .getCurFontPos()) {
                    listViewHolder.mIconCheck.setVisibility(View.VISIBLE);
                } else {
                    listViewHolder.mIconCheck.setVisibility(View.INVISIBLE);
                }
            } else if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_CEBX_CN_FONT_SETTINGS) {
                if (position == SettingsInfo.getInstance().getCEBXSettings()
                        .getCnCurFontPos()) {
                    listViewHolder.mIconCheck.setVisibility(View.VISIBLE);
                } else {
                    listViewHolder.mIconCheck.setVisibility(View.INVISIBLE);
                }
            } else if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_CEBX_EN_FONT_SETTINGS) {
                if (position == SettingsInfo.getInstance().getCEBXSettings()
                        .getEnCurFontPos()) {
                    listViewHolder.mIconCheck.setVisibility(View.VISIBLE);
                } else {
                    listViewHolder.mIconCheck.setVisibility(View.INVISIBLE);
                }
            } else if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_PDF_FONT_SETTINGS) {
                if (position == SettingsInfo.getInstance().getPDFSettings()
                        .getCurFontPos()) {
                    listViewHolder.mIconCheck.setVisibility(View.VISIBLE);
                } else {
                    listViewHolder.mIconCheck.setVisibility(View.INVISIBLE);
                }
            } else if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_EPUB_CN_FONT_SETTINGS) {
                if (position == SettingsInfo.getInstance().getEPUBSettings()
                        .getCnCurFontPos()) {
                    listViewHolder.mIconCheck.setVisibility(View.VISIBLE);
                } else {
                    listViewHolder.mIconCheck.setVisibility(View.INVISIBLE);
                }
            } else if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_EPUB_EN_FONT_SETTINGS) {
                if (position == SettingsInfo.getInstance().getEPUBSettings()
                        .getEnCurFontPos()) {
                    listViewHolder.mIconCheck.setVisibility(View.VISIBLE);
                } else {
                    listViewHolder.mIconCheck.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }

        /**
         * Appends only the last entry of mCustomFontFileList, and only when that list has become
         * longer than the names, so each call adds one new row. For example, with 5 fonts and 5
         * names, an import that leaves 6 fonts adds the name at index 5.
         */
        public void addListItem() {
            int lastObjPos = mCustomFontFileList.size();
            if (lastObjPos > mItemsValueText.size()) {
                mItemsValueText.add(mCustomFontFileList.get(lastObjPos - 1).mFontName);
            }
            notifyDataSetChanged();
        }

        /**
         * Removes the same index from both lists so that they stay aligned, and ignores positions
         * past the end. For example, deleting position 3 of 6 shrinks both lists to 5, and every
         * later row moves up by one.
         */
        public void deleteListItem(int position) {
            final int lastObjPos = mCustomFontFileList.size();
            if (position >= lastObjPos) {
                return;
            }
            if (position < mItemsValueText.size()) {
                mCustomFontFileList.remove(position);
                mItemsValueText.remove(position);
                notifyDataSetChanged();
            }
        }
    }

    private Button btnBack = null;
    private Button btnFinish = null;

    /**
     * Assigned in onCreate before the adapter is built. The adapter, getTypeFace and the delete
     * handler all index it by list-row position.
     */
    ArrayList<FontInfo.SingleFontInfo> mCustomFontFileList = null; // name no file extension

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, so this call stays ahead of
        // the layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScreenUtil.setFullScreenState(this, false);

        LayoutInflater factory = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout settingLayout = (RelativeLayout) factory.inflate(
                R.layout.reader_settings_reflow_theme, null);
        setContentView(settingLayout);
        TextView topTitle = (TextView) settingLayout
                .findViewById(R.id.reader_settings_theme_top_title);
        topTitle.setText(getResources().getString(
                R.string.text_reader_settings_font_ui_title));
        mCurrentTheme = (LinearLayout) settingLayout
                .findViewById(R.id.reader_setting_current_reflow_theme_container);
        mCurrentChnFont = (TextView) settingLayout
                .findViewById(R.id.reader_setting_current_chn_reflow_theme);
        mCurrentEngFont = (TextView) settingLayout
                .findViewById(R.id.reader_setting_current_eng_reflow_theme);
        // Only needs the preview views found just above. The preview's typeface is set later, in
        // onStart.
        setCurrentTheme();

        // Has to be set before the adapter is constructed, because the adapter's constructor reads
        // its size.
        mCustomFontFileList = ReaderDataEntry.getInstance().getCustomFontList();
        mReaderSettingsFontLv = (ListView) settingLayout
                .findViewById(R.id.listview_reader_setting_reflow_theme);
        mReaderSettingsFontLv.setVerticalScrollBarEnabled(false);
        mReaderSettingsFontLv.setOnItemClickListener(this);
        // A long press opens the menu built in onCreateContextMenu, and onContextItemSelected
        // handles the chosen item.
        registerForContextMenu(mReaderSettingsFontLv);

        // ===================add list view footer====================
        RelativeLayout userAddFontLayout = (RelativeLayout) factory.inflate(
                R.layout.reader_settings_font_listview_footer_layout, null);
        // The footer is added before setAdapter and takes the row position just after the last
        // font. A tap on it reaches onItemClick with position equal to the font count, which
        // setCurrentTypeFace rejects.
        mReaderSettingsFontLv.addFooterView(userAddFontLayout);
        Button uerAddFont = (Button) userAddFontLayout
                .findViewById(R.id.btn_reader_settings_user_add_font_lise_footer);
        uerAddFont.setOnClickListener(mBtnUerAddFontListener);
        // ===================end list view footer====================

        mReaderSettingsFontViewAdapter = new ReaderSettingsFontViewAdapter();
        mReaderSettingsFontLv.setAdapter(mReaderSettingsFontViewAdapter);

        btnBack = (Button) settingLayout.findViewById(R.id.button_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnFinish = (Button) settingLayout.findViewById(R.id.button_finish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish returns RESULTCODE_FINISH so that the calling screen can close as well.
                // Back finishes without setting a result.
                setResult(ActivityCode.RESULTCODE_FINISH);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestResult, int resultCode,
            Intent data) {
        // Only RESULTCODE_FINISH from a child screen is handled: this screen passes it on and
        // closes, so a finish propagates up the chain. Any other result code leaves the screen
        // open.
        switch (resultCode) {
            case ActivityCode.RESULTCODE_FINISH:
                setResult(ActivityCode.RESULTCODE_FINISH);
                finish();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        // Resets the static flag so the next instance of this screen starts browsing from the
        // external storage root again.
        mIsFirstSettingFontPath = true;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        ScreenUtil.setFullScreenState(this, true);
        // Previews the font stored for the current mode. With isFirstSetFont true, position 0 only
        // has to pass the range check, and nothing is written back to the settings.
        setCurrentTypeFace(true, 0);
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private boolean mIsSetFont = false;

    /**
     * mIsSetFont blocks a second tap while a font is being applied and is cleared at the end.
     * notifyDataSetChanged then redraws the rows so the check mark moves to the new choice.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mIsSetFont)
            return;
        if (parent.getId() == R.id.listview_reader_setting_reflow_theme) {
            mIsSetFont = true;
            setCurrentTypeFace(false, position);
        }
        mReaderSettingsFontViewAdapter.notifyDataSetChanged();
        mIsSetFont = false;
    }

    View.OnClickListener mBtnUerAddFontListener = new View.OnClickListener() {
        public void onClick(View v) {
            onSelFontPath();
        }
    };

    /**
     * On the first use, the browser starts at the external storage root, if it is mounted. Later
     * it starts in the directory of mLastFontFilePath. For example, "/sdcard/fonts/a.ttf" has its
     * last separator at index 13, so browsing starts in "/sdcard/fonts".
     */
    private void onSelFontPath() {
        String curFontDirPath = null;
        if (mIsFirstSettingFontPath == false) {
            if (mLastFontFilePath != null && mLastFontFilePath.length() != 0) {
                curFontDirPath = mLastFontFilePath;
                final int firstFileSeperator = curFontDirPath
                        .lastIndexOf(File.separator);
                // A separator at index 0 would leave an empty prefix, so in that case the whole
                // path is kept.
                if (firstFileSeperator != 0) {
                    curFontDirPath = curFontDirPath.substring(0,
                            firstFileSeperator);
                }
            }
        } else {
            String status = Environment.getExternalStorageState();
            if (status.equals(Environment.MEDIA_MOUNTED)) {
                File sdPath = Environment.getExternalStorageDirectory();
                curFontDirPath = sdPath.getAbsolutePath();
                mLastFontFilePath = curFontDirPath;
                mIsFirstSettingFontPath = false;
            }
        }

        // curFontDirPath is still null when storage was not mounted on the first use, or when the
        // remembered path is empty. In either case the user only sees a toast.
        if (curFontDirPath == null) {
            Toast.makeText(this, R.string.reader_no_sdcard_tips,
                    Toast.LENGTH_SHORT).show();
        } else {
            OnFilePathBrowserListener onFilePathBrowserListener = new OnFilePathBrowserListener() {
                // Accepts only an existing regular file. It refuses a file whose name is already
                // taken in the custom font directory, and otherwise asks ReaderDataEntry to add
                // the font. Success appends a row; failure shows one of two toasts, chosen by
                // FileUtil.isFontFile.
                public void onOkListener(String fileStorePath) {
                    if (fileStorePath != null) {
                        final File fontFile = new File(fileStorePath);
                        if (!fontFile.exists() || !fontFile.isFile()) {
                            return;
                        }
                        // The path is remembered before any import is tried, so the next browse
                        // reopens in this file's directory even if the import fails.
                        mLastFontFilePath = fileStorePath;
                        File customerFont = new File(ReaderDataEntry.getInstance()
                                .getCustomFontResDir()
                                + File.separator
                                + fontFile.getName());
                        // Duplicates are detected by file name alone, so a different file with the
                        // same name is also refused.
                        if (customerFont.exists()) {
                            Toast.makeText(
                                            ReaderSettingsFontActivity.this,
                                            R.string.exist_reader_settings_common_reflow_font_add_user_font_tip,
                                            Toast.LENGTH_SHORT).show();
                        } else {
                            boolean ret = ReaderDataEntry
                                    .getInstance()
                                    .addCustomFontFile(
                                            ReaderSettingsFontActivity.this,
                                            fontFile);
                            if (ret) {
                                mReaderSettingsFontViewAdapter.addListItem();
                            } else {
                                if (FileUtil.isFontFile(fileStorePath)) {
                                    // Invalid TrueType or OpenType font file
                                    Toast.makeText(
                                                    ReaderSettingsFontActivity.this,
                                                    R.string.error_reader_settings_common_reflow_font_add_invalid_font_tip,
                                                    Toast.LENGTH_SHORT).show();
                                } else {
                                    // Damaged font file
                                    Toast.makeText(
                                                    ReaderSettingsFontActivity.this,
                                                    R.string.error_reader_settings_common_reflow_font_add_damaged_font_tip,
                                                    Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else { // null
                        Toast.makeText(ReaderSettingsFontActivity.this,
                                R.string.error_reader_settings_common_reflow_font_add_user_font_tip,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                // A cancelled browse still remembers the last existing path, so the next browse
                // resumes there.
                public void onCancelListener(String fileStorePath) {
                    if (fileStorePath != null) {
                        File file = new File(fileStorePath);
                        if (file.exists()) {
                            mLastFontFilePath = fileStorePath;
                        }
                    }
                }
            };
            String title = getResources()
                    .getString(
                            R.string.reader_settings_common_reflow_font_add_user_font_dlg_title);
            // Opens the browser at curFontDirPath with a "ttf" filter. The callbacks above handle
            // both confirm and cancel.
            new FilePathBrowserDlg(ReaderSettingsFontActivity.this, title,
                    0, "ttf",
                    curFontDirPath, onFilePathBrowserListener);
        }
    }

    /**
     * Turns any exception from Typeface.createFromFile into null, so that callers treat an
     * unreadable font as "not loadable" instead of crashing.
     */
    private Typeface isCreateFontSucess(String fontFullPath) {
        Typeface typeFace = null;
        try {
            typeFace = Typeface.createFromFile(fontFullPath);
        } catch (Exception e) {
            typeFace = null;
        }
        return typeFace;
    }

    /**
     * Works in two modes. With isFirstSetFont true, it previews the path stored in the settings
     * for the current mode and uses position only for the range check. Otherwise it previews the
     * tapped entry and, if that entry loads, saves it as the mode's current font. It returns true
     * only when a typeface was applied.
     */
    private boolean setCurrentTypeFace(boolean isFirstSetFont, int position) {
        boolean isSetSucess = false;
        final ArrayList<FontInfo.SingleFontInfo> customFontList = ReaderDataEntry
                .getInstance().getCustomFontList();
        // The range check uses the list returned by ReaderDataEntry, so out-of-range positions,
        // such as the footer row, return false before any other work.
        if (customFontList == null || position < 0
                || position >= customFontList.size()) {
            return isSetSucess;
        }

        final FontInfo.SingleFontInfo curSingleFontInfo = 
    		customFontList.get(position);
        // If the mode matches none of the branches below, this empty path is what gets checked for
        // existence.
        String fontFullPath = "";

        if (mCustomFontFileList != null) {
            if (isFirstSetFont == true) {
                if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_TXT_FONT_SETTINGS) {
                    fontFullPath = SettingsInfo.getInstance().getTXTSettings()
                            .getCurFontFullPath();
                } else if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_CEBX_CN_FONT_SETTINGS) {
                    fontFullPath = SettingsInfo.getInstance().getCEBXSettings()
                            .getCnCurFontFullPath();
                } else if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_CEBX_EN_FONT_SETTINGS) {
                    fontFullPath = SettingsInfo.getInstance().getCEBXSettings()
                            .getEnCurFontFullPath();
                } else if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_PDF_FONT_SETTINGS) {
                    fontFullPath = SettingsInfo.getInstance().getPDFSettings()
                            .getCurFontFullPath();
                } else if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_EPUB_CN_FONT_SETTINGS) {
                    fontFullPath = SettingsInfo.getInstance().getEPUBSettings()
                            .getCnCurFontFullPath();
                } else if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_EPUB_EN_FONT_SETTINGS) {
                    fontFullPath = SettingsInfo.getInstance().getEPUBSettings()
                            .getEnCurFontFullPath();
                }
            } else {
                fontFullPath = curSingleFontInfo.mFontFullPath;
            }

            // A null path or a missing file returns false without any message. Only a file that
            // exists but fails to load shows a toast.
            if (fontFullPath == null) {
                return false;
            }

            if (!FileUtil.isFileExist(fontFullPath)) {
                return false;
            }

            Typeface typeface = isCreateFontSucess(fontFullPath);
            if (typeface == null) {
                Toast.makeText(this,
                        R.string.error_reader_settings_common_reflow_font_add_user_font_tip,
                        Toast.LENGTH_SHORT).show();
            } else {
                // The Chinese and English preview lines both get the same typeface, whichever mode
                // is active.
                mCurrentChnFont.setTypeface(typeface);
                mCurrentEngFont.setTypeface(typeface);
                isSetSucess = true;

                // Only a user's tap is saved. The preview in onStart reads the settings and leaves
                // them untouched.
                if (isFirstSetFont == false) {
                    if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_TXT_FONT_SETTINGS) {
                        SettingsInfo.getInstance().getTXTSettings()
                                .setCurFontInfo(curSingleFontInfo);
                    } else if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_CEBX_CN_FONT_SETTINGS) {
                        SettingsInfo.getInstance().getCEBXSettings()
                                .setCnCurFontInfo(curSingleFontInfo);
                    } else if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_CEBX_EN_FONT_SETTINGS) {
                        SettingsInfo.getInstance().getCEBXSettings()
                                .setEnCurFontInfo(curSingleFontInfo);
                    } else if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_PDF_FONT_SETTINGS) {
                        SettingsInfo.getInstance().getPDFSettings()
                                .setCurFontInfo(curSingleFontInfo);
                    } else if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_EPUB_CN_FONT_SETTINGS) {
                        SettingsInfo.getInstance().getEPUBSettings()
                                .setCnCurFontInfo(curSingleFontInfo);
                    } else if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_EPUB_EN_FONT_SETTINGS) {
                        SettingsInfo.getInstance().getEPUBSettings()
                                .setEnCurFontInfo(curSingleFontInfo);
                    }
                }
            }
        }
        return isSetSucess;
    }

    /**
     * Returns null for an out-of-range position, a null path, a missing file or a parse failure,
     * and shows no message. The file is read again on every call, so each getView call reloads the
     * row's font.
     */
    private Typeface getTypeFace(int position) {
        Typeface typeface = null;
        if (mCustomFontFileList == null) {
            return typeface;
        }

        if (position >= mCustomFontFileList.size()) {
            return typeface;
        }

        String fontFullPath = mCustomFontFileList.get(position).mFontFullPath;

        if (fontFullPath == null) {
            return typeface;
        }

        if (!FileUtil.isFileExist(fontFullPath)) {
            return typeface;
        }

        typeface = isCreateFontSucess(fontFullPath);

        return typeface;
    }

    /**
     * Sets the current theme.
     */
    private void setCurrentTheme() {
        // The theme number selects the preview's background and text colours. Case 3 is the only
        // one with white text on black. Any value not listed falls to the default, which looks the
        // same as case 2.
        int theme = SettingsInfo.getInstance().mCommon
                .getCommonTheme();
        switch (theme) {
            case 1:
                mCurrentTheme
                        .setBackgroundResource(R.color.reader_settings_theme_background_white_color);
                mCurrentChnFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                break;
            case 2:
                mCurrentTheme
                        .setBackgroundResource(R.color.reader_settings_theme_background_pulp_color);
                mCurrentChnFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                break;
            case 9:
                mCurrentTheme
                        .setBackgroundResource(R.drawable.reader_settings_theme_parcherment_bitmap_middle);
                mCurrentChnFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                break;
            case 3:
                mCurrentTheme.setBackgroundResource(R.color.solid_black);
                mCurrentChnFont.setTextColor(getResources().getColor(
                        R.color.solid_white));
                mCurrentEngFont.setTextColor(getResources().getColor(
                        R.color.solid_white));
                break;
            case 4:
                mCurrentTheme
                        .setBackgroundResource(R.color.reader_settings_theme_background_green_color);
                mCurrentChnFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                break;
            case 6:
                mCurrentTheme
                        .setBackgroundResource(R.color.reader_settings_theme_background_yellow_color);
                mCurrentChnFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                break;
            case 7:
                mCurrentTheme
                        .setBackgroundResource(R.color.reader_settings_theme_background_blue_color);
                mCurrentChnFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                break;
            case 8:
                mCurrentTheme
                        .setBackgroundResource(R.color.reader_settings_theme_background_rice_yellow_color);
                mCurrentChnFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                break;
            case 5:
                mCurrentTheme
                        .setBackgroundResource(R.color.reader_settings_theme_background_pink_color);
                mCurrentChnFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                break;
            default:
                mCurrentTheme
                        .setBackgroundResource(R.color.reader_settings_theme_background_pulp_color);
                mCurrentChnFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                mCurrentEngFont.setTextColor(getResources().getColor(
                        R.color.solid_black));
                break;
        }
    }

    // ====Pop up the context menu on long press font list====
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every long-pressed row gets the same menu. Rows that must not be deleted are filtered
        // out only after an item is chosen.
        getMenuInflater().inflate(R.menu.reader_settings_font, menu);
    }

    /**
     * Deletes an imported font: it checks the position, refuses built-ins, resets every format
     * whose saved font is this one, deletes the file and then removes the row. It returns false on
     * every path, including after a deletion.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = null;

        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (info == null) {
            return false;
        }
        final int menu_id = item.getItemId();
        if (menu_id == R.id.reader_settings_font_delete) {

            // Rejects the footer row (position equal to the list size) and any other position
            // outside the font list.
            if (info.position < 0 || info.position >= mCustomFontFileList.size()) {
                return false;
            }

            // Positions 0 and 1 are the built-in fonts. They are refused with a toast before any
            // file or setting is touched.
            if (info.position == GB_FONT_POSITION
                    || info.position == ANSI_FONT_POSITION) {
                Toast.makeText(
                        this,
                        R.string.error_delete_reader_default_reflow_font_tips,
                        Toast.LENGTH_SHORT).show();
                return false;
            }

            FontInfo.SingleFontInfo singleFontInfo = mCustomFontFileList
                    .get(info.position);
            if (singleFontInfo == null) {
                return false;
            }

            // An entry whose file is already gone is left in the list, and no settings are reset
            // for it.
            File deleteFile = new File(singleFontInfo.mFontFullPath);
            if (!deleteFile.exists()) {
                return false;
            }

            // The same font can be current for several formats at once, so each format is checked
            // separately and reset to its default. Only the format this screen was opened for also
            // re-selects font 0 through setCurrentTypeFace, which updates the preview and writes
            // entry 0 back into that format's settings.
            if (info.position == SettingsInfo.getInstance().getTXTSettings()
                    .getCurFontPos()) {
                SettingsInfo.getInstance().getTXTSettings()
                        .resetDefaultFont();
                if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_TXT_FONT_SETTINGS) {
                    setCurrentTypeFace(false, GB_FONT_POSITION);
                }
            }
            if (info.position == SettingsInfo.getInstance().getCEBXSettings()
                    .getCnCurFontPos()) {
                SettingsInfo.getInstance().getCEBXSettings()
                        .resetCnDefaultFont();
                if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_CEBX_CN_FONT_SETTINGS) {
                    setCurrentTypeFace(false, GB_FONT_POSITION);
                }
            }
            if (info.position == SettingsInfo.getInstance().getCEBXSettings()
                    .getEnCurFontPos()) {
                SettingsInfo.getInstance().getCEBXSettings()
                        .resetEnDefaultFont();
                if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_CEBX_EN_FONT_SETTINGS) {
                    setCurrentTypeFace(false, GB_FONT_POSITION);
                }
            }

            if (info.position == SettingsInfo.getInstance().getPDFSettings()
                    .getCurFontPos()) {
                SettingsInfo.getInstance().getPDFSettings()
                        .resetDefaultFont();
                if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_PDF_FONT_SETTINGS) {
                    setCurrentTypeFace(false, GB_FONT_POSITION);
                }
            }
            if (info.position == SettingsInfo.getInstance().getEPUBSettings()
                    .getCnCurFontPos()) {
                SettingsInfo.getInstance().getEPUBSettings()
                        .resetCnDefaultFont();
                if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_EPUB_CN_FONT_SETTINGS) {
                    setCurrentTypeFace(false, GB_FONT_POSITION);
                }
            }
            if (info.position == SettingsInfo.getInstance().getEPUBSettings()
                    .getEnCurFontPos()) {
                SettingsInfo.getInstance().getEPUBSettings()
                        .resetEnDefaultFont();
                if (SettingsInfo.mEntryModeFlag == SettingsInfo.MODE_EPUB_EN_FONT_SETTINGS) {
                    setCurrentTypeFace(false, GB_FONT_POSITION);
                }
            }

            // The settings are reset before the file is removed. The return value of delete() is
            // not checked, so the row below is removed either way.
            deleteFile.delete();

            // Removes the entry from mCustomFontFileList and from the display names at the same
            // index. Rows after it move down by one position.
            mReaderSettingsFontViewAdapter.deleteListItem(info.position);
        }

        return false;
    }
}
