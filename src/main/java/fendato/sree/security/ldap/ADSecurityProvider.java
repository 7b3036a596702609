/*
 * Pairs the Active Directory authentication and authorization providers into one security
 * provider.
 */
package fendato.sree.security.ldap;

public class ADSecurityProvider extends LdapSecurityProvider {
   public ADSecurityProvider() {
      super(new ADAuthenticationProvider(), new ADAuthorizationProvider());
   }
}
