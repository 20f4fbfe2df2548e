/*
 * Stand-in for the game's native engine (libengine.so). It receives the engine start and every
 * call the Java side makes into native code, and logs each through android.util.Log under the
 * tag "Engine"; it draws and runs nothing.
 */
#include <jni.h>
#include <stdio.h>

static void log_line(JNIEnv *env, const char *text)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "Engine");
	jstring msg = (*env)->NewStringUTF(env, text);
	(*env)->CallStaticIntMethod(env, log, info, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* Logs format with a string (a Java null shows as "null") then an int. */
static void log_call(JNIEnv *env, const char *format, jstring text, jint number)
{
	char line[1024];
	const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
	snprintf(line, sizeof line, format, chars ? chars : "null", number);
	if (chars) {
		(*env)->ReleaseStringUTFChars(env, text, chars);
	}
	log_line(env, line);
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_MainActivity_nativeStart(JNIEnv *env, jclass cls, jstring filesDir, jint depth)
{
	log_call(env, "engine started: files %s, back buffer %d bits", filesDir, depth);
}

JNIEXPORT void JNICALL Java_com_telvinix_FarmFrenzy3_MainActivity_onTweet(JNIEnv *env, jclass cls, jint messageID)
{
	char line[64];
	snprintf(line, sizeof line, "onTweet(%d)", messageID);
	log_line(env, line);
}

JNIEXPORT void JNICALL Java_com_telvinix_FarmFrenzy3_MainActivity_onFacebookShared(JNIEnv *env, jclass cls, jint messageID)
{
	char line[64];
	snprintf(line, sizeof line, "onFacebookShared(%d)", messageID);
	log_line(env, line);
}

JNIEXPORT void JNICALL Java_com_telvinix_alawarservices_DefaultAlawarObserver_onOfferComplete(JNIEnv *env, jclass cls, jstring offerId, jint amount)
{
	log_call(env, "onOfferComplete(%s, %d)", offerId, amount);
}

JNIEXPORT void JNICALL Java_com_telvinix_inappbillingv3_GooglePlayBillingWrapper_onSuccess(JNIEnv *env, jclass cls, jstring sku)
{
	log_call(env, "onSuccess(%s)", sku, 0);
}

JNIEXPORT void JNICALL Java_com_telvinix_inappbillingv3_GooglePlayBillingWrapper_onFail(JNIEnv *env, jclass cls, jstring sku)
{
	log_call(env, "onFail(%s)", sku, 0);
}
