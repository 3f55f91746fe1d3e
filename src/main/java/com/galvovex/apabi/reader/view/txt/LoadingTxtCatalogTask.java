/*
 * Loads a TXT book's table of contents from an XML file on a background thread and hands it to a
 * receiver. `init` must succeed before the task is executed. It stores the receiver and context
 * and takes the file path from the receiver. `doInBackground` calls `loadCatalog`, which parses
 * the file with DOM. It builds a `TxtCatalog` from the `FilePath` and `CharSize` elements, then
 * adds one element per `CatalogNode` from its `Title` and `PosInChar` children. `onPostExecute`
 * passes the status flag and the catalog, or null, to the receiver.
 */
package com.galvovex.apabi.reader.view.txt;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galvovex.apabi.domain.doc.txt.TxtCatalog;
import com.galvovex.apabi.domain.doc.txt.TxtCatalogElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * TXT目录加载异步任务。
 */
public class LoadingTxtCatalogTask extends AsyncTask<String, String, TxtCatalog> {
	protected static final String TAG = "LoadingTxtCatalogTask";
	/**
	 * Read once per catalog node inside the parsing loop; `volatile` so a write from another
	 * thread is seen by the background thread.
	 */
	private volatile boolean mIsRunning = true;
	private Context mContext = null;
	private ReceiverOfLoadedTxtCatalog mLoadedReceiver = null;
	/**
	 * Status reported to the receiver: -1 until `loadCatalog` sets it, 0 after the node loop ends,
	 * 2 when the file does not exist; it stays -1 when parsing throws.
	 */
	private int mResultFlag = -1;
	private String mPathForLoading = null;
	/**
	 * Returns false and changes nothing if either argument is null; otherwise it resets the flag
	 * and copies the path from the receiver now, so the task loads whatever path the receiver gave
	 * at this moment.
	 */
	public boolean init(ReceiverOfLoadedTxtCatalog receiver,Context context){
		boolean ret = false;
		if(  (receiver != null) 
				&&(context != null)	 ){
			ret = true;
			mLoadedReceiver = receiver;
			mContext = context;
			mResultFlag = -1;
			mPathForLoading = mLoadedReceiver.getPathForLoading();
		}
		return ret;
		
	}
	private boolean isReadyForRunning(){
		return ((mContext != null) 
				&&(mLoadedReceiver != null) );
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Only logs here; `doInBackground` repeats the check and returns null, so an unready task
		// still reaches the receiver with a null catalog.
		if(!isReadyForRunning()){
			Log.e("Error", "task not ready to run!");
		}
	}
	@Override
	protected TxtCatalog doInBackground(String... params) {
		TxtCatalog ret = null;
		if(isReadyForRunning()){
			ret = loadCatalog();
		}
		return ret;
	}

	@Override
	protected void onProgressUpdate(String... values) {
	}
	@Override
	protected void onPostExecute(TxtCatalog result) {
		super.onPostExecute(result);
		if(mLoadedReceiver != null){
			// `AsyncTask` runs this on the UI thread, so the receiver gets the flag and catalog
			// there.
			mLoadedReceiver.postLoading(mResultFlag,result);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	/**
	 * 加载TXT文件目录。
	 * @return the loaded catalog, or null if the file is missing or cannot be parsed
	 */
	private TxtCatalog loadCatalog(){
		TxtCatalog ret = null;
		final File file = new File(mPathForLoading);		
		if( !file.exists() ){
			// error !
			mResultFlag = 2;
			return ret;
		}
		final ArrayList<TxtCatalogElement> elements = new ArrayList<TxtCatalogElement>();
		try {

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(file);
			Element root = doc.getDocumentElement();
			
			// set certainties for the catalog
			NodeList filePathNode = root.getElementsByTagName("FilePath");
			String filePathRecorded = getNodeValue(filePathNode);
			NodeList charSizeList = root.getElementsByTagName("CharSize");
			String strCharSize = getNodeValue(charSizeList);
			long charSize = 0;
			if(strCharSize != null){
				// A missing `CharSize` leaves the size at 0; non-numeric text throws
				// `NumberFormatException`, caught below, and the whole load returns null.
				charSize = Long.parseLong(strCharSize);
			}
			// Built before the nodes are read, so a file with no `CatalogNode` still yields a
			// catalog with its size and recorded path.
			ret = new TxtCatalog(charSize,filePathRecorded);
			// parse data one by one
			NodeList nodeList = root.getElementsByTagName("CatalogNode");
			int itemCount = nodeList.getLength();
			for(int i=0;i<itemCount;i++){
				// check status; interrupt if needed.
				if(!mIsRunning){
					// loading user cancelled
					mResultFlag = 1;
					break;
				}
				final Element itemNode = (Element) nodeList.item(i);
				if(itemNode == null){
					Log.e(TAG, "null pointer ! itemNode");
				}
				NodeList titleNode = itemNode.getElementsByTagName("Title");
				String catalogTitle = getNodeValue(titleNode);
				if(catalogTitle == null){
					Log.w(TAG,"null catalog title!");
				}
				NodeList posNode = itemNode.getElementsByTagName("PosInChar");
				if(posNode == null){
					Log.e(TAG,"null position for catalog.");
				}
				String strPos = getNodeValue(posNode);
				if(strPos == null){
					Log.e(TAG, "strPos is null!");
				}
				// A missing `PosInChar` leaves `strPos` null, and `Long.parseLong(null)` throws
				// `NumberFormatException`, so one bad node discards the whole catalog.
				long catalogPosInChar = Long.parseLong(strPos);
				
				elements.add(new TxtCatalogElement(catalogTitle,catalogPosInChar));
				// The same list is passed on every iteration, so the catalog receives the list as
				// it grows.
				ret.setElements(elements);
			}	// end for
			mResultFlag = 0; // normally
			return ret;
			
		} catch (NumberFormatException e) {
			Log.e("Parse", e.toString());
		} catch (IOException e) {
			Log.e("I/O",e.toString());
		} catch(SAXException e){
			Log.e("I/O",e.toString());
		} catch (ParserConfigurationException e) {
			Log.e("I/O",e.toString());
		} catch(Exception e){
			Log.e("OtherException",e.toString());
			
		}
		// Any caught exception ends here with null, even if a catalog was partly built; the flag
		// keeps its value from `init`.
		return null;
	}
	/**
	 * Get the text of a single element (Node).
	 * @param nodeList The input node list ( to extract the first element from )
	 * @return The textual data of the node. 
	 */
	private String getNodeValue(NodeList nodeList){
		String ret = null;
		if(nodeList == null){
			Log.e(TAG, "input error ! null pointer !");
		}
		// Only the first matching element's first child is used; for `<CharSize>1024</CharSize>`
		// this returns "1024", and for no match or an empty element it returns null.
		Node item = nodeList.item(0);
		if(item != null){
			Node firstChild = item.getFirstChild();
			if(firstChild != null){
				ret = firstChild.getNodeValue();
			}
		}
		return ret;
	}	
	
}
