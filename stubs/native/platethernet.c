/*
 * Stand-in for platethernet, the vendor's raw Ethernet (BACnet/Ethernet, PROFINET) library that
 * test_ethernet (com.tridium.platBacnet.BBacnetEthernetPlatformServiceNpsdk) loads. It offers one
 * in-memory loopback adapter, stub0, with the locally administered MAC 02:00:00:00:00:01: no
 * sockets, no privileges, no traffic. Each written frame comes back to bacnetRead0 with its
 * destination and source addresses swapped, as if the destination had answered it.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define ADAPTER "stub0"
#define HANDLE 1
#define MAX_FRAME 1514
#define QUEUE 16

typedef struct
{
  jint length;
  jbyte data[MAX_FRAME];
} Frame;

static const jbyte mac[6] = { 0x02, 0x00, 0x00, 0x00, 0x00, 0x01 };
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t arrived = PTHREAD_COND_INITIALIZER;
static Frame queue[QUEUE];
static int head, count, opened;

static void throwIllegal(JNIEnv *env, const char *msg)
{
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), msg);
}

static int isAdapter(JNIEnv *env, jstring name)
{
  if (name == NULL)
  {
    return 0;
  }
  const char *s = (*env)->GetStringUTFChars(env, name, NULL);
  int is = strcmp(s, ADAPTER) == 0;
  (*env)->ReleaseStringUTFChars(env, name, s);
  return is;
}

static void add(JNIEnv *env, jobject vector, const char *s)
{
  jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, vector), "add", "(Ljava/lang/Object;)Z");
  (*env)->CallBooleanMethod(env, vector, m, (*env)->NewStringUTF(env, s));
}

////////////////////////////////////////////////////////////////
// BacnetEthernetAdapterNpsdk natives
////////////////////////////////////////////////////////////////

/** Lists the one adapter: title, description and name. */
JNIEXPORT void JNICALL Java_com_tridium_platBacnet_BacnetEthernetAdapterNpsdk_queryForAdapters0(JNIEnv *env, jclass cls, jobject titles, jobject descs, jobject names)
{
  if (titles == NULL || descs == NULL || names == NULL)
  {
    throwIllegal(env, "queryForAdapters0: null list");
    return;
  }
  add(env, titles, "Loopback stand-in");
  add(env, descs, "In-memory loopback adapter, frames written are read back");
  add(env, names, ADAPTER);
}

/** Fills macAddress with the adapter's MAC; throws for an unknown adapter or a short array. */
JNIEXPORT void JNICALL Java_com_tridium_platBacnet_BacnetEthernetAdapterNpsdk_getAddress0(JNIEnv *env, jobject self, jstring adapterName, jbyteArray macAddress)
{
  if (!isAdapter(env, adapterName) || macAddress == NULL || (*env)->GetArrayLength(env, macAddress) < 6)
  {
    throwIllegal(env, "getAddress0: unknown adapter or bad address array");
    return;
  }
  (*env)->SetByteArrayRegion(env, macAddress, 0, 6, mac);
}

/** Opens the adapter and returns its handle, or -1 for an unknown adapter, a bad size or a null filter. */
JNIEXPORT jlong JNICALL Java_com_tridium_platBacnet_BacnetEthernetAdapterNpsdk_bacnetOpen0(JNIEnv *env, jobject self, jstring adapterName, jint recvBufSize, jstring bpf)
{
  if (!isAdapter(env, adapterName) || recvBufSize <= 0 || bpf == NULL)
  {
    return -1;
  }
  pthread_mutex_lock(&lock);
  opened = 1;
  head = count = 0;
  pthread_mutex_unlock(&lock);
  return HANDLE;
}

/** Closes the adapter and wakes a waiting bacnetRead0. */
JNIEXPORT void JNICALL Java_com_tridium_platBacnet_BacnetEthernetAdapterNpsdk_bacnetClose0(JNIEnv *env, jobject self, jlong handle)
{
  if (handle != HANDLE)
  {
    throwIllegal(env, "bacnetClose0: bad handle");
    return;
  }
  pthread_mutex_lock(&lock);
  opened = 0;
  pthread_cond_broadcast(&arrived);
  pthread_mutex_unlock(&lock);
}

/** Blocks until a frame comes back and copies it into packet; returns its length, or -2 once closed. */
JNIEXPORT jint JNICALL Java_com_tridium_platBacnet_BacnetEthernetAdapterNpsdk_bacnetRead0(JNIEnv *env, jobject self, jlong handle, jbyteArray packet)
{
  if (handle != HANDLE || packet == NULL)
  {
    throwIllegal(env, "bacnetRead0: bad handle or null packet");
    return -1;
  }
  Frame f;
  pthread_mutex_lock(&lock);
  while (opened && count == 0)
  {
    pthread_cond_wait(&arrived, &lock);
  }
  int ok = opened;
  if (ok)
  {
    f = queue[head];
    head = (head + 1) % QUEUE;
    count--;
  }
  pthread_mutex_unlock(&lock);
  if (!ok)
  {
    return -2;
  }
  jint n = f.length < (*env)->GetArrayLength(env, packet) ? f.length : (*env)->GetArrayLength(env, packet);
  (*env)->SetByteArrayRegion(env, packet, 0, n, f.data);
  return f.length;
}

/** Sends numBytes of packet: the frame is queued back with its addresses swapped. */
JNIEXPORT void JNICALL Java_com_tridium_platBacnet_BacnetEthernetAdapterNpsdk_bacnetWrite0(JNIEnv *env, jobject self, jlong handle, jbyteArray packet, jint numBytes)
{
  if (handle != HANDLE || packet == NULL || numBytes < 14 || numBytes > MAX_FRAME || numBytes > (*env)->GetArrayLength(env, packet))
  {
    throwIllegal(env, "bacnetWrite0: bad handle, packet or length");
    return;
  }
  pthread_mutex_lock(&lock);
  int ok = opened && count < QUEUE;
  if (ok)
  {
    Frame *f = &queue[(head + count) % QUEUE];
    f->length = numBytes;
    (*env)->GetByteArrayRegion(env, packet, 0, 6, f->data + 6);
    (*env)->GetByteArrayRegion(env, packet, 6, 6, f->data);
    (*env)->GetByteArrayRegion(env, packet, 12, numBytes - 12, f->data + 12);
    count++;
    pthread_cond_signal(&arrived);
  }
  pthread_mutex_unlock(&lock);
  if (!ok)
  {
    throwIllegal(env, "bacnetWrite0: adapter closed or queue full");
  }
}
