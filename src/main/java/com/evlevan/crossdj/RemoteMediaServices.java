package com.evlevan.crossdj;

@SuppressWarnings("Unused")
public class RemoteMediaServices {
    /**
     * Each constant's name() doubles as the stored "last_upload_service" value and as the share
     * fragment tag in ShareActivity, so renaming a constant orphans saved choices.
     */
    public enum RemoteServices {
        SOUNDCLOUD, MIXCLOUD
    }

    /**
     * Every member is native; this class only declares the bridge, and each method takes the
     * service it acts on where the API distinguishes services.
     */
    public native boolean query(RemoteServices whichOne, String description, String id, int max, int offset, int messageId);

    public native String getRemoteMediaUserProperty(RemoteServices whichOne, String property);

    public native void queryCanceled(RemoteServices whichOne, boolean hasBeenCanceled);

    public native String setRemoteMediaAuthCodeAndGetAccessToken(RemoteServices whichOne, String authCode);

    public native void setRemoteMediaAccessToken(RemoteServices whichOne, String accessToken);

    public native void setRemoteMediaLogout(RemoteServices whichOne);

    public native void createUploadDetails(RemoteServices which_one, String credits, String title, String description, String tags, String licence);

    public native void uploadTrack(RemoteServices whichOne);

    public native boolean registerListenerToUploadTask(String credits, String title, String description, String tags, String licence, Object listener);

    public native void unRegisterListenerFromUploadTask(String title, Object listener);

    public native void cancelUpload(String songTitle);

    public native String getQueryResultProperty(String resultId);

    public native void fillSoundCloudExtraUploadDetails(String title, String description, boolean isPublic);

    public native String getUrl(RemoteServices whichOne, String from);

    public native String getUrlHttpHeaders(RemoteServices whichOne);

    public native boolean callCallbackProgressMethod(long callback, long total, int current, int progress);

    public native void addTrackEntry(String songTitle, String url, long cspTarget);

    public native String getServiceName(RemoteServices whichOne);
}
