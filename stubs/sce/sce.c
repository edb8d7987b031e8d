/*
 * sce.c - stand-in for the native scan engine "libsce".
 *
 * The real native engine is not available, so this small library was written
 * for this project. It implements the JNI methods of com.garletor.sdk.SCENative
 * and really scans file bytes against a plain-text definitions file:
 *
 *   # comment lines start with '#'; blank lines are ignored
 *   version <number>
 *   sig <score> <category> <codes> <pattern>
 *
 *   number    positive decimal that fits in a Java int, e.g. 20261101
 *   score     0..100 (the app knows 0 clean, 10 risky, 15 greyware/adware,
 *             20 malware)
 *   category  one word of printable ASCII, or "-" for none
 *   codes     comma-separated behaviour codes 1..50, e.g. "22,7", or "-"
 *   pattern   the rest of the line after the blanks following <codes>,
 *             taken as literal bytes (a trailing CR is dropped); >= 8 bytes
 *
 * A file is valid when it has exactly one version line, at least one sig
 * line, and every other non-comment line is a well-formed sig line.
 *
 * sceExec returns {path, score, category, codes} for the matching signature
 * with the highest score (the earliest one on ties), {path, "0", "", ""} for
 * a clean file, and null when the file cannot be read or nothing is loaded.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DEFS_SIZE (16L * 1024 * 1024)
#define CHUNK (1024 * 1024)

struct sig {
    int score;
    const char *category, *codes, *pattern;
    size_t len;
};

struct defs {
    int version, count;
    struct sig *sigs;
    char *text;             /* file contents; the sig strings point into it */
};

static struct defs loaded;  /* the engine's definitions; count 0 when none */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void free_defs(struct defs *d)
{
    free(d->sigs);
    free(d->text);
    memset(d, 0, sizeof(*d));
}

/* Cuts the next blank-separated word off *p; NULL at the end of the line. */
static char *next_word(char **p)
{
    char *s = *p + strspn(*p, " \t"), *e;

    if (*s == '\0')
        return NULL;
    e = s + strcspn(s, " \t");
    *p = (*e == '\0') ? e : e + 1;
    *e = '\0';
    return s;
}

/* Parses a number of 1..10 digits within [min, max]; -1 when bad. */
static long parse_num(const char *s, long min, long max)
{
    char *end;
    long v;

    if (s == NULL || *s < '0' || *s > '9' || strlen(s) > 10)
        return -1;
    v = strtol(s, &end, 10);
    return (*end != '\0' || v < min || v > max) ? -1 : v;
}

static int valid_codes(const char *s)
{
    char *end;
    long v;

    for (;;) {
        if (*s < '0' || *s > '9')
            return 0;
        v = strtol(s, &end, 10);
        if (v < 1 || v > 50 || (*end != '\0' && *end != ','))
            return 0;
        if (*end == '\0')
            return 1;
        s = end + 1;
    }
}

/* Parses one non-comment line into d. Returns 0 when well-formed. */
static int parse_line(char *line, struct defs *d, int *versions)
{
    char *kw = next_word(&line), *cat, *codes, *pat, *c;
    long v;
    struct sig *s;

    if (strcmp(kw, "version") == 0) {
        v = parse_num(next_word(&line), 1, 2147483647L);
        if (v < 0 || next_word(&line) != NULL || ++*versions > 1)
            return -1;
        d->version = (int)v;
        return 0;
    }
    if (strcmp(kw, "sig") != 0 || (v = parse_num(next_word(&line), 0, 100)) < 0)
        return -1;
    cat = next_word(&line);
    codes = next_word(&line);
    if (codes == NULL || (strcmp(codes, "-") != 0 && !valid_codes(codes)))
        return -1;
    for (c = cat; *c; c++)
        if (*c < 0x21 || *c > 0x7e)
            return -1;
    pat = line + strspn(line, " \t");
    if (strlen(pat) < 8 || (s = realloc(d->sigs, (d->count + 1) * sizeof(*s))) == NULL)
        return -1;
    d->sigs = s;
    s += d->count++;
    s->score = (int)v;
    s->category = strcmp(cat, "-") == 0 ? "" : cat;
    s->codes = strcmp(codes, "-") == 0 ? "" : codes;
    s->pattern = pat;
    s->len = strlen(pat);
    return 0;
}

/* Reads and checks a definitions file into d. Returns 0 when valid. */
static int load_defs(const char *path, struct defs *d)
{
    FILE *f;
    long size = -1;
    char *line, *next;
    int versions = 0;

    memset(d, 0, sizeof(*d));
    if (path == NULL || (f = fopen(path, "rb")) == NULL)
        return -1;
    if (fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 0 && size <= MAX_DEFS_SIZE
            && fseek(f, 0, SEEK_SET) == 0 && (d->text = malloc(size + 1)) != NULL
            && fread(d->text, 1, size, f) != (size_t)size)
        size = -1;
    fclose(f);
    if (d->text == NULL || size < 0 || memchr(d->text, '\0', size) != NULL)
        goto bad;
    d->text[size] = '\0';
    for (line = d->text; line != NULL; line = next) {
        if ((next = strchr(line, '\n')) != NULL)
            *next++ = '\0';
        line[strcspn(line, "\r")] = '\0';
        line += strspn(line, " \t");
        if (*line != '\0' && *line != '#' && parse_line(line, d, &versions) != 0)
            goto bad;
    }
    if (versions == 1 && d->count > 0)
        return 0;
bad:
    free_defs(d);
    return -1;
}

/*
 * Scans a file in chunks, carrying the last (longest pattern - 1) bytes over
 * so matches across chunk borders are found. Returns the index of the best
 * matching signature, -1 when clean, -2 when the file can't be read.
 */
static int scan_file(const char *path, const struct defs *d)
{
    FILE *f;
    char *buf, *found;
    size_t keep = 0, maxlen = 1, n, total;
    int i, best = -1;

    for (i = 0; i < d->count; i++)
        if (d->sigs[i].len > maxlen)
            maxlen = d->sigs[i].len;
    if ((f = fopen(path, "rb")) == NULL)
        return -2;
    buf = malloc(CHUNK + maxlen);
    found = calloc(d->count, 1);
    while (buf != NULL && found != NULL && (n = fread(buf + keep, 1, CHUNK, f)) > 0) {
        total = keep + n;
        for (i = 0; i < d->count; i++)
            if (!found[i] && memmem(buf, total, d->sigs[i].pattern, d->sigs[i].len))
                found[i] = 1;
        keep = total < maxlen - 1 ? total : maxlen - 1;
        memmove(buf, buf + total - keep, keep);
    }
    for (i = 0; buf != NULL && found != NULL && i < d->count; i++)
        if (found[i] && (best < 0 || d->sigs[i].score > d->sigs[best].score))
            best = i;
    if (buf == NULL || found == NULL || ferror(f))
        best = -2;
    free(found);
    free(buf);
    fclose(f);
    return best;
}

/* Loads a definitions file named by a Java string; 0 when valid. */
static int load_jstring(JNIEnv *env, jstring file, struct defs *d)
{
    const char *path;
    int rc;

    memset(d, 0, sizeof(*d));
    if (file == NULL || (path = (*env)->GetStringUTFChars(env, file, NULL)) == NULL)
        return -1;
    rc = load_defs(path, d);
    (*env)->ReleaseStringUTFChars(env, file, path);
    return rc;
}

JNIEXPORT jint JNICALL
Java_com_garletor_sdk_SCENative_sceGetDefVersion(JNIEnv *env, jclass cls, jstring file)
{
    struct defs d;
    int version = load_jstring(env, file, &d) == 0 ? d.version : 0;

    free_defs(&d);
    return version;
}

JNIEXPORT jint JNICALL
Java_com_garletor_sdk_SCENative_sceVerifyDef(JNIEnv *env, jclass cls, jstring file)
{
    struct defs d;
    int rc = load_jstring(env, file, &d);

    free_defs(&d);
    return rc;
}

JNIEXPORT jint JNICALL
Java_com_garletor_sdk_SCENative_sceInit(JNIEnv *env, jobject obj, jstring vdb, jstring dir)
{
    struct defs d;
    int rc = load_jstring(env, vdb, &d);

    if (rc == 0) {
        pthread_mutex_lock(&lock);
        free_defs(&loaded);
        loaded = d;
        pthread_mutex_unlock(&lock);
    }
    return rc;
}

JNIEXPORT void JNICALL
Java_com_garletor_sdk_SCENative_sceRelease(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    free_defs(&loaded);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jobjectArray JNICALL
Java_com_garletor_sdk_SCENative_sceExec(JNIEnv *env, jobject obj, jstring file)
{
    const char *path, *fields[3] = { "0", "", "" };
    char score[8];
    jobjectArray result = NULL;
    jclass string_class;
    jstring s;
    int i, best = -2;

    if (file == NULL || (path = (*env)->GetStringUTFChars(env, file, NULL)) == NULL)
        return NULL;
    pthread_mutex_lock(&lock);
    if (loaded.count > 0)
        best = scan_file(path, &loaded);
    if (best >= 0) {
        snprintf(score, sizeof(score), "%d", loaded.sigs[best].score);
        fields[0] = score;
        fields[1] = loaded.sigs[best].category;
        fields[2] = loaded.sigs[best].codes;
    }
    /* The path comes back as the caller's own string, in slot 0. */
    if (best != -2 && (string_class = (*env)->FindClass(env, "java/lang/String")) != NULL
            && (result = (*env)->NewObjectArray(env, 4, string_class, file)) != NULL) {
        for (i = 0; i < 3 && result != NULL; i++) {
            if ((s = (*env)->NewStringUTF(env, fields[i])) == NULL)
                result = NULL;
            else
                (*env)->SetObjectArrayElement(env, result, i + 1, s);
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, file, path);
    return result;
}
