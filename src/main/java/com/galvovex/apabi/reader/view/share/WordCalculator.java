/*
 * Estimates a text's length for the share length limit, weighting wide characters differently from
 * single-byte ones. It compares the UTF-8 byte count with the character count, and scales the
 * result by a bytes-per-wide-character figure chosen from the charset detector's result.
 */
package com.galvovex.apabi.reader.view.share;

import com.galvovex.apabi.domain.doc.txt.charset.CharsetDetect;

import java.io.UnsupportedEncodingException;

public class WordCalculator {

	/**
	 * 获取length，宽字符和单字节字符按不同规则计算长度
	 * 
	 * @param shareContent 输入字符串
	 * @return 根据中英文规则计算长度
	 */
	public static int getStringLength(String shareContent) {
		if (shareContent == null)
			return 0;
		int nLen = shareContent.length();
		int nLenByte = shareContent.length();
		int nBytesPerWidthChar = 0;//每个宽字符占用字节数
		try {
			byte[] strByte = shareContent.getBytes("UTF-8");
			nLenByte = strByte.length;
			
			nBytesPerWidthChar = getBytesCountPerChar(strByte);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The detector returns 3 or 0, which becomes 2 or, after clamping, 1. For example, "ab中"
		// has 3 characters and 5 bytes. With a divisor of 2 that gives width (5-3)/2=1 and singles
		// 2, for a result of 1+2/2=2.
		nBytesPerWidthChar -= 1;
		if(nBytesPerWidthChar <= 0){
			nBytesPerWidthChar = 1;
		}
		int nLenWidth = (nLenByte - nLen) / nBytesPerWidthChar;
		int nLenSingle = nLen - nLenWidth;
		// An odd count of single characters rounds up. For example, "abc中" has width 1 and singles
		// 3, for a result of 1+1+3/2=3.
		if (nLenSingle % 2 != 0) {
			return (nLenWidth + 1 + nLenSingle / nBytesPerWidthChar);
		} else {
			return nLenWidth + nLenSingle / nBytesPerWidthChar;
		}
	}
	
	/**
	 * 根据字节内容判断编码类型，从而返回每个宽字符所占用的字节数
	 * @param bytes 字节内容
	 * @return int 字节数
	 */
	public static int getBytesCountPerChar(byte[] bytes){
		
		// Returns 0 for null or empty input. getStringLength() then clamps that value to a divisor
		// of 1.
		if(bytes == null || bytes.length == 0)return 0;
		CharsetDetect detector = new CharsetDetect();
		
		// Only the listed detector codes give 3, and every other code gives 0.
		int nCharset = detector.detectEncoding(bytes);
		
		int ret = 0;
		switch (nCharset) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 19:
			 ret = 3;
	            break;
		default:
			break;
		}
		return ret;
	}
}
