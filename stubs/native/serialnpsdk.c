/*
 * Stand-in for serialnpsdk, the vendor's serial port library that test_serial
 * (com.tridium.platSerial.npsdk.BSerialPortPlatformServiceNpsdk) loads.
 * The ports are pseudo-terminal pairs opened on first use: the slot names are COM1..COMn,
 * the OS names the slave paths (/dev/pts/N); the masters stay open, unread. The environment
 * setting SERIAL_DEVICES (paths separated by ':') names the ports instead, e.g. for device mode.
 * termios sets the parameters, poll times the reads and writes; a pty has no modem lines, so
 * DTR and RTS are also kept in software.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define PTYS 2
#define MAX_PORTS 16
#define MAX_FD 1024
#define DTR 1
#define RTS 2
#define WRITE_TIMEOUT_MS 2000

static int portCount = -1;
static char *osNames[MAX_PORTS];
static unsigned char lines[MAX_FD];

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
  (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

/** Opens the ports once: the SERIAL_DEVICES paths, else PTYS pseudo-terminal pairs. */
static void openPorts()
{
  if (portCount >= 0)
  {
    return;
  }
  portCount = 0;
  char *list = getenv("SERIAL_DEVICES");
  if (list != NULL)
  {
    for (char *s = strtok(strdup(list), ":"); s != NULL && portCount < MAX_PORTS; s = strtok(NULL, ":"))
    {
      osNames[portCount++] = s;
    }
    return;
  }
  for (int i = 0; i < PTYS; i++)
  {
    int master = posix_openpt(O_RDWR | O_NOCTTY);
    if (master >= 0 && grantpt(master) == 0 && unlockpt(master) == 0)
    {
      osNames[portCount++] = strdup(ptsname(master));
    }
  }
}

static jobjectArray toArray(JNIEnv *env, int slots)
{
  jobjectArray a = (*env)->NewObjectArray(env, portCount, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (int i = 0; i < portCount; i++)
  {
    char slot[16];
    snprintf(slot, sizeof(slot), "COM%d", i + 1);
    (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, slots ? slot : osNames[i]));
  }
  return a;
}

/** Milliseconds left of timeout since start, or -1 (no limit) when timeout is negative. */
static int remaining(struct timespec *start, int timeout)
{
  if (timeout < 0)
  {
    return -1;
  }
  struct timespec now;
  clock_gettime(CLOCK_MONOTONIC, &now);
  long left = timeout - ((now.tv_sec - start->tv_sec) * 1000 + (now.tv_nsec - start->tv_nsec) / 1000000);
  return left > 0 ? (int) left : 0;
}

/** Reads at least want and at most max bytes into buf[off..] within timeout ms; returns the count. */
static int readBytes(JNIEnv *env, int fd, int timeout, jbyteArray buf, int off, int want, int max)
{
  struct timespec start;
  clock_gettime(CLOCK_MONOTONIC, &start);
  int got = 0;
  while (got < want)
  {
    struct pollfd p = { fd, POLLIN, 0 };
    if (poll(&p, 1, remaining(&start, timeout)) <= 0)
    {
      break;
    }
    jbyte chunk[4096];
    int n = read(fd, chunk, max - got < (int) sizeof(chunk) ? max - got : (int) sizeof(chunk));
    if (n <= 0)
    {
      break;
    }
    (*env)->SetByteArrayRegion(env, buf, off + got, n, chunk);
    got += n;
  }
  return got;
}

/** Writes all len bytes, waiting at most WRITE_TIMEOUT_MS each time the port is full. */
static void writeBytes(JNIEnv *env, int fd, const jbyte *b, int len)
{
  while (len > 0)
  {
    struct pollfd p = { fd, POLLOUT, 0 };
    int n = poll(&p, 1, WRITE_TIMEOUT_MS) > 0 ? write(fd, b, len) : -1;
    if (n < 0)
    {
      throwNew(env, "java/io/IOException", "write failed or timed out");
      return;
    }
    b += n;
    len -= n;
  }
}

static jboolean modemLine(int fd, int bit)
{
  int status = 0;
  return ioctl(fd, TIOCMGET, &status) == 0 && (status & bit) != 0;
}

static void setLine(int fd, int bit, int modemBit, jboolean on)
{
  ioctl(fd, on ? TIOCMBIS : TIOCMBIC, &modemBit);
  if (fd >= 0 && fd < MAX_FD)
  {
    lines[fd] = on ? (lines[fd] | bit) : (lines[fd] & ~bit);
  }
}

////////////////////////////////////////////////////////////////
// BSerialPortPlatformServiceNpsdk natives
////////////////////////////////////////////////////////////////

/** Returns the OS names of the ports. */
JNIEXPORT jobjectArray JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortPlatformServiceNpsdk_getOsPortNames0(JNIEnv *env, jobject self)
{
  openPorts();
  return toArray(env, 0);
}

/** Returns the slot names of the ports, COM1..COMn. */
JNIEXPORT jobjectArray JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortPlatformServiceNpsdk_getPortSlotNames0(JNIEnv *env, jobject self)
{
  openPorts();
  return toArray(env, 1);
}

////////////////////////////////////////////////////////////////
// BSerialPortNpsdk natives
////////////////////////////////////////////////////////////////

/** Opens devName raw, with DTR and RTS raised; returns the file descriptor or -1. */
JNIEXPORT jint JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_open0(JNIEnv *env, jobject self, jstring devName)
{
  if (devName == NULL)
  {
    return -1;
  }
  const char *path = (*env)->GetStringUTFChars(env, devName, NULL);
  int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
  (*env)->ReleaseStringUTFChars(env, devName, path);
  if (fd < 0)
  {
    return -1;
  }
  struct termios t;
  if (tcgetattr(fd, &t) == 0)
  {
    cfmakeraw(&t);
    t.c_cflag |= CLOCAL | CREAD;
    tcsetattr(fd, TCSANOW, &t);
  }
  setLine(fd, DTR, TIOCM_DTR, JNI_TRUE);
  setLine(fd, RTS, TIOCM_RTS, JNI_TRUE);
  return fd;
}

/** Returns the number of bytes waiting to be read, or -1. */
JNIEXPORT jint JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_available0(JNIEnv *env, jobject self, jint fd)
{
  int n;
  return ioctl(fd, FIONREAD, &n) == 0 ? n : -1;
}

/** Closes the port. */
JNIEXPORT void JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_close0(JNIEnv *env, jobject self, jint fd)
{
  close(fd);
}

/** Reads one byte (0..255) within rcvTimeout ms (-1: no limit), or returns -1 on timeout. */
JNIEXPORT jint JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_read0__II(JNIEnv *env, jobject self, jint fd, jint rcvTimeout)
{
  struct pollfd p = { fd, POLLIN, 0 };
  unsigned char c;
  return poll(&p, 1, rcvTimeout) > 0 && read(fd, &c, 1) == 1 ? c : -1;
}

/**
 * Reads into buf[off..off+len) within rcvTimeout ms: with a threshold, min(threshold, len) bytes,
 * else what is there once at least one byte came. Returns the count read.
 */
JNIEXPORT jint JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_read0__III_3BII(JNIEnv *env, jobject self, jint fd, jint rcvTimeout, jint rcvThreshold, jbyteArray buf, jint off, jint len)
{
  if (len == 0)
  {
    return 0;
  }
  int want = rcvThreshold > 0 ? (rcvThreshold < len ? rcvThreshold : len) : 1;
  return readBytes(env, fd, rcvTimeout, buf, off, want, rcvThreshold > 0 ? want : len);
}

/** Writes one byte. */
JNIEXPORT void JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_write0__II(JNIEnv *env, jobject self, jint fd, jint b)
{
  jbyte c = (jbyte) b;
  writeBytes(env, fd, &c, 1);
}

/** Writes b[off..off+len). */
JNIEXPORT void JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_write0__I_3BII(JNIEnv *env, jobject self, jint fd, jbyteArray b, jint off, jint len)
{
  jbyte *bytes = (*env)->GetByteArrayElements(env, b, NULL);
  writeBytes(env, fd, bytes + off, len);
  (*env)->ReleaseByteArrayElements(env, b, bytes, JNI_ABORT);
}

/** Waits until the written bytes have left the port. */
JNIEXPORT void JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_flush0(JNIEnv *env, jobject self, jint fd)
{
  tcdrain(fd);
}

/** Sets the baud rate (bits per second), data bits (5..8), stop bits (1, 2) and parity (0 none, 1 odd, 2 even, 3 mark, 4 space). */
JNIEXPORT void JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_setSerialPortParams0(JNIEnv *env, jobject self, jint fd, jint baudRate, jint dataBits, jint stopBits, jint parity)
{
  static const int rates[][2] = { { 50, B50 }, { 75, B75 }, { 110, B110 }, { 134, B134 }, { 150, B150 }, { 200, B200 },
    { 300, B300 }, { 600, B600 }, { 1200, B1200 }, { 1800, B1800 }, { 2400, B2400 }, { 4800, B4800 }, { 9600, B9600 },
    { 19200, B19200 }, { 38400, B38400 }, { 57600, B57600 }, { 115200, B115200 } };
  static const int sizes[] = { CS5, CS6, CS7, CS8 };
  int speed = -1;
  for (unsigned i = 0; i < sizeof(rates) / sizeof(rates[0]); i++)
  {
    if (rates[i][0] == baudRate)
    {
      speed = rates[i][1];
    }
  }
  if (speed < 0 || dataBits < 5 || dataBits > 8)
  {
    throwNew(env, "java/lang/UnsupportedOperationException", "unsupported baud rate or data bits");
    return;
  }
  struct termios t;
  if (tcgetattr(fd, &t) != 0)
  {
    return;
  }
  cfsetispeed(&t, speed);
  cfsetospeed(&t, speed);
  t.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD | CMSPAR);
  t.c_cflag |= sizes[dataBits - 5] | (stopBits == 2 ? CSTOPB : 0);
  t.c_cflag |= parity == 0 ? 0 : PARENB | (parity == 1 || parity == 3 ? PARODD : 0) | (parity >= 3 ? CMSPAR : 0);
  tcsetattr(fd, TCSANOW, &t);
}

/** Sets flow control: bits 1|2 RTS/CTS (in|out), 4 XON/XOFF in, 8 XON/XOFF out. */
JNIEXPORT void JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_setFlowControlMode0(JNIEnv *env, jobject self, jint fd, jint mode)
{
  struct termios t;
  if (tcgetattr(fd, &t) != 0)
  {
    return;
  }
  t.c_cflag = (t.c_cflag & ~CRTSCTS) | ((mode & 3) ? CRTSCTS : 0);
  t.c_iflag = (t.c_iflag & ~(IXON | IXOFF)) | ((mode & 4) ? IXOFF : 0) | ((mode & 8) ? IXON : 0);
  tcsetattr(fd, TCSANOW, &t);
}

/** Carrier detect, from the modem lines (false on a pty). */
JNIEXPORT jboolean JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_isCD0(JNIEnv *env, jobject self, jint fd)
{
  return modemLine(fd, TIOCM_CD);
}

/** Clear to send, from the modem lines (false on a pty). */
JNIEXPORT jboolean JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_isCTS0(JNIEnv *env, jobject self, jint fd)
{
  return modemLine(fd, TIOCM_CTS);
}

/** Data set ready, from the modem lines (false on a pty). */
JNIEXPORT jboolean JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_isDSR0(JNIEnv *env, jobject self, jint fd)
{
  return modemLine(fd, TIOCM_DSR);
}

/** Ring indicator, from the modem lines (false on a pty). */
JNIEXPORT jboolean JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_isRI0(JNIEnv *env, jobject self, jint fd)
{
  return modemLine(fd, TIOCM_RI);
}

/** Data terminal ready as last set. */
JNIEXPORT jboolean JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_isDTR0(JNIEnv *env, jobject self, jint fd)
{
  return fd >= 0 && fd < MAX_FD && (lines[fd] & DTR);
}

/** Request to send as last set. */
JNIEXPORT jboolean JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_isRTS0(JNIEnv *env, jobject self, jint fd)
{
  return fd >= 0 && fd < MAX_FD && (lines[fd] & RTS);
}

/** Sets data terminal ready. */
JNIEXPORT void JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_setDTR0(JNIEnv *env, jobject self, jint fd, jboolean flag)
{
  setLine(fd, DTR, TIOCM_DTR, flag);
}

/** Sets request to send. */
JNIEXPORT void JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_setRTS0(JNIEnv *env, jobject self, jint fd, jboolean flag)
{
  setLine(fd, RTS, TIOCM_RTS, flag);
}

/** Holds a break on the line for duration ms. */
JNIEXPORT void JNICALL Java_com_tridium_platSerial_npsdk_BSerialPortNpsdk_sendBreak0(JNIEnv *env, jobject self, jint fd, jint duration)
{
  ioctl(fd, TIOCSBRK);
  usleep(duration * 1000);
  ioctl(fd, TIOCCBRK);
}
