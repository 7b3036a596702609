/*
 * Describes a web extension with a fixed internal name and display label that supplies no nodes,
 * whatever the repository or user passed in.
 */
package fendato.analytic.web.composition;

import fendato.sree.RepletRepository;
import fendato.sree.web.WebExt;

import java.security.Principal;
import java.util.Vector;

public class DataWorksheetWebExt implements WebExt {
   @Override
   public String getName() {
      return "DataWorksheet";
   }

   @Override
   public String getDisplayName() {
      return "My Assets";
   }

   @Override
   public Vector getNodes(RepletRepository rep, Principal user) throws Exception {
      // A new empty Vector is built on each call, so changes a caller makes to it never reach
      // later calls.
      return new Vector();
   }
}
