// Stand-in for the engine's native side of the bridge class ZalvovanS: each native callback prints
// its name and arguments (see Engine).
package com.epicgames.ue4.engine;

import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalvovan.revolutionthm.ZalvovanS")
public class ShadowZalvovanS {
    @Implementation
    protected static void OnDetectNotifyEvent(int detectNotifyCode, String detailMessage) {
        Engine.callback("OnDetectNotifyEvent", detectNotifyCode, detailMessage);
    }

    @Implementation
    protected static void OnSessionCreated() {
        Engine.callback("OnSessionCreated");
    }

    @Implementation
    protected static void OnNewIntentEvent(String url) {
        Engine.callback("OnNewIntentEvent", url);
    }

    @Implementation
    protected static void OnGetAllowPushNotification(boolean result, boolean notice, boolean game, boolean nightNotice) {
        Engine.callback("OnGetAllowPushNotification", result, notice, game, nightNotice);
    }

    @Implementation
    protected static void OnSetAllowPushNotification(boolean result) {
        Engine.callback("OnSetAllowPushNotification", result);
    }

    @Implementation
    protected static void OnSetLocalPushNotification(int pushId, int status) {
        Engine.callback("OnSetLocalPushNotification", pushId, status);
    }

    @Implementation
    protected static void OnGetWorldsAllowPushNotification(boolean result, String worldId, boolean notice, boolean game, boolean nightNotice) {
        Engine.callback("OnGetWorldsAllowPushNotification", result, worldId, notice, game, nightNotice);
    }

    @Implementation
    protected static void OnSetWorldsAllowPushNotification(boolean result) {
        Engine.callback("OnSetWorldsAllowPushNotification", result);
    }

    @Implementation
    protected static void OnGameClosed(boolean closeFlag) {
        Engine.callback("OnGameClosed", closeFlag);
    }

    @Implementation
    protected static void OnSignInSuccess(String token, Map commonLog) {
        Engine.callback("OnSignInSuccess", token, commonLog);
    }

    @Implementation
    protected static void OnSignInFailure(int code) {
        Engine.callback("OnSignInFailure", code);
    }

    @Implementation
    protected static void OnShowViewOpened(int uiViewType) {
        Engine.callback("OnShowViewOpened", uiViewType);
    }

    @Implementation
    protected static void OnShowViewClosed(int uiViewType) {
        Engine.callback("OnShowViewClosed", uiViewType);
    }

    @Implementation
    protected static void OnShowViewFailed(int uiViewType) {
        Engine.callback("OnShowViewFailed", uiViewType);
    }

    @Implementation
    protected static void OnShowViewRewarded(int uiViewType) {
        Engine.callback("OnShowViewRewarded", uiViewType);
    }

    @Implementation
    protected static void OnShowUIViewOpened(int type) {
        Engine.callback("OnShowUIViewOpened", type);
    }

    @Implementation
    protected static void OnShowUIViewClosed(int type) {
        Engine.callback("OnShowUIViewClosed", type);
    }

    @Implementation
    protected static void OnShowUIViewFailed(int type) {
        Engine.callback("OnShowUIViewFailed", type);
    }

    @Implementation
    protected static void OnShowUIViewRewarded(int type) {
        Engine.callback("OnShowUIViewRewarded", type);
    }

    @Implementation
    protected static void OnDeepLink(String url) {
        Engine.callback("OnDeepLink", url);
    }

    @Implementation
    protected static void OnConnectToChannel(int channelType, int result, List channelConnectOptionList) {
        Engine.callback("OnConnectToChannel", channelType, result, channelConnectOptionList);
    }

    @Implementation
    protected static void OnSelectChannelConnectOption(boolean result) {
        Engine.callback("OnSelectChannelConnectOption", result);
    }

    @Implementation
    protected static void OnDisconnectFromChannelSuccess(int channelType) {
        Engine.callback("OnDisconnectFromChannelSuccess", channelType);
    }

    @Implementation
    protected static void OnRewarded() {
        Engine.callback("OnRewarded");
    }
}
