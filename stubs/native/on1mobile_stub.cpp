// Stand-in for the app's native (C++/Qt) side, which is not part of this repository.
// It implements every `native` method that the Java classes declare, on Debian's Qt 5 (Qt5Core):
// the QVariantMapAdaptor / QVariantListAdaptor natives do the real work on QVariantMap and
// QVariantList; the app-side callbacks only keep what they receive, in the map that the handle
// (context / self / obj) points to, so that Java can read it back through QVariantMapAdaptor.
// Callbacks that get no handle keep theirs in one app-wide map, reached through handle 0.
#include <jni.h>
#include <cstdarg>
#include <QByteArray>
#include <QMetaType>
#include <QRect>
#include <QSize>
#include <QSizeF>
#include <QString>
#include <QVariant>
#include <QVariantList>
#include <QVariantMap>

struct ONRational {
    int numerator;
    int denominator;
};
Q_DECLARE_METATYPE(ONRational)

static QVariantMap sAppMap;

static QVariantMap *mapOf(jlong ptr) {
    return ptr == 0 ? &sAppMap : reinterpret_cast<QVariantMap *>(ptr);
}

static QVariantList *listOf(jlong ptr) {
    return reinterpret_cast<QVariantList *>(ptr);
}

static QString toQString(JNIEnv *env, jstring s) {
    if (s == nullptr)
        return QString();
    const jchar *chars = env->GetStringChars(s, nullptr);
    QString result(reinterpret_cast<const QChar *>(chars), env->GetStringLength(s));
    env->ReleaseStringChars(s, chars);
    return result;
}

static jstring toJString(JNIEnv *env, const QString &s) {
    return env->NewString(reinterpret_cast<const jchar *>(s.utf16()), s.length());
}

static jobject newObject(JNIEnv *env, const char *cls, const char *sig, ...) {
    jclass c = env->FindClass(cls);
    jmethodID ctor = env->GetMethodID(c, "<init>", sig);
    va_list args;
    va_start(args, sig);
    jobject o = env->NewObjectV(c, ctor, args);
    va_end(args);
    env->DeleteLocalRef(c);
    return o;
}

static jobject toJava(JNIEnv *env, const QVariant &v);

static jobject toJavaList(JNIEnv *env, const QVariantList &list) {
    jobject result = newObject(env, "java/util/ArrayList", "()V");
    jmethodID add = env->GetMethodID(env->GetObjectClass(result), "add", "(Ljava/lang/Object;)Z");
    for (const QVariant &v : list) {
        jobject element = toJava(env, v);
        env->CallBooleanMethod(result, add, element);
        env->DeleteLocalRef(element);
    }
    return result;
}

static jobject toJavaMap(JNIEnv *env, const QVariantMap &map) {
    jobject result = newObject(env, "java/util/HashMap", "()V");
    jmethodID put = env->GetMethodID(env->GetObjectClass(result), "put",
                                     "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    for (auto it = map.cbegin(); it != map.cend(); ++it) {
        jobject key = toJString(env, it.key());
        jobject value = toJava(env, it.value());
        env->DeleteLocalRef(env->CallObjectMethod(result, put, key, value));
        env->DeleteLocalRef(key);
        env->DeleteLocalRef(value);
    }
    return result;
}

// Hands back what the Java callers cast to: Boolean, Integer, Long, Double, String, RectF for a
// rectangle; sizes, rationals, bytes, lists and maps as their plain Java counterparts.
static jobject toJava(JNIEnv *env, const QVariant &v) {
    if (v.userType() == qMetaTypeId<ONRational>()) {
        ONRational r = v.value<ONRational>();
        return newObject(env, "android/util/Rational", "(II)V", r.numerator, r.denominator);
    }
    switch (v.type()) {
    case QVariant::Bool:
        return newObject(env, "java/lang/Boolean", "(Z)V", (jboolean)v.toBool());
    case QVariant::Int:
        return newObject(env, "java/lang/Integer", "(I)V", (jint)v.toInt());
    case QVariant::LongLong:
        return newObject(env, "java/lang/Long", "(J)V", (jlong)v.toLongLong());
    case QVariant::Double:
        return newObject(env, "java/lang/Double", "(D)V", (jdouble)v.toDouble());
    case QVariant::String:
        return toJString(env, v.toString());
    case QVariant::Size: {
        QSize s = v.toSize();
        return newObject(env, "android/util/Size", "(II)V", s.width(), s.height());
    }
    case QVariant::SizeF: {
        QSizeF s = v.toSizeF();
        return newObject(env, "android/util/SizeF", "(FF)V", (jfloat)s.width(), (jfloat)s.height());
    }
    case QVariant::Rect: {
        QRect r = v.toRect();
        return newObject(env, "android/graphics/RectF", "(FFFF)V", (jfloat)r.x(), (jfloat)r.y(),
                         (jfloat)(r.x() + r.width()), (jfloat)(r.y() + r.height()));
    }
    case QVariant::ByteArray: {
        QByteArray bytes = v.toByteArray();
        jbyteArray array = env->NewByteArray(bytes.size());
        env->SetByteArrayRegion(array, 0, bytes.size(), reinterpret_cast<const jbyte *>(bytes.constData()));
        return array;
    }
    case QVariant::List:
        return toJavaList(env, v.toList());
    case QVariant::Map:
        return toJavaMap(env, v.toMap());
    default:
        return nullptr;
    }
}

static QByteArray bufferBytes(JNIEnv *env, jobject buffer) {
    return QByteArray(static_cast<const char *>(env->GetDirectBufferAddress(buffer)),
                      (int)env->GetDirectBufferCapacity(buffer));
}

static QByteArray arrayBytes(JNIEnv *env, jbyteArray array) {
    QByteArray bytes(env->GetArrayLength(array), 0);
    env->GetByteArrayRegion(array, 0, bytes.size(), reinterpret_cast<jbyte *>(bytes.data()));
    return bytes;
}

static void keepImage(jlong self, const QByteArray &data, jint width, jint height, jint pixelStride, jint rowStride) {
    QVariantMap *map = mapOf(self);
    map->insert("imageData", data);
    map->insert("width", width);
    map->insert("height", height);
    map->insert("pixelStride", pixelStride);
    map->insert("rowStride", rowStride);
}

static void count(jlong handle, const char *key) {
    QVariantMap *map = mapOf(handle);
    map->insert(key, map->value(key).toInt() + 1);
}

#define MAP_FN(name) JNICALL Java_com_seltaren_on1mobile_QVariantMapAdaptor_##name
#define LIST_FN(name) JNICALL Java_com_seltaren_on1mobile_QVariantListAdaptor_##name

extern "C" {

// ---- QVariantMapAdaptor ----
JNIEXPORT jlong MAP_FN(createMap)(JNIEnv *, jclass) {
    return reinterpret_cast<jlong>(new QVariantMap());
}

JNIEXPORT void MAP_FN(releaseMap)(JNIEnv *, jclass, jlong ptr) {
    if (ptr != 0)
        delete reinterpret_cast<QVariantMap *>(ptr);
}

JNIEXPORT jobjectArray MAP_FN(keySet)(JNIEnv *env, jclass, jlong ptr) {
    QStringList keys = mapOf(ptr)->keys();
    jobjectArray result = env->NewObjectArray(keys.size(), env->FindClass("java/lang/String"), nullptr);
    for (int i = 0; i < keys.size(); i++)
        env->SetObjectArrayElement(result, i, toJString(env, keys[i]));
    return result;
}

JNIEXPORT jobject MAP_FN(get)(JNIEnv *env, jclass, jlong ptr, jstring key) {
    QVariantMap *map = mapOf(ptr);
    QString k = toQString(env, key);
    return map->contains(k) ? toJava(env, map->value(k)) : nullptr;
}

JNIEXPORT void MAP_FN(putBool)(JNIEnv *env, jclass, jlong ptr, jstring key, jboolean value) {
    mapOf(ptr)->insert(toQString(env, key), (bool)value);
}

JNIEXPORT void MAP_FN(putInt)(JNIEnv *env, jclass, jlong ptr, jstring key, jint value) {
    mapOf(ptr)->insert(toQString(env, key), (int)value);
}

JNIEXPORT void MAP_FN(putLong)(JNIEnv *env, jclass, jlong ptr, jstring key, jlong value) {
    mapOf(ptr)->insert(toQString(env, key), (qlonglong)value);
}

JNIEXPORT void MAP_FN(putDouble)(JNIEnv *env, jclass, jlong ptr, jstring key, jdouble value) {
    mapOf(ptr)->insert(toQString(env, key), (double)value);
}

JNIEXPORT void MAP_FN(putString)(JNIEnv *env, jclass, jlong ptr, jstring key, jstring value) {
    mapOf(ptr)->insert(toQString(env, key), toQString(env, value));
}

JNIEXPORT void MAP_FN(putSize)(JNIEnv *env, jclass, jlong ptr, jstring key, jint width, jint height) {
    mapOf(ptr)->insert(toQString(env, key), QSize(width, height));
}

JNIEXPORT void MAP_FN(putSizeF)(JNIEnv *env, jclass, jlong ptr, jstring key, jfloat width, jfloat height) {
    mapOf(ptr)->insert(toQString(env, key), QSizeF(width, height));
}

JNIEXPORT void MAP_FN(putRational)(JNIEnv *env, jclass, jlong ptr, jstring key, jint n, jint d) {
    mapOf(ptr)->insert(toQString(env, key), QVariant::fromValue(ONRational{n, d}));
}

JNIEXPORT void MAP_FN(putRect)(JNIEnv *env, jclass, jlong ptr, jstring key, jint x, jint y, jint width, jint height) {
    mapOf(ptr)->insert(toQString(env, key), QRect(x, y, width, height));
}

JNIEXPORT void MAP_FN(putList)(JNIEnv *env, jclass, jlong ptr, jstring key, jlong listptr) {
    mapOf(ptr)->insert(toQString(env, key), *listOf(listptr));
}

// ---- QVariantListAdaptor ----
JNIEXPORT jlong LIST_FN(createList)(JNIEnv *, jclass) {
    return reinterpret_cast<jlong>(new QVariantList());
}

JNIEXPORT void LIST_FN(releaseList)(JNIEnv *, jclass, jlong ptr) {
    delete listOf(ptr);
}

JNIEXPORT void LIST_FN(addInt)(JNIEnv *, jclass, jlong ptr, jint value) {
    listOf(ptr)->append((int)value);
}

JNIEXPORT void LIST_FN(addDouble)(JNIEnv *, jclass, jlong ptr, jdouble value) {
    listOf(ptr)->append((double)value);
}

JNIEXPORT void LIST_FN(addString)(JNIEnv *env, jclass, jlong ptr, jstring value) {
    listOf(ptr)->append(toQString(env, value));
}

JNIEXPORT void LIST_FN(addSize)(JNIEnv *, jclass, jlong ptr, jint width, jint height) {
    listOf(ptr)->append(QSize(width, height));
}

JNIEXPORT void LIST_FN(addMap)(JNIEnv *, jclass, jlong ptr, jlong mapptr) {
    listOf(ptr)->append(*mapOf(mapptr));
}

// ---- CaptureOutputs ----
JNIEXPORT void JNICALL Java_com_seltaren_on1mobile_CaptureOutputs_captureStarted(JNIEnv *, jobject, jlong, jlong self) {
    mapOf(self)->insert("captureStarted", true);
}

JNIEXPORT void JNICALL Java_com_seltaren_on1mobile_CaptureOutputs_setCaptureMetadata(JNIEnv *, jobject, jlong self, jlong qvm) {
    mapOf(self)->insert(*mapOf(qvm));
}

JNIEXPORT void JNICALL Java_com_seltaren_on1mobile_CaptureOutputs_captureFinalized(JNIEnv *, jobject, jlong, jlong self) {
    mapOf(self)->insert("captureFinalized", true);
}

JNIEXPORT void JNICALL Java_com_seltaren_on1mobile_CaptureOutputs_captureCompleted(JNIEnv *, jobject, jlong, jlong self) {
    mapOf(self)->insert("captureCompleted", true);
}

JNIEXPORT void JNICALL Java_com_seltaren_on1mobile_CaptureOutputs_captureFailed(JNIEnv *, jobject, jlong, jlong self) {
    mapOf(self)->insert("captureFailed", true);
}

// ---- CaptureOutput ----
JNIEXPORT void JNICALL Java_com_seltaren_on1mobile_CaptureOutput_setCompressedArray(JNIEnv *env, jobject, jlong self, jbyteArray data) {
    mapOf(self)->insert("compressedData", arrayBytes(env, data));
}

JNIEXPORT void JNICALL Java_com_seltaren_on1mobile_CaptureOutput_setCompressedByteBuffer(JNIEnv *env, jobject, jlong self, jobject data) {
    mapOf(self)->insert("compressedData", bufferBytes(env, data));
}

JNIEXPORT void JNICALL Java_com_seltaren_on1mobile_CaptureOutput_setImageArray(JNIEnv *env, jobject, jlong self, jbyteArray data,
        jint width, jint height, jint pixelStride, jint rowStride) {
    keepImage(self, arrayBytes(env, data), width, height, pixelStride, rowStride);
}

JNIEXPORT void JNICALL Java_com_seltaren_on1mobile_CaptureOutput_setImageByteBuffer(JNIEnv *env, jobject, jlong self, jobject data,
        jint width, jint height, jint pixelStride, jint rowStride) {
    keepImage(self, bufferBytes(env, data), width, height, pixelStride, rowStride);
}

// ---- AndroidCameraSession ----
JNIEXPORT void JNICALL Java_com_seltaren_on1mobile_AndroidCameraSession_emitSettingsChanged(JNIEnv *, jobject, jlong context, jlong settings) {
    mapOf(context)->insert(*mapOf(settings));
}

// ---- SurfaceTextureListener ----
JNIEXPORT void JNICALL Java_com_seltaren_on1mobile_SurfaceTextureListener_frameAvailable(JNIEnv *, jobject, jlong obj, jobject) {
    count(obj, "frames");
}

// ---- ONQtNetworkAndroid ----
JNIEXPORT void JNICALL Java_com_seltaren_on1mobile_ONQtNetworkAndroid_doEmit(JNIEnv *, jobject, jlong obj, jboolean available) {
    mapOf(obj)->insert("connectionAvailable", (bool)available);
}

// ---- MBApplication ----
JNIEXPORT void JNICALL Java_com_seltaren_on1mobile_MBApplication_applicationDidReceiveMemoryWarning(JNIEnv *, jclass) {
    count(0, "memoryWarnings");
}

// ---- CrashReportController ----
JNIEXPORT void JNICALL Java_com_seltaren_ontoolbox_CrashReportController_installExceptionHandler(JNIEnv *env, jclass, jstring crashPath) {
    sAppMap.insert("crashPath", toQString(env, crashPath));
}

JNIEXPORT void JNICALL Java_com_seltaren_ontoolbox_CrashReportController_attachmentsForErrorReport(JNIEnv *, jclass, jobject, jobject) {
}

JNIEXPORT jboolean JNICALL Java_com_seltaren_ontoolbox_CrashReportController_shouldProcessErrorReport(JNIEnv *, jclass, jobject) {
    return JNI_TRUE;
}

}
