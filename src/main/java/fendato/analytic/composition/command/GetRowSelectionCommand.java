package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.util.ItemList;

/**
 * GetRowSelectionCommand is used to retrieve current row selection from a
 * vsobject.
 *
 *
 */
public class GetRowSelectionCommand extends AssetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public GetRowSelectionCommand() {
      super();
   }

   /**
    * Constructor.
    */
   public GetRowSelectionCommand(Object[] rows) {
      this();

      ItemList list = new ItemList("rows");

      // A null rows array gives an empty "rows" list rather than leaving the key unset.
      for(int i = 0; rows != null && i < rows.length; i++) {
         list.addItem(rows[i]);
      }

      put("rows", list);
   }

   /**
    * Return this command's data.
    */
   public Object getData() {
      // Returns that ItemList.
      return get("rows");
   }
}
