package fendato.uql.viewsheet;

import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.XCondition;
import fendato.uql.XCube;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssemblyRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.internal.MapVSAssemblyInfo;
import fendato.uql.viewsheet.internal.SelectionSet;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapVSAssembly extends DataVSAssembly
   implements SelectionVSAssembly, AggregateVSAssembly
{
   public MapVSAssembly() {
   }

   public MapVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the assembly info.
    */
   protected VSAssemblyInfo createInfo() {
      return new MapVSAssemblyInfo();
   }

   /**
    * Get the selection values from user input.
    */
   public SelectionValue[] getSelections() {
      return getMapInfo().getSelections();
   }

   /**
    * Set the selection values from user input.
    * @return changed state flags if selection is changed.
    */
   public int setSelections(SelectionValue[] svals) {
      return getMapInfo().setSelections(svals);
   }

   /**
    * Get the detail drill-down condition list (from non-drill selection).
    */
   public ConditionList getDetailConditionList() {
      return dconds;
   }

   /**
    * Set the detail drill-down condition list (from non-drill selection).
    * @return changed state flag.
    */
   public int setDetailConditionList(ConditionList conds) {
      // Returns 0 when the list is unchanged, so callers see no change flag. Otherwise the new
      // list is stored and flag 8 is returned.
      if (Tool.equals(this.dconds, conds)) {
         return 0;
      }

      this.dconds = conds;
      return 8;
   }

   /**
    * Get the assembly type.
    */
   public int getAssemblyType() {
      return 104;
   }

   /**
    * Get the direct worksheet assemblies whose binding being used.
    * @return an array of absolute name paths of worksheet assemblies.
    */
   public AssemblyRef[] getDependedWSAssemblies() {
      // With selection enabled, the binding is read from the "S_" table, the same name
      // getSelectionTableName builds. Otherwise the plain table name is used.
      if(isSelectionEnabled()) {
         return getWSAssemblies("S_", 2);
      }
      else {
         return getWSAssemblies("", 2);
      }
   }

   /**
    * Get the direct worksheet assemblies that use this assembly as binding.
    * @return an array of absolute name paths of worksheet assemblies.
    */
   public AssemblyRef[] getDependingWSAssemblies() {
      // Only a selection-enabled map has worksheet assemblies depending on it. Otherwise the
      // result is empty.
      if(isSelectionEnabled()) {
         return getWSAssemblies("", 1);
      }

      return new AssemblyRef[0];
   }

   /**
    * Get direct worksheet dependencies the binding being used.
    */
   private AssemblyRef[] getWSAssemblies(String prefix, int type) {
      String tname = getTableName();
      Worksheet ws = getWorksheet();
      Assembly assembly = null;

      // A missing worksheet, a missing table name, or a name that is not a TableAssembly all give
      // an empty array.
      if(ws == null || tname == null) {
         assembly = null;
      }
      else {
         assembly = ws.getAssembly(prefix + tname);
      }

      if(assembly instanceof TableAssembly) {
         return new AssemblyRef[] {new AssemblyRef(type, assembly.getAssemblyEntry())};
      }

      return new AssemblyRef[0];
   }

   /**
    * Check if enable selection in the map.
    */
   public boolean isSelectionEnabled() {
      return getMapInfo().isSelectionEnabled();
   }

   /**
    * Get the column value.
    */
   public String getColumnValue() {
      return getMapInfo().getColumnValue();
   }

   /**
    * Set the value column value.
    */
   public void setColumnValue(String value) {
      getMapInfo().setColumnValue(value);
   }

   public fendato.uql.erm.DataRef getColumn() {
      return getMapInfo().getColumn();
   }

   /**
    * Get the second column value.
    */
   public String getColumn2Value() {
      return getMapInfo().getSecondaryColumnValue();
   }

   /**
    * Set the value column value.
    */
   public void setColumn2Value(String value) {
      getMapInfo().setSecondaryColumnValue(value);
   }

   public fendato.uql.erm.DataRef getSecondaryColumn() {
      return getMapInfo().getSecondaryColumn();
   }

   /**
    * Get aggregate formula applied to the table assembly.
    */
   public String getAggregate() {
      return getMapInfo().getAggregate();
   }

   /**
    * Set aggregate formula applied to the table assembly.
    */
   public void setAggregate(String aggregate) {
      getMapInfo().setAggregate(aggregate);
   }

   /**
    * Get aggregate formula applied to the table assembly.
    */
   public AggregateFormula getAggregateFormula() {
      return getMapInfo().getAggregateFormula();
   }

   /**
    * Get tip option.
    * @return 0: no tip; 1: tip based on complete table, 2: tip based on
    * 'tipView' assembly.
    */
   public int getTipOption() {
      return getMapInfo().getTipOption();
   }

   /**
    * Set tip option.
    * @param opt 0: no tip; 1: tip based on complete table, 2: tip based on
    * 'tipView' assembly.
    */
   public void setTipOption(int opt) {
      getMapInfo().setTipOption(opt);
   }

   /**
    * Get the id of the assembly which is used as a tip.
    */
   public String getTipView() {
      return getMapInfo().getTipView();
   }

   /**
    * Set the id of the assembly.
    */
   public void setTipView(String view) {
      getMapInfo().setTipView(view);
   }

   /**
    * Get show labels.
    * @return 0: no labels; 1: complete label; 2: abbreviated label.
    */
   public int getLabelOption() {
      return getMapInfo().getLabelOption();
   }

   /**
    * Get show labels value.
    * @return 0: no labels; 1: complete label; 2: abbreviated label.
    */
   public String getLabelOptionValue() {
      return getMapInfo().getLabelOptionValue();
   }

   /**
    * Get the aggregate the map shows: its column summarized by its formula,
    * none if it has no column or formula.
    */
   public AggregateInfo getPredefinedAggregateInfo() {
      AggregateInfo ainfo = new AggregateInfo();

      if(getColumn() != null && getAggregateFormula() != null) {
         ainfo.addAggregate(new AggregateRef(getColumn(), getSecondaryColumn(),
                                             getAggregateFormula()));
      }

      return ainfo;
   }

   /**
    * Set show labels value.
    */
   public void setLabelOptionValue(String value) {
      getMapInfo().setLabelOptionValue(value);
   }

   public boolean isColorFill() {
      return getMapInfo().isColorFill();
   }

   public void setColorFill(boolean flag) {
      getMapInfo().setColorFill(flag);
   }

   public XCube getXCube() {
      return getMapInfo().getXCube();
   }

   public void setXCube(XCube xcube) {
      getMapInfo().setXCube(xcube);
   }

   public MapVSAssemblyInfo getMapInfo() {
      return (MapVSAssemblyInfo) getInfo();
   }

   /**
    * Get the first dimensions of the xcube.
    */
   public VSDimension getLocationDimension() {
      VSCube xcube = (VSCube) getXCube();

      if(xcube == null) {
         return null;
      }

      // The loop returns on its first pass, so only the first dimension is used. A cube with no
      // dimensions yields null.
      for(Enumeration e = xcube.getDimensions(); e.hasMoreElements(); ) {
         return (VSDimension) e.nextElement();
      }

      return null;
   }

   /**
    * Get the condition for this assembly.
    */
   public ConditionList getConditionList() {
      // Returns null when the assembly is disabled, the cube has no dimension, or nothing is
      // selected. In those cases the map adds no filter.
      if(!isEnabled()) {
         return null;
      }

      VSDimension dim = getLocationDimension();

      if(dim == null) {
         return null;
      }

      SelectionValue[] svals = getSelections();

      if(svals == null || svals.length == 0) {
         return null;
      }

      ArrayList<SelectionValue> list = new ArrayList<>(Arrays.asList(svals));
      List<ConditionList> clists = new ArrayList<>();
      int lvl = 0;
      String lstr = null;

      // Values sharing a label form one group. Each pass takes the label of the last remaining
      // value and collects every value with that label into its own ConditionList. Each group
      // becomes one entry in clists, and the groups are merged at the end.
      while(list.size() > 0) {
         lstr = null;
         ConditionList clist = new ConditionList();

         // Walking backward lets list.remove(i) drop a value without shifting the indexes still to
         // be visited. Each pass removes at least one value, so the outer loop always ends.
         for(int i = list.size() - 1; i >= 0; i--) {
            SelectionValue sval = list.get(i);

            if(lstr == null) {
               lstr = sval.getLabel();
            }
            else if(!sval.getLabel().equals(lstr)) {
               continue;
            }

            // The level of each value picks the dimension level whose data ref and data type build
            // the condition. The value is read in that same type.
            lvl = sval.getLevel();
            DataRef dref = dim.getLevelAt(lvl).getDataRef();
            String type = dref.getDataType();
            Condition cond = new Condition(type);
            cond.setConvertingType(false);
            cond.setOperation(XCondition.EQUAL_TO);
            cond.addValue(sval.getObject(type));

            clist.append(new ConditionItem(dref, cond, 0));
            // A junction follows every item, so the list always ends with one extra junction.
            clist.append(new JunctionOperator(JunctionOperator.AND, 0));
            list.remove(i);
         }

         // This drops the trailing junction added after the last item of the group. The group is
         // never empty here, because the value that set lstr was appended.
         clist.remove(clist.getSize() - 1);
         clists.add(clist);
      }

      // The per-label lists are combined into one result with junction 1.
      return VSUtil.mergeConditionList(clists, 1);
   }

   /**
    * Get the selection for this assembly.
    */
   public boolean getSelection(Map selections, boolean apply) {
      DataRef[] refs = getDataRefs();

      for(int i = 0; i < refs.length; i++) {
         // If the referenced name exists in the scope of Related Selections, avoid adding the
         // Selection, since another assembly has been set as a target of Related Selections
         final String referencedName = refs[i].getName();

         // A name already in the map is left untouched, so the first assembly to claim a name
         // keeps it. Only non-empty value sets are added.
         if(selections.containsKey(referencedName)) {
            continue;
         }

         List values = getSelectedObjects0(refs[i], apply);

         if(values.size() > 0) {
            selections.put(referencedName, new SelectionSet(values));
         }
      }

      // Always reports false, whatever was added to the map.
      return false;
   }

   /**
    * Get the data values of the selected cells.
    */
   private List getSelectedObjects0(DataRef ref, boolean apply) {
      VSDimension dim = getLocationDimension();
      SelectionValue[] svals = getSelections();
      List list = new ArrayList();

      if(svals == null || svals.length == 0 || dim == null) {
         return list;
      }

      for(int i = 0; i < svals.length; i++) {
         SelectionValue sval = svals[i];
         int level = sval.getLevel();
         DataRef dref = dim.getLevelAt(level).getDataRef();

         // A selection value counts only when its level maps to the same data ref as the one asked
         // for. Values that convert to null are dropped.
         if(Tool.equals(ref, dref)) {
            Object obj = sval.getObject(dref.getDataType());

            if(obj != null) {
               list.add(obj);
            }
         }
      }

      return list;
   }

   /**
    * Get the data references in this assembly.
    */
   public DataRef[] getDataRefs() {
      VSDimension dim = getLocationDimension();
      ArrayList<DataRef> refList = new ArrayList<>();

      // With no location dimension the result is an empty array. Levels without a data ref are
      // skipped.
      for(int i = 0; dim != null && i < dim.getLevelCount(); i++) {
         DataRef dref = dim.getLevelAt(i).getDataRef();

         if(dref != null) {
            refList.add(dref);
         }
      }

      DataRef[] refs = new DataRef[refList.size()];
      refList.toArray(refs);
      return refs;
   }

   /**
    * Get the selection table name.
    */
   public String getSelectionTableName() {
      return (getTableName() == null) ? null : "S_" + getTableName();
   }

   /**
    * Get assembly dependence.
    * @return null if no dependence, or the name of the table the assembly
    * depends on, or the path name.
    */
   public String getDependence() {
      return null;
   }

   /**
    * Check if this assembly requires reset when the dependency changes.
    */
   public boolean requiresReset() {
      return false;
   }

   /**
    * Reset selection model so that no value selected.
    * @return true if selection changed, false otherwises.
    */
   public boolean resetSelection() {
      SelectionValue[] svals = getSelections();
      // Dirty is computed before clearing, so it reflects whether anything was selected.
      boolean dirty = svals != null && svals.length > 0;
      setSelections(new SelectionValue[0]);
      return dirty;
   }

   /**
    * Write the state part of the assembly. The state parts includes:
    * selection values, conditions, current state of dynamic fields,
    * and user's temporary properties.
    * @param writer destination writer.
    * @param runtime true if runtime state of this assembly is needed,
    * false, only need the default state of this assembly.
    */
   protected void writeStateContent(PrintWriter writer, boolean runtime) {
      super.writeStateContent(writer, runtime);

      // write selection values
      SelectionValue[] svals = getSelections();
      writer.println("<state_selection>");

      for(int i = 0; i < svals.length; i++) {
         svals[i].writeXML(writer);
      }

      writer.println("</state_selection>");

      MapVSAssemblyInfo info = getMapInfo();
      writer.println("<state_info xvalue=\"" + info.getViewPositionXValue() +
                     "\" yvalue=\"" + info.getViewPositionYValue() +
                     "\" zoomLevel=\"" + info.getZoomLevel() +
                     "\" zoomLevelValue=\"" + info.getZoomLevelValue() + "\" />");

      // The layers element is written only when the dynamic value is set. CDATA keeps its text
      // from being parsed as markup.
      DynamicValue value = info.getNonVisibleLayersValue();

      if(value.getDValue() != null) {
         writer.print("<layers>");
         writer.print("<![CDATA[" + value.getDValue() + "]]>");
         writer.println("</layers>");
      }
   }

   /**
    * Parse the state content.
    */
   protected void parseStateContent(Element elem) throws Exception {
      super.parseStateContent(elem);

      // parse selection values
      Element selection = Tool.getChildNodeByTagName(elem, "state_selection");
      NodeList nodes = Tool.getChildNodesByTagName(selection, "VSValue");
      SelectionValue[] svals = new SelectionValue[nodes.getLength()];

      for(int i = 0; i < nodes.getLength(); i++) {
         Element e = (Element) nodes.item(i);
         svals[i] = new SelectionValue();
         svals[i].parseXML(e);
      }

      // Selections are replaced even when no VSValue children exist, which clears any earlier
      // selection.
      setSelections(svals);

      Element info = Tool.getChildNodeByTagName(elem, "state_info");

      // Without state_info the view position, zoom and layers all keep their current values. The
      // layers element is not read either, even if present.
      if(info == null) {
         return;
      }

      MapVSAssemblyInfo vinfo = getMapInfo();
      vinfo.setViewPositionXValue(Tool.getAttribute(info, "xvalue"));
      vinfo.setViewPositionYValue(Tool.getAttribute(info, "yvalue"));
      // Double.parseDouble throws if the zoomLevel attribute is absent or not numeric.
      vinfo.setZoomLevel(Double.parseDouble(Tool.getAttribute(info, "zoomLevel")));
      vinfo.setZoomLevelValue(Tool.getAttribute(info, "zoomLevelValue"));

      // Layers are looked up as a child of elem, matching where writeStateContent writes them next
      // to state_info.
      Element layers = Tool.getChildNodeByTagName(elem, "layers");

      if(layers != null) {
         vinfo.getNonVisibleLayersValue().setDValue(Tool.getValue(layers));
      }
   }

   /**
    * Copy the selection state from another selection asset.
    * @param assembly the assembly from which the selection state is copied.
    * @return changed state flags if selection is changed.
    */
   public int copyStateSelection(SelectionVSAssembly assembly) {
      return 0;
   }

   /**
    * Check if the assembly is a standalone element and its data is not rely
    * on table or bindTable.
    */
   public boolean isStandalone() {
      return false;
   }

   /**
    * Check if this selection contains values.
    */
   public boolean containsSelection() {
      // True only when the assembly and its selection are enabled and at least one value is
      // selected.
      return isEnabled() && isSelectionEnabled() &&
         getSelections() != null && getSelections().length > 0;
   }

   private ConditionList dconds; // detail conditions
}
