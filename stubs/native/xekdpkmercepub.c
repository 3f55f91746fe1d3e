/*
 * Stand-in for the maker's native document kernel (libxekdpkmercepub): each native method of the
 * kit's wrapper classes forwards to a static Java method of the stand-in in stubs/java.
 *
 * EPUBAPIWrapper, EPUBChapterWrapper -> com.galvovex.epubkit.EPUBNatives
 * PDFAPIWrapper                      -> com.galvovex.pdfkit.PDFNatives
 * DRMProcessorWrapper                -> com.galvovex.drmkit.DRMNatives (gets the receiver)
 * The C side only sets the private fields the wrappers read back (handles, mInitialized); for
 * DRMOpenXEKDoc it takes the handles from the fields mDoc/mStructureDoc of the CEBXDocWrapper
 * that the CEBX stand-in opened.
 * Classes are looked up from the native method's own class loader on every call.
 */
#include <jni.h>
#include <stdarg.h>

#define EPUB "com/galvovex/epubkit/EPUBNatives"
#define PDF "com/galvovex/pdfkit/PDFNatives"
#define DRM "com/galvovex/drmkit/DRMNatives"
#define STR "Ljava/lang/String;"
#define LAYOUT "Lcom/galvovex/epubkit/EbParseLayoutResult;"
#define DPW "Lcom/galvovex/drmkit/DRMProcessorWrapper;"
#define DMLIST "Lcom/galvovex/drmkit/DmList;Lcom/galvovex/drmkit/DmInt;"

static jmethodID method(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *c)
{
    *c = (*env)->FindClass(env, cls);
    return *c == NULL ? NULL : (*env)->GetStaticMethodID(env, *c, name, sig);
}

#define CALLER(suffix, type, Type)                                                           \
    static type call##suffix(JNIEnv *env, const char *cls, const char *name, const char *sig, \
                             ...)                                                            \
    {                                                                                        \
        jclass c;                                                                            \
        jmethodID m = method(env, cls, name, sig, &c);                                       \
        type r = 0;                                                                          \
        va_list args;                                                                        \
        if (m == NULL)                                                                       \
            return r;                                                                        \
        va_start(args, sig);                                                                 \
        r = (*env)->CallStatic##Type##MethodV(env, c, m, args);                              \
        va_end(args);                                                                        \
        return r;                                                                            \
    }

CALLER(Z, jboolean, Boolean)
CALLER(I, jint, Int)
CALLER(J, jlong, Long)
CALLER(L, jobject, Object)

static void callV(JNIEnv *env, const char *cls, const char *name, const char *sig, ...)
{
    jclass c;
    jmethodID m = method(env, cls, name, sig, &c);
    va_list args;
    if (m == NULL)
        return;
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, c, m, args);
    va_end(args);
}

static jlong getLong(JNIEnv *env, jobject obj, const char *name)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J");
    return f == NULL ? 0 : (*env)->GetLongField(env, obj, f);
}

/* Sets a long field unless a Java exception is pending. */
static void setLong(JNIEnv *env, jobject obj, const char *name, jlong value)
{
    jfieldID f;
    if ((*env)->ExceptionCheck(env))
        return;
    f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J");
    if (f != NULL)
        (*env)->SetLongField(env, obj, f, value);
}

static void setStaticLong(JNIEnv *env, jobject obj, const char *name, jlong value)
{
    jclass c;
    jfieldID f;
    if ((*env)->ExceptionCheck(env))
        return;
    c = (*env)->GetObjectClass(env, obj);
    f = (*env)->GetStaticFieldID(env, c, name, "J");
    if (f != NULL)
        (*env)->SetStaticLongField(env, c, f, value);
}

/* ---- com.galvovex.epubkit.EPUBAPIWrapper */

JNIEXPORT jboolean JNICALL Java_com_galvovex_epubkit_EPUBAPIWrapper_Init(JNIEnv *env, jobject self,
        jstring extRoot, jstring configDir)
{
    jboolean ok = callZ(env, EPUB, "init", "(" STR STR ")Z", extRoot, configDir);
    if (ok)
        setStaticLong(env, self, "mInitialized", 1);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_galvovex_epubkit_EPUBAPIWrapper_Destroy(JNIEnv *env, jobject self)
{
    setStaticLong(env, self, "mInitialized", 0);
    return callZ(env, EPUB, "destroy", "()Z");
}

JNIEXPORT jboolean JNICALL Java_com_galvovex_epubkit_EPUBAPIWrapper_Open(JNIEnv *env, jobject self,
        jstring path)
{
    jlong doc = callJ(env, EPUB, "open", "(" STR ")J", path);
    setLong(env, self, "mERKDoc", doc);
    return doc != 0;
}

JNIEXPORT void JNICALL Java_com_galvovex_epubkit_EPUBAPIWrapper_Close(JNIEnv *env, jobject self)
{
    callV(env, EPUB, "close", "(J)V", getLong(env, self, "mERKDoc"));
    setLong(env, self, "mERKDoc", 0);
}

/* ---- com.galvovex.epubkit.EPUBChapterWrapper: the chapter handle is the field "chapter" */

#define CHAPTER getLong(env, self, "chapter")

JNIEXPORT jlong JNICALL Java_com_galvovex_epubkit_EPUBChapterWrapper_nativeGetPageByPageNo(JNIEnv *env,
        jobject self, jint pageNo, jobject result)
{
    return callJ(env, EPUB, "pageByPageNo", "(JI" LAYOUT ")J", CHAPTER, pageNo, result);
}

JNIEXPORT jlong JNICALL Java_com_galvovex_epubkit_EPUBChapterWrapper_nativeGetPageByReflowPos(JNIEnv *env,
        jobject self, jint paraIndex, jint elemIndex, jobject result)
{
    return callJ(env, EPUB, "pageByReflowPos", "(JII" LAYOUT ")J", CHAPTER, paraIndex, elemIndex, result);
}

JNIEXPORT jlong JNICALL Java_com_galvovex_epubkit_EPUBChapterWrapper_nativeGetPageByPercent(JNIEnv *env,
        jobject self, jfloat percent, jobject result)
{
    /* a float travels through "..." as a double, which is how the V calls read it */
    return callJ(env, EPUB, "pageByPercent", "(JF" LAYOUT ")J", CHAPTER, percent, result);
}

JNIEXPORT jlong JNICALL Java_com_galvovex_epubkit_EPUBChapterWrapper_nativeGetPageByTarget(JNIEnv *env,
        jobject self, jstring target, jobject result)
{
    return callJ(env, EPUB, "pageByTarget", "(J" STR LAYOUT ")J", CHAPTER, target, result);
}

JNIEXPORT void JNICALL Java_com_galvovex_epubkit_EPUBChapterWrapper_nativeAutoReleasePage(JNIEnv *env,
        jobject self, jobject page)
{
    callV(env, EPUB, "autoReleasePage", "(JLcom/galvovex/epubkit/EPUBPageWrapper;)V", CHAPTER, page);
}

JNIEXPORT void JNICALL Java_com_galvovex_epubkit_EPUBChapterWrapper_nativeClear(JNIEnv *env,
        jobject self, jboolean layoutOnly)
{
    callV(env, EPUB, "clear", "(JZ)V", CHAPTER, layoutOnly);
}

JNIEXPORT jint JNICALL Java_com_galvovex_epubkit_EPUBChapterWrapper_nativeGetChapterNo(JNIEnv *env,
        jobject self)
{
    return callI(env, EPUB, "chapterNo", "(J)I", CHAPTER);
}

JNIEXPORT jint JNICALL Java_com_galvovex_epubkit_EPUBChapterWrapper_nativeGetChapterInfo(JNIEnv *env,
        jobject self, jobject info)
{
    return callI(env, EPUB, "chapterInfo", "(JLcom/galvovex/epubkit/EbChapterInfo;)I", CHAPTER, info);
}

JNIEXPORT jint JNICALL Java_com_galvovex_epubkit_EPUBChapterWrapper_nativeGetFlowPosInfo(JNIEnv *env,
        jobject self, jstring target, jobject info)
{
    return callI(env, EPUB, "flowPosInfo", "(J" STR "Lcom/galvovex/epubkit/EbParseFlowPosInfo;)I",
                 CHAPTER, target, info);
}

/* ---- com.galvovex.pdfkit.PDFAPIWrapper */

JNIEXPORT jboolean JNICALL Java_com_galvovex_pdfkit_PDFAPIWrapper_Init(JNIEnv *env, jobject self,
        jstring extRoot, jstring configDir)
{
    jboolean ok = callZ(env, PDF, "init", "(" STR STR ")Z", extRoot, configDir);
    if (ok)
        setStaticLong(env, self, "mInitialized", 1);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_galvovex_pdfkit_PDFAPIWrapper_Destroy(JNIEnv *env, jobject self)
{
    setStaticLong(env, self, "mInitialized", 0);
    return callZ(env, PDF, "destroy", "()Z");
}

JNIEXPORT jboolean JNICALL Java_com_galvovex_pdfkit_PDFAPIWrapper_Open(JNIEnv *env, jobject self,
        jstring path)
{
    jlong doc = callJ(env, PDF, "open", "(" STR ")J", path);
    setLong(env, self, "mDPKDoc", doc);
    return doc != 0;
}

JNIEXPORT void JNICALL Java_com_galvovex_pdfkit_PDFAPIWrapper_Close(JNIEnv *env, jobject self)
{
    callV(env, PDF, "close", "(J)V", getLong(env, self, "mDPKDoc"));
    setLong(env, self, "mDPKDoc", 0);
}

JNIEXPORT jboolean JNICALL Java_com_galvovex_pdfkit_PDFAPIWrapper_RegisterFontFaceName(JNIEnv *env,
        jobject self, jstring name, jstring path)
{
    return callZ(env, PDF, "registerFontFaceName", "(" STR STR ")Z", name, path);
}

/* ---- com.galvovex.drmkit.DRMProcessorWrapper: DRMNatives gets the receiver as first argument */

JNIEXPORT jlong JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_Create(JNIEnv *env, jobject self)
{
    return callJ(env, DRM, "create", "()J");
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_Init(JNIEnv *env, jobject self,
        jstring configDir)
{
    return callI(env, DRM, "init", "(" DPW STR ")I", self, configDir);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_SetDeviceId(JNIEnv *env,
        jobject self, jstring deviceId)
{
    return callI(env, DRM, "setDeviceId", "(" DPW STR ")I", self, deviceId);
}

JNIEXPORT void JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_Destroy(JNIEnv *env, jobject self)
{
    callV(env, DRM, "destroy", "(" DPW ")V", self);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_AddExtentionData(JNIEnv *env,
        jobject self, jstring key, jstring value)
{
    return callI(env, DRM, "addExtentionData", "(" DPW STR STR ")I", self, key, value);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_GetCFXData(JNIEnv *env,
        jobject self, jstring key, jobject value)
{
    return callI(env, DRM, "getCFXData", "(" DPW STR "Lcom/galvovex/drmkit/DmString;)I", self, key, value);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_SetCFXFileName(JNIEnv *env,
        jobject self, jstring file)
{
    return callI(env, DRM, "setCFXFileName", "(" DPW STR ")I", self, file);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_SetLicenseFileName(JNIEnv *env,
        jobject self, jstring file)
{
    return callI(env, DRM, "setLicenseFileName", "(" DPW STR ")I", self, file);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_SetCFXStream(JNIEnv *env,
        jobject self, jbyteArray data, jint len)
{
    return callI(env, DRM, "setCFXStream", "(" DPW "[BI)I", self, data, len);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_GetLicenseUrl(JNIEnv *env,
        jobject self, jobject urls, jobject count)
{
    return callI(env, DRM, "getLicenseUrl", "(" DPW DMLIST ")I", self, urls, count);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_GetContentUrl(JNIEnv *env,
        jobject self, jobject urls, jobject count)
{
    return callI(env, DRM, "getContentUrl", "(" DPW DMLIST ")I", self, urls, count);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_GetRenewLicenseUrl(JNIEnv *env,
        jobject self, jobject urls, jobject count)
{
    return callI(env, DRM, "getRenewLicenseUrl", "(" DPW DMLIST ")I", self, urls, count);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_GetReturnLicenseUrl(JNIEnv *env,
        jobject self, jobject urls, jobject count)
{
    return callI(env, DRM, "getReturnLicenseUrl", "(" DPW DMLIST ")I", self, urls, count);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_SaveLicense(JNIEnv *env,
        jobject self, jbyteArray data, jint len, jobject error)
{
    return callI(env, DRM, "saveLicense", "(" DPW "[BILcom/galvovex/drmkit/DmString;)I", self, data, len, error);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_ValidateReturn(JNIEnv *env,
        jobject self, jbyteArray data, jint len, jobject error)
{
    return callI(env, DRM, "validateReturn", "(" DPW "[BILcom/galvovex/drmkit/DmString;)I", self, data, len, error);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_GetRequest(JNIEnv *env,
        jobject self, jobject request)
{
    return callI(env, DRM, "getRequest", "(" DPW "Lcom/galvovex/drmkit/DmBytesArray;)I", self, request);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_GetRenewRequest(JNIEnv *env,
        jobject self, jobject request)
{
    return callI(env, DRM, "getRenewRequest", "(" DPW "Lcom/galvovex/drmkit/DmBytesArray;)I", self, request);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_GetReturnRequest(JNIEnv *env,
        jobject self, jobject request)
{
    return callI(env, DRM, "getReturnRequest", "(" DPW "Lcom/galvovex/drmkit/DmBytesArray;)I", self, request);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_GetExpiredTime(JNIEnv *env,
        jobject self, jobject expiredTime, jobject assetId)
{
    return callI(env, DRM, "getExpiredTime", "(" DPW "Lcom/galvovex/drmkit/DmString;Lcom/galvovex/drmkit/DmString;)I",
                 self, expiredTime, assetId);
}

/*
 * Returns 0 and sets mXEKDoc/mXEKStructureDoc to the handles of the CEBXDocWrapper the stand-in
 * opened (its fields mDoc/mStructureDoc), non-zero when the document did not open.
 */
JNIEXPORT jlong JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_DRMOpenXEKDoc(JNIEnv *env,
        jobject self, jstring path, jint color, jstring licence)
{
    jobject doc = callL(env, DRM, "openXEKDoc", "(" DPW STR "I" STR ")Lcom/galvovex/cebxkit/CEBXDocWrapper;",
                        self, path, color, licence);
    if (doc == NULL || (*env)->ExceptionCheck(env))
        return -1;
    setLong(env, self, "mXEKDoc", getLong(env, doc, "mDoc"));
    setLong(env, self, "mXEKStructureDoc", getLong(env, doc, "mStructureDoc"));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_DRMCloseXEKDoc(JNIEnv *env,
        jobject self, jobject doc)
{
    return callI(env, DRM, "closeXEKDoc", "(" DPW "Lcom/galvovex/cebxkit/CEBXDocWrapper;)I", self, doc);
}

JNIEXPORT jlong JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_nativeDRMOpenPDFDoc(JNIEnv *env,
        jobject self, jstring path, jstring licence)
{
    return callJ(env, DRM, "openPDFDoc", "(" DPW STR STR ")J", self, path, licence);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_nativeDRMClosePDFDoc(JNIEnv *env,
        jobject self, jobject doc)
{
    return callI(env, DRM, "closePDFDoc", "(" DPW "Lcom/galvovex/pdfkit/PDFDocWrapper;)I", self, doc);
}

JNIEXPORT jlong JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_nativeDRMOpenEPUBDoc(JNIEnv *env,
        jobject self, jstring path, jstring licence)
{
    return callJ(env, DRM, "openEPUBDoc", "(" DPW STR STR ")J", self, path, licence);
}

JNIEXPORT jint JNICALL Java_com_galvovex_drmkit_DRMProcessorWrapper_nativeDRMCloseEPUBDoc(JNIEnv *env,
        jobject self, jobject doc)
{
    return callI(env, DRM, "closeEPUBDoc", "(" DPW "Lcom/galvovex/epubkit/EPUBDocWrapper;)I", self, doc);
}
