/* Stands in for the native engine (not the real engine): remote media services, recorder glue (the decks'
   mix handed to the recording recorder at the real rate; Ogg recordings are written as 16-bit PCM WAV, since the
   stand-in encodes no Vorbis), decoder glue (never used) and the main waveform's renderer, which draws nothing: it
   reports the span each deck's waveform would show (WAVEFORM "time_range_ms_A" and "time_range_ms_B", ms) when it
   starts drawing or a listener registers, scales it on a pinch and restores it on resetScale, reporting it each time.
   The remote media services (SoundCloud, Mixcloud) can't be reached from here; a local folder stands in for both:
   the system property crossdj.remote.dir, else the environment variable CROSSDJ_REMOTE_DIR, names it. A query lists
   its PCM WAV files whose name or RIFF INFO tags (INAM title, IART artist, ...) hold the search text; getUrl turns a
   result's id into the file's path. Sign-in: a non-empty auth code gives an access token, the account is this
   machine's user. Upload: a thread copies the mix into the folder in chunks, at most crossdj.remote.upload_rate
   (CROSSDJ_REMOTE_UPLOAD_RATE) bytes a second when set, and sends the task's progress; a failed copy reports as
   cancelled. */
#define _GNU_SOURCE
#include "engine.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <dirent.h>
#include <pwd.h>
#include <unistd.h>
#include <sys/stat.h>
#include <time.h>

/* ---- RemoteMediaServices: RemoteServices SOUNDCLOUD = 0, MIXCLOUD = 1 ---- */
#define RMS(name) FN(RemoteMediaServices, name)
static const char *service_names[2] = { "SoundCloud", "Mixcloud" };
static char upload_paths[2][1024], tokens[2][320];

static int service(JNIEnv *e, jobject which) {
	int s = ordinal(e, which);
	return s == 0 || s == 1 ? s : -1;
}

/* the system property, else the environment variable; 0 when neither is set */
static int setting(JNIEnv *e, const char *prop, const char *env, char *out, int size) {
	jclass c = (*e)->FindClass(e, "java/lang/System");
	jmethodID m = (*e)->GetStaticMethodID(e, c, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring name = (*e)->NewStringUTF(e, prop);
	jstring v = (*e)->CallStaticObjectMethod(e, c, m, name);
	str_copy(e, v, out, size);
	if (!*out && getenv(env)) snprintf(out, size, "%s", getenv(env));
	return *out != 0;
}

typedef struct { char file[256], title[256], artist[256]; long long ms; } Track;
static struct { int msg, n; Track *t; } sets[4]; /* the last queries' results, by message id */
static int next_set, query_cancelled;

static uint32_t le32(const unsigned char *b) { return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24; }

/* A PCM WAV file's length and INFO tags (all of them, joined, into tags); 0 when it is no WAV file. */
static int read_track(const char *dir, const char *name, Track *t, char *tags, int size) {
	char path[1400];
	unsigned char h[16];
	long long bytes = -1, rate = 0;
	snprintf(path, sizeof path, "%s/%s", dir, name);
	FILE *f = fopen(path, "rb");
	if (!f) return 0;
	memset(t, 0, sizeof *t);
	tags[0] = 0;
	if (fread(h, 1, 12, f) == 12 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4))
		while (fread(h, 1, 8, f) == 8) {
			uint32_t sz = le32(h + 4);
			long end = ftell(f) + sz;
			if (!memcmp(h, "fmt ", 4) && sz >= 16 && fread(h, 1, 16, f) == 16) rate = le32(h + 8); /* bytes a second */
			else if (!memcmp(h, "data", 4)) bytes = sz;
			else if (!memcmp(h, "LIST", 4) && fread(h, 1, 4, f) == 4 && !memcmp(h, "INFO", 4))
				while (ftell(f) + 8 <= end && fread(h, 1, 8, f) == 8) {
					uint32_t n = le32(h + 4);
					long next = ftell(f) + n + (n & 1);
					char v[256] = "";
					if (n && fread(v, 1, n < 255 ? n : 255, f) == 0) break;
					if (!memcmp(h, "INAM", 4)) snprintf(t->title, sizeof t->title, "%s", v);
					if (!memcmp(h, "IART", 4)) snprintf(t->artist, sizeof t->artist, "%s", v);
					snprintf(tags + strlen(tags), size - strlen(tags), "%s\n", v);
					fseek(f, next, SEEK_SET);
				}
			fseek(f, end + (sz & 1), SEEK_SET);
		}
	fclose(f);
	if (bytes < 0 || rate <= 0) return 0;
	t->ms = bytes * 1000 / rate;
	snprintf(t->file, sizeof t->file, "%s", name);
	if (!*t->title) snprintf(t->title, sizeof t->title, "%.*s", (int) (strrchr(name, '.') ? strrchr(name, '.') - name : 255), name);
	return 1;
}

/* Results offset .. offset + max - 1 of the folder's matches, in name order; any id lists the folder (it has no
   sub folders). False when cancelled or when there is no folder. */
JNIEXPORT jboolean JNICALL RMS(query)(JNIEnv *e, jobject o, jobject which, jstring desc, jstring id, jint max,
		jint offset, jint msg) {
	char dir[1024], text[256], tags[2048];
	struct dirent **names;
	Track t;
	int n = 0, seen = 0, cancelled = 0, count;
	str_copy(e, desc, text, sizeof text);
	if (service(e, which) < 0 || !setting(e, "crossdj.remote.dir", "CROSSDJ_REMOTE_DIR", dir, sizeof dir)
			|| (count = scandir(dir, &names, NULL, alphasort)) < 0) return JNI_FALSE;
	Track *found = calloc(max > 0 ? max : 1, sizeof *found);
	pthread_mutex_lock(&mu);
	query_cancelled = 0;
	pthread_mutex_unlock(&mu);
	for (int i = 0; i < count; i++) {
		pthread_mutex_lock(&mu);
		cancelled = query_cancelled;
		pthread_mutex_unlock(&mu);
		if (!cancelled && n < max && read_track(dir, names[i]->d_name, &t, tags, sizeof tags)
				&& (!*text || strcasestr(t.file, text) || strcasestr(tags, text)) && seen++ >= offset)
			found[n++] = t;
		free(names[i]);
	}
	free(names);
	if (cancelled) { free(found); return JNI_FALSE; }
	pthread_mutex_lock(&mu);
	for (int k = 0; k < 4; k++) /* a new page numbers its queries from 1 again */
		if (sets[k].msg == msg) { free(sets[k].t); sets[k].t = NULL; }
	free(sets[next_set].t);
	sets[next_set].msg = msg; sets[next_set].n = n; sets[next_set].t = found;
	next_set = (next_set + 1) % 4;
	pthread_mutex_unlock(&mu);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL RMS(queryCanceled)(JNIEnv *e, jobject o, jobject which, jboolean canceled) {
	pthread_mutex_lock(&mu);
	query_cancelled = canceled;
	pthread_mutex_unlock(&mu);
}

/* "messageId:count" or "messageId:index:key"; a track's id and fullpath are both "tracks/" and its file name */
JNIEXPORT jstring JNICALL RMS(getQueryResultProperty)(JNIEnv *e, jobject o, jstring jid) {
	char id[128], key[32], v[300] = "";
	int msg, i = -1, found = 0;
	str_copy(e, jid, id, sizeof id);
	if (sscanf(id, "%d:%d:%31s", &msg, &i, key) < 3 && (i = -1, sscanf(id, "%d:%31s", &msg, key) < 2)) return NULL;
	pthread_mutex_lock(&mu);
	for (int k = 0; k < 4 && !found; k++) {
		if (!sets[k].t || sets[k].msg != msg) continue;
		Track *t = i >= 0 && i < sets[k].n ? &sets[k].t[i] : NULL;
		found = 1;
		if (i < 0 && !strcmp(key, "count")) snprintf(v, sizeof v, "%d", sets[k].n);
		else if (!t) found = 0;
		else if (!strcmp(key, "name")) snprintf(v, sizeof v, "%s", t->title);
		else if (!strcmp(key, "fullpath") || !strcmp(key, "id")) snprintf(v, sizeof v, "tracks/%s", t->file);
		else if (!strcmp(key, "subFolders") || !strcmp(key, "subItems")) strcpy(v, "false");
		else if (!strcmp(key, "artist") && *t->artist) snprintf(v, sizeof v, "%s", t->artist);
		else if (!strcmp(key, "duration")) snprintf(v, sizeof v, "%lld", t->ms);
		else found = 0; /* bpm and artwork are not known before the analysis */
	}
	pthread_mutex_unlock(&mu);
	return found ? (*e)->NewStringUTF(e, v) : NULL;
}

/* the account is this machine's user */
JNIEXPORT jstring JNICALL RMS(getRemoteMediaUserProperty)(JNIEnv *e, jobject o, jobject which, jstring prop) {
	char p[64];
	int s = service(e, which);
	struct passwd *pw = getpwuid(getuid());
	str_copy(e, prop, p, sizeof p);
	pthread_mutex_lock(&mu);
	int signedIn = s >= 0 && tokens[s][0];
	pthread_mutex_unlock(&mu);
	return signedIn && !strcmp(p, "username") && pw ? (*e)->NewStringUTF(e, pw->pw_name) : NULL;
}

/* a non-empty code gives the token "service:code" */
JNIEXPORT jstring JNICALL RMS(setRemoteMediaAuthCodeAndGetAccessToken)(JNIEnv *e, jobject o, jobject which,
		jstring code) {
	char c[256], token[320];
	int s = service(e, which);
	str_copy(e, code, c, sizeof c);
	if (s < 0 || !*c) return NULL;
	snprintf(token, sizeof token, "%s:%s", service_names[s], c);
	pthread_mutex_lock(&mu);
	strcpy(tokens[s], token);
	pthread_mutex_unlock(&mu);
	return (*e)->NewStringUTF(e, token);
}

JNIEXPORT void JNICALL RMS(setRemoteMediaAccessToken)(JNIEnv *e, jobject o, jobject which, jstring token) {
	int s = service(e, which);
	if (s < 0) return;
	pthread_mutex_lock(&mu);
	str_copy(e, token, tokens[s], sizeof tokens[s]);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL RMS(setRemoteMediaLogout)(JNIEnv *e, jobject o, jobject which) {
	int s = service(e, which);
	if (s < 0) return;
	pthread_mutex_lock(&mu);
	tokens[s][0] = 0;
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jstring JNICALL RMS(getServiceName)(JNIEnv *e, jobject o, jobject which) {
	int s = service(e, which);
	return s < 0 ? NULL : (*e)->NewStringUTF(e, service_names[s]);
}

/* a track's id ("tracks/" and its file name) becomes the file's path in the folder; "connect" the sign-in page */
JNIEXPORT jstring JNICALL RMS(getUrl)(JNIEnv *e, jobject o, jobject which, jstring from) {
	char id[512], dir[1024], url[1600];
	int s = service(e, which);
	if (s < 0) return NULL;
	str_copy(e, from, id, sizeof id);
	if (!strncmp(id, "tracks/", 7) && setting(e, "crossdj.remote.dir", "CROSSDJ_REMOTE_DIR", dir, sizeof dir))
		snprintf(url, sizeof url, "%s/%s", dir, id + 7);
	else snprintf(url, sizeof url, "remote-track://%s/%s", service_names[s], id);
	return (*e)->NewStringUTF(e, url);
}

JNIEXPORT jstring JNICALL RMS(getUrlHttpHeaders)(JNIEnv *e, jobject o, jobject which) { return (*e)->NewStringUTF(e, ""); }
JNIEXPORT jboolean JNICALL RMS(callCallbackProgressMethod)(JNIEnv *e, jobject o, jlong cb, jlong total, jint cur,
		jint progress) { return JNI_TRUE; }

/* called as (service, mix path, title, description, artwork, tags) */
JNIEXPORT void JNICALL RMS(createUploadDetails)(JNIEnv *e, jobject o, jobject which, jstring path, jstring title,
		jstring desc, jstring artwork, jstring tags) {
	int s = service(e, which);
	if (s < 0) return;
	pthread_mutex_lock(&mu);
	str_copy(e, path, upload_paths[s], sizeof upload_paths[s]);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL RMS(fillSoundCloudExtraUploadDetails)(JNIEnv *e, jobject o, jstring tags, jstring privacy,
		jboolean postTrackList) {}
JNIEXPORT void JNICALL RMS(addTrackEntry)(JNIEnv *e, jobject o, jstring title, jstring artist, jlong startMs) {}

/* One upload task per service, keyed "service name:mix path". */
typedef struct { char key[1100], path[1024], dir[1024]; long rate; int running, cancel; } Task;
static Task tasks[2];
static JavaVM *jvm;

/* REMOTE_MEDIA listeners get the task key, the task's own listeners the service name */
static void task_emit(JNIEnv *e, int s, const char *key, const char *ev) {
	emit(e, T_REMOTE_MEDIA, "", ev, STR(key));
	if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionDescribe(e); (*e)->ExceptionClear(e); }
	emit(e, T_TASK, key, ev, STR(service_names[s]));
	if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionDescribe(e); (*e)->ExceptionClear(e); }
}

static void *upload(void *arg) {
	Task *t = arg;
	int s = (int) (t - tasks), ok;
	char key[1100], dst[2100], buf[16384];
	JNIEnv *e;
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &e, NULL) != JNI_OK) {
		pthread_mutex_lock(&mu);
		t->running = 0;
		pthread_mutex_unlock(&mu);
		return arg;
	}
	const char *name = strrchr(t->path, '/') ? strrchr(t->path, '/') + 1 : t->path;
	snprintf(dst, sizeof dst, "%s/%s", t->dir, name);
	strcpy(key, t->key);
	task_emit(e, s, key, "upload_started");
	FILE *in = fopen(t->path, "rb"), *out = in && *t->dir ? fopen(dst, "wb") : NULL;
	struct stat st;
	long long total = in && !fstat(fileno(in), &st) ? st.st_size : 0, done = 0;
	ok = out != NULL;
	for (size_t n; ok && (n = fread(buf, 1, sizeof buf, in)) > 0;) {
		ok = fwrite(buf, 1, n, out) == n;
		done += n;
		if (t->rate > 0) usleep((useconds_t) (n * 1000000LL / t->rate));
		pthread_mutex_lock(&mu);
		ok = ok && !t->cancel;
		pthread_mutex_unlock(&mu);
		if (ok) emit(e, T_TASK, key, "upload_progress", NUM(total > 0 ? (double) done / total : 1));
		if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionDescribe(e); (*e)->ExceptionClear(e); }
	}
	if (in) fclose(in);
	if (out && fclose(out)) ok = 0;
	if (out && !ok) remove(dst);
	task_emit(e, s, key, ok ? "upload_terminated" : "upload_cancelled");
	pthread_mutex_lock(&mu);
	t->running = 0;
	pthread_mutex_unlock(&mu);
	remove_listeners(e, T_TASK, key, NULL);
	(*jvm)->DetachCurrentThread(jvm);
	return arg;
}

/* The task "service name:mix path" copies the mix into the folder on a thread of its own; one at a time a service. */
JNIEXPORT void JNICALL RMS(uploadTrack)(JNIEnv *e, jobject o, jobject which) {
	char dir[1024], rate[32];
	int s = service(e, which);
	pthread_t th;
	if (s < 0) return;
	setting(e, "crossdj.remote.dir", "CROSSDJ_REMOTE_DIR", dir, sizeof dir);
	setting(e, "crossdj.remote.upload_rate", "CROSSDJ_REMOTE_UPLOAD_RATE", rate, sizeof rate);
	if (!jvm) (*e)->GetJavaVM(e, &jvm);
	pthread_mutex_lock(&mu);
	Task *t = &tasks[s];
	int busy = t->running;
	if (!busy) {
		snprintf(t->key, sizeof t->key, "%s:%s", service_names[s], upload_paths[s]);
		strcpy(t->path, upload_paths[s]);
		strcpy(t->dir, dir);
		t->rate = atol(rate);
		t->cancel = 0;
		t->running = pthread_create(&th, NULL, upload, t) == 0;
		if (t->running) pthread_detach(th);
	}
	pthread_mutex_unlock(&mu);
}

/* false when no such task runs */
JNIEXPORT jboolean JNICALL RMS(registerListenerToUploadTask)(JNIEnv *e, jobject o, jstring jkey, jstring ev,
		jstring cls, jstring meth, jstring sig, jobject l) {
	char key[1100];
	int running = 0;
	str_copy(e, jkey, key, sizeof key);
	pthread_mutex_lock(&mu);
	for (int s = 0; s < 2; s++) running |= tasks[s].running && !strcmp(tasks[s].key, key);
	pthread_mutex_unlock(&mu);
	return running && add_listener(e, T_TASK, key, ev, meth, sig, l) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL RMS(unRegisterListenerFromUploadTask)(JNIEnv *e, jobject o, jstring jkey, jobject l) {
	char key[1100];
	if (!l) return;
	str_copy(e, jkey, key, sizeof key);
	remove_listeners(e, T_TASK, key, l);
}

/* the task stops after its current chunk, removes the copy and reports upload_cancelled */
JNIEXPORT void JNICALL RMS(cancelUpload)(JNIEnv *e, jobject o, jstring jkey) {
	char key[1100];
	str_copy(e, jkey, key, sizeof key);
	pthread_mutex_lock(&mu);
	for (int s = 0; s < 2; s++) if (tasks[s].running && !strcmp(tasks[s].key, key)) tasks[s].cancel = 1;
	pthread_mutex_unlock(&mu);
}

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
