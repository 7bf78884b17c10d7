/*
 * Fetches a response from a server with an HTTP GET and records the outcome in ok and status
 * fields instead of throwing. The URL is built from configuration properties, with credentials
 * appended as query parameters. The response Content-Type is checked against an expected type. One
 * constructor keeps the body as a string; the other passes the caller's servlet session id in the
 * URL and streams the body into a file. Both constructors use one lazily created static HttpClient
 * with a multi-threaded connection manager, then copy any JSESSIONID cookie from its shared state
 * through setSessionID.
 */
package nl.veltetra.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * This class is handling the fetching of content from the Cheyenne
 * server.
 *
 * $Revision: 1.5 $
 */
public class CheyenneServerContent {

	private static final long serialVersionUID = 1L;

	/** Source code revision string. */
	public static final String SOURCECODE_VERSION = "$Revision: 1.5 $";
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Created on first use by either constructor and shared by every instance, so its cookie
	 * state, including any JSESSIONID, carries over between requests.
	 */
	private static HttpClient client;

	private static MultiThreadedHttpConnectionManager connMan;
	
	/**
	 * Base URL of the server context, ending in a slash; set only by the constructor that keeps
	 * the body as a string.
	 */
	public String contextPath = null;
	
	/**
	 * The file constructor first sets it from the caller's servlet session; after each request it
	 * is replaced by the last JSESSIONID cookie found in the shared client state.
	 */
	public String iSessionID;

	/**
	 * Each missing configuration property falls back to a built-in default, so the URL is always
	 * complete. pRequest is appended after the question mark unencoded, e.g. pRequest a=1 gives
	 * .../cheyenne?a=1&_username=...&_passwd=...
	 */
	public CheyenneServerContent(String pRequest, String pExpectedContentType) {
		String lHost = ConfigurationProperties.get().get("Cheyenne.host");
		if (lHost == null) {
		lHost = "203.0.113.1";
		}
		String lPort = ConfigurationProperties.get().get("Cheyenne.port");
		if (lPort == null) {
		lPort = "8060";
		}
		String lContext = ConfigurationProperties.get().get("Cheyenne.context");
		if (lContext == null) {
		lContext = "/ventureplan_stpl";
		}
		String lUser = ConfigurationProperties.get().get("Cheyenne.username");
		if (lUser == null) {
		lUser = "USERNAME_PLACEHOLDER";
		}
		String lPassword = ConfigurationProperties.get().get("Cheyenne.password");
		if (lPassword == null) {
		lPassword = "PASSWORD_PLACEHOLDER";
		}

		String lContentType = "";
		String lRequest = "http://" + lHost + ":" + lPort + lContext + "/cheyenne?" + pRequest;
		contextPath = "http://" + lHost + ":" + lPort + lContext + "/";
		if ((lUser != null) && (lPassword != null)) {
			lRequest += "&_username=" + lUser + "&_passwd=" + lPassword;
		}
		GetMethod get = new GetMethod(lRequest);

		// Locking on the class makes the check-and-create atomic, so concurrent constructors share
		// one client and one connection pool.
		synchronized (CheyenneServerContent.class) {
			if (client == null) {
				connMan = new MultiThreadedHttpConnectionManager();
				client = new HttpClient(connMan);
			}
		}

		try {
			client.executeMethod(get);
			if (get.getResponseHeader("Content-Type") != null) {
				lContentType = get.getResponseHeader("Content-Type").toString();
			}
			this.setSessionID();

			// A substring test, so an expected text/xml also matches text/xml; charset=UTF-8.
			// Without a Content-Type header lContentType stays empty, so a non-empty expected type
			// is not found and the response counts as invalid. Its body is still kept.
			if (lContentType.indexOf(pExpectedContentType) == -1) {
				this.setOk(false);
				this.setStatus("Invalid Content");
				iContent = get.getResponseBodyAsString();
				log4j.warn(this.getStatus());
				log4j.warn(iContent);
			} else {
				iContent = get.getResponseBodyAsString();
				this.setOk(true);
			}
		} catch (HttpException e) {
			log4j.error(e);
			this.setOk(false);
			this.setStatus(e.getMessage());
			return;
		} catch (IOException e) {
			log4j.error(e);
			this.setOk(false);
			this.setStatus(e.getMessage());
			return;
		} finally {
			// Returns the connection to the shared pool, also on the error returns; the body has
			// already been read by this point.
			get.releaseConnection();
		}
	}

	/**
	 * Fetches content from the Cheyenne server within the current session and
	 * writes it to the given file.
	 */
	public CheyenneServerContent(HttpServletRequest request, String pRequest, String pExpectedContentType, File dest) {
		// Unlike the other constructor, a missing host, port or context defaults to that of the
		// incoming request, so the call goes back to the same web application.
		String lHost = ConfigurationProperties.get().get("Cheyenne.host");
		if (lHost == null) {
			lHost = request.getLocalName();
		}
		String lPort = ConfigurationProperties.get().get("Cheyenne.port");
		if (lPort == null) {
			lPort = request.getLocalPort() + "";
		}
		String lContext = ConfigurationProperties.get().get("Cheyenne.context");
		if (lContext == null) {
			lContext = request.getContextPath();
		}
		String lUser = ConfigurationProperties.get().get("Cheyenne.username");
		// No defaults here: credentials are added to the URL only when both properties are set.
		String lPassword = ConfigurationProperties.get().get("Cheyenne.password");

		// getSession() creates a session when none exists, so there is an id to send as a
		// ;jsessionid path parameter that ties the request to the caller's session.
		iSessionID = request.getSession().getId();
		String lRequest = "http://" + lHost + ":" + lPort + lContext + "/cheyenne";
		if (iSessionID != null) {
			lRequest += ";jsessionid=" + iSessionID;
		}
		lRequest += "?" + pRequest;

		if ((lUser != null) && (lPassword != null)) {
			lRequest += "&_username=" + lUser + "&_passwd=" + lPassword;
		}

		GetMethod get = new GetMethod(lRequest);

		synchronized (CheyenneServerContent.class) {
			if (client == null) {
				connMan = new MultiThreadedHttpConnectionManager();
				client = new HttpClient(connMan);
			}
		}

		try {
			client.executeMethod(get);
			String lContentType = "";
			if (get.getResponseHeader("Content-Type") != null) {
				lContentType = get.getResponseHeader("Content-Type").toString();
			}
			this.setSessionID();

			if (log4j.isInfoEnabled()) {
				log4j.info("Got contenttype: " + lContentType);
			}

			if (lContentType.indexOf(pExpectedContentType) == -1) {
				this.setOk(false);
				this.setStatus("Invalid Content");
				iContent = get.getResponseBodyAsString();
				log4j.error("Invalid content, got type: " + lContentType + ", expected: " + pExpectedContentType);
			} else {
				// Creates or truncates dest; if it cannot be opened, the FileNotFoundException
				// handler marks failure without setting a status.
				FileOutputStream file_out = new FileOutputStream(dest);
				DataOutputStream data_out = new DataOutputStream(file_out);

				byte[] b = new byte[1024];
				int len = 0;
				InputStream in = get.getResponseBodyAsStream();

				try {
					// Copies the body in chunks of up to 1024 bytes; the finally closes the file
					// even when a read or write fails, and the IOException handler then records
					// the message.
					while ((len = in.read(b)) != -1)
						data_out.write(b, 0, len);
					in.close();
				} finally {
					file_out.close();
				}
				this.setOk(true);
			}
		} catch (FileNotFoundException e) {
			log4j.error(e);
			this.setOk(false);
			return;
		} catch (HttpException e) {
			log4j.error(e);
			this.setOk(false);
			this.setStatus(e.getMessage());
			return;
		} catch (IOException e) {
			log4j.error(e);
			this.setOk(false);
			this.setStatus(e.getMessage());
			return;
		} finally {
			get.releaseConnection();
		}
	}

	/**
	 * Holds the body on success and on a content-type mismatch; stays null after an exception and
	 * when the body went to a file.
	 */
	private String iContent = null;
	private String iStatus;
	private boolean iOk;

	private InputStream in = null;
	private GetMethod get = null;

	/**
	 * Returns the stored body; the stream branch runs only when in is set, the result is ok and no
	 * body is stored yet.
	 */
	public String getContent() {
		if (((iContent == null) || (iContent.length() == 0)) && iOk && (in != null)) {
			try {
				iContent = IOUtil.toString(in);
				in.close();
			}catch (Exception e) {
				log4j.error("Could not get content", e);
				System.out.println(e.getMessage());
			}

		}
		return iContent;
	}

	public void setContent(String content) {
		this.iContent = content;
	}

	public String getStatus() {
		return iStatus;
	}

	public void setStatus(String status) {
		this.iStatus = status;
	}

	public boolean isOk() {
		return iOk;
	}

	public void setOk(boolean ok) {
		this.iOk = ok;
	}

	/**
	 * Scans every cookie of the shared client. When several are named JSESSIONID the last one
	 * wins; with none, or with no client yet, the current id is kept.
	 */
	public void setSessionID() {
		if (client != null) {
			HttpState state = client.getState();
			Cookie[] lCookies = state.getCookies();
			for (Cookie lCookie : lCookies) {
				if (lCookie.getName().equals("JSESSIONID")) {
					iSessionID = lCookie.getValue();
				}
			}
		}
	}
}
