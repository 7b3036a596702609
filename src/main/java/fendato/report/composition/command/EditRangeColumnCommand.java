/*
 * Opens a range option dialog for a column of the named table. The column's wrapped data ref
 * decides which one: a numeric range ref opens the numeric dialog and a date range ref opens the
 * date dialog.
 */
package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.DateRangeRef;
import fendato.uql.asset.NumericRangeRef;
import fendato.uql.asset.internal.ColumnInfo;

/**
 * Edit range column command
 */
public class EditRangeColumnCommand extends WorksheetCommand {
   public EditRangeColumnCommand() {
	}

   /**
	 * Constructor.
	 */
   public EditRangeColumnCommand(String tname, ColumnInfo info) {
      this();
		put("tname", tname);
		put("info", info);
	}

   public void execute(WSContext context) {
      String tname = (String) get("tname");
		ColumnRef ref = ((ColumnInfo) get("info")).getColumnRef();
	  
		// A data ref that is neither a numeric nor a date range ref opens no dialog at all.
		if(ref.getDataRef() instanceof NumericRangeRef) {
			context.showNumericRangeOptionDialog(tname, ref);
      }
		else if(ref.getDataRef() instanceof DateRangeRef) {
			context.showDateRangeOptionDialog(tname, ref);

      }
   }
}
