package com.tridium.nre.platform;

import com.tridium.nre.security.SecurityInitializer;
import com.tridium.nre.util.IPAddressUtil;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.Sha2Crypt;

/**
 * Stand-in for Niagara's NativePlatformProviderNpsdk, the platform provider
 * whose native side a platform vendor writes. This one is Java and reads this
 * Linux machine: /proc, java.lang.management, the mount table and the network
 * interfaces. It changes nothing on the machine: network settings, system
 * time, system passphrase and authentication are reported read-only. Its own
 * state: an in-memory watchdog table (watchdogs never fire), key material
 * files, its user file and system log under niagara.user.home.
 */
public class NativePlatformProviderNpsdk
  implements IPlatformProvider
{
////////////////////////////////////////////////////////////////
// System information
////////////////////////////////////////////////////////////////

  @Override
  public String getOsName()
  {
    return System.getProperty("os.name").toLowerCase().replaceAll("[^a-z0-9-]", "-");
  }

  /** The kernel version up to the first character that is not a digit or '.'. */
  @Override
  public String getOsVersion()
  {
    String v = System.getProperty("os.version").replaceFirst("[^0-9.].*", "");
    return v.replaceAll("\\.+$", "");
  }

  /** PRETTY_NAME of /etc/os-release, else os.name and os.version. */
  @Override
  public String getOsDescription()
  {
    for (String line : readLines("/etc/os-release"))
    {
      if (line.startsWith("PRETTY_NAME="))
      {
        return line.substring(12).replace("\"", "");
      }
    }
    return System.getProperty("os.name") + " " + System.getProperty("os.version");
  }

  @Override
  public String getOsArchitecture()
  {
    return System.getProperty("os.arch").replaceAll("[^A-Za-z0-9-]", "-");
  }

  @Override
  public boolean isOsInstallable()
  {
    return false;
  }

  /** Vendor prefix and the first 16 hex digits of /etc/machine-id; indeterminate ('#') without it. */
  @Override
  public String getHostId()
  {
    String id = getMachineId();
    if (id.length() < 16)
    {
      return HOST_ID_PREFIX + "#";
    }
    id = id.substring(0, 16).toUpperCase();
    return HOST_ID_PREFIX + "-" + id.substring(0, 4) + "-" + id.substring(4, 8) + "-" +
      id.substring(8, 12) + "-" + id.substring(12, 16);
  }

  @Override
  public String getHostModel()
  {
    return "npsdk-standin-linux";
  }

  @Override
  public String getHostModelVersion()
  {
    return "1.0";
  }

  @Override
  public String getHostProduct()
  {
    return "NPSDK Stand-in Linux Host";
  }

  @Override
  public String getHostVendor()
  {
    return "npsdk-standin";
  }

  /** /etc/machine-id. */
  @Override
  public String getHostSerialNumber()
  {
    return getMachineId();
  }

  @Override
  public String getHostParts()
  {
    return "<parts/>";
  }

////////////////////////////////////////////////////////////////
// Daemon utilities
////////////////////////////////////////////////////////////////

  @Override
  public boolean getAllowStationRestartDefault()
  {
    return true;
  }

  @Override
  public boolean allowPlatformDaemonRestart()
  {
    return false;
  }

  @Override
  public boolean platformDaemonShutdownRequested()
  {
    return false;
  }

  @Override
  public boolean getAllowBrandChangeDefault()
  {
    return false;
  }

  @Override
  public boolean isLicenseReadonly()
  {
    return false;
  }

  @Override
  public boolean isSoftwareReadonly()
  {
    return isNiagaraHomeReadonly();
  }

  /** Whether this process cannot write niagara.home. */
  @Override
  public boolean isNiagaraHomeReadonly()
  {
    return !Files.isWritable(Path.of(System.getProperty("niagara.home")));
  }

  @Override
  public String getSupportedRuntimeProfiles()
  {
    return "rt";
  }

  @Override
  public String getRequiredRuntimeProfiles()
  {
    return "rt";
  }

  @Override
  public boolean isStationPlatformReadonly()
  {
    return false;
  }

  @Override
  public boolean isEmbedded()
  {
    return false;
  }

  @Override
  public boolean isDaemonDebugSupported()
  {
    return false;
  }

  @Override
  public boolean requireSecurePlatform()
  {
    return true;
  }

  @Override
  public boolean requireSubscription()
  {
    return false;
  }

  /** Record the status of the application type/name. */
  @Override
  public boolean notifyApplicationStatus(String type, String name, int status)
  {
    if (!isValid(type, MAX_NAME) || !isValid(name, MAX_NAME))
    {
      return false;
    }
    return true;
  }

  @Override
  public boolean isSSHSupported()
  {
    return false;
  }

  @Override
  public int getSSHPort()
  {
    return 22;
  }

  /** java.io.tmpdir. */
  @Override
  public String getTempDirPath()
  {
    return System.getProperty("java.io.tmpdir");
  }

////////////////////////////////////////////////////////////////
// Diagnostics
////////////////////////////////////////////////////////////////

  @Override
  public boolean supportsNativeDiagnostics()
  {
    return false;
  }

  @Override
  public String[][] getNativeDiagnosticsCommands()
  {
    return null;
  }

  @Override
  public String executeNativeDiagnosticsCommand(int i)
  {
    return null;
  }

////////////////////////////////////////////////////////////////
// File systems
////////////////////////////////////////////////////////////////

  /** The mount points of /proc/mounts, each once. */
  @Override
  public String[] getAllFileSystemNames()
  {
    return getMounts().keySet().toArray(new String[0]);
  }

  /** The longest mount point that is the path or one of its parents (the path need not exist). */
  @Override
  public String getFileSystemName(String path)
  {
    if (!isValid(path, MAX_PATH))
    {
      return null;
    }
    String p = new File(path).getAbsolutePath();
    String best = null;
    for (String mount : getMounts().keySet())
    {
      String prefix = mount.endsWith("/") ? mount : mount + "/";
      if ((p.equals(mount) || p.startsWith(prefix)) && (best == null || mount.length() > best.length()))
      {
        best = mount;
      }
    }
    return best;
  }

  /** "device (type)" of the path's file system. */
  @Override
  public String getFileSystemDisplayName(String path)
  {
    String fs = getFileSystemName(path);
    return fs == null ? null : getMounts().get(fs);
  }

  @Override
  public long getFreeBytes(String path)
  {
    String fs = getFileSystemName(path);
    return fs == null ? -1 : new File(fs).getUsableSpace();
  }

  @Override
  public long getTotalBytes(String path)
  {
    String fs = getFileSystemName(path);
    return fs == null ? -1 : new File(fs).getTotalSpace();
  }

  /** Unknown (-1): Java cannot read the inode counts. */
  @Override
  public long getMaxFileCount(String path)
  {
    return -1;
  }

  /** Unknown (-1): Java cannot read the inode counts. */
  @Override
  public long getCurrentFileCount(String path)
  {
    return -1;
  }

  @Override
  public boolean isFileRegular(String path)
  {
    return isValid(path, MAX_PATH) && Files.isRegularFile(Path.of(path));
  }

  /** Lock an existing file exclusively; the id for unlockFile, or -1 if it is locked already. */
  @Override
  public int lockFile(String path)
  {
    if (!isValid(path, MAX_PATH))
    {
      return -1;
    }
    try
    {
      FileChannel channel = FileChannel.open(Path.of(path), StandardOpenOption.WRITE);
      FileLock lock = null;
      try
      {
        lock = channel.tryLock();
      }
      catch (IOException | OverlappingFileLockException e)
      {
        // locked by this process already, or not lockable
      }
      if (lock == null)
      {
        channel.close();
        return -1;
      }
      synchronized (locks)
      {
        locks.put(++lastLockId + ":" + path, lock);
        return lastLockId;
      }
    }
    catch (IOException e)
    {
      return -1;
    }
  }

  @Override
  public int unlockFile(String path, int lockId)
  {
    if (!isValid(path, MAX_PATH))
    {
      return -1;
    }
    FileLock lock;
    synchronized (locks)
    {
      lock = locks.remove(lockId + ":" + path);
    }
    try
    {
      if (lock == null)
      {
        return -1;
      }
      lock.channel().close();
      return 0;
    }
    catch (IOException e)
    {
      return -1;
    }
  }

  @Override
  public String getAltDatabasePath()
  {
    return null;
  }

  @Override
  public String getAltArchivePath()
  {
    return null;
  }

  @Override
  public String getAltArchiveZipPath()
  {
    return null;
  }

  @Override
  public int getArchiveBackupCount()
  {
    return 1;
  }

////////////////////////////////////////////////////////////////
// TCP/IP
////////////////////////////////////////////////////////////////

  @Override
  public String getHostFileName()
  {
    return "/etc/hosts";
  }

  /**
   * The settings of this machine, read-only: host name, resolv.conf domain
   * and IPv4 name servers, the default gateway of /proc/net/route, and one
   * adapter per network interface but loopback.
   */
  @Override
  public String getNetworkSettingsXML()
  {
    String domain = "";
    List<String> dns = new ArrayList<>();
    for (String line : readLines("/etc/resolv.conf"))
    {
      String[] f = line.trim().split("\\s+");
      if (f.length > 1 && f[0].equals("nameserver") && IPAddressUtil.isIpv4Address(f[1]))
      {
        dns.add(f[1]);
      }
      else if (f.length > 1 && (f[0].equals("domain") || (f[0].equals("search") && domain.isEmpty())))
      {
        domain = f[1];
      }
    }

    StringBuilder x = new StringBuilder("<tcpIpSettings");
    attr(x, "hostname", readLines("/proc/sys/kernel/hostname").stream().findFirst().orElse(""));
    attr(x, "isReadonly", "true");
    attr(x, "allowMultipleAutoIPv4Adapters", "false");
    attr(x, "isIPv6Readonly", "true");
    attr(x, "allowMultipleAutoIPv6Adapters", "false");
    attr(x, "usesAdapterLevelSettings", "false");
    attr(x, "domain", domain);
    attr(x, "defaultGateway", getDefaultGateway());
    x.append(">\n  <dnsHosts limit=\"").append(Math.max(3, dns.size())).append("\">\n");
    for (String host : dns)
    {
      x.append("    <dnsHost ipAddress=\"").append(host).append("\"/>\n");
    }
    x.append("  </dnsHosts>\n  <adapters>\n");
    for (NetworkInterface ni : getAdapters())
    {
      String ip = "";
      String mask = "";
      for (InterfaceAddress a : ni.getInterfaceAddresses())
      {
        if (ip.isEmpty() && a.getAddress().getAddress().length == 4)
        {
          ip = a.getAddress().getHostAddress();
          long bits = a.getNetworkPrefixLength() == 0 ? 0 : 0xffffffffL << (32 - a.getNetworkPrefixLength());
          mask = ((bits >> 24) & 255) + "." + ((bits >> 16) & 255) + "." + ((bits >> 8) & 255) + "." + (bits & 255);
        }
      }
      x.append("    <adapter");
      attr(x, "id", ni.getName());
      attr(x, "desc", ni.getDisplayName());
      attr(x, "macAddress", getMacAddress(ni));
      attr(x, "isReadonly", "true");
      attr(x, "enabled", String.valueOf(isUp(ni)));
      attr(x, "canDisable", "false");
      attr(x, "ipv6Supported", "false");
      attr(x, "canUseDhcp", "false");
      attr(x, "ipAddress", ip);
      attr(x, "subnetMask", mask);
      x.append("/>\n");
    }
    return x.append("  </adapters>\n</tcpIpSettings>\n").toString();
  }

  /** Refused: this machine's network settings are read-only. */
  @Override
  public int setNetworkSettingsXML(String xml)
  {
    return -1;
  }

  /** The ids of the adapters of getNetworkSettingsXML. */
  @Override
  public String[] getAdapterNames()
  {
    List<String> names = new ArrayList<>();
    for (NetworkInterface ni : getAdapters())
    {
      names.add(ni.getName());
    }
    return names.toArray(new String[0]);
  }

  @Override
  public boolean usesPosixSockets()
  {
    return true;
  }

////////////////////////////////////////////////////////////////
// Time
////////////////////////////////////////////////////////////////

  /** True: this machine's clock and zone are never changed. */
  @Override
  public boolean isSystemTimeReadonly()
  {
    return true;
  }

  /** Refused: the time zone is read-only. */
  @Override
  public int setNativeTimeZone(String olsonId)
  {
    return -1;
  }

  /** Refused: the system time is read-only. */
  @Override
  public int setSystemTime(long epochMs)
  {
    return -1;
  }

////////////////////////////////////////////////////////////////
// Performance
////////////////////////////////////////////////////////////////

  @Override
  public long getFreePhysicalMemoryBytes()
  {
    return getOsBean().getFreeMemorySize();
  }

  @Override
  public long getTotalPhysicalMemoryBytes()
  {
    return getOsBean().getTotalMemorySize();
  }

  /** Busy percentage of all CPUs since the previous call (/proc/stat). */
  @Override
  public synchronized int getCurrentCPUUtilization()
  {
    long[] now = readCpuTimes("cpu");
    long total = now[0] - lastCpuTimes[0];
    long idle = now[1] - lastCpuTimes[1];
    if (total <= 0)
    {
      return lastUtilization;
    }
    lastCpuTimes = now;
    lastUtilization = busyPercent(total, idle);
    return lastUtilization;
  }

  /** Busy percentage of all CPUs since boot (/proc/stat). */
  @Override
  public int getOverallCPUUtilization()
  {
    long[] times = readCpuTimes("cpu");
    return busyPercent(times[0], times[1]);
  }

  /** Idle time in ms of one CPU, or of all for -1 (/proc/stat); -1 for an unknown CPU. */
  @Override
  public long getIdleTime(int cpu)
  {
    long[] times = readCpuTimes(cpu == -1 ? "cpu" : "cpu" + cpu);
    return times[0] < 0 ? -1 : times[1] * MS_PER_TICK;
  }

  /**
   * CPU time in ms of this process (null) or of the processes with that
   * command name (/proc/[pid]/stat), children included on request; 0 if
   * there is no such process.
   */
  @Override
  public long getCpuTime(String processName, boolean includeChildren)
  {
    if (processName == null)
    {
      return readProcessCpuTime(Path.of("/proc/self/stat"), null, includeChildren);
    }
    if (!isValid(processName, MAX_NAME))
    {
      return -1;
    }
    long total = 0;
    try (DirectoryStream<Path> dirs = Files.newDirectoryStream(Path.of("/proc"), "[0-9]*"))
    {
      for (Path dir : dirs)
      {
        total += Math.max(0, readProcessCpuTime(dir.resolve("stat"), processName, includeChildren));
      }
    }
    catch (IOException e)
    {
      return -1;
    }
    return total;
  }

////////////////////////////////////////////////////////////////
// Counters, process, watchdog
////////////////////////////////////////////////////////////////

  /** Monotonic milliseconds. */
  @Override
  public long getTickCount()
  {
    return System.nanoTime() / 1000000L;
  }

  /** Monotonic nanoseconds. */
  @Override
  public long getNanoCount()
  {
    return System.nanoTime();
  }

  @Override
  public long getProcessId()
  {
    return ProcessHandle.current().pid();
  }

  @Override
  public void dumpThreads()
  {
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
    {
      System.out.println("\"" + e.getKey().getName() + "\" " + e.getKey().getState());
      for (StackTraceElement frame : e.getValue())
      {
        System.out.println("    at " + frame);
      }
      System.out.println();
    }
  }

  /** Add a watchdog (cycles, policy, timeout all 0); -1 if it exists. */
  @Override
  public int createWatchdog(String name)
  {
    synchronized (watchdogs)
    {
      return isValid(name, MAX_NAME) && watchdogs.putIfAbsent(name, new int[3]) == null ? 0 : -1;
    }
  }

  @Override
  public int destroyWatchdog(String name)
  {
    synchronized (watchdogs)
    {
      return isValid(name, MAX_NAME) && watchdogs.remove(name) != null ? 0 : -1;
    }
  }

  @Override
  public int getWatchdogCycles(String name)
  {
    return getWatchdogValue(name, 0);
  }

  @Override
  public int getWatchdogPolicy(String name)
  {
    return getWatchdogValue(name, 1);
  }

  @Override
  public int getWatchdogTimeout(String name)
  {
    return getWatchdogValue(name, 2);
  }

  @Override
  public int updateWatchdog(String name, int cycles, int policy, int timeoutMs)
  {
    synchronized (watchdogs)
    {
      int[] w = isValid(name, MAX_NAME) ? watchdogs.get(name) : null;
      if (w == null || cycles < 0 || policy < 0 || timeoutMs < 0)
      {
        return -1;
      }
      w[0] = cycles;
      w[1] = policy;
      w[2] = timeoutMs;
      return 0;
    }
  }

////////////////////////////////////////////////////////////////
// Key material
////////////////////////////////////////////////////////////////

  @Override
  public boolean checkForKeyMaterialUpgrade(File dir, String key)
  {
    return false;
  }

  @Override
  public boolean supportsKeyMaterialRecovery()
  {
    return false;
  }

  /** The bytes of file dir/key, or null. */
  @Override
  public byte[] getKeyMaterial(File dir, String key)
  {
    Path file = keyMaterialFile(dir, key);
    try
    {
      return file == null || !Files.isRegularFile(file) ? null : Files.readAllBytes(file);
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /** Write file dir/key (at most MAX_KEY_MATERIAL bytes), or delete it for null data. */
  @Override
  public boolean setKeyMaterial(File dir, String key, byte[] data)
  {
    Path file = keyMaterialFile(dir, key);
    try
    {
      if (file == null || (data != null && data.length > MAX_KEY_MATERIAL))
      {
        return false;
      }
      if (data == null)
      {
        Files.deleteIfExists(file);
      }
      else
      {
        Files.createDirectories(file.getParent());
        Files.write(file, data);
      }
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /** Modification time of file dir/key, or 0. */
  @Override
  public long getKeyMaterialLastModified(File dir, String key)
  {
    Path file = keyMaterialFile(dir, key);
    return file == null ? 0 : file.toFile().lastModified();
  }

////////////////////////////////////////////////////////////////
// NRE configuration
////////////////////////////////////////////////////////////////

  @Override
  public boolean supportsNREConfiguration()
  {
    return false;
  }

  @Override
  public NREMemoryPool getNRESystemReserveMemoryPool()
  {
    return null;
  }

  @Override
  public NREMemoryPool getNREHeapMemoryPool()
  {
    return null;
  }

  @Override
  public NREMemoryPool getNRECodeCacheMemoryPool()
  {
    return null;
  }

  @Override
  public NREMemoryPool getNREMetaSpaceMemoryPool()
  {
    return null;
  }

  @Override
  public NREMemoryPool getNRERamDiskMemoryPool()
  {
    return null;
  }

////////////////////////////////////////////////////////////////
// System passphrase, authentication, system log
////////////////////////////////////////////////////////////////

  @Override
  public boolean isSystemPassphraseReadonly()
  {
    return true;
  }

  /** Refused: the system passphrase is read-only. */
  @Override
  public int setSystemPassphrase(String currentPassphrase, String newPassphrase)
  {
    return -1;
  }

  /** Passwords are sha512-crypt hashes in the provider's user file. */
  @Override
  public String[] getAuthenticationTypes()
  {
    return new String[] { "scram-glibc-sha512/file" };
  }

  /** True: the provider offers no way to change its user file. */
  @Override
  public boolean isAuthenticationReadonly()
  {
    return true;
  }

  /**
   * Check the password against the user's sha512-crypt hash in the user file
   * (lines {@code name:$6$...} in the security directory's "users").
   */
  @Override
  public boolean authenticate(String user, String password)
  {
    if (!isValid(user, MAX_NAME) || !isValid(password, MAX_NAME))
    {
      return false;
    }
    File users = new File(SecurityInitializer.getInstance().getSecurityInfoProvider().getSecurityDir(), "users");
    for (String line : readLines(users.getPath()))
    {
      int colon = line.indexOf(':');
      if (colon > 0 && line.substring(0, colon).equals(user))
      {
        String hash = line.substring(colon + 1);
        return hash.startsWith("$6$") && hash.equals(Sha2Crypt.sha512Crypt(password.getBytes(StandardCharsets.UTF_8), hash));
      }
    }
    return false;
  }

  /** Whether the log file or, if missing, its directory can be written. */
  @Override
  public boolean isSystemLogWritable()
  {
    File dir = SYSTEM_LOG.getParentFile();
    return SYSTEM_LOG.exists() ? SYSTEM_LOG.canWrite() : dir.isDirectory() ? dir.canWrite() : dir.mkdirs();
  }

  @Override
  public boolean isSystemLogReadable()
  {
    return !SYSTEM_LOG.exists() || SYSTEM_LOG.canRead();
  }

  /** Append a time-stamped line (message of at most MAX_LOG_MESSAGE characters). */
  @Override
  public synchronized boolean writeSystemLog(String message)
  {
    if (!isValid(message, MAX_LOG_MESSAGE) || !isSystemLogWritable())
    {
      return false;
    }
    String line = Instant.now() + " niagara[" + getProcessId() + "]: " + message.replace('\n', ' ') + "\n";
    try
    {
      Files.writeString(SYSTEM_LOG.toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /** The last 64 KiB of the log, or null. */
  @Override
  public synchronized String readSystemLog()
  {
    if (!SYSTEM_LOG.exists())
    {
      return "";
    }
    try (FileChannel ch = FileChannel.open(SYSTEM_LOG.toPath()))
    {
      java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate((int) Math.min(ch.size(), 65536));
      ch.read(buf, ch.size() - buf.capacity());
      return new String(buf.array(), 0, buf.position(), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** A non-null string of at most max characters without NUL. */
  private static boolean isValid(String s, int max)
  {
    return s != null && s.length() <= max && s.indexOf('\0') < 0;
  }

  private static List<String> readLines(String path)
  {
    try
    {
      return Files.readAllLines(Path.of(path));
    }
    catch (IOException e)
    {
      return Collections.emptyList();
    }
  }

  private static String getMachineId()
  {
    return readLines("/etc/machine-id").stream().findFirst().orElse("").trim();
  }

  /** Mount point to "device (type)", from /proc/mounts, first entry of each mount point. */
  private static Map<String, String> getMounts()
  {
    Map<String, String> mounts = new LinkedHashMap<>();
    for (String line : readLines("/proc/mounts"))
    {
      String[] f = line.split(" ");
      if (f.length > 2)
      {
        mounts.putIfAbsent(unescape(f[1]), unescape(f[0]) + " (" + f[2] + ")");
      }
    }
    return mounts;
  }

  /** Decode the octal escapes (\040 for space) of /proc/mounts. */
  private static String unescape(String s)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      if (s.charAt(i) == '\\' && i + 3 < s.length() && s.substring(i + 1, i + 4).matches("[0-7]{3}"))
      {
        b.append((char) Integer.parseInt(s.substring(i + 1, i + 4), 8));
        i += 3;
      }
      else
      {
        b.append(s.charAt(i));
      }
    }
    return b.toString();
  }

  private static void attr(StringBuilder x, String name, String value)
  {
    x.append(' ').append(name).append("=\"")
      .append(value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
  }

  /** The gateway of the default route in /proc/net/route (little-endian hex), or "". */
  private static String getDefaultGateway()
  {
    for (String line : readLines("/proc/net/route"))
    {
      String[] f = line.trim().split("\\s+");
      if (f.length > 2 && f[1].equals("00000000") && f[2].matches("[0-9A-Fa-f]{8}"))
      {
        long g = Long.parseLong(f[2], 16);
        return (g & 255) + "." + ((g >> 8) & 255) + "." + ((g >> 16) & 255) + "." + ((g >> 24) & 255);
      }
    }
    return "";
  }

  /** The network interfaces but loopback, sorted by name. */
  private static List<NetworkInterface> getAdapters()
  {
    List<NetworkInterface> adapters = new ArrayList<>();
    try
    {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
      {
        if (!ni.isLoopback())
        {
          adapters.add(ni);
        }
      }
    }
    catch (IOException e)
    {
      return adapters;
    }
    adapters.sort((a, b) -> a.getName().compareTo(b.getName()));
    return adapters;
  }

  private static String getMacAddress(NetworkInterface ni)
  {
    StringBuilder mac = new StringBuilder();
    try
    {
      byte[] hw = ni.getHardwareAddress();
      for (int i = 0; hw != null && i < hw.length; i++)
      {
        mac.append(i > 0 ? ":" : "").append(String.format("%02x", hw[i] & 255));
      }
    }
    catch (IOException e)
    {
      return "";
    }
    return mac.toString();
  }

  private static boolean isUp(NetworkInterface ni)
  {
    try
    {
      return ni.isUp();
    }
    catch (IOException e)
    {
      return false;
    }
  }

  private static com.sun.management.OperatingSystemMXBean getOsBean()
  {
    return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
  }

  /**
   * {total, idle} ticks of the /proc/stat line of that cpu ("cpu" = all);
   * {-1, -1} if there is none. Idle includes iowait; total is the first
   * eight fields (guest time is already in user time).
   */
  private static long[] readCpuTimes(String cpu)
  {
    for (String line : readLines("/proc/stat"))
    {
      String[] f = line.split("\\s+");
      if (f[0].equals(cpu) && f.length > 8)
      {
        long total = 0;
        for (int i = 1; i <= 8; i++)
        {
          total += Long.parseLong(f[i]);
        }
        return new long[] { total, Long.parseLong(f[4]) + Long.parseLong(f[5]) };
      }
    }
    return new long[] { -1, -1 };
  }

  private static int busyPercent(long total, long idle)
  {
    return total <= 0 ? 0 : (int) Math.max(0, Math.min(100, 100 * (total - idle) / total));
  }

  /**
   * utime + stime (+ cutime + cstime) of a /proc/[pid]/stat file in ms if its
   * command is name (any for null); 0 if it is not, -1 if it is unreadable.
   */
  private static long readProcessCpuTime(Path stat, String name, boolean includeChildren)
  {
    String s;
    try
    {
      s = Files.readString(stat);
    }
    catch (IOException e)
    {
      return -1;
    }
    int open = s.indexOf('(');
    int close = s.lastIndexOf(')');
    if (name != null && !s.substring(open + 1, close).equals(name))
    {
      return 0;
    }
    // fields after the command: state(3) ... utime(14) stime(15) cutime(16) cstime(17)
    String[] f = s.substring(close + 2).split(" ");
    long ticks = Long.parseLong(f[11]) + Long.parseLong(f[12]);
    if (includeChildren)
    {
      ticks += Long.parseLong(f[13]) + Long.parseLong(f[14]);
    }
    return ticks * MS_PER_TICK;
  }

  private int getWatchdogValue(String name, int index)
  {
    synchronized (watchdogs)
    {
      int[] w = isValid(name, MAX_NAME) ? watchdogs.get(name) : null;
      return w == null ? -1 : w[index];
    }
  }

  /** dir/key, or null if dir or key is missing, too long or key is not a plain file name. */
  private static Path keyMaterialFile(File dir, String key)
  {
    if (dir == null || !isValid(dir.getPath(), MAX_PATH) || !isValid(key, MAX_NAME) ||
        key.isEmpty() || key.contains("/") || key.equals(".") || key.equals(".."))
    {
      return null;
    }
    return dir.toPath().resolve(key);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String HOST_ID_PREFIX = "NSI";
  private static final int MAX_PATH = 4096;
  private static final int MAX_NAME = 255;
  private static final int MAX_KEY_MATERIAL = 4096;
  private static final int MAX_LOG_MESSAGE = 1024;
  /** Linux reports /proc times in USER_HZ = 100 ticks per second. */
  private static final long MS_PER_TICK = 10;
  private static final File SYSTEM_LOG = new File(System.getProperty("niagara.user.home"), "logs/system.log");

  /** File locks by lock id and path. */
  private final Map<String, FileLock> locks = new HashMap<>();
  private final Map<String, int[]> watchdogs = new HashMap<>();
  private int lastLockId;
  private long[] lastCpuTimes = new long[2];
  private int lastUtilization;
}
