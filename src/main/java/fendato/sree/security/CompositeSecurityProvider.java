package fendato.sree.security;

/**
 * CompositeSecurityProvider combines the AuthenticationProvider and
 * AuthorizationProvider to form a complete SecurityProvider.
 *
 */
public class CompositeSecurityProvider extends AbstractSecurityProvider {
   /**
    * Constructor.
    */
   public CompositeSecurityProvider(AuthenticationProvider authenticationProvider,
                                    AuthorizationProvider authorizationProvider)
   {
      // This class adds no behavior of its own and passes both providers straight to the
      // superclass.
      super(authenticationProvider, authorizationProvider);
   }
}
