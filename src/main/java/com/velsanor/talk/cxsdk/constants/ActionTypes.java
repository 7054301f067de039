/*
 * String tags naming webpage and picture share types and an authorize action.
 */
package com.velsanor.talk.cxsdk.constants;

public class ActionTypes {
    public static final String SHARE_WEBPAGE = "webpage";
    public static final String SHARE_PICTURE = "picture";
    public static final String ACTION_AUTHORIZE = "authorize";
}
