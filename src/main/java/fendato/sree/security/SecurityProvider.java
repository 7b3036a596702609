package fendato.sree.security;

/**
 * A security provider authenticates users and authorizes their access to
 * resources. It is the union of an authentication provider and an
 * authorization provider. The class named in the security.provider
 * property implements it.
 */
public interface SecurityProvider extends AuthenticationProvider,
   AuthorizationProvider
{
   /**
    * Release the resources held by this provider.
    */
   public void tearDown();
}
