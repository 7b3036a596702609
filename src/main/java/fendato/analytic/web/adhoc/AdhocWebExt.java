package fendato.analytic.web.adhoc;

import fendato.sree.RepletRepository;
import fendato.sree.web.WebExt;

import java.security.Principal;
import java.util.Vector;

public class AdhocWebExt implements WebExt {
   /**
    * Get the name of the extension for the file manager.
    */
   public String getName() {
      return "Adhoc";
   }

   /**
    * Get the display name of this extension.
    */
   public String getDisplayName() {
      return "My Adhocs";
   }

   /**
    * Get the root nodes for available reports.
    */
   public Vector getNodes(RepletRepository engine, Principal user) 
      throws Exception 
   {
      return new Vector();
   }
}
