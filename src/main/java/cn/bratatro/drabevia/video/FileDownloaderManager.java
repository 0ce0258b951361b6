/*
 * Keeps one process-wide registry of FileDownloader objects keyed by task ID and forwards start,
 * pause, resume and stop calls to them. The static map is created together with the singleton in
 * getInstance, and addTask recreates it if it is still null. Single-task methods look a downloader
 * up by ID and do nothing for null or empty IDs or IDs with no entry. The "All" methods walk every
 * value in the map. Entries stay registered until removeTask takes them out.
 */
package cn.bratatro.drabevia.video;

import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileDownloaderManager {
	
	private static FileDownloaderManager manager = null;
	/**
	 * Keys are task IDs. Because it is a HashMap, adding an existing ID replaces the earlier
	 * downloader, and the "All" methods visit tasks in no defined order.
	 */
	private static Map<String, FileDownloader> downloadTaskQueue = null;
	
	private FileDownloaderManager(){
		
	}
	
	/**
	 * Creates the instance and its empty map on the first call and returns that same instance
	 * afterwards.
	 */
	public static FileDownloaderManager getInstance(){
		
		if(manager == null){
			
			manager = new FileDownloaderManager();
			downloadTaskQueue = new HashMap<String, FileDownloader>();
			
		}
		
		return manager;
		
	}
	
	
	public void addTask(String taskID, FileDownloader fileDownloader){
		
		if(downloadTaskQueue == null){
			
			downloadTaskQueue = new HashMap<String, FileDownloader>();
			
		}
		
		// A null or empty ID is dropped silently, and so is a null downloader, so this method
		// never stores such keys or values.
		if(taskID == null || TextUtils.isEmpty(taskID)) return;
		
		if(fileDownloader != null){
			
			downloadTaskQueue.put(taskID, fileDownloader);
			
		}
		
	}
	
	/**
	 * Returns the downloader that was registered under the ID, or null when the ID is null, empty
	 * or unknown. The removed downloader is not stopped here.
	 */
	public FileDownloader removeTask(String taskID){
		
		FileDownloader task = null; 
		if(downloadTaskQueue != null){
			
            if(taskID != null && !TextUtils.isEmpty(taskID)){
	            	
            	task = downloadTaskQueue.remove(taskID);
            	
            }
			
		}
		
		return task;
		
	}
	
	public boolean isDownloadTaskExisted(String taskID){
		
		boolean isExisted = false;
		
		if(taskID == null || TextUtils.isEmpty(taskID)) return isExisted;
		
		if(downloadTaskQueue != null && downloadTaskQueue.containsKey(taskID)){
			
			isExisted = true;
			
		}
		
		return isExisted;
		
	}
	
	/**
	 * Unlike the other lookups, it passes the ID straight to the map. A null ID yields null from
	 * HashMap.get, and an empty ID is looked up as an ordinary key.
	 */
	public FileDownloader getDownloadTask(String taskID){
		
		FileDownloader task = null;
		
		if(downloadTaskQueue != null){
			
			task = downloadTaskQueue.get(taskID);
			
		}
		
		return task;
		
	}
	
	
	/**
	 * Returns the live map rather than a copy. VideoAutoDownload reads its size() to count current
	 * tasks, and any change a caller makes to it alters the registry.
	 */
	public Map<String, FileDownloader> getDownloadTaskQueue(){
		
		return downloadTaskQueue;
		
	}
	
	public void startDownload(String taskID){
		
		if(downloadTaskQueue != null){
			
            if(taskID != null && !TextUtils.isEmpty(taskID)){
            	
            	FileDownloader downloader = downloadTaskQueue.get(taskID);
            	if(downloader != null){
            		
            		downloader.start();
            		
            	}
            	
            }
			
		}
		
	}
	
	/**
	 * Starts each listed ID in order through the single-ID overload, so null, empty or unknown
	 * entries are skipped one by one. A null list does nothing.
	 */
	public void startDownload(List<String> taskIDList){
		
		if(taskIDList != null){
			
			for(String taskID : taskIDList){
				
				startDownload(taskID);
				
			}
			
		}
		
	}
	
	/**
	 * Calls start on every registered non-null downloader.
	 */
	public void startAllDownload(){
		
		if(downloadTaskQueue != null){
			
			Collection<FileDownloader> collection = downloadTaskQueue.values();
			
			if(collection != null){
				
				for(FileDownloader downloader : collection){
					
					if(downloader != null){
					    downloader.start();
					}
					
				}
				
			}
			
		}
		
	}
	
	public void pauseDownload(String taskID){
		
		if(downloadTaskQueue != null){
			
            if(taskID != null && !TextUtils.isEmpty(taskID)){
            	
            	FileDownloader downloader = downloadTaskQueue.get(taskID);
            	if(downloader != null){
            		
            		downloader.pause();
            		
            	}
            	
            }
			
		}
		
	}
	
	public void pauseDownload(List<String> taskIDList){
		
	}
	
	
	public void pauseAllDownload(){
		
		if(downloadTaskQueue != null){
			
			Collection<FileDownloader> collection = downloadTaskQueue.values();
			
			if(collection != null){
				
				for(FileDownloader downloader : collection){
					
					if(downloader != null){
					    downloader.pause();
					}
					
				}
				
			}
			
		}
		
	}
	
	public void resumeDownload(String taskID){
		
		if(downloadTaskQueue != null){
			
            if(taskID != null && !TextUtils.isEmpty(taskID)){
            	
            	FileDownloader downloader = downloadTaskQueue.get(taskID);
            	if(downloader != null){
            		
            		downloader.resume();
            		
            	}
            	
            }
			
		}
		
	}
	
	
	public void resumeDownload(List<String> taskIDList){
		
	}
	
	public void resumeAllDownload(){
		
		if(downloadTaskQueue != null){
			
			Collection<FileDownloader> collection = downloadTaskQueue.values();
			
			if(collection != null){
				
				for(FileDownloader downloader : collection){
					
					if(downloader != null){
					    downloader.resume();
					}
					
				}
				
			}
			
		}
		
	}
	
	public void stopDownload(String taskID){
		
		if(downloadTaskQueue != null){
			
            if(taskID != null && !TextUtils.isEmpty(taskID)){
            	
            	FileDownloader downloader = downloadTaskQueue.get(taskID);
            	if(downloader != null){
            		
            		downloader.stop();
            		
            	}
            	
            }
			
		}
		
	}
	
	public void stopDownload(List<String> taskIDList){
		
	}
	
	public void stopAllDownload(){
		
	}
	
}
