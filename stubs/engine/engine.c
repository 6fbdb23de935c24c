/*
 * Stand-in for the game engine, the native library "dinHunter". It holds no game: each native
 * method of the Java side prints one line "engine: Class.method(args)" to standard output and
 * flushes it (and appends it to the file that the environment variable ENGINE_LOG names, if set,
 * where tests read it). It keeps only what it needs to answer: the app counts as initialized once a frame
 * was drawn.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define JAVA(cls, method) Java_com_bravador_dinhunter_##cls##_##method

static int frames_drawn = 0;

/* Prints one line to standard output, and to the file ENGINE_LOG names, if set. */
static void say(const char *call, const char *format, ...)
{
	char line[8192];
	const char *copy = getenv("ENGINE_LOG");
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	printf("engine: %s(%s)\n", call, line);
	fflush(stdout);
	if (copy)
	{
		FILE *file = fopen(copy, "a");
		if (file)
		{
			fprintf(file, "engine: %s(%s)\n", call, line);
			fclose(file);
		}
	}
}

/* Copies a Java string into buf as "text", or null. */
static const char *quote(JNIEnv *env, jstring value, char *buf, size_t size)
{
	const char *text;
	if (!value)
		return "null";
	text = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(buf, size, "\"%s\"", text);
	(*env)->ReleaseStringUTFChars(env, value, text);
	return buf;
}

#define Q(i, value) quote(env, value, q[i], sizeof q[i])

#define BOOL(b) ((b) ? "true" : "false")

/* DinHunterAndroid */
JNIEXPORT void JNICALL JAVA(DinHunterAndroid, nativeOnBackPressed)(JNIEnv *env, jobject self) { say("DinHunterAndroid.nativeOnBackPressed", ""); }
JNIEXPORT jboolean JNICALL JAVA(DinHunterAndroid, nativeIsAppInitialized)(JNIEnv *env, jobject self) { return frames_drawn > 0 ? JNI_TRUE : JNI_FALSE; }

/* DinHunterRenderer */
JNIEXPORT void JNICALL JAVA(DinHunterRenderer, nativeOnTouchesBegan)(JNIEnv *env, jobject self) { say("DinHunterRenderer.nativeOnTouchesBegan", ""); }
JNIEXPORT void JNICALL JAVA(DinHunterRenderer, nativeOnTouchesMoved)(JNIEnv *env, jobject self) { say("DinHunterRenderer.nativeOnTouchesMoved", ""); }
JNIEXPORT void JNICALL JAVA(DinHunterRenderer, nativeOnTouchesEnd)(JNIEnv *env, jobject self) { say("DinHunterRenderer.nativeOnTouchesEnd", ""); }
JNIEXPORT void JNICALL JAVA(DinHunterRenderer, nativeOnTouchesCancel)(JNIEnv *env, jobject self) { say("DinHunterRenderer.nativeOnTouchesCancel", ""); }
JNIEXPORT void JNICALL JAVA(DinHunterRenderer, nativePushTouchEvent)(JNIEnv *env, jobject self, jfloat x, jfloat y) { say("DinHunterRenderer.nativePushTouchEvent", "%g, %g", x, y); }
JNIEXPORT void JNICALL JAVA(DinHunterRenderer, createFramebuffer)(JNIEnv *env, jobject self, jint width, jint height) { say("DinHunterRenderer.createFramebuffer", "%d, %d", width, height); }
JNIEXPORT void JNICALL JAVA(DinHunterRenderer, nativeResize)(JNIEnv *env, jobject self, jint width, jint height) { say("DinHunterRenderer.nativeResize", "%d, %d", width, height); }
JNIEXPORT void JNICALL JAVA(DinHunterRenderer, nativeDrawFrame)(JNIEnv *env, jobject self) { frames_drawn++; say("DinHunterRenderer.nativeDrawFrame", "%d", frames_drawn); }

/* Managers */
JNIEXPORT void JNICALL JAVA(managers_DifferentFeaturesManager, nativeOnGalleryShowFailed)(JNIEnv *env, jobject self) { say("DifferentFeaturesManager.nativeOnGalleryShowFailed", ""); }
JNIEXPORT void JNICALL JAVA(managers_FacebookManager, nativeOnLogin)(JNIEnv *env, jobject self) { say("FacebookManager.nativeOnLogin", ""); }
JNIEXPORT void JNICALL JAVA(managers_FacebookManager, nativeOnLogout)(JNIEnv *env, jobject self) { say("FacebookManager.nativeOnLogout", ""); }
JNIEXPORT void JNICALL JAVA(managers_FacebookWrapper, nativeOnLogin)(JNIEnv *env, jobject self) { say("managers.FacebookWrapper.nativeOnLogin", ""); }
JNIEXPORT void JNICALL JAVA(managers_FacebookWrapper, nativeOnLogout)(JNIEnv *env, jobject self) { say("managers.FacebookWrapper.nativeOnLogout", ""); }
JNIEXPORT void JNICALL JAVA(managers_GameServicesManager, nativeOnSocialButtonPressed)(JNIEnv *env, jobject self) { say("GameServicesManager.nativeOnSocialButtonPressed", ""); }
JNIEXPORT void JNICALL JAVA(managers_GamesCloudManager, onSaveSnapshotFailed)(JNIEnv *env, jobject self, jint status) { say("GamesCloudManager.onSaveSnapshotFailed", "%d", status); }
JNIEXPORT void JNICALL JAVA(managers_GamesCloudManager, onLoadSnapshotFailed)(JNIEnv *env, jobject self, jint status) { say("GamesCloudManager.onLoadSnapshotFailed", "%d", status); }
JNIEXPORT void JNICALL JAVA(managers_GamesCloudManager, onSnapshotLoaded)(JNIEnv *env, jobject self, jstring data) { char q[1][4096]; say("GamesCloudManager.onSnapshotLoaded", "%s", Q(0, data)); }
JNIEXPORT void JNICALL JAVA(managers_GamesCloudManager, onSnapshotSaved)(JNIEnv *env, jobject self) { say("GamesCloudManager.onSnapshotSaved", ""); }
JNIEXPORT void JNICALL JAVA(managers_NetworkStateManager, onNetworkStateChanged)(JNIEnv *env, jobject self, jboolean connected) { say("NetworkStateManager.onNetworkStateChanged", "%s", BOOL(connected)); }

/* AppodealManager */
JNIEXPORT void JNICALL JAVA(managers_ads_AppodealManager, nativeOnInterstitialLoaded)(JNIEnv *env, jclass cls, jboolean precache) { say("AppodealManager.nativeOnInterstitialLoaded", "%s", BOOL(precache)); }
JNIEXPORT void JNICALL JAVA(managers_ads_AppodealManager, nativeOnInterstitialFailedToLoad)(JNIEnv *env, jclass cls) { say("AppodealManager.nativeOnInterstitialFailedToLoad", ""); }
JNIEXPORT void JNICALL JAVA(managers_ads_AppodealManager, nativeOnInterstitialShown)(JNIEnv *env, jclass cls) { say("AppodealManager.nativeOnInterstitialShown", ""); }
JNIEXPORT void JNICALL JAVA(managers_ads_AppodealManager, nativeOnInterstitialClicked)(JNIEnv *env, jclass cls) { say("AppodealManager.nativeOnInterstitialClicked", ""); }
JNIEXPORT void JNICALL JAVA(managers_ads_AppodealManager, nativeOnInterstitialClosed)(JNIEnv *env, jclass cls) { say("AppodealManager.nativeOnInterstitialClosed", ""); }
JNIEXPORT void JNICALL JAVA(managers_ads_AppodealManager, nativeOnRewardedVideoLoaded)(JNIEnv *env, jclass cls, jboolean precache) { say("AppodealManager.nativeOnRewardedVideoLoaded", "%s", BOOL(precache)); }
JNIEXPORT void JNICALL JAVA(managers_ads_AppodealManager, nativeOnRewardedVideoFailedToLoad)(JNIEnv *env, jclass cls) { say("AppodealManager.nativeOnRewardedVideoFailedToLoad", ""); }
JNIEXPORT void JNICALL JAVA(managers_ads_AppodealManager, nativeOnRewardedVideoShown)(JNIEnv *env, jclass cls) { say("AppodealManager.nativeOnRewardedVideoShown", ""); }
JNIEXPORT void JNICALL JAVA(managers_ads_AppodealManager, nativeOnRewardedVideoClosed)(JNIEnv *env, jclass cls, jboolean finished) { say("AppodealManager.nativeOnRewardedVideoClosed", "%s", BOOL(finished)); }
JNIEXPORT void JNICALL JAVA(managers_ads_AppodealManager, nativeOnRewardedVideoFinished)(JNIEnv *env, jclass cls, jdouble amount, jstring name) { char q[1][256]; say("AppodealManager.nativeOnRewardedVideoFinished", "%g, %s", amount, Q(0, name)); }

/* PurchaseManager */
JNIEXPORT void JNICALL JAVA(managers_purchases_PurchaseManager, onProductInfoReceived)(JNIEnv *env, jclass cls, jstring sku, jstring priceText, jlong priceCents, jstring currency, jstring title, jstring description)
{
	char q[5][256];
	say("PurchaseManager.onProductInfoReceived", "%s, %s, %lld, %s, %s, %s", Q(0, sku), Q(1, priceText), (long long) priceCents, Q(2, currency), Q(3, title), Q(4, description));
}
JNIEXPORT void JNICALL JAVA(managers_purchases_PurchaseManager, onPurchaseSuccess)(JNIEnv *env, jclass cls, jstring sku, jstring transactionId, jstring token) { char q[3][256]; say("PurchaseManager.onPurchaseSuccess", "%s, %s, %s", Q(0, sku), Q(1, transactionId), Q(2, token)); }
JNIEXPORT void JNICALL JAVA(managers_purchases_PurchaseManager, onPurchaseRestore)(JNIEnv *env, jclass cls, jstring sku, jstring transactionId, jstring token) { char q[3][256]; say("PurchaseManager.onPurchaseRestore", "%s, %s, %s", Q(0, sku), Q(1, transactionId), Q(2, token)); }
JNIEXPORT void JNICALL JAVA(managers_purchases_PurchaseManager, onPurchaseCancel)(JNIEnv *env, jclass cls, jstring sku) { char q[1][256]; say("PurchaseManager.onPurchaseCancel", "%s", Q(0, sku)); }
JNIEXPORT void JNICALL JAVA(managers_purchases_PurchaseManager, onPurchaseFail)(JNIEnv *env, jclass cls, jstring sku, jint errorCode) { char q[1][256]; say("PurchaseManager.onPurchaseFail", "%s, %d", Q(0, sku), errorCode); }

/* utils */
JNIEXPORT void JNICALL JAVA(utils_FacebookWrapper, nativeInit)(JNIEnv *env, jobject self) { say("FacebookWrapper.nativeInit", ""); }
JNIEXPORT void JNICALL JAVA(utils_FacebookWrapper, nativeOnLogin)(JNIEnv *env, jobject self) { say("FacebookWrapper.nativeOnLogin", ""); }
JNIEXPORT void JNICALL JAVA(utils_FacebookWrapper, nativeOnLogout)(JNIEnv *env, jobject self) { say("FacebookWrapper.nativeOnLogout", ""); }
JNIEXPORT void JNICALL JAVA(utils_InternetUtils, showOfflineNotification)(JNIEnv *env, jobject self) { say("InternetUtils.showOfflineNotification", ""); }
