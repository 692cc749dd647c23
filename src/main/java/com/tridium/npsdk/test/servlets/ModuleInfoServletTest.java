/*
 * Checks the /moduleInfo endpoint against the module list it reports. setup fetches the plain list
 * into xmlResponse and rc, and test runs the checks in a fixed order. Several checks replace
 * xmlResponse with the body of their own request (sendCrc, full, moduleName, signers), so each one
 * validates only what it just fetched. verifySigners decodes Base64, Java-serialized CertPath
 * objects through a stream that rejects other classes, then checks the signer indices against
 * them. verifyByNameStress lists the modules directory and queries every module by name.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.cert.CertPath;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Test the moduleinfo servlet
 */
public class ModuleInfoServletTest extends NPSDKServletTest
{
	/**
	 * The most recently parsed response, shared by setup and the verify methods; verifySigners
	 * reads whatever its caller fetched last.
	 */
	private XElem xmlResponse;
	private int rc;

	@Override
	public void setup() throws Exception
	{
		super.setup();

		session.setMethod("GET");
		session.setURI("/moduleInfo");

		HttpConnection connection = session.connect();

		xmlResponse = XParser.make(connection.getInputStream()).parse();
		rc = connection.getStatusCode();
	}

	public void verifySc()
	{
		verify(rc == 200);
	}

	public void verifyXml()
	{
		verify("moduleList".equals(xmlResponse.name()));

		XElem children[] = xmlResponse.elems("moduleItem");

		// Each moduleItem needs a path ending in .jar or .sjar, a size and a known status.
		for(XElem moduleItem : children)
		{
			String value;
			int valueInt;


			value = moduleItem.get("path", null);

			verify(value != null);
			assert(value != null);
			verify(value.endsWith(".jar") || value.endsWith(".sjar"));


			// -1 marks an absent attribute, so a missing size fails.
			valueInt = moduleItem.geti("size", -1);

			verify(valueInt != -1);

			value = moduleItem.get("status", null);

			verify(value != null);
			assert(value != null);
			// The status is compared ignoring case, so "OK" and "Corrupt" pass as well.
			verify("ok".equalsIgnoreCase(value) || "corrupt".equalsIgnoreCase(value) || "nomanifest".equalsIgnoreCase(value));
		}
	}

	public void verifySendCrc()
	{
		session.setMethod("GET");
		// sendCrc=true adds a crc attribute to each item; the other attributes are checked again
		// as in verifyXml.
		session.setURI("/moduleInfo?sendCrc=true");

		try
		{
			HttpConnection connection = session.connect();

			xmlResponse = XParser.make(connection.getInputStream()).parse();
			// The status is checked after parsing, so an error body that is not XML fails in the
			// parser and lands in the same catch.
			connection.checkOk();
		}
		catch (Exception e)
		{
			verify(false);
			return;
		}


		verify("moduleList".equals(xmlResponse.name()));

		XElem children[] = xmlResponse.elems("moduleItem");

		for(XElem moduleItem : children)
		{
			String value;
			int valueInt;
			long valueLong;


			value = moduleItem.get("path", null);

			verify(value != null);
			assert(value != null);
			verify(value.endsWith(".jar") || value.endsWith(".sjar"));


			valueInt = moduleItem.geti("size", -1);

			verify(valueInt != -1);

			value = moduleItem.get("status", null);

			verify(value != null);
			assert(value != null);
			verify("ok".equalsIgnoreCase(value) || "corrupt".equalsIgnoreCase(value) || "nomanifest".equalsIgnoreCase(value));

			// An absent crc fails the first check and zero or a negative value fails the second,
			// so the CRC must be positive.
			valueLong = moduleItem.getl("crc", -1L);

			verify(valueLong != -1L);
			verify(valueLong > 0L);
		}
	}

	public void verifySendFull()
	{
		session.setMethod("GET");
		session.setURI("/moduleInfo?full=true");

		HttpConnection connection = null;

		try
		{
			connection = session.connect();

			xmlResponse = XParser.make(connection.getInputStream()).parse();
			connection.checkOk();
		}
		catch (Exception e)
		{
			verify(false);
			return;
		}
		finally
		{
			try
			{
				// Only when unread bytes remain is the response drained and the connection closed.
				if (connection != null && connection.getInputStream().available() > 0)
				{
					NiagaraDaemonClientSession.readFully(connection);
					connection.close();
				}
			} catch (Exception e) {}
		}

		verify("moduleList".equals(xmlResponse.name()));

		XElem children[] = xmlResponse.elems("moduleItem");

		for(XElem moduleItem : children)
		{
			String value;
			int valueInt;
			String moduleName;

			value = moduleItem.get("path", null);

			verify(value != null);
			moduleName = value;

			assert(value != null);
			verify(value.endsWith(".jar") || value.endsWith(".sjar"));


			valueInt = moduleItem.geti("size", -1);

			verify(valueInt != -1);

			value = moduleItem.get("status", null);

			verify(value != null);
			assert(value != null);
			verify("ok".equalsIgnoreCase(value) || "corrupt".equalsIgnoreCase(value) || "nomanifest".equalsIgnoreCase(value));


			// With full=true each moduleItem must contain a module child with name, version,
			// vendor, symbol and build attributes; only their presence is checked.
			XElem module = moduleItem.elem("module");

			verify(module != null, "Module: " + moduleName + " missing module child XElem");
			assert(module != null);
			verify(module.get("name", null) != null);
			verify(module.get("bajaVersion", null) != null);
			verify(module.get("vendor", null) != null);
			verify(module.get("vendorVersion", null) != null);
			verify(module.get("preferredSymbol", null) != null);
			verify(module.get("buildMillis", null) != null);
			verify(module.get("buildHost", null) != null);


			// dependencies, dirs and types are optional. When present, each entry needs a name,
			// and a dependency missing vendor or vendorVersion only prints a warning.
			XElem dependencies = module.elem("dependencies");

			if(dependencies != null)
			{
				XElem dependenciesChildren[] = dependencies.elems("dependency");

				for(XElem dependencyElem : dependenciesChildren)
				{
					verify(dependencyElem.get("name", null) != null);
					String dependencyName = dependencyElem.get("name");

					if(dependencyElem.get("vendor", null) == null)
					{
						System.out.println("WARNING: Module " + moduleName + " is missing <dependency vendor=\"\"/> " +
								"attribute for module: " + dependencyName);
					}

					if(dependencyElem.get("vendorVersion", null) == null)
					{
						System.out.println("WARNING: Module " + moduleName + " is missing <dependency vendorVersion=\"" +
								"" + "\"/> attribute for module: " + dependencyName);
					}
				}
			}

			XElem dirs = module.elem("dirs");

			if(dirs != null)
			{
				XElem dirsChildren[] = dirs.elems("dir");

				for(XElem dirElem : dirsChildren)
				{
					verify(dirElem.get("name", null) != null);
					verify(dirElem.get("install", null) != null);
					// install must be ui, runtime or doc, ignoring case.
					verify("ui".equalsIgnoreCase(dirElem.get("install")) ||
							"runtime".equalsIgnoreCase(dirElem.get("install")) ||
							"doc".equalsIgnoreCase(dirElem.get("install")));
				}
			}

			XElem types = module.elem("types");

			if(types != null)
			{
				XElem typeChildren[] = types.elems("type");

				for(XElem typeElem : typeChildren)
				{
					verify(typeElem.get("name", null) != null);
					verify(typeElem.get("class", null) != null);
				}
			}
		}
	}

	public void verifyByName()
	{
		int sc;

		// A HEAD on baja.jar sets the expectation: a 200 here means the by-name query must also
		// return 200, and otherwise it must return 404.
		session.setMethod("HEAD");
		// The probed directory follows isNiagaraHomeReadonly: "/niagara" normally, "/niagara_user"
		// when the home is readonly.
		session.setURI(!NiagaraDaemonServletTestRunner.isNiagaraHomeReadonly ?
				"/niagara/modules/baja.jar" : "/niagara_user/modules/baja.jar" );

		boolean bajaKnownToExist = false;

		try
		{
			HttpConnection connection = session.connect();

			bajaKnownToExist = connection.getStatusCode() == 200;
		}
		catch (Exception e)
		{
			e.printStackTrace();

			// If the HEAD request throws, bajaKnownToExist stays false and the later check expects
			// 404.
			verify(false);
		}




		session.setMethod("GET");
		session.setURI("/moduleInfo?moduleName=baja");

		try
		{
			HttpConnection connection = session.connect();

			xmlResponse = XParser.make(connection.getInputStream()).parse();
			sc = connection.getStatusCode();
		}
		catch (Exception e)
		{
			verify(false, "Failed to correctly assert status of a module byName: " + e.getMessage());
			return;
		}

		if(bajaKnownToExist)
		{
			verify(sc == 200, "module by name returned unexpected error code " + sc +
					", expected SC_OK");
		}
		else
		{
			verify(sc == 404, "module by name returned unexpected error code " + sc +
					", expected SC_NOT_FOUND");
		}
	}

	public void verifyByNameStress()
	{

		session.setMethod("GET");
		// Lists the same modules directory chosen in verifyByName; the response is an XML listing
		// with one file element per entry.
		session.setURI("/" + (!NiagaraDaemonServletTestRunner.isNiagaraHomeReadonly ? "niagara" :
				"niagara_user" ) + "/modules");

		boolean modulesDirectoryFound = false;

		try
		{
			HttpConnection connection = session.connect();

			connection.checkOk();
			xmlResponse = XParser.make(connection.getInputStream()).parse();
			connection.close();
			modulesDirectoryFound = true;
		}
		catch (Exception e) {}

		//If we can't access the directory that contains all the modules, simply skip this check
		//as it is only useful if we can run the stress test
		if(!modulesDirectoryFound)
			return;


		//Start by loading all module names
		List<String> installedModules = new ArrayList<String>();
		XElem modules[] = xmlResponse.elems("file");

		for(XElem module : modules)
		{
			String name = module.get("name", null);

			// Only names ending in .jar or .sjar count as modules; other files and entries without
			// a name are skipped.
			if(name == null || (!name.endsWith(".jar") && !name.endsWith(".sjar")))
				continue;

			installedModules.add(name);
		}

		int sc;
		String currentInstalledModule = null;

		try
		{
			System.out.println("Running ModuleInfoServlet stress test...");
			// Request echo is switched off for the loop and switched back on in finally, even
			// after a failure.
			HttpConnection.echoRequest = false;
			int dotCount = 0;

			for (String installedModule : installedModules)
			{
				currentInstalledModule = installedModule;

				// Progress output is one character per module, the first letter of its file name,
				// with a line break after every 80.
				System.out.print(currentInstalledModule.charAt(0));

				dotCount++;

				if(dotCount == 80)
				{
					System.out.println();
					dotCount = 0;
				}



				session.setMethod("GET");
				// The module name is the file name up to its first dot, so "baja.jar" sends
				// moduleName=baja.
				session.setURI("/moduleInfo?moduleName=" +
						installedModule.substring(0, installedModule.indexOf('.')));

				try
				{
					HttpConnection connection = session.connect();

					xmlResponse = XParser.make(connection.getInputStream()).parse();
					sc = connection.getStatusCode();
				}
				catch (Exception e)
				{
					verify(false, "Failed to correctly assert status of a module byName: " + e.getMessage());
					// The first request that throws ends the loop, so the remaining modules are
					// not queried.
					return;
				}

				verify(sc == 200, "module by name returned unexpected error code " + sc +
						", expected SC_OK");


				try
				{
					// A 100 ms pause follows each request, so 50 modules add about 5 seconds of
					// sleep.
					Thread.sleep(100L);
				}
				catch (Exception e) {}
			}
		}
		catch (Exception e)
		{
			System.out.println();
			e.printStackTrace();
			verify(false, "ModuleInfoServletTest failed stress test for module " +
					currentInstalledModule + ", message = " + e.getMessage());
		}
		finally
		{
			System.out.println();
			System.out.println("Complete");
			System.out.println();
			HttpConnection.echoRequest = true;
		}
	}

	public void verifyOptionalSigners()
	{
		session.setMethod("GET");
		session.setURI("/moduleInfo?signers=optional");

		try
		{
			HttpConnection connection = session.connect();

			xmlResponse = XParser.make(connection.getInputStream()).parse();
			connection.checkOk();
		}
		catch (Exception e)
		{
			verify(false);
			return;
		}

		// Optional mode lets moduleItems without signers pass, while those with signers are still
		// fully checked.
		verifySigners(false);
	}

	public void verifyRequiredSigners()
	{
		session.setMethod("GET");
		session.setURI("/moduleInfo?signers=required");

		try
		{
			HttpConnection connection = session.connect();

			xmlResponse = XParser.make(connection.getInputStream()).parse();
			connection.checkOk();
		}
		catch (Exception e)
		{
			verify(false);
			return;
		}

		// Required mode also fails any moduleItem that lacks a signers element.
		verifySigners(true);
	}

	public void verifySigners(boolean signersRequired)
	{
		// certPaths stays null when the response has no certPaths element, and any signer found
		// later then fails the null check.
		XElem certPathsElem = xmlResponse.elem("certPaths");
		CertPath[] certPaths = null;

		if(certPathsElem != null)
		{
			XElem certPathElems[] = certPathsElem.elems("certPath");

			certPaths = new CertPath[certPathElems.length];

			for(int i = 0; i < certPathElems.length; i++)
			{
				// Each certPath text is a Base64 Java-serialized CertPath, and its position in
				// this list is the index that signers refer to.
				String certPathBase64 = certPathElems[i].string();
				byte[] certPathBytes = Base64.getDecoder().decode(certPathBase64);

				try (ObjectInputStream in = certPathInputStream(certPathBytes))
				{
					certPaths[i] = (CertPath)in.readObject();
				}
				catch (Exception e)
				{
					// After a failed decode, certPaths[i] stays null, but the array length still
					// bounds the index checks below.
					verify(false, "Failed to decode CertPath: " + e.getMessage());
				}
			}
		}


		XElem moduleElems[] = xmlResponse.elems("moduleItem");

		for (XElem moduleElem : moduleElems)
		{
			String moduleName = moduleElem.get("path", null);
			XElem signersElem = moduleElem.elem("signers");

			if (signersElem != null)
			{
				// A signers element must come with a signatureFailureCause attribute.
				verify(moduleElem.get("signatureFailureCause", null) != null,
						"Missing signatureFailureCause attribute in module " + moduleName);

				XElem[] signerElems = signersElem.elems("signer");

				for (XElem signerElem : signerElems)
				{
					int certPathIndex = signerElem.geti("certPathIndex", -1);

					verify(certPathIndex != -1, "Missing certPathIndex attribute in module " + moduleName);

					verify(certPaths != null, "Failed to build a certificate path list when signers present in " +
							"module" + moduleName);

					assert(certPaths != null);
					// Valid indices run from 0 to length-1: with 3 cert paths, index 3 is out of
					// range.
					verify(certPathIndex > -1 && certPathIndex < certPaths.length, "certPathIndex out of range of " +
							"certPaths array: " + certPathIndex + " in module " + moduleName);

					long timestampTime = signerElem.getl("timestampTime", -1L);
					int timestampCertPathIndex = signerElem.geti("timestampCertPathIndex", -1);

					// timestampTime and timestampCertPathIndex must appear together: either both
					// present, with a positive time and an in-range index, or both absent.
					if(timestampTime != -1)
					{
						verify(timestampCertPathIndex != -1,
								"Found timestampTime attribute without timestampCertPathIndex attribute " +
										"in module " + moduleName);
						verify(timestampCertPathIndex > -1 && timestampCertPathIndex < certPaths.length,
								"timestampCertPathIndex out of range of certPaths array: " + timestampCertPathIndex + " in module " + moduleName);
						verify(timestampTime > 0, "timestampTime attribute is <= 0 in module " + moduleName);
					}
					else
					{
						verify(timestampCertPathIndex == -1,
								"Found timestampCertPathIndex attribute without timestampTime attribute in " +
										"module " + moduleName);
					}
				}
			}
			else if (signersRequired)
			{
				verify(false, "Expected signers element to be present in module " + moduleName);
			}
		}
	}

	/**
	 * resolveClass accepts only two class names, CertPath's serialized replacement class and byte
	 * arrays; any other name throws InvalidClassException, which verifySigners reports as a decode
	 * failure.
	 */
	private static ObjectInputStream certPathInputStream(byte[] bytes) throws IOException
	{
		return new ObjectInputStream(new ByteArrayInputStream(bytes))
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				// "[B" is the JVM name of byte[], which the replacement object uses for its
				// encoded certificates; its String field is written by serialization without
				// passing through resolveClass.
				if (!"java.security.cert.CertPath$CertPathRep".equals(name) && !"[B".equals(name))
					throw new InvalidClassException(name, "Unexpected class in CertPath stream");
				return super.resolveClass(desc);
			}
		};
	}

	public void verifyFailure()
	{
		session.setMethod("GET");
		// "foobarbaz" is expected to match no module, so the response must still parse and report
		// 404.
		session.setURI("/moduleInfo?moduleName=foobarbaz");

		try
		{
			HttpConnection connection = session.connect();

			xmlResponse = XParser.make(connection.getInputStream()).parse();

			connection.checkStatus(404);
		}
		catch (Exception e)
		{
			verify(false);
		}
	}

	/**
	 * verifySc and verifyXml must run first, because they read the list stored by setup before
	 * verifySendCrc replaces xmlResponse.
	 */
	public void test() throws NPSDKTestException
	{
		verifySc();

		verifyXml();

		verifySendCrc();

		verifySendFull();

		verifyByName();

		verifyByNameStress();

		verifyOptionalSigners();

		verifyRequiredSigners();

		verifyFailure();
	}
}
