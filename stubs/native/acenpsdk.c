/*
 * Stand-in for acenpsdk, the vendor's ACE (Advanced Control Engine) IPC library that
 * test_ace (com.tridium.platAceIpc.BAceIpcPlatformServiceNpsdk) loads. startAce0 accepts
 * an existing directory as the ACE home and starts nothing; stopAce0 has nothing to stop.
 */
#include <jni.h>
#include <limits.h>
#include <sys/stat.h>

////////////////////////////////////////////////////////////////
// BAceIpcPlatformServiceNpsdk natives
////////////////////////////////////////////////////////////////

/** Returns 0 when location names an existing directory, -1 for null, too long or not a directory. */
JNIEXPORT jint JNICALL Java_com_tridium_platAceIpc_BAceIpcPlatformServiceNpsdk_startAce0(JNIEnv *env, jobject self, jstring location)
{
  if (location == NULL || (*env)->GetStringUTFLength(env, location) >= PATH_MAX)
  {
    return -1;
  }
  const char *path = (*env)->GetStringUTFChars(env, location, NULL);
  struct stat st;
  int rc = (stat(path, &st) == 0 && S_ISDIR(st.st_mode)) ? 0 : -1;
  (*env)->ReleaseStringUTFChars(env, location, path);
  return rc;
}

/** Stops the ACE: nothing was started, so there is nothing to do. */
JNIEXPORT jint JNICALL Java_com_tridium_platAceIpc_BAceIpcPlatformServiceNpsdk_stopAce0(JNIEnv *env, jobject self)
{
  return 0;
}
