/* Stand-in for the native engine's JNI entry points (library nativejmi):
 * each native method of the project is handed, with its arguments, to a
 * static method of the Java engine stand-in. No logic here.
 *
 * Targets (package com.mathworks.enginestandin):
 *   Engine        <- NativeMatlab.*, Matlab.nativeGetMemOpt, MatlabLanguage.*,
 *                    PropInfoMessage.nativeRequest, util.MLHelpers.isNativeHGUsingMATLABClasses
 *   EngineObjects <- bean.UDDObject.*, bean.UDDListener.*
 * The target method has the same name, parameter and return types as the native; for an
 * instance native the receiver comes first, as an Object. A Java exception thrown by the
 * target stays pending and so reaches the caller of the native. */
#include <jni.h>
#include <stddef.h>

#define ENGINE "com/mathworks/enginestandin/Engine"
#define OBJECTS "com/mathworks/enginestandin/EngineObjects"
#define OBJ "Ljava/lang/Object;"
#define STR "Ljava/lang/String;"
#define OBJS "[Ljava/lang/Object;"

static jclass sEngine;
static jclass sObjects;

static jclass targetClass(JNIEnv *env, jclass *cache, const char *name) {
    if (*cache == NULL) {
        jclass local = (*env)->FindClass(env, name);
        if (local == NULL)
            return NULL;               /* NoClassDefFoundError pending */
        *cache = (jclass)(*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
    }
    return *cache;
}

/* Looks up (once) the static target method; on failure returns FAIL with the error pending. */
#define LOOKUP(CACHE, CLASSNAME, NAME, SIG, FAIL)                              \
    static jmethodID mid = NULL;                                               \
    jclass cls = targetClass(env, &CACHE, CLASSNAME);                          \
    if (cls == NULL) return FAIL;                                              \
    if (mid == NULL) {                                                         \
        mid = (*env)->GetStaticMethodID(env, cls, NAME, SIG);                  \
        if (mid == NULL) return FAIL;                                          \
    }

#define ENG(NAME, SIG, FAIL) LOOKUP(sEngine, ENGINE, NAME, SIG, FAIL)
#define OBS(NAME, SIG, FAIL) LOOKUP(sObjects, OBJECTS, NAME, SIG, FAIL)
#define NOTHING

/* ---------------- com.mathworks.jmi.NativeMatlab ---------------- */

JNIEXPORT void JNICALL Java_com_mathworks_jmi_NativeMatlab_NativeWaitForDistributorMessages(JNIEnv *env, jclass c) {
    ENG("NativeWaitForDistributorMessages", "()V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid);
}

JNIEXPORT jlong JNICALL Java_com_mathworks_jmi_NativeMatlab_NativeRetrieveMCRID(JNIEnv *env, jclass c) {
    ENG("NativeRetrieveMCRID", "()J", 0)
    return (*env)->CallStaticLongMethod(env, cls, mid);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_NativeMatlab_PostMatlabMessage(JNIEnv *env, jobject self, jobject command, jlong mcrid) {
    ENG("PostMatlabMessage", "(" OBJ OBJ "J)V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid, self, command, mcrid);
}

JNIEXPORT jobject JNICALL Java_com_mathworks_jmi_NativeMatlab_SendMatlabMessage(JNIEnv *env, jobject self, jobject command) {
    ENG("SendMatlabMessage", "(" OBJ OBJ ")" OBJ, NULL)
    return (*env)->CallStaticObjectMethod(env, cls, mid, self, command);
}

JNIEXPORT jboolean JNICALL Java_com_mathworks_jmi_NativeMatlab_NativeIsMatlabThread(JNIEnv *env, jclass c) {
    ENG("NativeIsMatlabThread", "()Z", JNI_FALSE)
    return (*env)->CallStaticBooleanMethod(env, cls, mid);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_NativeMatlab_RestoreMatlabWindows(JNIEnv *env, jclass c) {
    ENG("RestoreMatlabWindows", "()V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_NativeMatlab_DisableMatlabWindows(JNIEnv *env, jclass c) {
    ENG("DisableMatlabWindows", "()V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_NativeMatlab_NativeLabCmdWinSetup(JNIEnv *env, jclass c, jobject out, jobject err) {
    ENG("NativeLabCmdWinSetup", "(Ljava/io/Writer;Ljava/io/Writer;)V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid, out, err);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_NativeMatlab_NativeLabCmdWinRemove(JNIEnv *env, jclass c) {
    ENG("NativeLabCmdWinRemove", "()V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_NativeMatlab_PostMatlabRunnable(JNIEnv *env, jobject self, jlong mcrId, jboolean urgent) {
    ENG("PostMatlabRunnable", "(" OBJ "JZ)V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid, self, mcrId, urgent);
}

JNIEXPORT jboolean JNICALL Java_com_mathworks_jmi_NativeMatlab_ProcessExposeEvents(JNIEnv *env, jclass c) {
    ENG("ProcessExposeEvents", "()Z", JNI_FALSE)
    return (*env)->CallStaticBooleanMethod(env, cls, mid);
}

JNIEXPORT jboolean JNICALL Java_com_mathworks_jmi_NativeMatlab_ProcessPendingEvents(JNIEnv *env, jclass c) {
    ENG("ProcessPendingEvents", "()Z", JNI_FALSE)
    return (*env)->CallStaticBooleanMethod(env, cls, mid);
}

JNIEXPORT jboolean JNICALL Java_com_mathworks_jmi_NativeMatlab_ProcessSynchronousSystemEvents(JNIEnv *env, jclass c) {
    ENG("ProcessSynchronousSystemEvents", "()Z", JNI_FALSE)
    return (*env)->CallStaticBooleanMethod(env, cls, mid);
}

JNIEXPORT jboolean JNICALL Java_com_mathworks_jmi_NativeMatlab_UseJava(JNIEnv *env, jclass c, jint level) {
    ENG("UseJava", "(I)Z", JNI_FALSE)
    return (*env)->CallStaticBooleanMethod(env, cls, mid, level);
}

JNIEXPORT jboolean JNICALL Java_com_mathworks_jmi_NativeMatlab_WasJavaLevelRequested(JNIEnv *env, jclass c, jint level) {
    ENG("WasJavaLevelRequested", "(I)Z", JNI_FALSE)
    return (*env)->CallStaticBooleanMethod(env, cls, mid, level);
}

JNIEXPORT jint JNICALL Java_com_mathworks_jmi_NativeMatlab_PlatformIndex(JNIEnv *env, jclass c, jlong mcrId) {
    ENG("PlatformIndex", "(J)I", 0)
    return (*env)->CallStaticIntMethod(env, cls, mid, mcrId);
}

JNIEXPORT jstring JNICALL Java_com_mathworks_jmi_NativeMatlab_GetMatlabVersion_1(JNIEnv *env, jclass c) {
    ENG("GetMatlabVersion_", "()" STR, NULL)
    return (jstring)(*env)->CallStaticObjectMethod(env, cls, mid);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_NativeMatlab_NativeDisplayAboutBox(JNIEnv *env, jclass c, jlong mcrId) {
    ENG("NativeDisplayAboutBox", "(J)V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid, mcrId);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_NativeMatlab_PostUserEventToMatlab(JNIEnv *env, jclass c, jint id, jlong slot) {
    ENG("PostUserEventToMatlab", "(IJ)V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid, id, slot);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_NativeMatlab_NativeReleaseDeletedDirFromPath(JNIEnv *env, jclass c, jstring path) {
    ENG("NativeReleaseDeletedDirFromPath", "(" STR ")V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid, path);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_NativeMatlab_NativeHideSplashScreen(JNIEnv *env, jclass c) {
    ENG("NativeHideSplashScreen", "()V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_NativeMatlab_NativeTic(JNIEnv *env, jclass c) {
    ENG("NativeTic", "()V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_NativeMatlab_NativeToc(JNIEnv *env, jclass c, jstring message) {
    ENG("NativeToc", "(" STR ")V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid, message);
}

/* ---------------- Matlab, MatlabLanguage, PropInfoMessage, util.MLHelpers ---------------- */

JNIEXPORT jlong JNICALL Java_com_mathworks_jmi_Matlab_nativeGetMemOpt(JNIEnv *env, jclass c, jstring prefId) {
    ENG("nativeGetMemOpt", "(" STR ")J", 0)
    return (*env)->CallStaticLongMethod(env, cls, mid, prefId);
}

JNIEXPORT jboolean JNICALL Java_com_mathworks_jmi_MatlabLanguage_isValidVariableName(JNIEnv *env, jclass c, jstring var) {
    ENG("isValidVariableName", "(" STR ")Z", JNI_FALSE)
    return (*env)->CallStaticBooleanMethod(env, cls, mid, var);
}

JNIEXPORT jboolean JNICALL Java_com_mathworks_jmi_MatlabLanguage_isKeyword(JNIEnv *env, jclass c, jstring token) {
    ENG("isKeyword", "(" STR ")Z", JNI_FALSE)
    return (*env)->CallStaticBooleanMethod(env, cls, mid, token);
}

JNIEXPORT jobjectArray JNICALL Java_com_mathworks_jmi_PropInfoMessage_nativeRequest(JNIEnv *env, jobject self, jdouble handle) {
    ENG("nativeRequest", "(" OBJ "D)[Lcom/mathworks/jmi/PropertyInfo;", NULL)
    return (jobjectArray)(*env)->CallStaticObjectMethod(env, cls, mid, self, handle);
}

JNIEXPORT jboolean JNICALL Java_com_mathworks_jmi_util_MLHelpers_isNativeHGUsingMATLABClasses(JNIEnv *env, jclass c) {
    ENG("isNativeHGUsingMATLABClasses", "()Z", JNI_FALSE)
    return (*env)->CallStaticBooleanMethod(env, cls, mid);
}

/* ---------------- com.mathworks.jmi.bean.UDDListener (instance natives) ---------------- */

#define UDDOBJS "[Lcom/mathworks/jmi/bean/UDDObject;"

JNIEXPORT void JNICALL Java_com_mathworks_jmi_bean_UDDListener_directConstructListener(JNIEnv *env, jobject self,
        jobjectArray containers, jobjectArray sources, jstring eventType, jboolean autoDestroy) {
    OBS("directConstructListener", "(" OBJ UDDOBJS UDDOBJS STR "Z)V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid, self, containers, sources, eventType, autoDestroy);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_bean_UDDListener_directDisposeListener(JNIEnv *env, jobject self, jlong p) {
    OBS("directDisposeListener", "(" OBJ "J)V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid, self, p);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_bean_UDDListener_directEnableListener(JNIEnv *env, jobject self, jlong p, jboolean enabled) {
    OBS("directEnableListener", "(" OBJ "JZ)V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid, self, p, enabled);
}

JNIEXPORT jboolean JNICALL Java_com_mathworks_jmi_bean_UDDListener_directIsListenerEnabled(JNIEnv *env, jobject self, jlong p) {
    OBS("directIsListenerEnabled", "(" OBJ "J)Z", JNI_FALSE)
    return (*env)->CallStaticBooleanMethod(env, cls, mid, self, p);
}

/* ---------------- com.mathworks.jmi.bean.UDDObject (static natives) ---------------- */

JNIEXPORT jobjectArray JNICALL Java_com_mathworks_jmi_bean_UDDObject_directGetPropertyFromMatlab(JNIEnv *env, jclass c, jlong obj, jlong prop) {
    OBS("directGetPropertyFromMatlab", "(JJ)" OBJS, NULL)
    return (jobjectArray)(*env)->CallStaticObjectMethod(env, cls, mid, obj, prop);
}

JNIEXPORT jobjectArray JNICALL Java_com_mathworks_jmi_bean_UDDObject_directSetPropertyInMatlab(JNIEnv *env, jclass c, jlong obj, jlong prop, jobject value) {
    OBS("directSetPropertyInMatlab", "(JJ" OBJ ")" OBJS, NULL)
    return (jobjectArray)(*env)->CallStaticObjectMethod(env, cls, mid, obj, prop, value);
}

JNIEXPORT jobjectArray JNICALL Java_com_mathworks_jmi_bean_UDDObject_directSendEvent(JNIEnv *env, jclass c, jlong obj, jstring name, jlong data) {
    OBS("directSendEvent", "(J" STR "J)" OBJS, NULL)
    return (jobjectArray)(*env)->CallStaticObjectMethod(env, cls, mid, obj, name, data);
}

JNIEXPORT jobjectArray JNICALL Java_com_mathworks_jmi_bean_UDDObject_directInvokeInMatlab(JNIEnv *env, jclass c, jlong obj, jlong method, jlong sig, jobjectArray args) {
    OBS("directInvokeInMatlab", "(JJJ" OBJS ")" OBJS, NULL)
    return (jobjectArray)(*env)->CallStaticObjectMethod(env, cls, mid, obj, method, sig, args);
}

JNIEXPORT jobjectArray JNICALL Java_com_mathworks_jmi_bean_UDDObject_directGetRelatedObjectFromMatlab(JNIEnv *env, jclass c, jlong obj, jint relation) {
    OBS("directGetRelatedObjectFromMatlab", "(JI)" OBJS, NULL)
    return (jobjectArray)(*env)->CallStaticObjectMethod(env, cls, mid, obj, relation);
}

JNIEXPORT jstring JNICALL Java_com_mathworks_jmi_bean_UDDObject_directGetDisplayNameFromMatlab(JNIEnv *env, jclass c, jlong obj) {
    OBS("directGetDisplayNameFromMatlab", "(J)" STR, NULL)
    return (jstring)(*env)->CallStaticObjectMethod(env, cls, mid, obj);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_bean_UDDObject_directGetInterfaceReference(JNIEnv *env, jclass c, jlong obj) {
    OBS("directGetInterfaceReference", "(J)V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid, obj);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_bean_UDDObject_directReleaseInterfaceReference(JNIEnv *env, jclass c, jlong obj) {
    OBS("directReleaseInterfaceReference", "(J)V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid, obj);
}

JNIEXPORT jobjectArray JNICALL Java_com_mathworks_jmi_bean_UDDObject_directNewInstance(JNIEnv *env, jclass c, jstring type, jobjectArray args) {
    OBS("directNewInstance", "(" STR OBJS ")" OBJS, NULL)
    return (jobjectArray)(*env)->CallStaticObjectMethod(env, cls, mid, type, args);
}

JNIEXPORT jobjectArray JNICALL Java_com_mathworks_jmi_bean_UDDObject_directFindProperty(JNIEnv *env, jclass c, jlong obj, jstring name) {
    OBS("directFindProperty", "(J" STR ")" OBJS, NULL)
    return (jobjectArray)(*env)->CallStaticObjectMethod(env, cls, mid, obj, name);
}

JNIEXPORT void JNICALL Java_com_mathworks_jmi_bean_UDDObject_directDisposeOfObject(JNIEnv *env, jclass c, jlong obj) {
    OBS("directDisposeOfObject", "(J)V", NOTHING)
    (*env)->CallStaticVoidMethod(env, cls, mid, obj);
}

JNIEXPORT jint JNICALL Java_com_mathworks_jmi_bean_UDDObject_directGetIndexOfChild(JNIEnv *env, jclass c, jlong parent, jlong child) {
    OBS("directGetIndexOfChild", "(JJ)I", 0)
    return (*env)->CallStaticIntMethod(env, cls, mid, parent, child);
}

JNIEXPORT jobject JNICALL Java_com_mathworks_jmi_bean_UDDObject_directGetChildAt(JNIEnv *env, jclass c, jlong parent, jint idx) {
    OBS("directGetChildAt", "(JI)" OBJ, NULL)
    return (*env)->CallStaticObjectMethod(env, cls, mid, parent, idx);
}

JNIEXPORT jint JNICALL Java_com_mathworks_jmi_bean_UDDObject_directGetNumChildren(JNIEnv *env, jclass c, jlong parent) {
    OBS("directGetNumChildren", "(J)I", 0)
    return (*env)->CallStaticIntMethod(env, cls, mid, parent);
}

JNIEXPORT jobjectArray JNICALL Java_com_mathworks_jmi_bean_UDDObject_directGetDynamicProperties(JNIEnv *env, jclass c, jlong obj) {
    OBS("directGetDynamicProperties", "(J)" OBJS, NULL)
    return (jobjectArray)(*env)->CallStaticObjectMethod(env, cls, mid, obj);
}

JNIEXPORT jobjectArray JNICALL Java_com_mathworks_jmi_bean_UDDObject_directGetDynamicPropertyValue(JNIEnv *env, jclass c, jlong obj, jstring name) {
    OBS("directGetDynamicPropertyValue", "(J" STR ")" OBJS, NULL)
    return (jobjectArray)(*env)->CallStaticObjectMethod(env, cls, mid, obj, name);
}

JNIEXPORT jobjectArray JNICALL Java_com_mathworks_jmi_bean_UDDObject_directSetDynamicPropertyValue(JNIEnv *env, jclass c, jlong obj, jstring name, jobject value) {
    OBS("directSetDynamicPropertyValue", "(J" STR OBJ ")" OBJS, NULL)
    return (jobjectArray)(*env)->CallStaticObjectMethod(env, cls, mid, obj, name, value);
}

JNIEXPORT jobjectArray JNICALL Java_com_mathworks_jmi_bean_UDDObject_directIsObservable(JNIEnv *env, jclass c, jlong obj, jstring name) {
    OBS("directIsObservable", "(J" STR ")" OBJS, NULL)
    return (jobjectArray)(*env)->CallStaticObjectMethod(env, cls, mid, obj, name);
}
