/*
 * Reads optional logger settings from the classpath resource /log.properties into static fields
 * that start with built-in defaults, and exposes them through static getters. load must run before
 * the getters reflect the file; when the resource is missing or cannot be read, the fields keep
 * their current values, which are the defaults on a first call.
 */
package com.brarotro.android.logger;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

class Config {
	
	private static String tag = "Log";
	private static String url = "";
	private static String logdir = "";
	private static String level = "";
	private static boolean androidLogging = true;
	private static boolean file = false;
	private static boolean sdcard = false;
	private static boolean rotate = false;
	private static boolean autoClose = false;

	/**
	 * 
	 * @param clazz class used to look up /log.properties
	 * @return true, if config file found and loaded,
	 * otherwise return false and file config don't loaded
	 */
	static boolean load(Class clazz) {
		boolean loaded = false;
		try {
			InputStream in = clazz.getResourceAsStream("/log.properties");
			if (in == null) {
				// no config file
				Log.v(Logger.INTERNAL_LOGTAG, "/log.properties is empty. use default");
			} else {
				Properties props = new Properties();
				try {
					props.load(in);
				} finally {
					// Closing in finally releases the stream even when parsing throws; the
					// exception then reaches the outer catch before any field is changed, so load
					// returns false.
					in.close();
				}
		
				// Each key present in the file overrides the current value and each absent key
				// keeps it, so a second load layers on top of the first.
				androidLogging = boolProperty(props, "android", androidLogging);
				file = boolProperty(props, "file", file);
				sdcard = boolProperty(props, "sdcard", sdcard);
				url = stringProperty(props, "upload", url);
				tag = stringProperty(props, "tag", tag);
				logdir = stringProperty(props, "logdir", logdir);
				level = stringProperty(props, "level", level);
				rotate = boolProperty(props, "rotate", rotate);
				autoClose = boolProperty(props, "autoClose", autoClose);
				loaded = true;
			}
		} catch (Exception e) {
			Log.e(Logger.INTERNAL_LOGTAG, "load config error", e);
		}
		
		return loaded;
	}
	
	/**
	 * A key present with an empty value yields an empty string, not the default.
	 */
	private static String stringProperty(Properties p, String key, String defaultValue) {
		String value = defaultValue;
		if (p.containsKey(key)) {
			value = p.getProperty(key);
		}
		return value;
	}
	
	private static boolean boolProperty(Properties p, String key, 
			boolean defaultValue) {
		boolean value = defaultValue;
		if (p.containsKey(key)) {
			String v = p.getProperty(key);
			// parseBoolean gives true only for "true" in any letter case; other text such as "yes"
			// or "1" gives false rather than the default.
			value = Boolean.parseBoolean(v);
		} 
		return value;
	}

	public static String getTag() {
		return tag;
	}

	public static String getUrl() {
		return url;
	}

	public static String getLevel() {
		return level;
	}

	public static boolean isAndroid() {
		return androidLogging;
	}

	public static boolean isFile() {
		return file;
	}

	public static boolean isSdcard() {
		return sdcard;
	}

	public static String getLogdir() {
		return logdir;
	}

	public static boolean isRotate() {
		return rotate;
	}

	public static boolean isAutoClose() {
		return autoClose;
	}
	
	
}
