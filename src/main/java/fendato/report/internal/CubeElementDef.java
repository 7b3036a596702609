package fendato.report.internal;

import fendato.report.ChartElement;
import fendato.report.CubeElement;
import fendato.report.Paintable;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.report.TableElement;
import fendato.report.TableLens;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SummaryAttr;
import fendato.report.internal.dataview.DataViewAttr;
import fendato.report.internal.info.ChartElementInfo;
import fendato.report.internal.info.CubeElementInfo;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.TableElementInfo;
import fendato.report.lens.DefaultTableLens;
import fendato.util.Catalog;

/**
 * CubeElementDef holds the element definition of a cube element. It can
 * use table or chart to display the cube data.
 *
 */
public class CubeElementDef extends BaseElement implements CubeElement, Groupable
{
   /**
    * Create an cube element.
    */
   public CubeElementDef(ReportSheet report) {
      // Chooses the default 2x2 table below as the initial display.
      super(report, true);

      // create default table, only display column header
      DefaultTableLens table = new DefaultTableLens(2, 2);
      table.setObject(0, 0, "Dimension");
      table.setObject(0, 1, "Measure");
      tableElem = new TableElementDef(report, table);
      chartElem = new ChartElementDef(report);

      // Both children take this cube as parent and share its ID, whichever one is displayed.
      tableElem.setParent(this);
      tableElem.setID(getID());
      chartElem.setParent(this);
      chartElem.setID(getID());

      // Starts on the table info because type defaults to 1.
      einfo = tableElem.einfo;
   }

   /**
    * Set the display type of this element.
    */
   public void setDisplayType(int type) {
      // The binding is read from the child chosen by type, so it is captured before type changes
      // and then applied to the newly active child.
      BindingAttr battr = getBindingAttr();
      String id = getID();

      this.type = type;
      // Any type other than 1 selects the chart info.
      einfo = type == 1 ? tableElem.einfo : chartElem.einfo;
      setBindingAttr(battr);
      // Re-applied after einfo is swapped so the cube keeps the same ID under the new display
      // type.
      setID(id);
   }

   /**
    * Get the display type of this element.
    */
   public int getDisplayType() {
      return type;
   }

   /**
    * Set the element constant info.
    */
   public void setElementInfo(ElementInfo info) {
      if(info instanceof CubeElementInfo) {
	 CubeElementInfo cube = (CubeElementInfo) info;
         // The display type is applied first, so einfo points at the right child before the nested
         // infos are loaded.
         setDisplayType(cube.getDisplayType());

	 // A null nested info leaves that child unchanged.
	 if(cube.getTableInfo() != null) {
	    tableElem.setElementInfo(cube.getTableInfo());
	 }

         if(cube.getChartInfo() != null) {
	    chartElem.setElementInfo(cube.getChartInfo());
         }
      }
      else if(info instanceof TableElementInfo) {
	 tableElem.setElementInfo(info);
      }
      else if(info instanceof ChartElementInfo) {
	 chartElem.setElementInfo(info);
      }
   }

   /**
    * Get the element constant info.
    */
   public ElementInfo getElementInfo() {
      // A new snapshot is built on each call from both children plus the display type.
      return new CubeElementInfo(tableElem.getElementInfo(),
         chartElem.getElementInfo(), getDisplayType());
   }

   /**
    * Get current report element definition.
    */
   public ReportElement getCurrentElement() {
      if(type == 2) {
	 return chartElem;
      }

      return tableElem;
   }

   /**
    * Get the table element this cube uses.
    */
   public TableElement getTableElement() {
      return tableElem;
   }

   /**
    * Check if this cube uses table to display data.
    */
   public boolean isTable() {
      return type == 1;
   }

   /**
    * Get the chart element this cube uses.
    */
   public ChartElement getChartElement() {
      return chartElem;
   }

   /**
    * Check if this cube uses chart to display data.
    */
   public boolean isChart() {
      return type == 2;
   }

   /**
    * Set the table element this cube uses.
    */
   public void setTableElement(TableElement element) {
      // Only a TableElementDef is accepted; any other TableElement fails this cast.
      tableElem = (TableElementDef) element;
      tableElem.setParent(this);
      tableElem.setID(getID());

      // einfo follows the new element only while the table is displayed.
      if(type == 1) {
	 einfo = ((BaseElement) element).getElementInfo();
      }
   }

   /**
    * Set the chart element this cube uses.
    */
   public void setChartElement(ChartElement element) {
      // Only a ChartElementDef is accepted; any other ChartElement fails this cast.
      chartElem = (ChartElementDef) element;
      chartElem.setParent(this);
      chartElem.setID(getID());

      if(type == 2) {
	 einfo = ((BaseElement) element).getElementInfo();
      }
   }

   /**
    * Reset filter info. This should be called after binding info is changed,
    * this ensures the filter info will not out of bounds.
    */
   public void resetFilter() {
      // Any type other than 1 delegates to the chart, as in the getters below.
      if(type == 1) {
	 tableElem.resetFilter();
      }
      else {
	 chartElem.resetFilter();
      }
   }

   /**
    * Set the base data table to this element.
    * @param table base data table.
    */
   public void setTable(TableLens table) {
      if(type == 1) {
	 tableElem.setTable(table);
      }
      else {
	 chartElem.setTable(table);
      }
   }

   /**
    * Get the base data table.
    * @return base data table.
    */
   public TableLens getBaseTable() {
      return type == 1 ?
	 tableElem.getBaseTable() : chartElem.getBaseTable();
   }

   /**
    * Get the top table of the data path.
    */
   public TableLens getTopTable() {
      return getTable();
   }

   /**
    * Get the data table.
    * @return the data table root of this element.
    */
   public TableLens getTable() {
      return type == 1 ?
	 tableElem.getTable() : chartElem.getTable();
   }

   /**
    * Set binding info object.
    * @param info binding info object.
    */
   public void setBindingAttr(BindingAttr info) {
      if(type == 1) {
	 ColumnSelectionAttr old = tableElem.getBindingAttr() == null ?
	    null : tableElem.getBindingAttr().getColumnSelectionAttr();

	 tableElem.setBindingAttr(info);
      }
      else {
	 ColumnSelectionAttr old = chartElem.getBindingAttr() == null ?
	    null : chartElem.getBindingAttr().getColumnSelectionAttr();

	 chartElem.setBindingAttr(info);
      }
   }

   /**
    * Get binding info object.
    * @return binding info object.
    */
   public BindingAttr getBindingAttr() {
      return type == 1 ?
	 tableElem.getBindingAttr() : chartElem.getBindingAttr();
   }

   /**
    * Get data view info object.
    * @return data view info object.
    */
   public DataViewAttr getDataViewAttr() {
      // Cubes keep no data view, so this is always null.
      return null;
   }

   /**
    * Set data view info object.
    * @param info data view info.
    */
   public void setDataViewAttr(DataViewAttr info) {
   }
   
   /**
    * Set the flag to indicate if this cube element should allow
    * user drag-n-drop to change the selection of values. Ignored.
    */
   public void setAdhocEnabled(boolean flag) {
   }
   
   /**
    * Check if this cube element should allow user drag-n-drop
    * to change the selection of values. Always true.
    */
   public boolean isAdhocEnabled() {
      return true;
   }

   /**
    * Get the preferred size of the element.
    */
   public Size getPreferredSize() {
      return type == 1 ?
	 tableElem.getPreferredSize() : chartElem.getPreferredSize();
   }

   /**
    * Check if the element can be break on multiple pages.
    */
   public boolean isBreakable() {
      return type == 1 ?
	 tableElem.isBreakable() : chartElem.isBreakable();
   }

   /**
    * Check if table source infomation is in the definition. If not,
    * must retrieve the table info from associated table element.
    */
   public boolean isSourceBlank() {
      return type == 1 ?
	 tableElem.isSourceBlank() : chartElem.isSourceBlank();
   }

   /**
    * Get table source information in the definiton.
    */
   public SourceAttr getSourceAttr() {
      return type == 1 ?
	 tableElem.getSourceAttr() : chartElem.getSourceAttr();
   }

   /**
    * Get the table summary processing information in the definition.
    */
   public SummaryAttr getSummaryAttr() {
      return type == 1 ?
	 tableElem.getSummaryAttr() : chartElem.getSummaryAttr();
   }

   // reset all the painting status.
   public void resetPrint() {
      // Both children are reset, not only the active one, so a later display type switch does not
      // start mid-print.
      super.resetPrint();
      tableElem.resetPrint();
      chartElem.resetPrint();
   }

   // rewind to the state specified by paintable.
   public void rewind(Paintable paintable) {
      if(type == 1) {
	 tableElem.rewind(paintable);
      }
      else {
	 chartElem.rewind(paintable);
      }
   }

   /**
    * Set the report sheet this element is contained in.
    */
   public void setReport(ReportSheet report) {
      super.setReport(report);
      // Both children get the report so the inactive one is ready if the display type changes.
      tableElem.setReport(report);
      chartElem.setReport(report);
   }

   /**
    * Set whether this element is contained in a section.
    */
   public void setInSection(boolean flag) {
      super.setInSection(flag);
      tableElem.setInSection(flag);
      chartElem.setInSection(flag);
   }

   /**
    * Print the element with the style information.
    */
   public boolean print(StylePage gs, ReportSheet report) {
      // The base print runs before the visibility check, even for a hidden element.
      super.print(gs, report);

      if(!checkVisible()) {
	 return false;
      }

      return type == 1 ?
	 tableElem.print(gs, report) : chartElem.print(gs, report);
   }

   /**
    * Get the element type.
    */
   public String getType() {
      return "Cube";
   }

   /**
    * Get a string representation of this element.
    */
   public String toString() {
      // For an ID "Cube1" this gives "Cube1 [Cube]" with the label translated by the catalog.
      return getID() + " [" + Catalog.getCatalog().getString(getType()) + "]";
   }

   /**
    * Clone this element.
    * @return cloned element.
    */
   public Object clone() {
      // The shallow clone still shares the children; the setters replace them with copies whose
      // parent and ID are the new cube's.
      CubeElementDef obj = (CubeElementDef) super.clone();

      obj.setTableElement((TableElementDef) tableElem.clone());
      obj.setChartElement((ChartElementDef) chartElem.clone());
      return obj;
   }

   private ChartElementDef chartElem;  // chart element definition
   private TableElementDef tableElem;  // table element definition
   private int type = 1;               // display type, 1 for table, 2 for chart
}
