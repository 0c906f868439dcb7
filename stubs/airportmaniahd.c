/*
 * Stand-in for the game's native engine, libairportmaniahd. The real engine (game rules and
 * renderer) is not rebuilt: each JNI entry point of AirportManiaHDLib only writes one line to the
 * Android log, tag "airportmaniahd", naming the call and its arguments. init returns 0.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
			"(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "airportmaniahd");
	jstring msg = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, info, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

#define ENGINE(name) JNICALL Java_com_amazon_airportmaniahdfree_AirportManiaHDLib_##name

JNIEXPORT void ENGINE(resume)(JNIEnv *env, jclass cls)
{
	logLine(env, "resume");
}

JNIEXPORT jint ENGINE(init)(JNIEnv *env, jclass cls, jint width, jint height,
		jobject assetManager, jstring cachePath)
{
	const char *path = cachePath ? (*env)->GetStringUTFChars(env, cachePath, NULL) : NULL;
	logLine(env, "init %d %d assets=%s %s", (int) width, (int) height,
			assetManager ? "yes" : "no", path ? path : "(null)");
	if (path)
		(*env)->ReleaseStringUTFChars(env, cachePath, path);
	return 0;
}

JNIEXPORT void ENGINE(surfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{
	logLine(env, "surfaceChanged %d %d", (int) width, (int) height);
}

JNIEXPORT void ENGINE(update)(JNIEnv *env, jclass cls)
{
	logLine(env, "update");
}

JNIEXPORT void ENGINE(pause)(JNIEnv *env, jclass cls)
{
	logLine(env, "pause");
}

JNIEXPORT void ENGINE(processTouchEvent)(JNIEnv *env, jclass cls, jint x, jint y, jint state)
{
	logLine(env, "processTouchEvent %d %d %d", (int) x, (int) y, (int) state);
}

JNIEXPORT void ENGINE(processAndroidEvent)(JNIEnv *env, jclass cls, jint key)
{
	logLine(env, "processAndroidEvent %d", (int) key);
}

JNIEXPORT void ENGINE(processVolumeUpdate)(JNIEnv *env, jclass cls, jfloat vol)
{
	logLine(env, "processVolumeUpdate %.4f", (double) vol);
}

JNIEXPORT void ENGINE(reloadTextures)(JNIEnv *env, jclass cls)
{
	logLine(env, "reloadTextures");
}

JNIEXPORT void ENGINE(processKeyUpEvent)(JNIEnv *env, jclass cls, jint key)
{
	logLine(env, "processKeyUpEvent %d", (int) key);
}
