/*
 * Stand-in for the Marmalade engine's native side (the game's library that the loader loads).
 * It implements every native method of the project and only logs what it receives through
 * android.util.Log, tag "s3eEngine", one line per call: name(arg, arg).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void engineLog(JNIEnv *env, const char *fmt, ...)
{
	char line[1024];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof(line), fmt, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "s3eEngine"), (*env)->NewStringUTF(env, line));
}

static void engineLogString(JNIEnv *env, const char *name, int hasInt, jint value, jstring text)
{
	const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : "null";
	if (hasInt)
		engineLog(env, "%s(%d, %s)", name, value, chars);
	else
		engineLog(env, "%s(%s)", name, chars);
	if (text)
		(*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_solvito_MainActivity_fortumoPaymentResult(JNIEnv *env, jclass cls, jint response, jstring product)
{
	engineLogString(env, "fortumoPaymentResult", 1, response, product);
}

JNIEXPORT void JNICALL Java_com_solvito_MainActivity_fortumoPaymentStatusResponse(JNIEnv *env, jclass cls, jint response, jstring product)
{
	engineLogString(env, "fortumoPaymentStatusResponse", 1, response, product);
}

JNIEXPORT void JNICALL Java_com_solvito_MainActivity_licenseResult(JNIEnv *env, jobject obj, jint result, jint value)
{
	engineLog(env, "licenseResult(%d, %d)", result, value);
}

JNIEXPORT void JNICALL Java_com_solvito_MainActivity_finishNative(JNIEnv *env, jobject obj)
{
	engineLog(env, "finishNative()");
}

JNIEXPORT void JNICALL Java_com_lornevo_extensions_s3eAbsSystem_s3eAbsSystem_s3eAbsSystemEventCallback(JNIEnv *env, jclass cls, jint event, jstring data)
{
	engineLogString(env, "s3eAbsSystemEventCallback", 1, event, data);
}

JNIEXPORT void JNICALL Java_com_evrerio_s3eGoogleAPKDownloader_s3eGoogleAPKDownloader_native_1onResponseCallback(JNIEnv *env, jclass cls, jint respCode)
{
	engineLog(env, "native_onResponseCallback(%d)", respCode);
}

JNIEXPORT void JNICALL Java_com_evrerio_s3eGoogleAPKDownloader_s3eGoogleAPKDownloader_native_1onDownloadUpdate(JNIEnv *env, jclass cls, jfloat progress)
{
	engineLog(env, "native_onDownloadUpdate(%g)", (double)progress);
}

JNIEXPORT void JNICALL Java_com_evrerio_s3eGoogleAPKDownloader_s3eGoogleAPKDownloader_native_1onDownloadCompleteCallback(JNIEnv *env, jclass cls, jstring path)
{
	engineLogString(env, "native_onDownloadCompleteCallback", 0, 0, path);
}
