package fendato.uql.util;

/**
 * An identity known by its name and type alone.
 */
public class DefaultIdentity extends AbstractIdentity {
   /**
    * Create an identity.
    * @param type Identity.USER, GROUP or ROLE.
    */
   public DefaultIdentity(String name, int type) {
      this.name = name;
      this.type = type;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public int getType() {
      return type;
   }

   /**
    * No roles are known.
    */
   @Override
   public String[] getRoles() {
      return new String[0];
   }

   /**
    * No groups are known.
    */
   @Override
   public String[] getGroups() {
      return new String[0];
   }

   private String name;
   private int type;
}
