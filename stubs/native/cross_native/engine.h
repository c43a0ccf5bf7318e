/* Stand-in for the native engine (not the real engine): shared declarations of libcross_native. */
#ifndef CROSS_ENGINE_H
#define CROSS_ENGINE_H
#include <jni.h>
#include <pthread.h>

#define FN(cls, name) Java_com_evlevan_crossdj_##cls##_##name

/* CBTarget ordinals (CrossInstanceAbstraction.CBTarget) */
enum { T_PLAYER_A, T_PLAYER_B, T_SAMPLER_A, T_SAMPLER_B, T_ANALYSER, T_MIXER, T_FX_A, T_FX_B, T_RECORDER,
       T_ANALYSER_PLAYER_A, T_ANALYSER_PLAYER_B, T_ANALYSER_COLLECTION, T_REMOTE_MEDIA, T_MIDI,
       T_COLLECTION_COMMAND, T_WAVEFORM, T_TASK = -1 };

/* A value handed to listeners; each listener gets it in the shape of its own JNI signature. */
typedef struct { double d; const float *fa; int n; const char *s; const jbyte *b; } Val;
#define NUM(x) ((Val){ (double)(x), 0, 0, 0 })
#define STR(x) ((Val){ 0, 0, 0, (x) })

extern pthread_mutex_t mu;
int ordinal(JNIEnv *e, jobject en);
void str_copy(JNIEnv *e, jstring s, char *dst, int size);
int add_listener(JNIEnv *e, int tgt, const char *key, jstring ev, jstring meth, jstring sig, jobject l);
int remove_listeners(JNIEnv *e, int tgt, const char *key, jobject l);
void emit(JNIEnv *e, int tgt, const char *key, const char *ev, Val v);
void emit_to(JNIEnv *e, int tgt, const char *key, const char *ev, jobject only, Val v);
void mix_decks(short *out, int frames, int ch, int rate);
void emit_fa2(JNIEnv *e, int tgt, const char *ev, float a, float b);
void waveform_report(JNIEnv *e);

#endif
