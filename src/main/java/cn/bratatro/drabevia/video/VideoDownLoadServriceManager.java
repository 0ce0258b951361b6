/*
 * Singleton that starts and stops the download service through one reused Intent built from a
 * fixed action string, and checks whether given services are running. startService writes the flag
 * and the optional bundle onto that same intent before each call, so each call overwrites the
 * previous call's extras. The two running checks scan every running service reported by
 * ActivityManager for an exact class name.
 */
package cn.bratatro.drabevia.video;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

public class VideoDownLoadServriceManager {
	
	
	public static final String FLAG_START_SERVICE = "START_SERVICE";
	public static final String FLAG_RESUME_SERVICE = "RESUME_SERVICE";
	public static final String SERVICE_ADDITIONAL_BUNDLE = "SERVICE_ADDITIONAL_BUNDLE";
	
	private static final String SERVICE_INTENT_ACTION = "cn.bratatro.drabevia.video.VideoDownloadService";
	
	private Intent intent;
	
    private static VideoDownLoadServriceManager downloadServiceManager = null;
	
	private VideoDownLoadServriceManager(){
		
		intent = new Intent(SERVICE_INTENT_ACTION);
		
	}
	
	public static VideoDownLoadServriceManager getInstance(){
		
		if(downloadServiceManager == null){
			
			downloadServiceManager = new VideoDownLoadServriceManager();
			
		}
		
		return downloadServiceManager;
		
	}
	
	
	public void startService(Context context, String intentDataFlag){
		
		startService(context, intentDataFlag, null);
		
	}
	
	public void startService(Context context, String intentDataFlag, Bundle additionalBundle){
		
		if(intent != null){
			
			// The flag travels under the "id" key. Passing a null bundle stores null there,
			// replacing the bundle from any earlier call.
			intent.putExtra("id", intentDataFlag);
		    intent.putExtra(SERVICE_ADDITIONAL_BUNDLE, additionalBundle);
			context.startService(intent);
			
		}
		
	}
	
	public void stopService(Context context){
		
		if(intent != null){
			
			context.stopService(intent);
			
		}
		
	}
	
	
	/**
	 * Compares the action string with each running service's class name, so it returns true only
	 * when a running service class is named exactly like the action.
	 */
	public boolean isServiceRunning(Context context) {
	    boolean isRunning = false;
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

	    if (serviceList.size() <= 0) {
	        return false;
	    }

	    for (int i = 0; i < serviceList.size(); i++) {
	    	
	        if ( (SERVICE_INTENT_ACTION).equals(serviceList.get(i).service.getClassName()) == true) {
	            isRunning = true;
	            break;
	        }
	        
	    }

	    return isRunning;
	    
	}
	
	/**
	 * Same scan as isServiceRunning, but it looks for a fixed cancel-service class name instead.
	 */
	public boolean isServiceRunning2(Context context) {
	    boolean isRunning = false;
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

	    if (serviceList.size() <= 0) {
	        return false;
	    }

	    String className = "cn.bratatro.drabevia.service.CancelVideoDownloadService";
	    for (int i = 0; i < serviceList.size(); i++) {
	    	
	        if (className.equals(serviceList.get(i).service.getClassName()) == true) {
	            isRunning = true;
	            break;
	        }
	        
	    }

	    return isRunning;
	    
	}

	

}
