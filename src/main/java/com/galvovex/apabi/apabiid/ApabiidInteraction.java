/*
 * Performs the HTTP exchanges for sign-up, sign-in, annotation upload and download against URLs
 * supplied by request objects. signup and upload send a POST through doPost, while signin and
 * download send a GET through doGet; both helpers return the raw response body or null. Upload and
 * download bodies are zip data unpacked with ZipUtils, and sign-up, sign-in and upload replies are
 * handed to ApabiidXmlParser. Every network call first sets the calling thread's StrictMode policy
 * to LAX, so these methods do blocking I/O on whatever thread calls them.
 */
package com.galvovex.apabi.apabiid;

import com.galvovex.apabi.apabiid.account.SigninUserInfo;
import com.galvovex.apabi.apabiid.account.SignupUserInfo;
import com.galvovex.apabi.apabiid.interactiondata.BaseRequest;
import com.galvovex.apabi.apabiid.interactiondata.DownloadRequest;
import com.galvovex.apabi.apabiid.interactiondata.SigninRequest;
import com.galvovex.apabi.apabiid.interactiondata.SigninResponse;
import com.galvovex.apabi.apabiid.interactiondata.SignupRequest;
import com.galvovex.apabi.apabiid.interactiondata.SignupResponse;
import com.galvovex.apabi.apabiid.interactiondata.UploadRequest;
import com.galvovex.apabi.apabiid.interactiondata.UploadResponse;
import com.galvovex.apabi.util.BufferConvertUtil;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.ZipUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ApabiidInteraction {

	private static ApabiidInteraction interaction;
	
	/**
	 * Creates the shared instance on the first call and returns the same one afterwards.
	 */
	public static ApabiidInteraction getInstance(){
		if(interaction == null){
			interaction = new ApabiidInteraction();
		}
		return interaction;
	}
	
	
	/**
	 * Returns null when userInfo is null or the server sends no body; otherwise a response built
	 * from the parsed ReturnCode. The request body is sent as text/xml.
	 */
	public SignupResponse signup(SignupUserInfo userInfo){
		SignupResponse response = null;
		if(userInfo != null){
			SignupRequest request = new SignupRequest(userInfo);
			byte[] rspXmlData = doPost(request, false);
			if (rspXmlData != null && rspXmlData.length > 0) {
				response = ApabiidXmlParser.getInstance().getSignupResponse(rspXmlData);
			}
		}
		return response;
	}
	
	public SigninResponse signin(SigninUserInfo userInfo){
		SigninResponse response = null;
		if(userInfo != null){
			SigninRequest request = new SigninRequest(userInfo);
			byte[] rspXmlData = doGet(request);
			if (rspXmlData != null && rspXmlData.length > 0) {
				response = ApabiidXmlParser.getInstance().getSigninResponse(rspXmlData);
			}
		}
		return response;
	}
	
	/**
	 * The request body is posted as zip data and the reply is unzipped before parsing; a null or
	 * empty result at either stage gives a null response.
	 */
	public UploadResponse upload(UploadRequest request){
		UploadResponse response = null;
		if(request != null){
			byte[] rspZipData = doPost(request, true);
			if (rspZipData != null && rspZipData.length > 0) {
				rspZipData = ZipUtils.unCompress(rspZipData);
				if (rspZipData != null && rspZipData.length > 0) {
					response = ApabiidXmlParser.getInstance().getUploadResponse(rspZipData);
				}
			}
		}
		return response;
	}
	
	/**
	 * Returns the unzipped body, or the fetched bytes unchanged when they are null or empty, so an
	 * empty array from the server comes back as an empty array rather than null.
	 */
	public byte[] download(DownloadRequest request){
		byte[] rspZipByte = null;
		if(request != null){
			byte[] rspZipData = doGet(request);
			if(rspZipData != null && rspZipData.length > 0){
				rspZipData = ZipUtils.unCompress(rspZipData);
			}
			rspZipByte = rspZipData;
		}
		return rspZipByte;
	}
	
	
	/**
	 * Looks up StrictMode and its LAX policy by reflection and installs it for the current thread;
	 * any failure, such as the classes being absent, is printed and the call carries on.
	 */
	private void relaxStrictModeThreadPolicy() {
		try {
			Class<?> StrictMode = Class.forName("android.os.StrictMode");
			Class<?> ThreadPolicy = Class.forName("android.os.StrictMode$ThreadPolicy");
			 	 
			Object defaultPolicy = ThreadPolicy.getField("LAX").get(null);
			 	 
			Method setThreadPolicy = StrictMode.getMethod("setThreadPolicy", ThreadPolicy);
			setThreadPolicy.invoke(null, defaultPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Returns the response body for an HTTP 200 answer, and null for a null request, any other
	 * status or any exception.
	 */
	public byte[] doGet(BaseRequest request){
		byte[] getByte = null;
		if(request == null){
			return getByte;
		}
		relaxStrictModeThreadPolicy();
		URL url = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		String urlStr = request.getRequest();
		try {
			url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			// getResponseCode sends the GET request itself, so no explicit connect call is needed.
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				ReaderLog.e("doGet", "responseCode : " + responseCode);
				return getByte;
			}
			is = conn.getInputStream();
			if (is != null) {
				getByte = input2byte(is);
				is.close();
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getByte;
	}
	
	/**
	 * isZipData only chooses the Content-Type header; the body from request.getData is sent as is.
	 * Returns null before any network work when that body is null or empty.
	 */
	public byte[] doPost(BaseRequest request, boolean isZipData){
		byte[] postByte = null;
		if(request == null){
			return postByte;
		}
		relaxStrictModeThreadPolicy();
		URL url = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		String urlStr = request.getRequest();
		byte[] data = request.getData();
		if(data == null || data.length <= 0){
			return postByte;
		}
		
		try {
			url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			// Output must be enabled and headers set before connect, since they cannot be changed
			// once the connection is open.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			if(isZipData){
				conn.setRequestProperty("Content-Type", "application/x-zip-compressed");
			} else {
				conn.setRequestProperty("Content-Type",  "text/xml");
			}
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			
			conn.connect();

			os = conn.getOutputStream();
			os.write(data);
			if (os != null) {
				os.flush();
				os.close();
			}
			// The status is read only after the body is written and the stream closed, which
			// completes the request.
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				ReaderLog.e("doPost", "responseCode : " + responseCode);
				return postByte;
			}
			is = conn.getInputStream();
			if (is != null) {
				postByte = input2byte(is);
				is.close();
			}
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return postByte;
	}
	
	/**
	 * Wraps BufferConvertUtil so that a read failure yields null instead of an exception.
	 */
	private byte[] input2byte(InputStream inStream) {
		byte[] in2b = null;
		try {
			in2b = BufferConvertUtil.input2byte(inStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return in2b;
	}
}
