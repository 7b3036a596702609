package fendato.uql.util;

import java.io.Serializable;

/**
 * The base of the identities of a security provider.
 */
public abstract class AbstractIdentity implements Identity, Serializable {
   /**
    * Check if the identity can be edited.
    */
   public boolean isEditable() {
      return true;
   }

   /**
    * Get the groups the identity belongs to; none unless the identity keeps
    * groups.
    */
   @Override
   public String[] getGroups() {
      return new String[0];
   }

   /**
    * Clone the identity.
    */
   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Identities of the same type and name are equal.
    */
   @Override
   public boolean equals(Object obj) {
      return obj instanceof Identity && ((Identity) obj).getType() == getType() &&
         fendato.util.Tool.equals(((Identity) obj).getName(), getName());
   }

   @Override
   public int hashCode() {
      return getName() == null ? getType() : getName().hashCode() + getType();
   }

   /**
    * Get the name.
    */
   @Override
   public String toString() {
      return getName();
   }
}
