/*
 * VideoCodec's natives in libffmpeg: each VideoCodec gets a decoder of Debian's libavcodec, kept
 * under its uid.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/pixdesc.h>
#include "com_ralvarel_MicroFi_VideoCodec.h"

typedef struct {
	AVCodecContext *context;
	AVPacket *packet;
	AVFrame *frame;
	uint8_t *buffer;
	int size;
} Codec;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Codec **codecs;
static int codecCount;

static int uid(JNIEnv *env, jobject obj)
{
	return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "uid", "I"));
}

// the codec under the uid, which is taken out of the list when remove is set
static Codec *codec(JNIEnv *env, jobject obj, int remove)
{
	int id = uid(env, obj);
	pthread_mutex_lock(&lock);
	Codec *c = id < codecCount ? codecs[id] : NULL;
	if(remove && c)
		codecs[id] = NULL;
	pthread_mutex_unlock(&lock);
	return c;
}

JNIEXPORT jboolean JNICALL Java_com_ralvarel_MicroFi_VideoCodec_init(JNIEnv *env, jobject obj, jstring codecName, jint width, jint height, jint bufferSize)
{
	const char *name = (*env)->GetStringUTFChars(env, codecName, NULL);
	const AVCodec *decoder = avcodec_find_decoder_by_name(name);
	(*env)->ReleaseStringUTFChars(env, codecName, name);
	if(!decoder)
		return JNI_FALSE;
	Codec *c = calloc(1, sizeof *c);
	c->context = avcodec_alloc_context3(decoder);
	c->context->width = width;
	c->context->height = height;
	if(avcodec_open2(c->context, decoder, NULL) < 0){
		avcodec_free_context(&c->context);
		free(c);
		return JNI_FALSE;
	}
	c->packet = av_packet_alloc();
	c->frame = av_frame_alloc();
	c->buffer = av_mallocz(bufferSize + AV_INPUT_BUFFER_PADDING_SIZE);
	c->size = bufferSize;
	int id = uid(env, obj);
	pthread_mutex_lock(&lock);
	if(id >= codecCount){
		codecs = realloc(codecs, (id + 1) * sizeof *codecs);
		memset(codecs + codecCount, 0, (id + 1 - codecCount) * sizeof *codecs);
		codecCount = id + 1;
	}
	codecs[id] = c;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ralvarel_MicroFi_VideoCodec_freeResources(JNIEnv *env, jobject obj)
{
	Codec *c = codec(env, obj, 1);
	if(c){
		avcodec_free_context(&c->context);
		av_packet_free(&c->packet);
		av_frame_free(&c->frame);
		av_free(c->buffer);
		free(c);
	}
}

JNIEXPORT jobject JNICALL Java_com_ralvarel_MicroFi_VideoCodec_getRawFrameBuffer(JNIEnv *env, jobject obj)
{
	Codec *c = codec(env, obj, 0);
	return (*env)->NewDirectByteBuffer(env, c->buffer, c->size);
}

// 1 when a picture came out, 0 when the decoder wants more input, else libavcodec's error
JNIEXPORT jint JNICALL Java_com_ralvarel_MicroFi_VideoCodec_decodeFrame(JNIEnv *env, jobject obj, jint size)
{
	Codec *c = codec(env, obj, 0);
	c->packet->data = c->buffer;
	c->packet->size = size;
	int ret = avcodec_send_packet(c->context, c->packet);
	if(ret >= 0)
		ret = avcodec_receive_frame(c->context, c->frame);
	return ret == AVERROR(EAGAIN) ? 0 : ret < 0 ? ret : 1;
}

// plane index of the last picture: its line size times the plane's height
JNIEXPORT jobject JNICALL Java_com_ralvarel_MicroFi_VideoCodec_getDecodedFrameBuffer(JNIEnv *env, jobject obj, jint index)
{
	AVFrame *f = codec(env, obj, 0)->frame;
	if((unsigned)index >= AV_NUM_DATA_POINTERS || !f->data[index])
		return NULL;
	int height = index == 1 || index == 2 ? AV_CEIL_RSHIFT(f->height, av_pix_fmt_desc_get(f->format)->log2_chroma_h) : f->height;
	return (*env)->NewDirectByteBuffer(env, f->data[index], (jlong)f->linesize[index] * height);
}
