package fendato.sree.internal;

/**
 * The ConnectionHandlerFactory class is connectionhandler factory.
 *
 */
public class ConnectionHandlerFactory {

	/**
	 * Get the connection handler. 
	 * @return handler. 
	 */
	public static ConnectionHandler getConnectionHandler(String url) {
		// The scheme check ignores case; every URL that is not https gets a new NormalHandler.
		if(url.toLowerCase().startsWith("https:")) {
			return SSLHandlerFactory.getSSLHandler();
		}
		else {
			return new NormalHandler();
		}
	}
}
