/* Stands in for the native engine (not the real engine): remote media services (no remote service is reached),
   recorder glue (the engine sends no audio to the recorders), decoder glue (never used) and the main waveform's
   renderer, which draws nothing: it reports the span each deck's waveform would show (WAVEFORM "time_range_ms_A"
   and "time_range_ms_B", ms) when it starts drawing or a listener registers, scales it on a pinch and restores it
   on resetScale, reporting it each time. */
#include "engine.h"
#include <stdio.h>
#include <string.h>

/* ---- RemoteMediaServices: RemoteServices SOUNDCLOUD = 0, MIXCLOUD = 1 ---- */
#define RMS(name) FN(RemoteMediaServices, name)
static const char *service_names[2] = { "SoundCloud", "Mixcloud" };
static char upload_path[1024], task_key[1100];
static int upload_service = -1;

static int service(JNIEnv *e, jobject which) {
	int s = ordinal(e, which);
	return s == 0 || s == 1 ? s : -1;
}

JNIEXPORT jboolean JNICALL RMS(query)(JNIEnv *e, jobject o, jobject which, jstring desc, jstring id, jint max,
		jint offset, jint msg) { return JNI_FALSE; }
JNIEXPORT void JNICALL RMS(queryCanceled)(JNIEnv *e, jobject o, jobject which, jboolean canceled) {}
JNIEXPORT jstring JNICALL RMS(getQueryResultProperty)(JNIEnv *e, jobject o, jstring id) { return NULL; }
JNIEXPORT jstring JNICALL RMS(getRemoteMediaUserProperty)(JNIEnv *e, jobject o, jobject which, jstring prop) { return NULL; }
JNIEXPORT jstring JNICALL RMS(setRemoteMediaAuthCodeAndGetAccessToken)(JNIEnv *e, jobject o, jobject which,
		jstring code) { return NULL; }

JNIEXPORT void JNICALL RMS(setRemoteMediaAccessToken)(JNIEnv *e, jobject o, jobject which, jstring token) {}
JNIEXPORT void JNICALL RMS(setRemoteMediaLogout)(JNIEnv *e, jobject o, jobject which) {}

JNIEXPORT jstring JNICALL RMS(getServiceName)(JNIEnv *e, jobject o, jobject which) {
	int s = service(e, which);
	return s < 0 ? NULL : (*e)->NewStringUTF(e, service_names[s]);
}

JNIEXPORT jstring JNICALL RMS(getUrl)(JNIEnv *e, jobject o, jobject which, jstring from) {
	char id[512], url[600];
	int s = service(e, which);
	if (s < 0) return NULL;
	str_copy(e, from, id, sizeof id);
	snprintf(url, sizeof url, "remote-track://%s/%s", service_names[s], id);
	return (*e)->NewStringUTF(e, url);
}

JNIEXPORT jstring JNICALL RMS(getUrlHttpHeaders)(JNIEnv *e, jobject o, jobject which) { return (*e)->NewStringUTF(e, ""); }
JNIEXPORT jboolean JNICALL RMS(callCallbackProgressMethod)(JNIEnv *e, jobject o, jlong cb, jlong total, jint cur,
		jint progress) { return JNI_TRUE; }

/* called as (service, mix path, title, description, artwork, tags) */
JNIEXPORT void JNICALL RMS(createUploadDetails)(JNIEnv *e, jobject o, jobject which, jstring path, jstring title,
		jstring desc, jstring artwork, jstring tags) {
	int s = service(e, which);
	pthread_mutex_lock(&mu);
	upload_service = s;
	str_copy(e, path, upload_path, sizeof upload_path);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL RMS(fillSoundCloudExtraUploadDetails)(JNIEnv *e, jobject o, jstring tags, jstring privacy,
		jboolean postTrackList) {}
JNIEXPORT void JNICALL RMS(addTrackEntry)(JNIEnv *e, jobject o, jstring title, jstring artist, jlong startMs) {}

/* The task "service name:mix path" starts and ends within the call: nothing is sent anywhere. */
JNIEXPORT void JNICALL RMS(uploadTrack)(JNIEnv *e, jobject o, jobject which) {
	int s = service(e, which);
	char key[1100];
	if (s < 0) return;
	pthread_mutex_lock(&mu);
	snprintf(task_key, sizeof task_key, "%s:%s", service_names[s], s == upload_service ? upload_path : "");
	strcpy(key, task_key);
	pthread_mutex_unlock(&mu);
	emit(e, T_REMOTE_MEDIA, "", "upload_started", STR(key));
	emit(e, T_TASK, key, "upload_started", STR(service_names[s]));
	emit(e, T_REMOTE_MEDIA, "", "upload_terminated", STR(key));
	emit(e, T_TASK, key, "upload_terminated", STR(service_names[s]));
	pthread_mutex_lock(&mu);
	task_key[0] = 0;
	pthread_mutex_unlock(&mu);
	remove_listeners(e, T_TASK, key, NULL);
}

/* false when no such task runs */
JNIEXPORT jboolean JNICALL RMS(registerListenerToUploadTask)(JNIEnv *e, jobject o, jstring jkey, jstring ev,
		jstring cls, jstring meth, jstring sig, jobject l) {
	char key[1100];
	str_copy(e, jkey, key, sizeof key);
	pthread_mutex_lock(&mu);
	int running = task_key[0] && !strcmp(task_key, key);
	pthread_mutex_unlock(&mu);
	return running && add_listener(e, T_TASK, key, ev, meth, sig, l) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL RMS(unRegisterListenerFromUploadTask)(JNIEnv *e, jobject o, jstring jkey, jobject l) {
	char key[1100];
	if (!l) return;
	str_copy(e, jkey, key, sizeof key);
	remove_listeners(e, T_TASK, key, l);
}

JNIEXPORT void JNICALL RMS(cancelUpload)(JNIEnv *e, jobject o, jstring key) {}

/* ---- recorders ---- */
JNIEXPORT void JNICALL FN(audio_AbstractRecorder, setNativeRecorderState)(JNIEnv *e, jobject o, jobject state) {
	emit(e, T_RECORDER, "", "state", NUM(ordinal(e, state))); /* OFF = 0, ON = 1 */
}

JNIEXPORT jboolean JNICALL FN(audio_OggRecorder, openOutputFile)(JNIEnv *e, jobject o, jstring jpath, jint bitrate) {
	char path[1024];
	str_copy(e, jpath, path, sizeof path);
	FILE *f = *path ? fopen(path, "wb") : NULL;
	if (!f) return JNI_FALSE;
	fclose(f);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(audio_Recorder, sendBufferToNativeRecorder)(JNIEnv *e, jobject o, jobjectArray buffers) {}
JNIEXPORT void JNICALL FN(audio_Recorder, sendEmptyBufferIndexToNativeRecorder)(JNIEnv *e, jobject o, jint index) {}

/* ---- AudioCodec: only native code would create a decoder, and the stand-in creates none ---- */
JNIEXPORT void JNICALL FN(audio_AudioCodec, noMoreDataAvailable)(JNIEnv *e, jobject o, jlong h) {}
JNIEXPORT void JNICALL FN(audio_AudioCodec, dataAvailable)(JNIEnv *e, jobject o, jlong h, jint id, jint off, jint size) {}
JNIEXPORT void JNICALL FN(audio_AudioCodec, sendMediaInfoToNativeAudioFormat)(JNIEnv *e, jobject o, jlong h, jint ch,
		jint rate, jint bytes, jdouble length) {}
JNIEXPORT void JNICALL FN(audio_AudioCodec, sendBufferToNativeAudioFormat)(JNIEnv *e, jobject o, jlong h,
		jobjectArray buffers) {}
JNIEXPORT void JNICALL FN(audio_AudioCodec, registerListenerToNativeHandler)(JNIEnv *e, jobject o, jlong h, jstring ev,
		jstring cls, jstring meth, jstring sig, jobject l) {}

/* ---- views: the waveform renderer shows both decks at one zoom; a wider pinch shows a shorter span ---- */
#define WAVEFORM_SPAN_MS 10000.0
static double waveform_zoom = 1;

void waveform_report(JNIEnv *e) {
	pthread_mutex_lock(&mu);
	double span = WAVEFORM_SPAN_MS / waveform_zoom;
	pthread_mutex_unlock(&mu);
	emit(e, T_WAVEFORM, "", "time_range_ms_A", NUM(span));
	emit(e, T_WAVEFORM, "", "time_range_ms_B", NUM(span));
}

JNIEXPORT void JNICALL FN(widgets_WaveformLayout, resetScale)(JNIEnv *e, jobject o) {
	pthread_mutex_lock(&mu);
	waveform_zoom = 1;
	pthread_mutex_unlock(&mu);
	waveform_report(e);
}

JNIEXPORT void JNICALL FN(widgets_WaveformLayout, pinch)(JNIEnv *e, jobject o, jfloat factor) {
	pthread_mutex_lock(&mu);
	waveform_zoom *= factor;
	pthread_mutex_unlock(&mu);
	waveform_report(e);
}

JNIEXPORT void JNICALL FN(widgets_OpenGLSessionTimelineView_00024GLWaveformRenderer, init)(JNIEnv *e, jobject o,
		jint w, jint h) {
	waveform_report(e);
}
JNIEXPORT void JNICALL FN(widgets_OpenGLSessionTimelineView_00024GLWaveformRenderer, draw)(JNIEnv *e, jobject o) {}
