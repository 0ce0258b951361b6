/*
 * Chooses the directory that downloads are written to. Each variant places a "core" folder under a
 * storage root (the external app cache, the external storage root on old platforms, or the
 * internal cache) and creates the folder if it is missing. getCacheDir adds an optional subfolder
 * and falls back to the base folder when the subfolder cannot be made.
 */
package cn.bratatro.drabevia.video;

import android.content.Context;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Environment;

import java.io.File;

public class VideoDownloadCacheDir {

	public static final int DOWNLOAD_LOCATION_AUTO = 0;
	public static final int DOWNLOAD_LOCATION_SDCARD = 1;
	public static final int DOWNLOAD_LOCATION_ROM = 2;


	
	private static final String cacheBaseDirName = "core";
	

	/**
	 * Prefers the external app cache. Below FROYO it uses the external storage root, and only when
	 * that storage is mounted. When either path yields null it falls back to the internal cache.
	 */
	public static File getCacheBaseDir(Context context) {
		File baseCacheDir = null;
		
		if(VERSION.SDK_INT >= VERSION_CODES.FROYO) {
			baseCacheDir = context.getExternalCacheDir();
		} else {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				baseCacheDir = Environment.getExternalStorageDirectory();
			}
		}
		
		if(baseCacheDir == null) {
			baseCacheDir = context.getCacheDir();
		}
		
		File coreCacheBaseDir = null;
		if(baseCacheDir != null){
			coreCacheBaseDir = new File(baseCacheDir, cacheBaseDirName);
			if(!coreCacheBaseDir.exists()){
				coreCacheBaseDir.mkdirs();
			}
		}
		
		return coreCacheBaseDir;
	}
	
	
	/**
	 * SDCARD never falls back to internal storage and returns null when external storage is
	 * unavailable. ROM always uses the internal cache, because baseCacheDir is still null when
	 * that case runs. Any unknown location value returns null.
	 */
	public static File getCacheBaseDir(Context context, int downloadLocation) {
		File baseCacheDir = null;
		
		switch (downloadLocation) {
		case DOWNLOAD_LOCATION_AUTO:
			baseCacheDir = getCacheBaseDir(context);
			break;
		case DOWNLOAD_LOCATION_SDCARD:
			
			if(VERSION.SDK_INT >= VERSION_CODES.FROYO) {
				baseCacheDir = context.getExternalCacheDir();
			} else {
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					baseCacheDir = Environment.getExternalStorageDirectory();
				}
			}
			
			File coreCacheBaseDir = null;
			if(baseCacheDir != null){
				coreCacheBaseDir = new File(baseCacheDir, cacheBaseDirName);
				if(!coreCacheBaseDir.exists()){
					coreCacheBaseDir.mkdirs();
				}
			}
			
			baseCacheDir = coreCacheBaseDir;
			
			break;
		case DOWNLOAD_LOCATION_ROM:
			
			if(baseCacheDir == null) {
				baseCacheDir = context.getCacheDir();
			}
			
			File tempCacheBaseDir = null;
			if(baseCacheDir != null){
				tempCacheBaseDir = new File(baseCacheDir, cacheBaseDirName);
				if(!tempCacheBaseDir.exists()){
					tempCacheBaseDir.mkdirs();
				}
			}
			
			baseCacheDir = tempCacheBaseDir;
			
			break;

		default:
			break;
		}
		
		return baseCacheDir;
	}
	
	
	/**
	 * Example: subCacheDirName "video" with SDCARD gives <external cache>/core/video, and a blank
	 * name gives core itself. If the subfolder cannot be created, the base core folder is returned
	 * instead. The result is null only when the base is null.
	 */
	public static File getCacheDir(Context context, String subCacheDirName, int downloadLocation) {
		File cacheDir = null;
		File baseCacheDir = getCacheBaseDir(context, downloadLocation);

		if(baseCacheDir != null) {
			if(subCacheDirName == null || subCacheDirName.trim().length() == 0) {
				cacheDir = baseCacheDir;
			} else {
				cacheDir = new File(baseCacheDir, subCacheDirName);
			}
		}
		
		if(cacheDir == null || (!cacheDir.exists() && !cacheDir.mkdirs())) {
			cacheDir = null;
		}
		
		if(cacheDir == null) {
			cacheDir = baseCacheDir;
		}
		
		return cacheDir;
	}
	
}
