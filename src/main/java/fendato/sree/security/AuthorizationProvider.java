package fendato.sree.security;

/**
 * AuthorizationProvider providers an uniform API to manage implicit
 * permissions from a concrete resource, such as a LDAP directory, a
 * database or a file.
 *
 */
public interface AuthorizationProvider extends AuthenticationChangeListener {
   /**
    * Set the permissions of an object.
    * @param path the path to the identity, for example, "file:path",
    * "datasource:datasource_name".
    * @param permission permissions for the resource.
    */
   public void setPermission(String path, Permission permission);

   /**
    * Remove permissions of an object.
    * @param path the path to the attached object.
    */
   public void removePermission(String path);

   /**
    * Get the permission action of a user to the specified object.
    * @param path the path to the attached object.
    * @return the permission specified for the object.
    */
   public Permission getPermission(String path);

   /**
    * Check if this security provider supports group permissions.
    */
   public boolean supportGroupPermission();

   /**
    * Clean up resources.
    */
   public void tearDown();
}
