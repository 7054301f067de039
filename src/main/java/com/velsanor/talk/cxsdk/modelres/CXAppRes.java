/*
 * Response read from an incoming Bundle: fromBundle lets the base class read its fields, then
 * takes _cx_res_data from the key of the same name, and checkArgs rejects the response when that
 * value is null or empty.
 */
package com.velsanor.talk.cxsdk.modelres;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.velsanor.talk.cxsdk.modelbase.BaseCXRes;

public class CXAppRes extends BaseCXRes
{
  private static final String TAG = "CXTALK.SDK.CXAppRes";
  public String _cx_res_data;

  public void fromBundle(Bundle aBundle)
  {
    super.fromBundle(aBundle);
    this._cx_res_data = aBundle.getString("_cx_res_data");
  }

  public boolean checkArgs()
  {
    if (TextUtils.isEmpty(this._cx_res_data)) {
      Log.e(TAG, "checkArgs fail, response data is null");
      return false;
    }
    return true;
  }
}
