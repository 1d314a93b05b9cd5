/*
 * Stand-in for the panel maker's protocol library libUnicaProt, which no registry serves.
 * Each native method of com.syvoria.unica.Connect is forwarded to the static method of the same
 * name in the Java class unicaprot.ProtocolLibrary (stubs/java), which does the work.
 */
#include <jni.h>

static void forward(JNIEnv *env, jobject connect, const char *name)
{
    jclass cls = (*env)->FindClass(env, "unicaprot/ProtocolLibrary");
    if (cls == NULL)
        return;
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name, "(Ljava/lang/Object;)V");
    if (method == NULL)
        return;
    (*env)->CallStaticVoidMethod(env, cls, method, connect);
}

#define NATIVE(name) \
    JNIEXPORT void JNICALL Java_com_syvoria_unica_Connect_##name(JNIEnv *env, jobject self) \
    { forward(env, self, #name); }

NATIVE(stopThread)
NATIVE(reqConn)
NATIVE(reqAnnulla)
NATIVE(reqDisconn)
NATIVE(intMain)
NATIVE(changeOutput)
NATIVE(changeScenari)
NATIVE(enableInput)
NATIVE(enableInputRf)
NATIVE(armArea)
NATIVE(cancMemArea)
NATIVE(changeMotore)
NATIVE(changeEvProg)
NATIVE(changeSmoke)
NATIVE(Gm8Crypt)
NATIVE(Gm8Decrypt)
NATIVE(historyRequest)
NATIVE(historyRequestImage)
NATIVE(historyRequestImageIndex)
NATIVE(historyRequestNext)
NATIVE(requestImmImage2)
NATIVE(setLocUsrTastDelete)
NATIVE(setUsrTastDelete)
NATIVE(setUsrTastDefault)
NATIVE(setLocUsrTastDefault)
NATIVE(setUsrRemAccDefault)
NATIVE(setUsrRemAccDelete)
NATIVE(setTagCancel)
NATIVE(setUsrTagCanc)
NATIVE(setUsrTag)
NATIVE(setUserNameInDevice)
NATIVE(setUserPwInDevice)
NATIVE(setTestManut)
NATIVE(setTestSensorWalk)
NATIVE(setTestSiren)
NATIVE(setLocUsrTagSet)
NATIVE(setLocUsrRadiocomSet)
NATIVE(setUsrRadiocomSet)
NATIVE(setLocUsrOnDemandSet)
NATIVE(usrAbilSet)
