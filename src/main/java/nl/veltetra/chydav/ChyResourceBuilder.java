/*
 * Asks the server for an XML description of one path and turns the answer into a ChyStoredObject.
 * A constructor builds the query string with the URL-encoded path and hands it to
 * CheyenneServerContent; it keeps the response text only when isOk reports success. parseXML must
 * be called afterwards to read that text. The first element under the root's diag element
 * describes the requested folder or document, and its element children become child entries.
 * Missing content, a missing diag element, and XML or date errors all make parseXML return null.
 */
package nl.veltetra.chydav;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.sf.webdav.StoredObject;

import nl.veltetra.util.CheyenneServerContent;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ChyResourceBuilder {
	File chyResource = new File("d:\\data\\resource.xml");
	private String content = null;

    private CheyenneServerContent chyContent;
	
    private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * pCreateFlag is appended after the encoded path without being encoded, so it must already be
	 * query syntax, such as the "&create=true" that setResourceContent passes.
	 */
	public ChyResourceBuilder(String path, String pCreateFlag) {
		String lCheyenneServer = "";
		try {
			lCheyenneServer = "cddid=documents.dav&cmode=xml&path=" + URLEncoder.encode(path, "UTF-8") + pCreateFlag + "&contenttype=text/xml";
			this.chyContent = new CheyenneServerContent(lCheyenneServer, "text/xml");
			// When the reply is not ok, content stays null and parseXML returns null straight
			// away.
			if (this.chyContent.isOk())
			{
				this.content = this.chyContent.getContent();
			}
		} catch (UnsupportedEncodingException e) {
			log4j.warn(e);
		}
	}

	/**
	 * Sends the same request without an extra flag; an encoding failure is printed rather than
	 * logged.
	 */
	public ChyResourceBuilder(String path) {
		String lCheyenneServer = "";
		try {
			lCheyenneServer = "cddid=documents.dav&cmode=xml&path=" + URLEncoder.encode(path, "UTF-8") + "&contenttype=text/xml";
			this.chyContent = new CheyenneServerContent(lCheyenneServer, "text/xml");
			if (this.chyContent.isOk())
			{
				this.content = this.chyContent.getContent();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public ChyStoredObject parseXML() {
		if (this.content == null)
			return null;

		StoredObject obj = null;
		ChyStoredObject store = null;
		
		// Dates arrive as day-month-year with a 24-hour time and are read as GMT. Creating the
		// formatter per call keeps SimpleDateFormat, which is not thread-safe, out of shared
		// state.
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		try {
			// parse the server response without resolving external entities
			SAXReader textReader = new SAXReader();
			textReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			textReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			textReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = textReader.read(new StringReader(this.content));
			Element lRootNode = document.getRootElement();
			// Only the diag child of the root is read; without it there is nothing to describe and
			// null is returned.
			lRootNode = lRootNode.element("diag");
			if (lRootNode == null)
				return null;
			if (lRootNode.elements().size() > 0) {
				lRootNode = (Element)lRootNode.elements().get(0);
				obj = new StoredObject();
				// A single timestamp stands in for every missing or empty created or modified
				// value in this parse, so all of them share the same instant.
				Date now = new Date();
				String created = lRootNode.attributeValue("created");
				String modified = lRootNode.attributeValue("modified");
				store = new ChyStoredObject(obj);
				store.setChyCont(chyContent);
				// Folders take their base URL from baseUrl. Documents take it from url and also
				// carry doc_id and new_version_url, which setResourceContent needs for uploads.
				if ("folder".equals(lRootNode.getName())) {
					obj.setFolder(true);
					store.setBaseUrl(lRootNode.attributeValue("baseUrl"));
					obj.setLastModified(modified != null && !modified.equals("") ? formatter.parse(modified) : now);
				} else {
					obj.setFolder(false);
					store.setBaseUrl(lRootNode.attributeValue("url"));
	                obj.setLastModified(modified != null && !modified.equals("") ? formatter.parse(modified) : now );
	                System.out.println("Got doc id: " + lRootNode.attributeValue("doc_id"));
	                store.setDocId(lRootNode.attributeValue("doc_id"));
	                store.setNewVersionUrl(lRootNode.attributeValue("new_version_url"));
				}
	            obj.setCreationDate(created != null && !created.equals("") ? formatter.parse(created) : now);
				store.setObjName(lRootNode.attributeValue("name"));
				store.setSession(chyContent.iSessionID);
				// nodeCount also counts text and other nodes, so only Element nodes become
				// children. Each one is keyed by its name attribute, and a repeated name replaces
				// the earlier child.
				int size = lRootNode.nodeCount();
				for (int i = 0; i < size; i++) {
				    Node node = lRootNode.node( i );
				    if (node instanceof Element) {
				        Element lENode = (Element)node;
				        obj = new StoredObject();
				        created = lENode.attributeValue("created");
				        modified = lENode.attributeValue("modified");
				        if ("folder".equals(lENode.getName())) {
				            obj.setFolder(true);
				        } else {
				            obj.setFolder(false);
				        }
				        // An unparseable date here throws ParseException, which discards the whole
				        // result, not just this child.
				        obj.setCreationDate(created != null && !created.equals("") ? formatter.parse(created) : now);
				        obj.setLastModified(modified != null && !modified.equals("") ? formatter.parse(modified) : now );
				        store.childAdd(lENode.attributeValue("name"), obj);
				    }
				}
			}
			else {
				// A diag element with no element children still yields a ChyStoredObject, but its
				// main object is null and it has no children.
				store = new ChyStoredObject(obj);
				store.setChyCont(chyContent);
			}
			return store;
		} catch (DocumentException e) {
			log4j.error(e);
		} catch (SAXException e) {
			log4j.error(e);
		} catch (ParseException e) {
			log4j.error(e);
		}
		return null;
	}
}
