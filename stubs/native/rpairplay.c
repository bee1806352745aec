/*
 * Stand-in for librpairplay, the AirPlay protocol stack behind com.selvivia.dst.AirPlayNative.
 * The real stack is not rebuilt: this keeps only the functions the app calls. create holds the
 * values passed in behind a handle, port answers the port it listens on (0: nothing listens),
 * destroy frees the handle. The sender's side is played by calling AirPlayNative's callbacks
 * (onEvent, onPacket, onUrl) from Java.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

struct receiver {
    char *name;
    unsigned char hardware[6];
    char *key;
    int width, height, fps, hevc, port;
};

static char *copy_bytes(JNIEnv *env, jbyteArray array) {
    jsize length = (*env)->GetArrayLength(env, array);
    char *bytes = calloc(1, length + 1);
    (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) bytes);
    return bytes;
}

JNIEXPORT jlong JNICALL Java_com_selvivia_dst_AirPlayNative_create(JNIEnv *env, jobject self, jbyteArray name,
        jbyteArray hardware, jstring key, jint width, jint height, jint fps, jboolean hevc) {
    struct receiver *receiver = calloc(1, sizeof(struct receiver));
    const char *path = (*env)->GetStringUTFChars(env, key, NULL);
    receiver->name = copy_bytes(env, name);
    jsize length = (*env)->GetArrayLength(env, hardware);
    (*env)->GetByteArrayRegion(env, hardware, 0, length < 6 ? length : 6, (jbyte *) receiver->hardware);
    receiver->key = strdup(path);
    (*env)->ReleaseStringUTFChars(env, key, path);
    receiver->width = width;
    receiver->height = height;
    receiver->fps = fps;
    receiver->hevc = hevc;
    return (jlong) (intptr_t) receiver;
}

JNIEXPORT jint JNICALL Java_com_selvivia_dst_AirPlayNative_port(JNIEnv *env, jobject self, jlong handle) {
    return ((struct receiver *) (intptr_t) handle)->port;
}

JNIEXPORT void JNICALL Java_com_selvivia_dst_AirPlayNative_destroy(JNIEnv *env, jobject self, jlong handle) {
    struct receiver *receiver = (struct receiver *) (intptr_t) handle;
    free(receiver->name);
    free(receiver->key);
    free(receiver);
}
