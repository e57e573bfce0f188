/*
 * Stand-in for the app's native video player, the natives of VideoGLSurfaceView in libffmpeg:
 * the camera link, the frames, status and audio the camera sends, recording and playback. It is
 * not the real player: it decodes and draws nothing, since the camera stand-in sends plain ARGB
 * and the host has no GL context. "Rendering" makes a frame the one shown, which a snapshot copies.
 * The packets are those of stubs/camera/Camera.java. A recording is the camera's video payloads
 * (width, height, ARGB pixels) one after another.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include "com_ralvarel_MicroFi_VideoGLSurfaceView.h"

#define FN(name) JNICALL Java_com_ralvarel_MicroFi_VideoGLSurfaceView_native_1##name
#define AUDIO_CHUNKS 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int started, sock = -1, connected, offline;
static volatile int dropped;
static double lastPacket, frameTimes[128];
static unsigned frameCount;
static unsigned char payload[1024];
// the profile and frame rate the app asked for; -1 until it asks, then the camera's is used
static int profile = -1, fps;
static int snapshotsSeen = -1;
// video payloads: the newest from the camera, and the one shown
static unsigned char *live, *shown;
static int liveLen, shownLen, displayOn;
static unsigned char audio[AUDIO_CHUNKS][4096];
static unsigned audioHead, audioTail;
static FILE *recording, *playback;
static int playing;

static double now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec + t.tv_nsec / 1e9;
}

static int be32(const unsigned char *p)
{
	return (unsigned)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static int readFully(int fd, unsigned char *buf, int n)
{
	for(int got; n > 0; n -= got, buf += got)
		if((got = recv(fd, buf, n, 0)) <= 0)
			return -1;
	return 0;
}

// the link's address: the setting MICROFI_CAMERA (host:port), else 127.0.0.1:7070
static int openLink(void)
{
	char host[256] = "127.0.0.1", *port = "7070", *setting = getenv("MICROFI_CAMERA"), *colon;
	if(setting){
		snprintf(host, sizeof host, "%s", setting);
		if((colon = strrchr(host, ':'))){
			*colon = 0;
			port = colon + 1;
		}
	}
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai;
	if(getaddrinfo(host, port, &hints, &ai))
		return -1;
	int fd = socket(ai->ai_family, SOCK_STREAM, 0);
	if(fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen)){
		close(fd);
		fd = -1;
	}
	freeaddrinfo(ai);
	return fd;
}

// under the lock
static void requestProfile(void)
{
	unsigned char p[13] = { 'P', 0, 0, 0, 8 };
	for(int i = 0; i < 4; i++){
		p[5 + i] = profile >> (24 - 8 * i);
		p[9 + i] = fps >> (24 - 8 * i);
	}
	if(sock >= 0 && profile >= 0)
		send(sock, p, sizeof p, MSG_NOSIGNAL);
}

// under the lock
static void dropLink(void)
{
	connected = 0;
	if(sock >= 0){
		dropped = 1;
		shutdown(sock, SHUT_RDWR);
	}
}

// under the lock; keeps a video payload and hands back the buffer to read into next
static unsigned char *received(int type, unsigned char *buf, int len)
{
	connected = 1;
	lastPacket = now();
	if(type == 'S' && len >= 1024){
		memcpy(payload, buf, 1024);
		if(snapshotsSeen < 0)
			snapshotsSeen = be32(payload + 4);
	} else if(type == 'V'){
		frameTimes[frameCount++ % 128] = lastPacket;
		if(recording)
			fwrite(buf, 1, len, recording);
		unsigned char *old = live;
		live = buf;
		liveLen = len;
		return old;
	} else if(type == 'A' && audioTail - audioHead < AUDIO_CHUNKS){
		memset(audio[audioTail % AUDIO_CHUNKS], 0, 4096);
		memcpy(audio[audioTail++ % AUDIO_CHUNKS], buf, len < 4096 ? len : 4096);
	}
	return buf;
}

JNIEXPORT void FN(start)(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	int first = !started;
	started = 1;
	pthread_mutex_unlock(&lock);
	if(!first)  // one link for the process, whichever view starts it
		return;
	unsigned char head[5], *buf = NULL;
	int len;
	for(;;){
		int fd = offline ? -1 : openLink();
		if(fd < 0){
			usleep(200000);
			continue;
		}
		pthread_mutex_lock(&lock);
		sock = fd;
		dropped = 0;
		snapshotsSeen = -1;
		requestProfile();
		pthread_mutex_unlock(&lock);
		while(!dropped && readFully(fd, head, 5) == 0 && (len = be32(head + 1)) >= 0
				&& (buf = realloc(buf, len + 1)) && readFully(fd, buf, len) == 0){
			pthread_mutex_lock(&lock);
			if(!dropped)
				buf = received(head[0], buf, len);
			pthread_mutex_unlock(&lock);
		}
		pthread_mutex_lock(&lock);
		sock = -1;
		connected = 0;
		pthread_mutex_unlock(&lock);
		close(fd);
	}
}

JNIEXPORT jboolean FN(isConnected)(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	jboolean up = connected && now() - lastPacket < 2;
	pthread_mutex_unlock(&lock);
	return up;
}

JNIEXPORT void FN(reconnectSocket)(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	dropLink();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(setIsOffLinePlayBack)(JNIEnv *env, jobject obj, jboolean isOffLinePlayBack)
{
	pthread_mutex_lock(&lock);
	if((offline = isOffLinePlayBack))
		dropLink();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(getCurrentPayLoad)(JNIEnv *env, jobject obj, jbyteArray payloadBuffer)
{
	pthread_mutex_lock(&lock);
	(*env)->SetByteArrayRegion(env, payloadBuffer, 0, 1024, (jbyte *)payload);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jdouble FN(getTemperature)(JNIEnv *env, jobject obj)
{
	return (short)(payload[0] << 8 | payload[1]) / 10.0;
}

JNIEXPORT jboolean FN(isLightOn)(JNIEnv *env, jobject obj)
{
	return payload[2] != 0;
}

// true once for each press of the camera's snapshot button
JNIEXPORT jboolean FN(shouldDoSnapshot)(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	jboolean pressed = snapshotsSeen >= 0 && snapshotsSeen < be32(payload + 4);
	snapshotsSeen += pressed;
	pthread_mutex_unlock(&lock);
	return pressed;
}

JNIEXPORT jint FN(getImageSourceProfile)(JNIEnv *env, jobject obj)
{
	return profile >= 0 ? profile : payload[3];
}

JNIEXPORT jboolean FN(setImageSourceProfile)(JNIEnv *env, jobject obj, jint targetProfile, jint targetFPS)
{
	pthread_mutex_lock(&lock);
	profile = targetProfile;
	fps = targetFPS;
	requestProfile();
	jboolean asked = sock >= 0;
	pthread_mutex_unlock(&lock);
	return asked;
}

// frames received in the last second
JNIEXPORT jint FN(getFPS)(JNIEnv *env, jobject obj)
{
	int n = 0;
	double t = now();
	pthread_mutex_lock(&lock);
	for(int i = 0; i < 128; i++)
		n += t - frameTimes[i] < 1;
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT jboolean FN(isAudioDataAvailable)(JNIEnv *env, jobject obj)
{
	return audioHead != audioTail;
}

// the next audio chunk, each once, its unused end zero
JNIEXPORT void FN(getAudioData)(JNIEnv *env, jobject obj, jbyteArray audioBuffer)
{
	pthread_mutex_lock(&lock);
	if(audioHead != audioTail){
		int n = (*env)->GetArrayLength(env, audioBuffer);
		(*env)->SetByteArrayRegion(env, audioBuffer, 0, n < 4096 ? n : 4096, (jbyte *)audio[audioHead++ % AUDIO_CHUNKS]);
	}
	pthread_mutex_unlock(&lock);
}

// a null path shows the live stream, else the recording at that path
JNIEXPORT void FN(init)(JNIEnv *env, jobject obj, jstring filePathName, jboolean bIsHighEndDevice)
{
	pthread_mutex_lock(&lock);
	displayOn = 1;
	if(filePathName){
		const char *path = (*env)->GetStringUTFChars(env, filePathName, NULL);
		playing = (playback = fopen(path, "rb")) != NULL;
		(*env)->ReleaseStringUTFChars(env, filePathName, path);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(destroy)(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	displayOn = playing = shownLen = 0;
	if(playback)
		fclose(playback);
	playback = NULL;
	pthread_mutex_unlock(&lock);
}

// draws nothing, so the view's size is not needed
JNIEXPORT void FN(gl_1resize)(JNIEnv *env, jobject obj, jint width, jint height)
{
}

// shows the recording's next frame while one plays, else the newest from the camera
JNIEXPORT void FN(gl_1render)(JNIEnv *env, jobject obj)
{
	unsigned char head[8];
	pthread_mutex_lock(&lock);
	if(playing){
		int len = fread(head, 1, 8, playback) == 8 ? 8 + 4 * be32(head) * be32(head + 4) : 0;
		if(len && (shown = realloc(shown, len)) && fread(shown + 8, 1, len - 8, playback) == len - 8){
			memcpy(shown, head, 8);
			shownLen = len;
		} else {
			playing = 0;
			fclose(playback);
			playback = NULL;
		}
	} else if(displayOn && liveLen && (shown = realloc(shown, liveLen))){
		memcpy(shown, live, shownLen = liveLen);
	}
	pthread_mutex_unlock(&lock);
}

// copies the shown frame into the bitmap, as much as fits
JNIEXPORT void FN(getSnapshot)(JNIEnv *env, jobject obj, jobject originBitmap)
{
	pthread_mutex_lock(&lock);
	if(shownLen > 8){
		int w = be32(shown), h = be32(shown + 4);
		jintArray pixels = (*env)->NewIntArray(env, w * h);
		jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
		for(int i = 0; i < w * h; i++)
			p[i] = be32(shown + 8 + 4 * i);
		(*env)->ReleaseIntArrayElements(env, pixels, p, 0);
		jclass bitmap = (*env)->GetObjectClass(env, originBitmap);
		int bw = (*env)->CallIntMethod(env, originBitmap, (*env)->GetMethodID(env, bitmap, "getWidth", "()I"));
		int bh = (*env)->CallIntMethod(env, originBitmap, (*env)->GetMethodID(env, bitmap, "getHeight", "()I"));
		(*env)->CallVoidMethod(env, originBitmap, (*env)->GetMethodID(env, bitmap, "setPixels", "([IIIIIII)V"),
				pixels, 0, w, 0, 0, w < bw ? w : bw, h < bh ? h : bh);
	}
	pthread_mutex_unlock(&lock);
}

// the camera's stream goes into a new file in the folder, named by the date and time
JNIEXPORT void FN(startRecord)(JNIEnv *env, jobject obj, jstring targetPath)
{
	char name[4096], stamp[32];
	time_t t = time(NULL);
	strftime(stamp, sizeof stamp, "%Y%m%d_%H%M%S", localtime(&t));
	const char *folder = (*env)->GetStringUTFChars(env, targetPath, NULL);
	snprintf(name, sizeof name, "%s/%s.raw", folder, stamp);
	(*env)->ReleaseStringUTFChars(env, targetPath, folder);
	pthread_mutex_lock(&lock);
	if(!recording)
		recording = fopen(name, "wb");
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(stopRecord)(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	if(recording)
		fclose(recording);
	recording = NULL;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean FN(isRecording)(JNIEnv *env, jobject obj)
{
	return recording != NULL;
}

JNIEXPORT jboolean FN(isPlayingRecordVideoFile)(JNIEnv *env, jobject obj)
{
	return playing;
}

JNIEXPORT void FN(setIsPlayingRecordVideoFileToFalse)(JNIEnv *env, jobject obj)
{
	playing = 0;
}
