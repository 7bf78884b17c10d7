/*
 * Stand-in for the Cheyenne document server, JDK only: it serves the files and
 * sub-folders of FOLDER as Cheyenne's documents, for the calls that the WebDAV
 * store makes. Sign-in is not rebuilt (username and password are not checked),
 * nor is the XSL-FO renderer (a document asked for as docx is sent as it is).
 *
 * Start: java stubs/cheyenne/CheyenneServer.java FOLDER [PORT]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheyenneServer {
	static final String CONTEXT = "/ventureplan_stpl";
	static final String NEW_VERSION_PATH = "docstore/newVersion";
	static File root;
	static final Set<String> sessions = new HashSet<>();
	static final Map<String, File> docs = new HashMap<>();
	static final Map<File, String> docIds = new HashMap<>();

	public static void main(String[] pArgs) throws IOException {
		root = new File(pArgs[0]).getAbsoluteFile();
		int lPort = pArgs.length > 1 ? Integer.parseInt(pArgs[1]) : 8060;
		HttpServer lServer = HttpServer.create(new InetSocketAddress("localhost", lPort), 0);
		lServer.createContext(CONTEXT + "/", CheyenneServer::handle);
		lServer.setExecutor(Executors.newCachedThreadPool());
		lServer.start();
		System.out.println("Cheyenne stand-in on http://localhost:" + lPort + CONTEXT + "/ serving " + root);
	}

	static synchronized void handle(HttpExchange pEx) throws IOException {
		try {
			String[] lPath = pEx.getRequestURI().getRawPath().split(";jsessionid=", 2);
			String lQuery = pEx.getRequestURI().getRawQuery();
			System.out.println(pEx.getRequestMethod() + " " + lPath[0] + (lQuery == null ? "" : "?" + lQuery.replaceAll("&?_passwd=[^&]*", "")));
			Map<String, String> lParams = params(lQuery);
			String lSession = lPath.length > 1 ? lPath[1] : cookie(pEx.getRequestHeaders().getFirst("Cookie"));
			if (lPath[0].equals(CONTEXT + "/cheyenne")) {
				cheyenne(pEx, lParams, lSession);
			} else if (lPath[0].equals(CONTEXT + "/jsp/callDocstore.jsp")) {
				File lFile = docs.get(lParams.getOrDefault("url", "").replaceFirst("\\..*", ""));
				if (!sessions.contains(lSession)) {
					send(pEx, 403, "text/plain", "no session".getBytes());
				} else if (lFile == null) {
					send(pEx, 404, "text/plain", "no such document".getBytes());
				} else {
					String lType = lParams.get("mimeType");
					send(pEx, 200, lType == null || lType.equals("null") ? "application/octet-stream" : lType, Files.readAllBytes(lFile.toPath()));
				}
			} else if (lPath[0].equals(CONTEXT + "/" + NEW_VERSION_PATH) && pEx.getRequestMethod().equals("POST")) {
				newVersion(pEx);
			} else {
				send(pEx, 404, "text/plain", "not found".getBytes());
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(pEx, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}

	/** Answers the XML of a folder or document, or an empty diag for a missing path. */
	static void cheyenne(HttpExchange pEx, Map<String, String> pParams, String pSession) throws IOException {
		if (!sessions.contains(pSession)) {
			pSession = UUID.randomUUID().toString().replace("-", "");
			sessions.add(pSession);
			pEx.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + pSession + "; Path=" + CONTEXT);
		}
		String lPath = pParams.getOrDefault("path", "/");
		File lFile = new File(root, lPath);
		if (!lFile.exists() && "true".equals(pParams.get("create")) && lFile.getParentFile().isDirectory()) {
			lFile.createNewFile();
		}
		StringBuilder lXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cheyenne><diag>");
		if (lFile.isDirectory()) {
			lXml.append("<folder name=\"").append(esc(lPath)).append("\" baseUrl=\"").append(esc(CONTEXT + "/cheyenne?path=" + URLEncoder.encode(lPath, "UTF-8"))).append('"').append(dates(lFile)).append('>');
			String[] lNames = lFile.list();
			Arrays.sort(lNames);
			for (String lName : lNames) {
				File lChild = new File(lFile, lName);
				lXml.append('<').append(lChild.isDirectory() ? "folder" : "document").append(" name=\"").append(esc(lName)).append('"').append(dates(lChild)).append("/>");
			}
			lXml.append("</folder>");
		} else if (lFile.isFile()) {
			File lKey = lFile.getCanonicalFile();
			String lId = docIds.computeIfAbsent(lKey, f -> { String i = String.valueOf(docs.size() + 1); docs.put(i, f); return i; });
			String lName = lFile.getName();
			String lUrl = lId + (lName.contains(".") ? lName.substring(lName.lastIndexOf('.')) : "");
			lXml.append("<document name=\"").append(esc(lPath)).append("\" url=\"").append(esc(lUrl)).append("\" doc_id=\"").append(lId).append("\" new_version_url=\"").append(NEW_VERSION_PATH).append('"').append(dates(lFile)).append("/>");
		}
		send(pEx, 200, "text/xml; charset=UTF-8", lXml.append("</diag></cheyenne>").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Writes the file part of a DocStore post as the new content of document P_DOC_ID. */
	static void newVersion(HttpExchange pEx) throws IOException {
		String lType = pEx.getRequestHeaders().getFirst("Content-Type");
		String lBody = new String(pEx.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> lFields = new HashMap<>();
		String lContent = null;
		Pattern lName = Pattern.compile("; name=\"([^\"]*)\"");
		for (String lPart : lBody.split(Pattern.quote("--" + lType.substring(lType.indexOf("boundary=") + 9)))) {
			int lHeadEnd = lPart.indexOf("\r\n\r\n");
			String lHead = lHeadEnd < 0 ? "" : lPart.substring(0, lHeadEnd);
			Matcher lMatch = lName.matcher(lHead);
			if (lMatch.find()) {
				String lValue = lPart.substring(lHeadEnd + 4, lPart.length() - 2);
				if (lHead.contains("filename=")) {
					lContent = lValue;
				} else {
					lFields.put(lMatch.group(1), lValue);
				}
			}
		}
		File lFile = docs.get(String.valueOf(lFields.get("P_DOC_ID")));
		if (!sessions.contains(lFields.get("sid"))) {
			send(pEx, 403, "text/plain", "no session".getBytes());
		} else if (lFile == null || lContent == null) {
			send(pEx, 404, "text/plain", "no such document".getBytes());
		} else {
			Files.write(lFile.toPath(), lContent.getBytes(StandardCharsets.ISO_8859_1));
			send(pEx, 200, "text/plain", "stored".getBytes());
		}
	}

	static String dates(File pFile) throws IOException {
		BasicFileAttributes lAttrs = Files.readAttributes(pFile.toPath(), BasicFileAttributes.class);
		return " created=\"" + date(lAttrs.creationTime()) + "\" modified=\"" + date(lAttrs.lastModifiedTime()) + '"';
	}

	static String date(FileTime pTime) {
		SimpleDateFormat lFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		lFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return lFormat.format(pTime.toMillis());
	}

	static String esc(String pText) {
		return pText.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	static String cookie(String pHeader) {
		Matcher lMatch = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(pHeader == null ? "" : pHeader);
		return lMatch.find() ? lMatch.group(1) : null;
	}

	static Map<String, String> params(String pQuery) {
		Map<String, String> lParams = new HashMap<>();
		for (String lPair : pQuery == null ? new String[0] : pQuery.split("&")) {
			String[] lKeyValue = lPair.split("=", 2);
			lParams.put(URLDecoder.decode(lKeyValue[0], StandardCharsets.UTF_8), lKeyValue.length > 1 ? URLDecoder.decode(lKeyValue[1], StandardCharsets.UTF_8) : "");
		}
		return lParams;
	}

	static void send(HttpExchange pEx, int pStatus, String pType, byte[] pBody) throws IOException {
		pEx.getResponseHeaders().set("Content-Type", pType);
		pEx.sendResponseHeaders(pStatus, pBody.length == 0 ? -1 : pBody.length);
		try (OutputStream lOut = pEx.getResponseBody()) {
			lOut.write(pBody);
		}
	}
}
