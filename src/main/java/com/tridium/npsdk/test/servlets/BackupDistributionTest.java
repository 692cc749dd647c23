/*
 * Exercises a daemon's HTTP file servlets the way a backup distribution would: it opens a file
 * transaction, lists every folder a backup draws from, downloads each listed file under that
 * transaction and then aborts it. Folder listings arrive as XML through validateXmlGet, which
 * stores the parsed root in the shared xmlResponse field; obtainFolderContents and its static
 * helper turn that tree into URL-encoded relative paths, so each listing must be read before the
 * next XML request replaces it. Optional folders are probed first with HEAD through validateHead,
 * and a 404 on a lenient probe yields an empty list. Downloaded bodies are drained and discarded,
 * so file requests check status and transfer only, while header checks happen for HEAD requests in
 * validateHeadResponse.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.niagarad.http.HttpDateFormat;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.HttpException;
import com.tridium.npsdk.test.http.HttpUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.baja.nre.util.FileUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Validates that the npsdk supports the complete backup distribution stations use.
 */
public class BackupDistributionTest
    extends NPSDKServletTest
{
  /**
   * Validates that the daemon supports the complete set of backup distribution files.
   */
  public void verifyBackup()
  {
    // Every step below runs in one try block, so an exception at any point (a failed connection, a
    // missing XML attribute, a substring on a path with no slash) skips all remaining steps,
    // including the final abort, and is reported once by the catch at the end.
    try
    {
      ////////////
      // applist
      ////////////
      validateXmlGet("applist", false);
      validateXmlGet("applist", false);

      ///////
      // PBE
      ///////

      // initialize PBE
      validateXmlGet("niagara?transactioninfo=true&initializePBE=true", true);
      // The reply must be a fileTransaction element carrying the id and all three encoding
      // attributes; only transactionId is read afterwards, the encoding values are just checked
      // for presence.
      verify("fileTransaction".equalsIgnoreCase(xmlResponse.name()), "Unexpected xml response name '" + xmlResponse.name() + "'");
      verify(xmlResponse.get("transactionId", null) != null, "XML response did not contain transactionId when expected");
      verify(xmlResponse.get("encodingValidator", null) != null, "XML response did not contain encodingValidator when expected");
      verify(xmlResponse.get("encodingIterationCount", null) != null, "XML response did not contain encodingIterationCount when expected");
      verify(xmlResponse.get("encodingSalt", null) != null, "XML response did not contain encodingSalt when expected");

      String transactionId = xmlResponse.get("transactionId");

      // platform.bog -- its location depends on whether niagara home is readonly.
      String platformBogPrefix = !NiagaraDaemonServletTestRunner.isNiagaraHomeReadonly ? "niagara/defaults/" : "niagara_user/etc/";
      // Non-lenient HEAD, so a 404 here fails the check instead of being skipped; neither
      // Last-Modified nor File-CRC is required.
      validateHead(platformBogPrefix + "platform.bog?sendCrc=false", false, false, false);
      validateFileGet(platformBogPrefix + "platform.bog?transaction=current&transactionId=" + transactionId);

      /////////////
      // tcpip
      /////////////
      validateXmlGet("tcpip", false);
      validateFileGet("niagara_user/etc/hosts");

      ///////////
      // auth
      ///////////
      validateXmlGet("auth", false);

      ///////////
      // acctmgt
      ///////////
      if (NiagaraDaemonServletTestRunner.supportsServlet("acctmgt") && !NiagaraDaemonServletTestRunner.isAuthenticationReadonly)
      {
        // Only requested when the daemon offers the acctmgt servlet and authentication is
        // writable; otherwise this listing is left out of the run.
        validateXmlGet("acctmgt?sendHash", false);
      }

      ///////////
      // moduleInfo
      ///////////
      validateXmlGet("moduleInfo?sendCrc=false&full=true", false);

      ///////////////////////
      // niagara/defaults  //
      ///////////////////////
      // validate -- verify it's been enabled properly
      validateHead("niagara/defaults?sendCrc=false", false, false, false);

      // Non-recursive listings of the top-level folders.
      validateXmlGet("niagara?recurse=false&sendCrc=false&sendPath=true", false);
      validateXmlGet("niagara?recurse=false&sendCrc=false&sendPath=true", false);
      validateXmlGet("niagara_user?recurse=false&sendCrc=false&sendPath=true", false);
      validateXmlGet("niagara_user?recurse=false&sendCrc=false&sendPath=true", false);
      // The files servlet is optional, so its top-level listing is only requested when the runner
      // reports support for it.
      if (NiagaraDaemonServletTestRunner.supportsServlet("files"))
      {
        validateXmlGet("files?recurse=false&sendCrc=false&sendPath=true", false);
        validateXmlGet("files?recurse=false&sendCrc=false&sendPath=true", false);
      }

      // Now get the full listing for backup distributions -- we will eventually build the list and fetch each too.
      validateXmlGet("niagara/defaults?recurse=true&sendCrc=false&sendPath=false", false);
      // Recursive read of the defaults listing just fetched; the resulting paths are relative to
      // niagara/defaults and are downloaded near the end, once every folder has been listed.
      String[] installedDefaultFiles = obtainFolderContents(true);

      ///////////////////////
      // niagara/fips      //
      ///////////////////////
      String[] installedFipsFiles;
      // Lenient probe: a 404 returns false and the fips folder contributes no files. Although the
      // listing asks for recurse=true, it is parsed with recursive=false, so only the folder's
      // top-level files are later fetched.
      if (validateHead("niagara/fips?sendCrc=false", true, false, false))
      {
        validateXmlGet("niagara/fips?recurse=true&sendCrc=false&sendPath=false", false);
        installedFipsFiles = obtainFolderContents(false);
      }
      else
      {
        installedFipsFiles = new String[0];
      }

      ///////////////////////
      // niagara/platform  //
      ///////////////////////
      String[] installedPlatformFiles;
      // Same lenient pattern as fips, but the platform listing is read recursively, so files in
      // subdirectories are included as "sub/name" paths.
      if (validateHead("niagara/platform?sendCrc=false", true, false, false))
      {
        validateXmlGet("niagara/platform?recurse=true&sendCrc=false&sendPath=false", false);
        installedPlatformFiles = obtainFolderContents(true);
      }
      else
      {
        installedPlatformFiles = new String[0];
      }

      // These three stay empty unless the daemon is an npsdk daemon and the matching servlet is
      // present and writable, so their download loops may run zero times.
      String[] installed8021xFiles = new String[0];
      String[] installedDhcpdFiles = new String[0];
      String[] installedWiFiFiles = new String[0];
      if (NiagaraDaemonServletTestRunner.isNpsdk)
      {
        ///////////////////////
        // ieee8021x   //
        ///////////////////////
        if (NiagaraDaemonServletTestRunner.supportsServlet("ieee8021x"))
        {
          validateXmlGet("ieee8021x", false);
          // A readonly 802.1X configuration is not part of the distribution, so its files are
          // neither listed nor fetched.
          if (!xmlResponse.getb("readonly", false))
          {
            XElem ieee8021xAdaptersElem = xmlResponse.elem("adapters");
            if (ieee8021xAdaptersElem != null)
            {
              // The set collects directories, not files, so a directory shared by several
              // adapters, or by the config and status files of one adapter, is listed and
              // downloaded only once.
              Set<String> uniqueFilePaths = new HashSet<>();
              XElem[] ieee8021xAdapterElems = ieee8021xAdaptersElem.elems("adapter");

              for (XElem ieee8021xAdapterElem : ieee8021xAdapterElems)
              {
                String configurationFilePath = ieee8021xAdapterElem.get("configuration_file");
                String statusFilePath = ieee8021xAdapterElem.get("status_file");
                String pkiDirectoryPath = ieee8021xAdapterElem.get("pki_certificates_directory");

                // Parent directory is everything before the last slash, for example
                // "/etc/wpa/eth0.conf" gives "/etc/wpa"; a path with no slash makes lastIndexOf
                // return -1 and substring throw, which ends the whole run through the outer catch.
                String configurationFilePathParent = configurationFilePath.substring(0, configurationFilePath.lastIndexOf("/"));
                String statusFilePathParent = statusFilePath.substring(0, statusFilePath.lastIndexOf("/"));

                uniqueFilePaths.add(configurationFilePathParent);
                uniqueFilePaths.add(statusFilePathParent);

                // The PKI directory itself is listed only when its parent is not already
                // collected; for example, with "/etc/wpa" already in the set, "/etc/wpa/certs" is
                // skipped because the recursive listing of "/etc/wpa" covers it. The check only
                // sees parents added so far, so adapter order can matter.
                if (!uniqueFilePaths.contains(pkiDirectoryPath.substring(0, pkiDirectoryPath.lastIndexOf("/"))))
                {
                  uniqueFilePaths.add(pkiDirectoryPath);
                }
              }

              ArrayList<String> folderContentsAggregate = new ArrayList<>();

              for (String uniqueFilePath : uniqueFilePaths)
              {
                // Each directory's listing replaces xmlResponse, so it is converted immediately by
                // obtainFolderContents before the next directory is requested.
                validateXmlGet(uniqueFilePath + "?recurse=true&sendCrc=false&sendPath=false", false);

                List<String> individualFolderListWithPrefix = new ArrayList<>();
                for (String individualFolderItem : obtainFolderContents(true))
                {
                  // obtainFolderContents returns paths relative to the listed directory, so the
                  // directory is prefixed back on; for example "/etc/wpa" plus "eth0.conf" gives
                  // "/etc/wpa/eth0.conf", which the download loop later uses directly as the URI
                  // path.
                  individualFolderListWithPrefix.add(uniqueFilePath + "/" + individualFolderItem);
                }

                folderContentsAggregate.addAll(individualFolderListWithPrefix);
              }

              installed8021xFiles = folderContentsAggregate.toArray(new String[] {});
            }
          }
        }

        ///////////////////////
        // dhcpd   //
        ///////////////////////
        if (NiagaraDaemonServletTestRunner.supportsServlet("dhcpd"))
        {
          // Unlike 802.1X and Wi-Fi, the dhcpd reply is not checked for a readonly flag; its three
          // file attributes are read unconditionally.
          validateXmlGet("dhcpd", false);

          Set<String> uniqueFilePaths = new HashSet<>();

          String configurationFilePath = xmlResponse.get("conf_file_path");
          String adaptersListFilePath = xmlResponse.get("adapters_list_file_path");
          String leaseFilePath = xmlResponse.get("lease_file_path");

          // Each of the three files contributes its parent directory; if, say, the configuration
          // and lease files both live in "/etc/dhcp", the set holds that directory once and it is
          // listed once.
          String configurationFilePathParent = configurationFilePath.substring(0, configurationFilePath.lastIndexOf("/"));
          String adaptersListFilePathParent = adaptersListFilePath.substring(0, adaptersListFilePath.lastIndexOf("/"));
          String leaseFilePathParent = leaseFilePath.substring(0, leaseFilePath.lastIndexOf("/"));

          uniqueFilePaths.add(configurationFilePathParent);
          uniqueFilePaths.add(adaptersListFilePathParent);
          uniqueFilePaths.add(leaseFilePathParent);

          ArrayList<String> folderContentsAggregate = new ArrayList<>();

          for (String uniqueFilePath : uniqueFilePaths)
          {
            validateXmlGet(uniqueFilePath + "?recurse=true&sendCrc=false&sendPath=false", false);

            List<String> individualFolderListWithPrefix = new ArrayList<>();
            for (String individualFolderItem : obtainFolderContents(true))
            {
              individualFolderListWithPrefix.add(uniqueFilePath + "/" + individualFolderItem);
            }

            folderContentsAggregate.addAll(individualFolderListWithPrefix);
          }

          // Full directory-prefixed paths, fetched later without any folder prefix, the same way
          // as the 802.1X files.
          installedDhcpdFiles = folderContentsAggregate.toArray(new String[] {});
        }

        ///////////////////////
        // wifi   //
        ///////////////////////
        if (NiagaraDaemonServletTestRunner.supportsServlet("wifi"))
        {
          validateXmlGet("wifi?sendSettings=true", false);
          // Both settings elements are read without a null check, so the reply must contain
          // stationSettings and accessPointSettings whenever Wi-Fi is writable.
          if (!xmlResponse.getb("wifiReadonly", false))
          {
            XElem stationSettingsXmlElem = xmlResponse.elem("stationSettings");
            XElem accessPointSettingsXmlElem = xmlResponse.elem("accessPointSettings");

            Set<String> uniqueFilePaths = new HashSet<>();

            String staConfigurationFilePath = stationSettingsXmlElem.get("staConfigurationFile");
            String sapConfigurationFilePath = accessPointSettingsXmlElem.get("sapConfigurationFile");
            String sapAllowListFilePath = accessPointSettingsXmlElem.get("sapAllowListFile");

            // Same parent-directory derivation as for 802.1X and dhcpd: text up to the last slash
            // of each configured file path.
            String staConfigurationFilePathParent = staConfigurationFilePath.substring(0, staConfigurationFilePath.lastIndexOf("/"));
            String sapConfigurationFilePathParent = sapConfigurationFilePath.substring(0, sapConfigurationFilePath.lastIndexOf("/"));
            String sapAllowListFilePathParent = sapAllowListFilePath.substring(0, sapAllowListFilePath.lastIndexOf("/"));

            uniqueFilePaths.add(staConfigurationFilePathParent);
            uniqueFilePaths.add(sapConfigurationFilePathParent);
            uniqueFilePaths.add(sapAllowListFilePathParent);

            ArrayList<String> folderContentsAggregate = new ArrayList<>();

            for (String uniqueFilePath : uniqueFilePaths)
            {
              validateXmlGet(uniqueFilePath + "?recurse=true&sendCrc=false&sendPath=false", false);

              List<String> individualFolderListWithPrefix = new ArrayList<>();
              for (String individualFolderItem : obtainFolderContents(true))
              {
                individualFolderListWithPrefix.add(uniqueFilePath + "/" + individualFolderItem);
              }

              folderContentsAggregate.addAll(individualFolderListWithPrefix);
            }

            installedWiFiFiles = folderContentsAggregate.toArray(new String[] {});
          }
        }
      }

      ///////////////////////
      // niagara/lexicon  //
      ///////////////////////
      String[] installedLexiconFiles;
      // Lenient probe; a missing lexicon folder yields no lexicon downloads rather than a failure.
      if (validateHead("niagara/lexicon?sendCrc=false", true, false, false))
      {
        validateXmlGet("niagara/lexicon?recurse=true&sendCrc=false&sendPath=false", false);
        installedLexiconFiles = obtainFolderContents(true);
      }
      else
      {
        installedLexiconFiles = new String[0];
      }

      ///////////////////////
      // niagara/lib  //
      ///////////////////////
      validateHead("niagara/lib?sendCrc=false", false, false, false);
      validateXmlGet("niagara/lib?recurse=true&sendCrc=false&sendPath=false", false);
      String[] installedLibFiles = obtainFolderContents(true);

      ///////////////////////
      // niagara/etc  //
      ///////////////////////
      validateHead("niagara/etc?sendCrc=false", false, false, false);
      validateXmlGet("niagara/etc?recurse=true&sendCrc=false&sendPath=false", false);
      String[] installedNiagaraHomeEtcFiles = obtainFolderContents(true);

      // Security files are under niagara home unless it is readonly, in which case they are under niagara user home.
      String securityPrefix = !NiagaraDaemonServletTestRunner.isNiagaraHomeReadonly ? "niagara/" : "niagara_user/";

      ///////////////////////
      // niagara/security/certificates  //
      ///////////////////////
      String[] installedCertificates;
      if (validateHead(securityPrefix + "security/certificates?sendCrc=false", true, false, false))
      {
        // The certificates listing is requested non-recursively and read with recursive=false, so
        // only files directly in the folder are fetched.
        validateXmlGet(securityPrefix + "security/certificates?recurse=false&sendCrc=false&sendPath=false", false);
        installedCertificates = obtainFolderContents(false);
      }
      else
      {
        installedCertificates = new String[0];
      }

      ///////////////////////
      // niagara/security/licenses  //
      ///////////////////////
      validateHead(securityPrefix + "security/licenses?sendCrc=false", false, false, false);
      validateXmlGet(securityPrefix + "security/licenses?recurse=true&sendCrc=false&sendPath=false", false);
      String[] installedLicenseFiles = obtainFolderContents(true);

      ///////////////////////
      // niagara_user/daemon  //
      ///////////////////////
      validateHead("niagara_user/daemon?sendCrc=false", false, false, false);
      validateXmlGet("niagara_user/daemon?recurse=true&sendCrc=false&sendPath=false", false);
      // Requested recursively but read with recursive=false, so subdirectories of the daemon
      // folder are dropped and only its top-level files are downloaded.
      String[] installedDaemonFiles = obtainFolderContents(false);

      ///////////////////////
      // niagara_user/etc  //
      ///////////////////////
      validateHead("niagara_user/etc?sendCrc=false", false, false, false);
      validateXmlGet("niagara_user/etc?recurse=true&sendCrc=false&sendPath=false", false);
      String[] installedNiagaraUserHomeEtcFiles = obtainFolderContents(true);

      ///////////////////////
      // niagara_user/logging  //
      ///////////////////////
      String[] installedLoggingFiles;
      if (validateHead("niagara_user/logging?sendCrc=false", true, false, false))
      {
        validateXmlGet("niagara_user/logging?recurse=true&sendCrc=false&sendPath=false", false);
        // Also read non-recursively, matching the daemon and security folders.
        installedLoggingFiles = obtainFolderContents(false);
      }
      else
      {
        installedLoggingFiles = new String[0];
      }

      ///////////////////////
      // niagara_user/security  //
      ///////////////////////
      validateHead("niagara_user/security?sendCrc=false", false, false, false);
      validateXmlGet("niagara_user/security?recurse=true&sendCrc=false&sendPath=false", false);
      // Top-level security files only; two of these names are filtered out again in the download
      // loop below.
      String[] installedSecurityFiles = obtainFolderContents(false);

      ///////////////////////
      // niagara_user/stations //
      ///////////////////////
      validateHead("niagara_user/stations?sendCrc=false", false, false, false);
      validateXmlGet("niagara_user/stations?recurse=true&sendCrc=false&sendPath=false", false);

      // Find the installed stations: the station directories that contain a config.bog.
      ArrayList<String> installedStationsArray = new ArrayList<>();
      // stationDirectories is kept after this scan because the next step walks it again to collect
      // each station's files, before xmlResponse is replaced.
      XElem[] stationDirectories = xmlResponse.elems("directory");
      // A null result from elems is treated as zero directories, so no stations are found and the
      // station steps do nothing.
      int installedStationsCount = stationDirectories == null ? 0 : stationDirectories.length;
      for (int i = 0; i < installedStationsCount; i++)
      {
        // iterate all files in the station directory
        XElem[] stationFiles = stationDirectories[i].elems("file");
        if (stationFiles != null)
        {
          for (XElem stationFile : stationFiles)
          {
            String fileName = stationFile.get("name");
            if ("config.bog".equals(fileName))
            {
              installedStationsArray.add(stationDirectories[i].get("name"));
              // The first config.bog match is enough; breaking keeps each station name from being
              // added more than once.
              break;
            }
          }
        }
      }
      String[] installedStations = installedStationsArray.toArray(new String[] {});

      // Build a map from each station to the list of its files (relative to niagara_user/stations/<stationName>)
      // that we verify can be retrieved.
      Map<String, ArrayList<String>> stationToInstallFiles = new HashMap<String, ArrayList<String>>();
      for (String installedStation : installedStations)
      {
        ArrayList<String> filesToInstall = new ArrayList<>();

        // The stations listing is scanned again by name to find the directory element for this
        // station.
        for (int i = 0; i < installedStationsCount; i++)
        {
          // Look for the station in stationDirectories by its name
          if (installedStation.equals(stationDirectories[i].get("name")))
          {
            // Build the list of files for this station, skipping locks, backups and console files
            List<String> excludedFilePatterns = new ArrayList<>(Arrays.asList(TextUtil.split(
                ".*\\.lock$;.*_backup_.*;^console\\..*;^config\\.bog\\..*;^config_backup.*", ';')));
            List<String> excludedDirectories = new ArrayList<>();
            // Starting the helper with an empty prefix makes every path begin with a slash, for
            // example "/config.bog" or "/shared/x.txt", which is why later URIs append it straight
            // after the station name.
            filesToInstall = obtainFolderContentsHelper(stationDirectories[i], "", excludedFilePatterns,
                    excludedDirectories);
            break;
          }
        }

        // Only stations that still have files after filtering are put in the map, so the
        // per-station download loop never meets an empty list.
        if (!filesToInstall.isEmpty())
        {
          stationToInstallFiles.put(installedStation, filesToInstall);
        }
      }

      // Verify that we can get each installed station's bog file transcoded on request.
      for (String installedStation : installedStations)
      {
        // If transcoding fails, retry without transcoding.
        try
        {
          session.setMethod("GET");
          session.setURI("niagara_user/stations/" + installedStation + "/config.bog?transaction=current&transactionId=" + transactionId);

          HttpConnection connection = session.connect();
          connection.checkOk();

          // The body is read to the end and discarded; a transfer error here also falls into the
          // retry path.
          readFully(connection);
          connection.close();
        }
        catch (Exception exception)
        {
          System.out.println("NOTICE: Failed to transcode remote bog file for station '" +
              installedStation + "', retrying without transcoding");
          validateFileGet("niagara_user/stations/" + installedStation + "/config.bog?transcode=false&transaction=current&transactionId=" + transactionId);
        }
      }

      // Now verify that we can actually fetch all of the files.
      for (String installedDefaultFile : installedDefaultFiles)
      {
        validateFileGet("niagara/defaults/" + installedDefaultFile + "?transaction=current&transactionId=" + transactionId);
      }

      for (String installedFipsFile : installedFipsFiles)
      {
        validateFileGet("niagara/fips/" + installedFipsFile + "?transaction=current&transactionId=" + transactionId);
      }

      for (String installedPlatformFile : installedPlatformFiles)
      {
        validateFileGet("niagara/platform/" + installedPlatformFile + "?transaction=current&transactionId=" + transactionId);
      }

      // The 802.1X, dhcpd and Wi-Fi entries already hold the directory path from the servlet's
      // reply, so no folder prefix is added here.
      for (String installed8021xFile : installed8021xFiles)
      {
        validateFileGet(installed8021xFile + "?transaction=current&transactionId=" + transactionId);
      }

      for (String installedDhcpdFile : installedDhcpdFiles)
      {
        validateFileGet(installedDhcpdFile + "?transaction=current&transactionId=" + transactionId);
      }

      for (String installedWiFiFile : installedWiFiFiles)
      {
        validateFileGet(installedWiFiFile + "?transaction=current&transactionId=" + transactionId);
      }

      for (String installedLexiconFile : installedLexiconFiles)
      {
        validateFileGet("niagara/lexicon/" + installedLexiconFile + "?transaction=current&transactionId=" + transactionId);
      }

      for (String installedLibFile : installedLibFiles)
      {
        validateFileGet("niagara/lib/" + installedLibFile + "?transaction=current&transactionId=" + transactionId);
      }

      for (String installedNiagaraHomeEtcFile : installedNiagaraHomeEtcFiles)
      {
        validateFileGet("niagara/etc/" + installedNiagaraHomeEtcFile + "?transaction=current&transactionId=" + transactionId);
      }

      // Uses the same securityPrefix as the listing, so certificate downloads follow the readonly
      // rule too.
      for (String installedCertificate : installedCertificates)
      {
        validateFileGet(securityPrefix + "security/certificates/" + installedCertificate + "?transaction=current&transactionId=" + transactionId);
      }

      for (String installedLicenseFile : installedLicenseFiles)
      {
        validateFileGet(securityPrefix + "security/licenses/" + installedLicenseFile + "?transaction=current&transactionId=" + transactionId);
      }

      for (String installedDaemonFile : installedDaemonFiles)
      {
        validateFileGet("niagara_user/daemon/" + installedDaemonFile + "?transaction=current&transactionId=" + transactionId);
      }

      for (String installedNiagaraUserHomeEtcFile : installedNiagaraUserHomeEtcFiles)
      {
        validateFileGet("niagara_user/etc/" + installedNiagaraUserHomeEtcFile + "?transaction=current&transactionId=" + transactionId);
      }

      for (String installedLoggingFile : installedLoggingFiles)
      {
        validateFileGet("niagara_user/logging/" + installedLoggingFile + "?transaction=current&transactionId=" + transactionId);
      }

      for (String installedSecurityFile : installedSecurityFiles)
      {
        // Names are compared ignoring case; files named ".km" or ".sp" are listed but not
        // downloaded.
        if (!".km".equalsIgnoreCase(installedSecurityFile) && !".sp".equalsIgnoreCase(installedSecurityFile))
        {
          validateFileGet("niagara_user/security/" + installedSecurityFile + "?transaction=current&transactionId=" + transactionId);
        }
      }

      // HashMap iteration order is not defined, so stations may be downloaded in any order.
      for (Map.Entry<String, ArrayList<String>> entry : stationToInstallFiles.entrySet())
      {
        for (String fileToInstall : entry.getValue())
        {
          // For bog files, retry without transcoding if transcoding fails.
          if (fileToInstall.endsWith(".bog"))
          {
            try
            {
              session.setMethod("GET");
              // entry.getKey() has no trailing slash because fileToInstall already starts with
              // one, for example "niagara_user/stations/" + "demo" + "/config.bog".
              session.setURI("niagara_user/stations/" + entry.getKey() + fileToInstall + "?transaction=current&transactionId=" + transactionId);
              HttpConnection connection = session.connect();
              connection.checkOk();

              readFully(connection);
              connection.close();
            }
            catch (Exception exception)
            {
              System.out.println("NOTICE: Failed to transcode remote bog file for station '" +
                  entry.getKey() + "', retrying without transcoding");
              validateFileGet("niagara_user/stations/" + entry.getKey() + fileToInstall + "?transcode=false&transaction=current&transactionId=" + transactionId);
            }
          }
          else
          {
            validateFileGet("niagara_user/stations/" + entry.getKey() + fileToInstall + "?transaction=current&transactionId=" + transactionId);
          }
        }
      }

      // now do a single "abort" request to end the transaction
      validateXmlGet("niagara/?transaction=abort&transactionId=" + transactionId, true);
    }
    catch (Exception exception)
    {
      // Any unexpected exception is printed and recorded as a single failed verification rather
      // than propagated out of the test.
      exception.printStackTrace();
      verify(false, "Failed to validate the backup distribution, unexpected exception " + exception);
    }
  }

  /**
   * Runs the test.
   */
  public void test()
  {
    verifyBackup();
  }

  /**
   * Parsed root of the most recent XML GET; validateXmlGet writes it and the listing readers and
   * verifyBackup read it, so a listing must be consumed before the next XML request replaces it.
   */
  private XElem xmlResponse;

  /**
   * Get the full folder contents of the last retrieved XML folder listing.
   *
   * @param recursive whether to recurse and retrieve the full folder contents including all subdirectories
   * @return A list of the full folder contents
   */
  private String[] obtainFolderContents(boolean recursive)
  {
    // Convenience form with no file patterns and no directory exclusions, so every file of the
    // current listing is returned.
    return obtainFolderContents(recursive, Collections.emptyList(), Collections.emptyList());
  }

  /**
   * Get the full folder contents of the last retrieved XML folder listing. The file paths are URL encoded
   * since they are requested again later.
   *
   * @param recursive whether to recurse and retrieve the full folder contents including all subdirectories
   * @param excludedFilePatterns A list of regular expressions for which files to exclude.
   * @param excludedDirectoryNames A list of subdirectory names to exclude from the full folder contents.
   * @return A list of the full folder contents
   */
  private String[] obtainFolderContents(boolean recursive, List<String> excludedFilePatterns, List<String> excludedDirectoryNames)
  {
    ArrayList<String> contents = new ArrayList<String>();

    // Only direct children of the listing root are examined here; elements other than "directory"
    // and "file" are ignored.
    XElem[] entries = xmlResponse.elems();
    for (XElem entry : entries)
    {
      // if the entry is a directory, add its contents (recursively)
      if ("directory".equals(entry.name()))
      {
        if (recursive)
        {
          // Skip excluded directories
          if (!excludedDirectoryNames.contains(entry.get("name")))
          {
            // The helper receives the directory name as its prefix, so results look like
            // "modules/a.jar" with no leading slash, relative to the listed folder.
            contents.addAll(obtainFolderContentsHelper(entry, entry.get("name"), excludedFilePatterns, excludedDirectoryNames));
          }
        }
        // else don't recurse into it
      }
      // add the file to the set
      else if ("file".equals(entry.name()))
      {
        // We can exclude certain file patterns from being added
        boolean excluded = false;
        for (String excludedFilePattern : excludedFilePatterns)
        {
          // Each pattern is compiled once per file, and matches() requires the whole name to
          // match, not just part of it.
          Pattern pattern = Pattern.compile(excludedFilePattern);
          if (pattern.matcher(entry.get("name")).matches())
          {
            excluded = true;
            break;
          }
        }

        if (!excluded)
        {
          // Encode the name since the file is requested again later and its name may contain characters such as spaces.
          contents.add(HttpUtil.encodeUrl(entry.get("name")));
        }
      }
    }
    return contents.toArray(new String[] {});
  }

  /**
   * Depth-first walk of one directory element that builds each file path as pathFromParent + "/" +
   * name, carrying the exclusion lists down so they apply at every level. With an empty starting
   * prefix the results begin with a slash; with a directory name as prefix they look like
   * "dir/sub/file". It reads only the given element, not xmlResponse, which lets verifyBackup call
   * it on a stationDirectories element after the listing has been parsed.
   */
  private static ArrayList<String> obtainFolderContentsHelper(XElem parentEntry,
                                                              String pathFromParent,
                                                              List<String> excludedFilePatterns,
                                                              List<String> excludedDirectoryNames)
  {
    ArrayList<String> contents = new ArrayList<String>();

    XElem[] entries = parentEntry.elems();
    for (XElem entry : entries)
    {
      // if the entry is a directory, add its contents (recursively)
      if ("directory".equals(entry.name()))
      {
        // Skip excluded directories
        if (!excludedDirectoryNames.contains(entry.get("name")))
        {
          // Recursion extends the prefix one level, for example "modules" plus "sub" gives
          // "modules/sub", before descending.
          contents.addAll(obtainFolderContentsHelper(entry, pathFromParent + "/" + entry.get("name"),
                  excludedFilePatterns, excludedDirectoryNames));
        }
      }
      // add the file to the set
      else if ("file".equals(entry.name()))
      {
          // We can exclude certain file patterns from being added
          boolean excluded = false;
          for (String excludedFilePattern : excludedFilePatterns)
          {
            Pattern pattern = Pattern.compile(excludedFilePattern);
            if (pattern.matcher(entry.get("name")).matches())
            {
              excluded = true;
              break;
            }
          }

          if (!excluded)
          {
            // Encode the relative path since the file is requested again later.
            contents.add(HttpUtil.encodeUrl(pathFromParent + "/" + entry.get("name")));
          }
      }
    }

    return contents;
  }


  /**
   * Sends a HEAD for the uri and returns true only on status 200, after the headers pass
   * validateHeadResponse. A 404 returns false and passes only when lenient is true; any other
   * status is recorded as a failure. No exception is caught, so a failed connect propagates to the
   * caller.
   */
  private boolean validateHead(String uri, boolean lenient, boolean expectLastModified, boolean expectCrc)
          throws Exception
  {
    boolean foundFile = false;
    session.setMethod("HEAD");
    session.setURI(uri);
    HttpConnection connection = session.connect();
    if (connection.getStatusCode() == 200)
    {
      validateHeadResponse(connection, expectLastModified, expectCrc);
      foundFile = true;
    }
    else if (connection.getStatusCode() == 404)
    {
      verify(lenient, "Connection status code was Http.SC_NOT_FOUND but lenient was 'false' for path " + uri);
    }
    else
    {
      verify(false, "Unexpected status code for uri '" + uri + "' (lenient = " + lenient + ")");
    }

    // Closed after every outcome so the session can issue the next request.
    connection.close();
    return foundFile;
  }

  /**
   * A convenience method to validate the specified uri as XML.
   */
  private void validateXmlGet(String uri, boolean requiresSessionToken)
      throws Exception
  {
    // When requested, the CSRF token is appended to the URI, and that token-bearing URI is what is
    // sent and reported on failure.
    String newUri = uri;
    session.setMethod("GET");

    // Append the session CSRF token when required
    if (requiresSessionToken)
    {
      newUri = session.appendSessionCSRFToken(newUri);
    }

    session.setURI(newUri);
    HttpConnection connection = session.connect();

    try
    {
      // A non-OK status makes checkOk throw HttpException; the method then closes the connection,
      // records a failure and returns without parsing, so xmlResponse is not replaced.
      connection.checkOk();
    }
    catch (HttpException httpException)
    {
      connection.close();
      verify(false, "XML Connection '" + newUri + "' failed: " + httpException);
      return;
    }

    // save the xml response for later analysis.
    xmlResponse = XParser.make(connection.getInputStream()).parse();
    connection.close();
  }

  /**
   * Process a File GET connection;
   */
  private void validateFileGet(String uri)
      throws Exception
  {
    // Same status handling as validateXmlGet, but the body is drained by readFully instead of
    // parsed, so only reachability and a complete transfer are checked.
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection connection = session.connect();
    try
    {
      connection.checkOk();
    }
    catch (HttpException httpException)
    {
      connection.close();
      verify(false, "File Connection '" + uri + "' failed: " + httpException);
      return;
    }

    readFully(connection);
    connection.close();
  }

  /**
   * Copies the whole body into a stream that drops the bytes, so the full file is transferred
   * without being held in memory; try-with-resources closes both streams even when the copy
   * throws.
   */
  private static void readFully(HttpConnection connection)
      throws Exception
  {
    try (InputStream in = connection.getInputStream())
    {
      try (OutputStream out = new NullOutputStream())
      {
        FileUtil.pipe(in, out);
      }
    }
  }

  /**
   * Output stream that ignores every byte; only write(int) is overridden, so bulk writes go
   * through OutputStream's default per-byte loop.
   */
  private static class NullOutputStream
      extends OutputStream
  {
    @Override
    public void write(int b)
    {
    }
  }

  /**
   * A convenience method for validating a HEAD requests's response header.
   *
   * @param connection The HTTP connection to validate.
   * @param expectLastModified A flag as to whether a Last-Modified value should be expected. Note that in the cases
   * the servlet serves a directory, a Last-Modified value may not exist.
   * @param expectCrc A flag as to whether a File-CRC value should be expected.
   */
  private void validateHeadResponse(HttpConnection connection, boolean expectLastModified, boolean expectCrc)
  {
    // Header names are compared ignoring case; Content-Type and Content-Length are always
    // required, while Last-Modified and File-CRC are required only when the matching flag is set,
    // though any that are present must be non-empty.
    boolean foundContentType = false;
    boolean foundContentLength = false;
    boolean foundLastModified = false;
    boolean foundCrc = false;

    Enumeration<String> headers = connection.getResponseHeaderNames();
    while (headers.hasMoreElements())
    {
      String current = headers.nextElement();
      if ("Content-Type".equalsIgnoreCase(current))
      {
        foundContentType = true;
        verify(!connection.getResponseHeader(current).isEmpty(), "Invalid Content-Type in ResponseHeader");
      }
      else if ("Content-Length".equalsIgnoreCase(current))
      {
        foundContentLength = true;
        verify(!connection.getResponseHeader(current).isEmpty(), "Invalid Content-Length in ResponseHeader");
      }
      else if ("Last-Modified".equalsIgnoreCase(current))
      {
        foundLastModified = true;
        verify(!connection.getResponseHeader(current).isEmpty(), "Invalid Last-Modified in ResponseHeader");

        // Make sure it is properly formatted by trying to parse it
        try
        {
          // HttpDateFormat.parse throwing IllegalArgumentException is taken as a badly formatted
          // date; any other exception is not caught here and reaches the caller.
          HttpDateFormat.parse(connection.getResponseHeader(current));

          // If we get here, it successfully parsed
          verify(true);
        }
        catch (IllegalArgumentException iae)
        {
          verify(false, "Invalid Last-Modified value " + connection.getResponseHeader(current) + " in ResponseHeader");
        }
      }
      else if ("File-CRC".equalsIgnoreCase(current))
      {
        foundCrc = true;
        verify(!connection.getResponseHeader(current).isEmpty(), "File-CRC in ResponseHeader");
      }
    }

    verify(foundContentType, "Did not find Content-Type in ResponseHeader");
    verify(foundContentLength, "Did not find Content-Length in ResponseHeader");

    if (expectLastModified)
    {
      verify(foundLastModified, "Did not find Last-Modified in ResponseHeader");
    }

    if (expectCrc)
    {
      verify(foundCrc, "Did not find File-CRC in ResponseHeader");
    }
  }
}
