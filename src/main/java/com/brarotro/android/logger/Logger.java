/*
 * Provides per-tag logger objects that send each message at or above their level to logcat and,
 * when enabled, to the shared file appender. Class loading reads /log.properties once and turns
 * its values into static defaults and appender settings. Each new Logger copies the level and both
 * output flags from those statics at construction, so later changes to them affect only loggers
 * created afterwards. Loggers also upload the current log file over a URL connection, dump device
 * and app info as INFO messages, and close the shared file stream.
 */
package com.brarotro.android.logger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple logger for Android. You can output your logs to LogCat and File. Log
 * file has format:
 * 
 * <pre>
 * timestamp LEVEL tag message
 * </pre>
 * 
 */
public class Logger {

	public static final int VERBOSE = Log.VERBOSE;
	public static final int DEBUG = Log.DEBUG;
	public static final int INFO = Log.INFO;
	public static final int WARN = Log.WARN;
	public static final int ERROR = Log.ERROR;
	static final String INTERNAL_LOGTAG = "logger";

	/**
	 * Static initializers run in textual order, so this takes the built-in tag first and
	 * initialize replaces it only when the config file loads.
	 */
	private static String TAG = Config.getTag();
	public static String FILE_LOG_ENCODING = "UTF-8";
	public static String APP_LOG_DIRNAME = "logs";
	public static boolean DEFAULT_ANDROID_LOGGING = true;
	public static boolean DEFAULT_USE_SDCARD = false;
	public static boolean DEFAULT_FILE_LOGGING = false;
	private static String UPLOAD_URL = "";

	private static boolean sDebug = true;

	public static int DEFAULT_LOGLEVEL = VERBOSE;

	static {
		initialize();
	}

	private static void initialize() {
		boolean useConfig = Config.load(Logger.class);

		if (useConfig) {
			TAG = Config.getTag();
			DEFAULT_USE_SDCARD = Config.isSdcard();
			DEFAULT_ANDROID_LOGGING = Config.isAndroid();
			DEFAULT_FILE_LOGGING = Config.isFile();
			UPLOAD_URL = Config.getUrl();

			String logDir = Config.getLogdir();

			FileAppender appender = FileAppender.getFileAppender();
			appender.setRotateFile(Config.isRotate());
			
			// An explicit logdir wins over sdcard; the app-private dir is tried only when file
			// logging is on and reflection is allowed.
			if (!TextUtils.isEmpty(logDir)) {
				File file = new File(logDir);
				appender.setLogDirectory(file);
			} else {
				if (Config.isSdcard()) {
					appender.useSDCard();
				} else {
					if (DEFAULT_FILE_LOGGING && FileAppender.HACK_THREAD) {
						try {
							// If reflection yields no context, useAppDir throws and the error is
							// only logged, leaving no directory set.
							Context hackContext = FileAppender.hack();
							appender.useAppDir(hackContext);
						} catch (Exception e) {
							Log.e(Logger.INTERNAL_LOGTAG, "useAppDir error", e);
						}
					}
				}
			}
			
			// Applied in every branch, so file=false in the config turns writing off even after
			// useSDCard or useAppDir turned it on.
			appender.setFileLogging(DEFAULT_FILE_LOGGING);
			appender.setAutoClose(Config.isAutoClose());
			
			if (!TextUtils.isEmpty(Config.getLevel())) {
				// Matching ignores case: level=warn selects WARN, so DEBUG and VERBOSE messages
				// are dropped; an unknown name keeps the previous default.
				String level = Config.getLevel().toUpperCase();
				if ("VERBOSE".equals(level)) {
					DEFAULT_LOGLEVEL = VERBOSE;
				} else if ("DEBUG".equals(level)) {
					DEFAULT_LOGLEVEL = DEBUG;
				} else if ("INFO".equals(level)) {
					DEFAULT_LOGLEVEL = INFO;
				} else if ("WARN".equals(level)) {
					DEFAULT_LOGLEVEL = WARN;
				} else if ("ERROR".equals(level)) {
					DEFAULT_LOGLEVEL = ERROR;
				}
			}

		}
	}

	private int mLevel = DEFAULT_LOGLEVEL;

	/**
	 * This flag and the appender's own switch must both be true for a line to reach the file.
	 */
	public boolean mFileLogging = DEFAULT_FILE_LOGGING;
	public boolean mAndroidLogging = DEFAULT_ANDROID_LOGGING;

	private String mTag;

	public static Logger getLogger() {
		// Uses the tag resolved at class load, which the config can override.
		Logger logger = new Logger(TAG);
		return logger;
	}
	
	public static Logger getLogger(String tag) {
		Logger logger = new Logger(tag);
		return logger;
	}

	public static Logger getLogger(Class clazz) {
		Logger logger = new Logger(clazz.getSimpleName());
		return logger;
	}

	private Logger(String tag) {
		mTag = tag;
	}
	
	public void setAndroidLogging(boolean androidLogging) {
		this.mAndroidLogging = androidLogging;
	}

	public void setLevel(int level) {
		this.mLevel = level;
	}


	public void error(String msg) {
		androidlog(ERROR, msg, null);
		filelog(ERROR, msg, null);
	}

	public void error(String msg, Throwable tr) {
		androidlog(ERROR, msg, tr);
		filelog(ERROR, msg, tr);
	}

	public void debug(String msg) {
		androidlog(DEBUG, msg, null);
		filelog(DEBUG, msg, null);
	}
	
	public void debug(String msg, Throwable tr) {
		androidlog(DEBUG, msg, tr);
		filelog(DEBUG, msg, tr);
	}

	public void info(String msg) {
		androidlog(INFO, msg, null);
		filelog(INFO, msg, null);
	}
	
	public void info(String msg, Throwable tr) {
		androidlog(INFO, msg, tr);
		filelog(INFO, msg, tr);
	}

	public void verbose(String msg) {
		androidlog(VERBOSE, msg, null);
		filelog(VERBOSE, msg, null);
	}

	public void verbose(String msg, Throwable tr) {
		androidlog(VERBOSE, msg, tr);
		filelog(VERBOSE, msg, tr);
	}

	public void warning(String msg) {
		androidlog(WARN, msg, null);
		filelog(WARN, msg, null);
	}

	public void warning(String msg, Throwable tr) {
		androidlog(WARN, msg, tr);
		filelog(WARN, msg, tr);
	}

	private void androidlog(int level, String msg, Throwable ex) {
		if (mAndroidLogging && level >= mLevel) {
			if (ex != null) {
				String trace = Log.getStackTraceString(ex);
				msg += "\n" + trace;
			}
			// Log.println takes the numeric level directly, so the constants above map one-to-one
			// to logcat priorities.
			Log.println(level, mTag, msg);
		}
	}

	private void filelog(int level, String message, Throwable ex) {
		// Same level filter as the logcat output, but independent of mAndroidLogging.
		if (level >= mLevel) {
			filelogImpl(level, message, ex);
		}
	}

	private void filelogImpl(int level, String message, Throwable ex) {
		if (mFileLogging) {
			FileAppender appender = FileAppender.getFileAppender();
			appender.log(mTag, level, message, ex);
		}
	}

	/**
	 * Upload log file to server
	 * 
	 * @param urlString target url; if it ends with "/", a generated file name is appended
	 * @return true if the log file was sent
	 */
	public boolean upload(String urlString) {
		
		FileAppender appender = FileAppender.getFileAppender();
		File file = appender.getLogFile();
		
		Log.d(Logger.INTERNAL_LOGTAG, "upload:["+file+"]");
		boolean result = false;
		// No file is known until the appender has resolved one, so uploading before any setup
		// returns false.
		if (file == null) {
			result = false;
		} else {
			try {
				// For example, product "sdk phone" with tag Log gives
				// sdk_phone_Log_<yyyyMMdd_HHmmss>.txt, with spaces and dots turned into
				// underscores.
				if (urlString.endsWith("/")) {
					String product = Build.PRODUCT;
					String logTag = TAG;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String fileName = product + "_" + logTag + "_" + sdf.format(new Date());
					fileName = fileName.replaceAll("\\s", "_");
					fileName = fileName.replace(".", "_");
					fileName += ".txt";
					urlString += fileName; 
				}
				if (Logger.sDebug) {
					Log.d(Logger.INTERNAL_LOGTAG, "url:[" + urlString + "]");
				} 
				URL url = new URL(urlString);
				URLConnection con = url.openConnection();
				con.setDoOutput(true);
				con.connect();
				OutputStream out = con.getOutputStream();
				try {
					// Copies the file into the request body in 8 KB chunks until read returns -1.
					byte[] buff = new byte[8192];
					FileInputStream in = new FileInputStream(file);
					try {
						int len;
						while((len = in.read(buff)) != -1) {
							out.write(buff, 0, len);
						}
						out.flush();
					} finally {
						in.close();
					}
				} finally {
					out.close();
				}
				// Reading the answer sends the request; an error answer throws here.
				con.getInputStream().close();
				// True only after the server has taken the whole file.
				result = true;
			} catch (Exception e) {
				Log.e(Logger.INTERNAL_LOGTAG, "upload error", e);
				result = false;
			}
		}
		return result;
	}

	/**
	 * With no config the stored URL is empty, new URL rejects it, and the call returns false.
	 */
	public boolean upload() {
		// upload using url from config or default properties
		return upload(UPLOAD_URL);
	}

	public File getLogFile() {
		FileAppender appender = FileAppender.getFileAppender();
		File file = appender.getLogFile();
		return file;
	}

	static String getLevelName(int level) {
		// Any value other than the five level constants maps to an empty name.
		String levelName = "";
		switch (level) {
		case VERBOSE:
			levelName = "VERBOSE";
			break;
		case DEBUG:
			levelName = "DEBUG";
			break;
		case INFO:
			levelName = "INFO";
			break;
		case WARN:
			levelName = "WARN";
			break;
		case ERROR:
			levelName = "ERROR";
			break;
		}
		return levelName;
	}

	public void setLogDirectory(File directory) {
		FileAppender appender = FileAppender.getFileAppender();
		appender.setLogDirectory(directory);
	}

	public void useSDCard() {
		FileAppender appender = FileAppender.getFileAppender();
		appender.useSDCard();
	}

	public void useAppDirectory(Context context) {
		FileAppender appender = FileAppender.getFileAppender();
		appender.useAppDir(context);
	}

	public void dumpBuildInfo(){
		// Dumps go through info, so they are dropped when the level is above INFO.
		String s = Info.getBuildInfo();
		info(s);
	}

	public void dumpAppInfo(Context context) {
		String s = Info.getAppInfo(context);
		info(s);
	}

	public void dumpDisplayInfo(Context context) {
		String s = Info.getDisplayInfo(context);
		info(s);
	} 

	
	public void dumpVersionInfo(Context context) {
		String s = Info.getAppVersion(context);
		info(s);
	}

	/**
	 * Release resources
	 */
	public void close() {
		// Closes the stream shared by all loggers; in cached mode the next file write reopens it
		// in append mode.
		FileAppender appender = FileAppender.getFileAppender();
		if (appender != null) {
			appender.close();
		}
	}

	/**
	 * Asks the media scanner to scan the external storage,
	 * so that MTP clients see its files.
	 */
	public static void rescanMTP(Context context) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				       Uri.parse("file://" + Environment.getExternalStorageDirectory())));
	}
}
