/*
 * Holds the logged-in principal and the ChyStoredObject that ChyWebdavStore caches for the life of
 * one transaction.
 */
package nl.veltetra.chydav;

import java.security.Principal;

import net.sf.webdav.ITransaction;

import nl.knowledgeplaza.securityfilter.SecurityFilterPrincipal;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DavTransaction implements ITransaction {
    private Principal loggedInUser = null;
    private ChyStoredObject store = null;

    private static Logger log4j = Log4jUtil.createLogger();
	
	/**
	 * A non-null principal is cast to SecurityFilterPrincipal before the debug check, so any other
	 * Principal type throws ClassCastException; null is accepted.
	 */
	public DavTransaction(Principal pLoggedInUser) {
	    this.loggedInUser = pLoggedInUser;
	    SecurityFilterPrincipal sfLoggedIn = null;
	    if (loggedInUser != null) {
	    	sfLoggedIn = (SecurityFilterPrincipal) pLoggedInUser;
		    if (log4j.isDebugEnabled()) log4j.debug("SecFilter login=" + sfLoggedIn.getName());
	    }
	}
	
    public Principal getPrincipal() {
		return loggedInUser;
	}

    public ChyStoredObject getStore() {
    	return store;
    }

    public void setStore(ChyStoredObject pStore) {
    	this.store = pStore;
    }
}
