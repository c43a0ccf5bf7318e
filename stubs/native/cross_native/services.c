/* Stands in for the native engine (not the real engine): remote media services (no remote service is reached),
   recorder glue (the decks' mix handed to the recording recorder at the real rate; Ogg recordings are written as
   16-bit PCM WAV, since the stand-in encodes no Vorbis), decoder glue (never used) and view hooks. */
#include "engine.h"
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include <time.h>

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

/* ---- recorders: while ON, a thread hands the recorder that turned it ON the decks' mix (mix_decks), 16-bit PCM at the
   recorder's rate: Recorder in its codec's input buffers, each reported by "buffer_ready" (index << 24 | bytes), then
   "get_free_buffer" so that it hands back the buffers it has freed; OggRecorder in its file, each block reported by
   "data_sent_to_encoder" (frames). OFF stops the thread and ends the file before the recorder hears of it. ---- */
static struct {
	jobject obj, bufs[128];
	unsigned char *addr[128];
	int cap[128], nbufs, free[128], nfree, on, rate, ch;
	FILE *file;
	long long bytes;
	JavaVM *vm;
	pthread_t thread;
} rec;

static void rec_format(JNIEnv *e, jobject o) { /* the recorder's own sampleRate and channelNum */
	jclass c = (*e)->GetObjectClass(e, o);
	rec.rate = (*e)->GetIntField(e, o, (*e)->GetFieldID(e, c, "sampleRate", "I"));
	rec.ch = (*e)->GetIntField(e, o, (*e)->GetFieldID(e, c, "channelNum", "I"));
	(*e)->DeleteLocalRef(e, c);
}

static void wav_header(FILE *f, int rate, int ch, uint32_t bytes) {
	unsigned char h[44] = "RIFF....WAVEfmt ....................data";
	uint32_t v[] = { 36 + bytes, 16, 1 | ch << 16, rate, rate * ch * 2, ch * 2 | 16 << 16, bytes };
	int at[] = { 4, 16, 20, 24, 28, 32, 40 };
	for (int i = 0; i < 7; i++)
		for (int k = 0; k < 4; k++) h[at[i] + k] = (unsigned char) (v[i] >> 8 * k);
	fseek(f, 0, SEEK_SET);
	fwrite(h, 1, 44, f);
	fseek(f, 0, SEEK_END);
}

static void *rec_run(void *arg) {
	JNIEnv *e;
	struct timespec t, nap = { 0, 1000000 };
	if ((*rec.vm)->AttachCurrentThreadAsDaemon(rec.vm, (void **) &e, NULL) != JNI_OK) return arg;
	short *pcm = malloc(512 * rec.ch * sizeof *pcm);
	long long done = 0; /* frames handed over */
	clock_gettime(CLOCK_MONOTONIC, &t);
	double t0 = t.tv_sec + t.tv_nsec / 1e9;
	for (;;) {
		pthread_mutex_lock(&mu);
		int on = rec.on, idx = rec.nfree > 0 ? rec.free[--rec.nfree] : -1;
		pthread_mutex_unlock(&mu);
		if (!on) break;
		clock_gettime(CLOCK_MONOTONIC, &t);
		if (done >= (long long) ((t.tv_sec + t.tv_nsec / 1e9 - t0) * rec.rate) || (!rec.file && idx < 0)) {
			if (idx >= 0) { pthread_mutex_lock(&mu); rec.free[rec.nfree++] = idx; pthread_mutex_unlock(&mu); }
			else if (!rec.file) emit_to(e, T_RECORDER, "", "get_free_buffer", rec.obj, NUM(0));
			nanosleep(&nap, NULL);
		} else if (rec.file) {
			mix_decks(pcm, 512, rec.ch, rec.rate);
			rec.bytes += (long long) fwrite(pcm, 2 * rec.ch, 512, rec.file) * 2 * rec.ch;
			done += 512;
			emit_to(e, T_RECORDER, "", "data_sent_to_encoder", rec.obj, NUM(512));
		} else {
			int n = rec.cap[idx] / (2 * rec.ch);
			mix_decks((short *) rec.addr[idx], n, rec.ch, rec.rate);
			done += n;
			emit_to(e, T_RECORDER, "", "buffer_ready", rec.obj, NUM(idx << 24 | n * 2 * rec.ch));
			emit_to(e, T_RECORDER, "", "get_free_buffer", rec.obj, NUM(0));
		}
		if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionDescribe(e); (*e)->ExceptionClear(e); }
	}
	free(pcm);
	(*rec.vm)->DetachCurrentThread(rec.vm);
	return arg;
}

/* Ends the file with its sizes and lets the buffers and the recorder go. */
static void rec_release(JNIEnv *e) {
	if (rec.file) { wav_header(rec.file, rec.rate, rec.ch, (uint32_t) rec.bytes); fclose(rec.file); rec.file = NULL; }
	for (int i = 0; i < rec.nbufs; i++) (*e)->DeleteGlobalRef(e, rec.bufs[i]);
	if (rec.obj) (*e)->DeleteGlobalRef(e, rec.obj);
	rec.obj = NULL;
	rec.nbufs = rec.nfree = 0;
}

JNIEXPORT void JNICALL FN(audio_AbstractRecorder, setNativeRecorderState)(JNIEnv *e, jobject o, jobject state) {
	int st = ordinal(e, state); /* OFF = 0, ON = 1 */
	if (st == 0) {
		pthread_mutex_lock(&mu);
		int was = rec.on;
		rec.on = 0;
		pthread_mutex_unlock(&mu);
		if (was) pthread_join(rec.thread, NULL);
		rec_release(e);
	}
	emit(e, T_RECORDER, "", "state", NUM(st));
	if (st == 1 && !rec.on) {
		rec_format(e, o);
		(*e)->GetJavaVM(e, &rec.vm);
		if (rec.obj) (*e)->DeleteGlobalRef(e, rec.obj);
		rec.obj = (*e)->NewGlobalRef(e, o);
		rec.on = 1;
		if (pthread_create(&rec.thread, NULL, rec_run, NULL)) rec.on = 0;
	}
}

/* The file takes a PCM WAV header, whose sizes OFF writes. */
JNIEXPORT jboolean JNICALL FN(audio_OggRecorder, openOutputFile)(JNIEnv *e, jobject o, jstring jpath, jint bitrate) {
	char path[1024];
	str_copy(e, jpath, path, sizeof path);
	FILE *f = *path ? fopen(path, "wb") : NULL;
	if (!f) return JNI_FALSE;
	if (rec.file) fclose(rec.file);
	rec_format(e, o);
	rec.file = f;
	rec.bytes = 0;
	wav_header(f, rec.rate, rec.ch, 0);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(audio_Recorder, sendBufferToNativeRecorder)(JNIEnv *e, jobject o, jobjectArray buffers) {
	rec_release(e);
	int n = buffers ? (*e)->GetArrayLength(e, buffers) : 0;
	for (int i = 0; i < n && i < 128; i++) {
		jobject b = (*e)->GetObjectArrayElement(e, buffers, i);
		rec.bufs[i] = (*e)->NewGlobalRef(e, b);
		rec.addr[i] = (*e)->GetDirectBufferAddress(e, b);
		rec.cap[i] = (int) (*e)->GetDirectBufferCapacity(e, b);
		(*e)->DeleteLocalRef(e, b);
		rec.nbufs = i + 1;
	}
}

JNIEXPORT void JNICALL FN(audio_Recorder, sendEmptyBufferIndexToNativeRecorder)(JNIEnv *e, jobject o, jint index) {
	pthread_mutex_lock(&mu);
	if (index >= 0 && index < rec.nbufs && rec.nfree < 128) rec.free[rec.nfree++] = index;
	pthread_mutex_unlock(&mu);
}

/* ---- AudioCodec: only native code would create a decoder, and the stand-in creates none ---- */
JNIEXPORT void JNICALL FN(audio_AudioCodec, noMoreDataAvailable)(JNIEnv *e, jobject o, jlong h) {}
JNIEXPORT void JNICALL FN(audio_AudioCodec, dataAvailable)(JNIEnv *e, jobject o, jlong h, jint id, jint off, jint size) {}
JNIEXPORT void JNICALL FN(audio_AudioCodec, sendMediaInfoToNativeAudioFormat)(JNIEnv *e, jobject o, jlong h, jint ch,
		jint rate, jint bytes, jdouble length) {}
JNIEXPORT void JNICALL FN(audio_AudioCodec, sendBufferToNativeAudioFormat)(JNIEnv *e, jobject o, jlong h,
		jobjectArray buffers) {}
JNIEXPORT void JNICALL FN(audio_AudioCodec, registerListenerToNativeHandler)(JNIEnv *e, jobject o, jlong h, jstring ev,
		jstring cls, jstring meth, jstring sig, jobject l) {}

/* ---- views: the stand-in draws no waveform of its own ---- */
JNIEXPORT void JNICALL FN(widgets_WaveformLayout, resetScale)(JNIEnv *e, jobject o) {}
JNIEXPORT void JNICALL FN(widgets_WaveformLayout, pinch)(JNIEnv *e, jobject o, jfloat factor) {}
JNIEXPORT void JNICALL FN(widgets_OpenGLSessionTimelineView_00024GLWaveformRenderer, init)(JNIEnv *e, jobject o,
		jint w, jint h) {}
JNIEXPORT void JNICALL FN(widgets_OpenGLSessionTimelineView_00024GLWaveformRenderer, draw)(JNIEnv *e, jobject o) {}
