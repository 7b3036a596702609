package fendato.sree.security;

import fendato.sree.ClientInfo;
import fendato.sree.RepletRepository;
import fendato.sree.SreeLog;

import java.net.InetAddress;
import java.security.Principal;

/**
 * SecurityModule logs a desktop user in to a replet repository, asking for
 * the user name and password through a SecurityGui.
 */
public class SecurityModule {
   /**
    * Create a security module.
    * @param gobj the window the prompts belong to, can be null.
    * @param repository the repository to log in to.
    * @param gui the class name of the SecurityGui.
    */
   public static SecurityModule getSecurityModule(Object gobj,
      RepletRepository repository, String gui) throws Exception
   {
      SecurityGui obj = (SecurityGui)
         Class.forName(gui).getConstructor().newInstance();
      return new SecurityModule(gobj, repository, obj);
   }

   /**
    * Create a security module.
    */
   public SecurityModule(Object gobj, RepletRepository repository,
                         SecurityGui gui)
   {
      this.gobj = gobj;
      this.repository = repository;
      this.gui = gui;
   }

   /**
    * Set the user name shown first.
    */
   public void setDefaultUser(String user) {
      gui.setDefaultUser(user);
   }

   /**
    * Set the password shown first.
    */
   public void setDefaultPassword(String passwd) {
      gui.setDefaultPassword(passwd);
   }

   /**
    * Ask for a login and log in.
    * @return true if the user logged in.
    */
   public boolean login() throws Exception {
      principal = null;
      Object ticket = gui.login(gobj);
      cancelled = ticket == null;

      if(cancelled) {
         return false;
      }

      DefaultTicket tk = ticket instanceof DefaultTicket ?
         (DefaultTicket) ticket : DefaultTicket.parse(ticket.toString());
      String addr = InetAddress.getLocalHost().getHostAddress();
      principal = repository.authenticate(new ClientInfo(tk.getName(), addr),
                                          tk);

      if(principal instanceof SRPrincipal) {
         ((SRPrincipal) principal).setProperty("password", tk.getPassword());
      }

      return principal != null;
   }

   /**
    * Check if the last login was cancelled.
    */
   public boolean isCancelled() {
      return cancelled;
   }

   /**
    * Get the principal of the last login.
    */
   public Principal getPrincipal() {
      return principal;
   }

   /**
    * Ask to confirm and log a user out.
    * @return true if logged out.
    */
   public boolean logout(Principal user) throws Exception {
      if(user == null || !gui.logout(gobj)) {
         return false;
      }

      repository.logout(user);
      return true;
   }

   /**
    * Ask for a new password and change it.
    * @return true if the password was changed.
    */
   public boolean changePassword(Principal user) throws Exception {
      String passwd = gui.changePassword(gobj);

      if(passwd == null) {
         return false;
      }

      try {
         repository.changePassword(user, passwd);
         return true;
      }
      catch(SRSecurityException ex) {
         SreeLog.print(ex, SreeLog.WARNING);
         throw ex;
      }
   }

   private Object gobj;
   private RepletRepository repository;
   private SecurityGui gui;
   private Principal principal;
   private boolean cancelled;
}
