/*
 * Stand-in for librpdlna, the DLNA renderer stack behind com.selvivia.dst.DlnaNative. The real
 * stack is not rebuilt: this keeps only the functions the app calls. start holds the name and
 * uuid it is given and answers 0 (started), report holds the last status, stop lets both go. The
 * control point's side is played by calling DlnaNative.onCommand from Java.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static struct {
    char *name;
    char *uuid;
    long long generation, position, duration;
    char state[16];
    int volume;
} renderer;

static char *copy_string(JNIEnv *env, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

JNIEXPORT jint JNICALL Java_com_selvivia_dst_DlnaNative_start(JNIEnv *env, jobject self, jstring name, jstring uuid) {
    free(renderer.name);
    free(renderer.uuid);
    renderer.name = copy_string(env, name);
    renderer.uuid = copy_string(env, uuid);
    return 0;
}

JNIEXPORT void JNICALL Java_com_selvivia_dst_DlnaNative_report(JNIEnv *env, jobject self, jlong generation, jstring state,
        jlong position, jlong duration, jint volume) {
    const char *chars = (*env)->GetStringUTFChars(env, state, NULL);
    strncpy(renderer.state, chars, sizeof(renderer.state) - 1);
    (*env)->ReleaseStringUTFChars(env, state, chars);
    renderer.generation = generation;
    renderer.position = position;
    renderer.duration = duration;
    renderer.volume = volume;
}

JNIEXPORT void JNICALL Java_com_selvivia_dst_DlnaNative_stop(JNIEnv *env, jobject self) {
    free(renderer.name);
    free(renderer.uuid);
    renderer.name = NULL;
    renderer.uuid = NULL;
}
