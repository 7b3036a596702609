/*
 * Writes a table element's layout as XML: its row heights, column widths and layout regions, and
 * reads that layout back into lists of row, column and region infos. writeXML first gets a
 * generated copy of the table element from updateTableElement or populateTableElement, so sizes
 * and data paths come from generated data. It then reads rows and columns from that element's calc
 * table lens, or from its table lens when there is none. Regions are written by
 * TableLayoutRegionInfo objects built from the element's FreehandLayout. clone deep-copies the
 * three info lists and shares every other field.
 */
package fendato.report.internal.info;

import fendato.report.CubeElement;
import fendato.report.FreehandLayout;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.TableDataDescriptor;
import fendato.report.TableDataPath;
import fendato.report.TableElement;
import fendato.report.TableLens;
import fendato.report.internal.Cacheable;
import fendato.report.internal.CubeElementDef;
import fendato.report.internal.DesignSession;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.ReportGenerator;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.table.TableTool;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class contains TableLayout information.
 *
 *
 */
public class TableLayoutInfo implements Serializable, Cacheable, XMLSerializable {
   /**
    * Constructor.
    */
   public TableLayoutInfo(TableElementDef table) {
      // The lens and descriptor are cached when the object is built; writeXML uses this cached
      // descriptor only to test for a crosstab, and reads all data paths from the generated table.
      this.table = table;
      tlens = table.getTable();
      descriptor = tlens.getDescriptor();
   }

   /**
    * Each parsed info is appended to the existing lists, so a second call adds to what the first
    * call read instead of replacing it.
    */
   public void parseXML(Element root) throws Exception {
      Element node = Tool.getChildNodeByTagName(root, "tableLayoutInfo");
      Element row = Tool.getChildNodeByTagName(node, "tableLayoutRow");
      NodeList rowInfos = Tool.getChildNodesByTagName(row, "tableLayoutRowInfo");

      for(int i = 0; i < rowInfos.getLength(); i++) {
         TableLayoutRowInfo rinfo = new TableLayoutRowInfo();
         rinfo.parseXML((Element) rowInfos.item(i));
         this.rowInfos.add(rinfo);
      }

      Element col = Tool.getChildNodeByTagName(node, "tableLayoutCol");
      NodeList colInfos = Tool.getChildNodesByTagName(col, "tableLayoutColInfo");

      for(int i = 0; i < colInfos.getLength(); i++) {
         TableLayoutColInfo cinfo = new TableLayoutColInfo();
         cinfo.parseXML((Element) colInfos.item(i));
         this.colInfos.add(cinfo);
      }


      Element region = Tool.getChildNodeByTagName(node, "tableLayoutRegion");
      NodeList regionInfos = Tool.getChildNodesByTagName(region, "tableLayoutRegionInfo");

      for(int i = 0; i < regionInfos.getLength(); i++) {
         TableLayoutRegionInfo rinfo = new TableLayoutRegionInfo();
         rinfo.parseXML((Element) regionInfos.item(i));
         this.regionInfos.add(rinfo);
      }
   }

   /**
    * Write table layout information to <tt>PrintWriter</tt>.
    * @param writer the specified print writer.
    */
   public void writeXML(PrintWriter writer) {
      // An element with no binding attribute is regenerated through its own report; a bound
      // element is populated on a cloned report instead. Both helpers fall back to the passed
      // element on failure.
      TableElementDef table = (this.table.getBindingAttr() == null) ?
         updateTableElement(this.table) : populateTableElement(this.table);

      writer.println("<tableLayoutInfo>");

      // write out row heights
      writer.println("<tableLayoutRow>");

      TableLens calcTable = TableTool.getCalcTableLens(table);

      if(calcTable == null) {
         calcTable = table.getTable();
      }

      int rowCount = calcTable.getRowCount();
      TableDataDescriptor descriptor = calcTable.getDescriptor();

      for(int i = 0; i < rowCount; i++) {
         // A row height that is zero or negative is written as 15.
         float height = (table.getRowHeight(i) > 0) ? table.getRowHeight(i) : 15;
         TableDataPath dpath = descriptor.getRowDataPath(i);

         TableLayoutRowInfo info = new TableLayoutRowInfo(height, dpath);
         info.writeXML(writer);
      }

      writer.println("</tableLayoutRow>");

      // write out col widths
      writer.println("<tableLayoutCol>");

      int colCount = calcTable.getColCount();
      int[] fixedWidths = table.getFixedWidths();

      for(int i = 0; i < colCount; i++) {
         // A fixed width is used only when the fixed-width array has an entry for this column;
         // otherwise the float column width is truncated to an int, so 72.9 is written as 72.
         int width = (fixedWidths != null && fixedWidths.length > i) ?
            fixedWidths[i] : (int) table.getColWidth(i);
         TableDataPath dpath = descriptor.getColDataPath(i);

         TableLayoutColInfo info = new TableLayoutColInfo(width, dpath);
         info.writeXML(writer);
      }

      writer.println("</tableLayoutCol>");

      // write out cell info
      writer.println("<tableLayoutRegion>");

      // The layout and the crosstab test come from the element this object was built with, not
      // from the generated copy.
      FreehandLayout layout = this.table.getFreehandLayout();
      // descriptor type 16 is the crosstab descriptor
      boolean isCrosstab = this.descriptor.getType() == 16;

      // Without a freehand layout, or for a crosstab, the whole table is written as one region
      // named by marker, starting at table row 0.
      if(layout == null || isCrosstab) {
         String name = (isCrosstab) ? "__CROSSTAB__" : "__FIXED__";
         TableLayoutRegionInfo info = new TableLayoutRegionInfo(
            name, null, null, layout, table, 0);
         info.writeXML(writer);
      }
      else {
         List regionList = new Vector();

         // Each distinct data path string becomes one region, built from the first row that has
         // it. For rows with paths A, A, B, A, regions A (start row 0) and B (start row 2) are
         // written.
         for(int i = 0; i < rowCount; i++) {
            TableDataPath dpath = descriptor.getRowDataPath(i);
            FreehandLayout.Region region = layout.getRegion(dpath);
            String name = TablePaintable.toString(dpath);

            if(!regionList.contains(name)) {
               TableLayoutRegionInfo info = new TableLayoutRegionInfo(
                  name, region, dpath, layout, table, i);
               info.writeXML(writer);
               regionList.add(name);
            }
         }
      }

      writer.println("</tableLayoutRegion>");
      writer.println("</tableLayoutInfo>");
      writer.flush();
   }

   //update design table element.
   public static TableElementDef updateTableElement(TableElementDef table) {
      try {
         String id = table.getID();
         ReportSheet report = table.getReport();
         Enumeration obj = ReportGenerator.generate(report);

         while(obj.hasMoreElements()) {
            obj.nextElement();
         }

         ReportElement elem = report.getElement(id);
         TableElementDef etable;

         //cube table
         if(elem instanceof CubeElementDef) {
            CubeElementDef cubeElement = (CubeElementDef) elem;
            etable = (TableElementDef) cubeElement.getTableElement();
         }
         else {
            etable = (TableElementDef) elem;
         }

         table = etable;

         // The generator is disposed only when it is an IndexedEnumeration. If disposal throws,
         // the result is the generated element, because table was reassigned just before.
         if(obj instanceof IndexedEnumeration) {
            IndexedEnumeration indexed = (IndexedEnumeration) obj;
            indexed.dispose();
         }
      }
      catch(Exception e) {
         // On failure, the warning is logged and the element passed in is returned, or the
         // generated one if it was already found.
         ReportLog.print(e, ReportLog.WARNING);
      }

      return table;
   }

   //populate table element on a copy of the report
   public static TableElementDef populateTableElement(TableElementDef table) {
      try {
         String id = table.getID();
         ReportSheet sheet = (ReportSheet) table.getReport().clone();
         sheet.setReportMode(ReportSheet.DESIGN_MODE);
         DesignSession session = DesignSession.getDesignSession();
         // The populated copy is in design mode, and table elements in it are localized with the
         // report catalog before generation.
         session.populateMetaData(sheet, null, true, false, true);

         ReportElement elem = sheet.getElement(id);
         boolean chart = false;

         if(elem instanceof TableElement) {
            Catalog catalog = Catalog.getCatalog(null, Catalog.REPORT);
            TableTool.localize((TableElementDef) elem, catalog);
         }

         if(elem instanceof CubeElement) {
            CubeElement cubeElement = (CubeElement) elem;
            chart = ((CubeElementDef) cubeElement).isChart();

            // A chart cube is set to display type 1 while the report is generated, and set to type
            // 2 once generation finishes.
            if(chart) {
               changeCubeDisplayType(cubeElement, 1);
            }
         }

         Enumeration obj = ReportGenerator.generate(sheet);

         while(obj.hasMoreElements()) {
            obj.nextElement();
         }

         TableElementDef etable;

         //cube table
         if(elem instanceof CubeElement) {
            CubeElement cubeElement = (CubeElement) elem;

            if(chart) {
               changeCubeDisplayType(cubeElement, 2);
            }

            etable = (TableElementDef) cubeElement.getTableElement();
         }
         else {
            etable = (TableElementDef) elem;
         }

         if(obj instanceof IndexedEnumeration) {
            IndexedEnumeration indexed = (IndexedEnumeration) obj;
            indexed.dispose();
         }

         // Returns the element from the cloned report. On any exception, the warning is logged and
         // the original element is returned.
         return etable;
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.WARNING);
         return table;
      }
   }

   /**
    * Clone this object.
    *
    * @return the cloned object of this object.
    */
   public Object clone() {
      try {
         // Object.clone copies fields shallowly, so the three lists are replaced by element-wise
         // clones while the table, lens and descriptor stay shared. On failure this object is
         // returned.
         TableLayoutInfo info = (TableLayoutInfo) super.clone();

         if(rowInfos != null) {
            info.rowInfos = cloneRowInfos();
         }

         if(colInfos != null) {
            info.colInfos = cloneColInfos();
         }

         if(regionInfos != null) {
            info.regionInfos = cloneRegionInfos();
         }

         return info;
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         return this;
      }
   }

   /**
    * Clone row infos.
    */
   private List cloneRowInfos() {
      List list = new Vector();

      for(int i = 0; i < rowInfos.size(); i++) {
         list.add(((TableLayoutRowInfo) rowInfos.get(i)).clone());
      }

      return list;
   }

   /**
    * Clone col infos.
    */
   private List cloneColInfos() {
      List list = new Vector();

      for(int i = 0; i < colInfos.size(); i++) {
         list.add(((TableLayoutColInfo) colInfos.get(i)).clone());
      }

      return list;
   }

   /**
    * Clone region infos.
    */
   private List cloneRegionInfos() {
      List list = new Vector();

      for(int i = 0; i < regionInfos.size(); i++) {
         list.add(((TableLayoutRegionInfo) regionInfos.get(i)).clone());
      }

      return list;
   }

   /**
    * Change display type of the chart.
    */
   static void changeCubeDisplayType(CubeElement chart, int type) {
      // The base table is read before the display type changes and set back as the element's table
      // afterwards, so the element keeps that lens under either display type.
      TableElementDef tableElement = (TableElementDef) chart.getTableElement();
      Object obj = tableElement.getBaseTable();
      chart.setDisplayType(type);
      tableElement.setTable((TableLens) obj);
   }

   private TableElementDef table = null;
   private TableLens tlens = null;
   private TableDataDescriptor descriptor = null;
   private List rowInfos = new Vector();
   private List colInfos = new Vector();
   private List regionInfos = new Vector();
}
