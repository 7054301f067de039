/*
 * Authorization request whose action type is ActionTypes.ACTION_AUTHORIZE; checkArgs accepts it
 * unless the inherited tag is longer than 1024 characters, so a null or empty tag passes and
 * _cx_auth_data is never checked.
 */
package com.velsanor.talk.cxsdk.modelmsg;

import android.text.TextUtils;
import android.util.Log;

import com.velsanor.talk.cxsdk.constants.ActionTypes;
import com.velsanor.talk.cxsdk.modelbase.BaseCXReq;

public class CXAuthorizeMessage extends BaseCXReq
{
  private static final String TAG = "CXTALK.SDK.CXAuthorizeMessage";
  public String _cx_auth_data;

  public String getActionType()
  {
    return ActionTypes.ACTION_AUTHORIZE;
  }

  public boolean checkArgs()
  {
    if ((!TextUtils.isEmpty(this.tag)) && (this.tag.length() > 1024)) {
      Log.e(TAG, "checkArgs fail, tag length greater than 1024");
      return false;
    }

    return true;
  }
}
