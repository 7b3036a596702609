package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.EditAggregateCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AttachedAssembly;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.GroupRef;
import fendato.uql.asset.NamedGroupAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.DataRef;
import fendato.util.Catalog;
import fendato.util.OrderedMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This event is used to edit the aggregate of a table.
 *
 * @hidden
 */
public class EditAggregateEvent extends WorksheetEvent {
   /**
    * Create a event with empty parameters. This constructor is necessary because this
    * event is written to xml format and read back.
    */
   public EditAggregateEvent() {
      super();
   }

   public EditAggregateEvent(String table) {
      this();
      put("tname", table);
   }

   /**
    * Get the event name.
    * @return a message describes this event. It will be used as undo/redo actions message.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Edit Aggregate");
   }

   /**
    * Check if the event is undoable.
    * @return false.
    */
   public boolean isUndoable() {
      // Processing only sends the edit command to the client and leaves the worksheet unchanged.
      return false;
   }

   /**
    * Get the assemblies who will be mapped.
    * @return an array of assembly names.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Processes this event command.
    * @param rws the RuntimeWorksheet instance.
    * @param acmd the command to perform client-side actions.
    * @throws Exception if fail to process the event command.
    */
   public void process(RuntimeWorksheet rws, AssetCommand acmd)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      String tname = (String) get("tname");
      TableAssembly table = (TableAssembly) ws.getAssembly(tname);

      if(table == null) {
         return;
      }

      AggregateInfo ainfo = table.getAggregateInfo();

      if(ainfo != null) {
         // The client receives a clone, so its edits do not reach the table's own aggregate info.
         ainfo = (AggregateInfo) ainfo.clone();
      }

      ColumnSelection allcols = table.getColumnSelection();
      // The ordered map lists group columns first, then aggregated columns, then the remaining
      // columns in selection order.
      Map map = new OrderedMap();

      if(ainfo != null) {
	      GroupRef[] grefs = ainfo.getGroups();

	      for(int i = 0; i < grefs.length; i++) {
	         // Group and aggregate refs that no longer match a column in the selection are left
	         // out.
	         DataRef ref = allcols.findAttribute(grefs[i]);

	         if(ref == null) {
	            continue;
	         }

	         String[] gnames = getNameGroups(table, ref);
	         map.put(ref.clone(), gnames);
	      }

         AggregateRef[] arefs = ainfo.getAggregates();

	      for(int i = 0; i < arefs.length; i++) {
	         DataRef ref = allcols.findAttribute(arefs[i]);

	         if(ref == null) {
	            continue;
	         }

	         String[] gnames = getNameGroups(table, ref);
	         map.put(ref.clone(), gnames);
	      }
      }

      for(int i = 0; i < allcols.getAttributeCount(); i++) {
         DataRef aref = allcols.getAttribute(i);
         String[] gnames = getNameGroups(table, aref);

         // A column already placed as a group or aggregate keeps its earlier position and named
         // groups.
         if(!map.containsKey(aref)) {
            map.put(aref.clone(), gnames);
         }
      }

      acmd.addCommand(new EditAggregateCommand(tname, ainfo, map));
   }

   /**
    * Get the list of named groups associated with asset.
    */
   private String[] getNameGroups(TableAssembly table, DataRef col) {
      List namedGroups = new ArrayList();
      Assembly[] nassemblies = table.getWorksheet().getAssemblies();
      // The column must be a ColumnRef, because of this cast.
      AttachedAssembly attachedAssemb = AssetUtil.getColumnAttachedAssembly(
         table, (ColumnRef) col);

      for(int j = 0; j < nassemblies.length; j++) {
         Assembly assemb2 = nassemblies[j];

         // Only visible named group assemblies are offered. Those with an attached type other than
         // 3 or 4 are never listed, and an empty array means none apply.
         if(!assemb2.isVisible() ||
            !(assemb2 instanceof NamedGroupAssembly))
         {
            continue;
         }

         NamedGroupAssembly namedGroupAssemb =
            (NamedGroupAssembly) assemb2;
         boolean add = false;

         // 3: attached to an asset, 4: attached by data type
         switch(namedGroupAssemb.getAttachedType()) {
         case 3:
            add = (attachedAssemb == null) ?
               false : attachedAssemb.equals(namedGroupAssemb);
            break;
         case 4:
            add = AssetUtil.isMergeable(namedGroupAssemb.getAttachedDataType(),
                                         col.getDataType());
            break;
         }

         if(add) {
            namedGroups.add(namedGroupAssemb.getName());
         }
      }

      String[] vals = new String[namedGroups.size()];
      namedGroups.toArray(vals);
      return vals;
   }
}
