/*
 * Wraps an array of RepositoryEntry objects in an ItemList stored under "entries", and getData
 * returns that same list.
 */
package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.sree.RepositoryEntry;
import fendato.util.ItemList;

import java.util.Arrays;

/**
 * RefreshRepositoryTreeCommand is a data command holds all the
 * data.
 *
 *
 */
public class RefreshRepositoryTreeCommand extends AssetCommand implements DataCommand{
   /**
    * Constructor.
    */
   public RefreshRepositoryTreeCommand() {
      super();
   }

   /**
    * Constructor.
    */
   public RefreshRepositoryTreeCommand(RepositoryEntry[] entrys) {
      this();
      ItemList list = new ItemList("entries");
      // entrys must not be null, because Arrays.asList throws NullPointerException on a null
      // array. An empty array yields an empty list, and entry order is kept.
      list.addAllItems(Arrays.asList(entrys));
      put("entries", list);
   }

   /**
    * Return this command's data.
    */
   public Object getData() {
      return get("entries");
   }
}
