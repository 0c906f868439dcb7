/*
 * Stand-in for the game's native engine, libairportmaniahd. The real engine (game rules and
 * renderer) is not rebuilt: each JNI entry point of AirportManiaHDLib only writes one line to the
 * Android log, tag "airportmaniahd", naming the call and its arguments. init returns 0.
 */
#include <jni.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *line)
{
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
	char line[1024];
	const char *path = cachePath ? (*env)->GetStringUTFChars(env, cachePath, NULL) : NULL;
	snprintf(line, sizeof line, "init %d %d assets=%s %s", (int) width, (int) height,
			assetManager ? "yes" : "no", path ? path : "(null)");
	if (path)
		(*env)->ReleaseStringUTFChars(env, cachePath, path);
	logLine(env, line);
	return 0;
}

JNIEXPORT void ENGINE(surfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{
	char line[64];
	snprintf(line, sizeof line, "surfaceChanged %d %d", (int) width, (int) height);
	logLine(env, line);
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
	char line[80];
	snprintf(line, sizeof line, "processTouchEvent %d %d %d", (int) x, (int) y, (int) state);
	logLine(env, line);
}

JNIEXPORT void ENGINE(processAndroidEvent)(JNIEnv *env, jclass cls, jint key)
{
	char line[64];
	snprintf(line, sizeof line, "processAndroidEvent %d", (int) key);
	logLine(env, line);
}

JNIEXPORT void ENGINE(processVolumeUpdate)(JNIEnv *env, jclass cls, jfloat vol)
{
	char line[64];
	snprintf(line, sizeof line, "processVolumeUpdate %.4f", (double) vol);
	logLine(env, line);
}

JNIEXPORT void ENGINE(reloadTextures)(JNIEnv *env, jclass cls)
{
	logLine(env, "reloadTextures");
}

JNIEXPORT void ENGINE(processKeyUpEvent)(JNIEnv *env, jclass cls, jint key)
{
	char line[64];
	snprintf(line, sizeof line, "processKeyUpEvent %d", (int) key);
	logLine(env, line);
}
