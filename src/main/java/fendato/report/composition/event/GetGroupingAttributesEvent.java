/*
 * Looks up the columns available from a SourceInfo for the current user and sends them to the
 * client in a RefreshAttributesCommand. It only reads data, so it is not undoable and names no
 * assemblies.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.RefreshAttributesCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.SourceInfo;
import fendato.uql.erm.DataRef;
import fendato.util.Catalog;

public class GetGroupingAttributesEvent extends WorksheetEvent {
   public GetGroupingAttributesEvent() {
      super();
   }

   public GetGroupingAttributesEvent(SourceInfo source) {
      this();
      put("source", source);
   }

   public String getName() {
      return Catalog.getCatalog().getString("Get Columns");
   }

   public boolean isUndoable() {
      return false;
   }

   public String[] getAssemblies() {
      return new String[0];
   }

   public void process(RuntimeWorksheet rws, AssetCommand command)
      throws Exception
   {
      SourceInfo source = (SourceInfo) get("source");
      // The worksheet engine and the user both go to getAttributesBySource, so the columns
      // returned depend on that user.
      ColumnSelection cols =
         AssetEventUtil.getAttributesBySource(getWorksheetEngine(), rws.getUser(), source);
      // Each attribute of the selection is copied into the array in selection order; an empty
      // selection gives an empty array.
      DataRef[] attrs = new DataRef[cols.getAttributeCount()];

      for(int i = 0 ; i < cols.getAttributeCount(); i++) {
         attrs[i] = cols.getAttribute(i);
      }

      RefreshAttributesCommand rcommand = new RefreshAttributesCommand(attrs);
      command.addCommand(rcommand);
   }
}
