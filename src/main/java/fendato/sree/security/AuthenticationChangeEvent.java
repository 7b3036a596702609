package fendato.sree.security;

import java.util.EventObject;

/**
 * Authentication change event.
 */
public class AuthenticationChangeEvent extends EventObject {
   /**
    * Constructor.
    */
   public AuthenticationChangeEvent(Object source, String oldName,
                                    String newName, int type, boolean removed)
   {
      // EventObject rejects a null source with IllegalArgumentException, so the event always has a
      // source.
      super(source);
      this.oldName = oldName;
      this.newName = newName;
      // The type code is stored as given and never checked here, so receivers must interpret it
      // themselves.
      this.type = type;
      this.removed = removed;
   }

   /**
    * Get the old name of the object being changed.
    */
   public String getOldName() {
      return oldName;
   }

   /**
    * Get the new name of the object being changed.
    */
   public String getNewName() {
      return newName;
   }

   /**
    * Get the type of the object being changed.
    */
   public int getType() {
      return type;
   }

   /**
    * If the object is removed.
    * @return <tt>true</tt> if the object is removed, <tt>false</tt> otherwise.
    */
   public boolean isRemoved() {
      return removed;
   }

   /**
    * These defaults are always overwritten by the only constructor.
    */
   private String oldName = null;
   private String newName = null;
   private int type = 0;
   private boolean removed = false;
}
