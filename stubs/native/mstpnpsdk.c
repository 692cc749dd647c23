/*
 * Stand-in for mstpnpsdk, the vendor's BACnet MS/TP driver library that test_mstp
 * (com.tridium.platMstp.BBacnetMstpPlatformServiceNpsdk) loads. No serial port is used:
 * the driver is an in-memory trunk on which the destination answers each sent frame with
 * the same data, so rcvFrame0 hands every sent frame back with the destination as its source.
 */
#include <jni.h>
#include <pthread.h>

#define HANDLE 1
#define MAX_DATA 501
#define QUEUE 64

typedef struct
{
  jbyte src;
  jboolean der;
  jint length;
  jbyte data[MAX_DATA];
} Frame;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t arrived = PTHREAD_COND_INITIALIZER;
static Frame queue[QUEUE];
static int head, count, opened;
static jint baudRate, address, maxMaster, maxInfoFrames;

static void throwIo(JNIEnv *env, const char *msg)
{
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

////////////////////////////////////////////////////////////////
// BBacnetMstpPlatformServiceNpsdk natives
////////////////////////////////////////////////////////////////

/** Initializes the driver layer: nothing to prepare. */
JNIEXPORT jboolean JNICALL Java_com_tridium_platMstp_BBacnetMstpPlatformServiceNpsdk_init0(JNIEnv *env, jobject self)
{
  return JNI_TRUE;
}

/** Cleans up the driver layer: nothing to release. */
JNIEXPORT void JNICALL Java_com_tridium_platMstp_BBacnetMstpPlatformServiceNpsdk_cleanup0(JNIEnv *env, jobject self)
{
}

/** Opens the trunk with the given settings (the port is not used) and returns its handle. */
JNIEXPORT jint JNICALL Java_com_tridium_platMstp_BBacnetMstpPlatformServiceNpsdk_openDriver0(JNIEnv *env, jobject self, jstring port, jint baud, jint addr, jint maxM, jint maxInfo)
{
  pthread_mutex_lock(&lock);
  opened = 1;
  head = count = 0;
  baudRate = baud;
  address = addr;
  maxMaster = maxM;
  maxInfoFrames = maxInfo;
  pthread_mutex_unlock(&lock);
  return HANDLE;
}

/** Closes the trunk and wakes a waiting rcvFrame0. */
JNIEXPORT void JNICALL Java_com_tridium_platMstp_BBacnetMstpPlatformServiceNpsdk_closeDriver0(JNIEnv *env, jobject self, jint handle)
{
  pthread_mutex_lock(&lock);
  opened = 0;
  pthread_cond_broadcast(&arrived);
  pthread_mutex_unlock(&lock);
}

/** Blocks until a frame arrives and fills frame with it; throws once the trunk is closed. */
JNIEXPORT void JNICALL Java_com_tridium_platMstp_BBacnetMstpPlatformServiceNpsdk_rcvFrame0(JNIEnv *env, jobject self, jint handle, jobject frame)
{
  Frame f;
  pthread_mutex_lock(&lock);
  while (opened && count == 0)
  {
    pthread_cond_wait(&arrived, &lock);
  }
  int ok = opened && handle == HANDLE;
  if (ok)
  {
    f = queue[head];
    head = (head + 1) % QUEUE;
    count--;
  }
  pthread_mutex_unlock(&lock);
  if (!ok)
  {
    throwIo(env, "rcvFrame0: driver closed");
    return;
  }
  jclass cls = (*env)->GetObjectClass(env, frame);
  jbyteArray data = (*env)->NewByteArray(env, f.length);
  (*env)->SetByteArrayRegion(env, data, 0, f.length, f.data);
  (*env)->CallVoidMethod(env, frame, (*env)->GetMethodID(env, cls, "setSrcAddr", "(B)V"), f.src);
  (*env)->CallVoidMethod(env, frame, (*env)->GetMethodID(env, cls, "setData", "([B)V"), data);
  (*env)->CallVoidMethod(env, frame, (*env)->GetMethodID(env, cls, "setDataExpectingReply", "(Z)V"), f.der);
}

/** Sends data to destination: the destination's answer, the same data, is queued for rcvFrame0. */
JNIEXPORT void JNICALL Java_com_tridium_platMstp_BBacnetMstpPlatformServiceNpsdk_sendFrame0(JNIEnv *env, jobject self, jint handle, jbyte destination, jbyteArray data, jboolean der)
{
  if (data == NULL || (*env)->GetArrayLength(env, data) > MAX_DATA)
  {
    throwIo(env, "sendFrame0: null or too long data");
    return;
  }
  pthread_mutex_lock(&lock);
  int ok = opened && handle == HANDLE && count < QUEUE;
  if (ok)
  {
    Frame *f = &queue[(head + count) % QUEUE];
    f->src = destination;
    f->der = der;
    f->length = (*env)->GetArrayLength(env, data);
    (*env)->GetByteArrayRegion(env, data, 0, f->length, f->data);
    count++;
    pthread_cond_signal(&arrived);
  }
  pthread_mutex_unlock(&lock);
  if (!ok)
  {
    throwIo(env, "sendFrame0: driver closed or trunk full");
  }
}

/** Sets the baud rate. */
JNIEXPORT void JNICALL Java_com_tridium_platMstp_BBacnetMstpPlatformServiceNpsdk_setBaudRate0(JNIEnv *env, jobject self, jint handle, jint baud)
{
  baudRate = baud;
}

/** Sets this node's MS/TP address. */
JNIEXPORT void JNICALL Java_com_tridium_platMstp_BBacnetMstpPlatformServiceNpsdk_setAddress0(JNIEnv *env, jobject self, jint handle, jint addr)
{
  address = addr;
}

/** Returns this node's MS/TP address. */
JNIEXPORT jint JNICALL Java_com_tridium_platMstp_BBacnetMstpPlatformServiceNpsdk_getAddress0(JNIEnv *env, jobject self, jint handle)
{
  return address;
}

/** Sets the highest master address polled. */
JNIEXPORT void JNICALL Java_com_tridium_platMstp_BBacnetMstpPlatformServiceNpsdk_setMaxMaster0(JNIEnv *env, jobject self, jint handle, jint max)
{
  maxMaster = max;
}

/** Sets the number of frames sent per token. */
JNIEXPORT void JNICALL Java_com_tridium_platMstp_BBacnetMstpPlatformServiceNpsdk_setMaxInfoFrames0(JNIEnv *env, jobject self, jint handle, jint max)
{
  maxInfoFrames = max;
}
