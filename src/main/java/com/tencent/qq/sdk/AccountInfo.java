/*
 * Holds a QQ user's profile and builds it from the JSON reply. The string overload turns the text
 * into a JSONObject and passes it to the JSONObject overload, which copies each known key into a
 * public field and uses a default where the key is absent. Invalid JSON or null input gives null
 * instead of an exception, so callers must check the result.
 */
package com.tencent.qq.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {
	public int ret;                      // 返回码
	public int is_lost;                  // 是否QQ软支持丢卡找回业务
	public String msg;                   // 提示信息
	public String nickname;              // 昵称
	public String gender;                // 性别，男或者女
	public String province;              // 注册时候，选择的家乡的省份
	public String city;                  // 注册时候，选择的家乡的城市
	public String vip;                   // 是否vip,"0"为非会员，"1"为会员
	public String level;                 // vip等级
	public String is_yellow_vip;         // 是否黄钻,"0"为非会员，"1"为会员
	public String is_yellow_year_vip;    // 是否年费黄钻,"0"为非会员，"1"为会员
	public String yellow_vip_level;      // 黄钻等级

    public String figureurl;             // qzone空间30×30的头像地址
    public String figureurl_1;           // qzone空间50×50的头像地址
    public String figureurl_2;           // qzone空间100×100的头像地址
    public String figureurl_qq_1;        // QQ头像40×40的头像地址
    public String figureurl_qq_2;        // QQ头像100×100的头像地址
	
	public static AccountInfo parse(String response) {
		// Stays null when the text is not valid JSON, because the catch below only prints the
		// stack trace.
		AccountInfo info = null;
		try {
			JSONObject json = new JSONObject(response);
			info = AccountInfo.parse(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	public static AccountInfo parse(JSONObject response) {
		// A null reply gives a null account, which QQAccountAPI passes on to its callback
		// unchanged.
		if (response == null) {
			return null;
		}
		AccountInfo info = new AccountInfo();
		// A missing ret defaults to 1 rather than 0, so a reply with no return code never reads as
		// 0.
		info.ret = response.optInt("ret", 1);
		info.is_lost = response.optInt("is_lost", 0);
		info.msg = response.optString("msg", "");
		info.nickname = response.optString("nickname", "");
		info.gender = response.optString("gender", "");
		info.province = response.optString("province", "");
		info.city = response.optString("city", "");
		// The flag and level fields stay strings and default to "0", the same form as the values
		// they take in the reply.
		info.vip = response.optString("vip", "0");
		info.level = response.optString("level", "0");
		info.is_yellow_vip = response.optString("is_yellow_vip", "0");
		info.is_yellow_year_vip = response.optString("is_yellow_year_vip", "0");
		info.yellow_vip_level = response.optString("yellow_vip_level", "0");
		info.figureurl = response.optString("figureurl", "");
		info.figureurl_1 = response.optString("figureurl_1", "");
		info.figureurl_2 = response.optString("figureurl_2", "");
		info.figureurl_qq_1 = response.optString("figureurl_qq_1", "");
		info.figureurl_qq_2 = response.optString("figureurl_qq_2", "");
		return info;
	}

}
