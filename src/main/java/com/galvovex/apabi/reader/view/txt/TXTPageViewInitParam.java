/*
 * Bundles the extra setup a TXT page view needs on top of the base parameters: its font size, and
 * the text renderer, block processor and file reader it draws with.
 */
package com.galvovex.apabi.reader.view.txt;

import com.galvovex.apabi.domain.doc.txt.fileread.TXTFileReader;
import com.galvovex.apabi.reader.view.PageViewInitParam;
import com.galvovex.cebxkit.internal.CEBXTextRendererWrapper;
import com.galvovex.mercury.SimpleBlockProcessorWrapper;

/**
 * What a TXTPageView is set up with besides its size.
 */
public class TXTPageViewInitParam extends PageViewInitParam
{
	/**
	 * Has no initialiser, so it is 0 until set.
	 */
	public int fontSize;
	public CEBXTextRendererWrapper textRender = null;
	public SimpleBlockProcessorWrapper simpleBlockProcessor = null;
	public TXTFileReader fileReader = null;
}
