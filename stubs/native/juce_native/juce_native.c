/* Stands in for the native engine's JUCE glue (not the real engine): CrossDJApplication's natives do nothing, and
   the stand-in never calls the JUCE side of CrossDJApplication back. */
#include <jni.h>

#define APP(name) Java_com_evlevan_crossdj_CrossDJApplication_##name
#define GLV(name) Java_com_evlevan_crossdj_CrossDJApplication_00024OpenGLView_##name
#define PEER(name) Java_com_evlevan_crossdj_CrossDJApplication_00024ComponentPeerView_##name

JNIEXPORT void JNICALL APP(initJuce)(JNIEnv *e, jobject o, jstring codePath, jstring dataPath) {}
JNIEXPORT void JNICALL APP(launchApp)(JNIEnv *e, jobject o, jstring codePath, jstring dataPath) {}
JNIEXPORT void JNICALL APP(exitJuce)(JNIEnv *e, jobject o) {}
JNIEXPORT void JNICALL APP(setScreenSize)(JNIEnv *e, jobject o, jint w, jint h) {}
JNIEXPORT void JNICALL APP(deliverMessage)(JNIEnv *e, jobject o, jlong value) {}
JNIEXPORT void JNICALL APP(alertDismissed)(JNIEnv *e, jobject o, jlong callback, jint id) {}

JNIEXPORT void JNICALL GLV(contextCreated)(JNIEnv *e, jobject o) {}
JNIEXPORT void JNICALL GLV(contextChangedSize)(JNIEnv *e, jobject o) {}
JNIEXPORT void JNICALL GLV(render)(JNIEnv *e, jobject o) {}

JNIEXPORT void JNICALL PEER(handlePaint)(JNIEnv *e, jobject o, jobject canvas) {}
JNIEXPORT void JNICALL PEER(viewSizeChanged)(JNIEnv *e, jobject o) {}
JNIEXPORT void JNICALL PEER(focusChanged)(JNIEnv *e, jobject o, jboolean hasFocus) {}
JNIEXPORT void JNICALL PEER(handleMouseDown)(JNIEnv *e, jobject o, jint i, jfloat x, jfloat y, jlong time) {}
JNIEXPORT void JNICALL PEER(handleMouseDrag)(JNIEnv *e, jobject o, jint i, jfloat x, jfloat y, jlong time) {}
JNIEXPORT void JNICALL PEER(handleMouseUp)(JNIEnv *e, jobject o, jint i, jfloat x, jfloat y, jlong time) {}
JNIEXPORT void JNICALL PEER(handleKeyDown)(JNIEnv *e, jobject o, jint key, jint textChar) {}
JNIEXPORT void JNICALL PEER(handleKeyUp)(JNIEnv *e, jobject o, jint key, jint textChar) {}
