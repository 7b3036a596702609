package fendato.uql.viewsheet;

import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.internal.SelectionSet;
import fendato.uql.viewsheet.internal.SelectionTreeVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * SelectionTreeVSAssembly shows the values of several columns as a tree,
 * one column a level; the values the user selects (its state, a tree of the
 * same form) filter the data of the other assemblies of its table.
 */
public class SelectionTreeVSAssembly extends AbstractVSAssembly
   implements SelectionVSAssembly, TitledVSAssembly
{
   /**
    * Create a tree, to be read from XML.
    */
   public SelectionTreeVSAssembly() {
      super();
   }

   /**
    * Create a tree in a viewsheet.
    */
   public SelectionTreeVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the tree info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new SelectionTreeVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 110;
   }

   /**
    * Get the tree of values.
    */
   public CompositeSelectionValue getCompositeSelectionValue() {
      return getTreeInfo().getCompositeSelectionValue();
   }

   /**
    * Get the values of the first level, each with the values under it, or
    * null.
    */
   public SelectionList getSelectionList() {
      CompositeSelectionValue root = getCompositeSelectionValue();
      return root == null ? null : root.getSelectionList();
   }

   /**
    * Set the values of the first level.
    */
   public void setSelectionList(SelectionList list) {
      CompositeSelectionValue root = new CompositeSelectionValue();
      root.setLevel(-1);
      root.setSelectionList(list);
      getTreeInfo().setCompositeSelectionValue(root);
   }

   /**
    * Get the values the user selected, or null.
    */
   public CompositeSelectionValue getStateCompositeSelectionValue() {
      return state;
   }

   /**
    * Set the values the user selected.
    * @return the hints of what changed.
    */
   public int setStateCompositeSelectionValue(CompositeSelectionValue state) {
      if(Tool.equals(this.state, state) && (state == null ||
         state.getSelectionList().equals(this.state.getSelectionList())))
      {
         return NONE_CHANGED;
      }

      this.state = state;
      return OUTPUT_DATA_CHANGED;
   }

   /**
    * Get the order of the values.
    */
   public int getSortType() {
      return getTreeInfo().getSortType();
   }

   /**
    * Set the order of the values.
    */
   public void setSortType(int type) {
      getTreeInfo().setSortType(type);
   }

   /**
    * Get the title.
    */
   @Override
   public String getTitle() {
      return getTreeInfo().getTitle();
   }

   /**
    * Get the design value of the title.
    */
   @Override
   public String getTitleValue() {
      return getTreeInfo().getTitleValue();
   }

   /**
    * Set the design value of the title.
    */
   @Override
   public void setTitleValue(String value) {
      getTreeInfo().setTitleValue(value);
   }

   /**
    * Get the name of the worksheet table of the columns.
    */
   @Override
   public String getTableName() {
      return getTreeInfo().getTableName();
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
    * Get the columns of the levels.
    */
   @Override
   public DataRef[] getDataRefs() {
      return getTreeInfo().getDataRefs();
   }

   /**
    * Add the selected values of each level, converted to the type of its
    * column, to the map of selections.
    */
   @Override
   public boolean getSelection(Map selections, boolean apply) {
      DataRef[] refs = getDataRefs();

      if(state == null || !isEnabled()) {
         return false;
      }

      boolean added = false;

      for(int i = 0; i < refs.length; i++) {
         if(selections.containsKey(refs[i].getName())) {
            continue;
         }

         List values = new ArrayList();
         addSelected(state.getSelectionList(), i, refs[i], values);

         if(values.size() > 0) {
            selections.put(refs[i].getName(), new SelectionSet(values));
            added = true;
         }
      }

      return added;
   }

   /**
    * Add the selected values of a level of a tree.
    */
   private static void addSelected(SelectionList list, int level, DataRef ref, List values) {
      for(int i = 0; list != null && i < list.getSelectionValueCount(); i++) {
         SelectionValue sval = list.getSelectionValue(i);

         if(sval.getLevel() == level && sval.isSelected()) {
            values.add(sval.getObject(ref.getDataType()));
         }

         if(sval instanceof CompositeSelectionValue) {
            addSelected(((CompositeSelectionValue) sval).getSelectionList(), level, ref,
                        values);
         }
      }
   }

   /**
    * A tree depends on no other selection.
    */
   @Override
   public String getDependence() {
      return null;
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
    * Copy the selected values of another tree.
    */
   @Override
   public int copyStateSelection(SelectionVSAssembly assembly) {
      if(!(assembly instanceof SelectionTreeVSAssembly)) {
         return NONE_CHANGED;
      }

      CompositeSelectionValue value = ((SelectionTreeVSAssembly) assembly).state;
      return setStateCompositeSelectionValue(
         value == null ? null : (CompositeSelectionValue) value.clone());
   }

   /**
    * A tree filters the assemblies of its table.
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
      return state != null && VSUtil.containsSelection(state.getSelectionList());
   }

   /**
    * Write the selected values.
    */
   @Override
   protected void writeStateContent(PrintWriter writer, boolean runtime) {
      super.writeStateContent(writer, runtime);

      if(state != null) {
         writer.println("<state_tree>");
         state.writeXML(writer);
         writer.println("</state_tree>");
      }
   }

   /**
    * Read the selected values.
    */
   @Override
   protected void parseStateContent(Element elem) throws Exception {
      super.parseStateContent(elem);
      Element node = Tool.getChildNodeByTagName(elem, "state_tree");
      state = null;

      if(node != null) {
         state = new CompositeSelectionValue();
         state.parseXML(Tool.getFirstChildNode(node));
      }
   }

   /**
    * Clone the tree with a copy of its selected values.
    */
   @Override
   public Object clone() {
      SelectionTreeVSAssembly assembly = (SelectionTreeVSAssembly) super.clone();

      if(assembly != null && state != null) {
         assembly.state = (CompositeSelectionValue) state.clone();
      }

      return assembly;
   }

   private SelectionTreeVSAssemblyInfo getTreeInfo() {
      return (SelectionTreeVSAssemblyInfo) getInfo();
   }

   private CompositeSelectionValue state;
}
