/*
 * Runs an HTTP test against the daemon's IEEE 802.1X endpoint, using the session inherited from
 * NPSDKServletTest. setup fetches the /ieee8021x XML and keeps its status code and parsed
 * document. test then checks that status, validates the document's structure and stores its
 * adapter elements. For each supported adapter it cross-checks the id against the /tcpip adapter
 * list and probes the adapter's directories for read access. For adapters that are not read-only
 * it creates test files, downloads and decrypts them twice, with the system passphrase and then
 * through a PBE transaction, and finally deletes them. Because adapterElems is only filled by
 * verifyXml, the four checks must run in the order test() uses.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.nre.security.PBEDecryptingInputStream;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.nre.security.PBEEncodingKey;
import com.tridium.nre.security.SecretChars;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.nre.util.FileUtil;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Each request reconfigures the one shared session by setting the method and URI before connect(),
 * so every step sets both rather than relying on what an earlier step left behind.
 */
public class IEEE8021XServletTest extends NPSDKServletTest
{
  /**
   * Fetches the document that every later check reads; the test methods make no request for it
   * themselves.
   */
  @Override
  public void setup() throws Exception
  {
    super.setup();
    session.setMethod("GET");
    session.setURI("/ieee8021x");

    // The body is parsed whatever the status code is, so a non-XML reply makes setup throw before
    // verifySc gets to report the status.
    HttpConnection conn = session.connect();

    rc = conn.getStatusCode();
    xmlResponse = XParser.make(conn.getInputStream()).parse();

  }

  public void verifySc()
  {
    // Only an exact 200 passes; any other success code such as 204 fails here.
    verify(rc == 200);
  }

  public void verifyXml()
  {
    verify("ieee8021x".equals(xmlResponse.name()), "XML returned root name is not correct (ieee8021x)");

    // ieee8021x readonly
    verifyBoolean(xmlResponse, "readonly");

    XElem adaptersElem = xmlResponse.elem("adapters");
    verify(adaptersElem != null, "Missing adapters sub element in host xml");
    assert adaptersElem != null;
    // This field is the only source of adapters for verifyGet and verifySet, which is why
    // verifyXml must run before them.
    adapterElems = adaptersElem.elems("adapter");
    for (XElem currentAdapter : adapterElems)
    {
      // id
      verify(currentAdapter.get("id", null) != null, "Missing id field in adapter xml");

      // name
      verify(currentAdapter.get("name", null) != null, "Missing name field in adapter xml");

      // supported
      verifyBoolean(currentAdapter, "supported");

      // licensed
      verifyBoolean(currentAdapter, "licensed");

      // readonly
      verifyBoolean(currentAdapter, "readonly");

      // enabled
      verifyBoolean(currentAdapter, "enabled");

      // configuration_file
      String configurationFilePath = currentAdapter.get("configuration_file", null);
      verify(configurationFilePath != null, "Missing configuration_file field in adapter xml");
      assert configurationFilePath != null;
      // A path passes whenever it begins with "/niagara", which also covers "/niagara_user/..."
      // paths. It also guarantees a leading '/', so the lastIndexOf('/') in verifyGet and
      // verifySet finds at least index 0.
      verify(configurationFilePath.startsWith("/niagara") || configurationFilePath.startsWith("/niagara_user"), "configuration_file path must be relative to /niagara or /niagara_user");

      // status_file
      String statusFilePath = currentAdapter.get("status_file", null);
      verify(statusFilePath != null, "Missing status_file field in adapter xml");
      assert statusFilePath != null;
      verify(statusFilePath.startsWith("/niagara") || statusFilePath.startsWith("/niagara_user"), "status_file path must be relative to /niagara or /niagara_user");

      // pki_certificates_directory
      String pkiCertificatesDirectory = currentAdapter.get("pki_certificates_directory", null);
      verify(pkiCertificatesDirectory != null, "Missing pki_certificates_directory field in adapter xml");
      assert pkiCertificatesDirectory != null;
      verify(pkiCertificatesDirectory.startsWith("/niagara") || pkiCertificatesDirectory.startsWith("/niagara_user"), "pki_certificates_directory path must be relative to /niagara or /niagara_user");
    }
  }

  /**
   * Cross-checks each supported adapter against the TCP/IP servlet, then probes its parent
   * directories and configuration file with HEAD and GET. Unsupported adapters are only logged.
   */
  public void verifyGet()
  {
    HttpConnection conn = null;

    // verify the List of TCP/IP adapters contains supported 802.1X adapters.
    XElem tcpIpResponse = null;
    session.setMethod("GET");
    session.setURI("/tcpip");
    try
    {
      conn = session.connect();
      conn.checkOk();
      tcpIpResponse = XParser.make(conn.getInputStream()).parse();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
    finally
    {
      // Closing is best effort, and any exception from close is swallowed so it cannot hide the
      // outcome of the request.
      if (conn != null)
      {
        try
        {
          // noinspection ConstantConditions
          conn.close();
        }
        catch (Exception ignored)
        {
        }
      }
    }
    verify("tcpIpSettings".equals(tcpIpResponse.name()), "XML returned root name is not correct (tcpIpSettings)");
    XElem tcpIpAdaptersElem = tcpIpResponse.elem("adapters");
    verify(tcpIpAdaptersElem != null, "Missing adapters sub element in tcpIpSettings xml");
    assert tcpIpAdaptersElem != null;
    XElem[] tcpIpAdapterElems = tcpIpAdaptersElem.elems("adapter");
    // Collected into a set so that the lookup below only checks whether an id is present;
    // duplicate ids from /tcpip collapse into one.
    Set<String> tcpIpAdapterIds = new HashSet<>();
    for (XElem tcpIpAdapterElem : tcpIpAdapterElems)
    {
      String adapterId = tcpIpAdapterElem.get("id", null);
      //noinspection ConstantConditions
      verify(adapterId != null, "Missing id field in adapter TCP/IP xml");
      tcpIpAdapterIds.add(adapterId);
    }

    for (XElem currentAdapter : adapterElems)
    {
      String adapterName = currentAdapter.get("name", null);
      // noinspection ConstantConditions
      String adapterId = currentAdapter.get("id", null);
      // Attributes that are missing count as false, although verifyXml has already required them
      // to be literal true/false.
      boolean enabled = currentAdapter.getb("enabled", false);
      boolean supported = currentAdapter.getb("supported", false);

      if (supported)
      {
        //////////////////////////////////////////////////////////////////////////////////
        // Verify the adapter is also a TCP/IP adapter.
        boolean foundTcpAdapter = false;
        for (String tcpIpServletAdapterId : tcpIpAdapterIds)
        {
          // Accepts either the raw 802.1X id or its translated form. For example, outside NPSDK
          // mode "dm0" also matches a TCP/IP id "en0".
          if (adapterId.equals(tcpIpServletAdapterId) || getAdapterIdFromOsName(adapterId).equals(tcpIpServletAdapterId))
          {
            foundTcpAdapter = true;
            break;
          }
        }
        verify(foundTcpAdapter, "Failed to find the IEEE 802.1X adapter '" + adapterId + "' in TCP/IP settings " + tcpIpAdapterIds + ", adapter *must* be in list returned by getNetworkSettingsXML");

        //////////////////////////////////////////////////////////////////////////////////
        // Verify read access
        // Get the base paths from the adapter xml
        String configurationFilePath = currentAdapter.get("configuration_file", null);
        String statusFilePath = currentAdapter.get("status_file", null);
        String pkiCertificatesDirectory = currentAdapter.get("pki_certificates_directory", null);
        // The first two entries are the parent directories of the files, for example
        // "/niagara/etc/wpa.conf" gives "/niagara/etc". The PKI directory is used as given.
        String[] readableFilePaths =
          {
            // assumes a '/' precedes the file name, as checked in verifyXml()
            //noinspection ConstantConditions
            configurationFilePath.substring(0, configurationFilePath.lastIndexOf('/')),
            // assumes a '/' precedes the file name, as checked in verifyXml()
            //noinspection ConstantConditions
            statusFilePath.substring(0, statusFilePath.lastIndexOf('/')),
            pkiCertificatesDirectory
          };

        for (String readableFilePath : readableFilePaths)
        {
          // Each directory must answer both HEAD and GET with checkOk; the two methods are
          // reported separately so the message names the one that failed.
          session.setMethod("HEAD");
          session.setURI(readableFilePath);
          // noinspection Duplicates
          try
          {
            conn = session.connect();
            conn.checkOk();
            verify(true);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            verify(false,
              "Failed to HEAD the file path '" + readableFilePath +
                "' for adapter '" + adapterName + "'" +
                ", verify that Niagara Daemon has correct read/ownership access to path"
                  );
          }
          finally
          {
            if (conn != null)
            {
              // noinspection ConstantConditions
              conn.close();
            }
          }

          session.setMethod("GET");
          session.setURI(readableFilePath);
          // noinspection Duplicates
          try
          {
            conn = session.connect();
            conn.checkOk();
            verify(true);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            verify(false,
              "Failed to GET the file path '" + readableFilePath +
                "' for adapter '" + adapterName + "'" +
                ", verify that Niagara Daemon has correct read/ownership access to path"
                  );
          }
          finally
          {
            if (conn != null)
            {
              // noinspection ConstantConditions
              conn.close();
            }
          }
        }

        ///////////////////////////////////////////////////////////////
        // Verify GET/pull file
        session.setMethod("HEAD");
        // The file's existence is tied to the enabled flag: an enabled adapter must serve the
        // configuration file, and a disabled one must return 404 for it.
        session.setURI(configurationFilePath);
        try
        {
          conn = session.connect();
          // checkStatus(404) makes any other code, including 200, throw, so a stale file left
          // behind for a disabled adapter fails this step.
          if (enabled)
          {
            conn.checkOk();
          }
          else
          {
            conn.checkStatus(404);
          }
          verify(true);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          verify(false, "Failed to get expected configuration file '" + configurationFilePath + "' HEAD status code for adapter '" + adapterName + "'" + ", enabled = " + enabled);
        }
        finally
        {
          if (conn != null)
          {
            conn.close();
          }
        }

        session.setMethod("GET");
        session.setURI(configurationFilePath);
        try
        {
          conn = session.connect();
          if (enabled)
          {
            conn.checkOk();
          }
          else
          {
            conn.checkStatus(404);
          }
          verify(true);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          verify(false, "Failed to get expected configuration file '" + configurationFilePath + "' GET status code for adapter '" + adapterName + "'" + ", enabled = " + enabled);
        }
        finally
        {
          if (conn != null)
          {
            conn.close();
          }
        }
      }
      else
      {
        // Unsupported adapters produce a log line instead of a failure.
        System.out.println("NOTE: Skipping get tests for adapter '" + adapterName + "', does not support IEEE 802.1X");
      }
    }
  }

  /**
   * For each supported, writable adapter, runs the full write cycle on four test files: POST,
   * HEAD, encrypted GET, a PBE transaction round, abort and DELETE. Unsupported or read-only
   * adapters are only logged.
   */
  public void verifySet()
  {
    for (XElem currentAdapter : adapterElems)
    {
      String adapterName = currentAdapter.get("name", null);
      boolean readonly = currentAdapter.getb("readonly", false);
      boolean supported = currentAdapter.getb("supported", false);

      if (!supported)
      {
        System.out.println("NOTE: Skipping set tests for adapter '" + adapterName + "', does not support IEEE 802.1X");
      }
      else if (readonly)
      {
        System.out.println("NOTE: Skipping the write tests for 802.1X adapter '" + adapterName + "', settings declared read-only");
      }
      else
      {
        //////////////////////////////////////////////////////////////////////////////////
        // Verify write access.

        // Get the base paths from the adapter xml. Validate write-ability by creating a new test file.
        String configurationFilePath = currentAdapter.get("configuration_file", null);
        String pkiCertificatesDirectory = currentAdapter.get("pki_certificates_directory", null);
        HttpConnection conn = null;
        // Embedding the adapter name keeps each adapter's files distinct. For an adapter "eth0"
        // whose configuration file is "/niagara/etc/wpa.conf", the first entry is
        // "/niagara/etc/test_wpa_supplicant_eth0.conf", and the other three go into the ca_certs,
        // client_certs and private_keys subdirectories of the PKI directory.
        String[] writeableFilePaths =
          {
            // assumes a '/' precedes the file name, as checked in verifyXml()
            // noinspection ConstantConditions
            configurationFilePath.substring(0, configurationFilePath.lastIndexOf('/')) + "/" + "test_wpa_supplicant_" + adapterName + ".conf",
            pkiCertificatesDirectory + "/ca_certs/test_ca_cert_" + adapterName + ".pem",
            pkiCertificatesDirectory + "/client_certs/test_client_cert_" + adapterName + ".pem",
            pkiCertificatesDirectory + "/private_keys/test_private_key_" + adapterName + ".pem"
          };
        for (String writeableFilePath : writeableFilePaths)
        {
          // Write requests such as this POST carry the session CSRF token, while the plain HEAD
          // and GET reads below use the bare path.
          String uri = session.appendSessionCSRFToken(writeableFilePath);
          session.setMethod("POST");
          session.setURI(uri);

          FileInputStream writeableFilePathFin = null;
          OutputStreamWriter foutContent = null;
          // This is the exact clear text that both decryption checks later compare against, so it
          // must stay equal to what is written into the temp file.
          final String testString = "This is a test " + adapterName;
          try
          {
            // Upload a test file
            File temp = File.createTempFile("niagaraDaemonTestPost", "");
            // The upload body is staged in a UTF-8 temp file so that its byte length is known for
            // connect(length, stream).
            foutContent = new OutputStreamWriter(Files.newOutputStream(temp.toPath()), StandardCharsets.UTF_8);
            foutContent.write("This is a test " + adapterName);
            foutContent.flush();
            foutContent.close();
            writeableFilePathFin = new FileInputStream(temp);
            conn = session.connect(temp.length(), writeableFilePathFin);
            // The request must answer exactly 201 (Created); a 200 counts as a failure.
            conn.checkStatus(201);
            writeableFilePathFin.close();
            temp.delete();
            verify(true);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            verify(false, "Failed to create a test file in the 802.1X directory '" + writeableFilePath + "' for adapter '" + adapterName + "'");
          }
          finally
          {
            // noinspection EmptyCatchBlock
            try
            {
              if (foutContent != null)
              {
                // These closes repeat ones done on the success path. Closing an already closed
                // OutputStreamWriter has no effect, and any errors are ignored.
                foutContent.close();
              }
            }
            catch (Exception ignore)
            {
            }
            // noinspection EmptyCatchBlock
            try
            {
              if (writeableFilePathFin != null)
              {
                writeableFilePathFin.close();
              }
            }
            catch (Exception ignore)
            {
            }
            try
            {
              if (conn != null)
              {
                // noinspection ConstantConditions
                conn.close();
              }
            }
            catch (Exception ignore)
            {
            }
          }

          // HEAD on the bare path confirms that the POST actually created the file.
          session.setMethod("HEAD");
          session.setURI(writeableFilePath);
          try
          {
            conn = session.connect();
            conn.checkOk();
            verify(true);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            verify(false, "Failed to confirm creation of a test file in the 802.1X directory '" + writeableFilePath + "' for adapter '" + adapterName + "'");
          }
          // noinspection EmptyCatchBlock
          try
          {
            // noinspection ConstantConditions
            if (conn != null)
            {
              conn.close();
            }
          }
          catch (Exception ignore)
          {
          }

          session.setMethod("GET");
          session.setURI(writeableFilePath);
          try
          {
            conn = session.connect();
            conn.checkOk();
            verify(conn.getResponseHeader("Content-Type") != null, "Response header list is missing Content-Type");
            verify(conn.getResponseHeader("Last-Modified") != null, "Response header list is missing Last-Modified");
            // A Content-Length header on this response is treated as a sign that the body was sent
            // as plain text instead of being passphrase encrypted.
            verify(conn.getResponseHeader("Content-Length") == null,
              "Response header list should not contain Content-Length on encrypted transfer, path not passphrase encrypted?"
                  );

            // The whole encrypted body is buffered in memory, because the decrypting stream is
            // built over a byte array.
            ByteBuffer encryptedContents = new ByteBuffer();
            try (InputStream inputStream = conn.getInputStream())
            {
              FileUtil.pipe(inputStream, encryptedContents.getOutputStream());
            }

            StringBuilder ieee8021xDirectoryFileContentBuilder = new StringBuilder();
            // In this first decryption, SecretChars is built straight from the system passphrase.
            // Try-with-resources closes the reader, then the decrypting stream, then the secret,
            // which is the reverse of the order they were opened.
            try (SecretChars secretChars = SecretChars.fromString(NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE);
                 PBEDecryptingInputStream pbeDecryptingInputStream = new PBEDecryptingInputStream(new ByteArrayInputStream(encryptedContents.toByteArray()), secretChars);
                 InputStreamReader inputStreamReader = new InputStreamReader(pbeDecryptingInputStream, StandardCharsets.UTF_8)
            )
            {
              int charBufferSize = 1024;
              char[] buf = new char[charBufferSize];
              int read;
              // Reading stops at end of stream, when read returns -1; the chunks are gathered into
              // the builder.
              while ((read = inputStreamReader.read(buf)) > 0)
              {
                ieee8021xDirectoryFileContentBuilder.append(buf, 0, read);
              }
            }

            // contentEquals compares the builder's characters with testString directly, so no
            // extra String has to be built.
            verify(testString.contentEquals(ieee8021xDirectoryFileContentBuilder), "Failed to obtain expected clear text for encrypted 802.1X file transfer");
          }
          catch (Exception e)
          {
            e.printStackTrace();
            verify(false, "Failed to confirm encrypted transfer of a test file in the 802.1X directory '" + writeableFilePath + "' for adapter '" + adapterName + "', path not encrypted?");
          }

          // noinspection EmptyCatchBlock
          try
          {
            if (conn != null)
            {
              // noinspection ConstantConditions
              conn.close();
            }
          }
          catch (Exception ignore)
          {
          }

          // new PBE transaction
          uri = writeableFilePath + "?transactioninfo=true&transaction=new&initializePBE=true";
          // This is the same initializePBE request but without a CSRF token, and it must be
          // refused with exactly 403.
          session.setMethod("GET");
          session.setURI(uri);
          try
          {
            conn = session.connect();
            conn.checkStatus(403);
            verify(true);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            verify(false, "Exception occurred while preparing PBE transfer: " + e);
          }
          // noinspection EmptyCatchBlock
          try
          {
            if (conn != null)
            {
              // noinspection ConstantConditions
              conn.close();
            }
          }
          catch (Exception ignore)
          {
          }

          // new PBE transaction for real
          uri = writeableFilePath + "?transactioninfo=true&transaction=new&initializePBE=true";
          // With the token, the reply is XML carrying the transaction id and the PBE parameters.
          // The defaults null and -1 are how a missing attribute is detected.
          uri = session.appendSessionCSRFToken(uri);
          session.setMethod("GET");
          session.setURI(uri);
          String transactionId = null;
          String encodingValidator = null;
          String encodingSalt = null;
          int encodingIterationCount = -1;
          try
          {
            conn = session.connect();
            conn.checkOk();

            // This overwrites the field that setup filled. adapterElems was already extracted, so
            // later iterations are unaffected, but anything reading xmlResponse after verifySet
            // sees this transaction reply instead.
            xmlResponse = XParser.make(conn.getInputStream()).parse();
            transactionId = xmlResponse.get("transactionId", null);
            encodingValidator = xmlResponse.get("encodingValidator", null);
            encodingIterationCount = xmlResponse.geti("encodingIterationCount", -1);
            encodingSalt = xmlResponse.get("encodingSalt", null);
            verify(transactionId != null, "Failed to obtain transactionId in initializePBE response");
            verify(encodingValidator != null, "Failed to obtain encodingValidator in initializePBE response");
            verify(encodingIterationCount != -1, "Failed to obtain encodingIterationCount in initializePBE response");
            verify(encodingSalt != null, "Failed to obtain encodingSalt in initializePBE response");
            verify(true);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            verify(false, "Exception occurred while preparing PBE transfer: " + e);
          }
          // noinspection EmptyCatchBlock
          try
          {
            if (conn != null)
            {
              // noinspection ConstantConditions
              conn.close();
            }
          }
          catch (Exception ignore)
          {
          }

          // GET for real
          session.setMethod("GET");
          // The read names the transaction with transaction=current and its id. No CSRF token is
          // appended to this GET.
          session.setURI(writeableFilePath + "?transaction=current&transactionId=" + transactionId);
          try
          {
            conn = session.connect();
            conn.checkOk();
            verify(conn.getResponseHeader("Content-Type") != null, "Response header list is missing Content-Type");
            verify(conn.getResponseHeader("Last-Modified") != null, "Response header list is missing Last-Modified");
            verify(conn.getResponseHeader("Content-Length") == null,
              "Response header list should not contain Content-Length on encrypted transfer, path not passphrase encrypted?"
                  );

            ByteBuffer encryptedContents = new ByteBuffer();
            try (InputStream inputStream = conn.getInputStream())
            {
              FileUtil.pipe(inputStream, encryptedContents.getOutputStream());
            }

            StringBuilder ieee8021xDirectoryFileContentBuilder = new StringBuilder();
            // Here the key is derived from the server-supplied validator, salt and iteration count
            // combined with the passphrase, instead of feeding the passphrase to the decrypting
            // stream directly as in the first GET.
            PBEEncodingInfo pbeEncodingInfo = new PBEEncodingInfo(encodingValidator, encodingSalt, encodingIterationCount);
            try (SecretChars secretChars = SecretChars.fromString(NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE);
                 PBEEncodingKey keyInfo = pbeEncodingInfo.makePBEKey(secretChars);
                 PBEDecryptingInputStream pbeDecryptingInputStream = new PBEDecryptingInputStream(new ByteArrayInputStream(encryptedContents.toByteArray()), keyInfo);
                 InputStreamReader inputStreamReader = new InputStreamReader(pbeDecryptingInputStream, StandardCharsets.UTF_8))
            {
              int charBufferSize = 1024;
              char[] buf = new char[charBufferSize];
              int read;
              while ((read = inputStreamReader.read(buf)) > 0)
              {
                ieee8021xDirectoryFileContentBuilder.append(buf, 0, read);
              }
            }
            // The plain text must match the same testString as before, proving that both
            // decryption paths produce the uploaded content.
            verify(testString.contentEquals(ieee8021xDirectoryFileContentBuilder), "Failed to obtain expected clear text for encrypted 802.1X file transfer");
          }
          catch (Exception e)
          {
            e.printStackTrace();
            verify(false, "Failed to confirm encrypted transfer of a test file in the 802.1X directory '" + writeableFilePath + "' for adapter '" + adapterName + "', path not encrypted?");
          }
          // noinspection EmptyCatchBlock
          try
          {
            if (conn != null)
            {
              // noinspection ConstantConditions
              conn.close();
            }
          }
          catch (Exception ignore)
          {
          }

          // free PBE transaction
          uri = writeableFilePath + "?transaction=abort&transactionId=" + transactionId;
          // The transaction is released with a token-bearing abort before the file is deleted.
          // Only checkOk is applied here, and no verify(true) is recorded on success.
          uri = session.appendSessionCSRFToken(uri);
          session.setMethod("GET");
          session.setURI(uri);
          try
          {
            conn = session.connect();
            conn.checkOk();
          }
          catch (Exception e)
          {
            e.printStackTrace();
            verify(false, "Exception occurred while verifying transaction abort: " + e);
          }
          // noinspection EmptyCatchBlock
          try
          {
            if (conn != null)
            {
              // noinspection ConstantConditions
              conn.close();
            }
          }
          catch (Exception ignore)
          {
          }

          // DELETE for real
          uri = session.appendSessionCSRFToken(writeableFilePath);
          // DELETE with the CSRF token removes the test file, so a successful run leaves none of
          // the four files behind.
          session.setMethod("DELETE");
          session.setURI(uri);
          try
          {
            conn = session.connect();
            conn.checkOk();
            verify(true);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            verify(false, "Failed to delete a test file in the 802.1X directory '" + writeableFilePath + "' for adapter '" + adapterName + "'");
          }
          // noinspection EmptyCatchBlock
          try
          {
            if (conn != null)
            {
              // noinspection ConstantConditions
              conn.close();
            }
          }
          catch (Exception ignore)
          {
          }
        }
      }
    }
  }

  /**
   * Requires the attribute to be present and exactly the lowercase text "true" or "false". Values
   * such as "TRUE", "1" or an empty string fail the check.
   */
  public void verifyBoolean(XElem element, String field)
  {
    String holder = element.get(field, null);
    verify(holder != null, "Missing " + field + " field in " + element.name() + " XML");
    //noinspection ConstantConditions
    verify("true".equals(holder) || "false".equals(holder), "Invalid " + field + " field in " + element.name() + " XML");
  }

  /**
   * The order matters: verifyXml fills adapterElems, which verifyGet and verifySet both iterate.
   */
  public void test() throws NPSDKTestException
  {
    verifySc();
    verifyXml();
    verifyGet();
    verifySet();
  }

  /**
   * Maps an adapter OS name to the id that the TCP/IP servlet may use. In NPSDK mode the name is
   * returned unchanged. Otherwise a leading DM is replaced by EN and the rest is kept, for example
   * "dm2" becomes "en2", while names without that prefix, such as "eth0", pass through as given.
   */
  private static String getAdapterIdFromOsName(String supportedAdapterOsName)
  {
    if (NiagaraDaemonServletTestRunner.isNpsdk)
    {
      return supportedAdapterOsName;
    }
    String adapterId = supportedAdapterOsName;
    StringBuilder genAdapterId = new StringBuilder();
    if (supportedAdapterOsName.startsWith(DM))
    {
      genAdapterId.append(EN).append(supportedAdapterOsName.substring(DM.length()));
      // trim only strips whitespace from the ends of the generated id; names without the prefix
      // are returned untrimmed.
      adapterId = genAdapterId.toString().trim();
    }
    return adapterId;
  }

  /**
   * Status code of the setup GET, checked only by verifySc.
   */
  private int rc;
  private boolean initialValue;
  /**
   * Holds the /ieee8021x document from setup until verifySet replaces it with each transaction
   * reply.
   */
  private XElem xmlResponse;
  /**
   * Stays null until verifyXml runs, and both verifyGet and verifySet iterate over it.
   */
  private XElem[] adapterElems;

  /**
   * EN and DM are the replacement and matched prefixes used by getAdapterIdFromOsName.
   */
  private static final String EN = "en";
  private static final String DM = "dm";
}
