/*
 * Writes formatted log lines to one text file through a single shared instance created at class
 * load. A log directory must be set first, from external storage, an app-private dir or an
 * explicit path; the file inside it is resolved once into mFile, created with an optional header,
 * and then reused. Lines go through a cached append stream kept open until close, or, when
 * auto-close is set, through a stream opened and closed for each line. A failure to create, open
 * or write the file switches file logging off until it is switched on again.
 */
package com.brarotro.android.logger;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

class FileAppender {

	public static boolean HACK_THREAD = true;
	public static String FILE_LOG_ENCODING = "UTF-8";
	public static String APP_LOG_DIRNAME = "logs";
	public static boolean DEFAULT_USE_SDCARD = false;

	private static FileAppender INSTANCE;

	private File mDirectory;
	/**
	 * Fixed once resolved: with rotation, the date in the name is the date of resolution, not of
	 * each write.
	 */
	private volatile File mFile;
	private volatile PrintStream mFilePrintStream;
	/**
	 * Master switch checked before every write; cleared on any create, open or write failure.
	 */
	private boolean mFileLogging = false;

	private SimpleDateFormat sDateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	private SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private boolean mRotateFile = false;
	private boolean autoOpenCloseStream = false;
	private String mFileHeader = "";

	static {
		INSTANCE = new FileAppender();
	}

	public static FileAppender getFileAppender() {
		return INSTANCE;
	}

	public void setFileLogging(boolean enable) {
		mFileLogging = enable;
	}

	public void close() {
		try {
			if (mFilePrintStream != null) {
				mFilePrintStream.close();
				mFilePrintStream = null;
			}
		} catch (Exception e) {
			Log.e(Logger.INTERNAL_LOGTAG, "close file", e);
		}
	}

	public void useSDCard() {
		mDirectory = Environment.getExternalStorageDirectory();
		setFileLogging(true);
		// Unlike useAppDir, this replaces mFile on every call, even when the directory is
		// unchanged.
		mFile = generateFile();
	}

	public void useAppDir(Context context) {
		File oldDirectory = mDirectory;
		mDirectory = context.getDir(APP_LOG_DIRNAME, Context.MODE_PRIVATE);
		// The file is regenerated only when the directory changes, so a repeated call keeps the
		// current file.
		if (!mDirectory.equals(oldDirectory)) {
			mFile = generateFile();
		}
		setFileLogging(true);
	}

	public void setLogDirectory(File directory) {
		// Only records the directory; mFile is resolved from it later by openStream, and only
		// while mFile is still null.
		mDirectory = directory;
	}

	public void appendFileHeader(String fileHeader) {
		mFileHeader = fileHeader;
	}

	private synchronized File generateFile() {
		if (mDirectory == null) {
			throw new IllegalStateException(
					"Log directory is not specified! Call useSDCard() or useAppDir()!");
		}
		String dateTag = currentDate();

		String fileName = "log";
		String tagValue = Config.getTag();
		if (tagValue != null) {
			// Whitespace becomes underscores: tag "My App" gives My_App_<yyyy-MM-dd>.txt with
			// rotation and My_App.txt without.
			tagValue = tagValue.replaceAll("\\s", "_");
			fileName = tagValue;
		}

		String suffix = "txt";
		String name;
		if (mRotateFile) {
			name = fileName + "_" + dateTag + "." + suffix;
		} else {
			name = fileName + "." + suffix;
		}
		File file = new File(mDirectory, name);
		try {
			Log.d(Logger.INTERNAL_LOGTAG, "Log file:" + file.getAbsolutePath());
			// The header is written only for a new file, so reopening an existing log never adds a
			// second header.
			if (!file.exists()) {
				file.createNewFile();
				writeFileHeader(file);
			}
		} catch (IOException e) {
			Log.e(Logger.INTERNAL_LOGTAG, "Log file crete failed", e);
			mFileLogging = false;
		}
		return file;
	}

	public boolean isRotateFile() {
		return mRotateFile;
	}

	public void setRotateFile(boolean rotateFile) {
		this.mRotateFile = rotateFile;
	}

	private void writeFileHeader(File file) throws IOException {
		// This stream truncates, which does no harm because the file was just created empty; a
		// line break always follows the header.
		PrintStream ps = new PrintStream(file, FILE_LOG_ENCODING);
		try {
			if (!TextUtils.isEmpty(mFileHeader)) {
				ps.print(mFileHeader);
			}
			ps.println();
		} finally {
			ps.close();
		}
	}

	private synchronized PrintStream openStream() {
		PrintStream stream = null;
		try {
			if (mFile == null) {
				mFile = generateFile();
			}
			FileOutputStream fos = new FileOutputStream(mFile, true);
			stream = new PrintStream(fos, true, FILE_LOG_ENCODING);
		} catch (IOException e) {
			Log.e(Logger.INTERNAL_LOGTAG, "Log file crete failed", e);
			mFileLogging = false;
		}
		return stream;
	}

	/**
	 * if autoOpenCloseStream is true, opens a new stream each time
	 * (the caller closes it), otherwise returns the cached stream,
	 * opening it first if needed, and keeps it open
	 */
	private synchronized PrintStream getPrintStream() {
		PrintStream stream;
		if (autoOpenCloseStream) {
			stream = openStream();
		} else {
			if (mFilePrintStream == null) {
				mFilePrintStream = openStream();
			}
			stream = mFilePrintStream;
		}

		return stream;
	}

	public void log(String tag, int level, String message, Throwable ex) {
		String levelName = Logger.getLevelName(level);
		filelogImpl(tag, levelName, message, ex);
	}

	private void filelogImpl(String tag, String level, String message, Throwable ex) {
		if (mFileLogging) {
			// Null when the file cannot be opened; that call then writes nothing.
			PrintStream ps = getPrintStream();
			if (ps != null) {
				try {
					StringBuilder sb = new StringBuilder();
					String dateTime = currentDateTime();
					sb.append(dateTime);
					sb.append(" ");
					sb.append(level);
					sb.append(" ");
					sb.append(tag);
					sb.append(" ");
					sb.append(message);
					if (ex != null) {
						String trace = Log.getStackTraceString(ex);
						sb.append(trace);
					}
					// Line format is timestamp, level name, tag and message separated by spaces,
					// with any stack trace text appended right after the message.
					ps.println(sb.toString());
					ps.flush();
				} catch (Exception e) {
					mFileLogging = false;
					Log.e(Logger.INTERNAL_LOGTAG, "Log file write error", e);
					return;
				} finally {
					// In auto-close mode the stream was opened for this line only, so it is closed
					// here even after a write error.
					if (autoOpenCloseStream) {
						ps.close();
					}
				}
			}
		}
	}

	private synchronized String currentDateTime() {
		Date date = new Date();
		return sDateTimeFormat.format(date);
	}

	String currentDate() {
		Date date = new Date();
		return sDateFormat.format(date);
	}

	public File getLogFile() {
		return mFile;
	}

	public void setAutoClose(boolean autoClose) {
		this.autoOpenCloseStream = autoClose;
	}

	@SuppressWarnings("unchecked")
	public static Context hack() {
		// Gets the application context by reflection on ActivityThread, for use when no Context is
		// passed in; any failure leaves the result null.
		Context context = null;
		try {
			Class cActivityThread = Class.forName("android.app.ActivityThread");
			Method mCurrentActivityThread = cActivityThread.getMethod("currentActivityThread", new Class[] {});
			Object currentActivityThread = mCurrentActivityThread.invoke(null, (Object[]) null);
			Method mGetApplication = cActivityThread.getMethod("getApplication", new Class[] {});
			Application application = (Application) mGetApplication.invoke(currentActivityThread, (Object[]) null);
			context = application.getApplicationContext();
		} catch (Exception e) {
			//we do not need error catch
		}
		return context;
	}
}
