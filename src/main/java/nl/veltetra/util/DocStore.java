/*
 * Sends multipart POST requests to a URL made of the DOCSTORE_BASE configuration property followed
 * by a caller-given path. All instances share one lazily created HttpClient with a multi-threaded
 * connection pool, guarded by a class lock. Store turns the HTTP status into a yes/no result.
 */
package nl.veltetra.util;

import java.io.File;
import java.io.IOException;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.log4j.Logger;

/**
 * Posts documents as multipart requests to the DocStore.
 * 
 * $Revision: 1.2 $
 */
public class DocStore {
    
    private static final long serialVersionUID = 1L;
    
    /** Source code revision string. */
    public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";
    
    private static Logger log4j = Log4jUtil.createLogger();
    private static HttpClient client;
    private String iSessionID;
    
    public DocStore(String sessionId){
        iSessionID = sessionId;
    }
    
    /**
     * Only postvars form the request body. Any status below 400 counts as stored, e.g. 200 or 302
     * gives true and 404 or 500 gives false; transport errors propagate as IOException.
     */
    public boolean Store(File doc, String filename, Part[] postvars, String path) throws IOException {
        String lDocstoreBase = ConfigurationProperties.get().get("DOCSTORE_BASE") + path;

        synchronized (DocStore.class) {
            if (client == null) {
                client = new HttpClient(new MultiThreadedHttpConnectionManager());
            }
        }

        PostMethod post = new PostMethod(lDocstoreBase);
        post.setRequestEntity(new MultipartRequestEntity(postvars, post.getParams()));

        try {
            return client.executeMethod(post) < HttpStatus.SC_BAD_REQUEST;
        } finally {
            // Returns the pooled connection whether the call returned or threw.
            post.releaseConnection();
        }
    }

}
