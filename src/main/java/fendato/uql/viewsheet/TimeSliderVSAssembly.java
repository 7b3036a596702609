package fendato.uql.viewsheet;

import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.internal.SelectionSet;
import fendato.uql.viewsheet.internal.TimeSliderVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * TimeSliderVSAssembly selects a range of the values of a column (times,
 * dates, numbers) with a slider; the values in the range filter the data of
 * the other assemblies of its table.
 */
public class TimeSliderVSAssembly extends AbstractVSAssembly implements SelectionVSAssembly {
   /**
    * Create a slider, to be read from XML.
    */
   public TimeSliderVSAssembly() {
      super();
   }

   /**
    * Create a slider in a viewsheet.
    */
   public TimeSliderVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the slider info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new TimeSliderVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 109;
   }

   /**
    * Get the values in the range selected, or null.
    */
   public SelectionList getStateSelectionList() {
      return state;
   }

   /**
    * Set the values in the range selected.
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
    * Get the range selected as shown to the user: "first..last", the one
    * value, or an empty text.
    */
   public String getDisplayValue() {
      List labels = new ArrayList();

      for(int i = 0; state != null && i < state.getSelectionValueCount(); i++) {
         SelectionValue sval = state.getSelectionValue(i);

         if(sval.isSelected()) {
            labels.add(sval.getLabel() == null ? sval.getValue() : sval.getLabel());
         }
      }

      if(labels.size() == 0) {
         return "";
      }

      return labels.size() == 1 ? (String) labels.get(0) :
         labels.get(0) + ".." + labels.get(labels.size() - 1);
   }

   /**
    * Get the name of the worksheet table of the column.
    */
   @Override
   public String getTableName() {
      return getSliderInfo().getTableName();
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
      DataRef ref = getSliderInfo().getDataRef();
      return ref == null ? new DataRef[0] : new DataRef[] {ref};
   }

   /**
    * Add the values in the range, converted to the type of the column, to
    * the map of selections.
    */
   @Override
   public boolean getSelection(Map selections, boolean apply) {
      DataRef ref = getSliderInfo().getDataRef();

      if(ref == null || !containsSelection() || selections.containsKey(ref.getName())) {
         return false;
      }

      List values = new ArrayList();

      for(int i = 0; i < state.getSelectionValueCount(); i++) {
         SelectionValue sval = state.getSelectionValue(i);

         if(sval.isSelected()) {
            values.add(sval.getObject(ref.getDataType()));
         }
      }

      selections.put(ref.getName(), new SelectionSet(values));
      return true;
   }

   /**
    * A slider depends on no other selection.
    */
   @Override
   public String getDependence() {
      return null;
   }

   /**
    * The range stays when the data changes.
    */
   @Override
   public boolean requiresReset() {
      return false;
   }

   /**
    * Clear the range.
    */
   @Override
   public boolean resetSelection() {
      boolean dirty = containsSelection();
      state = null;
      return dirty;
   }

   /**
    * Copy the range of another slider.
    */
   @Override
   public int copyStateSelection(SelectionVSAssembly assembly) {
      if(!(assembly instanceof TimeSliderVSAssembly)) {
         return NONE_CHANGED;
      }

      SelectionList list = ((TimeSliderVSAssembly) assembly).state;
      return setStateSelectionList(list == null ? null : (SelectionList) list.clone());
   }

   /**
    * A slider filters the assemblies of its table.
    */
   @Override
   public boolean isStandalone() {
      return false;
   }

   /**
    * Check if a range is selected.
    */
   @Override
   public boolean containsSelection() {
      return isEnabled() && getDisplayValue().length() > 0;
   }

   /**
    * Write the range.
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
    * Read the range.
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
    * Clone the slider with a copy of its range.
    */
   @Override
   public Object clone() {
      TimeSliderVSAssembly assembly = (TimeSliderVSAssembly) super.clone();

      if(assembly != null && state != null) {
         assembly.state = (SelectionList) state.clone();
      }

      return assembly;
   }

   private TimeSliderVSAssemblyInfo getSliderInfo() {
      return (TimeSliderVSAssemblyInfo) getInfo();
   }

   private SelectionList state;
}
