package fendato.sree.web.portlet;

import fendato.sree.security.AbstractSecurityProvider;

/**
 * Security provider combining the Websphere authentication provider and the
 * ACL file based Websphere authorization provider.
 */
public class WebsphereSecurityProvider 
	extends AbstractSecurityProvider {
	/**
	 * Constructor.
	 */
	public WebsphereSecurityProvider() {
		super(new WebsphereAuthenticationProvider(), 
			new WebsphereAuthorizationProvider());
	}
}
