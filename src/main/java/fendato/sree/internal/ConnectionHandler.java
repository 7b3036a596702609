/*
 * Declares how a URL is turned into an open connection or an input stream.
 */
package fendato.sree.internal;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The ConnectionHandler class handles URLConnection.
 *
 */
public interface ConnectionHandler {
	public URLConnection getConnection(URL url) throws Exception;
	public InputStream openConnection(URL url) throws Exception;
}
