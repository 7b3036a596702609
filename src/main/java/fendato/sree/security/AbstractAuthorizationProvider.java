package fendato.sree.security;

/**
 * AbstractAuthorizationProvider provides a default implementation for
 * methods in the AuthorizationProvider interface.
 *
 */
public abstract class AbstractAuthorizationProvider implements AuthorizationProvider {
   /**
    * Set the permissions of an object.
    * @param path the path to the identity, for example, "file:path",
    * "datasource:datasource_name".
    * @param permission permissions for the resource.
    */
   public void setPermission(String path, Permission permission) {
   }

   /**
    * Remove the permission associated with the specified object.
    * @param path the path to the attached object.
    */
   public void removePermission(String path) {
   }

   /**
    * Get the permission action of a user to the specified object.
    * @param path the path to the attached object.
    * @return the permission specified for the object.
    */
   public Permission getPermission(String path) {
      // Because setPermission here stores nothing, this default returns null for every path, even
      // one just passed to setPermission.
      return null;
   }

   /**
    * Check if this security provider supports group permissions.
    */
   public boolean supportGroupPermission() {
      // By default, providers report that group permissions are supported.
      return true;
   }
}
