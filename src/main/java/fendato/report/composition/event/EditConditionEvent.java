/*
 * Gathers what a condition editor needs and sends it back as an EditConditionCommand without
 * changing the worksheet, which fits its empty impacted list and its not being undoable. For a
 * table assembly it sends a cloned column selection, cloned pre, post and ranking condition lists,
 * and the aggregate info. For a condition assembly, or a name not in the worksheet, it sends all
 * columns of the source along with the stored condition list, if there is one. The command also
 * carries the names of the visible variable assemblies.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.EditConditionCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.ConditionListWrapper;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.BoundTableAssembly;
import fendato.uql.asset.ConditionAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;
import fendato.util.ItemList;

/**
 * EditConditionEvent make ready available condition list.
 */
public class EditConditionEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public EditConditionEvent() {
   }

   /**
    * Create an instance of EditConditionEvent.
    * @param sourceInfo the runtime source info.
    */
   public EditConditionEvent(SourceInfo sourceInfo) {
      this();

      put("sourceInfo", sourceInfo);
   }

   /**
    * Create an instance of EditConditionEvent.
    * @param name the name of specified condition.
    */
   public EditConditionEvent(String name) {
      this();

      put("name", name);
   }

   /**
    * Get the name of this event.
    * @return the name of this event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Edit Condition");
   }

   /**
    * Get the impacted assemblies.
    */
   @Override
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Return whether this event is undoable.
    * @return true if this event is undoable, false otherwise.
    */
   @Override
   public boolean isUndoable() {
      return false;
   }

   /**
    * Process this event.
    */
   @Override
   public void process(RuntimeWorksheet rws, AssetCommand command)
      throws Exception
   {
      String aname = (String) get("name");
      SourceInfo sourceInfo = (SourceInfo) get("sourceInfo");
      Worksheet ws = rws.getWorksheet();
      EditConditionCommand cmd = null;
      Assembly obj = ws.getAssembly(aname);

      if(obj != null && !(obj instanceof ConditionAssembly)) {
         // if is a table assembly
         if(obj instanceof TableAssembly) {
            final TableAssembly table = (TableAssembly) obj;
            // Works on a clone so that the source columns added below reach only the editor, not
            // the table's own selection.
            ColumnSelection cols = (ColumnSelection)
               table.getColumnSelection().clone();

            // A bound table takes its source info from the table itself, replacing any value
            // passed with the event. Every attribute of that source is added if absent, and its
            // property is copied over even when the attribute was already present.
            if(table instanceof BoundTableAssembly) {
               sourceInfo = ((BoundTableAssembly) table).getSourceInfo();
               final ColumnSelection allCols = AssetEventUtil.getAttributesBySource(
                  getWorksheetEngine(), rws.getUser(), sourceInfo);

               for(int i = 0; i < allCols.getAttributeCount(); i++) {
                  if(!cols.containsAttribute(allCols.getAttribute(i))) {
                     cols.addAttribute(allCols.getAttribute(i));
                  }

                  cols.setProperty(
                     allCols.getAttribute(i).getName(),
                     allCols.getProperty(allCols.getAttribute(i).getName()));
               }
            }

            ConditionList pre = null;
            ConditionList post = null;
            ConditionList topn = null;
            ConditionListWrapper wrapper = table.getPreConditionList();

            // Each list is cloned so the command does not share the table's own lists. A missing
            // wrapper leaves that list null in the command.
            if(wrapper != null) {
               pre = (ConditionList) wrapper.getConditionList().clone();
            }

            wrapper = table.getPostConditionList();

            if(wrapper != null) {
               post = (ConditionList) wrapper.getConditionList().clone();
            }

            wrapper = table.getRankingConditionList();

            if(wrapper != null) {
               topn = (ConditionList) wrapper.getConditionList().clone();
            }

            final AggregateInfo ainfo = table.getAggregateInfo();
            // remove invalid group&aggregate column
            ainfo.validate(cols);
            cmd = new EditConditionCommand(cols, pre, post, topn, ainfo);
            cmd.put("tableName", aname);
            cmd.put("sourceInfo", sourceInfo);
         }
      }
      else {
         // Reached when the name is unknown or names a condition assembly. Source info passed with
         // the event takes priority; otherwise the condition's attached source is used.
         sourceInfo = sourceInfo == null ?
            ((ConditionAssembly) obj).getAttachedSource() : sourceInfo;
         final ColumnSelection allCols = AssetEventUtil.getAttributesBySource(
            getWorksheetEngine(), rws.getUser(), sourceInfo);

         // A new condition has no saved lists, so only the source columns and source info are
         // sent. An existing condition also sends its condition list and its name under
         // conditionName.
         if(obj == null) {
            cmd = new EditConditionCommand(allCols, null, null, null, null);
            cmd.put("sourceInfo", sourceInfo);
         }
         else {
            ConditionList list = ((ConditionAssembly) obj).getConditionList();
            cmd = new EditConditionCommand(allCols, list, null, null, null);
            cmd.put("conditionName", aname);
            cmd.put("sourceInfo", sourceInfo);
         }
      }

      // cmd stays null for an assembly that is neither a table nor a condition, and in that case
      // nothing is sent.
      if(cmd != null) {
         cmd.put("variables", getVariableList(ws));
         command.addCommand(cmd);
      }
   }

   /**
    * Get the visibled variable list. Used to specify variable list
    * as default left value.
    */
   private ItemList getVariableList(Worksheet ws) {
      Assembly[] assemblies = ws.getAssemblies();
      ItemList list = new ItemList();

      // Every assembly is cast to WSAssembly. Only those flagged both variable and visible are
      // listed, by name, in worksheet order.
      for(int i = 0; i < assemblies.length; i++) {
         WSAssembly wsObj = (WSAssembly) assemblies[i];

         if(wsObj.isVariable() && wsObj.isVisible()) {
            list.addItem(assemblies[i].getName());
         }
      }

      return list;
   }
}
