package com.ralverio.companionutil;

/**
 * Listener for the result codes that CompanionUtilCallbackDeliver posts.
 */
public interface ICompanionUtilManagerOnCallbackListener {
    public void resultCallback(int resultCode);
}
