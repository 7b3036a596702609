package fendato.sree.security.ldap;

import fendato.sree.security.AbstractSecurityProvider;

/**
 * LdapSecurityProvider, the aggregate security provider
 */
public abstract class LdapSecurityProvider extends AbstractSecurityProvider {
   /**
    * Create ldap security provider.
    */
   protected LdapSecurityProvider(LdapAuthenticationProvider authc,
      LdapAuthorizationProvider author)
   {
      // The authentication and authorization providers are combined into one security provider.
      super(authc, author);
   }

   /**
    * Get all the individual email addresses found by this security provider.
    * @return an array of the user email addresses retrieved.
    */
   public String[] getIndividualEmailAddresses() {
      // The constructor accepts only an LdapAuthenticationProvider, which is what this cast relies
      // on.
      return ((LdapAuthenticationProvider) getAuthenticationProvider())
         .getIndividualEmailAddresses();
   }
}
