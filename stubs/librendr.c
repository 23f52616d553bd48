/*
 * Stand-in for librendr.so, the SDK's native engine (the maker's renderer and encoder, which
 * can't be had here). It implements only the native methods that the Java classes in
 * cn.uc.librendr.lib.jni call, and keeps the state that they hand it. Nothing is captured,
 * rendered or encoded: MediaMuxer writes its output file as plain key=value lines describing what
 * it was given, and VideoRenderer steps through the frames such a file describes.
 */
#include <jni.h>
#include <libgen.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define JNI(cls, name) JNICALL Java_cn_uc_librendr_lib_jni_##cls##_##name

/* ---------- helpers ---------- */

static char *dup_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void set_string(JNIEnv *env, char **field, jstring s) {
    free(*field);
    *field = dup_string(env, s);
}

/* Keeps a listener past the call, dropping the one kept before. */
static void set_listener(JNIEnv *env, jobject *field, jobject listener) {
    if (*field) (*env)->DeleteGlobalRef(env, *field);
    *field = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
}

static const char *or_empty(const char *s) {
    return s ? s : "";
}

static void call_void(JNIEnv *env, jobject listener, const char *name) {
    if (listener == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, listener);
    (*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, cls, name, "()V"));
}

/* ---------- LibrendrEnvironment ---------- */

static struct {
    char *resource_root;
    int watermark_position;
    char *watermark;
    float overlay_scale;
    char *avatar, *avatar_frame, *national_flag, *badge, *nickname;
} environment;

JNIEXPORT void JNI(LibrendrEnvironment, nativeSetResourceRootPath)(JNIEnv *env, jclass c, jstring path) {
    set_string(env, &environment.resource_root, path);
}

JNIEXPORT void JNI(LibrendrEnvironment, nativeSetWatermark)(JNIEnv *env, jclass c, jint position, jstring path) {
    environment.watermark_position = position;
    set_string(env, &environment.watermark, path);
}

JNIEXPORT void JNI(LibrendrEnvironment, nativeSetMobileLegendsOverlays)(JNIEnv *env, jclass c, jfloat scale,
        jstring avatar, jstring avatarFrame, jstring nationalFlag, jstring badge, jstring nickname) {
    environment.overlay_scale = scale;
    set_string(env, &environment.avatar, avatar);
    set_string(env, &environment.avatar_frame, avatarFrame);
    set_string(env, &environment.national_flag, nationalFlag);
    set_string(env, &environment.badge, badge);
    set_string(env, &environment.nickname, nickname);
}

/* ---------- TextureFrameQueue ---------- */

typedef struct {
    int max_frames;
    float fps;
    int width, height;
    int frames;
    int paused;
    jlong gl_context;
} FrameQueue;

/* The stand-in GL context that nativeInit made current on the calling thread. */
static __thread jlong current_gl_context;
static jlong last_gl_context;

JNIEXPORT jlong JNI(TextureFrameQueue, nativeCreate)(JNIEnv *env, jclass c, jint maxFrameCount) {
    FrameQueue *q = calloc(1, sizeof(FrameQueue));
    q->max_frames = maxFrameCount;
    return (jlong)(intptr_t)q;
}

JNIEXPORT jboolean JNI(TextureFrameQueue, nativeInit)(JNIEnv *env, jclass c, jlong handle, jint width, jint height) {
    FrameQueue *q = (FrameQueue *)(intptr_t)handle;
    /* The device can't make a surface of no size. */
    if (width <= 0 || height <= 0) return JNI_FALSE;
    q->width = width;
    q->height = height;
    q->gl_context = __sync_add_and_fetch(&last_gl_context, 1);
    current_gl_context = q->gl_context;
    return JNI_TRUE;
}

JNIEXPORT jint JNI(TextureFrameQueue, nativeAddFrame)(JNIEnv *env, jclass c, jlong handle, jint textureId) {
    FrameQueue *q = (FrameQueue *)(intptr_t)handle;
    if (q->paused) return 0;
    return ++q->frames;
}

JNIEXPORT void JNI(TextureFrameQueue, nativeRelease)(JNIEnv *env, jclass c, jlong handle) {
    FrameQueue *q = (FrameQueue *)(intptr_t)handle;
    if (q && current_gl_context == q->gl_context) current_gl_context = 0;
    free(q);
}

JNIEXPORT void JNI(TextureFrameQueue, nativeSetDesiredFrameRate)(JNIEnv *env, jclass c, jlong handle, jfloat frameRate) {
    ((FrameQueue *)(intptr_t)handle)->fps = frameRate;
}

JNIEXPORT void JNI(TextureFrameQueue, nativePause)(JNIEnv *env, jclass c, jlong handle) {
    ((FrameQueue *)(intptr_t)handle)->paused = 1;
}

JNIEXPORT void JNI(TextureFrameQueue, nativeResume)(JNIEnv *env, jclass c, jlong handle) {
    ((FrameQueue *)(intptr_t)handle)->paused = 0;
}

JNIEXPORT jlong JNI(TextureFrameQueue, nativeGetGLContext)(JNIEnv *env, jclass c, jlong handle) {
    return ((FrameQueue *)(intptr_t)handle)->gl_context;
}

/* ---------- PcmBufferQueue and SLAudioRecorder ---------- */

typedef struct {
    int length;
    int paused;
} PcmQueue;

JNIEXPORT jlong JNI(PcmBufferQueue, nativeCreate)(JNIEnv *env, jclass c, jint queueLength) {
    PcmQueue *q = calloc(1, sizeof(PcmQueue));
    q->length = queueLength;
    return (jlong)(intptr_t)q;
}

JNIEXPORT void JNI(PcmBufferQueue, nativeResume)(JNIEnv *env, jclass c, jlong handle) {
    ((PcmQueue *)(intptr_t)handle)->paused = 0;
}

JNIEXPORT void JNI(PcmBufferQueue, nativePause)(JNIEnv *env, jclass c, jlong handle) {
    ((PcmQueue *)(intptr_t)handle)->paused = 1;
}

JNIEXPORT void JNI(PcmBufferQueue, nativeRelease)(JNIEnv *env, jclass c, jlong handle) {
    free((PcmQueue *)(intptr_t)handle);
}

typedef struct {
    int sample_rate;
    int channels;
    int recording;
    jlong receiver;
} AudioRecorder;

JNIEXPORT jlong JNI(SLAudioRecorder, nativeCreate)(JNIEnv *env, jclass c, jint preferredSampleRate) {
    AudioRecorder *r = calloc(1, sizeof(AudioRecorder));
    r->sample_rate = preferredSampleRate;
    return (jlong)(intptr_t)r;
}

JNIEXPORT jboolean JNI(SLAudioRecorder, nativeInit)(JNIEnv *env, jclass c, jlong handle, jint channels) {
    if (channels != 1 && channels != 2) return JNI_FALSE;
    ((AudioRecorder *)(intptr_t)handle)->channels = channels;
    return JNI_TRUE;
}

JNIEXPORT void JNI(SLAudioRecorder, nativeRecord)(JNIEnv *env, jclass c, jlong handle) {
    ((AudioRecorder *)(intptr_t)handle)->recording = 1;
}

JNIEXPORT void JNI(SLAudioRecorder, nativePause)(JNIEnv *env, jclass c, jlong handle) {
    ((AudioRecorder *)(intptr_t)handle)->recording = 0;
}

JNIEXPORT void JNI(SLAudioRecorder, nativeRelease)(JNIEnv *env, jclass c, jlong handle) {
    free((AudioRecorder *)(intptr_t)handle);
}

JNIEXPORT void JNI(SLAudioRecorder, nativeSetPcmBufferQueueAsAudioReceiver)(JNIEnv *env, jclass c, jlong handle, jlong queue) {
    ((AudioRecorder *)(intptr_t)handle)->receiver = queue;
}

/* Buffers of 10 ms. */
JNIEXPORT jint JNI(SLAudioRecorder, nativeGetSampleCountPerBuffer)(JNIEnv *env, jclass c, jlong handle) {
    return ((AudioRecorder *)(intptr_t)handle)->sample_rate / 100;
}

JNIEXPORT jint JNI(SLAudioRecorder, nativeGetSampleRate)(JNIEnv *env, jclass c, jlong handle) {
    return ((AudioRecorder *)(intptr_t)handle)->sample_rate;
}

JNIEXPORT jint JNI(SLAudioRecorder, nativeGetChannel)(JNIEnv *env, jclass c, jlong handle) {
    return ((AudioRecorder *)(intptr_t)handle)->channels;
}

/* FFmpeg's channel layouts: AV_CH_LAYOUT_MONO is 4, AV_CH_LAYOUT_STEREO is 3. */
JNIEXPORT jint JNI(SLAudioRecorder, nativeGetChannelLayout)(JNIEnv *env, jclass c, jlong handle) {
    return ((AudioRecorder *)(intptr_t)handle)->channels == 1 ? 4 : 3;
}

/* ---------- RawFrameProviderHolder ---------- */

typedef struct {
    int frames;
    float fps;
    int has_audio;
    int seekable;
} FrameProvider;

/* The frame queue's frames at this moment, at most the queue's limit. */
JNIEXPORT jlong JNI(RawFrameProviderHolder, nativeCreate)(JNIEnv *env, jclass c, jlong frameQueue, jlong audioQueue) {
    FrameQueue *q = (FrameQueue *)(intptr_t)frameQueue;
    if (q == NULL) return 0;
    FrameProvider *p = calloc(1, sizeof(FrameProvider));
    p->frames = (q->max_frames > 0 && q->frames > q->max_frames) ? q->max_frames : q->frames;
    p->fps = q->fps;
    p->has_audio = audioQueue != 0;
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNI(RawFrameProviderHolder, nativeSetSeekable)(JNIEnv *env, jclass c, jlong handle, jboolean seekable) {
    ((FrameProvider *)(intptr_t)handle)->seekable = seekable;
}

JNIEXPORT void JNI(RawFrameProviderHolder, nativeRelease)(JNIEnv *env, jclass c, jlong handle) {
    free((FrameProvider *)(intptr_t)handle);
}

/* ---------- MediaMuxer ---------- */

typedef struct Clip {
    char *source;        /* a clip file, or NULL for raw frames */
    int frames;
    float fps;
    int has_audio;
    int filter_count;
    int *filters;
    struct Clip *next;
} Clip;

typedef struct {
    char *output;
    int width, height;
    int qmin, qmax;
    int encode_method;
    char *audio_source;
    int apply_audio;
    jobject listener;
    Clip *clips, *last_clip;
} Muxer;

static void add_clip(Muxer *m, Clip *clip) {
    if (m->last_clip) m->last_clip->next = clip;
    else m->clips = clip;
    m->last_clip = clip;
}

JNIEXPORT jlong JNI(MediaMuxer, nativeCreate)(JNIEnv *env, jclass c, jboolean enableZeroLatency, jlong eglContext) {
    return (jlong)(intptr_t)calloc(1, sizeof(Muxer));
}

/* Throws, as an encoder would, when the output's folder can't be written. */
JNIEXPORT void JNI(MediaMuxer, nativeInit)(JNIEnv *env, jclass c, jlong handle) {
    Muxer *m = (Muxer *)(intptr_t)handle;
    char *dir = m->output ? strdup(m->output) : NULL;
    int writable = dir && access(dirname(dir), W_OK) == 0;
    free(dir);
    if (!writable) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "cannot write the output file");
    }
}

JNIEXPORT jboolean JNI(MediaMuxer, nativeStart)(JNIEnv *env, jclass c, jlong handle) {
    return JNI_TRUE;
}

JNIEXPORT void JNI(MediaMuxer, nativeSetOutputFile)(JNIEnv *env, jclass c, jlong handle, jstring dstFile) {
    set_string(env, &((Muxer *)(intptr_t)handle)->output, dstFile);
}

JNIEXPORT void JNI(MediaMuxer, nativeSetOutputResolution)(JNIEnv *env, jclass c, jlong handle, jint width, jint height) {
    Muxer *m = (Muxer *)(intptr_t)handle;
    m->width = width;
    m->height = height;
}

JNIEXPORT void JNI(MediaMuxer, nativeSetQuantizer)(JNIEnv *env, jclass c, jlong handle, jint qmin, jint qmax) {
    Muxer *m = (Muxer *)(intptr_t)handle;
    m->qmin = qmin;
    m->qmax = qmax;
}

JNIEXPORT void JNI(MediaMuxer, nativeSetEncodeMethod)(JNIEnv *env, jclass c, jlong handle, jint method) {
    ((Muxer *)(intptr_t)handle)->encode_method = method;
}

JNIEXPORT void JNI(MediaMuxer, nativeSetAudioSource)(JNIEnv *env, jclass c, jlong handle, jstring file, jboolean apply) {
    Muxer *m = (Muxer *)(intptr_t)handle;
    set_string(env, &m->audio_source, file);
    m->apply_audio = apply;
}

JNIEXPORT void JNI(MediaMuxer, nativeSetMuxingProgressUpdateListener)(JNIEnv *env, jclass c, jlong handle, jobject listener) {
    set_listener(env, &((Muxer *)(intptr_t)handle)->listener, listener);
}

JNIEXPORT void JNI(MediaMuxer, nativeAddVideoClipSource)(JNIEnv *env, jclass c, jlong handle, jobject clipSource,
        jboolean useAsAudioSource, jint sampleRate, jint channels, jint channelLayout) {
    jfieldID srcFile = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, clipSource), "srcFile", "Ljava/lang/String;");
    Clip *clip = calloc(1, sizeof(Clip));
    clip->source = dup_string(env, (jstring)(*env)->GetObjectField(env, clipSource, srcFile));
    add_clip((Muxer *)(intptr_t)handle, clip);
}

JNIEXPORT void JNI(MediaMuxer, nativeAddClipWithRawFrameProviderHolder)(JNIEnv *env, jclass c, jlong handle, jlong holder, jintArray filterSetIds) {
    FrameProvider *p = (FrameProvider *)(intptr_t)holder;
    Clip *clip = calloc(1, sizeof(Clip));
    clip->frames = p->frames;
    clip->fps = p->fps;
    clip->has_audio = p->has_audio;
    if (filterSetIds != NULL) {
        clip->filter_count = (*env)->GetArrayLength(env, filterSetIds);
        clip->filters = calloc(clip->filter_count + 1, sizeof(int));
        (*env)->GetIntArrayRegion(env, filterSetIds, 0, clip->filter_count, clip->filters);
    }
    add_clip((Muxer *)(intptr_t)handle, clip);
}

static int write_output(Muxer *m, long *duration_ms) {
    FILE *f = m->output ? fopen(m->output, "w") : NULL;
    if (f == NULL) return 0;
    fprintf(f, "output=%s\nresolution=%dx%d\nquantizer=%d-%d\nencode_method=%d\n",
            m->output, m->width, m->height, m->qmin, m->qmax, m->encode_method);
    fprintf(f, "audio_source=%s\napply_audio=%d\n", or_empty(m->audio_source), m->apply_audio);
    fprintf(f, "resource_root=%s\nwatermark=%d %s\n", or_empty(environment.resource_root),
            environment.watermark_position, or_empty(environment.watermark));
    fprintf(f, "overlay_scale=%g\navatar=%s\navatar_frame=%s\nnational_flag=%s\nbadge=%s\nnickname=%s\n",
            environment.overlay_scale, or_empty(environment.avatar), or_empty(environment.avatar_frame),
            or_empty(environment.national_flag), or_empty(environment.badge), or_empty(environment.nickname));
    int frames = 0;
    float fps = 0;
    for (Clip *clip = m->clips; clip; clip = clip->next) {
        if (clip->source) {
            fprintf(f, "clip=file %s\n", clip->source);
            continue;
        }
        fprintf(f, "clip=frames %d fps %g audio %d filters", clip->frames, clip->fps, clip->has_audio);
        for (int i = 0; i < clip->filter_count; i++) fprintf(f, "%s%d", i ? "," : " ", clip->filters[i]);
        fputc('\n', f);
        frames += clip->frames;
        fps = clip->fps;
    }
    *duration_ms = fps > 0 ? (long)(frames * 1000 / fps) : 0;
    fprintf(f, "frames=%d\nfps=%g\nduration_ms=%ld\n", frames, fps, *duration_ms);
    return fclose(f) == 0;
}

JNIEXPORT void JNI(MediaMuxer, nativeFinish)(JNIEnv *env, jclass c, jlong handle) {
    Muxer *m = (Muxer *)(intptr_t)handle;
    long duration = 0;
    if (!write_output(m, &duration)) {
        call_void(env, m->listener, "onError");
        return;
    }
    if (m->listener) {
        jclass cls = (*env)->GetObjectClass(env, m->listener);
        (*env)->CallVoidMethod(env, m->listener, (*env)->GetMethodID(env, cls, "onProgressUpdate", "(JJ)V"),
                (jlong)duration, (jlong)duration);
    }
    call_void(env, m->listener, "onFinish");
}

JNIEXPORT void JNI(MediaMuxer, nativeCancel)(JNIEnv *env, jclass c, jlong handle) {
    call_void(env, ((Muxer *)(intptr_t)handle)->listener, "onCancelled");
}

JNIEXPORT void JNI(MediaMuxer, nativeRelease)(JNIEnv *env, jclass c, jlong handle) {
    Muxer *m = (Muxer *)(intptr_t)handle;
    if (m == NULL) return;
    for (Clip *clip = m->clips, *next; clip; clip = next) {
        next = clip->next;
        free(clip->source);
        free(clip->filters);
        free(clip);
    }
    if (m->listener) (*env)->DeleteGlobalRef(env, m->listener);
    free(m->output);
    free(m->audio_source);
    free(m);
}

/* ---------- VideoRenderer ---------- */

typedef struct {
    int frames;
    float fps;
    int looping;
    int next;
    jlong last_pts;
    int paused;
    jobject listener;
} Player;

JNIEXPORT jlong JNI(VideoRenderer, nativeCreate)(JNIEnv *env, jclass c, jint width, jint height) {
    Player *p = calloc(1, sizeof(Player));
    p->last_pts = -1;
    return (jlong)(intptr_t)p;
}

/* Reads the frames and fps lines of a file that the muxer wrote. */
JNIEXPORT jboolean JNI(VideoRenderer, nativeInitWithFile)(JNIEnv *env, jclass c, jlong handle, jstring filePath,
        jboolean loop, jint samplingRate, jint channelCount) {
    Player *p = (Player *)(intptr_t)handle;
    char *path = dup_string(env, filePath);
    FILE *f = path ? fopen(path, "r") : NULL;
    free(path);
    if (f == NULL) return JNI_FALSE;
    char line[4096];
    int frames = -1;
    float fps = 0;
    while (fgets(line, sizeof line, f)) {
        sscanf(line, "frames=%d", &frames);
        sscanf(line, "fps=%f", &fps);
    }
    fclose(f);
    if (frames < 0 || fps <= 0) return JNI_FALSE;
    p->frames = frames;
    p->fps = fps;
    p->looping = loop;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNI(VideoRenderer, nativeInitWithRawFrameProviderHolder)(JNIEnv *env, jclass c, jlong handle,
        jlong holder, jint samplingRate, jint channelCount) {
    Player *p = (Player *)(intptr_t)handle;
    FrameProvider *provider = (FrameProvider *)(intptr_t)holder;
    if (provider == NULL || provider->fps <= 0) return JNI_FALSE;
    p->frames = provider->frames;
    p->fps = provider->fps;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNI(VideoRenderer, nativeCanRenderNextFrame)(JNIEnv *env, jclass c, jlong handle) {
    Player *p = (Player *)(intptr_t)handle;
    return !p->paused && p->next < p->frames;
}

JNIEXPORT void JNI(VideoRenderer, nativeRender)(JNIEnv *env, jclass c, jlong handle) {
    Player *p = (Player *)(intptr_t)handle;
    p->last_pts = (jlong)(p->next * 1000 / p->fps);
    if (++p->next >= p->frames && p->looping) p->next = 0;
}

JNIEXPORT void JNI(VideoRenderer, nativePause)(JNIEnv *env, jclass c, jlong handle) {
    ((Player *)(intptr_t)handle)->paused = 1;
}

JNIEXPORT void JNI(VideoRenderer, nativeRelease)(JNIEnv *env, jclass c, jlong handle) {
    Player *p = (Player *)(intptr_t)handle;
    set_listener(env, &p->listener, NULL);
    free(p);
}

JNIEXPORT jlong JNI(VideoRenderer, nativeGetDuration)(JNIEnv *env, jclass c, jlong handle) {
    Player *p = (Player *)(intptr_t)handle;
    return p->fps > 0 ? (jlong)(p->frames * 1000 / p->fps) : 0;
}

JNIEXPORT jlong JNI(VideoRenderer, nativeGetLastPtsMsec)(JNIEnv *env, jclass c, jlong handle) {
    return ((Player *)(intptr_t)handle)->last_pts;
}

JNIEXPORT void JNI(VideoRenderer, nativeSetRenderEventListener)(JNIEnv *env, jclass c, jlong handle, jobject listener) {
    set_listener(env, &((Player *)(intptr_t)handle)->listener, listener);
}

/* ---------- the device's EGL ---------- */

/*
 * The host has no EGL: javax.microedition.khronos.egl lives outside the Android sandbox and its
 * EGLImpl and GLImpl natives are missing. As the device's EGL would, this answers their class
 * initialisation and reports the stand-in context that nativeInit made current on the thread.
 */
static void class_init(JNIEnv *env, jclass c) {
}

static jlong egl_get_current_context(JNIEnv *env, jobject egl) {
    return current_gl_context;
}

static int register_natives(JNIEnv *env, jobject loader, jmethodID loadClass, const char *name,
        const JNINativeMethod *methods, int count) {
    jclass cls = (jclass)(*env)->CallObjectMethod(env, loader, loadClass, (*env)->NewStringUTF(env, name));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return (*env)->RegisterNatives(env, cls, methods, count) == 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass classLoader = (*env)->FindClass(env, "java/lang/ClassLoader");
    jobject loader = (*env)->CallStaticObjectMethod(env, classLoader,
            (*env)->GetStaticMethodID(env, classLoader, "getSystemClassLoader", "()Ljava/lang/ClassLoader;"));
    jmethodID loadClass = (*env)->GetMethodID(env, classLoader, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    JNINativeMethod egl[] = {
        {"_nativeClassInit", "()V", (void *)class_init},
        {"_eglGetCurrentContext", "()J", (void *)egl_get_current_context},
    };
    register_natives(env, loader, loadClass, "com.google.android.gles_jni.EGLImpl", egl, 2);
    register_natives(env, loader, loadClass, "com.google.android.gles_jni.GLImpl", egl, 1);
    return JNI_VERSION_1_6;
}
