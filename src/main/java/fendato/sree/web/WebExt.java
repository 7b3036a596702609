package fendato.sree.web;

import fendato.sree.RepletRepository;

import java.security.Principal;
import java.util.Vector;

/**
 * A web extension (dashboards, ad hoc, OLAP, alerts, worksheets) that a
 * licensed component registers with the WebExtManager. It adds a node to the
 * repository browser.
 */
public interface WebExt {
   /**
    * Get the internal name of the extension, the one WebExtManager.isRegistered
    * is asked for.
    */
   public String getName();

   /**
    * Get the label of the extension's node.
    */
   public String getDisplayName();

   /**
    * Get the child nodes the extension shows for a user.
    * @param engine the repository.
    * @param user the user.
    * @return the nodes.
    */
   public Vector getNodes(RepletRepository engine, Principal user)
      throws Exception;
}
