/*
 * Stand-in for the native agent library the project's Java agent loads next to it
 * (lib/libagent.so, loaded with the sampling profiler library's path as its option).
 *
 * It implements only the natives the Java side declares:
 *  - ProfilerJvmTiAnalysis: call-trace sampling is driven through the sampling profiler library
 *    named by the agent option (its agent entry point takes the option string and returns 0,
 *    100 for a bad argument or 200 for a failed command); its collapsed-stack output is read
 *    back into Hotspot/CallTrace/Frame builders. JIT disassembly and interpreter code are not
 *    available here, so those calls return empty builders.
 *  - MethodInvokeUtil: class bytes through JVMTI RetransformClasses with a ClassFileLoadHook,
 *    ClassPrepare listening that calls MethodInvokeUtil.loadingClassHook, and RetransformClasses.
 */
#include <jni.h>
#include <jvmti.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* Result codes read by ProfilerJvmTiAnalysis.handleResult. */
#define RC_OK 0
#define RC_CMD_ERR 200
#define RC_NOT_LOADED 201
#define RC_ALREADY_STARTED 202
#define RC_NOT_STOPPED 203

#define STATUS_END 2
#define BCI_ALLOC (-11)
#define BCI_ALLOC_OUTSIDE_TLAB (-12)

#define MSG_PKG "com/huawei/thor/profiler/message/"

typedef jint (JNICALL *profiler_attach_fn)(JavaVM *vm, char *options, void *reserved);

typedef struct {
    const char *name;   /* display name, points into the trace's line */
    int method;         /* index into methods, or -1 */
    int bci;
} frame_t;

typedef struct {
    frame_t *frames;    /* leaf first */
    int count;
    jlong samples;
} trace_t;

typedef struct {
    char *key;          /* "pkg/Cls.name(sig)" as the profiler prints it */
    char *cls;          /* "Lpkg/Cls;" */
    char *name;
    char *sig;
    jmethodID id;
    char idstr[24];
} method_t;

static JavaVM *g_vm;
static jvmtiEnv *g_jvmti;
static int g_can_retransform;
static profiler_attach_fn g_profiler;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_started;
static int g_alloc_event;
static char g_dir[64];
static char g_out[96];

static char *g_text;            /* collapsed output of the last run */
static trace_t *g_traces;
static int g_trace_count;
static method_t *g_methods;
static int g_method_count;
static int g_method_cap;
static int *g_method_hash;      /* open addressing, -1 = empty */
static int g_hash_cap;

/* ClassFileLoadHook capture for getClassBytesFromMemory */
static pthread_mutex_t g_bytes_lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int g_capturing;
static pthread_t g_capture_thread;
static jclass g_capture_class;
static unsigned char *g_captured;
static jint g_captured_len;

/* ClassPrepare listening */
static volatile int g_listening;
static jclass g_hook_class;
static jmethodID g_hook_method;
static __thread int t_in_hook;

/* ------------------------------------------------------------------------------------------ */
/* collected data */

static unsigned int hash_str(const char *s) {
    unsigned int h = 2166136261u;
    while (*s) {
        h = (h ^ (unsigned char) *s++) * 16777619u;
    }
    return h;
}

static void free_data(void) {
    int i;
    for (i = 0; i < g_trace_count; i++) {
        free(g_traces[i].frames);
    }
    free(g_traces);
    for (i = 0; i < g_method_count; i++) {
        free(g_methods[i].key);
        free(g_methods[i].cls);
        free(g_methods[i].name);
        free(g_methods[i].sig);
    }
    free(g_methods);
    free(g_method_hash);
    free(g_text);
    g_traces = NULL;
    g_trace_count = 0;
    g_methods = NULL;
    g_method_count = 0;
    g_method_cap = 0;
    g_method_hash = NULL;
    g_hash_cap = 0;
    g_text = NULL;
}

static int hash_slot(const char *key) {
    unsigned int i = hash_str(key) & (unsigned int) (g_hash_cap - 1);
    while (g_method_hash[i] >= 0 && strcmp(g_methods[g_method_hash[i]].key, key) != 0) {
        i = (i + 1) & (unsigned int) (g_hash_cap - 1);
    }
    return (int) i;
}

static void hash_grow(void) {
    int i;
    int cap = g_hash_cap ? g_hash_cap * 2 : 1024;
    free(g_method_hash);
    g_method_hash = malloc(sizeof(int) * (size_t) cap);
    g_hash_cap = cap;
    for (i = 0; i < cap; i++) {
        g_method_hash[i] = -1;
    }
    for (i = 0; i < g_method_count; i++) {
        g_method_hash[hash_slot(g_methods[i].key)] = i;
    }
}

/* Java method frame text "pkg/Cls.name(sig)" with paren at '('; returns its method index. */
static int method_index(const char *text, const char *paren, const char *end) {
    char *key = strndup(text, (size_t) (end - text));
    const char *dot;
    method_t *m;
    char *p;
    int slot;

    if (g_method_count * 2 >= g_hash_cap) {
        hash_grow();
    }
    slot = hash_slot(key);
    if (g_method_hash[slot] >= 0) {
        free(key);
        return g_method_hash[slot];
    }
    if (g_method_count == g_method_cap) {
        g_method_cap = g_method_cap ? g_method_cap * 2 : 256;
        g_methods = realloc(g_methods, sizeof(method_t) * (size_t) g_method_cap);
    }
    for (dot = paren; dot > text && *dot != '.'; dot--) {
    }
    m = &g_methods[g_method_count];
    memset(m, 0, sizeof(*m));
    m->key = key;
    m->cls = malloc((size_t) (dot - text) + 3);
    sprintf(m->cls, "L%.*s;", (int) (dot - text), text);
    m->name = strndup(dot + 1, (size_t) (paren - dot - 1));
    /* the collapsed format writes ';' inside frame names as '|' */
    m->sig = strndup(paren, (size_t) (end - paren));
    for (p = m->sig; *p; p++) {
        if (*p == '|') {
            *p = ';';
        }
    }
    g_method_hash[slot] = g_method_count;
    return g_method_count++;
}

static int is_java_suffix(const char *s, size_t len) {
    if (len < 4 || s[len - 4] != '_' || s[len - 3] != '[' || s[len - 1] != ']') {
        return 0;
    }
    return s[len - 2] == 'j' || s[len - 2] == 'i' || s[len - 2] == '0' || s[len - 2] == '1';
}

/* Next "frame;...;frame count" line: returns its frames, NUL-terminated in place, or NULL at the end. */
static char *next_line(char **cursor, jlong *samples) {
    while (*cursor && **cursor) {
        char *line = *cursor;
        char *next = strchr(line, '\n');
        char *space;
        char *endp;

        if (next) {
            *next++ = 0;
        }
        *cursor = next;
        space = strrchr(line, ' ');
        if (!space || space == line) {
            continue;
        }
        *samples = strtoll(space + 1, &endp, 10);
        if (*samples <= 0 || *endp != 0) {
            continue;
        }
        *space = 0;
        return line;
    }
    return NULL;
}

/*
 * Key for matching a line of the dump with signatures to a line of the dump without: Java frames
 * without their signature, every other frame as "*" (sig also changes how native frames print),
 * then the sample count.
 */
static char *match_key(const char *line, jlong samples) {
    char *out = malloc(strlen(line) + 32);
    char *o = out;
    const char *p = line;

    for (;;) {
        const char *sep = strchr(p, ';');
        size_t len = sep ? (size_t) (sep - p) : strlen(p);
        const char *paren = memchr(p, '(', len);

        if (is_java_suffix(p, len)) {
            size_t name_len = paren && paren > p ? (size_t) (paren - p) : len - 4;
            memcpy(o, p, name_len);
            o += name_len;
            memcpy(o, p + len - 4, 4);
            o += 4;
        } else {
            *o++ = '*';
        }
        if (!sep) {
            break;
        }
        *o++ = ';';
        p = sep + 1;
    }
    sprintf(o, " %lld", (long long) samples);
    return out;
}

typedef struct {
    char *stripped;
    char *full;
    int next;
} sig_line_t;

/*
 * Reads the dump the Java side asked for (text) into g_traces, leaf first. The same data dumped
 * again with signatures (sig_text, unfiltered) names the exact Java method of each frame: each
 * line of text takes the first unused line of sig_text with the same match key.
 */
static void parse_collapsed(char *text, char *sig_text) {
    sig_line_t *lines = NULL;
    int line_count = 0;
    int line_cap = 0;
    int slot_cap = 16;
    int *slot_key;
    int *slot_head;
    char *cursor = sig_text;
    char *frames;
    jlong samples;
    int cap = 0;
    int i;

    while ((frames = next_line(&cursor, &samples)) != NULL) {
        if (line_count == line_cap) {
            line_cap = line_cap ? line_cap * 2 : 256;
            lines = realloc(lines, sizeof(sig_line_t) * (size_t) line_cap);
        }
        lines[line_count].stripped = match_key(frames, samples);
        lines[line_count].full = frames;
        lines[line_count].next = -1;
        line_count++;
    }
    while (slot_cap < line_count * 2) {
        slot_cap *= 2;
    }
    slot_key = malloc(sizeof(int) * (size_t) slot_cap);
    slot_head = malloc(sizeof(int) * (size_t) slot_cap);
    for (i = 0; i < slot_cap; i++) {
        slot_key[i] = -1;
        slot_head[i] = -1;
    }
    /* chains in file order: insert backwards */
    for (i = line_count - 1; i >= 0; i--) {
        unsigned int k = hash_str(lines[i].stripped) & (unsigned int) (slot_cap - 1);
        while (slot_key[k] >= 0 && strcmp(lines[slot_key[k]].stripped, lines[i].stripped) != 0) {
            k = (k + 1) & (unsigned int) (slot_cap - 1);
        }
        slot_key[k] = i;
        lines[i].next = slot_head[k];
        slot_head[k] = i;
    }

    cursor = text;
    while ((frames = next_line(&cursor, &samples)) != NULL) {
        char *key = match_key(frames, samples);
        unsigned int k = hash_str(key) & (unsigned int) (slot_cap - 1);
        char *full = NULL;
        char *p = frames;
        int n = 1;
        trace_t *t;

        while (slot_key[k] >= 0 && strcmp(lines[slot_key[k]].stripped, key) != 0) {
            k = (k + 1) & (unsigned int) (slot_cap - 1);
        }
        free(key);
        if (slot_key[k] >= 0 && slot_head[k] >= 0) {
            full = lines[slot_head[k]].full;
            slot_head[k] = lines[slot_head[k]].next;
        }
        for (; *p; p++) {
            if (*p == ';') {
                n++;
            }
        }
        if (g_trace_count == cap) {
            cap = cap ? cap * 2 : 256;
            g_traces = realloc(g_traces, sizeof(trace_t) * (size_t) cap);
        }
        t = &g_traces[g_trace_count++];
        t->count = n;
        t->samples = samples;
        t->frames = calloc((size_t) n, sizeof(frame_t));
        p = frames;
        for (i = n - 1; i >= 0; i--) {
            char *sep = strchr(p, ';');
            size_t len;
            frame_t *f = &t->frames[i];

            if (sep) {
                *sep = 0;
            }
            len = strlen(p);
            f->name = p;
            f->method = -1;
            f->bci = 0;
            if (full) {
                char *full_sep = strchr(full, ';');
                size_t full_len = full_sep ? (size_t) (full_sep - full) : strlen(full);
                char *paren = memchr(full, '(', full_len);

                if (is_java_suffix(full, full_len) && paren && paren > full) {
                    f->method = method_index(full, paren, full + full_len - 4);
                }
                full = full_sep ? full_sep + 1 : NULL;
            }
            if (i == 0 && g_alloc_event && !strchr(p, '(') && len > 4 && p[len - 4] == '_') {
                /* allocated type: _[i] inside a new TLAB, _[k] outside of TLABs */
                if (p[len - 2] == 'i') {
                    f->bci = BCI_ALLOC;
                } else if (p[len - 2] == 'k') {
                    f->bci = BCI_ALLOC_OUTSIDE_TLAB;
                }
            }
            p = sep ? sep + 1 : p + len;
        }
    }
    for (i = 0; i < line_count; i++) {
        free(lines[i].stripped);
    }
    free(lines);
    free(slot_key);
    free(slot_head);
}

/* Finds the jmethodID of every Java method seen in the traces. */
static void resolve_methods(JNIEnv *env) {
    jint class_count = 0;
    jclass *classes = NULL;
    int *cls_hash;
    int cls_cap = 1024;
    int i;
    int j;

    if (g_method_count == 0 || !g_jvmti
            || (*g_jvmti)->GetLoadedClasses(g_jvmti, &class_count, &classes) != JVMTI_ERROR_NONE) {
        return;
    }
    (*env)->EnsureLocalCapacity(env, class_count);
    while (cls_cap < g_method_count * 2) {
        cls_cap *= 2;
    }
    /* class signature -> first method of that class */
    cls_hash = malloc(sizeof(int) * (size_t) cls_cap);
    for (i = 0; i < cls_cap; i++) {
        cls_hash[i] = -1;
    }
    for (i = 0; i < g_method_count; i++) {
        unsigned int k = hash_str(g_methods[i].cls) & (unsigned int) (cls_cap - 1);
        while (cls_hash[k] >= 0 && strcmp(g_methods[cls_hash[k]].cls, g_methods[i].cls) != 0) {
            k = (k + 1) & (unsigned int) (cls_cap - 1);
        }
        if (cls_hash[k] < 0) {
            cls_hash[k] = i;
        }
    }
    for (i = 0; i < class_count; i++) {
        char *sig = NULL;
        unsigned int k;
        jint method_count = 0;
        jmethodID *ids = NULL;

        if ((*g_jvmti)->GetClassSignature(g_jvmti, classes[i], &sig, NULL) != JVMTI_ERROR_NONE) {
            (*env)->DeleteLocalRef(env, classes[i]);
            continue;
        }
        k = hash_str(sig) & (unsigned int) (cls_cap - 1);
        while (cls_hash[k] >= 0 && strcmp(g_methods[cls_hash[k]].cls, sig) != 0) {
            k = (k + 1) & (unsigned int) (cls_cap - 1);
        }
        if (cls_hash[k] >= 0
                && (*g_jvmti)->GetClassMethods(g_jvmti, classes[i], &method_count, &ids) == JVMTI_ERROR_NONE) {
            for (j = 0; j < method_count; j++) {
                char *name = NULL;
                char *msig = NULL;
                char *key;
                char *p;
                int slot;

                if ((*g_jvmti)->GetMethodName(g_jvmti, ids[j], &name, &msig, NULL) != JVMTI_ERROR_NONE) {
                    continue;
                }
                /* the key as the profiler prints it: "pkg/Cls.name(sig)", ';' written as '|' */
                key = malloc(strlen(sig) + strlen(name) + strlen(msig) + 1);
                sprintf(key, "%.*s.%s%s", (int) strlen(sig) - 2, sig + 1, name, msig);
                for (p = key; *p; p++) {
                    if (*p == ';') {
                        *p = '|';
                    }
                }
                slot = hash_slot(key);
                if (g_method_hash[slot] >= 0 && g_methods[g_method_hash[slot]].id == NULL) {
                    method_t *mt = &g_methods[g_method_hash[slot]];
                    mt->id = ids[j];
                    snprintf(mt->idstr, sizeof(mt->idstr), "%lu", (unsigned long) (uintptr_t) ids[j]);
                }
                free(key);
                (*g_jvmti)->Deallocate(g_jvmti, (unsigned char *) name);
                (*g_jvmti)->Deallocate(g_jvmti, (unsigned char *) msig);
            }
            (*g_jvmti)->Deallocate(g_jvmti, (unsigned char *) ids);
        }
        (*g_jvmti)->Deallocate(g_jvmti, (unsigned char *) sig);
        (*env)->DeleteLocalRef(env, classes[i]);
    }
    (*g_jvmti)->Deallocate(g_jvmti, (unsigned char *) classes);
    free(cls_hash);
}

static char *read_file(const char *path) {
    FILE *f = fopen(path, "rb");
    char *buf = NULL;
    size_t len = 0;
    size_t cap = 0;
    size_t n;

    if (!f) {
        return NULL;
    }
    do {
        if (cap - len < 65536) {
            cap = cap ? cap * 2 : 1 << 20;
            buf = realloc(buf, cap + 1);
        }
        n = fread(buf + len, 1, cap - len, f);
        len += n;
    } while (n > 0);
    fclose(f);
    buf[len] = 0;
    return buf;
}

/* ------------------------------------------------------------------------------------------ */
/* sampling profiler */

static jint run_profiler(const char *fmt, const char *options) {
    size_t size = strlen(fmt) + (options ? strlen(options) : 0) + strlen(g_out) + 1;
    char *cmd = malloc(size);
    char *p;
    jint rc;

    snprintf(cmd, size, fmt, options ? options : "", g_out);
    /* the library takes a run length in seconds as timeout= */
    for (p = cmd; (p = strstr(p, ",duration=")) != NULL; ) {
        memcpy(p, ",timeout=", 9);
        memmove(p + 9, p + 10, strlen(p + 10) + 1);
    }
    rc = g_profiler(g_vm, cmd, NULL);
    free(cmd);
    return rc;
}

/* Removes the output file and its directory. Caller holds g_lock. */
static void drop_output(void) {
    if (g_dir[0]) {
        unlink(g_out);
        rmdir(g_dir);
        g_dir[0] = 0;
        g_out[0] = 0;
    }
}

static int has_option(const char *options, const char *option) {
    size_t len = strlen(option);
    const char *p = options;
    while ((p = strstr(p, option)) != NULL) {
        if ((p == options || p[-1] == ',') && (p[len] == ',' || p[len] == 0)) {
            return 1;
        }
        p += len;
    }
    return 0;
}

static const char *utf(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *chars) {
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
}

/* Stops a running profiler without keeping its output. Caller holds g_lock. */
static void discard_run(void) {
    if (g_started) {
        run_profiler("stop%s,file=%s,loglevel=warn", NULL);
        g_started = 0;
    }
    drop_output();
}

JNIEXPORT jint JNICALL
Java_com_huawei_thor_profiler_agent_ProfilerJvmTiAnalysis_start(JNIEnv *env, jobject self, jstring options,
        jint jdk_version, jint mode) {
    const char *opts;
    jint rc;

    (void) self;
    (void) jdk_version;
    (void) mode;
    pthread_mutex_lock(&g_lock);
    if (!g_profiler) {
        pthread_mutex_unlock(&g_lock);
        return RC_NOT_LOADED;
    }
    if (g_started) {
        pthread_mutex_unlock(&g_lock);
        return RC_ALREADY_STARTED;
    }
    strcpy(g_dir, "/tmp/agent-profile-XXXXXX");
    if (!mkdtemp(g_dir)) {
        g_dir[0] = 0;
        pthread_mutex_unlock(&g_lock);
        return RC_CMD_ERR;
    }
    snprintf(g_out, sizeof(g_out), "%s/collapsed.txt", g_dir);
    free_data();
    opts = utf(env, options);
    g_alloc_event = opts && has_option(opts, "event=alloc");
    /*
     * file/collapsed also serve the dump the profiler writes itself when a duration ends;
     * loglevel=warn keeps its start message off the target's stdout. Its start-up makes JNI
     * local refs in this thread: they get a frame of their own.
     */
    (*env)->PushLocalFrame(env, 4096);
    rc = run_profiler("%s,file=%s,collapsed,loglevel=warn", opts);
    (*env)->PopLocalFrame(env, NULL);
    release(env, options, opts);
    if (rc == RC_OK) {
        g_started = 1;
        /* a file from now on is a dump */
        unlink(g_out);
    } else {
        drop_output();
    }
    pthread_mutex_unlock(&g_lock);
    return rc;
}

JNIEXPORT void JNICALL
Java_com_huawei_thor_profiler_agent_ProfilerJvmTiAnalysis_interrupt(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    pthread_mutex_lock(&g_lock);
    if (g_profiler) {
        discard_run();
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL
Java_com_huawei_thor_profiler_agent_ProfilerJvmTiAnalysis_stop(JNIEnv *env, jobject self, jstring options) {
    const char *opts;
    struct stat st;
    jint rc;

    (void) self;
    pthread_mutex_lock(&g_lock);
    if (!g_profiler) {
        pthread_mutex_unlock(&g_lock);
        return RC_NOT_LOADED;
    }
    if (!g_started) {
        pthread_mutex_unlock(&g_lock);
        return RC_NOT_STOPPED;
    }
    opts = utf(env, options);
    rc = run_profiler("%s,file=%s,collapsed,loglevel=warn", opts);
    release(env, options, opts);
    g_started = 0;
    /* a run with a duration has already stopped and dumped into the file by itself */
    if (rc != RC_OK && stat(g_out, &st) == 0 && st.st_size > 0) {
        rc = RC_OK;
    }
    free_data();
    if (rc == RC_OK && (g_text = read_file(g_out)) != NULL) {
        char *sig_text;

        unlink(g_out);
        run_profiler("collapsed,ann,sig%s,file=%s,loglevel=warn", NULL);
        sig_text = read_file(g_out);
        parse_collapsed(g_text, sig_text);
        free(sig_text);
        resolve_methods(env);
    }
    drop_output();
    pthread_mutex_unlock(&g_lock);
    return rc;
}

typedef struct {
    jclass cls;
    jmethodID new_builder;
} message_t;

static int find_message(JNIEnv *env, const char *message, message_t *out) {
    char name[128];
    char sig[160];

    snprintf(name, sizeof(name), MSG_PKG "%s", message);
    snprintf(sig, sizeof(sig), "()L" MSG_PKG "%s$Builder;", message);
    out->cls = (*env)->FindClass(env, name);
    out->new_builder = out->cls ? (*env)->GetStaticMethodID(env, out->cls, "newBuilder", sig) : NULL;
    return out->new_builder != NULL;
}

/* Drops the builder a setter returns; false when the call threw. */
static int call_ok(JNIEnv *env, jobject result) {
    if (result) {
        (*env)->DeleteLocalRef(env, result);
    }
    return !(*env)->ExceptionCheck(env);
}

static jobject new_builder(JNIEnv *env, const message_t *message) {
    jobject builder = (*env)->CallStaticObjectMethod(env, message->cls, message->new_builder);
    return (*env)->ExceptionCheck(env) ? NULL : builder;
}

static jobject hotspot_builder(JNIEnv *env, jint status) {
    message_t hotspot;
    jobject builder;
    jmethodID set_status;

    if (!find_message(env, "Hotspot", &hotspot) || !(builder = new_builder(env, &hotspot))) {
        return NULL;
    }
    set_status = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, builder), "setStatus",
            "(I)L" MSG_PKG "Hotspot$Builder;");
    if (!set_status) {
        return NULL;
    }
    return call_ok(env, (*env)->CallObjectMethod(env, builder, set_status, status)) ? builder : NULL;
}

/*
 * The frame name as the Java side reads it: every name ends in a 4-character tag that it strips
 * and types the frame by: _[j] Java, _[i] inlined, _[k] kernel, _[n] any other frame (native,
 * C++, allocated type, lock class). The profiler's _[0] (interpreted) and _[1] (C1) become _[j].
 */
static jstring tagged_name(JNIEnv *env, const frame_t *f) {
    size_t len = strlen(f->name);
    char tag = 'n';
    char *buf;
    jstring s;

    if (len >= 4 && f->name[len - 4] == '_' && f->name[len - 3] == '[' && f->name[len - 1] == ']') {
        char c = f->name[len - 2];

        len -= 4;
        if (f->bci != BCI_ALLOC && f->bci != BCI_ALLOC_OUTSIDE_TLAB) {
            tag = (c == '0' || c == '1') ? 'j' : (c == 'j' || c == 'i' || c == 'k') ? c : 'n';
        }
    }
    buf = malloc(len + 5);
    if (!buf) {
        return NULL;
    }
    memcpy(buf, f->name, len);
    snprintf(buf + len, 5, "_[%c]", tag);
    s = (*env)->NewStringUTF(env, buf);
    free(buf);
    return s;
}

static int add_frame_to(JNIEnv *env, jobject trace, const message_t *frame_msg, jmethodID add_frame,
        jmethodID set_id, jmethodID set_name, jmethodID set_bci, const frame_t *f) {
    const char *id = f->name;
    jobject frame;
    jstring s;

    if (f->method >= 0) {
        method_t *m = &g_methods[f->method];
        id = m->id ? m->idstr : m->key;
    }
    frame = new_builder(env, frame_msg);
    return frame && !(*env)->ExceptionCheck(env)
            && (s = (*env)->NewStringUTF(env, id)) != NULL
            && call_ok(env, (*env)->CallObjectMethod(env, frame, set_id, s))
            && (s = tagged_name(env, f)) != NULL
            && call_ok(env, (*env)->CallObjectMethod(env, frame, set_name, s))
            && call_ok(env, (*env)->CallObjectMethod(env, frame, set_bci, f->bci))
            && call_ok(env, (*env)->CallObjectMethod(env, trace, add_frame, frame));
}

JNIEXPORT jobject JNICALL
Java_com_huawei_thor_profiler_agent_ProfilerJvmTiAnalysis_getMethodData(JNIEnv *env, jobject self, jint status) {
    jobject hotspot;
    jclass trace_builder, frame_builder;
    message_t trace_msg, frame_msg;
    jmethodID add_trace, set_samples, add_frame, set_id, set_name, set_bci;
    int ok = 1;
    int i;
    int j;

    (void) self;
    hotspot = hotspot_builder(env, status);
    if (!hotspot || !find_message(env, "CallTrace", &trace_msg) || !find_message(env, "Frame", &frame_msg)
            || !(trace_builder = (*env)->FindClass(env, MSG_PKG "CallTrace$Builder"))
            || !(frame_builder = (*env)->FindClass(env, MSG_PKG "Frame$Builder"))) {
        return NULL;
    }
    add_trace = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, hotspot), "addCallTrace",
            "(L" MSG_PKG "CallTrace$Builder;)L" MSG_PKG "Hotspot$Builder;");
    set_samples = (*env)->GetMethodID(env, trace_builder, "setSamples", "(J)L" MSG_PKG "CallTrace$Builder;");
    add_frame = (*env)->GetMethodID(env, trace_builder, "addFrames",
            "(L" MSG_PKG "Frame$Builder;)L" MSG_PKG "CallTrace$Builder;");
    set_id = (*env)->GetMethodID(env, frame_builder, "setMethodId", "(Ljava/lang/String;)L" MSG_PKG "Frame$Builder;");
    set_name = (*env)->GetMethodID(env, frame_builder, "setMethodName",
            "(Ljava/lang/String;)L" MSG_PKG "Frame$Builder;");
    set_bci = (*env)->GetMethodID(env, frame_builder, "setBci", "(I)L" MSG_PKG "Frame$Builder;");
    if (!add_trace || !set_samples || !add_frame || !set_id || !set_name || !set_bci) {
        return NULL;
    }

    pthread_mutex_lock(&g_lock);
    for (i = 0; ok && i < g_trace_count; i++) {
        trace_t *t = &g_traces[i];
        jobject trace;

        if ((*env)->PushLocalFrame(env, 16) != 0) {
            ok = 0;
            break;
        }
        trace = new_builder(env, &trace_msg);
        ok = trace && call_ok(env, (*env)->CallObjectMethod(env, trace, set_samples, t->samples));
        for (j = 0; ok && j < t->count; j++) {
            if ((*env)->PushLocalFrame(env, 16) != 0) {
                ok = 0;
                break;
            }
            ok = add_frame_to(env, trace, &frame_msg, add_frame, set_id, set_name, set_bci, &t->frames[j]);
            (*env)->PopLocalFrame(env, NULL);
        }
        ok = ok && call_ok(env, (*env)->CallObjectMethod(env, hotspot, add_trace, trace));
        (*env)->PopLocalFrame(env, NULL);
    }
    pthread_mutex_unlock(&g_lock);
    return ok ? hotspot : NULL;
}

JNIEXPORT jobject JNICALL
Java_com_huawei_thor_profiler_agent_ProfilerJvmTiAnalysis_getCompileData(JNIEnv *env, jobject self, jint status,
        jboolean include_kernel, jint send_count) {
    (void) self;
    (void) include_kernel;
    (void) send_count;
    /* no JIT disassembly here: an empty batch, which also ends the sender's loop */
    return hotspot_builder(env, status);
}

JNIEXPORT jobject JNICALL
Java_com_huawei_thor_profiler_agent_ProfilerJvmTiAnalysis_getInterpreterCode(JNIEnv *env, jobject self) {
    (void) self;
    /* no interpreter code dump here: an empty batch */
    return hotspot_builder(env, STATUS_END);
}

JNIEXPORT jobject JNICALL
Java_com_huawei_thor_profiler_agent_ProfilerJvmTiAnalysis_getClassAndMethodList(JNIEnv *env, jobject self) {
    jclass list_cls = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID init;
    jmethodID add;
    jobject list;
    int i;

    (void) self;
    if (!list_cls) {
        return NULL;
    }
    init = (*env)->GetMethodID(env, list_cls, "<init>", "()V");
    add = (*env)->GetMethodID(env, list_cls, "add", "(Ljava/lang/Object;)Z");
    list = (*env)->NewObject(env, list_cls, init);
    if (!list) {
        return NULL;
    }
    pthread_mutex_lock(&g_lock);
    for (i = 0; i < g_method_count && !(*env)->ExceptionCheck(env); i++) {
        method_t *m = &g_methods[i];
        size_t size;
        char *item;
        jstring s;

        if (!m->id) {
            continue;
        }
        size = strlen(m->cls) + strlen(m->name) + strlen(m->sig) + strlen(m->idstr) + 4;
        item = malloc(size);
        snprintf(item, size, "%s|%s|%s|%s", m->cls, m->name, m->sig, m->idstr);
        s = (*env)->NewStringUTF(env, item);
        free(item);
        if (s) {
            (*env)->CallBooleanMethod(env, list, add, s);
            (*env)->DeleteLocalRef(env, s);
        }
        if ((*env)->ExceptionCheck(env)) {
            list = NULL;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return list;
}

JNIEXPORT void JNICALL
Java_com_huawei_thor_profiler_agent_ProfilerJvmTiAnalysis_clear(JNIEnv *env, jobject self, jstring options) {
    (void) env;
    (void) self;
    (void) options;
    pthread_mutex_lock(&g_lock);
    if (g_profiler) {
        discard_run();
    }
    free_data();
    pthread_mutex_unlock(&g_lock);
}

/* ------------------------------------------------------------------------------------------ */
/* class bytes and class load listening */

static void JNICALL on_class_file_load(jvmtiEnv *jvmti, JNIEnv *env, jclass class_being_redefined,
        jobject loader, const char *name, jobject protection_domain, jint len, const unsigned char *data,
        jint *new_len, unsigned char **new_data) {
    (void) jvmti;
    (void) loader;
    (void) name;
    (void) protection_domain;
    (void) new_len;
    (void) new_data;
    if (!g_capturing || !class_being_redefined || !pthread_equal(pthread_self(), g_capture_thread)
            || !(*env)->IsSameObject(env, class_being_redefined, g_capture_class)) {
        return;
    }
    free(g_captured);
    g_captured = malloc(len > 0 ? (size_t) len : 1);
    memcpy(g_captured, data, (size_t) len);
    g_captured_len = len;
}

static void JNICALL on_class_prepare(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jclass klass) {
    (void) jvmti;
    (void) thread;
    /* classes loaded by the hook itself are not reported again */
    if (!g_listening || t_in_hook) {
        return;
    }
    t_in_hook = 1;
    (*env)->CallStaticVoidMethod(env, g_hook_class, g_hook_method, klass);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    t_in_hook = 0;
}

JNIEXPORT jbyteArray JNICALL
Java_com_huawei_thor_profiler_util_MethodInvokeUtil_getClassBytesFromMemory(JNIEnv *env, jclass self, jclass clz) {
    jbyteArray result = NULL;
    jvmtiError err;

    (void) self;
    if (!g_jvmti || !g_can_retransform || !clz) {
        return NULL;
    }
    pthread_mutex_lock(&g_bytes_lock);
    g_capture_class = clz;
    g_capture_thread = pthread_self();
    g_captured = NULL;
    g_captured_len = 0;
    g_capturing = 1;
    (*g_jvmti)->SetEventNotificationMode(g_jvmti, JVMTI_ENABLE, JVMTI_EVENT_CLASS_FILE_LOAD_HOOK, NULL);
    err = (*g_jvmti)->RetransformClasses(g_jvmti, 1, &clz);
    (*g_jvmti)->SetEventNotificationMode(g_jvmti, JVMTI_DISABLE, JVMTI_EVENT_CLASS_FILE_LOAD_HOOK, NULL);
    g_capturing = 0;
    g_capture_class = NULL;
    if (err == JVMTI_ERROR_NONE && g_captured) {
        result = (*env)->NewByteArray(env, g_captured_len);
        if (result) {
            (*env)->SetByteArrayRegion(env, result, 0, g_captured_len, (const jbyte *) g_captured);
        }
    }
    free(g_captured);
    g_captured = NULL;
    pthread_mutex_unlock(&g_bytes_lock);
    return result;
}

JNIEXPORT void JNICALL
Java_com_huawei_thor_profiler_util_MethodInvokeUtil_startListeningClassLoad(JNIEnv *env, jclass self) {
    if (!g_jvmti) {
        return;
    }
    /* a new attach of the Java agent brings a new copy of the class */
    if (!g_hook_class || !(*env)->IsSameObject(env, g_hook_class, self)) {
        jmethodID hook = (*env)->GetStaticMethodID(env, self, "loadingClassHook", "(Ljava/lang/Class;)V");
        jclass old = g_hook_class;

        if (!hook) {
            return;
        }
        g_listening = 0;
        g_hook_method = hook;
        g_hook_class = (*env)->NewGlobalRef(env, self);
        if (old) {
            (*env)->DeleteGlobalRef(env, old);
        }
    }
    g_listening = 1;
    (*g_jvmti)->SetEventNotificationMode(g_jvmti, JVMTI_ENABLE, JVMTI_EVENT_CLASS_PREPARE, NULL);
}

JNIEXPORT void JNICALL
Java_com_huawei_thor_profiler_util_MethodInvokeUtil_stopListeningClassLoad(JNIEnv *env, jclass self) {
    (void) env;
    (void) self;
    if (!g_jvmti) {
        return;
    }
    g_listening = 0;
    (*g_jvmti)->SetEventNotificationMode(g_jvmti, JVMTI_DISABLE, JVMTI_EVENT_CLASS_PREPARE, NULL);
}

JNIEXPORT void JNICALL
Java_com_huawei_thor_profiler_util_MethodInvokeUtil_reTransformClasses(JNIEnv *env, jclass self,
        jobjectArray classes, jint len) {
    jclass *array;
    jint i;

    (void) self;
    if (!g_jvmti || !g_can_retransform || !classes || len <= 0) {
        return;
    }
    if (len > (*env)->GetArrayLength(env, classes)) {
        len = (*env)->GetArrayLength(env, classes);
    }
    array = malloc(sizeof(jclass) * (size_t) len);
    for (i = 0; i < len; i++) {
        array[i] = (jclass) (*env)->GetObjectArrayElement(env, classes, i);
    }
    (*g_jvmti)->RetransformClasses(g_jvmti, len, array);
    for (i = 0; i < len; i++) {
        (*env)->DeleteLocalRef(env, array[i]);
    }
    free(array);
}

/* ------------------------------------------------------------------------------------------ */
/* agent entry */

/* options: path of the sampling profiler library */
JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM *vm, char *options, void *reserved) {
    (void) reserved;
    pthread_mutex_lock(&g_lock);
    g_vm = vm;
    if (!g_jvmti && (*vm)->GetEnv(vm, (void **) &g_jvmti, JVMTI_VERSION_1_2) == JNI_OK) {
        jvmtiCapabilities caps;
        jvmtiEventCallbacks callbacks;

        memset(&caps, 0, sizeof(caps));
        caps.can_retransform_classes = 1;
        g_can_retransform = (*g_jvmti)->AddCapabilities(g_jvmti, &caps) == JVMTI_ERROR_NONE;
        memset(&callbacks, 0, sizeof(callbacks));
        callbacks.ClassFileLoadHook = on_class_file_load;
        callbacks.ClassPrepare = on_class_prepare;
        (*g_jvmti)->SetEventCallbacks(g_jvmti, &callbacks, (jint) sizeof(callbacks));
    }
    if (!g_profiler && options && *options) {
        void *lib = dlopen(options, RTLD_NOW | RTLD_LOCAL);
        if (lib) {
            g_profiler = (profiler_attach_fn) dlsym(lib, "Agent_OnAttach");
        }
        if (!g_profiler) {
            fprintf(stderr, "agent: cannot load profiler library %s: %s\n", options, dlerror());
        }
    }
    pthread_mutex_unlock(&g_lock);
    return JNI_OK;
}
