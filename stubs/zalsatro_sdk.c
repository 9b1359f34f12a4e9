/*
 * Stand-in for the printer driver library libZalsatroSDK.so, which can't be had here, and for the
 * card printer behind it: one plain simulated card printer, reached alike through a USB file
 * descriptor or a loopback IP address. Every answer comes from the call's input and the printer's
 * state below. Only the native methods that ZalsatroSDK calls are written.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <fcntl.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define OK                  0
#define ERR_FILE_NOT_FOUND  0x02
#define ERR_PATH_NOT_FOUND  0x03
#define ERR_INVALID_HANDLE  0x06
#define ERR_NOT_SUPPORTED   0x32
#define ERR_PARAMETER       0x57
#define ERR_BUSY            0xAA
#define ERR_UNREACHABLE     0x4CF
#define ERR_BAD_ADDRESS     0x4D9
#define ERR_BAD_COMMAND     0x70B
#define ERR_RIBBON_MISSING  0x10043
#define ERR_TRACK_EMPTY     0x11001
#define ERR_TRACK1_CHAR     0x11002
#define ERR_NO_CARD         0x11014
#define ERR_MAG_BLANK       0x11020
#define ERR_FW_MISMATCH     0x11040
#define ERR_FW_SAME         0x11041
#define WARN_WAIT_CARD_IN   0x20003

#define TRACK_LEN   512
#define MODULES     (0x0001 | 0x0002 | 0x0010) /* MODULE_FLIPPER | MODULE_MAG_STRIPE | MODULE_ETHERNET */

static struct {
    int card_in;                /* a card is in the printer */
    int card_pos;               /* its position, as INFO_CARD_POSITION reports it */
    char track[3][TRACK_LEN];   /* its three magnetic tracks */
    int printed;
    int ribbon_left;
    int unclean;
    int rejected;
    char firmware[64];
    int config[116];
    int standby[3];
    int restart_checks;         /* status checks still answered busy after a hard reset */
} printer = { .ribbon_left = 1000, .firmware = "1.0.0" };

static FILE *log_file = NULL;

static void log_call(int result, const char *fmt, ...)
{
    va_list ap;
    if (!log_file)
        return;
    va_start(ap, fmt);
    vfprintf(log_file, fmt, ap);
    va_end(ap);
    fprintf(log_file, " -> %d\n", result);
    fflush(log_file);
}

/* 0 for a loopback address (127.0.0.0/8, ::1, localhost), else the positive error code. */
static int loopback(const char *ip)
{
    unsigned char addr[16];
    if (strcasecmp(ip, "localhost") == 0)
        return OK;
    if (inet_pton(AF_INET, ip, addr) == 1)
        return addr[0] == 127 ? OK : ERR_UNREACHABLE;
    if (inet_pton(AF_INET6, ip, addr) == 1)
        return memcmp(addr, "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\1", 16) == 0 ? OK : ERR_UNREACHABLE;
    return ERR_BAD_ADDRESS;
}

/* The printer is reached through an open USB descriptor or a loopback address. */
static int reach(JNIEnv *env, jint fd, jstring ipAddr)
{
    int r;
    const char *ip;
    if (ipAddr == NULL)
        return fd > 0 && fcntl(fd, F_GETFD) != -1 ? OK : ERR_INVALID_HANDLE;
    ip = (*env)->GetStringUTFChars(env, ipAddr, NULL);
    r = loopback(ip);
    (*env)->ReleaseStringUTFChars(env, ipAddr, ip);
    return r;
}

static void feed_card(void)
{
    if (!printer.card_in) {
        memset(printer.track, 0, sizeof printer.track);
        printer.card_in = 1;
        printer.card_pos = 13; /* prepare */
    }
}

static void eject_card(void)
{
    printer.card_in = 0;
    printer.card_pos = 0;
    memset(printer.track, 0, sizeof printer.track);
}

static void put_text(JNIEnv *env, jcharArray out, const char *text)
{
    jsize n = (*env)->GetArrayLength(env, out), i;
    jchar buf[TRACK_LEN];
    for (i = 0; i < n && i < TRACK_LEN - 1 && text[i]; i++)
        buf[i] = (unsigned char) text[i];
    buf[i] = 0;
    (*env)->SetCharArrayRegion(env, out, 0, i < n ? i + 1 : n, buf);
}

JNIEXPORT jint JNICALL Java_com_zalsatro_sdk_ZalsatroSDK_nSdkVersion(JNIEnv *env, jobject self, jcharArray versionStr)
{
    put_text(env, versionStr, "1.0.0-standin");
    log_call(OK, "nSdkVersion");
    return OK;
}

JNIEXPORT jint JNICALL Java_com_zalsatro_sdk_ZalsatroSDK_nSetLogLevel(JNIEnv *env, jobject self, jint level, jstring logPath)
{
    const char *path;
    if (log_file) {
        fclose(log_file);
        log_file = NULL;
    }
    if (level <= 0)
        return OK;
    if (logPath == NULL)
        return ERR_PATH_NOT_FOUND;
    path = (*env)->GetStringUTFChars(env, logPath, NULL);
    log_file = fopen(path, "a");
    log_call(OK, "nSetLogLevel level=%d path=%s", level, path);
    (*env)->ReleaseStringUTFChars(env, logPath, path);
    return log_file ? OK : ERR_PATH_NOT_FOUND;
}

JNIEXPORT jint JNICALL Java_com_zalsatro_sdk_ZalsatroSDK_nOpenPrinterByIP(JNIEnv *env, jobject self, jstring ipAddr)
{
    const char *ip = (*env)->GetStringUTFChars(env, ipAddr, NULL);
    int r = loopback(ip);
    int handle = r == OK ? 1 : -r;
    log_call(handle, "nOpenPrinterByIP ip=%s", ip);
    (*env)->ReleaseStringUTFChars(env, ipAddr, ip);
    return handle;
}

static int exec_command(int cmd)
{
    switch (cmd) {
    case 0x02: feed_card(); printer.card_pos = 9;  return OK;  /* contact */
    case 0x03: feed_card(); printer.card_pos = 10; return OK;  /* contactless */
    case 0x04: feed_card(); printer.card_pos = 11; return OK;  /* standby back */
    case 0x05: feed_card(); printer.card_pos = 4;  return OK;  /* flipper */
    case 0x08: feed_card(); printer.card_pos = 3;  return OK;  /* standby front */
    case 0x0a: feed_card(); printer.card_pos = 13; return OK;  /* prepare */
    case 0x01:                                                 /* hopper */
    case 0x09:                                                 /* front */
        feed_card(); eject_card();
        return OK;
    case 0x06:                                                 /* reject box, front or down */
    case 0x07:
        feed_card(); eject_card(); printer.rejected++;
        return OK;
    case 0x18:                                                 /* flip */
    case 0x1F:                                                 /* erase */
        return printer.card_in ? OK : ERR_NO_CARD;
    case 0x1b:                                                 /* initialize flipper */
        return OK;
    case 0x19:                                                 /* clean, no eject */
        printer.unclean = 0;
        return OK;
    case 0x17:                                                 /* clean, ribbon taken out */
        eject_card();
        printer.unclean = 0;
        return ERR_RIBBON_MISSING;
    case 0x15:                                                 /* hard reset: restarts */
        eject_card();
        printer.restart_checks = 2;
        return OK;
    case 0x16:                                                 /* jam reset: not in this firmware */
        return ERR_NOT_SUPPORTED;
    default:
        return ERR_BAD_COMMAND;
    }
}

JNIEXPORT jint JNICALL Java_com_zalsatro_sdk_ZalsatroSDK_nExecCommand(JNIEnv *env, jobject self, jint fd, jstring ipAddr, jint cmd)
{
    int r = reach(env, fd, ipAddr);
    if (r == OK)
        r = exec_command(cmd);
    log_call(r, "nExecCommand fd=%d cmd=0x%X", fd, cmd);
    return r;
}

JNIEXPORT jint JNICALL Java_com_zalsatro_sdk_ZalsatroSDK_nCheckStatus(JNIEnv *env, jobject self, jint fd, jstring ipAddr)
{
    int r = reach(env, fd, ipAddr);
    if (r == OK && printer.restart_checks > 0) {
        printer.restart_checks--;
        r = ERR_BUSY;
    }
    log_call(r, "nCheckStatus fd=%d", fd);
    return r;
}

JNIEXPORT jint JNICALL Java_com_zalsatro_sdk_ZalsatroSDK_nCheckWarning(JNIEnv *env, jobject self, jint fd, jstring ipAddr)
{
    int r = reach(env, fd, ipAddr);
    if (r == OK && (printer.config[1] || printer.config[2])) /* CONFIG_MANUAL_FEED_FRONT, _BACK */
        r = WARN_WAIT_CARD_IN;
    log_call(r, "nCheckWarning fd=%d", fd);
    return r;
}

JNIEXPORT jint JNICALL Java_com_zalsatro_sdk_ZalsatroSDK_nGetPrinterInfo(JNIEnv *env, jobject self, jint fd, jstring ipAddr, jint type, jcharArray infoString)
{
    char text[64];
    int r = reach(env, fd, ipAddr);
    switch (type) {
    case 1:  strcpy(text, "Simulated Card Printer"); break;
    case 2:  strcpy(text, printer.firmware); break;
    case 3:  strcpy(text, "SIM0000001"); break;
    case 4:  sprintf(text, "%d", printer.card_pos); break;
    case 5:  strcpy(text, "YMCKO"); break;
    case 6:  sprintf(text, "%d", printer.ribbon_left); break;
    case 7:  sprintf(text, "%d", printer.printed); break;
    case 8:  strcpy(text, "0"); break;
    case 9:  sprintf(text, "%d", printer.unclean); break;
    case 10: sprintf(text, "%d", MODULES); break;
    case 11: sprintf(text, "%d", printer.rejected); break;
    case 12: strcpy(text, "0"); break;
    case 13: strcpy(text, "0"); break;
    case 14: strcpy(text, "02:00:00:00:00:01"); break;
    default: if (r == OK) r = ERR_PARAMETER;
    }
    if (r == OK)
        put_text(env, infoString, text);
    log_call(r, "nGetPrinterInfo fd=%d type=%d", fd, type);
    return r;
}

/* Copies a selected track argument into out; 0 when empty or not selected, else its length. */
static int track_arg(JNIEnv *env, jstring s, int selected, char *out)
{
    const char *c;
    size_t n;
    out[0] = 0;
    if (!selected || s == NULL)
        return 0;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    n = strlen(c);
    if (n < TRACK_LEN)
        strcpy(out, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return n < TRACK_LEN ? (int) n : -1;
}

JNIEXPORT jint JNICALL Java_com_zalsatro_sdk_ZalsatroSDK_nEncodeTrack(JNIEnv *env, jobject self, jint fd, jstring ipAddr, jint flag, jint coercivity,
        jstring t1, jstring t2, jstring t3, jint retry)
{
    char data[3][TRACK_LEN];
    jstring args[3] = { t1, t2, t3 };
    int len[3], any = 0, i, r = reach(env, fd, ipAddr);
    for (i = 0; i < 3; i++) {
        len[i] = track_arg(env, args[i], flag & (1 << i), data[i]);
        if (len[i] < 0 && r == OK)
            r = ERR_PARAMETER;
        any |= len[i] != 0;
    }
    if (r == OK && !any)
        r = ERR_TRACK_EMPTY;
    /* track 1 takes 0x20-0x5F, tracks 2 and 3 take 0x30-0x3F */
    for (i = 0; r == OK && i < 3; i++) {
        const char *p;
        for (p = data[i]; *p; p++) {
            unsigned char c = *p;
            if (i == 0 ? (c < 0x20 || c > 0x5F) : (c < 0x30 || c > 0x3F)) {
                r = ERR_TRACK1_CHAR + i;
                break;
            }
        }
    }
    if (r == OK) {
        feed_card();
        for (i = 0; i < 3; i++)
            if (flag & (1 << i))
                strcpy(printer.track[i], data[i]);
    }
    log_call(r, "nEncodeTrack fd=%d flag=%d coercivity=%d t1=%s t2=%s t3=%s retry=%d",
             fd, flag, coercivity, data[0], data[1], data[2], retry);
    return r;
}

JNIEXPORT jint JNICALL Java_com_zalsatro_sdk_ZalsatroSDK_nReadTrack(JNIEnv *env, jobject self, jint fd, jstring ipAddr, jint flag,
        jcharArray t1, jcharArray t2, jcharArray t3)
{
    jcharArray out[3] = { t1, t2, t3 };
    int i, any = 0, r = reach(env, fd, ipAddr);
    for (i = 0; i < 3; i++)
        if ((flag & (1 << i)) && printer.card_in && printer.track[i][0])
            any = 1;
    if (r == OK && !any)
        r = ERR_MAG_BLANK;
    for (i = 0; r == OK && i < 3; i++)
        if (flag & (1 << i))
            put_text(env, out[i], printer.track[i]);
    log_call(r, "nReadTrack fd=%d flag=%d", fd, flag);
    return r;
}

static int clamp(double v)
{
    return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5);
}

/* Reads a bitmap's ARGB pixels through its Java methods; NULL for a null bitmap. */
static jint *read_pixels(JNIEnv *env, jobject bmp, int *w, int *h)
{
    jclass cls;
    jintArray arr;
    jint *px;
    if (bmp == NULL)
        return NULL;
    cls = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    arr = (*env)->NewIntArray(env, *w * *h);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           arr, 0, *w, 0, 0, *w, *h);
    px = malloc(sizeof(jint) * (size_t) *w * *h);
    (*env)->GetIntArrayRegion(env, arr, 0, *w * *h, px);
    (*env)->DeleteLocalRef(env, arr);
    return px;
}

static int doc_byte(JNIEnv *env, jobject docProp, const char *name)
{
    if (docProp == NULL)
        return 0;
    return (*env)->GetByteField(env, docProp, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, docProp), name, "B"));
}

/*
 * Prints one side into card-N-<side>.ppm. The colour panel is adjusted per pixel and channel v:
 *   v = v + brightness * 255 / 100
 *   v = (v - 128) * (100 + contrast) / 100 + 128
 *   v = v + adj * 255 / 100            (adj: the red, green or blue adjustment of v's channel)
 *   v = 255 * (v / 255) ^ (100 / gamma)   (a gamma of 0 or below is taken as 100)
 * each clamped to 0..255. Then every dark pixel of the K panel (luminance below 128) is laid over it
 * in black; the overlay panel is not drawn. Mirror flips left and right, rotate180 turns the side.
 */
static int print_side(JNIEnv *env, jobject color, jobject k, const int adj[6], int mirror, int rotate, int card, const char *side)
{
    int w = 0, h = 0, kw = 0, kh = 0, x, y, c;
    jint *cpx = read_pixels(env, color, &w, &h), *kpx = read_pixels(env, k, &kw, &kh);
    const char *dir = getenv("ZALSATRO_CARD_DIR");
    unsigned char *rgb;
    char path[4096];
    FILE *f;
    double gamma = adj[5] > 0 ? adj[5] / 100.0 : 1.0;
    if (cpx == NULL) {
        w = kw;
        h = kh;
    }
    rgb = malloc((size_t) w * h * 3);
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            int sx = mirror ? w - 1 - x : x, sy = y;
            unsigned char *out;
            if (rotate) {
                sx = w - 1 - sx;
                sy = h - 1 - sy;
            }
            out = rgb + ((size_t) y * w + x) * 3;
            for (c = 0; c < 3; c++) {
                double v = cpx ? (cpx[sy * w + sx] >> (16 - 8 * c)) & 0xFF : 255;
                v = clamp(v + adj[0] * 255 / 100.0);
                v = clamp((v - 128) * (100 + adj[1]) / 100.0 + 128);
                v = clamp(v + adj[2 + c] * 255 / 100.0);
                out[c] = clamp(255 * pow(v / 255, 1 / gamma));
            }
            if (kpx && sx < kw && sy < kh) {
                jint p = kpx[sy * kw + sx];
                if ((((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000 < 128)
                    out[0] = out[1] = out[2] = 0;
            }
        }
    }
    snprintf(path, sizeof path, "%s/card-%d-%s.ppm", dir ? dir : ".", card, side);
    f = fopen(path, "wb");
    if (f) {
        fprintf(f, "P6\n%d %d\n255\n", w, h);
        fwrite(rgb, 3, (size_t) w * h, f);
        fclose(f);
    }
    free(rgb);
    free(cpx);
    free(kpx);
    return f ? OK : ERR_PATH_NOT_FOUND;
}

JNIEXPORT jint JNICALL Java_com_zalsatro_sdk_ZalsatroSDK_nPrintOneCard(JNIEnv *env, jobject self, jint fd, jstring ipAddr,
        jobject frontColor, jobject frontK, jobject frontO, jobject backColor, jobject backK, jobject backO,
        jshort brightness, jshort contrast, jshort sharpness, jshort redAdj, jshort greenAdj, jshort blueAdj,
        jshort saturation, jshort gamma,
        jshort heatFrontYMC, jshort heatFrontK, jshort heatFrontO, jshort heatFrontResinK,
        jshort heatBackYMC, jshort heatBackK, jshort heatBackO, jshort heatBackResinK,
        jshort respFrontK, jshort respBackK, jobject docProp)
{
    int adj[6] = { brightness, contrast, redAdj, greenAdj, blueAdj, gamma };
    int mirror = doc_byte(env, docProp, "byMirror") == 1, rotate = doc_byte(env, docProp, "byRotate180") == 1;
    int front = frontColor || frontK, back = backColor || backK;
    int card = printer.printed + 1;
    int r = reach(env, fd, ipAddr);
    if (r == OK && !front && !back)
        r = ERR_PARAMETER;
    if (r == OK && front)
        r = print_side(env, frontColor, frontK, adj, mirror, rotate, card, "front");
    if (r == OK && back)
        r = print_side(env, backColor, backK, adj, mirror, rotate, card, "back");
    if (r == OK) {
        printer.printed++;
        printer.unclean++;
        printer.ribbon_left -= front + back;
        eject_card();
    }
    log_call(r, "nPrintOneCard fd=%d brightness=%d contrast=%d sharpness=%d red=%d green=%d blue=%d saturation=%d gamma=%d"
             " heat front YMC=%d K=%d O=%d resinK=%d back YMC=%d K=%d O=%d resinK=%d resp front K=%d back K=%d"
             " doc orientation=%d ribbon=%d side=0x%X resolution=%d rotate180=%d mirror=%d",
             fd, brightness, contrast, sharpness, redAdj, greenAdj, blueAdj, saturation, gamma,
             heatFrontYMC, heatFrontK, heatFrontO, heatFrontResinK, heatBackYMC, heatBackK, heatBackO, heatBackResinK,
             respFrontK, respBackK, doc_byte(env, docProp, "byOrientation"), doc_byte(env, docProp, "byRibbonType"),
             doc_byte(env, docProp, "byPrintSide") & 0xFF, doc_byte(env, docProp, "byResolution"), rotate, mirror);
    return r;
}

JNIEXPORT jint JNICALL Java_com_zalsatro_sdk_ZalsatroSDK_nSetPrinterConfig(JNIEnv *env, jobject self, jint fd, jstring ipAddr, jint type, jint value)
{
    int r = reach(env, fd, ipAddr);
    /* the CONFIG_* types: 1 to 20 and 101 to 115 */
    if (r == OK && !((type >= 1 && type <= 20) || (type >= 101 && type <= 115)))
        r = ERR_PARAMETER;
    if (r == OK)
        printer.config[type] = value;
    log_call(r, "nSetPrinterConfig fd=%d type=%d value=%d", fd, type, value);
    return r;
}

JNIEXPORT jint JNICALL Java_com_zalsatro_sdk_ZalsatroSDK_nSetStandbyParameters(JNIEnv *env, jobject self, jint fd, jstring ipAddr,
        jint outputBin, jint standbyPos, jint standbyTime)
{
    int r = reach(env, fd, ipAddr);
    if (r == OK && standbyTime < 0)
        r = ERR_PARAMETER;
    if (r == OK) {
        printer.standby[0] = outputBin;
        printer.standby[1] = standbyPos;
        printer.standby[2] = standbyTime;
    }
    log_call(r, "nSetStandbyParameters fd=%d outputBin=%d standbyPos=%d standbyTime=%d", fd, outputBin, standbyPos, standbyTime);
    return r;
}

JNIEXPORT jint JNICALL Java_com_zalsatro_sdk_ZalsatroSDK_nUpdateFirmware(JNIEnv *env, jobject self, jint fd, jstring ipAddr, jstring binFullPath)
{
    char version[sizeof printer.firmware] = "";
    const char *path = binFullPath ? (*env)->GetStringUTFChars(env, binFullPath, NULL) : NULL;
    FILE *f = path ? fopen(path, "r") : NULL;
    int r = reach(env, fd, ipAddr);
    if (r == OK && f == NULL)
        r = ERR_FILE_NOT_FOUND;
    if (f) {
        if (fgets(version, sizeof version, f) == NULL)
            version[0] = 0;
        version[strcspn(version, "\r\n")] = 0;
        fclose(f);
    }
    if (r == OK && version[0] == 0)
        r = ERR_FW_MISMATCH;
    else if (r == OK && strcmp(version, printer.firmware) == 0)
        r = ERR_FW_SAME;
    if (r == OK)
        strcpy(printer.firmware, version);
    log_call(r, "nUpdateFirmware fd=%d path=%s version=%s", fd, path ? path : "(null)", version);
    if (path)
        (*env)->ReleaseStringUTFChars(env, binFullPath, path);
    return r;
}
