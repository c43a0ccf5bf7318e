/* Stands in for the native audio engine (not the real engine). It plays nothing: it keeps the state
   CrossNativeInterface gives it, answers from it, calls back the listeners registered on the changed state, mixes the
   playing decks' PCM WAV files for the mix recorder (mix_decks), and analyses PCM WAV files (length, peaks, BPM and
   downbeat from loud onsets) on a thread of its own.
   Key (while key analysis is on, as it is from the start; setAnalyseKey turns it off and on): the energy of each note
   from C3 to B6, by a Goertzel filter over Hann-windowed quarter-second blocks of the mono sum (at most 64 blocks spread
   over the file), summed into its pitch class; the strongest class is the tonic, major when its major third holds more
   energy than its minor third, else minor. Answered in Camelot notation as KeyUtils reads it (C major "8B", A minor
   "8A"); no key for a file without tone. */
/* MIDI: each incoming message is echoed to the controller's output; a note-on (velocity > 0) on channel 1
   (status 0x90) of note 0x30..0x37 is also a collection command: 0x30/0x31 browse +1/-1, 0x32/0x33 change_tab
   +1/-1, 0x34/0x35 enter_back +1 (enter) / -1 (back), 0x36/0x37 load_in_deck 0 (deck A) / 1 (deck B). */
#include "engine.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <math.h>
#include <sys/stat.h>

pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jmethodID ordinal_mid;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved) { vm = v; return JNI_VERSION_1_6; }

int ordinal(JNIEnv *e, jobject en) {
	if (!en) return -1;
	if (!ordinal_mid) {
		jclass c = (*e)->FindClass(e, "java/lang/Enum");
		ordinal_mid = (*e)->GetMethodID(e, c, "ordinal", "()I");
		(*e)->DeleteLocalRef(e, c);
	}
	int o = (*e)->CallIntMethod(e, en, ordinal_mid);
	return (*e)->ExceptionCheck(e) ? -1 : o;
}

void str_copy(JNIEnv *e, jstring s, char *dst, int size) {
	dst[0] = 0;
	if (!s) return;
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	if (!c) return;
	snprintf(dst, size, "%s", c);
	(*e)->ReleaseStringUTFChars(e, s, c);
}

/* ---- listeners: {target, upload-task key, event} -> method of a Java object ---- */
typedef struct { int tgt; char key[320], ev[48], sig[48]; jobject obj; jmethodID mid; } Reg;
static Reg *regs;
static int nregs, capregs;

int add_listener(JNIEnv *e, int tgt, const char *key, jstring jev, jstring jmeth, jstring jsig, jobject l) {
	char ev[48], meth[64], sig[48];
	if (!l) return 0;
	str_copy(e, jev, ev, sizeof ev); str_copy(e, jmeth, meth, sizeof meth); str_copy(e, jsig, sig, sizeof sig);
	jclass c = (*e)->GetObjectClass(e, l);
	jmethodID mid = (*e)->GetMethodID(e, c, meth, sig);
	(*e)->DeleteLocalRef(e, c);
	if (!mid) {
		(*e)->ExceptionClear(e);
		fprintf(stderr, "cross_native: no method %s%s for event %s\n", meth, sig, ev);
		return 0;
	}
	pthread_mutex_lock(&mu);
	for (int i = 0; i < nregs; i++)
		if (regs[i].tgt == tgt && regs[i].mid == mid && !strcmp(regs[i].key, key) && !strcmp(regs[i].ev, ev)
				&& (*e)->IsSameObject(e, regs[i].obj, l)) {
			pthread_mutex_unlock(&mu);
			return 1;
		}
	if (nregs == capregs) {
		capregs = capregs ? 2 * capregs : 128;
		regs = realloc(regs, capregs * sizeof *regs);
	}
	Reg *r = &regs[nregs++];
	r->tgt = tgt; r->mid = mid; r->obj = (*e)->NewGlobalRef(e, l);
	snprintf(r->key, sizeof r->key, "%s", key); strcpy(r->ev, ev); strcpy(r->sig, sig);
	pthread_mutex_unlock(&mu);
	return 1;
}

/* l == NULL removes every listener of that target and key */
int remove_listeners(JNIEnv *e, int tgt, const char *key, jobject l) {
	int removed = 0;
	pthread_mutex_lock(&mu);
	for (int i = 0; i < nregs;) {
		if (regs[i].tgt == tgt && !strcmp(regs[i].key, key) && (!l || (*e)->IsSameObject(e, regs[i].obj, l))) {
			(*e)->DeleteGlobalRef(e, regs[i].obj);
			regs[i] = regs[--nregs];
			removed++;
		} else i++;
	}
	pthread_mutex_unlock(&mu);
	return removed;
}

/* Calls every listener of (tgt, key, ev) outside the lock; stops at a Java exception, which stays pending. */
void emit_to(JNIEnv *e, int tgt, const char *key, const char *ev, jobject only, Val v) { /* only: that listener, or all */
	enum { MAX = 64 };
	jobject objs[MAX]; jmethodID mids[MAX]; char sigs[MAX][48];
	int n = 0;
	if ((*e)->ExceptionCheck(e) || (*e)->PushLocalFrame(e, 2 * MAX + 8) != 0) return;
	pthread_mutex_lock(&mu);
	for (int i = 0; i < nregs && n < MAX; i++)
		if (regs[i].tgt == tgt && !strcmp(regs[i].key, key) && !strcmp(regs[i].ev, ev)
				&& (!only || (*e)->IsSameObject(e, regs[i].obj, only))) {
			objs[n] = (*e)->NewLocalRef(e, regs[i].obj);
			mids[n] = regs[i].mid;
			strcpy(sigs[n++], regs[i].sig);
		}
	pthread_mutex_unlock(&mu);
	for (int k = 0; k < n; k++) {
		jvalue a[2];
		const char *s = sigs[k];
		if (!strcmp(s, "(I)V")) a[0].i = (jint) v.d;
		else if (!strcmp(s, "(D)V")) a[0].d = v.d;
		else if (!strcmp(s, "(F)V")) a[0].f = (jfloat) v.d;
		else if (!strcmp(s, "(J)V")) a[0].j = (jlong) v.d;
		else if (!strcmp(s, "([FI)V") && v.fa) {
			jfloatArray arr = (*e)->NewFloatArray(e, v.n);
			if (!arr) break;
			(*e)->SetFloatArrayRegion(e, arr, 0, v.n, v.fa);
			a[0].l = arr; a[1].i = v.n;
		} else if (!strcmp(s, "([BI)V") && v.b) {
			jbyteArray arr = (*e)->NewByteArray(e, v.n);
			if (!arr) break;
			(*e)->SetByteArrayRegion(e, arr, 0, v.n, v.b);
			a[0].l = arr; a[1].i = v.n;
		} else if (!strcmp(s, "(Ljava/lang/String;)V")) a[0].l = (*e)->NewStringUTF(e, v.s ? v.s : "");
		else continue;
		(*e)->CallVoidMethodA(e, objs[k], mids[k], a);
		if ((*e)->ExceptionCheck(e)) break;
	}
	(*e)->PopLocalFrame(e, NULL);
}

void emit(JNIEnv *e, int tgt, const char *key, const char *ev, Val v) { emit_to(e, tgt, key, ev, NULL, v); }

void emit_fa2(JNIEnv *e, int tgt, const char *ev, float a, float b) {
	float v[2] = { a, b };
	emit(e, tgt, "", ev, (Val){ 0, v, 2, 0 });
}

/* ---- engine state ---- */
#define NSLOT 66 /* decks 0/1, sampler pads b + 2p + 2 */
typedef struct {
	int inited, loaded, err, playing, gen, loopOn, loopId, loopMode, locSet, cueSet;
	double pos, dur, pitch, bpm, down, cue, abpm, adown, loopStart;
	float loc[8];
	unsigned char *env, *pk;
	int n;
} Slot;
static Slot slots[NSLOT];
static double mixer[23];
static struct { float bpm; double down; unsigned char *env, *pk; int n; } an; /* last analysis */

static Slot *S(int i) {
	if (i < 0 || i >= NSLOT) return NULL;
	Slot *s = &slots[i];
	if (!s->inited) { s->inited = 1; s->pitch = 1; s->loopId = 7; }
	return s;
}
static double cue_norm(Slot *s) { return s->dur > 0 ? s->cue / s->dur : 0; }
static double loop_len(Slot *s) { return s->bpm > 0 ? 60000.0 / s->bpm * pow(2, s->loopId - 5) : 0; }
static double clamp_pos(Slot *s, double p) { return p < 0 ? 0 : (s->dur > 0 && p > s->dur ? s->dur : p); }

static void emit_loop(JNIEnv *e, int deck) {
	pthread_mutex_lock(&mu);
	Slot *s = S(deck);
	float v[4] = { (float) s->loopStart, (float) loop_len(s), (float) s->loopId, (float) s->loopOn };
	pthread_mutex_unlock(&mu);
	emit(e, deck, "", "loop", (Val){ 0, v, 4, 0 });
}

/* ---- PCM WAV reading and analysis ---- */
typedef struct { FILE *f; int fmt, ch, bits, rate, align; long start; long long frames; } Wav;
static unsigned u16(const unsigned char *b) { return b[0] | b[1] << 8; }
static uint32_t u32(const unsigned char *b) { return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24; }

static int wav_open(const char *path, Wav *w) {
	unsigned char h[40];
	memset(w, 0, sizeof *w);
	FILE *f = fopen(path, "rb");
	if (!f) return 0;
	if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) goto bad;
	while (fread(h, 1, 8, f) == 8) {
		uint32_t sz = u32(h + 4);
		if (!memcmp(h, "fmt ", 4)) {
			unsigned char m[40];
			uint32_t k = sz < 40 ? sz : 40;
			if (sz < 16 || fread(m, 1, k, f) != k) goto bad;
			w->fmt = u16(m); w->ch = u16(m + 2); w->rate = u32(m + 4); w->align = u16(m + 12); w->bits = u16(m + 14);
			if (w->fmt == 0xFFFE && k >= 26) w->fmt = u16(m + 24);
			if (fseek(f, (long) (sz - k + (sz & 1)), SEEK_CUR)) goto bad;
		} else if (!memcmp(h, "data", 4)) {
			int ok = (w->fmt == 1 && (w->bits == 8 || w->bits == 16 || w->bits == 24 || w->bits == 32))
					|| (w->fmt == 3 && w->bits == 32);
			if (!ok || w->rate <= 0 || w->ch <= 0 || w->align < w->ch * w->bits / 8) goto bad;
			w->start = ftell(f);
			fseek(f, 0, SEEK_END);
			long avail = ftell(f) - w->start;
			fseek(f, w->start, SEEK_SET);
			w->frames = (sz < (uint32_t) avail ? (long long) sz : avail) / w->align;
			w->f = f;
			return 1;
		} else if (fseek(f, (long) (sz + (sz & 1)), SEEK_CUR)) goto bad;
	}
bad:
	fclose(f);
	return 0;
}

static int win_count(const Wav *w) { return (int) ((w->frames * 200 + w->rate - 1) / w->rate); } /* 5 ms windows */

/* One sample of a frame, from -1 to 1. */
static double sample_at(const Wav *w, const unsigned char *p) {
	int bps = w->bits / 8;
	if (bps == 1) return (p[0] - 128) / 128.0;
	if (bps == 2) return (int16_t) u16(p) / 32768.0;
	if (bps == 3) return ((int32_t) ((uint32_t) p[0] << 8 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 24) >> 8) / 8388608.0;
	if (w->fmt == 3) { uint32_t u = u32(p); float f; memcpy(&f, &u, 4); return f; }
	return (int32_t) u32(p) / 2147483648.0;
}

/* Largest absolute sample of each frame of the next block; returns the number of frames read. */
static int read_peaks(Wav *w, float *out, int max) {
	static unsigned char buf[65536];
	int bps = w->bits / 8, n = (int) fread(buf, w->align, max < 65536 / w->align ? max : 65536 / w->align, w->f);
	for (int i = 0; i < n; i++) {
		float peak = 0;
		for (int c = 0; c < w->ch; c++) {
			double x = sample_at(w, buf + i * w->align + c * bps);
			if (fabs(x) > peak) peak = (float) fabs(x);
		}
		out[i] = peak;
	}
	return n;
}

/* One sample of a frame as 16-bit: integer samples keep their top 16 bits, float ones are clipped. */
static int s16_at(const Wav *w, const unsigned char *p) {
	double x = sample_at(w, p) * 32768;
	return x >= 32767 ? 32767 : x <= -32768 ? -32768 : (int) (w->fmt == 3 ? x : floor(x));
}

/* ---- the mix recorder's feed: the decks' files read on from where each deck was last put ---- */
static char deck_path[2][1024];
static struct { Wav w; int gen; double pos, at; } feed[2] = { { .gen = -1 }, { .gen = -1 } }; /* at: next frame */

/* Fills out with the next frames (ch channels at rate) of what the playing decks output: each deck's file read at its
   position and pitch, summed with clipping; silence while nothing plays. Called by the recorder's thread only. */
void mix_decks(short *out, int frames, int ch, int rate) {
	static unsigned char *buf;
	static long cap;
	int *sum = calloc((size_t) frames * ch, sizeof *sum);
	for (int d = 0; d < 2; d++) {
		char path[1024];
		pthread_mutex_lock(&mu);
		Slot *s = S(d);
		int play = s->playing, gen = s->gen;
		double pos = s->pos, pitch = s->pitch;
		strcpy(path, deck_path[d]);
		pthread_mutex_unlock(&mu);
		Wav *w = &feed[d].w;
		if (feed[d].gen != gen || feed[d].pos != pos) { /* another track, or the deck was moved */
			if (w->f) fclose(w->f);
			wav_open(path, w);
			feed[d].gen = gen; feed[d].pos = pos; feed[d].at = pos * w->rate / 1000;
		}
		if (!play || !w->f) continue;
		double step = pitch * w->rate / rate;
		long long first = (long long) feed[d].at, last = (long long) (feed[d].at + (frames - 1) * step);
		if (last >= w->frames) last = w->frames - 1;
		if (first > last) continue;
		long need = (long) (last - first + 1) * w->align;
		if (need > cap) { buf = realloc(buf, need); cap = need; }
		fseek(w->f, w->start + (long) first * w->align, SEEK_SET);
		long long got = (long long) fread(buf, w->align, last - first + 1, w->f);
		for (int i = 0; i < frames; i++, feed[d].at += step) {
			long long k = (long long) feed[d].at - first;
			if (k >= got) break;
			for (int c = 0; c < ch; c++)
				sum[i * ch + c] += s16_at(w, buf + k * w->align + (c < w->ch ? c : w->ch - 1) * (w->bits / 8));
		}
	}
	for (int i = 0; i < frames * ch; i++) out[i] = (short) (sum[i] > 32767 ? 32767 : sum[i] < -32768 ? -32768 : sum[i]);
	free(sum);
}

/* ---- key: see the top ---- */
static int analyse_key = 1;
static char an_key[4]; /* of the last analysis; "" for none */

static void find_key(const char *path, char *key) {
	Wav w;
	double en[12] = { 0 };
	key[0] = 0;
	if (!wav_open(path, &w)) return;
	int n = w.rate / 4, blocks = (int) (w.frames / n), use = blocks < 64 ? blocks : 64;
	unsigned char *buf = malloc((size_t) n * w.align);
	double *x = malloc(n * sizeof *x);
	for (int b = 0; b < use; b++) {
		fseek(w.f, w.start + (long) ((long long) b * blocks / use * n * w.align), SEEK_SET);
		if (fread(buf, w.align, n, w.f) != (size_t) n) break;
		for (int i = 0; i < n; i++) {
			double v = 0;
			for (int c = 0; c < w.ch; c++) v += s16_at(&w, buf + i * w.align + c * (w.bits / 8));
			x[i] = v * (0.5 - 0.5 * cos(2 * M_PI * i / n));
		}
		for (int m = 48; m < 96; m++) { /* MIDI notes C3 .. B6 */
			double coef = 2 * cos(2 * M_PI * 440 * pow(2, (m - 69) / 12.0) / w.rate), s1 = 0, s2 = 0;
			for (int i = 0; i < n; i++) { double s0 = x[i] + coef * s1 - s2; s2 = s1; s1 = s0; }
			en[m % 12] += s1 * s1 + s2 * s2 - coef * s1 * s2;
		}
	}
	free(buf); free(x);
	fclose(w.f);
	int t = 0;
	for (int k = 1; k < 12; k++) if (en[k] > en[t]) t = k;
	if (en[t] <= 0) return;
	int major = en[(t + 4) % 12] > en[(t + 3) % 12];
	snprintf(key, 4, "%d%c", (t * 7 + (major ? 7 : 4)) % 12 + 1, major ? 'B' : 'A');
}

typedef struct Job { int slot, gen, cancelled; char path[1024]; struct Job *next; } Job;
static Job *jobs, *running;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static int worker_started, pending[2];

static int cmp_ll(const void *a, const void *b) {
	long long x = *(const long long *) a, y = *(const long long *) b;
	return x < y ? -1 : x > y;
}

/* Emits ANALYSER (and ANALYSER_PLAYER_x for a deck) progress or end. */
static void analysis_emit(JNIEnv *e, int slot, const char *ev, double v) {
	emit(e, T_ANALYSER, "", ev, NUM(v));
	if (slot < 2) emit(e, T_ANALYSER_PLAYER_A + slot, "", ev, NUM(v));
	if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionDescribe(e); (*e)->ExceptionClear(e); }
}

static int job_alive(Job *j) { /* called with mu held */
	return j->slot < 2 ? slots[j->slot].gen == j->gen : !j->cancelled;
}

static void run_job(JNIEnv *e, Job *j) {
	static float fr[16384];
	Wav w;
	int n = 0, ok = 1;
	unsigned char *env = NULL, *pk = NULL;
	float bpm = 0;
	double down = 0;
	char key[4] = "";
	pthread_mutex_lock(&mu);
	ok = job_alive(j);
	pthread_mutex_unlock(&mu);
	if (ok && wav_open(j->path, &w)) {
		n = win_count(&w);
		env = calloc(n + 1, 1); pk = calloc(n + 1, 1);
		double *sum = calloc(n + 1, sizeof(double));
		float gmax = 0;
		long long i = 0;
		for (int got; (got = read_peaks(&w, fr, 16384)) > 0;)
			for (int k = 0; k < got; k++, i++) {
				int win = (int) (i * 200 / w.rate);
				sum[win] += fr[k];
				if (fr[k] * 255 > pk[win]) pk[win] = (unsigned char) (fr[k] > 1 ? 255 : fr[k] * 255);
				if (fr[k] > gmax) gmax = fr[k];
			}
		for (int k = 0; k < n; k++) {
			long long a = (long long) k * w.rate / 200, b = (long long) (k + 1) * w.rate / 200;
			if (b > w.frames) b = w.frames;
			double mean = b > a ? sum[k] / (double) (b - a) : 0;
			env[k] = (unsigned char) (mean > 1 ? 255 : mean * 255);
		}
		free(sum);
		pthread_mutex_lock(&mu);
		if (job_alive(j)) { free(an.env); free(an.pk); an.env = env; an.pk = pk; an.n = n; an.bpm = 0; an.down = 0; env = pk = NULL; }
		ok = job_alive(j);
		pthread_mutex_unlock(&mu);
		if (ok) analysis_emit(e, j->slot, "position", 0.5);
		/* loud onsets: at least half the peak, after 50 ms or more below it */
		long long *on = NULL, quiet = w.rate / 20, run = quiet;
		int non = 0;
		fseek(w.f, w.start, SEEK_SET);
		i = 0;
		for (int got; ok && gmax > 0 && (got = read_peaks(&w, fr, 16384)) > 0;)
			for (int k = 0; k < got; k++, i++) {
				if (fr[k] < gmax / 2) { run++; continue; }
				if (run >= quiet) {
					on = realloc(on, (non + 1) * sizeof *on);
					on[non++] = i;
				}
				run = 0;
			}
		fclose(w.f);
		if (non > 0) down = on[0] * 1000.0 / w.rate;
		if (non > 1) {
			for (int k = 0; k < non - 1; k++) on[k] = on[k + 1] - on[k];
			qsort(on, non - 1, sizeof *on, cmp_ll);
			bpm = (float) (60.0 * w.rate / on[(non - 1) / 2]);
		}
		free(on);
		if (ok && analyse_key) find_key(j->path, key);
	}
	pthread_mutex_lock(&mu);
	ok = job_alive(j);
	if (ok) {
		if (env) { free(an.env); free(an.pk); an.env = env; an.pk = pk; an.n = n; env = pk = NULL; }
		else if (n == 0) { free(an.env); free(an.pk); an.env = an.pk = NULL; an.n = 0; }
		an.bpm = bpm; an.down = down;
		strcpy(an_key, key);
		if (j->slot < 2) {
			Slot *s = S(j->slot);
			if (s->n == an.n && an.n > 0) { memcpy(s->env, an.env, an.n); memcpy(s->pk, an.pk, an.n); }
			s->bpm = s->abpm = bpm; s->down = s->adown = down;
			pending[j->slot] = 0;
		}
	}
	pthread_mutex_unlock(&mu);
	free(env); free(pk);
	if (ok) {
		analysis_emit(e, j->slot, "position", 1.0);
		analysis_emit(e, j->slot, "end", 1);
	} else if (j->slot >= 2) analysis_emit(e, j->slot, "end", 0); /* cancelled */
}

static void *worker(void *arg) {
	for (;;) {
		pthread_mutex_lock(&mu);
		while (!jobs) pthread_cond_wait(&cv, &mu);
		Job *j = jobs;
		jobs = j->next;
		running = j;
		pthread_mutex_unlock(&mu);
		JNIEnv *e;
		if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &e, NULL) == JNI_OK) {
			run_job(e, j);
			(*vm)->DetachCurrentThread(vm);
		}
		pthread_mutex_lock(&mu);
		running = NULL;
		pthread_mutex_unlock(&mu);
		free(j);
	}
	return arg;
}

/* Deck jobs go; collection jobs stay to report their end (0), since their caller waits for it. */
static void drop_jobs(int slot) { /* called with mu held */
	for (Job **p = &jobs; *p;)
		if ((*p)->slot == slot && slot < 2) { Job *d = *p; *p = d->next; free(d); }
		else { if ((*p)->slot == slot) (*p)->cancelled = 1; p = &(*p)->next; }
	if (running && running->slot == slot) running->cancelled = 1;
}

static void queue_job(int slot, int gen, const char *path) { /* called with mu held */
	Job *j = calloc(1, sizeof *j), **p = &jobs;
	j->slot = slot; j->gen = gen;
	snprintf(j->path, sizeof j->path, "%s", path);
	while (*p) p = &(*p)->next;
	*p = j;
	if (!worker_started) {
		pthread_t t;
		worker_started = pthread_create(&t, NULL, worker, NULL) == 0;
		if (worker_started) pthread_detach(t);
	}
	pthread_cond_signal(&cv);
}

/* ---- CrossNativeInterface ---- */
#define CNI(name) FN(CrossNativeInterface, name)

JNIEXPORT jboolean JNICALL CNI(initialize)(JNIEnv *e, jobject o, jint buf, jint rate, jstring a, jstring m, jstring sh,
		jstring c, jboolean ogg, jboolean sl) {
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL CNI(shutdown)(JNIEnv *e, jobject o) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL CNI(hasNeon)(JNIEnv *e, jobject o) { return JNI_FALSE; }
JNIEXPORT void JNICALL CNI(createNewRecorder)(JNIEnv *e, jobject o, jboolean ogg) {}
JNIEXPORT jlong JNICALL CNI(getTotalMemoryUsedForCaching)(JNIEnv *e, jobject o) { return 0; }

JNIEXPORT jint JNICALL CNI(getLoadingErrorCode)(JNIEnv *e, jobject o, jint slot) {
	pthread_mutex_lock(&mu);
	Slot *s = S(slot);
	int err = s ? s->err : 0;
	pthread_mutex_unlock(&mu);
	return err;
}

JNIEXPORT jfloat JNICALL CNI(getPlayerBpm)(JNIEnv *e, jobject o, jint deck) {
	pthread_mutex_lock(&mu);
	Slot *s = S(deck);
	float v = s ? (float) s->bpm : 0;
	pthread_mutex_unlock(&mu);
	return v;
}

JNIEXPORT jdouble JNICALL CNI(getPlayerDownBeat)(JNIEnv *e, jobject o, jint deck) {
	pthread_mutex_lock(&mu);
	Slot *s = S(deck);
	double v = s ? s->down : 0;
	pthread_mutex_unlock(&mu);
	return v;
}

JNIEXPORT jfloat JNICALL CNI(getAnalysedBpm)(JNIEnv *e, jobject o) {
	pthread_mutex_lock(&mu);
	float v = an.bpm;
	pthread_mutex_unlock(&mu);
	return v;
}

JNIEXPORT jdouble JNICALL CNI(getAnalysedDownBeat)(JNIEnv *e, jobject o) {
	pthread_mutex_lock(&mu);
	double v = an.down;
	pthread_mutex_unlock(&mu);
	return v;
}

JNIEXPORT jstring JNICALL CNI(getAnalysedKey)(JNIEnv *e, jobject o) {
	char key[4];
	pthread_mutex_lock(&mu);
	strcpy(key, an_key);
	pthread_mutex_unlock(&mu);
	return *key ? (*e)->NewStringUTF(e, key) : NULL;
}

static jbyteArray bytes(JNIEnv *e, const unsigned char *b, int n) { /* called with mu held */
	jbyteArray a = (*e)->NewByteArray(e, n);
	if (a && n > 0) (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *) b);
	return a;
}

/* 0 = envelope, 1 = peaks; one byte per 5 ms */
JNIEXPORT jbyteArray JNICALL CNI(getAnalysedPeakArray)(JNIEnv *e, jobject o, jint which) {
	pthread_mutex_lock(&mu);
	jbyteArray a = bytes(e, which == 0 ? an.env : an.pk, an.n);
	pthread_mutex_unlock(&mu);
	return a;
}

/* called as (deck, 0 = envelope / 1 = peaks) */
JNIEXPORT jbyteArray JNICALL CNI(getPlayerPeakArray)(JNIEnv *e, jobject o, jint deck, jint which) {
	pthread_mutex_lock(&mu);
	Slot *s = S(deck);
	jbyteArray a = s ? bytes(e, which == 0 ? s->env : s->pk, s->n) : bytes(e, NULL, 0);
	pthread_mutex_unlock(&mu);
	return a;
}

JNIEXPORT void JNICALL CNI(cancelAnalysis)(JNIEnv *e, jobject o, jint slot) {
	pthread_mutex_lock(&mu);
	drop_jobs(slot);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL CNI(analyseTrack)(JNIEnv *e, jobject o, jstring path, jstring trackId) {
	char p[1024];
	str_copy(e, path, p, sizeof p);
	pthread_mutex_lock(&mu);
	queue_job(2, 0, p);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL CNI(getListenableParamNumber)(JNIEnv *e, jobject o, jobject t) { return 0; }
JNIEXPORT jstring JNICALL CNI(getListenableParam)(JNIEnv *e, jobject o, jobject t, jint i) { return NULL; }

/* args: slot, path or URL ("" clears), track id, caching mode, SSD cache limit */
JNIEXPORT jboolean JNICALL CNI(setPlayerTrack)(JNIEnv *e, jobject o, jint slot, jstring jpath, jstring id, jint mode,
		jlong maxBytes) {
	char p[1024];
	struct stat st;
	str_copy(e, jpath, p, sizeof p);
	pthread_mutex_lock(&mu);
	Slot *s = S(slot);
	if (!s) { pthread_mutex_unlock(&mu); return JNI_FALSE; }
	int wasPlaying = s->playing, oldLocs = s->locSet, oldLoop = s->loopOn, ok = 1, loaded;
	double oldPos = s->pos, oldCue = s->cue;
	s->gen++;
	if (slot < 2) snprintf(deck_path[slot], sizeof deck_path[slot], "%s", p);
	drop_jobs(slot);
	if (slot < 2) pending[slot] = 0;
	free(s->env); free(s->pk);
	s->env = s->pk = NULL;
	s->n = 0; s->loaded = s->err = s->playing = s->locSet = s->loopOn = s->cueSet = 0;
	s->pos = s->dur = s->cue = s->bpm = s->down = s->abpm = s->adown = 0;
	if (*p) {
		int remote = !strncmp(p, "http://", 7) || !strncmp(p, "https://", 8) || !strncmp(p, "remote-track://", 15);
		if (!remote && (stat(p, &st) || !S_ISREG(st.st_mode))) {
			s->err = 8; /* LoadingError.missingFile */
			ok = 0;
		} else {
			Wav w;
			s->loaded = 1;
			if (!remote && wav_open(p, &w)) {
				s->dur = w.frames * 1000.0 / w.rate;
				s->n = win_count(&w);
				fclose(w.f);
			}
			s->env = calloc(s->n + 1, 1); s->pk = calloc(s->n + 1, 1);
			if (slot < 2) { pending[slot] = 1; queue_job(slot, s->gen, p); }
		}
	}
	loaded = s->loaded;
	pthread_mutex_unlock(&mu);
	if (slot < 2) {
		if (wasPlaying) emit(e, slot, "", "play_state", NUM(0));
		if (oldPos != 0) emit(e, slot, "", "position", NUM(0));
		if (oldCue != 0) emit(e, slot, "", "cue_pos", NUM(0));
		for (int i = 0; i < 8; i++) if (oldLocs >> i & 1) emit_fa2(e, slot, "locator_state", i, -1);
		if (oldLoop) emit_loop(e, slot);
		if (loaded) emit(e, slot, "", "caching_progress", NUM(1));
	} else if (wasPlaying) emit_fa2(e, T_SAMPLER_A + (slot & 1), "num_playing_voices", (slot - 2) >> 1, 0);
	return ok ? JNI_TRUE : JNI_FALSE;
}

enum { E_POS = 1, E_PITCH = 2, E_LOOP = 4, E_LOOPMODE = 8, E_CUE = 16, E_BPM = 32, E_DOWN = 64, E_END = 128 };

static void player_param(JNIEnv *e, int slot, int p, double v) {
	pthread_mutex_lock(&mu);
	Slot *s = S(slot);
	if (!s) { pthread_mutex_unlock(&mu); return; }
	int f = 0;
	switch (p) {
	case 0: if (slot < 2) { s->pitch = 2 - 2 * v; f = E_PITCH; } else s->bpm = v; break; /* sampler: a BPM */
	case 4: s->pos = clamp_pos(s, s->pos + v); f = E_POS; break;               /* SCRATCH_MOVE: ms */
	case 6: s->pos = clamp_pos(s, v); f = E_POS; break;                        /* SEEK_TO: ms */
	case 7: s->loopOn = !s->loopOn; if (s->loopOn) s->loopStart = s->pos; f = E_LOOP; break;
	case 8: if (v >= 0 && v <= 10) s->loopId = (int) v; f = E_LOOP; break;
	case 9: s->loopMode = (int) v; f = E_LOOPMODE; break;
	case 12: if (!s->cueSet) { s->cue = v; f = E_CUE; } break;                 /* AUTOCUE_POS_MS: when no cue */
	case 13: s->bpm += v; f = E_BPM; break;
	case 14: s->bpm *= v; f = E_BPM; break;
	case 15: s->down += v; f = E_DOWN; break;
	case 16: s->bpm = v; f = E_BPM; break;
	case 17: s->down = v; f = E_DOWN; break;
	case 18: s->bpm = s->abpm; s->down = s->adown; f = E_BPM | E_DOWN; break;
	case 19: f = E_END; break;
	} /* PITCH_RANGE, PITCH_MODE, SCRATCH_START/END, BEND: nothing to keep without audio */
	double pos = s->pos, pitch = s->pitch, cue = cue_norm(s), bpm = s->bpm, down = s->down;
	pthread_mutex_unlock(&mu);
	if (slot >= 2) {
		if (f & E_LOOPMODE) emit_fa2(e, T_SAMPLER_A + (slot & 1), "is_looping", (slot - 2) >> 1, (float) v);
		return;
	}
	if (f & E_POS) emit(e, slot, "", "position", NUM(pos));
	if (f & E_PITCH) emit(e, slot, "", "pitch", NUM(pitch));
	if (f & E_LOOP) emit_loop(e, slot);
	if (f & E_LOOPMODE) emit(e, slot, "", "loop_mode", NUM(v));
	if (f & E_CUE) emit(e, slot, "", "cue_pos", NUM(cue));
	if (f & E_BPM) emit(e, slot, "", "beatgrid_bpm", NUM(bpm));
	if (f & E_DOWN) emit(e, slot, "", "master_down_beat", NUM(down));
	if (f & E_END) emit(e, slot, "", "beatgrid_end", NUM(1));
}

JNIEXPORT void JNICALL CNI(setPlayerParameter)(JNIEnv *e, jobject o, jint slot, jobject param, jdouble v) {
	player_param(e, slot, ordinal(e, param), v);
}

/* called as (deck, SCRATCH_START/MOVE/END, delta ms, event time) */
JNIEXPORT void JNICALL CNI(scratchEvent)(JNIEnv *e, jobject o, jint deck, jobject param, jdouble delta, jdouble time) {
	player_param(e, deck, ordinal(e, param), delta);
}

JNIEXPORT void JNICALL CNI(setMixerParameter)(JNIEnv *e, jobject o, jobject param, jdouble v) {
	static const char *names[23] = { "master_vol", 0, 0, "cross_fader", "gainA", "gainB", "samplerA_gain",
		"samplerB_gain", "volumeA", "volumeB", 0, "bassA", "bassB", "midA", "midB", "trebleA", "trebleB", 0,
		"cueMonitorA", "cueMonitorB", "monitorMix", "monitorVol", 0 };
	int p = ordinal(e, param);
	if (p < 0 || p >= 23) return;
	pthread_mutex_lock(&mu);
	mixer[p] = v;
	pthread_mutex_unlock(&mu);
	if (names[p]) emit(e, T_MIXER, "", names[p], NUM(v));
}

/* [0] main cue (as cue_pos reports it, 0..1), [1] loop length id, [2] loop start ms, [3..10] locators 0..1; -1 unset */
JNIEXPORT void JNICALL CNI(setDbParams)(JNIEnv *e, jobject o, jint deck, jdoubleArray params) {
	double v[11];
	int n = params ? (*e)->GetArrayLength(e, params) : 0;
	if (deck < 0 || deck > 1 || n < 11) return;
	(*e)->GetDoubleArrayRegion(e, params, 0, 11, v);
	pthread_mutex_lock(&mu);
	Slot *s = S(deck);
	int oldLocs = s->locSet;
	if (v[0] >= 0) { s->cue = v[0] * s->dur; s->cueSet = 1; }
	if (v[1] >= 0 && v[1] <= 10) s->loopId = (int) v[1];
	if (v[2] >= 0) s->loopStart = v[2];
	s->locSet = 0;
	for (int i = 0; i < 8; i++) if (v[3 + i] >= 0) { s->loc[i] = (float) v[3 + i]; s->locSet |= 1 << i; }
	int locs = s->locSet;
	double cue = cue_norm(s);
	pthread_mutex_unlock(&mu);
	if (v[0] >= 0) emit(e, deck, "", "cue_pos", NUM(cue));
	emit_loop(e, deck);
	for (int i = 0; i < 8; i++)
		if ((locs | oldLocs) >> i & 1) emit_fa2(e, deck, "locator_state", i, locs >> i & 1 ? (float) v[3 + i] : -1);
}

static int snap; /* snap and quantize: a new hot cue goes to the nearest beat */
static double snap_pos(Slot *s, double p) {
	double beat = s->bpm > 0 ? 60000.0 / s->bpm : 0;
	return snap && beat > 0 ? clamp_pos(s, s->down + round((p - s->down) / beat) * beat) : p;
}

JNIEXPORT void JNICALL CNI(locatorAction)(JNIEnv *e, jobject o, jint deck, jint n, jobject action) {
	int a = ordinal(e, action), f = 0; /* TOUCHED_DOWN, TOUCHED_UP, REMOVE; f: 1 moved, 2 locator changed */
	if (deck < 0 || deck > 1 || n < 0 || n > 7) return;
	pthread_mutex_lock(&mu);
	Slot *s = S(deck);
	if (s->loaded && a == 0) {
		if (s->locSet >> n & 1) { s->pos = clamp_pos(s, s->loc[n] * s->dur); f = 1; }
		else { s->loc[n] = (float) (s->dur > 0 ? snap_pos(s, s->pos) / s->dur : 0); s->locSet |= 1 << n; f = 2; }
	} else if (a == 2 && (s->locSet >> n & 1)) { s->locSet &= ~(1 << n); f = 2; }
	double pos = s->pos;
	float loc = s->locSet >> n & 1 ? s->loc[n] : -1;
	pthread_mutex_unlock(&mu);
	if (f == 1) emit(e, deck, "", "position", NUM(pos));
	if (f == 2) emit_fa2(e, deck, "locator_state", n, loc);
}

JNIEXPORT void JNICALL CNI(setSnapAndQuantize)(JNIEnv *e, jobject o, jboolean b) { snap = b; }
JNIEXPORT void JNICALL CNI(setSamplerQuantize)(JNIEnv *e, jobject o, jint q) {}
JNIEXPORT void JNICALL CNI(setAutoGain)(JNIEnv *e, jobject o, jboolean b) {}
JNIEXPORT void JNICALL CNI(setMasterLimiter)(JNIEnv *e, jobject o, jboolean b) {}
JNIEXPORT void JNICALL CNI(setAnalyseKey)(JNIEnv *e, jobject o, jboolean b) {
	pthread_mutex_lock(&mu);
	analyse_key = b;
	pthread_mutex_unlock(&mu);
}
JNIEXPORT void JNICALL CNI(changeAudioOutState)(JNIEnv *e, jobject o, jboolean b) {}
JNIEXPORT void JNICALL CNI(removeAnalysis)(JNIEnv *e, jobject o, jstring path) {}
JNIEXPORT void JNICALL CNI(setSyncMode)(JNIEnv *e, jobject o, jint mode) {}

/* this deck's pitch makes its BPM the other deck's pitched BPM */
JNIEXPORT void JNICALL CNI(syncPlayer)(JNIEnv *e, jobject o, jint deck) {
	if (deck < 0 || deck > 1) return;
	pthread_mutex_lock(&mu);
	Slot *s = S(deck), *t = S(1 - deck);
	int ok = s->bpm > 0 && t->bpm > 0;
	if (ok) s->pitch = t->bpm * t->pitch / s->bpm;
	double pitch = s->pitch;
	pthread_mutex_unlock(&mu);
	if (ok) emit(e, deck, "", "pitch", NUM(pitch));
}

JNIEXPORT void JNICALL CNI(setPlayerState)(JNIEnv *e, jobject o, jint slot, jobject state) {
	int st = ordinal(e, state); /* PLAY, PAUSE, STOP */
	pthread_mutex_lock(&mu);
	Slot *s = S(slot);
	if (!s) { pthread_mutex_unlock(&mu); return; }
	double oldPos = s->pos;
	if (s->loaded) {
		s->playing = st == 0;
		if (st == 2) s->pos = 0;
	}
	int playing = s->playing, loaded = s->loaded;
	pthread_mutex_unlock(&mu);
	if (slot < 2) {
		emit(e, slot, "", "play_state", NUM(playing));
		if (st == 2 && oldPos != 0) emit(e, slot, "", "position", NUM(0));
	} else if (loaded) {
		int tgt = T_SAMPLER_A + (slot & 1), pad = (slot - 2) >> 1;
		emit_fa2(e, tgt, "num_playing_voices", pad, playing);
		if (playing) emit_fa2(e, tgt, "actual_start", pad, 1);
	}
}

/* CUE while playing goes back to the cue point and pauses; while paused it sets the cue point here */
JNIEXPORT jboolean JNICALL CNI(setCueState)(JNIEnv *e, jobject o, jint deck, jobject state) {
	int on = ordinal(e, state) == 1, stopped = 0, moved = 0;
	if (deck < 0 || deck > 1) return JNI_FALSE;
	pthread_mutex_lock(&mu);
	Slot *s = S(deck);
	int loaded = s->loaded;
	if (loaded && on) {
		if (s->playing) { s->playing = 0; s->pos = s->cue; stopped = 1; }
		else if (s->pos != s->cue) { s->cue = s->pos; s->cueSet = moved = 1; }
	}
	double pos = s->pos, cue = cue_norm(s);
	pthread_mutex_unlock(&mu);
	if (!loaded) return JNI_FALSE;
	if (stopped) { emit(e, deck, "", "play_state", NUM(0)); emit(e, deck, "", "position", NUM(pos)); }
	if (moved) emit(e, deck, "", "cue_pos", NUM(cue));
	emit(e, deck, "", "cue_state", NUM(on));
	return JNI_TRUE;
}

JNIEXPORT void JNICALL CNI(setMasterDownBeat)(JNIEnv *e, jobject o, jint deck) {
	if (deck < 0 || deck > 1) return;
	pthread_mutex_lock(&mu);
	Slot *s = S(deck);
	s->down = s->pos;
	double down = s->down;
	pthread_mutex_unlock(&mu);
	emit(e, deck, "", "master_down_beat", NUM(down));
}

/* FX per deck: index into getFxList, on, x, y */
static double fx[2][4];

JNIEXPORT void JNICALL CNI(selectFx)(JNIEnv *e, jobject o, jint deck, jint index) {
	if (deck < 0 || deck > 1) return;
	fx[deck][0] = index;
	emit(e, T_FX_A + deck, "", "selected_fx", NUM(index));
}

JNIEXPORT void JNICALL CNI(activateFx)(JNIEnv *e, jobject o, jint deck, jboolean on) {
	if (deck < 0 || deck > 1) return;
	fx[deck][1] = on;
	emit(e, T_FX_A + deck, "", "fx_enabled", NUM(on));
}

/* called as (deck, x 0..1, y 0..1) */
JNIEXPORT void JNICALL CNI(setFxParam)(JNIEnv *e, jobject o, jint deck, jdouble x, jdouble y) {
	if (deck < 0 || deck > 1) return;
	fx[deck][2] = x; fx[deck][3] = y;
	emit_fa2(e, T_FX_A + deck, "xy", (float) x, (float) y);
}

JNIEXPORT jobjectArray JNICALL CNI(getFxList)(JNIEnv *e, jobject o) {
	static const char *names[] = { "Bi-Filter", "Low-Pass", "Hi-Pass", "Delay", "Echo", "Brake", "Roll", "Chopper",
		"Cut", "Phaser", "X-Phaser", "Jet", "Flanger", "Crush", "Bliss" };
	int n = sizeof names / sizeof *names;
	jclass c = (*e)->FindClass(e, "java/lang/String");
	jobjectArray a = (*e)->NewObjectArray(e, n, c, NULL);
	for (int i = 0; a && i < n; i++) {
		jstring s = (*e)->NewStringUTF(e, names[i]);
		(*e)->SetObjectArrayElement(e, a, i, s);
		(*e)->DeleteLocalRef(e, s);
	}
	return a;
}

/* Echoes each message to the controller's output (MIDI "msg_to_send"), then sends the collection command that the
   mapping at the top gives it (COLLECTION_COMMAND). */
static const struct { const char *ev; int v; } midi_cmd[8] = { { "browse", 1 }, { "browse", -1 }, { "change_tab", 1 },
	{ "change_tab", -1 }, { "enter_back", 1 }, { "enter_back", -1 }, { "load_in_deck", 0 }, { "load_in_deck", 1 } };

JNIEXPORT jboolean JNICALL CNI(midiMessageReceived)(JNIEnv *e, jobject o, jint size, jbyteArray data) {
	int n = data ? (*e)->GetArrayLength(e, data) : 0;
	if (size < n) n = size;
	if (n <= 0) return JNI_FALSE;
	jbyte *b = (*e)->GetByteArrayElements(e, data, NULL);
	emit(e, T_MIDI, "", "msg_to_send", (Val){ 0, 0, n, 0, b });
	if (n >= 3 && (b[0] & 0xFF) == 0x90 && b[1] >= 0x30 && b[1] <= 0x37 && b[2] > 0)
		emit(e, T_COLLECTION_COMMAND, "", midi_cmd[b[1] - 0x30].ev, NUM(midi_cmd[b[1] - 0x30].v));
	(*e)->ReleaseByteArrayElements(e, data, b, JNI_ABORT);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CNI(midiDeviceDetected)(JNIEnv *e, jobject o, jstring name) { return JNI_FALSE; }

/* (target, event, class path, method, JNI signature, listener); the method is looked up on the listener's class */
JNIEXPORT jboolean JNICALL CNI(registerListener)(JNIEnv *e, jobject o, jobject target, jstring ev, jstring cls,
		jstring meth, jstring sig, jobject l) {
	int t = ordinal(e, target);
	if (t == T_ANALYSER_PLAYER_A || t == T_ANALYSER_PLAYER_B) { /* false: that deck's analysis is over */
		pthread_mutex_lock(&mu);
		int p = pending[t - T_ANALYSER_PLAYER_A];
		pthread_mutex_unlock(&mu);
		if (!p) return JNI_FALSE;
	}
	if (!add_listener(e, t, "", ev, meth, sig, l)) return JNI_FALSE;
	if (t == T_WAVEFORM) waveform_report(e); /* the renderer tells a new listener its span */
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CNI(unRegisterListener)(JNIEnv *e, jobject o, jobject target, jobject l) {
	if (!l) return JNI_FALSE;
	return remove_listeners(e, ordinal(e, target), "", l) > 0 ? JNI_TRUE : JNI_FALSE;
}
