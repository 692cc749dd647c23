/*
 * Exercises the link configuration endpoint. setup sends a GET to /linkcfg and stores the status
 * code and parsed XML in fields, then test checks the status before the XML. verifyXml takes the
 * directory of the reported link_file_path and sends HEAD and GET requests to it. Unless readonly
 * is true, it also runs a POST, HEAD and DELETE cycle on a throwaway file in that directory. It
 * then probes the link file itself, accepting 200 or 404, and checks that each linkmode child
 * names a known mode.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Test the link configuration servlet
 */
public class LinkServletTest extends NPSDKServletTest
{
	/**
	 * Parsed body of the /linkcfg response, filled once by setup and read throughout verifyXml.
	 */
	private XElem xmlResponse;
	/**
	 * HTTP status of the /linkcfg request; verifySc expects exactly 200.
	 */
	private int rc;
	private boolean initialValue;

	@Override
	public void setup() throws Exception
	{
		super.setup();

		// All requests share one session, so method and URI are set again before every connect.
		session.setMethod("GET");
		session.setURI("/linkcfg");

		HttpConnection connection = session.connect();
		rc = connection.getStatusCode();

		// Parsing happens in setup, so a body that is not XML throws out of setup before any check
		// runs.
		xmlResponse = XParser.make(connection.getInputStream()).parse();
	}

	public void verifySc()
	{
		verify(rc == 200);
	}

	public void verifyXml()
	{
		verify("linkSettings".equals(xmlResponse.name()), "XML returned root name is not correct (linkSettings)");

		// readonly must be literally "true" or "false", because the getb call below turns it into
		// the flag that gates the write tests.
		verifyBoolean(xmlResponse, "readonly");


		{
			String linkFilePath = xmlResponse.get("link_file_path", null);
			verify(linkFilePath != null, "Missing link_file_path field in adapter xml");

			assert(linkFilePath != null);
			// Example: "/niagara/etc/link.xml" passes, while "/opt/link.xml" fails this check.
			verify(linkFilePath.startsWith("/niagara") ||
					linkFilePath.startsWith("/niagara_user"), "link_file_path path must be relative to /niagara or /niagara_user");



			// A missing readonly attribute counts as false here, which enables the write tests.
			boolean readonly = xmlResponse.getb("readonly", false);
			linkFilePath = xmlResponse.get("link_file_path", null);

			HttpConnection connection = null;

			// These paths are known to exist
			String readableFilePaths[] = {
					linkFilePath.substring(0, linkFilePath.lastIndexOf('/'))};

			String writeableFilePaths[];

			if(!readonly)
			{
				// The test file sits beside the link file: for "/niagara/etc/link.xml" the
				// directory is "/niagara/etc" and the file is "/niagara/etc/linkTest.txt".
				writeableFilePaths = new String[]
				{
						linkFilePath.substring(0, linkFilePath.lastIndexOf('/')) + "/linkTest.txt"
				};
			}
			else
			{
				// An empty array leaves nothing to write when the settings are readonly.
				writeableFilePaths = new String[0];
			}

			// Each directory gets a HEAD and then a GET. A failure of either is caught and
			// recorded as a failed verify with a permissions hint, so the remaining checks still
			// run.
			for(String readableFilePath : readableFilePaths)
			{
				session.setMethod("HEAD");
				session.setURI(readableFilePath);

				try
				{
					connection = session.connect();

					connection.checkOk();
					verify(true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					verify(false, "Failed to HEAD the file path '" + readableFilePath +
							"', verify that Niagara Daemon has correct read/ownership access to path");
				}
				finally
				{
					// Closed in finally so the next request starts with no open connection.
					if (connection != null)
						connection.close();
				}


				session.setMethod("GET");
				session.setURI(readableFilePath);

				try
				{
					connection = session.connect();

					connection.checkOk();
					verify(true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					verify(false, "Failed to GET the file path '" + readableFilePath +
							"', verify that Niagara Daemon has correct read/ownership access to path");
				}
				finally
				{
					if (connection != null)
						connection.close();
				}
			}

			if(!readonly)
			{
				for(String writeableFilePath : writeableFilePaths)
				{
					// POST and DELETE carry the session's CSRF token appended to the URI, while
					// the HEAD check uses the bare path.
					String uri = session.appendSessionCSRFToken(writeableFilePath);

					session.setMethod("POST");
					session.setURI(uri);


					FileInputStream fin = null;
					OutputStreamWriter fout = null;

					try
					{
						// A local temporary file holds the body "This is a test", 14 ASCII
						// characters and so 14 UTF-8 bytes, and its length is passed to connect.
						File temp = File.createTempFile("niagaraDaemonTestPost", "");
						fout = new OutputStreamWriter(Files.newOutputStream(temp.toPath()), StandardCharsets.UTF_8);
						fout.write("This is a test");
						fout.flush();
						// The writer is closed before the file is read, so all 14 bytes are on
						// disk when temp.length() is taken.
						fout.close();
						fin = new FileInputStream(temp);
						connection = session.connect(temp.length(), fin);

						// Creating the file must be answered with 201, not 200.
						connection.checkStatus(201);

						fin.close();
						temp.delete();
						verify(true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						verify(false, "Failed to create a test file in the link configuration directory '"
								+ writeableFilePath + "'");
					}
					finally
					{

						// The streams and the connection are closed again here so they are
						// released even when an exception came first; errors from closing are
						// ignored.
						try
						{
							if (fout != null)
								fout.close();
						} catch (Exception e) {}

						try
						{
							if (fin != null)
								fin.close();
						} catch (Exception e) {}

						try
						{
							if (connection != null)
								connection.close();
						} catch (Exception e) {}
					}


					// A HEAD on the new file confirms that the POST really created it before it is
					// deleted.
					session.setMethod("HEAD");
					session.setURI(writeableFilePath);

					try
					{
						connection = session.connect();

						connection.checkOk();
						verify(true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						verify(false, "Failed to confirm creation of a test file in the link configuration directory '"
								+ writeableFilePath + "'");
					}

					try
					{
						if (connection != null)
							connection.close();
					} catch (Exception e) {}


					// The test file is removed so repeated runs find the directory as before; the
					// token is appended again for this state-changing request.
					uri = session.appendSessionCSRFToken(writeableFilePath);
					session.setMethod("DELETE");
					session.setURI(uri);

					try
					{
						connection = session.connect();

						connection.checkOk();
						verify(true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						verify(false, "Failed to delete a test file in the link configuration directory '"
								+ writeableFilePath + "'");
					}

					try
					{
						if (connection != null)
							connection.close();
					} catch (Exception e) {}
				}
			}
			else
			{
				System.out.println("NOTE: Skipping the write tests for link configuration, settings declared readonly");
			}


			// The link file is optional, so HEAD and GET both accept 404 as well as 200; any other
			// code or an exception fails.
			session.setMethod("HEAD");
			session.setURI(linkFilePath);

			try
			{
				connection = session.connect();

				//The link config file may or may not exist, so both 404 and 200 are good responses
				verify(connection.getStatusCode() == 404 ||
						connection.getStatusCode() == 200,
						"Failed to get HEAD status code SC_OK or SC_NOT_FOUND for configuration file '" +
								linkFilePath + "', verify correct file permissions on remote host");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				verify(false, "Failed to get expected configuration file '" + linkFilePath +
						"' HEAD status code");
			}
			finally
			{
				if (connection != null)
					connection.close();
			}


			session.setMethod("GET");
			session.setURI(linkFilePath);

			try
			{
				connection = session.connect();

				//The link config file may or may not exist, so both 404 and 200 are good responses
				verify(connection.getStatusCode() == 404 ||
						connection.getStatusCode() == 200,
						"Failed to get GET status code SC_OK or SC_NOT_FOUND for configuration file '" +
								linkFilePath + "', verify correct file permissions on remote host");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				verify(false, "Failed to get expected configuration file '" + linkFilePath +
						"' GET status code");
			}
			finally
			{
				if (connection != null)
					connection.close();
			}
		}

		{
			// Each linkmode child needs a name of "daisychain" or "standard"; a linkmodes element
			// with no children passes.
			XElem linkModesElem = xmlResponse.elem("linkmodes");
			verify(linkModesElem != null, "Missing linkmodes sub element in host xml");

			assert(linkModesElem != null);
			XElem linkModeElems[] = linkModesElem.elems("linkmode");

			for(XElem currentLinkMode : linkModeElems)
			{
				String linkModeName;

				verify(currentLinkMode.get("name", null) != null, "Missing name field in adapter xml");

				linkModeName = currentLinkMode.get("name", null);

				if(!"daisychain".equals(linkModeName) && !"standard".equals(linkModeName))
				{
					verify(false, "Found unrecognized link mode '" + linkModeName + "', expected 'daisychain' or 'standard'");
				}
			}
		}
	}

	/**
	 * Passes only when the attribute exists and is exactly the lowercase text "true" or "false";
	 * "TRUE" or "1" fail.
	 */
	public void verifyBoolean(XElem element, String field)
	{
		String holder = element.get(field, null);
		verify(holder != null, "Missing " + field + " field in " + element.name() + " XML");
		verify("true".equals(holder) || "false".equals(holder), "Invalid " + field + " field in " + element.name() + " XML");
	}

	/**
	 * Both checks read state gathered once in setup, so neither sends a request.
	 */
	public void test() throws NPSDKTestException
	{
		verifySc();

		verifyXml();
	}
}
