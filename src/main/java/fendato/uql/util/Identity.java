package fendato.uql.util;

/**
 * An identity of the security model: a user, a group or a role.
 */
public interface Identity extends Cloneable {
   /**
    * A user.
    */
   public static final int USER = 0;
   /**
    * A group.
    */
   public static final int GROUP = 1;
   /**
    * A role.
    */
   public static final int ROLE = 2;

   /**
    * Get the name.
    */
   public String getName();

   /**
    * Get the type, USER, GROUP or ROLE.
    */
   public int getType();

   /**
    * Get the roles of the identity.
    */
   public String[] getRoles();

   /**
    * Get the groups the identity belongs to.
    */
   public String[] getGroups();

   /**
    * Clone the identity.
    */
   public Object clone();
}
