/*
 * Stand-in for the native library "Exe" behind jp.ne.obbelor.OggPlayer. There is no audio device
 * here: a load opens the file with libvorbisfile (so only real Ogg Vorbis loads) and takes its
 * length; play, pause, stop, looping and volume keep the player's state, and a sound that does
 * not loop stops playing once its length has passed.
 */
#include <jni.h>
#include <time.h>
#include <vorbis/vorbisfile.h>

#define MAX_PLAYERS 64

typedef struct {
	jint id;
	int used, loaded, playing, looping;
	float volume;
	double length, position, started;
} Player;

static Player players[MAX_PLAYERS];

static double now(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

static Player *find(jint id) {
	for (int i = 0; i < MAX_PLAYERS; i++)
		if (players[i].used && players[i].id == id) return &players[i];
	return NULL;
}

/* Where the sound is now; a sound that does not loop ends at its length. */
static void update(Player *p) {
	if (!p->playing) return;
	double t = now();
	p->position += t - p->started;
	p->started = t;
	if (p->position >= p->length) {
		if (p->looping && p->length > 0) {
			while (p->position >= p->length) p->position -= p->length;
		} else {
			p->playing = 0;
			p->position = 0;
		}
	}
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativeAlloc(JNIEnv *env, jobject self, jint id) {
	Player *p = find(id);
	for (int i = 0; p == NULL && i < MAX_PLAYERS; i++)
		if (!players[i].used) p = &players[i];
	if (p == NULL) return;
	*p = (Player) { .id = id, .used = 1, .volume = 1.0f };
}

JNIEXPORT jboolean JNICALL Java_jp_ne_obbelor_OggPlayer_nativeLoadFromFile(JNIEnv *env, jobject self, jint id, jstring path) {
	Player *p = find(id);
	if (p == NULL) return JNI_FALSE;
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	OggVorbis_File vf;
	int failed = ov_fopen(file, &vf);
	(*env)->ReleaseStringUTFChars(env, path, file);
	if (failed) return p->loaded = 0;
	p->length = ov_time_total(&vf, -1);
	ov_clear(&vf);
	p->loaded = 1;
	p->playing = 0;
	p->position = 0;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativePlay(JNIEnv *env, jobject self, jint id) {
	Player *p = find(id);
	if (p == NULL || !p->loaded || p->playing) return;
	p->playing = 1;
	p->started = now();
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativePause(JNIEnv *env, jobject self, jint id) {
	Player *p = find(id);
	if (p == NULL) return;
	update(p);
	p->playing = 0;
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativeStop(JNIEnv *env, jobject self, jint id) {
	Player *p = find(id);
	if (p == NULL) return;
	p->playing = 0;
	p->position = 0;
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativeRelease(JNIEnv *env, jobject self, jint id) {
	Player *p = find(id);
	if (p != NULL) p->used = 0;
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativeSetLooping(JNIEnv *env, jobject self, jint id, jboolean looping) {
	Player *p = find(id);
	if (p == NULL) return;
	update(p);
	p->looping = looping;
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativeSetVolume(JNIEnv *env, jobject self, jint id, jfloat volume) {
	Player *p = find(id);
	if (p != NULL) p->volume = volume;
}

JNIEXPORT jboolean JNICALL Java_jp_ne_obbelor_OggPlayer_nativeIsPlaying(JNIEnv *env, jobject self, jint id) {
	Player *p = find(id);
	if (p == NULL) return JNI_FALSE;
	update(p);
	return p->playing;
}
