package com.tridium.nre.platform;

import java.io.File;

/**
 * Stand-in for Niagara's IPlatformProvider (a proprietary NRE interface): what
 * a platform's native layer provides to the NRE. Only the methods the provider
 * tests call; string arguments that are null or too long are refused with the
 * method's failure value (-1, false, null or 0), never with an exception.
 */
public interface IPlatformProvider
{
////////////////////////////////////////////////////////////////
// System information
////////////////////////////////////////////////////////////////

  /** Operating system name, letters, digits and '-' only. */
  String getOsName();
  /** Operating system version, dot-separated numbers. */
  String getOsVersion();
  /** Operating system description, free text. */
  String getOsDescription();
  /** CPU architecture, letters, digits and '-' only. */
  String getOsArchitecture();
  /** Whether the operating system can be installed through Niagara. */
  boolean isOsInstallable();
  /** The host id (a trailing '#' marks an indeterminate id). */
  String getHostId();
  /** The host's model name. */
  String getHostModel();
  /** The host model's version, empty or dot-separated numbers. */
  String getHostModelVersion();
  /** The host's product name. */
  String getHostProduct();
  /** The host's vendor. */
  String getHostVendor();
  /** The host's serial number. */
  String getHostSerialNumber();
  /** The host's parts as {@code <parts><part .../></parts>}, or "". */
  String getHostParts();

////////////////////////////////////////////////////////////////
// Daemon utilities
////////////////////////////////////////////////////////////////

  /** Default of "allow station restart". */
  boolean getAllowStationRestartDefault();
  /** Whether the platform daemon may be restarted. */
  boolean allowPlatformDaemonRestart();
  /** Whether a platform daemon shutdown was requested. */
  boolean platformDaemonShutdownRequested();
  /** Default of "allow brand change". */
  boolean getAllowBrandChangeDefault();
  /** Whether licenses are read-only. */
  boolean isLicenseReadonly();
  /** Whether the installed software is read-only. */
  boolean isSoftwareReadonly();
  /** Whether niagara.home is read-only. */
  boolean isNiagaraHomeReadonly();
  /** Comma list of the runtime profiles supported. */
  String getSupportedRuntimeProfiles();
  /** Comma list of the runtime profiles required. */
  String getRequiredRuntimeProfiles();
  /** Whether the station's platform settings are read-only. */
  boolean isStationPlatformReadonly();
  /** Whether this is an embedded platform. */
  boolean isEmbedded();
  /** Whether the platform daemon's debug mode is supported. */
  boolean isDaemonDebugSupported();
  /** Whether a secure platform is required. */
  boolean requireSecurePlatform();
  /** Whether a subscription is required. */
  boolean requireSubscription();
  /** Tell the platform an application's status; false if refused. */
  boolean notifyApplicationStatus(String type, String name, int status);
  /** Whether SSH is supported. */
  boolean isSSHSupported();
  /** The SSH port. */
  int getSSHPort();
  /** The platform's temporary directory. */
  String getTempDirPath();

////////////////////////////////////////////////////////////////
// Diagnostics
////////////////////////////////////////////////////////////////

  /** Whether native diagnostics commands are supported. */
  boolean supportsNativeDiagnostics();
  /** The commands as {description, command} pairs, null if unsupported. */
  String[][] getNativeDiagnosticsCommands();
  /** The output of command i, null if unsupported or i is out of range. */
  String executeNativeDiagnosticsCommand(int i);

////////////////////////////////////////////////////////////////
// File systems
////////////////////////////////////////////////////////////////

  /** Every file system (mount point), each once. */
  String[] getAllFileSystemNames();
  /** The file system holding the path, null if refused. */
  String getFileSystemName(String path);
  /** The display name of the path's file system, null if refused. */
  String getFileSystemDisplayName(String path);
  /** Free bytes of the path's file system, -1 if refused. */
  long getFreeBytes(String path);
  /** Total bytes of the path's file system, -1 if refused. */
  long getTotalBytes(String path);
  /** Maximum number of files of the path's file system, -1 if unknown. */
  long getMaxFileCount(String path);
  /** Current number of files of the path's file system, -1 if unknown. */
  long getCurrentFileCount(String path);
  /** Whether the path is a regular file. */
  boolean isFileRegular(String path);
  /** Lock the file; a lock id, or -1. */
  int lockFile(String path);
  /** Unlock a lock of lockFile; 0, or -1. */
  int unlockFile(String path, int lockId);
  /** Alternative database directory, or null. */
  String getAltDatabasePath();
  /** Alternative archive directory, or null. */
  String getAltArchivePath();
  /** Alternative zipped-archive directory, or null. */
  String getAltArchiveZipPath();
  /** Number of archive backups kept. */
  int getArchiveBackupCount();

////////////////////////////////////////////////////////////////
// TCP/IP
////////////////////////////////////////////////////////////////

  /** The hosts file. */
  String getHostFileName();
  /** The network settings as {@code <tcpIpSettings>} XML. */
  String getNetworkSettingsXML();
  /** Apply network settings XML; 0, or -1 if refused. */
  int setNetworkSettingsXML(String xml);
  /** The network adapter ids. */
  String[] getAdapterNames();
  /** Whether the platform uses POSIX sockets. */
  boolean usesPosixSockets();

////////////////////////////////////////////////////////////////
// Time
////////////////////////////////////////////////////////////////

  /** Whether system time and time zone are read-only. */
  boolean isSystemTimeReadonly();
  /** Set the time zone by Olson id; 0, or -1 if refused. */
  int setNativeTimeZone(String olsonId);
  /** Set the system time (epoch ms); 0, or -1 if refused. */
  int setSystemTime(long epochMs);

////////////////////////////////////////////////////////////////
// Performance
////////////////////////////////////////////////////////////////

  /** Free physical memory in bytes. */
  long getFreePhysicalMemoryBytes();
  /** Total physical memory in bytes. */
  long getTotalPhysicalMemoryBytes();
  /** Current CPU utilization, 0 to 100. */
  int getCurrentCPUUtilization();
  /** Overall CPU utilization since start, 0 to 100. */
  int getOverallCPUUtilization();
  /** Idle time of one cpu, or of all for -1. */
  long getIdleTime(int cpu);
  /** CPU time of the named process (null: this process); 0 if not found, -1 if refused. */
  long getCpuTime(String processName, boolean includeChildren);

////////////////////////////////////////////////////////////////
// Counters, process, watchdog
////////////////////////////////////////////////////////////////

  /** A rising millisecond counter. */
  long getTickCount();
  /** A rising nanosecond counter. */
  long getNanoCount();
  /** This process's id. */
  long getProcessId();
  /** Print the threads' stacks. */
  void dumpThreads();
  /** Create a watchdog; 0, or -1. */
  int createWatchdog(String name);
  /** Destroy a watchdog; 0, or -1. */
  int destroyWatchdog(String name);
  /** A watchdog's cycles, or -1. */
  int getWatchdogCycles(String name);
  /** A watchdog's policy, or -1. */
  int getWatchdogPolicy(String name);
  /** A watchdog's timeout in ms, or -1. */
  int getWatchdogTimeout(String name);
  /** Update a watchdog; 0, or -1. */
  int updateWatchdog(String name, int cycles, int policy, int timeoutMs);

////////////////////////////////////////////////////////////////
// Key material
////////////////////////////////////////////////////////////////

  /** Whether key material needs an upgrade. */
  boolean checkForKeyMaterialUpgrade(File dir, String key);
  /** Whether key material recovery is supported. */
  boolean supportsKeyMaterialRecovery();
  /** The key material, or null. */
  byte[] getKeyMaterial(File dir, String key);
  /** Store key material (null deletes it); false if refused. */
  boolean setKeyMaterial(File dir, String key, byte[] data);
  /** When the key material was last set (epoch ms), or 0. */
  long getKeyMaterialLastModified(File dir, String key);

////////////////////////////////////////////////////////////////
// NRE configuration
////////////////////////////////////////////////////////////////

  /** Whether the NRE memory configuration is supported. */
  boolean supportsNREConfiguration();
  /** The system reserve memory pool. */
  NREMemoryPool getNRESystemReserveMemoryPool();
  /** The Java heap memory pool. */
  NREMemoryPool getNREHeapMemoryPool();
  /** The code cache memory pool. */
  NREMemoryPool getNRECodeCacheMemoryPool();
  /** The metaspace memory pool. */
  NREMemoryPool getNREMetaSpaceMemoryPool();
  /** The RAM disk memory pool. */
  NREMemoryPool getNRERamDiskMemoryPool();

////////////////////////////////////////////////////////////////
// System passphrase, authentication, system log
////////////////////////////////////////////////////////////////

  /** Whether the system passphrase is read-only. */
  boolean isSystemPassphraseReadonly();
  /** Change the system passphrase; 0, or -1 if refused (read-only, wrong current, bad values). */
  int setSystemPassphrase(String currentPassphrase, String newPassphrase);
  /** The authentication types supported, {@code <scheme>/<domain>}. */
  String[] getAuthenticationTypes();
  /** Whether the authentication settings are read-only. */
  boolean isAuthenticationReadonly();
  /** Whether the user's password is correct. */
  boolean authenticate(String user, String password);
  /** Whether messages can be written to the system log. */
  boolean isSystemLogWritable();
  /** Whether the system log can be read. */
  boolean isSystemLogReadable();
  /** Write a message to the system log; false if refused. */
  boolean writeSystemLog(String message);
  /** The recent system log text, or null if it cannot be read. */
  String readSystemLog();
}
