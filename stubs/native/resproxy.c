/*
 * Stand-in for the native library "resproxy" that ResProxy loads. The real library, a caching
 * resource proxy, is not available; this one keeps the servers and the cache folder that
 * NativeStart gets and fills the cache through ResProxy's own Java: ResProxy.DownloadURL fetches
 * and reports back through DownloadProgress and DownloadComplete, and an answer that needs no
 * download leaves the caller's thread through RunOnWorkerThread and RunOnWorkerThreadCB.
 * Each fetch from the servers tries them in order: the default first, then the mirrors.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

enum { DETECT, PRELOAD_LIST, PRELOAD_RES, ONE_RES };
#define MAX_CTX 256

typedef struct {
    int kind, server;
    jobject cb;
    char *rel;       /* the path below a server */
    char *url;       /* ONE_RES: what is fetched */
    char *file;      /* where the download lands */
    char **items;    /* the preload list */
    int count, done;
    const char *status; /* what a deferred answer says */
} ctx_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static ctx_t *ctxs[MAX_CTX];
static char **servers;
static int server_count;
static char *cache;
static jobject proxy;

static char *dup_str(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static char *join(const char *a, const char *b) {
    while (*b == '/') b++;
    size_t n = strlen(a);
    char *r = malloc(n + strlen(b) + 2);
    sprintf(r, n && a[n - 1] == '/' ? "%s%s" : "%s/%s", a, b);
    return r;
}

/* The cache path of a URL: its part below the server it comes from, else its path on its host. */
static char *key_of(const char *url) {
    const char *k = NULL;
    for (int i = 0; i < server_count && !k; i++)
        if (!strncmp(url, servers[i], strlen(servers[i]))) k = url + strlen(servers[i]);
    if (!k) {
        const char *host = strstr(url, "://");
        k = host ? strchr(host + 3, '/') : url;
        if (!k) k = "";
    }
    while (*k == '/') k++;
    return strndup(k, strcspn(k, "?#"));
}

static void call_cb(JNIEnv *env, ctx_t *c, const char *name, const char *sig, ...) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c->cb), name, sig);
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, c->cb, m, args);
    va_end(args);
}

static ctx_t *new_ctx(JNIEnv *env, int kind, jobject cb) {
    ctx_t *c = calloc(1, sizeof(ctx_t));
    c->kind = kind;
    c->cb = (*env)->NewGlobalRef(env, cb);
    return c;
}

static void free_ctx(JNIEnv *env, ctx_t *c) {
    for (int i = 0; i < c->count; i++) free(c->items[i]);
    free(c->items); free(c->rel); free(c->url); free(c->file);
    (*env)->DeleteGlobalRef(env, c->cb);
    free(c);
}

static void complete(JNIEnv *env, ctx_t *c, const char *status) {
    call_cb(env, c, "onComplete", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, status));
}

/* Ends a job with its outcome; a DetectUpdateCallback gets only failures this way. */
static void finish(JNIEnv *env, ctx_t *c, const char *status) {
    if (c->kind == DETECT) call_cb(env, c, "Run", "(ILjava/lang/String;)V", -1, (*env)->NewStringUTF(env, status));
    else complete(env, c, status);
    free_ctx(env, c);
}

/* Answers status later from a worker thread. */
static void defer(JNIEnv *env, ctx_t *c, const char *status) {
    c->status = status;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, proxy), "RunOnWorkerThread", "(J)V");
    (*env)->CallVoidMethod(env, proxy, m, (jlong)(intptr_t)c);
}

static void fetch(JNIEnv *env, ctx_t *c, const char *url) {
    int id;
    pthread_mutex_lock(&lock);
    for (id = 0; id < MAX_CTX && ctxs[id]; id++);
    if (id < MAX_CTX) ctxs[id] = c;
    pthread_mutex_unlock(&lock);
    if (id == MAX_CTX) { defer(env, c, "failed: too many downloads"); return; }
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, proxy), "DownloadURL", "(Ljava/lang/String;Ljava/lang/String;I)V");
    (*env)->CallVoidMethod(env, proxy, m, (*env)->NewStringUTF(env, url), (*env)->NewStringUTF(env, c->file), id);
}

static void fetch_from_server(JNIEnv *env, ctx_t *c) {
    char *url = join(servers[c->server], c->rel);
    fetch(env, c, url);
    free(url);
}

static int same_file(const char *a, const char *b) {
    FILE *fa = fopen(a, "rb"), *fb = fopen(b, "rb");
    int same = fa && fb, ca, cb;
    while (same && ((ca = getc(fa)) != EOF) | ((cb = getc(fb)) != EOF)) same = ca == cb;
    if (fa) fclose(fa);
    if (fb) fclose(fb);
    return same;
}

/* Fetches the next listed resource that is not cached yet, or ends the preload. */
static void next_item(JNIEnv *env, ctx_t *c) {
    while (c->done < c->count) {
        free(c->file);
        c->file = join(cache, c->items[c->done]);
        if (access(c->file, F_OK)) break;
        c->done++;
    }
    if (c->done == c->count) { finish(env, c, "complete"); return; }
    free(c->rel);
    c->rel = strdup(c->items[c->done]);
    c->kind = PRELOAD_RES;
    c->server = 0;
    fetch_from_server(env, c);
}

static void read_list(ctx_t *c) {
    FILE *f = fopen(c->file, "r");
    char *line = NULL;
    size_t cap = 0;
    while (f && getline(&line, &cap, f) > 0) {
        line[strcspn(line, "\r\n")] = 0;
        if (!*line) continue;
        c->items = realloc(c->items, (c->count + 1) * sizeof(char *));
        c->items[c->count++] = strdup(line);
    }
    free(line);
    if (f) fclose(f);
}

/* A new job, or NULL when NativeStart has not run yet and the job was answered at once. */
static ctx_t *new_job(JNIEnv *env, int kind, jobject cb) {
    ctx_t *c = new_ctx(env, kind, cb);
    if (cache) return c;
    finish(env, c, "failed: resproxy is not started");
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_evrivio_resproxy_ResProxy_NativeStart(JNIEnv *env, jobject self,
        jstring assetBase, jstring contentRealm, jobjectArray urls, jstring cachePath, jobject assets) {
    int n = (*env)->GetArrayLength(env, urls), count = 0;
    char **list = calloc(n + 1, sizeof(char *));
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, urls, i);
        if (!s) continue;
        char *u = dup_str(env, s);
        if (!strncmp(u, "http://", 7) || !strncmp(u, "https://", 8)) list[count++] = u;
        else free(u);
    }
    if (!count) { free(list); return JNI_FALSE; }
    pthread_mutex_lock(&lock);
    for (int i = 0; i < server_count; i++) free(servers[i]);
    free(servers); free(cache);
    servers = list;
    server_count = count;
    cache = dup_str(env, cachePath);
    if (proxy) (*env)->DeleteGlobalRef(env, proxy);
    proxy = (*env)->NewGlobalRef(env, self);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_NativeDetectUpdate(JNIEnv *env, jobject self, jstring name, jobject cb) {
    ctx_t *c = new_job(env, DETECT, cb);
    if (!c) return;
    c->rel = dup_str(env, name);
    char *cached = join(cache, c->rel);
    c->file = malloc(strlen(cached) + 8);
    sprintf(c->file, "%s.update", cached);
    free(cached);
    fetch_from_server(env, c);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_Preload(JNIEnv *env, jobject self, jstring name, jobject cb) {
    ctx_t *c = new_job(env, PRELOAD_LIST, cb);
    if (!c) return;
    c->rel = dup_str(env, name);
    c->file = join(cache, c->rel);
    fetch_from_server(env, c);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_PreloadRes(JNIEnv *env, jobject self, jstring url, jstring originF, jobject cb) {
    ctx_t *c = new_job(env, ONE_RES, cb);
    if (!c) return;
    char *u = dup_str(env, url), *key = key_of(u), *origin = dup_str(env, originF);
    c->file = join(cache, key);
    c->url = *origin ? origin : u;
    free(*origin ? u : origin);
    free(key);
    if (access(c->file, F_OK)) fetch(env, c, c->url);
    else defer(env, c, "cached");
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_RunOnWorkerThreadCB(JNIEnv *env, jobject self, jlong ptr) {
    ctx_t *c = (ctx_t *)(intptr_t)ptr;
    finish(env, c, c->status);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadProgress(JNIEnv *env, jobject self,
        jint id, jint loaded, jint total, jbyteArray buffer, jint len) {
    pthread_mutex_lock(&lock);
    ctx_t *c = id >= 0 && id < MAX_CTX ? ctxs[id] : NULL;
    pthread_mutex_unlock(&lock);
    if (c && c->kind == PRELOAD_LIST)
        call_cb(env, c, "onProgress", "(III)V", loaded, total, 0);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadComplete(JNIEnv *env, jobject self, jint id, jint response) {
    pthread_mutex_lock(&lock);
    ctx_t *c = id >= 0 && id < MAX_CTX ? ctxs[id] : NULL;
    if (c) ctxs[id] = NULL;
    pthread_mutex_unlock(&lock);
    if (!c) return;
    if (response != 200) {
        if (c->kind != ONE_RES && ++c->server < server_count) { fetch_from_server(env, c); return; }
        char what[2048];
        snprintf(what, sizeof what, "failed: %s", c->kind == ONE_RES ? c->url : c->rel);
        finish(env, c, what);
        return;
    }
    switch (c->kind) {
    case DETECT: {
        char *cached = join(cache, c->rel);
        int same = same_file(c->file, cached);
        if (same) remove(c->file);
        else rename(c->file, cached);
        free(cached);
        call_cb(env, c, "Run", "(ILjava/lang/String;)V", same ? 0 : 1, (*env)->NewStringUTF(env, ""));
        break;
    }
    case PRELOAD_LIST:
        read_list(c);
        next_item(env, c);
        return;
    case PRELOAD_RES:
        c->done++;
        call_cb(env, c, "onProgress", "(III)V", c->done, c->count, 1);
        next_item(env, c);
        return;
    case ONE_RES:
        finish(env, c, "ok");
        return;
    }
    free_ctx(env, c);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DeleteCachedRes(JNIEnv *env, jobject self, jstring cachePath, jstring url) {
    char *dir = dup_str(env, cachePath), *u = dup_str(env, url), *key = key_of(u), *file = join(dir, key);
    remove(file);
    free(dir); free(u); free(key); free(file);
}
