/*
 * Stand-in for the native engine libGame, which GTNativeInterface loads. It renders and simulates
 * nothing: each native method prints one line to stderr with its name and arguments and returns 0.
 */
#include <jni.h>
#include <stdio.h>

#define NATIVE(name) JNIEXPORT jint JNICALL Java_com_crystal_geart3d_GTNativeInterface_##name

NATIVE(nativeInit)(JNIEnv *env, jobject self, jint w, jint h)
{
	fprintf(stderr, "libGame: nativeInit(%d, %d)\n", (int) w, (int) h);
	return 0;
}

/* The methods that take no arguments. */
#define NATIVE_NO_ARGS(name) NATIVE(name)(JNIEnv *env, jobject self) \
{ \
	fprintf(stderr, "libGame: " #name "()\n"); \
	return 0; \
}

NATIVE_NO_ARGS(nativeDeinit)
NATIVE_NO_ARGS(nativeUpdate)
NATIVE_NO_ARGS(nativeDraw)
NATIVE_NO_ARGS(nativePause)
NATIVE_NO_ARGS(nativeResume)

/* The event is a run of big-endian 32-bit words: type, code, then the type's own data. */
NATIVE(nativeOnEvent)(JNIEnv *env, jobject self, jbyteArray event)
{
	jsize len = (*env)->GetArrayLength(env, event);
	jbyte *bytes = (*env)->GetByteArrayElements(env, event, NULL);
	fprintf(stderr, "libGame: nativeOnEvent(");
	for (jsize i = 0; i + 3 < len; i += 4) {
		unsigned char *b = (unsigned char *) bytes + i;
		fprintf(stderr, "%s%02x%02x%02x%02x", i ? " " : "", b[0], b[1], b[2], b[3]);
	}
	fprintf(stderr, ")\n");
	(*env)->ReleaseByteArrayElements(env, event, bytes, JNI_ABORT);
	return 0;
}

NATIVE(nativeInputCallback)(JNIEnv *env, jobject self, jstring string, jboolean b, jint point)
{
	const char *text = (*env)->GetStringUTFChars(env, string, NULL);
	fprintf(stderr, "libGame: nativeInputCallback(\"%s\", %s, %d)\n", text, b ? "true" : "false", (int) point);
	(*env)->ReleaseStringUTFChars(env, string, text);
	return 0;
}
