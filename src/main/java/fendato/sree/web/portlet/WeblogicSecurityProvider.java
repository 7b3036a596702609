/*
 * Pairs the Weblogic authentication provider with the ACL-file authorization provider as one
 * security provider.
 */
package fendato.sree.web.portlet;

import fendato.sree.security.AbstractSecurityProvider;

public class WeblogicSecurityProvider extends AbstractSecurityProvider {
	public WeblogicSecurityProvider() {
		super(new WeblogicAuthenticationProvider(),
				new WeblogicAuthorizationProvider());
	}
}
