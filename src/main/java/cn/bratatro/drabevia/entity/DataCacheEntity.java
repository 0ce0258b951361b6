/*
 * Keeps one process-wide, in-memory cache of list data for videos, partners, organisations and
 * KSCircle items, reached through getInstance. Most lists are kept in a small holder map that
 * pairs the list with an integer continuation flag; saveDataList writes both, and getDataList and
 * getDataListToBeContinued read them back. The subscribe and category lists are stored as plain
 * fields. The holders and lists for the user's own content are also recorded in userDataList, so
 * clearUserDataList can empty them in one pass while the hot, latest, chosen and whole caches stay
 * intact. Each getter returns null or 0 until its setter has run.
 */
package cn.bratatro.drabevia.entity;

import android.util.Log;

import cn.bratatro.common.util.TypeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: DataCacheEntity
 * @Description: 缓存信息对象
 * 
 */
public class DataCacheEntity {
	
	/** 缓存信息对象 */
	private static DataCacheEntity instance;
	
	/** 用户缓存集合 */
	private static List<Object> userDataList;
	
	/**
	 * These are the keys inside every holder map: KEY_TO_BE_CONTINUED stores the int flag passed
	 * to a setter, and KEY_DATA_LIST stores the list itself. saveDataList always writes the two
	 * together.
	 */
	private static final String KEY_TO_BE_CONTINUED = "KEY_TO_BE_CONTINUED";
	private static final String KEY_DATA_LIST = "KEY_DATA_LIST";
	/** 我收藏的视频集合 */
	private Map<String, Object> myVideoMap;
	/** 热点视频集合 */
	private Map<String, Object> videoHotMap;
	/** 最新视频集合 */
	private Map<String, Object> videoLatestMap;
	/** 精选视频集合 */
	private Map<String, Object> videoChosenMap;
	/** 我订阅的视频集合 */
	private List<Map<String, Object>> myVideoSubscribeList;
	/** 视频分类集合 */
	private List<Map<String, Object>> videoCategoryList;
	
	/** 我收藏的合作方集合 */
	private Map<String, Object> myPartnerMap;
	/** 热点合作方集合 */
	private Map<String, Object> partnerHotMap;
	/** 最新合作方集合 */
	private Map<String, Object> partnerLatestMap;
	/** 精选合作方集合 */
	private Map<String, Object> partnerChosenMap;
	
	/** 我订阅的机构列表 */
	private Map<String, Object> myPartnerOrgMap;
	/** 热点机构集合 */
	private Map<String, Object> partnerOrgHotMap;
	/** 最新机构集合 */
	private Map<String, Object> partnerOrgLatestMap;
	/** 精选机构集合 */
	private Map<String, Object> partnerOrgChosenMap;
	
	/** 我订阅的开思圈列表 */
	private Map<String, Object> myKSCircleMap;
	/** 热点开思圈集合 */
	private Map<String, Object> KSCircleHotMap;
	/** 最新开思圈集合 */
	private Map<String, Object> KSCircleLatestMap;
	/** 精选开思圈集合 */
	private Map<String, Object> KSCircleChosenMap;
	/** 全部开思圈集合 */
	private Map<String, Object> KSCircleWholeMap;
	
	/**
	 * 构造器
	 */
	private DataCacheEntity(){
		super();
	}
	
	/**
	 * 获取缓存信息对象
	 * @return
	 */
	public static DataCacheEntity getInstance(){
		// userDataList is created in the same branch as the instance, so any setter reached
		// through getInstance can add to it without a null check.
		if(instance == null){
			instance = new DataCacheEntity();
			userDataList = new ArrayList<Object>();
		}
		return instance;
	}
	
	/**
	 * 获取缓存集合（公共）
	 * @param dataMap
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getDataList(Map<String, Object> dataMap){
		// Returns null when the holder map has never been created; otherwise TypeUtil.getList
		// turns the stored value into a list.
		List<Map<String, Object>> list = null;
		if(null != dataMap){
			list = TypeUtil.getList(dataMap.get(KEY_DATA_LIST));
		}
		return list;
	}
	
	/**
	 * 获取列表待续状态（公共）
	 * @param dataMap
	 * @return
	 */
	private int getDataListToBeContinued(Map<String, Object> dataMap){
		// Returns 0 when no holder exists, and 0 is also passed to TypeUtil.getInteger as its
		// fallback value.
		int returnValue = 0;
		if(null != dataMap){
			returnValue = TypeUtil.getInteger(dataMap.get(KEY_TO_BE_CONTINUED), 0);
		}
		return returnValue;
	}
	
	/**
	 * 保存列表中的数据（公共）
	 * @param dataMap
	 * @param toBeContinued
	 * @param dataList
	 */
	private void saveDataList(Map<String, Object> dataMap, int toBeContinued, List<Map<String, Object>> dataList){
		// Both keys are overwritten on each save, so a second call replaces the earlier list
		// rather than appending to it. A null dataList is stored, but the size call in the log
		// line then throws NullPointerException.
		dataMap.put(KEY_TO_BE_CONTINUED, toBeContinued);
		dataMap.put(KEY_DATA_LIST, dataList);
		
		Log.i("cth", "dataList size = " + dataList.size());
	}
	
	/**
	 * 清除无效的用户数据集合
	 */
	public static void clearUserDataList(){
		// Because the method is static it can run before getInstance; in that case userDataList is
		// still null and nothing happens. Holder maps lose both keys, so their getters afterwards
		// look up missing values. Plain lists are cleared in place, which also empties the list
		// object the caller handed to the setter. Entries stay registered, so a later setter for a
		// holder-backed list refills the same map.
		if(userDataList != null){
			for(int i = 0; i < userDataList.size(); i++){//循环清除
				Object itemOj = userDataList.get(i);
				if(itemOj != null){
					// Only Map and List entries are cleared; a null entry or any other type is
					// skipped.
					if(itemOj instanceof Map){
						((Map) itemOj).clear();
					}else if(itemOj instanceof List){
						((List) itemOj).clear();
					}
				}
			}
		}
	}

	/**
	 * 获取"我收藏的视频"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getMyVideoList(){
		// Reads through the holder that setMyVideoList creates; before that first save this
		// returns null, and the matching flag getter returns 0.
		return getDataList(myVideoMap);
	}
	
	/**
	 * 获取"我收藏的视频"列表待续状态
	 * @return
	 */
	public int getMyVideoListToBeContinued(){
		return getDataListToBeContinued(myVideoMap);
	}
	
	/**
	 * 保存"我收藏的视频"信息集合
	 * @param myVideoList
	 */
	public void setMyVideoList(int toBeContinued, List<Map<String, Object>> myVideoList){
		// Only the first call creates and registers the holder, so userDataList gets one entry for
		// it however often the list is saved.
		if(myVideoMap == null){
			myVideoMap = new HashMap<String, Object>();
			userDataList.add(myVideoMap);
		}
		saveDataList(myVideoMap, toBeContinued, myVideoList);
	}
	
	/**
	 * 获取"视频-热点"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getVideoHotList(){
		// Stays null until setVideoHotList runs; after that it is only replaced, because
		// clearUserDataList never touches this holder.
		return getDataList(videoHotMap);
	}
	
	/**
	 * 获取"视频-热点"列表待续状态
	 * @return
	 */
	public int getVideoHotListToBeContinued(){
		return getDataListToBeContinued(videoHotMap);
	}
	
	/**
	 * 保存"视频-热点"信息集合
	 */
	public void setVideoHotList(int toBeContinued, List<Map<String, Object>> videoList){
		// Unlike the "my" holders, this holder is never added to userDataList, so
		// clearUserDataList leaves the hot video list in place.
		if(videoHotMap == null){
			videoHotMap = new HashMap<String, Object>();
		}
		saveDataList(videoHotMap, toBeContinued, videoList);
	}
	
	/**
	 * 获取"视频-最新"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getVideoLatestList(){
		return getDataList(videoLatestMap);
	}
	
	/**
	 * 获取"视频-最新"列表待续状态
	 * @return
	 */
	public int getVideoLatestListToBeContinued(){
		return getDataListToBeContinued(videoLatestMap);
	}
	
	/**
	 * 保存"视频-最新"信息集合
	 */
	public void setVideoLatestList(int toBeContinued, List<Map<String, Object>> videoList){
		if(videoLatestMap == null){
			videoLatestMap = new HashMap<String, Object>();
		}
		saveDataList(videoLatestMap, toBeContinued, videoList);
	}
	
	/**
	 * 获取"视频-精选"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getVideoChosenList(){
		return getDataList(videoChosenMap);
	}
	
	/**
	 * 获取"视频-精选"列表待续状态
	 * @return
	 */
	public int getVideoChosenListToBeContinued(){
		return getDataListToBeContinued(videoChosenMap);
	}
	
	/**
	 * 保存"视频-精选"信息集合
	 */
	public void setVideoChosenList(int toBeContinued, List<Map<String, Object>> videoList){
		if(videoChosenMap == null){
			videoChosenMap = new HashMap<String, Object>();
		}
		saveDataList(videoChosenMap, toBeContinued, videoList);
	}
	
	/**
	 * 获取"我的收藏-我订阅的视频"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getMyVideoSubscribeList(){
		// Returns the list object that was passed to setMyVideoSubscribeList, or null before that
		// call.
		return myVideoSubscribeList;
	}
	
	/**
	 * 保存"我的收藏-我订阅的视频"信息集合
	 * @param myVideoSubscribeList
	 */
	public void setMyVideoSubscribeList(List<Map<String, Object>> myVideoSubscribeList){
		// The caller's list is kept by reference and appended to userDataList on every call, so
		// calling this twice registers two entries, and clearUserDataList clears both list
		// objects.
		this.myVideoSubscribeList = myVideoSubscribeList;
		userDataList.add(this.myVideoSubscribeList);
	}
	
	/**
	 * 获取"视频分类"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getVideoCategoryList(){
		return videoCategoryList;
	}
	
	/**
	 * 保存"视频分类"信息集合
	 * @param videoCategoryList
	 */
	public void setVideoCategoryList(List<Map<String, Object>> videoCategoryList){
		// Registered the same way as the subscribe list: each call adds the category list to
		// userDataList again, so clearUserDataList empties it too.
		this.videoCategoryList = videoCategoryList;
		userDataList.add(this.videoCategoryList);
	}
	
	/**
	 * 获取"我收藏的合作方"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getMyPartnerList(){
		return getDataList(myPartnerMap);
	}
	
	/**
	 * 获取"我收藏的合作方"列表待续状态
	 * @return
	 */
	public int getMyPartnerListToBeContinued(){
		return getDataListToBeContinued(myPartnerMap);
	}
	
	/**
	 * 保存"我收藏的合作方"信息集合
	 * @param myPartnerList
	 */
	public void setMyPartnerList(int toBeContinued, List<Map<String, Object>> myPartnerList){
		// Registered once, like myVideoMap, so clearing user data also empties the saved partner
		// favourites together with their continuation flag.
		if(myPartnerMap == null){
			myPartnerMap = new HashMap<String, Object>();
			userDataList.add(myPartnerMap);
		}
		saveDataList(myPartnerMap, toBeContinued, myPartnerList);
	}
	
	/**
	 * 获取"合作方-热点"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getPartnerHotList(){
		return getDataList(partnerHotMap);
	}
	
	/**
	 * 获取"合作方-热点"列表待续状态
	 * @return
	 */
	public int getPartnerHotListToBeContinued(){
		return getDataListToBeContinued(partnerHotMap);
	}
	
	/**
	 * 保存"合作方-热点"信息集合
	 */
	public void setPartnerHotList(int toBeContinued, List<Map<String, Object>> partnerList){
		if(partnerHotMap == null){
			partnerHotMap = new HashMap<String, Object>();
		}
		saveDataList(partnerHotMap, toBeContinued, partnerList);
	}
	
	/**
	 * 获取"合作方-最新"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getPartnerLatestList(){
		return getDataList(partnerLatestMap);
	}
	
	/**
	 * 获取"合作方-最新"列表待续状态
	 * @return
	 */
	public int getPartnerLatestListToBeContinued(){
		return getDataListToBeContinued(partnerLatestMap);
	}
	
	/**
	 * 保存"合作方-最新"信息集合
	 */
	public void setPartnerLatestList(int toBeContinued, List<Map<String, Object>> partnerList){
		if(partnerLatestMap == null){
			partnerLatestMap = new HashMap<String, Object>();
		}
		saveDataList(partnerLatestMap, toBeContinued, partnerList);
	}
	
	/**
	 * 获取"合作方-精选"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getPartnerChosenList(){
		return getDataList(partnerChosenMap);
	}
	
	/**
	 * 获取"合作方-精选"列表待续状态
	 * @return
	 */
	public int getPartnerChosenListToBeContinued(){
		return getDataListToBeContinued(partnerChosenMap);
	}
	
	/**
	 * 保存"合作方-精选"信息集合
	 */
	public void setPartnerChosenList(int toBeContinued, List<Map<String, Object>> partnerList){
		if(partnerChosenMap == null){
			partnerChosenMap = new HashMap<String, Object>();
		}
		saveDataList(partnerChosenMap, toBeContinued, partnerList);
	}
	
	/**
	 * 获取"我收藏的机构"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getMyPartnerOrgList(){
		return getDataList(myPartnerOrgMap);
	}
	
	/**
	 * 获取"我收藏的机构"列表待续状态
	 * @return
	 */
	public int getMyPartnerOrgListToBeContinued(){
		return getDataListToBeContinued(myPartnerOrgMap);
	}
	
	/**
	 * 保存"我收藏的机构"信息集合
	 * @param myPartnerOrgList
	 */
	public void setMyPartnerOrgList(int toBeContinued, List<Map<String, Object>> myPartnerOrgList){
		// Registered on the first save, so clearUserDataList also empties the organisation
		// favourites.
		if(myPartnerOrgMap == null){
			myPartnerOrgMap = new HashMap<String, Object>();
			userDataList.add(myPartnerOrgMap);
		}
		saveDataList(myPartnerOrgMap, toBeContinued, myPartnerOrgList);
	}
	
	/**
	 * 获取"机构-热点"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getPartnerOrgHotList(){
		return getDataList(partnerOrgHotMap);
	}
	
	/**
	 * 获取"机构-热点"列表待续状态
	 * @return
	 */
	public int getPartnerOrgHotListToBeContinued(){
		return getDataListToBeContinued(partnerOrgHotMap);
	}
	
	/**
	 * 保存"机构-热点"信息集合
	 */
	public void setPartnerOrgHotList(int toBeContinued, List<Map<String, Object>> PartnerOrgList){
		if(partnerOrgHotMap == null){
			partnerOrgHotMap = new HashMap<String, Object>();
		}
		saveDataList(partnerOrgHotMap, toBeContinued, PartnerOrgList);
	}
	
	/**
	 * 获取"机构-最新"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getPartnerOrgLatestList(){
		return getDataList(partnerOrgLatestMap);
	}
	
	/**
	 * 获取"机构-最新"列表待续状态
	 * @return
	 */
	public int getPartnerOrgLatestListToBeContinued(){
		return getDataListToBeContinued(partnerOrgLatestMap);
	}
	
	/**
	 * 保存"机构-最新"信息集合
	 */
	public void setPartnerOrgLatestList(int toBeContinued, List<Map<String, Object>> PartnerOrgList){
		// The hot, latest and chosen setters each create their own holder lazily, so the three
		// organisation lists and their flags are stored independently of one another.
		if(partnerOrgLatestMap == null){
			partnerOrgLatestMap = new HashMap<String, Object>();
		}
		saveDataList(partnerOrgLatestMap, toBeContinued, PartnerOrgList);
	}
	
	/**
	 * 获取"机构-精选"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getPartnerOrgChosenList(){
		return getDataList(partnerOrgChosenMap);
	}
	
	/**
	 * 获取"机构-精选"列表待续状态
	 * @return
	 */
	public int getPartnerOrgChosenListToBeContinued(){
		return getDataListToBeContinued(partnerOrgChosenMap);
	}
	
	/**
	 * 保存"机构-精选"信息集合
	 */
	public void setPartnerOrgChosenList(int toBeContinued, List<Map<String, Object>> PartnerOrgList){
		if(partnerOrgChosenMap == null){
			partnerOrgChosenMap = new HashMap<String, Object>();
		}
		saveDataList(partnerOrgChosenMap, toBeContinued, PartnerOrgList);
	}
	
	/**
	 * 获取"我收藏的开思圈"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getMyKSCircleList(){
		return getDataList(myKSCircleMap);
	}
	
	/**
	 * 获取"我收藏的开思圈"列表待续状态
	 * @return
	 */
	public int getMyKSCircleListToBeContinued(){
		return getDataListToBeContinued(myKSCircleMap);
	}
	
	/**
	 * 保存"我收藏的开思圈"信息集合
	 * @param myKSCircleList
	 */
	public void setMyKSCircleList(int toBeContinued, List<Map<String, Object>> myKSCircleList){
		// This is the last of the four holders registered in userDataList; the KSCircle caches
		// below are not registered.
		if(myKSCircleMap == null){
			myKSCircleMap = new HashMap<String, Object>();
			userDataList.add(myKSCircleMap);
		}
		saveDataList(myKSCircleMap, toBeContinued, myKSCircleList);
	}
	
	/**
	 * 获取"开思圈-热点"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getKSCircleHotList(){
		return getDataList(KSCircleHotMap);
	}
	
	/**
	 * 获取"开思圈-热点"列表待续状态
	 * @return
	 */
	public int getKSCircleHotListToBeContinued(){
		return getDataListToBeContinued(KSCircleHotMap);
	}
	
	/**
	 * 保存"开思圈-热点"信息集合
	 */
	public void setKSCircleHotList(int toBeContinued, List<Map<String, Object>> ksCircleList){
		// For example, setKSCircleHotList(1, list) leaves KSCircleHotMap holding
		// KEY_TO_BE_CONTINUED = 1 and KEY_DATA_LIST = list, and the hot KSCircle getters then read
		// both entries from that map.
		if(KSCircleHotMap == null){
			KSCircleHotMap = new HashMap<String, Object>();
		}
		saveDataList(KSCircleHotMap, toBeContinued, ksCircleList);
	}
	
	/**
	 * 获取"开思圈-最新"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getKSCircleLatestList(){
		return getDataList(KSCircleLatestMap);
	}
	
	/**
	 * 获取"开思圈-最新"列表待续状态
	 * @return
	 */
	public int getKSCircleLatestListToBeContinued(){
		return getDataListToBeContinued(KSCircleLatestMap);
	}
	
	/**
	 * 保存"开思圈-最新"信息集合
	 */
	public void setKSCircleLatestList(int toBeContinued, List<Map<String, Object>> ksCircleList){
		if(KSCircleLatestMap == null){
			KSCircleLatestMap = new HashMap<String, Object>();
		}
		saveDataList(KSCircleLatestMap, toBeContinued, ksCircleList);
	}
	
	/**
	 * 获取"开思圈-精选"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getKSCircleChosenList(){
		return getDataList(KSCircleChosenMap);
	}
	
	/**
	 * 获取"开思圈-精选"列表待续状态
	 * @return
	 */
	public int getKSCircleChosenListToBeContinued(){
		return getDataListToBeContinued(KSCircleChosenMap);
	}
	
	/**
	 * 保存"开思圈-精选"信息集合
	 */
	public void setKSCircleChosenList(int toBeContinued, List<Map<String, Object>> ksCircleList){
		if(KSCircleChosenMap == null){
			KSCircleChosenMap = new HashMap<String, Object>();
		}
		saveDataList(KSCircleChosenMap, toBeContinued, ksCircleList);
	}
	
	/**
	 * 获取"开思圈-全部"信息集合
	 * @return
	 */
	public List<Map<String, Object>> getKSCircleWholeList(){
		return getDataList(KSCircleWholeMap);
	}
	
	/**
	 * 获取"开思圈-全部"列表待续状态
	 * @return
	 */
	public int getKSCircleWholeListToBeContinued(){
		return getDataListToBeContinued(KSCircleWholeMap);
	}
	
	/**
	 * 保存"开思圈-全部"信息集合
	 */
	public void setKSCircleWholeList(int toBeContinued, List<Map<String, Object>> ksCircleList){
		// Not registered in userDataList, so the whole KSCircle list survives clearUserDataList
		// and is only replaced by the next call to this method.
		if(KSCircleWholeMap == null){
			KSCircleWholeMap = new HashMap<String, Object>();
		}
		saveDataList(KSCircleWholeMap, toBeContinued, ksCircleList);
	}
}
