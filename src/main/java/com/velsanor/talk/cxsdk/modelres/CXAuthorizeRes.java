/*
 * Authorization result holding user profile strings filled from a JSON object; checkArgs accepts
 * every instance, and toString prints all eight fields.
 */
package com.velsanor.talk.cxsdk.modelres;

import com.velsanor.talk.cxsdk.modelbase.BaseCXRes;

import org.json.JSONException;
import org.json.JSONObject;

public class CXAuthorizeRes extends BaseCXRes
{
  public String sex;
  public String city;
  public String openid;
  public String unionid;
  public String nickName;
  public String province;
  public String headimgurl;
  public String timeMark;

  /**
   * Each getString throws JSONException when its key is absent, so fields read before that point
   * stay set and later ones are untouched. timeMark is not read from the JSON but built here from
   * the class name, a slash and the current time in milliseconds.
   */
  public void fromJson(JSONObject aJson) throws JSONException
  {
    this.sex = aJson.getString("sex");
    this.city = aJson.getString("city");
    this.openid = aJson.getString("openid");
    this.unionid = aJson.getString("unionid");
    this.province = aJson.getString("province");
    this.nickName = aJson.getString("nickName");
    this.headimgurl = aJson.getString("headimgurl");
    this.timeMark = (getClass().getName() + "/" + System.currentTimeMillis());
  }

  public boolean checkArgs()
  {
    return true;
  }

  public String toString()
  {
    return "{sex='" + this.sex + '\'' + ", city='" + this.city + '\'' + ", openid='" + this.openid + '\'' + ", unionid='" + this.unionid + '\'' + ", nickName='" + this.nickName + '\'' + ", province='" + this.province + '\'' + ", headimgurl='" + this.headimgurl + '\'' + ", timeMark='" + this.timeMark + '\'' + '}';
  }
}
