/*
 * Java-side bridge to native code for two remote media services: searching, reading account
 * properties, exchanging auth codes for access tokens, logging out, preparing and uploading a mix,
 * and building request URLs and headers. Every method is declared native and has no Java body.
 * Calls aimed at one service take a RemoteServices value to choose it, while upload-task calls
 * identify their task by a string key.
 */
package com.evlevan.crossdj;

@SuppressWarnings("Unused")
public class RemoteMediaServices {
    /**
     * Selects the service for each per-service call; ShareActivity also stores and compares these
     * names as plain strings.
     */
    public enum RemoteServices {
        SOUNDCLOUD, MIXCLOUD
    }

    public native boolean query(RemoteServices whichOne, String description, String id, int max, int offset, int messageId);

    public native String getRemoteMediaUserProperty(RemoteServices whichOne, String property);

    public native void queryCanceled(RemoteServices whichOne, boolean hasBeenCanceled);

    public native String setRemoteMediaAuthCodeAndGetAccessToken(RemoteServices whichOne, String authCode);

    public native void setRemoteMediaAccessToken(RemoteServices whichOne, String accessToken);

    public native void setRemoteMediaLogout(RemoteServices whichOne);

    public native void createUploadDetails(RemoteServices whichOne, String mixPath, String title, String description, String artwork, String tags);

    public native void uploadTrack(RemoteServices whichOne);

    /**
     * A listener is described by its class name, callback name and callback signature strings,
     * together with the listener object itself; unRegisterListenerFromUploadTask takes the same
     * task key and object.
     */
    public native boolean registerListenerToUploadTask(String uploadTaskKey, String event, String listenerClass, String callbackName, String callbackSignature, Object listener);

    public native void unRegisterListenerFromUploadTask(String uploadTaskKey, Object listener);

    public native void cancelUpload(String uploadTaskKey);

    public native String getQueryResultProperty(String resultId);

    public native void fillSoundCloudExtraUploadDetails(String tags, String privacy, boolean postTrackListAsComments);

    public native String getUrl(RemoteServices whichOne, String from);

    public native String getUrlHttpHeaders(RemoteServices whichOne);

    public native boolean callCallbackProgressMethod(long callbackContext, long progressCallbackContext, int current, int total);

    public native void addTrackEntry(String title, String artist, long startMs);

    public native String getServiceName(RemoteServices whichOne);
}
