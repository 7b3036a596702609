/*
 * Pairs the generic LDAP authentication and authorization providers into one security provider.
 */
package fendato.sree.security.ldap;

public class GenericLdapSecurityProvider extends LdapSecurityProvider {
   public GenericLdapSecurityProvider() {
      super(new GenericLdapAuthenticationProvider(),
            new GenericLdapAuthorizationProvider());
   }
}
