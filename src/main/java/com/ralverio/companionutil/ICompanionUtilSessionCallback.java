package com.ralverio.companionutil;

/**
 * Callbacks from one console session (CompanionUtilSession and its processors) to its owner,
 * CompanionUtilSessionService.
 */
public interface ICompanionUtilSessionCallback {
    public void loginResultCallback(CompanionUtilPacketLoginResult result);

    public void logoutResultCallback(CompanionUtilPacketLogoutResult result);

    public void bootResultCallback(CompanionUtilPacketBootResult result);

    public void bootResult2Callback(CompanionUtilPacketBootResult2 result);

    public void oskStartResultCallback(CompanionUtilPacketOSKStartResult result);

    public void oskChangeStringsCallback(CompanionUtilPacketOSKChangeStrings result);

    public void oskControlCallback(CompanionUtilPacketOSKControl packet);

    public void standbyResultCallback(CompanionUtilPacketStandbyResult result);

    public void httpdStatusCallback(CompanionUtilPacketHttpdStatus packet);

    public void screenStatusCallback(CompanionUtilPacketScreenStatus packet);

    public void serverStatusCallback(CompanionUtilPacketServerStatus packet);

    public void socketCloseCallback();

    public void commentViewerStartResultCallback(CompanionUtilPacketCommentViewerStartResult result);

    public void commentViewerNewCommentCallback(CompanionUtilPacketCommentViewerNewComment result);

    public void commentViewerNewCommentHalfCallback(CompanionUtilPacketCommentViewerNewCommentHalf result);

    public void commentViewerEventCallback(CompanionUtilPacketCommentViewerEvent result);

    /**
     * @return debug settings, or null for the defaults
     */
    public CompanionUtilDebugSetting loadDebugSettings();
}
