/*
 * Stand-in for lonnpsdk, the vendor's LonWorks driver library that test_lon
 * (com.tridium.platLon.BLonPlatformServiceNpsdk) loads.
 * File mode: getDeviceFilePath0 returns the directory named by the environment setting
 * LON_DEVICE_DIR (null when unset), the Java then does plain file io on <dir>/<device>.
 * Native mode: the LDV calls drive one in-memory device that gives back what was written.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define HANDLE 1

static int opened;
static jbyte message[256];
static jint messageLength;

static void throwIo(JNIEnv *env, const char *msg)
{
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

////////////////////////////////////////////////////////////////
// BLonPlatformServiceNpsdk natives
////////////////////////////////////////////////////////////////

/** Returns $LON_DEVICE_DIR (file mode), or null when unset (native mode). */
JNIEXPORT jstring JNICALL Java_com_tridium_platLon_BLonPlatformServiceNpsdk_getDeviceFilePath0(JNIEnv *env, jobject self)
{
  const char *dir = getenv("LON_DEVICE_DIR");
  return dir == NULL ? NULL : (*env)->NewStringUTF(env, dir);
}

/** Opens the in-memory device and returns its handle; a null device name throws. */
JNIEXPORT jint JNICALL Java_com_tridium_platLon_BLonPlatformServiceNpsdk_ldvOpen0(JNIEnv *env, jobject self, jstring device)
{
  if (device == NULL)
  {
    throwIo(env, "ldvOpen0: null device");
    return -1;
  }
  opened = 1;
  messageLength = 0;
  return HANDLE;
}

/** Copies the message last written into buffer and returns its length (0 when none waits). */
JNIEXPORT jint JNICALL Java_com_tridium_platLon_BLonPlatformServiceNpsdk_ldvRead0(JNIEnv *env, jobject self, jint handle, jbyteArray buffer)
{
  if (buffer == NULL || handle != HANDLE || !opened)
  {
    throwIo(env, "ldvRead0: bad handle or null buffer");
    return -1;
  }
  jint n = messageLength < (*env)->GetArrayLength(env, buffer) ? messageLength : (*env)->GetArrayLength(env, buffer);
  (*env)->SetByteArrayRegion(env, buffer, 0, n, message);
  messageLength = 0;
  return n;
}

/** Keeps the first length bytes of buffer as the device's answer; arguments are checked before the handle. */
JNIEXPORT void JNICALL Java_com_tridium_platLon_BLonPlatformServiceNpsdk_ldvWrite0(JNIEnv *env, jobject self, jint handle, jbyteArray buffer, jint length)
{
  if (buffer == NULL || length < 0 || length > (*env)->GetArrayLength(env, buffer) || length > (jint) sizeof(message))
  {
    throwIo(env, "ldvWrite0: null buffer or bad length");
    return;
  }
  if (handle != HANDLE || !opened)
  {
    throwIo(env, "ldvWrite0: bad handle");
    return;
  }
  (*env)->GetByteArrayRegion(env, buffer, 0, length, message);
  messageLength = length;
}

/** Closes the device. */
JNIEXPORT void JNICALL Java_com_tridium_platLon_BLonPlatformServiceNpsdk_ldvClose0(JNIEnv *env, jobject self, jint handle)
{
  if (handle != HANDLE || !opened)
  {
    throwIo(env, "ldvClose0: bad handle");
    return;
  }
  opened = 0;
}
