package fendato.uql.builder;

import fendato.util.RenameListener;
import java.awt.event.ActionListener;

/**
 * XBuildView is the query builder window of the designer: it shows a query
 * for editing and tells its listeners when queries change, are renamed or
 * removed.
 */
public interface XBuildView {
   /**
    * Show a query for editing.
    */
   public void showQuery(String query);

   /**
    * Add a listener told when an item is renamed.
    */
   public void addRenameListener(RenameListener listener);

   /**
    * Remove a rename listener.
    */
   public void removeRenameListener(RenameListener listener);

   /**
    * Add a listener told when a query changes.
    */
   public void addActionListener(ActionListener listener);

   /**
    * Remove a change listener.
    */
   public void removeActionListener(ActionListener listener);

   /**
    * Add a listener told when an item is removed.
    */
   public void addRemoveListener(RemoveListener listener);

   /**
    * Remove a remove listener.
    */
   public void removeRemoveListener(RemoveListener listener);
}
