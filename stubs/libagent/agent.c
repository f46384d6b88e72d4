/*
 * Stand-in for the native agent library the project's Java agent loads next to it
 * (lib/libagent.so, loaded with the sampling profiler library's path as its option).
 *
 * It implements only the natives the Java side declares:
 *  - ProfilerJvmTiAnalysis: call-trace sampling is driven through the sampling profiler library
 *    named by the agent option (its agent entry point takes the option string and returns 0,
 *    100 for a bad argument or 200 for a failed command); its collapsed-stack output is read
 *    back into Hotspot/CallTrace/Frame builders.
 *    With disassembly on, JVMTI CompiledMethodLoad events (GenerateEvents for code compiled
 *    before the start) hand over each compiled version's machine code and address-to-bytecode
 *    map; a process CPU-time timer of its own, on a realtime signal, records the interrupted
 *    program counters, which are matched to those code ranges. getCompileData answers the
 *    compiled versions of the sampled methods, decoded with the host's objdump, and the kernel
 *    frames of the samples (address from /proc/kallsyms, code from /proc/kcore when readable);
 *    getMethodData puts the per-instruction counts on the heaviest trace whose leaf is that method.
 *    getInterpreterCode walks the template interpreter's codelets through the serviceability
 *    tables libjvm.so exports (gHotSpotVMStructs/gHotSpotVMTypes) and decodes each bytecode's.
 *    It can't give every instruction a bytecode index (JVMTI maps only the points where HotSpot
 *    keeps debug information: calls, safepoint polls), nor kernel code where /proc/kcore is
 *    missing or unreadable (the origins then carry the address only).
 *  - MethodInvokeUtil: class bytes through JVMTI RetransformClasses with a ClassFileLoadHook,
 *    ClassPrepare listening that calls MethodInvokeUtil.loadingClassHook, and RetransformClasses.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <jvmti.h>
#include <jvmticmlr.h>
#include <dlfcn.h>
#include <elf.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <ucontext.h>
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
/* compiled code, sampled program counters and their decoding */

#define PC_RING (1 << 17)
#define JAVA_CODES 202          /* Bytecodes::number_of_java_codes */
#define BATCH_INSNS 20000       /* instructions per compile batch: the agent logs each message as text */
#if defined(__aarch64__)
#define OBJDUMP_MACHINE "aarch64"
#define OBJDUMP_COMMENT "//"
#define CODE_ENTRY_ALIGNMENT 64
#else
#define OBJDUMP_MACHINE "i386:x86-64"
#define OBJDUMP_COMMENT "#"
#define CODE_ENTRY_ALIGNMENT 32
#endif

typedef struct {
    jmethodID id;
    uintptr_t start;
    jint size;
    unsigned char *code;        /* copy taken when the code was loaded */
    jlong *map;                 /* address, bytecode index pairs sorted by address */
    int map_len;
    int unloaded;
    int sent;
    jint *hits;                 /* samples per code offset, or NULL */
    jlong hit_total;
    /* debug information points (JVMTI inline records): pcs[i] has the frames from pc_frames[i] to pc_frames[i + 1] */
    int pc_count;
    jlong *pcs;
    int *pc_frames;
    jmethodID *frame_methods;   /* innermost first */
    jint *frame_bcis;
} code_t;

typedef struct {
    jlong address;
    char *mnemonic;             /* owns the operand and comment strings after it */
    char *operands;
    char *comment;
} insn_t;

static pthread_mutex_t g_code_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_can_code_events;
static volatile int g_recording;
static code_t *g_codes;
static int g_code_count;
static int g_code_cap;
static int *g_code_order;       /* live codes by start address */
static int g_order_count;
static int g_order_dirty;

/* program counters the timer signal recorded, not yet counted */
static uintptr_t g_pcs[PC_RING];
static unsigned long g_pc_head;
static unsigned long g_pc_tail;
static int g_pc_signal;
static timer_t g_timer;
static int g_timer_on;

static int cmp_pair(const void *a, const void *b) {
    jlong x = ((const jlong *) a)[0];
    jlong y = ((const jlong *) b)[0];
    return x < y ? -1 : x > y;
}

/* Keeps the inline record of compile_info: the method and bytecode index of each frame at each debug information point. */
static void copy_scopes(code_t *c, const void *compile_info) {
    const jvmtiCompiledMethodLoadRecordHeader *h;

    for (h = compile_info; h; h = h->next) {
        const jvmtiCompiledMethodLoadInlineRecord *r = (const void *) h;
        int frames = 0;
        int n = 0;
        int i;
        int j;

        if (h->kind != JVMTI_CMLR_INLINE_INFO) {
            continue;
        }
        for (i = 0; i < r->numpcs; i++) {
            frames += r->pcinfo[i].numstackframes;
        }
        c->pcs = malloc(sizeof(jlong) * (size_t) (r->numpcs + 1));
        c->pc_frames = malloc(sizeof(int) * (size_t) (r->numpcs + 1));
        c->frame_methods = malloc(sizeof(jmethodID) * (size_t) (frames + 1));
        c->frame_bcis = malloc(sizeof(jint) * (size_t) (frames + 1));
        if (!c->pcs || !c->pc_frames || !c->frame_methods || !c->frame_bcis) {
            return;
        }
        for (i = 0; i < r->numpcs; i++) {
            c->pcs[i] = (jlong) (uintptr_t) r->pcinfo[i].pc;
            c->pc_frames[i] = n;
            for (j = 0; j < r->pcinfo[i].numstackframes; j++, n++) {
                c->frame_methods[n] = r->pcinfo[i].methods[j];
                c->frame_bcis[n] = r->pcinfo[i].bcis[j];
            }
        }
        c->pc_frames[r->numpcs] = n;
        c->pc_count = r->numpcs;
        return;
    }
}

/* Whether method is one of the code's frames somewhere (inlined into it, or its own). */
static int code_inlines(const code_t *c, jmethodID method) {
    int i;
    for (i = 0; c->pc_count > 0 && i < c->pc_frames[c->pc_count]; i++) {
        if (c->frame_methods[i] == method) {
            return 1;
        }
    }
    return 0;
}

/* The bytecode index of method at address, from the last debug information point at or before it; -1 when method isn't one of its frames. */
static jint scope_bci(const code_t *c, jmethodID method, jlong address) {
    int best = -1;
    int i;

    for (i = 0; i < c->pc_count; i++) {
        if (c->pcs[i] <= address && (best < 0 || c->pcs[i] >= c->pcs[best])) {
            best = i;
        }
    }
    for (i = best < 0 ? 0 : c->pc_frames[best]; best >= 0 && i < c->pc_frames[best + 1]; i++) {
        if (c->frame_methods[i] == method) {
            return c->frame_bcis[i];
        }
    }
    return -1;
}

static void JNICALL on_compiled_load(jvmtiEnv *jvmti, jmethodID method, jint size, const void *addr,
        jint map_length, const jvmtiAddrLocationMap *map, const void *compile_info) {
    code_t *c;
    int n = 0;
    int i;

    (void) jvmti;
    if (!g_recording || size <= 0) {
        return;
    }
    pthread_mutex_lock(&g_code_lock);
    if (g_code_count == g_code_cap) {
        code_t *grown = realloc(g_codes, sizeof(code_t) * (size_t) (g_code_cap ? g_code_cap * 2 : 1024));
        if (!grown) {
            pthread_mutex_unlock(&g_code_lock);
            return;
        }
        g_codes = grown;
        g_code_cap = g_code_cap ? g_code_cap * 2 : 1024;
    }
    c = &g_codes[g_code_count];
    memset(c, 0, sizeof(*c));
    c->code = malloc((size_t) size);
    c->map = malloc(sizeof(jlong) * 2 * (size_t) (map_length > 0 ? map_length : 1));
    if (c->code && c->map) {
        memcpy(c->code, addr, (size_t) size);
        for (i = 0; map && i < map_length; i++) {
            if (map[i].location >= 0) {
                c->map[2 * n] = (jlong) (uintptr_t) map[i].start_address;
                c->map[2 * n + 1] = map[i].location;
                n++;
            }
        }
        qsort(c->map, (size_t) n, 2 * sizeof(jlong), cmp_pair);
        c->map_len = n;
        copy_scopes(c, compile_info);
        c->id = method;
        c->start = (uintptr_t) addr;
        c->size = size;
        g_code_count++;
        g_order_dirty = 1;
    } else {
        free(c->code);
        free(c->map);
    }
    pthread_mutex_unlock(&g_code_lock);
}

static void JNICALL on_compiled_unload(jvmtiEnv *jvmti, jmethodID method, const void *addr) {
    int i;

    (void) jvmti;
    (void) method;
    pthread_mutex_lock(&g_code_lock);
    for (i = g_code_count - 1; i >= 0; i--) {
        if (g_codes[i].start == (uintptr_t) addr && !g_codes[i].unloaded) {
            g_codes[i].unloaded = 1;
            g_order_dirty = 1;
            break;
        }
    }
    pthread_mutex_unlock(&g_code_lock);
}

/* Caller holds g_code_lock. */
static void free_codes(void) {
    int i;
    for (i = 0; i < g_code_count; i++) {
        free(g_codes[i].code);
        free(g_codes[i].map);
        free(g_codes[i].hits);
        free(g_codes[i].pcs);
        free(g_codes[i].pc_frames);
        free(g_codes[i].frame_methods);
        free(g_codes[i].frame_bcis);
    }
    free(g_codes);
    free(g_code_order);
    g_codes = NULL;
    g_code_order = NULL;
    g_code_count = 0;
    g_code_cap = 0;
    g_order_count = 0;
    g_order_dirty = 0;
}

/* Only the interrupted program counter is kept: the handler must stay async-signal-safe. */
static void on_pc_signal(int sig, siginfo_t *info, void *context) {
    ucontext_t *uc = (ucontext_t *) context;
    uintptr_t pc = 0;

    (void) sig;
    (void) info;
#if defined(__x86_64__)
    pc = (uintptr_t) uc->uc_mcontext.gregs[REG_RIP];
#elif defined(__aarch64__)
    pc = (uintptr_t) uc->uc_mcontext.pc;
#else
    (void) uc;
#endif
    if (pc) {
        unsigned long i = __atomic_fetch_add(&g_pc_head, 1, __ATOMIC_RELAXED);
        __atomic_store_n(&g_pcs[i & (PC_RING - 1)], pc, __ATOMIC_RELEASE);
    }
}

/*
 * A realtime signal nobody handles yet, now with the program counter handler: the sampling
 * profiler keeps SIGPROF/SIGVTALRM and HotSpot its own signals. 0 when none is free.
 */
static int pc_signal(void) {
    int sig;

    for (sig = SIGRTMIN + 4; !g_pc_signal && sig <= SIGRTMAX - 4; sig++) {
        struct sigaction old;
        struct sigaction sa;

        if (sigaction(sig, NULL, &old) != 0 || (old.sa_flags & SA_SIGINFO) || old.sa_handler != SIG_DFL) {
            continue;
        }
        memset(&sa, 0, sizeof(sa));
        sa.sa_sigaction = on_pc_signal;
        sa.sa_flags = SA_RESTART | SA_SIGINFO;
        sigemptyset(&sa.sa_mask);
        if (sigaction(sig, &sa, NULL) == 0) {
            g_pc_signal = sig;
        }
    }
    return g_pc_signal;
}

/* Samples the program counter of the thread using the CPU, every interval_ns of process CPU time. */
static void start_pc_timer(jlong interval_ns) {
    struct sigevent sev;
    struct itimerspec its;

    if (g_timer_on || !pc_signal()) {
        return;
    }
    memset(&sev, 0, sizeof(sev));
    sev.sigev_notify = SIGEV_SIGNAL;
    sev.sigev_signo = g_pc_signal;
    if (timer_create(CLOCK_PROCESS_CPUTIME_ID, &sev, &g_timer) != 0) {
        return;
    }
    its.it_interval.tv_sec = (time_t) (interval_ns / 1000000000);
    its.it_interval.tv_nsec = (long) (interval_ns % 1000000000);
    its.it_value = its.it_interval;
    if (timer_settime(g_timer, 0, &its, NULL) != 0) {
        timer_delete(g_timer);
        return;
    }
    g_timer_on = 1;
}

static void stop_pc_timer(void) {
    if (g_timer_on) {
        timer_delete(g_timer);
        g_timer_on = 0;
    }
}

static int cmp_code_start(const void *a, const void *b) {
    uintptr_t x = g_codes[*(const int *) a].start;
    uintptr_t y = g_codes[*(const int *) b].start;
    return x < y ? -1 : x > y;
}

/* The live compiled code holding pc, or NULL. Caller holds g_code_lock. */
static code_t *code_at(uintptr_t pc) {
    int lo = 0;
    int hi;

    if (g_order_dirty) {
        int i;
        int *order = realloc(g_code_order, sizeof(int) * (size_t) (g_code_count + 1));
        if (!order) {
            return NULL;
        }
        g_code_order = order;
        g_order_count = 0;
        for (i = 0; i < g_code_count; i++) {
            if (!g_codes[i].unloaded) {
                g_code_order[g_order_count++] = i;
            }
        }
        qsort(g_code_order, (size_t) g_order_count, sizeof(int), cmp_code_start);
        g_order_dirty = 0;
    }
    hi = g_order_count;
    while (lo < hi) {
        int mid = (lo + hi) / 2;
        if (g_codes[g_code_order[mid]].start <= pc) {
            lo = mid + 1;
        } else {
            hi = mid;
        }
    }
    if (lo > 0) {
        code_t *c = &g_codes[g_code_order[lo - 1]];
        if (pc < c->start + (uintptr_t) c->size) {
            return c;
        }
    }
    return NULL;
}

/* Counts the program counters recorded since the last call into their compiled code. Caller holds g_code_lock. */
static void drain_pcs(void) {
    unsigned long head = __atomic_load_n(&g_pc_head, __ATOMIC_ACQUIRE);

    if (head - g_pc_tail > PC_RING) {
        g_pc_tail = head - PC_RING;
    }
    while (g_pc_tail != head) {
        uintptr_t pc = __atomic_exchange_n(&g_pcs[g_pc_tail & (PC_RING - 1)], 0, __ATOMIC_ACQUIRE);
        code_t *c;

        if (!pc) {
            break;      /* still being written: the next call takes it */
        }
        g_pc_tail++;
        if ((c = code_at(pc)) != NULL) {
            if (!c->hits) {
                c->hits = calloc((size_t) c->size, sizeof(jint));
            }
            if (c->hits) {
                c->hits[pc - c->start]++;
                c->hit_total++;
            }
        }
    }
}

/* Drops the recorded program counters. Caller holds g_code_lock. */
static void reset_pcs(void) {
    unsigned long i;
    g_pc_tail = __atomic_load_n(&g_pc_head, __ATOMIC_ACQUIRE);
    for (i = 0; i < PC_RING; i++) {
        __atomic_store_n(&g_pcs[i], 0, __ATOMIC_RELAXED);
    }
}

static void free_insns(insn_t *insns, int count) {
    int i;
    for (i = 0; i < count; i++) {
        free(insns[i].mnemonic);
    }
    free(insns);
}

/*
 * Decodes len bytes of code loaded at vma with the host's objdump, invoked as the guardian's
 * Disassembler does; NULL when it cannot be run.
 */
static insn_t *disassemble(const void *code, size_t len, uintptr_t vma, int *count) {
    char path[] = "/tmp/agent-code-XXXXXX";
    char cmd[256];
    char line[1024];
    insn_t *insns = NULL;
    int cap = 0;
    int fd = mkstemp(path);
    FILE *out;

    *count = 0;
    if (fd < 0) {
        return NULL;
    }
    if (write(fd, code, len) != (ssize_t) len) {
        close(fd);
        unlink(path);
        return NULL;
    }
    close(fd);
    snprintf(cmd, sizeof(cmd), "LC_ALL=C objdump -D -b binary -m %s --adjust-vma=0x%lx %s 2>/dev/null",
            OBJDUMP_MACHINE, (unsigned long) vma, path);
    out = popen(cmd, "r");
    /* "  address:\tcode bytes\tmnemonic operands  # comment" */
    while (out && fgets(line, sizeof(line), out)) {
        char *p = line;
        char *end;
        char *mnemonic;
        char *ops;
        char *comment;
        char *o;
        unsigned long long address;
        insn_t *in;

        line[strcspn(line, "\n")] = 0;
        while (*p == ' ') {
            p++;
        }
        address = strtoull(p, &end, 16);
        if (end == p || end[0] != ':' || end[1] != '\t' || (mnemonic = strchr(end + 2, '\t')) == NULL) {
            continue;
        }
        mnemonic++;
        ops = mnemonic + strcspn(mnemonic, " \t");
        if (ops == mnemonic) {
            continue;
        }
        if (*ops) {
            *ops++ = 0;
        }
        ops += strspn(ops, " \t");
        comment = strstr(ops, OBJDUMP_COMMENT);
        if (comment) {
            *comment = 0;
            comment += strlen(OBJDUMP_COMMENT);
            comment += strspn(comment, " \t");
        } else {
            comment = ops + strlen(ops);
        }
        for (o = ops + strlen(ops); o > ops && (o[-1] == ' ' || o[-1] == '\t'); o--) {
            o[-1] = 0;
        }
        if (*count == cap) {
            insn_t *grown = realloc(insns, sizeof(insn_t) * (size_t) (cap ? cap * 2 : 256));
            if (!grown) {
                break;
            }
            insns = grown;
            cap = cap ? cap * 2 : 256;
        }
        in = &insns[*count];
        in->address = (jlong) address;
        in->mnemonic = malloc(strlen(mnemonic) + strlen(ops) + strlen(comment) + 3);
        if (!in->mnemonic) {
            break;
        }
        in->operands = in->mnemonic + strlen(mnemonic) + 1;
        in->comment = in->operands + strlen(ops) + 1;
        strcpy(in->mnemonic, mnemonic);
        strcpy(in->operands, ops);
        strcpy(in->comment, comment);
        (*count)++;
    }
    if (!out || pclose(out) != 0) {
        free_insns(insns, *count);
        insns = NULL;
        *count = 0;
    }
    unlink(path);
    return insns;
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

/*
 * Records compiled code from now on, with GenerateEvents for what is compiled already, and
 * samples program counters. Caller holds g_lock.
 */
static void start_code_recording(jlong interval_ns) {
    if (!g_jvmti || !g_can_code_events) {
        return;
    }
    pthread_mutex_lock(&g_code_lock);
    free_codes();
    reset_pcs();
    pthread_mutex_unlock(&g_code_lock);
    g_recording = 1;
    (*g_jvmti)->SetEventNotificationMode(g_jvmti, JVMTI_ENABLE, JVMTI_EVENT_COMPILED_METHOD_LOAD, NULL);
    (*g_jvmti)->SetEventNotificationMode(g_jvmti, JVMTI_ENABLE, JVMTI_EVENT_COMPILED_METHOD_UNLOAD, NULL);
    (*g_jvmti)->GenerateEvents(g_jvmti, JVMTI_EVENT_COMPILED_METHOD_LOAD);
    start_pc_timer(interval_ns > 0 ? interval_ns : 10000000);
}

/* Stops the program counter sampling and counts what it recorded. Caller holds g_lock. */
static void stop_code_recording(void) {
    stop_pc_timer();
    if (g_recording) {
        g_recording = 0;
        (*g_jvmti)->SetEventNotificationMode(g_jvmti, JVMTI_DISABLE, JVMTI_EVENT_COMPILED_METHOD_LOAD, NULL);
        (*g_jvmti)->SetEventNotificationMode(g_jvmti, JVMTI_DISABLE, JVMTI_EVENT_COMPILED_METHOD_UNLOAD, NULL);
    }
    pthread_mutex_lock(&g_code_lock);
    drain_pcs();
    pthread_mutex_unlock(&g_code_lock);
}

/* Stops a running profiler without keeping its output. Caller holds g_lock. */
static void discard_run(void) {
    stop_code_recording();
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
    const char *interval;
    jlong interval_ns = 0;
    jint rc;

    (void) self;
    (void) jdk_version;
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
    if (opts && (interval = strstr(opts, ",interval=")) != NULL) {
        interval_ns = strtoll(interval + 10, NULL, 10);
    }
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
        if (mode != 0) {
            start_code_recording(interval_ns);
        }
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
    stop_code_recording();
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

static jmethodID builder_method(JNIEnv *env, const char *message, const char *name, const char *args) {
    char cls[128];
    char sig[256];
    jclass c;
    jmethodID id;

    snprintf(cls, sizeof(cls), MSG_PKG "%s$Builder", message);
    snprintf(sig, sizeof(sig), "(%s)L" MSG_PKG "%s$Builder;", args, message);
    if (!(c = (*env)->FindClass(env, cls))) {
        return NULL;
    }
    id = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return id;
}

typedef struct {
    message_t msg;
    jmethodID set_address;
    jmethodID set_mnemonic;
    jmethodID set_op;
    jmethodID add_comment;
} insn_api_t;

static int insn_api(JNIEnv *env, insn_api_t *api) {
    return find_message(env, "InstructionInfo", &api->msg)
            && (api->set_address = builder_method(env, "InstructionInfo", "setAddress", "J")) != NULL
            && (api->set_mnemonic = builder_method(env, "InstructionInfo", "setMnemonic", "Ljava/lang/String;")) != NULL
            && (api->set_op = builder_method(env, "InstructionInfo", "setOpStr", "Ljava/lang/String;")) != NULL
            && (api->add_comment = builder_method(env, "InstructionInfo", "addComments", "Ljava/lang/String;")) != NULL;
}

static int call_str(JNIEnv *env, jobject builder, jmethodID method, const char *value) {
    jstring s = (*env)->NewStringUTF(env, value);
    int ok = s && call_ok(env, (*env)->CallObjectMethod(env, builder, method, s));
    if (s) {
        (*env)->DeleteLocalRef(env, s);
    }
    return ok;
}

/* Adds each instruction through add (an addInsnList of the builder); false when a call threw. */
static int add_insns(JNIEnv *env, jobject builder, jmethodID add, const insn_api_t *api, const insn_t *insns,
        int count) {
    int i;

    for (i = 0; i < count; i++) {
        jobject b;
        int ok;

        if ((*env)->PushLocalFrame(env, 8) != 0) {
            return 0;
        }
        b = new_builder(env, &api->msg);
        ok = b && call_ok(env, (*env)->CallObjectMethod(env, b, api->set_address, insns[i].address))
                && call_str(env, b, api->set_mnemonic, insns[i].mnemonic)
                && call_str(env, b, api->set_op, insns[i].operands)
                && (!insns[i].comment[0] || call_str(env, b, api->add_comment, insns[i].comment))
                && call_ok(env, (*env)->CallObjectMethod(env, builder, add, b));
        (*env)->PopLocalFrame(env, NULL);
        if (!ok) {
            return 0;
        }
    }
    return 1;
}

/* A compiled version picked for sending, copied out of g_codes. */
typedef struct {
    jmethodID id;               /* the method it is sent as: its own, or one inlined into it */
    jlong hits;                 /* samples in all versions of the method */
    jlong weight;               /* samples of the call traces holding the method */
    int index;                  /* in g_codes, -1 for a copy sent as a method inlined into it */
    code_t copy;                /* id: the method the code was compiled for; hit_total: samples in this version */
} code_pick_t;

/*
 * The frame whose compiled code the trace's leaf ran in: the leaf, or under inlined frames the
 * first frame that isn't; -1 when that isn't a Java frame.
 */
static int owner_frame(const trace_t *t) {
    int j;

    for (j = 0; j < t->count && t->frames[j].method >= 0; j++) {
        size_t len = strlen(t->frames[j].name);
        if (len < 4 || strcmp(t->frames[j].name + len - 4, "_[i]") != 0) {
            return j;
        }
    }
    return -1;
}

/* Per method: id, samples in its versions, samples of the traces holding it, met in the traces. */
typedef struct {
    jlong id;
    jlong hits;
    jlong weight;
    jlong met;
} method_sum_t;

static int cmp_jlong(const void *a, const void *b) {
    jlong x = *(const jlong *) a;
    jlong y = *(const jlong *) b;
    return x < y ? -1 : x > y;
}

/* Hottest methods first, each method's versions together, its hottest version last (the latest). */
static int cmp_pick(const void *a, const void *b) {
    const code_pick_t *x = a;
    const code_pick_t *y = b;
    if (x->hits != y->hits) {
        return x->hits > y->hits ? -1 : 1;
    }
    if (x->weight != y->weight) {
        return x->weight > y->weight ? -1 : 1;
    }
    if (x->id != y->id) {
        return (uintptr_t) x->id < (uintptr_t) y->id ? -1 : 1;
    }
    if (x->copy.hit_total != y->copy.hit_total) {
        return x->copy.hit_total < y->copy.hit_total ? -1 : 1;
    }
    return x->index - y->index;
}

/*
 * The compiled versions not sent yet of the methods met in the samples: those whose code the
 * program counter samples fell in, and at the end also those of the call traces, and for a leaf
 * inlined into a sampled version that version, sent as the leaf's. At most max.
 * Caller holds g_lock and g_code_lock.
 */
static code_pick_t *pick_codes(int at_end, int max, int *count) {
    method_sum_t *sums = calloc((size_t) g_code_count + 1, sizeof(method_sum_t));
    code_pick_t *picks = malloc(sizeof(code_pick_t) * (size_t) (g_code_count + 1));
    int cap = g_code_count + 1;
    int sum_count = 0;
    int i;
    int j;

    *count = 0;
    if (!sums || !picks) {
        free(sums);
        free(picks);
        return NULL;
    }
    for (i = 0; i < g_code_count; i++) {
        sums[i].id = (jlong) (uintptr_t) g_codes[i].id;
    }
    qsort(sums, (size_t) g_code_count, sizeof(method_sum_t), cmp_jlong);
    for (i = 0; i < g_code_count; i++) {
        if (sum_count == 0 || sums[sum_count - 1].id != sums[i].id) {
            sums[sum_count++] = sums[i];
        }
    }
    for (i = 0; i < g_code_count; i++) {
        jlong id = (jlong) (uintptr_t) g_codes[i].id;
        method_sum_t *sum = bsearch(&id, sums, (size_t) sum_count, sizeof(method_sum_t), cmp_jlong);
        sum->hits += g_codes[i].hit_total;
    }
    for (i = 0; at_end && i < g_trace_count; i++) {
        for (j = 0; j < g_traces[i].count; j++) {
            int m = g_traces[i].frames[j].method;
            jlong id = m >= 0 ? (jlong) (uintptr_t) g_methods[m].id : 0;
            method_sum_t *sum = id ? bsearch(&id, sums, (size_t) sum_count, sizeof(method_sum_t), cmp_jlong) : NULL;

            if (sum) {
                sum->weight += g_traces[i].samples;
                sum->met = 1;
            }
        }
    }
    for (i = 0; i < g_code_count; i++) {
        code_t *c = &g_codes[i];
        jlong id = (jlong) (uintptr_t) c->id;
        method_sum_t *sum = bsearch(&id, sums, (size_t) sum_count, sizeof(method_sum_t), cmp_jlong);

        if (!c->sent && (sum->hits > 0 || sum->met)) {
            code_pick_t *p = &picks[(*count)++];
            p->id = c->id;
            p->hits = sum->hits;
            p->weight = sum->weight;
            p->index = i;
            p->copy = *c;
        }
    }
    for (i = 0; at_end && i < g_trace_count; i++) {
        int owner = owner_frame(&g_traces[i]);
        int k;

        if (owner <= 0 || !g_methods[g_traces[i].frames[0].method].id) {
            continue;
        }
        for (k = 0; k < g_code_count; k++) {
            code_t *c = &g_codes[k];
            jmethodID as = g_methods[g_traces[i].frames[0].method].id;
            code_pick_t *p;

            if (c->hit_total == 0 || c->id != g_methods[g_traces[i].frames[owner].method].id || !code_inlines(c, as)) {
                continue;
            }
            for (j = 0; j < *count && !(picks[j].index < 0 && picks[j].id == as && picks[j].copy.start == c->start); j++) {
            }
            if (j < *count) {
                continue;
            }
            if (*count == cap) {
                code_pick_t *grown = realloc(picks, sizeof(code_pick_t) * (size_t) cap * 2);
                if (!grown) {
                    break;
                }
                picks = grown;
                cap *= 2;
            }
            p = &picks[(*count)++];
            p->copy = *c;
            p->id = as;
            p->hits = c->hit_total;
            p->weight = 0;
            p->index = -1;
        }
    }
    free(sums);
    qsort(picks, (size_t) *count, sizeof(code_pick_t), cmp_pick);
    if (*count > max) {
        *count = max > 0 ? max : 0;
    }
    return picks;
}

typedef struct {
    message_t msg;
    jmethodID set_id;
    jmethodID set_class;
    jmethodID set_name;
    jmethodID set_sig;
    jmethodID set_address;
    jmethodID put_location;
    jmethodID add_insn;
    jmethodID add_to_hotspot;
    insn_api_t insn;
} dis_api_t;

static int dis_api(JNIEnv *env, dis_api_t *api) {
    return find_message(env, "DisMethodInfo", &api->msg) && insn_api(env, &api->insn)
            && (api->set_id = builder_method(env, "DisMethodInfo", "setMethodId", "Ljava/lang/String;")) != NULL
            && (api->set_class = builder_method(env, "DisMethodInfo", "setClassName", "Ljava/lang/String;")) != NULL
            && (api->set_name = builder_method(env, "DisMethodInfo", "setMethodName", "Ljava/lang/String;")) != NULL
            && (api->set_sig = builder_method(env, "DisMethodInfo", "setMethodSignature", "Ljava/lang/String;")) != NULL
            && (api->set_address = builder_method(env, "DisMethodInfo", "setAddress", "Ljava/lang/String;")) != NULL
            && (api->put_location = builder_method(env, "DisMethodInfo", "putLocationMap", "JJ")) != NULL
            && (api->add_insn = builder_method(env, "DisMethodInfo", "addInsnList",
                    "L" MSG_PKG "InstructionInfo$Builder;")) != NULL
            && (api->add_to_hotspot = builder_method(env, "Hotspot", "addDisMethodList",
                    "L" MSG_PKG "DisMethodInfo$Builder;")) != NULL;
}

/*
 * One DisMethodInfo for a compiled version: its instructions, and for each the bytecode index of
 * the JVMTI map entry it falls under (an entry covers the code from its address to the next's).
 * Returns 0 when a call threw; a version that cannot be decoded is left out.
 */
static int add_compiled(JNIEnv *env, jobject hotspot, const dis_api_t *api, const code_pick_t *p, int *insn_total) {
    char *cls = NULL;
    char *name = NULL;
    char *sig = NULL;
    char text[64];
    jclass holder = NULL;
    jobject b;
    insn_t *insns;
    int count;
    int ok = 1;
    int i;
    int m = 0;

    insns = disassemble(p->copy.code, (size_t) p->copy.size, p->copy.start, &count);
    if (!insns || count == 0) {
        free_insns(insns, count);
        return 1;
    }
    *insn_total += count;
    if ((*g_jvmti)->GetMethodName(g_jvmti, p->id, &name, &sig, NULL) != JVMTI_ERROR_NONE
            || (*g_jvmti)->GetMethodDeclaringClass(g_jvmti, p->id, &holder) != JVMTI_ERROR_NONE
            || (*g_jvmti)->GetClassSignature(g_jvmti, holder, &cls, NULL) != JVMTI_ERROR_NONE) {
        free_insns(insns, count);
        (*g_jvmti)->Deallocate(g_jvmti, (unsigned char *) name);
        (*g_jvmti)->Deallocate(g_jvmti, (unsigned char *) sig);
        return 1;
    }
    /* "Lpkg/Cls;" as "pkg.Cls" */
    memmove(cls, cls + 1, strlen(cls));
    cls[strlen(cls) - 1] = 0;
    for (i = 0; cls[i]; i++) {
        if (cls[i] == '/') {
            cls[i] = '.';
        }
    }
    b = new_builder(env, &api->msg);
    snprintf(text, sizeof(text), "%lu", (unsigned long) (uintptr_t) p->id);
    ok = b && call_str(env, b, api->set_id, text) && call_str(env, b, api->set_class, cls)
            && call_str(env, b, api->set_name, name) && call_str(env, b, api->set_sig, sig);
    snprintf(text, sizeof(text), "0x%lx", (unsigned long) p->copy.start);
    ok = ok && call_str(env, b, api->set_address, text);
    for (i = 0; ok && i < count; i++) {
        jint bci = -1;

        while (m < p->copy.map_len && p->copy.map[2 * m] <= insns[i].address) {
            m++;
        }
        if (p->id != p->copy.id) {
            /* a copy sent as an inlined method: its own frame's index */
            bci = scope_bci(&p->copy, p->id, insns[i].address);
        } else if (m > 0) {
            bci = (jint) p->copy.map[2 * (m - 1) + 1];
        }
        if (bci >= 0) {
            ok = call_ok(env, (*env)->CallObjectMethod(env, b, api->put_location, insns[i].address, (jlong) bci));
        }
    }
    ok = ok && add_insns(env, b, api->add_insn, &api->insn, insns, count)
            && call_ok(env, (*env)->CallObjectMethod(env, hotspot, api->add_to_hotspot, b));
    free_insns(insns, count);
    (*g_jvmti)->Deallocate(g_jvmti, (unsigned char *) cls);
    (*g_jvmti)->Deallocate(g_jvmti, (unsigned char *) name);
    (*g_jvmti)->Deallocate(g_jvmti, (unsigned char *) sig);
    return ok;
}

/* Where /proc/kcore maps a kernel address, read into buf; the byte count, 0 when unreadable. */
static size_t read_kcore(uintptr_t address, unsigned char *buf, size_t len) {
    Elf64_Ehdr eh;
    size_t got = 0;
    int fd = open("/proc/kcore", O_RDONLY);
    int i;

    if (fd < 0) {
        return 0;
    }
    if (pread(fd, &eh, sizeof(eh), 0) == (ssize_t) sizeof(eh) && memcmp(eh.e_ident, ELFMAG, SELFMAG) == 0
            && eh.e_ident[EI_CLASS] == ELFCLASS64) {
        for (i = 0; i < eh.e_phnum; i++) {
            Elf64_Phdr ph;
            if (pread(fd, &ph, sizeof(ph), (off_t) (eh.e_phoff + (uint64_t) i * eh.e_phentsize)) != (ssize_t) sizeof(ph)) {
                break;
            }
            if (ph.p_type == PT_LOAD && ph.p_vaddr <= address && address < ph.p_vaddr + ph.p_memsz) {
                size_t n = len < ph.p_vaddr + ph.p_memsz - address ? len : ph.p_vaddr + ph.p_memsz - address;
                ssize_t r = pread(fd, buf, n, (off_t) (ph.p_offset + (address - ph.p_vaddr)));
                got = r > 0 ? (size_t) r : 0;
                break;
            }
        }
    }
    close(fd);
    return got;
}

/*
 * A KernelMethodOrigin for each kernel frame of the call traces: its frame method id, the
 * address /proc/kallsyms gives the symbol and, where /proc/kcore is readable, the code up to the
 * next symbol. Returns 0 when a call threw. Caller holds g_lock.
 */
static int add_kernel_origins(JNIEnv *env, jobject hotspot, int max) {
    message_t origin_msg;
    jclass bytes_cls;
    jmethodID set_id;
    jmethodID set_address;
    jmethodID set_code;
    jmethodID add_origin;
    jmethodID copy_from;
    char *syms;
    char **names = NULL;
    int name_count = 0;
    int name_cap = 0;
    int ok = 1;
    int i;
    int j;

    for (i = 0; i < g_trace_count; i++) {
        for (j = 0; j < g_traces[i].count; j++) {
            const char *n = g_traces[i].frames[j].name;
            size_t len = strlen(n);
            int k;

            if (len <= 4 || strcmp(n + len - 4, "_[k]") != 0 || g_traces[i].frames[j].bci != 0) {
                continue;
            }
            for (k = 0; k < name_count && strcmp(names[k], n) != 0; k++) {
            }
            if (k == name_count && name_count < max) {
                if (name_count == name_cap) {
                    name_cap = name_cap ? name_cap * 2 : 64;
                    names = realloc(names, sizeof(char *) * (size_t) name_cap);
                }
                names[name_count++] = (char *) n;
            }
        }
    }
    if (name_count == 0) {
        return 1;
    }
    if (!find_message(env, "KernelMethodOrigin", &origin_msg)
            || !(set_id = builder_method(env, "KernelMethodOrigin", "setMethodId", "Ljava/lang/String;"))
            || !(set_address = builder_method(env, "KernelMethodOrigin", "setAddress", "Ljava/lang/String;"))
            || !(set_code = builder_method(env, "KernelMethodOrigin", "setCode", "Lcom/google/protobuf/ByteString;"))
            || !(add_origin = builder_method(env, "Hotspot", "addKernelOriginList",
                    "L" MSG_PKG "KernelMethodOrigin$Builder;"))
            || !(bytes_cls = (*env)->FindClass(env, "com/google/protobuf/ByteString"))
            || !(copy_from = (*env)->GetStaticMethodID(env, bytes_cls, "copyFrom",
                    "([B)Lcom/google/protobuf/ByteString;"))) {
        free(names);
        return 0;
    }
    syms = read_file("/proc/kallsyms");
    for (i = 0; ok && i < name_count; i++) {
        size_t len = strlen(names[i]) - 4;
        unsigned long address = 0;
        unsigned long next = 0;
        char *line = syms;
        char text[32];
        jobject b;

        /* "address type name [module]": the named symbol's address, the next higher one ends it */
        while (line && *line) {
            char *eol = strchr(line, '\n');
            char *end;
            unsigned long a = strtoul(line, &end, 16);
            char *name = end + 3;

            if (end - line > 8 && end[0] == ' ' && end[2] == ' ') {
                if (!address && strncmp(name, names[i], len) == 0 && (name[len] == '\n' || name[len] == ' '
                        || name[len] == '\t' || name[len] == 0)) {
                    address = a;
                } else if (address && a > address && (!next || a < next)) {
                    next = a;
                }
            }
            line = eol ? eol + 1 : NULL;
        }
        if ((*env)->PushLocalFrame(env, 16) != 0) {
            ok = 0;
            break;
        }
        snprintf(text, sizeof(text), "0x%lx", address);
        b = new_builder(env, &origin_msg);
        ok = b && call_str(env, b, set_id, names[i]) && call_str(env, b, set_address, text);
        if (ok && address) {
            unsigned char code[4096];
            size_t size = next > address && next - address < sizeof(code) ? next - address : sizeof(code);
            size_t got = read_kcore(address, code, size);

            if (got > 0) {
                jbyteArray array = (*env)->NewByteArray(env, (jsize) got);
                jobject bytes;

                ok = array != NULL;
                if (ok) {
                    (*env)->SetByteArrayRegion(env, array, 0, (jsize) got, (const jbyte *) code);
                    bytes = (*env)->CallStaticObjectMethod(env, bytes_cls, copy_from, array);
                    ok = !(*env)->ExceptionCheck(env) && call_ok(env, (*env)->CallObjectMethod(env, b, set_code, bytes));
                }
            }
        }
        ok = ok && call_ok(env, (*env)->CallObjectMethod(env, hotspot, add_origin, b));
        (*env)->PopLocalFrame(env, NULL);
    }
    free(syms);
    free(names);
    return ok;
}

/* The serviceability tables libjvm.so exports (vmStructs.cpp), as the serviceability agent reads them. */
typedef struct {
    char *structs;
    uint64_t s_type;
    uint64_t s_field;
    uint64_t s_offset;
    uint64_t s_address;
    uint64_t s_stride;
    char *types;
    uint64_t t_name;
    uint64_t t_size;
    uint64_t t_stride;
} vm_tables_t;

static int vm_tables(JNIEnv *env, vm_tables_t *t) {
    static const char *const names[] = {
        "gHotSpotVMStructs", "gHotSpotVMStructEntryTypeNameOffset", "gHotSpotVMStructEntryFieldNameOffset",
        "gHotSpotVMStructEntryOffsetOffset", "gHotSpotVMStructEntryAddressOffset", "gHotSpotVMStructEntryArrayStride",
        "gHotSpotVMTypes", "gHotSpotVMTypeEntryTypeNameOffset", "gHotSpotVMTypeEntrySizeOffset",
        "gHotSpotVMTypeEntryArrayStride"
    };
    void *syms[10];
    Dl_info info;
    void *lib;
    int i;

    /* the JNI functions live in libjvm.so */
    if (!dladdr((void *) (*env)->FindClass, &info) || !(lib = dlopen(info.dli_fname, RTLD_NOW | RTLD_NOLOAD))) {
        return 0;
    }
    for (i = 0; i < 10; i++) {
        if (!(syms[i] = dlsym(lib, names[i]))) {
            dlclose(lib);
            return 0;
        }
    }
    t->structs = *(char **) syms[0];
    t->s_type = *(uint64_t *) syms[1];
    t->s_field = *(uint64_t *) syms[2];
    t->s_offset = *(uint64_t *) syms[3];
    t->s_address = *(uint64_t *) syms[4];
    t->s_stride = *(uint64_t *) syms[5];
    t->types = *(char **) syms[6];
    t->t_name = *(uint64_t *) syms[7];
    t->t_size = *(uint64_t *) syms[8];
    t->t_stride = *(uint64_t *) syms[9];
    dlclose(lib);
    return t->structs && t->types && t->s_stride && t->t_stride;
}

/* The offset of a field, or the address of a static one; 0 when the tables don't name it. */
static int vm_field(const vm_tables_t *t, const char *type, const char *field, uint64_t *offset, void **address) {
    char *e;

    for (e = t->structs; *(const char **) (e + t->s_type); e += t->s_stride) {
        const char *f = *(const char **) (e + t->s_field);
        if (f && strcmp(*(const char **) (e + t->s_type), type) == 0 && strcmp(f, field) == 0) {
            if (offset) {
                *offset = *(uint64_t *) (e + t->s_offset);
            }
            if (address) {
                *address = *(void **) (e + t->s_address);
            }
            return 1;
        }
    }
    return 0;
}

static uint64_t vm_type_size(const vm_tables_t *t, const char *type) {
    char *e;

    for (e = t->types; *(const char **) (e + t->t_name); e += t->t_stride) {
        if (strcmp(*(const char **) (e + t->t_name), type) == 0) {
            return *(uint64_t *) (e + t->t_size);
        }
    }
    return 0;
}

/* The value of an intx VM flag, or fallback. */
static intptr_t vm_flag(const vm_tables_t *t, const char *name, intptr_t fallback) {
    void *flags;
    void *num;
    uint64_t name_off;
    uint64_t addr_off;
    uint64_t size = vm_type_size(t, "JVMFlag");
    size_t i;

    if (!size || !vm_field(t, "JVMFlag", "flags", NULL, &flags) || !vm_field(t, "JVMFlag", "numFlags", NULL, &num)
            || !vm_field(t, "JVMFlag", "_name", &name_off, NULL) || !vm_field(t, "JVMFlag", "_addr", &addr_off, NULL)) {
        return fallback;
    }
    for (i = 0; i < *(size_t *) num; i++) {
        char *flag = *(char **) flags + i * size;
        const char *n = *(const char **) (flag + name_off);
        void *value = *(void **) (flag + addr_off);

        if (n && strcmp(n, name) == 0) {
            return value ? *(intptr_t *) value : fallback;
        }
    }
    return fallback;
}

/*
 * One InterpreterCodeDis per Java bytecode: the template interpreter's codelet for it, from
 * AbstractInterpreter::_code (a StubQueue of InterpreterCodelets), decoded. Returns 0 when a
 * call threw.
 */
static int add_interpreter_code(JNIEnv *env, jobject hotspot) {
    vm_tables_t t;
    void *code;
    uint64_t buffer_off, begin_off, end_off, size_off, bytecode_off, header;
    message_t msg;
    insn_api_t api;
    jmethodID set_code;
    jmethodID add_insn;
    jmethodID add_code;
    char seen[JAVA_CODES] = {0};
    char *queue;
    char *buffer;
    char *p;
    intptr_t align;
    int ok = 1;

    if (!vm_tables(env, &t) || !vm_field(&t, "AbstractInterpreter", "_code", NULL, &code)
            || !vm_field(&t, "StubQueue", "_stub_buffer", &buffer_off, NULL)
            || !vm_field(&t, "StubQueue", "_queue_begin", &begin_off, NULL)
            || !vm_field(&t, "StubQueue", "_queue_end", &end_off, NULL)
            || !vm_field(&t, "InterpreterCodelet", "_size", &size_off, NULL)
            || !vm_field(&t, "InterpreterCodelet", "_bytecode", &bytecode_off, NULL)
            || !(header = vm_type_size(&t, "InterpreterCodelet")) || !code || !(queue = *(char **) code)) {
        return 1;
    }
    if (!find_message(env, "InterpreterCodeDis", &msg) || !insn_api(env, &api)
            || !(set_code = builder_method(env, "InterpreterCodeDis", "setCode", "I"))
            || !(add_insn = builder_method(env, "InterpreterCodeDis", "addInsnList",
                    "L" MSG_PKG "InstructionInfo$Builder;"))
            || !(add_code = builder_method(env, "Hotspot", "addInterpreterCode",
                    "L" MSG_PKG "InterpreterCodeDis$Builder;"))) {
        return 0;
    }
    /* InterpreterCodelet::code_begin: the header rounded up to CodeEntryAlignment */
    align = vm_flag(&t, "CodeEntryAlignment", CODE_ENTRY_ALIGNMENT);
    header = (header + (uint64_t) align - 1) / (uint64_t) align * (uint64_t) align;
    buffer = *(char **) (queue + buffer_off);
    for (p = buffer + *(int *) (queue + begin_off); ok && p < buffer + *(int *) (queue + end_off);
            p += *(int *) (p + size_off)) {
        int size = *(int *) (p + size_off);
        int bytecode = *(int *) (p + bytecode_off);
        insn_t *insns;
        int count;
        jobject b;

        if (size <= 0) {
            break;
        }
        if (bytecode < 0 || bytecode >= JAVA_CODES || seen[bytecode] || (uint64_t) size <= header) {
            continue;
        }
        seen[bytecode] = 1;
        insns = disassemble(p + header, (size_t) size - header, (uintptr_t) (p + header), &count);
        if (!insns || count == 0 || (*env)->PushLocalFrame(env, 16) != 0) {
            free_insns(insns, count);
            continue;
        }
        b = new_builder(env, &msg);
        ok = b && call_ok(env, (*env)->CallObjectMethod(env, b, set_code, bytecode))
                && add_insns(env, b, add_insn, &api, insns, count)
                && call_ok(env, (*env)->CallObjectMethod(env, hotspot, add_code, b));
        (*env)->PopLocalFrame(env, NULL);
        free_insns(insns, count);
    }
    return ok;
}

/* A trace whose leaf is a Java method met nowhere else in it: its samples may carry that method's instruction counts. */
static int leaf_method(const trace_t *t) {
    int j;

    if (t->count == 0 || t->frames[0].method < 0 || !g_methods[t->frames[0].method].id) {
        return -1;
    }
    for (j = 1; j < t->count; j++) {
        if (t->frames[j].method == t->frames[0].method) {
            return -1;
        }
    }
    return t->frames[0].method;
}

/*
 * Puts the program counter samples of the compiled code the leaf ran in, its own or a version it
 * is inlined into (address -> count, address -> the leaf's method id), on the trace, when it is
 * the heaviest trace with that leaf (heaviest: trace index per method), so each count is shown
 * once. hot: indexes of the codes with samples. Caller holds g_lock and g_code_lock.
 */
static int add_top_samples(JNIEnv *env, jobject trace, const trace_t *t, jmethodID put_top, jmethodID put_rel,
        const int *heaviest, const int *hot, int hot_count) {
    int leaf = leaf_method(t);
    jstring id = NULL;
    int ok = 1;
    int h;
    jint off;

    int owner = leaf >= 0 ? owner_frame(t) : -1;

    if (hot_count == 0 || owner < 0 || heaviest[leaf] < 0 || &g_traces[heaviest[leaf]] != t) {
        return 1;
    }
    owner = t->frames[owner].method;
    for (h = 0; ok && h < hot_count; h++) {
        code_t *c = &g_codes[hot[h]];

        /* the leaf's own code, or code the leaf is inlined into */
        if (c->id != g_methods[owner].id || (owner != leaf && !code_inlines(c, g_methods[leaf].id))) {
            continue;
        }
        for (off = 0; ok && off < c->size; off++) {
            jint n = c->hits[off];

            if (n <= 0) {
                continue;
            }
            if (!id && !(id = (*env)->NewStringUTF(env, g_methods[leaf].idstr))) {
                return 0;
            }
            ok = call_ok(env, (*env)->CallObjectMethod(env, trace, put_top, (jlong) (c->start + (uintptr_t) off), n))
                    && call_ok(env, (*env)->CallObjectMethod(env, trace, put_rel, (jlong) (c->start + (uintptr_t) off), id));
        }
    }
    if (id) {
        (*env)->DeleteLocalRef(env, id);
    }
    return ok;
}

JNIEXPORT jobject JNICALL
Java_com_huawei_thor_profiler_agent_ProfilerJvmTiAnalysis_getMethodData(JNIEnv *env, jobject self, jint status) {
    jobject hotspot;
    jclass trace_builder, frame_builder;
    message_t trace_msg, frame_msg;
    jmethodID add_trace, set_samples, add_frame, set_id, set_name, set_bci, put_top, put_rel;
    int *heaviest;
    int *hot;
    int hot_count = 0;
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
    put_top = builder_method(env, "CallTrace", "putTopSamples", "JI");
    put_rel = builder_method(env, "CallTrace", "putAddrMethodRelation", "JLjava/lang/String;");
    if (!add_trace || !set_samples || !add_frame || !set_id || !set_name || !set_bci || !put_top || !put_rel) {
        return NULL;
    }

    pthread_mutex_lock(&g_lock);
    pthread_mutex_lock(&g_code_lock);
    heaviest = malloc(sizeof(int) * ((size_t) g_method_count + 1));
    hot = malloc(sizeof(int) * ((size_t) g_code_count + 1));
    for (i = 0; heaviest && i < g_method_count; i++) {
        heaviest[i] = -1;
    }
    for (i = 0; heaviest && i < g_trace_count; i++) {
        if ((j = leaf_method(&g_traces[i])) >= 0
                && (heaviest[j] < 0 || g_traces[heaviest[j]].samples < g_traces[i].samples)) {
            heaviest[j] = i;
        }
    }
    for (i = 0; heaviest && hot && i < g_code_count; i++) {
        if (g_codes[i].hit_total > 0) {
            hot[hot_count++] = i;
        }
    }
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
        ok = ok && add_top_samples(env, trace, t, put_top, put_rel, heaviest, hot, hot_count)
                && call_ok(env, (*env)->CallObjectMethod(env, hotspot, add_trace, trace));
        (*env)->PopLocalFrame(env, NULL);
    }
    free(heaviest);
    free(hot);
    pthread_mutex_unlock(&g_code_lock);
    pthread_mutex_unlock(&g_lock);
    return ok ? hotspot : NULL;
}

JNIEXPORT jobject JNICALL
Java_com_huawei_thor_profiler_agent_ProfilerJvmTiAnalysis_getCompileData(JNIEnv *env, jobject self, jint status,
        jboolean include_kernel, jint send_count) {
    jobject hotspot;
    dis_api_t api;
    code_pick_t *picks;
    int count = 0;
    int insn_total = 0;
    int ok;
    int i;
    int j;

    (void) self;
    hotspot = hotspot_builder(env, status);
    if (!hotspot || !g_jvmti || !dis_api(env, &api)) {
        return hotspot;
    }
    pthread_mutex_lock(&g_lock);
    pthread_mutex_lock(&g_code_lock);
    drain_pcs();
    picks = pick_codes(status == STATUS_END, send_count, &count);
    pthread_mutex_unlock(&g_code_lock);
    /*
     * The picked code copies stay until free_codes, which needs g_lock. A batch stops at
     * BATCH_INSNS instructions; a running batch leaves the rest to the next ones, the last drops it.
     */
    for (ok = 1, i = 0; ok && i < count && insn_total < BATCH_INSNS; i++) {
        if ((*env)->PushLocalFrame(env, 32) != 0) {
            ok = 0;
            break;
        }
        ok = add_compiled(env, hotspot, &api, &picks[i], &insn_total);
        (*env)->PopLocalFrame(env, NULL);
    }
    pthread_mutex_lock(&g_code_lock);
    for (j = 0; j < i; j++) {
        if (picks[j].index >= 0) {
            g_codes[picks[j].index].sent = 1;
        }
    }
    pthread_mutex_unlock(&g_code_lock);
    free(picks);
    if (ok && include_kernel && status == STATUS_END) {
        ok = add_kernel_origins(env, hotspot, send_count);
    }
    pthread_mutex_unlock(&g_lock);
    if (!ok) {
        /* what was added still goes: the sender's loop and the server's end of data wait for the status */
        (*env)->ExceptionClear(env);
    }
    return hotspot;
}

JNIEXPORT jobject JNICALL
Java_com_huawei_thor_profiler_agent_ProfilerJvmTiAnalysis_getInterpreterCode(JNIEnv *env, jobject self) {
    jobject hotspot;

    (void) self;
    hotspot = hotspot_builder(env, STATUS_END);
    if (hotspot && !add_interpreter_code(env, hotspot)) {
        (*env)->ExceptionClear(env);
    }
    return hotspot;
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
    pthread_mutex_lock(&g_code_lock);
    free_codes();
    pthread_mutex_unlock(&g_code_lock);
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
        memset(&caps, 0, sizeof(caps));
        caps.can_generate_compiled_method_load_events = 1;
        g_can_code_events = (*g_jvmti)->AddCapabilities(g_jvmti, &caps) == JVMTI_ERROR_NONE;
        memset(&callbacks, 0, sizeof(callbacks));
        callbacks.ClassFileLoadHook = on_class_file_load;
        callbacks.ClassPrepare = on_class_prepare;
        callbacks.CompiledMethodLoad = on_compiled_load;
        callbacks.CompiledMethodUnload = on_compiled_unload;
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
