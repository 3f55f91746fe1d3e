/*
 * A list view that browses the file system one directory at a time. The caller's
 * FileBrowserListener decides which files are listed and with what icon, and is told of each
 * directory entered and each readable file clicked. browseTo refills the shared fileList, where a
 * null entry stands for the '../' row, and the adapter draws that same list, so every refill must
 * be followed by notifying or replacing the adapter. initialize must run before clicks arrive,
 * since it sets the current directory and creates the adapter.
 */
package com.galvovex.apabi.reader.file;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FilePathBrowser extends ListView implements AdapterView.OnItemClickListener
{
    /**
     * Fallback directory, used when the requested start path is empty or does not exist.
     */
    private String sdcardDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
    private File mCurrentDirectory;

    private ArrayList<File> fileList;
    private FileListAdapter fileListAdapter;
    private FileBrowserListener onFileBrowserListen;
    private boolean highlightSelectedFile = false;
    private boolean isFileClicked = false; //表示最近是否点击到了文件
    private File mClickedFile = null; //文件被成功点击时，所要记录的点击了哪一个文件

    public FilePathBrowser(Context context, AttributeSet attr)
    {
        super(context, attr);
        String filePath = ReaderDataEntry.getInstance().getReadablePath(context);
        // Item clicks are handled only when the app's readable path is known and exists; otherwise
        // the constructor returns without registering the click listener and the list does not
        // react to taps.
        if (filePath == null)
        {
            return;
        }
        File fileDir = new File(filePath);
        if (fileDir != null && fileDir.exists())
        {
            setOnItemClickListener(this);
        }
    }

    /**
     * 控件使用的初始化方法
     * @param curDirectory       当前显示目录
     * @param listener           路径浏览框的显示控制器
     * @param highlightSelecteddFile 是否使用选中某文件，则高亮的逻辑
     */
    public void initialize(String curDirectory, FileBrowserListener listener, boolean highlightSelecteddFile)
    {
        this.highlightSelectedFile = highlightSelecteddFile;
        onFileBrowserListen = listener;
        // Highlight flag and listener are set before the list is filled because browseTo asks the
        // listener which files to show.
        initDataForShow(curDirectory);
    }

    public void initialize(String curDirectory, FileBrowserListener listener)
    {
        initialize(curDirectory, listener, false);
    }

    /**
     * 控件初始化代码
     */
    private void initDataForShow(String curDirectory)
    {
        setCurFilePath(curDirectory);
        udateFileList();
    }

    public ArrayList<File> getCurFileList()
    {
        return fileList;
    }

    private void setCurFilePath(String curFilePath)
    {
        // An empty or null path falls back to the external storage root; a path without a leading
        // separator is made absolute, e.g. 'sdcard/books' becomes '/sdcard/books', and a path that
        // does not exist also falls back to the storage root.
        if (curFilePath == null || curFilePath.length() == 0)
        {
            curFilePath = sdcardDirectory;
        }
        if (curFilePath == null || curFilePath.length() == 0)
        {
            return;
        }
        String path = curFilePath;
        if (!curFilePath.subSequence(0,1).equals(File.separator))
        {
            path = (File.separator + curFilePath);
        }
        File file = new File(path);
        if (!file.exists())
        {
            file = new File(sdcardDirectory);
        }
        mCurrentDirectory = file;
    }

    private void udateFileList()
    {
        // The list is created once and afterwards only cleared and refilled in place.
        if (fileList == null)
        {
            fileList = new ArrayList<File>();
        }
        browseTo(mCurrentDirectory);
        // A new adapter is built and attached on every call, which also redraws the rows from the
        // refilled list.
        fileListAdapter = new FileListAdapter(getContext());
        setAdapter(fileListAdapter);
    }

    public void onItemClick(AdapterView<?> parent, View view, int itemPos, long id)
    {
        File item = fileList.get(itemPos);
        // Recorded before branching: any click that is not on a readable file clears the clicked
        // file, so the next redraw highlights nothing.
        isFileClicked = item != null && item.isFile() && item.canRead();
        mClickedFile = (isFileClicked) ? item : null;
        if (item == null)
        {
            // 点击了"../"这个item，返回上一级
            if (mCurrentDirectory.exists())
            {
                // Climbing stops at the system root directory and at '/'; in those cases, and when
                // the parent cannot be read, the list and current directory stay as they were but
                // the listener is still told the current path.
                if (!mCurrentDirectory.getAbsolutePath().equals(Environment
                    .getRootDirectory().getAbsolutePath())
                    && !mCurrentDirectory.getAbsolutePath().equals("/"))
                {
                    // upOneLevel refills the list from the parent before the current directory is
                    // moved, since it reads mCurrentDirectory to find that parent.
                    if(upOneLevel())
                    {
                        mCurrentDirectory = mCurrentDirectory.getParentFile();
                    }
                }
            }
            fileListAdapter.notifyDataSetChanged();
            if (onFileBrowserListen != null)
            {
                onFileBrowserListen.onDirItemClick(mCurrentDirectory
                    .getAbsolutePath());
            }
            return;
        }
        if (item.isDirectory() && item.canRead())
        {
            // 点击了一个文件夹，进入该文件夹
            mCurrentDirectory = item;
            // The current directory is set before the refill so that a later '../' climbs from the
            // folder just entered.
            browseTo(item);
            fileListAdapter.notifyDataSetChanged();
            if (onFileBrowserListen != null)
            {
                onFileBrowserListen.onDirItemClick(mCurrentDirectory
                    .getAbsolutePath());
            }
            return;
        }

        if (item.isFile() && item.canRead())
        {
            // 点击了一个文件
            if (onFileBrowserListen != null)
            {
                onFileBrowserListen.onFileItemClick(item.getAbsolutePath());
            }
            // With highlighting off, a file click changes nothing on screen, so no redraw is
            // needed.
            if (this.highlightSelectedFile)
            {
                fileListAdapter.notifyDataSetChanged();
            }
            return;
        }
    }

    // 将目录跳转到客户端指定的目录,如果客户端指定了显示文件的逻辑，则
    // 此处会检查文件是否需要显示
    private void browseTo(File curClickFile) {

        if (null == curClickFile) {
            return;
        }

        // A missing or unreadable target leaves the list untouched; otherwise the list is emptied
        // first, so if listFiles then returns null, as it does for a non-directory, the list stays
        // empty.
        if (curClickFile.exists() && curClickFile.canRead()) {

            if (fileList != null && !fileList.isEmpty()) {
                fileList.clear();
            }

            File[] files = curClickFile.listFiles();
            if (files == null) {
                return;
            }

            // 显示"../"
            if (!curClickFile.getAbsoluteFile().equals(sdcardDirectory)) {
                // The null placeholder is drawn as the back row by the adapter and recognised as
                // 'go up' by onItemClick.
                fileList.add(null);
            }

            // File ordering compares path names, so entries come out sorted by name with folders
            // and files mixed; every directory is kept, while a file is kept only when a listener
            // exists and its showFile returns true, so with no listener no files are listed.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    fileList.add(file);
                } else if (this.onFileBrowserListen != null
                    && this.onFileBrowserListen.showFile(file.getAbsolutePath())) {
                    fileList.add(file);
                }
            }
        }
    }
    
    /**
     * Returns false, leaving the list as it was, when there is no parent or it is missing or
     * unreadable.
     */
    private boolean upOneLevel()
    {
        boolean ret = false;
        File parent = mCurrentDirectory.getParentFile();
        if(parent != null && parent.exists() && parent.canRead())
        {
            browseTo(parent);
            ret = true;
        }
        return ret;
    }

    private class FileListAdapter extends BaseAdapter
    {

        private Context mContext;
        private LayoutInflater mInflater;

        public FileListAdapter(Context context)
        {

            mContext = context;
            mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount()
        {
            // Reads the outer fileList directly, so refilling that list and calling
            // notifyDataSetChanged is what changes the rows.
            return fileList == null ? 0 : fileList.size();
        }

        public Object getItem(int position)
        {
            return fileList.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position_, View convertView, ViewGroup parent)
        {
            
            //在需要高亮提示的情况下，最近点击到文件后，会有高亮提示
            final boolean needToHighlight = isFileClicked && highlightSelectedFile;
            
            FileBrowserHolder fileBrowserHolder;
            // A recycled view is reused only if it is not highlighted; the highlight
            // background is never reset, so a highlighted view is inflated anew.
            if(shouldRecreateViewForItem(convertView, needToHighlight))
            {

                convertView = (RelativeLayout) mInflater.inflate(R.layout.file_browser_list_item, null);
                fileBrowserHolder = new FileBrowserHolder();
                fileBrowserHolder.mIcon = (ImageView) convertView.findViewById(R.id.file_browser_list_item_Icon);
                fileBrowserHolder.mPath = (TextView) convertView.findViewById(R.id.file_browser_list_item_value_text);
                // New views start unhighlighted so they can be recycled until they are marked
                // below.
                fileBrowserHolder.isHighlightState = false;
                convertView.setTag(fileBrowserHolder);
            }
            else
            {
                fileBrowserHolder = (FileBrowserHolder)convertView.getTag();   
            }

            // Rows set icon and text each time they are bound, but never the background.
            File curFileItem = fileList.get(position_);
            if (curFileItem == null)
            {
                // 显示返回上一级"../"
                fileBrowserHolder.mIcon.setImageResource(R.drawable.file_browser_back);
                fileBrowserHolder.mPath.setText(mContext.getResources().getString(R.string.up_level_points));

            }
            else
            {
                // 显示文件或目录item图标
                if (curFileItem.isDirectory())
                {
                    // 如果是文件夹
                    fileBrowserHolder.mIcon.setImageResource(R.drawable.file_browser_catalog);
                }
                else
                {
                    // 如果是文件
                    int iconResId = -1;

                    // 获取特定的图标
                    if (onFileBrowserListen != null)
                    {
                        // The listener may return any value; zero or a negative id, such as the -1
                        // kept for an extension without its own icon, falls back to the default
                        // file icon.
                        iconResId = onFileBrowserListen.getIconResIdForFile(curFileItem
                            .getAbsolutePath());
                    }

                    // 找不到特定的图标就使用默认的图标
                    if (iconResId <= 0)
                    {
                        iconResId = R.drawable.file_browser_file;
                    }

                    // 显示图标
                    fileBrowserHolder.mIcon.setImageResource(iconResId);
                }
                // 显示item文本
                String mFileName = curFileItem.getName();
                if (mFileName == null)
                {
                    return convertView;
                };
                fileBrowserHolder.mPath.setText(mFileName);
            }
            
            // Only the row whose file equals the last readable file clicked is marked; other rows
            // keep the default background they were inflated with.
            if(needToHighlight && 
                    curFileItem!=null && 
                    curFileItem.equals(mClickedFile))
            {
                convertView.setBackgroundResource(R.color.color_highlight_listview_item);
                fileBrowserHolder.isHighlightState = true;
            }

            return convertView;
        }
        
        private boolean shouldRecreateViewForItem(View convertView, boolean needToHighlight)
        {
            if (null == convertView)
            {
                return true;
            }
            
            FileBrowserHolder fileBrowserHolder = (FileBrowserHolder)convertView.getTag();   
            // True when the view is currently highlighted.
            return fileBrowserHolder.isHighlightState;
        }
        
        /**
         * Stored as the row view's tag so recycled rows skip the findViewById lookups.
         */
        private class FileBrowserHolder
        {
            ImageView mIcon;
            TextView mPath;
            boolean isHighlightState = false; //这个View是否已经被高亮显示了
        }
        
    }
}
