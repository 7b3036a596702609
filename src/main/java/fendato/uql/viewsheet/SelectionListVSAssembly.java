package fendato.uql.viewsheet;

import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssemblyRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.internal.SelectionListVSAssemblyInfo;
import fendato.uql.viewsheet.internal.SelectionSet;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * SelectionListVSAssembly lists the values of a column of a worksheet
 * table; the values the user selects (its state) filter the data of the
 * other assemblies of the table.
 */
public class SelectionListVSAssembly extends AbstractVSAssembly
   implements SelectionVSAssembly, TitledVSAssembly
{
   /**
    * Create a selection list, to be read from XML.
    */
   public SelectionListVSAssembly() {
      super();
   }

   /**
    * Create a selection list in a viewsheet.
    */
   public SelectionListVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the selection list info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new SelectionListVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 107;
   }

   /**
    * Get the values listed.
    */
   public SelectionList getSelectionList() {
      return getListInfo().getSelectionList();
   }

   /**
    * Set the values listed.
    */
   public void setSelectionList(SelectionList list) {
      getListInfo().setSelectionList(list);
   }

   /**
    * Get the values the user selected, or null.
    */
   public SelectionList getStateSelectionList() {
      return state;
   }

   /**
    * Set the values the user selected.
    * @return the hints of what changed.
    */
   public int setStateSelectionList(SelectionList state) {
      if(Tool.equals(this.state, state)) {
         return NONE_CHANGED;
      }

      this.state = state;
      return OUTPUT_DATA_CHANGED;
   }

   /**
    * Get the order of the values.
    */
   public int getSortType() {
      return getListInfo().getSortType();
   }

   /**
    * Set the order of the values.
    */
   public void setSortType(int type) {
      getListInfo().setSortType(type);
   }

   /**
    * Get the formatted title.
    */
   @Override
   public String getTitle() {
      return getListInfo().getTitle();
   }

   /**
    * Get the design value of the title.
    */
   @Override
   public String getTitleValue() {
      return getListInfo().getTitleValue();
   }

   /**
    * Set the design value of the title.
    */
   @Override
   public void setTitleValue(String value) {
      getListInfo().setTitleValue(value);
   }

   /**
    * Get the name of the worksheet table of the column.
    */
   @Override
   public String getTableName() {
      return getListInfo().getTableName();
   }

   /**
    * Get the name of the table that holds the values to select from.
    */
   @Override
   public String getSelectionTableName() {
      return getTableName() == null ? null : "S_" + getTableName();
   }

   /**
    * A selection reads the values to select from its selection table.
    */
   @Override
   public boolean isSelectionEnabled() {
      return true;
   }

   /**
    * Get the column.
    */
   @Override
   public DataRef[] getDataRefs() {
      DataRef ref = getListInfo().getDataRef();
      return ref == null ? new DataRef[0] : new DataRef[] {ref};
   }

   /**
    * Add the selected values of the column, converted to its data type, to
    * the map of selections.
    */
   @Override
   public boolean getSelection(Map selections, boolean apply) {
      DataRef ref = getListInfo().getDataRef();

      if(ref == null || state == null || !isEnabled() ||
         selections.containsKey(ref.getName()))
      {
         return false;
      }

      List values = new ArrayList();

      for(int i = 0; i < state.getSelectionValueCount(); i++) {
         SelectionValue sval = state.getSelectionValue(i);

         if(sval.isSelected()) {
            values.add(sval.getObject(ref.getDataType()));
         }
      }

      if(values.size() == 0) {
         return false;
      }

      selections.put(ref.getName(), new SelectionSet(values));
      return true;
   }

   /**
    * Get the name of the selection this list depends on, or null.
    */
   @Override
   public String getDependence() {
      return getListInfo().getDependence();
   }

   /**
    * The selected values stay when the data changes.
    */
   @Override
   public boolean requiresReset() {
      return false;
   }

   /**
    * Clear the selected values.
    */
   @Override
   public boolean resetSelection() {
      boolean dirty = containsSelection();
      state = null;
      return dirty;
   }

   /**
    * Copy the selected values of another selection list.
    */
   @Override
   public int copyStateSelection(SelectionVSAssembly assembly) {
      if(!(assembly instanceof SelectionListVSAssembly)) {
         return NONE_CHANGED;
      }

      SelectionList list = ((SelectionListVSAssembly) assembly).state;
      return setStateSelectionList(list == null ? null : (SelectionList) list.clone());
   }

   /**
    * A selection list filters the assemblies of its table.
    */
   @Override
   public boolean isStandalone() {
      return false;
   }

   /**
    * Check if a value is selected.
    */
   @Override
   public boolean containsSelection() {
      if(state == null) {
         return false;
      }

      for(int i = 0; i < state.getSelectionValueCount(); i++) {
         if(state.getSelectionValue(i).isSelected()) {
            return true;
         }
      }

      return false;
   }

   /**
    * The list depends on the table that holds its values.
    */
   @Override
   public AssemblyRef[] getDependedWSAssemblies() {
      return getTableRefs(getSelectionTableName(), 2);
   }

   /**
    * The table of the list depends on its selection.
    */
   @Override
   public AssemblyRef[] getDependingWSAssemblies() {
      return getTableRefs(getTableName(), 1);
   }

   private AssemblyRef[] getTableRefs(String table, int type) {
      Viewsheet vs = getViewsheet();
      Worksheet ws = vs == null ? null : vs.getBaseWorksheet();
      Assembly assembly = ws == null || table == null ? null : ws.getAssembly(table);

      if(assembly instanceof TableAssembly) {
         return new AssemblyRef[] {new AssemblyRef(type, assembly.getAssemblyEntry())};
      }

      return new AssemblyRef[0];
   }

   /**
    * Write the selected values.
    */
   @Override
   protected void writeStateContent(PrintWriter writer, boolean runtime) {
      super.writeStateContent(writer, runtime);

      if(state != null) {
         writer.println("<state_selectionList>");
         state.writeXML(writer);
         writer.println("</state_selectionList>");
      }
   }

   /**
    * Read the selected values.
    */
   @Override
   protected void parseStateContent(Element elem) throws Exception {
      super.parseStateContent(elem);
      Element node = Tool.getChildNodeByTagName(elem, "state_selectionList");
      state = null;

      if(node != null) {
         state = new SelectionList();
         state.parseXML(Tool.getFirstChildNode(node));
      }
   }

   /**
    * Clone the list with a copy of its selected values.
    */
   @Override
   public Object clone() {
      SelectionListVSAssembly assembly = (SelectionListVSAssembly) super.clone();

      if(assembly != null && state != null) {
         assembly.state = (SelectionList) state.clone();
      }

      return assembly;
   }

   private SelectionListVSAssemblyInfo getListInfo() {
      return (SelectionListVSAssemblyInfo) getInfo();
   }

   private SelectionList state;
}
