/*
 * Serves WebDAV requests from the remote document server, with each DavTransaction carrying one
 * cached ChyStoredObject. getStoredObject and getResourceContent build that object from the
 * requested path on first use, and later calls in the same transaction reuse it whatever path they
 * receive. Reads stream the document through a callDocstore.jsp URL built from the cached session
 * and base URL. Writes copy the request body to a temporary file and hand it to DocStore as a new
 * version. The remaining hooks do no work beyond, at most, debug logging.
 */
package nl.veltetra.chydav;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.webdav.ITransaction;
import net.sf.webdav.IWebdavStore;
import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

import nl.veltetra.util.DocStore;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.log4j.Logger;

public class ChyWebdavStore implements IWebdavStore {
	/**
	 * Size in bytes of both the output stream buffer and the copy buffer in setResourceContent.
	 */
	private static int BUF_SIZE = 65536;
    private static Logger log4j = Log4jUtil.createLogger();

	public ChyWebdavStore(File root) {
		if (log4j.isDebugEnabled()) log4j.debug("constructor");
	}

	public ITransaction begin(Principal principal) {
		if (log4j.isDebugEnabled()) log4j.debug("begin");
		return new DavTransaction(principal);
	}

	public void checkAuthentication(ITransaction transaction) {
		if (log4j.isDebugEnabled()) log4j.debug("checkAuthentication");
	}

	public void commit(ITransaction transaction) {
		if (log4j.isDebugEnabled()) log4j.debug("commit ");
	}

	public void createFolder(ITransaction transaction, String path) {
	}

	public void createResource(ITransaction transaction, String path) {
		if (log4j.isDebugEnabled()) log4j.debug("create resource");
		String fileName = null;
		String[] paths = path.split("/");
		fileName = paths[paths.length-1];
	}

	/**
	 * Lists the keys of the cached store's child map, so the transaction must already hold a
	 * store. path itself is only logged, and the order follows the HashMap.
	 */
	public String[] getChildrenNames(ITransaction trx, String path) {
		DavTransaction dTrx = (DavTransaction) trx;
		if (log4j.isDebugEnabled()) log4j.debug("getChildrenNames + path=" + path);
		String[] childrenNames = null;
		List<String> childList = new ArrayList<String>();
		Iterator<String> k = dTrx.getStore().getChilds().keySet().iterator();
		while (k.hasNext())
			childList.add(k.next());
		
		childrenNames = new String[childList.size()];
		childrenNames = childList.toArray(childrenNames);
		return childrenNames;
	}

	public InputStream getResourceContent(ITransaction trx, String path) {
		if (log4j.isDebugEnabled()) log4j.debug("getResourceContent + path=" + path);
		DavTransaction dTrx = (DavTransaction) trx;
		// Loads the store only if this transaction has none yet, so a store built for another path
		// is reused.
		if (dTrx.getStore() == null) {
			ChyResourceBuilder resBuilder = new ChyResourceBuilder(path);
			dTrx.setStore(resBuilder.parseXML());
		}
		String contentUrl = dTrx.getStore().getChyCont().contextPath;
		FileNameMap fileNameMap = URLConnection.getFileNameMap();
		contentUrl += "jsp/callDocstore.jsp;jsessionid=" + dTrx.getStore().getChyCont().iSessionID + '?';
		// Base URLs ending in .fo get an extra xslfo=docx parameter. The base URL is UTF-8
		// encoded, and the mime type comes from the JDK file-name map for path.
		if (dTrx.getStore().getBaseUrl().endsWith(".fo"))
			contentUrl += "xslfo=docx&";
		contentUrl += "url=" + URLEncoder.encode(dTrx.getStore().getBaseUrl(), StandardCharsets.UTF_8) + '&';
		contentUrl += "mimeType=" + fileNameMap.getContentTypeFor(path);
		// log only the query part, the part before it carries the session id
		if (log4j.isDebugEnabled()) log4j.debug(contentUrl.substring(contentUrl.indexOf('?') + 1));
		try {
			// The caller receives the open stream and must close it; URL and I/O errors are
			// rethrown as WebdavException.
			URL content = new URL(contentUrl);
			return content.openStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new WebdavException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new WebdavException(e);
		}
	}

	public long getResourceLength(ITransaction transaction, String path) {
		if (log4j.isDebugEnabled()) log4j.debug("getResourceLength + path=" + path);
		return 1;
	}

	public StoredObject getStoredObject(ITransaction trx, String path) {
		// Names ending in desktop.ini or folder.gif are answered as not found without contacting
		// the server.
		if (path.endsWith("desktop.ini") || path.endsWith("folder.gif"))
			return null;
		
		StoredObject obj = null;
		if (log4j.isDebugEnabled()) log4j.debug("getStoredObject path=" + path);
		DavTransaction dTrx = (DavTransaction) trx;
		if (dTrx.getStore() == null) {
			ChyResourceBuilder resBuilder = new ChyResourceBuilder(path);
			dTrx.setStore(resBuilder.parseXML());
		}

		// A builder that yields null leaves the transaction without a store, so the next call in
		// it asks the server again.
		if (dTrx.getStore() == null) {
			return null;
		}
		
		obj = dTrx.getStore().get(path);
		if (obj != null && log4j.isDebugEnabled()) log4j.debug(obj.getCreationDate());
		return obj;
	}

	public void removeObject(ITransaction transaction, String path) {
	}

	public void rollback(ITransaction transaction) {
	}

	public long setResourceContent(ITransaction trx, String uri, InputStream content,
			String contentType, String characterEncoding) {
		if (log4j.isDebugEnabled()) log4j.debug("upload uri " + uri);
		DavTransaction dTrx = (DavTransaction) trx;
		// Always rebuilds the store with the create flag, replacing any cached one, and throws
		// when no doc id comes back.
		ChyResourceBuilder resBuilder = new ChyResourceBuilder(uri, "&create=true");
		dTrx.setStore(resBuilder.parseXML());
		if (dTrx.getStore() == null || dTrx.getStore().getDocId() == null)
			throw new WebdavException("no document in Cheyenne for " + uri);
		DocStore ds = new DocStore(dTrx.getStore().getSession());
		long length = -1;
		File file = null;
	    String fileName = null;
		String[] paths = uri.split("/");
		// The last path segment serves as both temp-file prefix and upload part name;
		// createTempFile throws IllegalArgumentException for a prefix under three characters.
		fileName = paths[paths.length-1];
		try {
			file = File.createTempFile(fileName, "tmp");
			OutputStream os = new BufferedOutputStream( new FileOutputStream(file), BUF_SIZE);
	        try {
	            int read = 0;
	            byte[] copyBuffer = new byte[BUF_SIZE];
	            while ((read = content.read(copyBuffer, 0, copyBuffer.length)) != -1) {
	                os.write(copyBuffer, 0, read);
	            }
	        } finally {
	            // Closes the request stream first, then the file stream, even if the first close
	            // fails.
	            try {
	                content.close();
	            } finally {
	                os.close();
	            }
	        }
		} catch (IOException e) {
            String msg = "LocalFileSystemStore.setResourceContent(" + uri + ") failed";
            log4j.error(msg, e);
            throw new WebdavException(e);
		}
		
		
		try {
            // Length stays -1 if the size cannot be read, and the upload still goes ahead.
            length = file.length();
        } catch (SecurityException e) {
            String msg = "LocalFileSystemStore.setResourceContent(" + uri + ") failed" + "\nCan't get file.length";
            log4j.error(msg, e);
        }
        try {
			// upload the temporary file as a new version of the document
			Part[] lParts = {
					new StringPart("sid",dTrx.getStore().getSession()),
					new StringPart("P_DOC_ID",dTrx.getStore().getDocId()),
					new FilePart(fileName, file)
			};
			if (!ds.Store(file, fileName, lParts, dTrx.getStore().getNewVersionUrl()))
				throw new WebdavException("DocStore refused the new version of " + uri);
		} catch (IOException e) {
			e.printStackTrace();
			throw new WebdavException(e);
		} finally {
			// The temporary file is deleted whether the upload succeeds, is refused or fails.
			file.delete();
		}
        return length;
	}

}
