/*
 * Holds the result of one lookup: the StoredObject for the requested path and a map of child
 * StoredObjects keyed by name. It also holds the server details that ChyResourceBuilder copies in:
 * base URL, session, content handle, document id and new-version URL. ChyWebdavStore reads these
 * through the transaction that caches this object.
 */
package nl.veltetra.chydav;

import java.util.HashMap;
import java.util.Map;

import net.sf.webdav.StoredObject;

import nl.veltetra.util.CheyenneServerContent;

public class ChyStoredObject {
	private StoredObject obj = null;
	private Map<String, StoredObject> childs = null;
	private String objName = null;
	private String baseUrl = null;
	private String session = null;
	private CheyenneServerContent chyCont = null;
	private String docId = null;
	private String newVersionUrl = null;
	
	public String getNewVersionUrl() {
		return newVersionUrl;
	}

	public void setNewVersionUrl(String pNewVersionUrl) {
		this.newVersionUrl = pNewVersionUrl;
	}

	public String getDocId() {
		return docId;
	}

	public void setDocId(String pDocId) {
		this.docId = pDocId;
	}

    public CheyenneServerContent getChyCont() {
		return chyCont;
	}

    public void setChyCont(CheyenneServerContent chyCont) {
		this.chyCont = chyCont;
	}

    public String getSession() {
		return session;
	}

    public void setSession(String pSession) {
		this.session = pSession;
	}

    public String getBaseUrl() {
		return baseUrl;
	}

    public void setBaseUrl(String pBaseUrl) {
		this.baseUrl = pBaseUrl;
	}

    public String getObjName() {
		return objName;
	}

    public void setObjName(String pObjName) {
		this.objName = pObjName;
	}

	public ChyStoredObject(StoredObject pObj) {
		this.obj = pObj;
		this.childs = new HashMap<String, StoredObject>();
	}
	
	public StoredObject objGet() {
		return obj;
	}
	
	public StoredObject childGet(String key) {
		return childs.get(key);
	}
	
	public void childAdd(String key, StoredObject obj) {
		this.childs.put(key, obj);
	}
	
	/**
	 * Returns the map itself, so changes made through it alter this object's children.
	 */
	public Map<String, StoredObject> getChilds() {
		return this.childs;
	}
	
	/**
	 * Returns the main object when path equals objName exactly. Otherwise it looks up the last
	 * slash-separated segment among the children, so "a/b/c.txt" finds child "c.txt", while "/"
	 * splits into no segments and gives null. path must not be null.
	 */
	public StoredObject get(String path) {
		if (path.equals(getObjName()))
			return objGet();
		else {
			String[] paths = path.split("/");
			if (paths.length > 0) {
				return childGet(paths[paths.length-1]);
			}
		}
		return null;
	}
}
