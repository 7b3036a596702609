package fendato.sree.security;

/**
 * RemoteSecurityProvider connects to a remote security provider.
 */
class RemoteSecurityProvider extends AbstractSecurityProvider {
    /**
     * Create an remote security provider.
     */
    public RemoteSecurityProvider(String url, String org, String pwd) {
	// Both providers use the same server address and credentials.
	super(new RemoteAuthenticationProvider(url, org, pwd),
	      new RemoteAuthorizationProvider(url, org, pwd));
    }
}
