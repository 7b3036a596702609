package fendato.sree.security;

/**
 * SecurityGui is the user interface a SecurityModule uses to ask for a
 * login, a new password or a logout confirmation.
 */
public interface SecurityGui {
   /**
    * Set the user name shown first.
    */
   public void setDefaultUser(String user);

   /**
    * Set the password shown first.
    */
   public void setDefaultPassword(String passwd);

   /**
    * Prompt for a login.
    * @param gobj optional gui object, can be null.
    * @return the ticket entered, or null if cancelled.
    */
   public Object login(Object gobj);

   /**
    * Prompt for a new password.
    * @param gobj optional gui object, can be null.
    * @return the new password, or null if cancelled.
    */
   public String changePassword(Object gobj);

   /**
    * Ask to confirm a logout.
    * @param gobj optional gui object, can be null.
    * @return true if ok to logout.
    */
   public boolean logout(Object gobj);
}
