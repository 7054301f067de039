/*
 * Reads the action, error code and error text common to every reply from the messenger's extras.
 * Subclasses add their own fields and validity check.
 */
package com.velsanor.talk.cxsdk.modelbase;

import android.os.Bundle;

/**
 * Base of every response that handleIntent reads from the messenger's reply extras.
 */
public abstract class BaseCXRes
{
  public String action;
  public int errCode;
  public String errStr;

  public void fromBundle(Bundle aBundle)
  {
    this.action = aBundle.getString("_cx_action_type");
    // Bundle.getInt yields 0 when the extra is absent or is not an int, so the messenger must send
    // the code as an int.
    this.errCode = aBundle.getInt("_cx_err_code");
    this.errStr = aBundle.getString("_cx_err_str");
  }

  public abstract boolean checkArgs();
}
