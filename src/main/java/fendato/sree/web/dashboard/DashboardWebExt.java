package fendato.sree.web.dashboard;

import fendato.sree.RepletRepository;
import fendato.sree.web.WebExt;

import java.security.Principal;
import java.util.Vector;

/**
 * Tells the repository browser how to display the 'My Dashboard' node.
 */
public class DashboardWebExt implements WebExt {
   /**
    * Internal name; getDisplayName supplies the label users see.
    */
   public String getName() {
      return "Dashboard";
   }

   /**
    * Always a new, empty Vector, so the node lists no children.
    */
   public Vector getNodes(RepletRepository engine, Principal user) throws Exception {
      return new Vector();
   }

   public String getDisplayName() {
      return "My Dashboard";
   }
}
