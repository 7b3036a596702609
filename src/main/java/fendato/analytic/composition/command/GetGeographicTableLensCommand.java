package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.VSTableLens;
import fendato.report.composition.command.DataCommand;

/**
 * GetGeographicTableLensCommand gives the client the table of the
 * geographic data of a map assembly.
 */
public class GetGeographicTableLensCommand extends AssetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public GetGeographicTableLensCommand() {
      super();
   }

   /**
    * Constructor.
    * @param table the rows of the table sent.
    */
   public GetGeographicTableLensCommand(VSTableLens table) {
      this();
      put("table", table);
   }

   /**
    * Return this command's data.
    */
   public Object getData() {
      return get("table");
   }
}
