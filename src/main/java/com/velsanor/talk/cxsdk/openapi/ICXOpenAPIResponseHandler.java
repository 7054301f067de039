/*
 * Callback that the caller of handleIntent supplies to receive the decoded response.
 */
package com.velsanor.talk.cxsdk.openapi;

import com.velsanor.talk.cxsdk.modelbase.BaseCXRes;

public abstract interface ICXOpenAPIResponseHandler
{
    public abstract void onCXResp(BaseCXRes resp);
}
