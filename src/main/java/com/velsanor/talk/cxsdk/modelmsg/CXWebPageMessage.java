/*
 * Web-page sharing request with action type ActionTypes.SHARE_WEBPAGE. toBundle adds the title,
 * content, page image and page URL under keys equal to their field names, after super.toBundle has
 * written the inherited fields.
 */
package com.velsanor.talk.cxsdk.modelmsg;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.velsanor.talk.cxsdk.constants.ActionTypes;
import com.velsanor.talk.cxsdk.modelbase.BaseCXReq;

public class CXWebPageMessage extends BaseCXReq
{
  private static final String TAG = "CXTALK.SDK.CXWebPageMessage";
  public String _cx_title;
  public String _cx_content;
  public String _cx_page_Image;
  public String _cx_page_Url;

  public String getActionType()
  {
    return ActionTypes.SHARE_WEBPAGE;
  }

  public void toBundle(Context context, String appId, Bundle aBundle)
  {
    super.toBundle(context, appId, aBundle);
    aBundle.putString("_cx_title", this._cx_title);
    aBundle.putString("_cx_content", this._cx_content);
    aBundle.putString("_cx_page_Image", this._cx_page_Image);
    aBundle.putString("_cx_page_Url", this._cx_page_Url);
  }

  /**
   * All four fields must be non-empty before any length is tested, so the later length() calls
   * never meet null. The limits are 20 characters for the title, 80 for the content and 10240 for
   * the page image: a 21-character title fails and a 20-character one passes. The tag may not
   * exceed 1024 characters.
   */
  public boolean checkArgs()
  {
    if (TextUtils.isEmpty(this._cx_title)) {
      Log.e(TAG, "checkArgs fail, title must not null");
      return false;
    }
    if (TextUtils.isEmpty(this._cx_content)) {
      Log.e(TAG, "checkArgs fail, content must not null");
      return false;
    }
    if (TextUtils.isEmpty(this._cx_page_Image)) {
      Log.e(TAG, "checkArgs fail, pageImage must not null");
      return false;
    }
    if (TextUtils.isEmpty(this._cx_page_Url)) {
      Log.e(TAG, "checkArgs fail, pageUrl must not null");
      return false;
    }
    if ((!TextUtils.isEmpty(this.tag)) && (this.tag.length() > 1024)) {
      Log.e(TAG, "checkArgs fail, tag length greater than 1024");
      return false;
    }
    if (this._cx_title.length() > 20) {
      Log.e(TAG, "checkArgs fail, title length greater than twenty");
      return false;
    }
    if (this._cx_content.length() > 80) {
      Log.e(TAG, "checkArgs fail, content length greater than eighty");
      return false;
    }
    if (this._cx_page_Image.length() > 10240) {
      Log.e(TAG, "checkArgs fail, pageImage is invalid");
      return false;
    }

    return true;
  }
}
