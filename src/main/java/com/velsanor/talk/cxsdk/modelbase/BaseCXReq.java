/*
 * Common base for outgoing requests. Each subclass supplies its action type and its own argument
 * check, and toBundle writes the fields every request shares (app identity, the caller's package,
 * the action and the tag) into the extras handed to the messenger.
 */
package com.velsanor.talk.cxsdk.modelbase;

import android.content.Context;
import android.os.Bundle;

import com.velsanor.talk.cxsdk.cache.PrefCache;

/**
 * Base of every request handed to doReq. Not Serializable, so a serialized CXImageMessage leaves
 * mBundle and tag out.
 */
public abstract class BaseCXReq
{
  public Bundle mBundle;
  public String tag;

  public abstract String getActionType();

  public abstract boolean checkArgs();

  /**
   * Name and icon are the values a successful registerApp saved under appId; without them
   * RequestDispatcher rejects the request.
   */
  public void toBundle(Context context, String appId, Bundle aBundle)
  {
    aBundle.putString("_cx_app_ID", appId);
    // These reads come from the cache under appId with the keys "name" and "img_url", which match
    // the fields of the registration reply. Before any successful registration they hold nothing
    // usable.
    aBundle.putString("_cx_app_Name", PrefCache.getString(context, appId, "name"));
    aBundle.putString("_cx_app_Icon", PrefCache.getString(context, appId, "img_url"));
    aBundle.putString("_cx_app_packageName", context.getPackageName());
    aBundle.putString("_cx_action_type", getActionType());
    // The tag is passed through as set by the caller and may be null.
    aBundle.putString("_cx_tag", this.tag);
  }
}
