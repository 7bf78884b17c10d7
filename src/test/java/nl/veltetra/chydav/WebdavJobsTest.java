package nl.veltetra.chydav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.veltetra.util.CheyenneServerContent;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The store's jobs, spoken to over WebDAV: the webapp as its web.xml joins it,
 * in Jetty, against the Cheyenne stand-in on a temporary folder.
 */
public class WebdavJobsTest {
	/**
	 * Asks documents.dav for the XML of /a.txt; %2F is the URL-encoded slash of the path.
	 */
	private static final String XML_REQUEST = "cddid=documents.dav&cmode=xml&path=%2Fa.txt&contenttype=text/xml";
	private static File folder;
	private static Server jetty;
	private static String base;
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own client.
	 */
	private final HttpClient client = new HttpClient();

	@BeforeClass
	public static void start() throws Exception {
		folder = Files.createTempDirectory("cheyenne").toFile();
		new File(folder, "sub").mkdir();
		write("a.txt", "hello");
		write("b.txt", "first version");
		write("sub/desktop.ini", "[.ShellClassInfo]");
		// A fixed time in whole seconds lets propfindGivesTheDocumentsDate compare an exact
		// getlastmodified string, since the HTTP date format has no milliseconds.
		new File(folder, "a.txt").setLastModified(1577934245000L);
		Class.forName("CheyenneServer").getMethod("main", String[].class)
				.invoke(null, (Object) new String[] { folder.getPath(), ConfigurationProperties.get().get("Cheyenne.port") });
		// Port 0 lets the system pick a free port; the port actually used is read back for base.
		jetty = new Server(0);
		WebAppContext lApp = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading gives the webapp the test's ConfigurationProperties class, so the
		// DOCSTORE_BASE that putFailsWhenCheyenneDoesNotStoreIt changes is the one the webapp
		// reads.
		lApp.setParentLoaderPriority(true);
		jetty.setHandler(lApp);
		jetty.start();
		base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	@Test
	public void propfindListsTheFolder() throws Exception {
		String lBody = run(propfind("/", "1"), 207);
		assertTrue(lBody, lBody.contains("<D:href>/a.txt</D:href>"));
		// Cutting the body from sub's href to the end of its response makes the collection check
		// apply to sub's entry only, not to the root's.
		String lSub = lBody.substring(lBody.indexOf("<D:href>/sub/</D:href>"));
		assertTrue(lBody, lSub.substring(0, lSub.indexOf("</D:response>")).contains("<D:collection/>"));
	}

	@Test
	public void propfindGivesTheDocumentsDate() throws Exception {
		String lBody = run(propfind("/a.txt", "0"), 207);
		assertTrue(lBody, lBody.contains("<D:getlastmodified>Thu, 02 Jan 2020 03:04:05 GMT</D:getlastmodified>"));
	}

	@Test
	public void getDownloadsTheDocument() throws Exception {
		assertEquals("hello", run(new GetMethod(base + "/a.txt"), 200));
	}

	@Test
	public void putStoresANewVersionAndANewDocument() throws Exception {
		// Both an overwrite of the existing b.txt and a new file in sub must answer 201 Created.
		run(put("/b.txt", "second version"), 201);
		assertEquals("second version", read(new File(folder, "b.txt")));
		run(put("/sub/new.txt", "new document"), 201);
		assertEquals("new document", read(new File(folder, "sub/new.txt")));
	}

	@Test
	public void putFailsWhenCheyenneDoesNotStoreIt() throws Exception {
		run(put("/sub", "onto a folder"), 500);
		// iProperties is private in the settings singleton, so it is opened by reflection to
		// change DOCSTORE_BASE while the webapp runs.
		Field lField = ConfigurationProperties.class.getDeclaredField("iProperties");
		lField.setAccessible(true);
		Properties lSettings = (Properties) lField.get(ConfigurationProperties.get());
		String lDocStore = lSettings.getProperty("DOCSTORE_BASE");
		try {
			lSettings.setProperty("DOCSTORE_BASE", lDocStore + "missing/"); // the server answers 404
			run(put("/a.txt", "lost version"), 500);
			lSettings.setProperty("DOCSTORE_BASE", "http://localhost:1/"); // nothing listens
			run(put("/a.txt", "lost version"), 500);
		} finally {
			lSettings.setProperty("DOCSTORE_BASE", lDocStore);
		}
		// None of the failed PUTs may have changed a.txt.
		assertEquals("hello", read(new File(folder, "a.txt")));
	}

	@Test
	public void cheyenneServerContentWritesTheAnswerToTheFile() throws Exception {
		File lDest = File.createTempFile("answer", ".xml");
		CheyenneServerContent lContent = new CheyenneServerContent(requestWithSession(), XML_REQUEST, "text/xml", lDest);
		assertTrue(lContent.isOk());
		assertTrue(read(lDest), read(lDest).contains("<document name=\"/a.txt\""));
	}

	@Test
	public void missingPathsAndDesktopIniAreNotFound() throws Exception {
		run(new GetMethod(base + "/missing.txt"), 404);
		// desktop.ini exists on disk, yet the webapp must answer 404 for it.
		run(new GetMethod(base + "/sub/desktop.ini"), 404);
	}

	@Test
	public void cheyenneServerContentRefusesAnotherContentType() throws Exception {
		CheyenneServerContent lContent = new CheyenneServerContent(requestWithSession(), XML_REQUEST, "application/pdf", File.createTempFile("answer", ".pdf"));
		assertFalse(lContent.isOk());
		assertEquals("Invalid Content", lContent.getStatus());
	}

	/**
	 * Asserts the status first and then returns the body; releaseConnection in finally hands the
	 * connection back to the shared client even when the assertion fails.
	 */
	private String run(HttpMethod pMethod, int pStatus) throws IOException {
		try {
			assertEquals(pStatus, client.executeMethod(pMethod));
			return pMethod.getResponseBodyAsString();
		} finally {
			pMethod.releaseConnection();
		}
	}

	private static EntityEnclosingMethod propfind(String pPath, String pDepth) throws IOException {
		// commons-httpclient has no PROPFIND method class, so an anonymous EntityEnclosingMethod
		// supplies the method name for the request line.
		EntityEnclosingMethod lMethod = new EntityEnclosingMethod(base + pPath) {
			public String getName() {
				return "PROPFIND";
			}
		};
		lMethod.setRequestHeader("Depth", pDepth);
		lMethod.setRequestEntity(new StringRequestEntity("<?xml version=\"1.0\"?><propfind xmlns=\"DAV:\"><allprop/></propfind>", "text/xml", "UTF-8"));
		return lMethod;
	}

	private static PutMethod put(String pPath, String pText) {
		PutMethod lMethod = new PutMethod(base + pPath);
		lMethod.setRequestEntity(new ByteArrayRequestEntity(pText.getBytes(StandardCharsets.UTF_8), "application/octet-stream"));
		return lMethod;
	}

	/** A request as a servlet gets it, with a session: all that CheyenneServerContent asks of it. */
	private static HttpServletRequest requestWithSession() {
		// Every method but getId returns null; a method with a primitive return type would throw
		// NullPointerException through the proxy.
		HttpSession lSession = (HttpSession) Proxy.newProxyInstance(WebdavJobsTest.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(pProxy, pMethod, pArgs) -> pMethod.getName().equals("getId") ? "servlet-session" : null);
		return (HttpServletRequest) Proxy.newProxyInstance(WebdavJobsTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(pProxy, pMethod, pArgs) -> pMethod.getName().equals("getSession") ? lSession : null);
	}

	private static void write(String pName, String pText) throws IOException {
		Files.write(new File(folder, pName).toPath(), pText.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File pFile) throws IOException {
		return new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8);
	}
}
