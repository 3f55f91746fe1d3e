/*
 * Fetches XML documents and cover images over HTTP. The XML readers turn a connection or a stream
 * into a DOM Document and return null on failure. getBookImage decodes a cover straight from an
 * HTTP response, while getBookImageByTempFile first saves the cover to a cache file named by
 * metaId, decodes from that file and reuses it on later calls. normalizeURL percent-encodes spaces
 * and non-ASCII bytes in a URL string.
 */
package com.galvovex.apabi.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;

public class DownloadUtil
{
	/**
	 * 获取url所指向的xml文档
	 * @return 指定xml文档串对应的Document树，null表示获取过程中发生错误
	 */
	public static Document getXMLDocument(HttpURLConnection conn)
	{
		Document document = null;
		if (conn == null)
		{
			document = null;
		}
		else
		{
			try
			{
				// The connection is disconnected only after parsing returns; if getInputStream
				// throws, the trace is printed and null is returned.
				document = DownloadUtil.getXMLDocument(conn.getInputStream());
				conn.disconnect();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return document;
	}

	public static Document getXMLDocument(InputStream httpStream)
	{
		Document document = null;
		if (httpStream == null)
		{
			document = null;
		}
		else
		{
			try
			{
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				// 禁止解析外部实体
				try
				{
					// If the parser rejects these features, the exception is ignored and parsing
					// continues, with entity-reference expansion still turned off below.
					docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (ParserConfigurationException e)
				{
					// 解析器不支持这些特性
				}
				docBuilderFactory.setExpandEntityReferences(false);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				document = docBuilder.parse(httpStream);
				// The stream is closed only after a successful parse.
				httpStream.close();
			}
			catch (IOException e)
			{
					return null;
			}
			catch (Exception e)
			{
					return null;
			}
		}
		return document;
	}

	public static Bitmap getBookImage(String imageUrl)
	{

		Bitmap bitmapBookCover;
		URL booksUrl;
		try
		{
			// An empty URL returns null; a null URL throws, the exception is caught, and null is
			// returned too.
			if (imageUrl.length() > 0)
			{
				booksUrl = new URL(imageUrl);

				HttpGet httpRequest = new HttpGet(booksUrl.toURI());
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				// BufferedHttpEntity reads the whole response body into memory before decoding.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				InputStream instream = bufHttpEntity.getContent();

				// decodeStream yields null when the data is not a decodable image.
				bitmapBookCover = BitmapFactory.decodeStream(instream);

				instream.close();
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return bitmapBookCover;
	}

	public static Bitmap getBookImageByTempFile(String metaId, String urlOfCover)
	{
		Bitmap bitmapCover = null;
		try
		{
			if (urlOfCover.length() > 0)
			{
				//创建临时目录
				ReaderDataEntry instance = ReaderDataEntry.getInstance();
				String dwCachePath = instance.getApabiReaderCacheRoot();
				// The cache root is joined directly with the current shop directory name, with no
				// separator added, and then tempCover is appended.
				String tempPath = dwCachePath + JusCenter.getOnlineShopCurrentDirName() + File.separator + "tempCover";
				File tempCoverPath = new File(tempPath);
				if (!tempCoverPath.exists())
				{
					tempCoverPath.mkdirs();
				}

				File file = null;

				//检测封面是否存在
				String fileName = tempPath + File.separator + metaId + ".bmp";

				file = new File(fileName);

				// An existing cover file is reused without downloading, so a saved cover is not
				// refreshed.
				if (!file.exists())
				{
					try
					{
					// The empty file is created first; on any failure it is deleted, so a partial
					// file is not treated as cached.
					file.createNewFile();
					//下载封面
					URL imageUrl = new URL(urlOfCover);
					HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
					conn.setDoInput(true);
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					DataOutputStream dos = new DataOutputStream(fos);
					BufferedInputStream bis = new BufferedInputStream(is);
					int count = 0;
					byte buf[] = new byte[1024];
					do
					{
						// Copies in 1 KiB chunks until read returns -1 or 0.
						int numread = bis.read(buf);
						if (numread <= 0)
						{
							break;
						}
						dos.write(buf, 0, numread);
						count += numread;
					}
					while (true);

					if (bis != null)
					{
						bis.close();
					}

					if (dos != null)
					{
						dos.close();
					}

					if (fos != null)
					{
						fos.close();
					}

					if (is != null)
					{
						is.close();
					}

					if (conn != null)
					{
						conn.disconnect();
					}
					}
					catch (Exception e)
					{
						file.delete();
						// Rethrown to the outer catch, which ignores it, so the method returns
						// null.
						throw e;
					}
				}
				bitmapCover = BitmapFactory.decodeFile(fileName);
			}
		}
		catch (Exception e)
		{
		}

		return bitmapCover;
	}

	/**
	 * Encodes the string with the platform default charset, keeps ASCII bytes other than space,
	 * and writes the rest as lowercase %xx. For example, a space gives %20 and the UTF-8 bytes of
	 * é give %c3%a9.
	 */
	public static String normalizeURL(String urlPath)
	{
		String formatedURI = "";
		byte[] buffer = urlPath.getBytes();
		for (int i = 0; i < buffer.length; ++i)
		{
			byte c = buffer[i];
			if ((c < 0) || (c == ' '))
			{
				formatedURI += String.format("%%%02x", c);
			}
			else
			{
				formatedURI += (char) c;
			}
		}
		return formatedURI;
	}
}
