/*
 * Appends lines and exception stack traces to a log file at path, creating the file with a header
 * on first use, and can delete the file once it reaches 512 KiB. append only collects lines in the
 * shared static buffer; flush then writes the buffer out and clears it. Each write opens the file
 * in append mode and closes it again.
 */
package com.galvovex.apabi.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class DebugLog
{
	private static final int BUFFER_LEN = 1024;
	/**
	 * Every file method reads this on each call, so changing it redirects later writes.
	 */
	public static String path = "/sdcard/ApabiReader/log.txt";
	private static String EMAIL_ADDRESS_FOR_FEEDBACK = "support@mail.example";
	public static StringBuilder buffer = new StringBuilder(BUFFER_LEN);
	/**
	 * 524288 bytes, the 0.5M that the header text quotes.
	 */
	private static final int MAX_LOG_FILE_LEN = 512 * 1024;

	public static boolean isLogTooLarge()
	{
		boolean r = false;
		File file = new File(path);
		if (file.exists())
		{
			long len = file.length();
			if (len >= MAX_LOG_FILE_LEN)
			{
				r = true;
			}
		}
		return r;
	}

	public static void deleteLogFile()
	{
		File file = new File(path);
		if (file.exists())
		{
			file.delete();
		}
	}

	public static void deleteLogFileIfTooLarge()
	{
		if (isLogTooLarge())
		{
			deleteLogFile();
		}
	}

	public static boolean isLogFileExists()
	{
		File file = new File(path);
		return file.exists();
	}

	public static boolean e(String s)
	{
		boolean r = true;
		// String.valueOf turns a null message into the text null.
		StringBuilder sb = new StringBuilder(String.valueOf(s));
		sb.append('\n');
		String line = sb.toString();
		// The result is ignored; if creation failed, the FileWriter below still creates the file
		// itself, just without the header.
		createFileIfNeed();
		try
		{
			FileWriter fw = new FileWriter(path, true);
			fw.append(line);
			fw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			r = false;
		}
		return r;
	}

	public static boolean append(String s)
	{
		// The newline goes before each entry, so the buffer starts with a line break and has none
		// at the end.
		buffer.append('\n');
		buffer.append(s);
		return true;
	}

	public static void cleanBuffer()
	{
		buffer = new StringBuilder(BUFFER_LEN);
	}

	/**
	 * 返回是否写入成功
	 * 写入不成功时buffer不清空
	 */
	public static boolean flush()
	{
		boolean r = true;
		if (buffer.length() != 0)
		{
			createFileIfNeed();
			try
			{
				FileWriter fw = new FileWriter(path, true);
				fw.append(buffer.toString());
				fw.close();
				buffer = new StringBuilder(BUFFER_LEN);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				r = false;
			}
		}
		return r;
	}

	private static boolean createFileIfNeed()
	{
		File file = new File(path);
		if (!file.exists())
		{
			try
			{
				// The header is written only when the file is newly created, never into an
				// existing log.
				boolean rt = file.createNewFile();
				if (rt == false)
				{
					return false;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}

			try
			{
				FileWriter fw = new FileWriter(path, true);
				StringBuilder sb = new StringBuilder(BUFFER_LEN);
				sb.append("\tApabi Reader错误日志\n");
				sb.append("\tApabi Reader Error Log\n");
				sb.append("请将日志发往电子邮箱：");
				sb.append(EMAIL_ADDRESS_FOR_FEEDBACK);
				sb.append("，以便我们为您解决问题，提高产品质量\n。");
				sb.append("此日志文件变得大于0.5M时，会被程序自动清理。\n");
				sb.append("Please send this log file to Email : ");
				sb.append(EMAIL_ADDRESS_FOR_FEEDBACK);
				sb.append(", we will fix the problems as soon as possible.\n");
				sb.append("This file will get deleted when it is bigger than 0.5M.\n\n");
				fw.write(sb.toString());
				fw.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * Synchronized, unlike the other writers, so only concurrent e(Exception) calls are serialized
	 * with each other.
	 */
	public static synchronized boolean e(Exception e)
	{
		boolean r = false;
		if (e != null)
		{
			createFileIfNeed();
			FileWriter fw;
			PrintWriter pw;
			try
			{
				fw = new FileWriter(path, true);
				if (fw == null)
				{
					return r;
				}
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				return r;
			}
			pw = new PrintWriter(fw, true);

			e.printStackTrace(pw);
			pw.close();

			r = true;
		}
		return r;
	}

	/**
	 * Formats bytes as space-separated two-digit uppercase hex; for example, {0x0A, -1} gives 0A
	 * FF. Empty or null input gives an empty string.
	 */
	public static String getRepresentationBytes(byte[] bytes)
	{
		if (bytes == null || bytes.length == 0)
		{
			return "";
		}
		final int buffer_len = 128;
		StringBuilder sb = new StringBuilder(buffer_len);
		for (int i = 0, count = bytes.length; i < count; ++i)
		{
			Integer value = (int) bytes[i];
			// A negative byte widens to a negative int whose hex has eight digits (-1 gives
			// ffffffff), so the last two digits are kept.
			String str = Integer.toHexString(value);
			int len = str.length();
			if (len == 0)
			{
				sb.append("00");
			}
			else if (len == 1)
			{
				sb.append("0");
				sb.append(str.toUpperCase().charAt(0));
			}
			else if (len == 2)
			{
				str = str.toUpperCase();
				sb.append(str);
			}
			else
			{
				sb.append(str.substring(len - 2).toUpperCase());
			}

			sb.append(' ');
		}
		// Removes the trailing space after the last byte.
		sb.deleteCharAt(sb.length() - 1);
		String r = sb.toString();
		return r;
	}
}
