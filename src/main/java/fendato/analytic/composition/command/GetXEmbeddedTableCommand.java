package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.uql.util.XEmbeddedTable;

/**
 * GetXEmbeddedTableCommand is used to retrieve an embedded table from a
 * vsobject.
 *
 *
 */
public class GetXEmbeddedTableCommand extends AssetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public GetXEmbeddedTableCommand() {
      super();
   }

   /**
    * Constructor.
    */
   public GetXEmbeddedTableCommand(XEmbeddedTable table) {
      this();
      // The table object itself is stored under "xembeddedtable", and getData returns that same
      // object.
      put("xembeddedtable", table);
   }

   /**
    * Return this command's data.
    */
   public Object getData() {
      return get("xembeddedtable");
   }
}
