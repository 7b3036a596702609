/*
 * Writes one region of a table layout as XML: a grid of TableLayoutCellInfo objects with span,
 * data path, binding and displayed value for each cell, and rebuilds that grid from XML in
 * parseXML. writeXML reads cells from the calc table lens when there is one, else from the table
 * lens. It reads spans from the lens for a whole-table region, or from the FreehandLayout region
 * otherwise. Bindings come from formulas, header text or cell text for the __FIXED__ region, and
 * from the layout region for other regions. Column bindings are checked against the binding's
 * column selection and shown as localized labels in brackets. tableRowCount is the table row where
 * the region starts, and getBaseRow maps later rows back to the region's template rows.
 */
package fendato.report.internal.info;

import fendato.report.FreehandLayout;
import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.TableDataDescriptor;
import fendato.report.TableDataPath;
import fendato.report.TableLens;
import fendato.report.internal.Cacheable;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.Util;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.table.FreehandTableLens;
import fendato.report.internal.table.TableTool;
import fendato.report.lens.CalcTableLens;
import fendato.uql.ColumnSelection;
import fendato.uql.erm.DataRef;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class contains TableLayout region information.
 *
 *
 */
public class TableLayoutRegionInfo implements Serializable, Cacheable, XMLSerializable {
   /**
    * Constructor.
    */
   public TableLayoutRegionInfo() {
      super();
   }

   /**
    * Constructor.
    */
   public TableLayoutRegionInfo(String name, FreehandLayout.Region region,
                                TableDataPath datapath,
                                FreehandLayout layout, TableElementDef table,
                                int tableRowCount) {
      this.name = name;
      this.region = region;
      this.datapath = datapath;
      this.layout = layout;
      this.table = table;
      this.tableRowCount = tableRowCount;
      // The table's lens and descriptor are cached here for getBaseRow; writeXML reads cell values
      // through its own local lens.
      tlens = table.getTable();
      descriptor = tlens.getDescriptor();
   }

   /**
    * Fills the cellInfos grid, creating it from the row and col indexes in the XML when it does
    * not exist yet. rows is -1 for a whole-table region.
    */
   public void parseXML(Element root) throws Exception {
      // Accepts the tableLayoutRegionInfo element itself, as TableLayoutInfo passes it, or an
      // enclosing element holding it as a child.
      Element node = "tableLayoutRegionInfo".equals(root.getTagName()) ? root :
         Tool.getChildNodeByTagName(root, "tableLayoutRegionInfo");
      name = Tool.getAttribute(node, "name");
      // The stored row count is -1 for a whole-table region, as written by writeXML.
      regionRowCount = Integer.parseInt(Tool.getAttribute(node, "rows"));

      NodeList cellInfos = Tool.getChildNodesByTagName(node, "tableLayoutCellInfo");
      int row = 0;
      int col = 0;

      if(this.cellInfos == null) {
         int rows = 0;
         int cols = 0;

         for(int i = 0; i < cellInfos.getLength(); i++) {
            Element cellInfo = (Element) cellInfos.item(i);
            // The grid is sized by the largest row and column indexes plus one, so cells at (0,0)
            // and (2,1) give a 3 by 2 grid with null entries left unfilled.
            rows = Math.max(rows, Integer.parseInt(Tool.getAttribute(cellInfo, "row")) + 1);
            cols = Math.max(cols, Integer.parseInt(Tool.getAttribute(cellInfo, "col")) + 1);
         }

         this.cellInfos = new TableLayoutCellInfo[rows][cols];
      }

      // A grid that already exists is reused as it is, so it must be large enough for every row
      // and column index in the XML.
      for(int i = 0; i < cellInfos.getLength(); i++) {
         Element cellInfo = (Element) cellInfos.item(i);
         row = Integer.parseInt(Tool.getAttribute(cellInfo, "row"));
         col = Integer.parseInt(Tool.getAttribute(cellInfo, "col"));
         this.cellInfos[row][col] = new TableLayoutCellInfo();
         this.cellInfos[row][col].parseXML(cellInfo);
      }
   }

   /**
    * Write table layout region information to <tt>PrintWriter</tt>.
    * @param writer the specified print writer.
    */
   public void writeXML(PrintWriter writer) {
      TableLens tlens;
      CalcTableLens calcTable = TableTool.getCalcTableLens(table);
      tlens = (calcTable == null) ? table.getTable() : calcTable;

      TableDataDescriptor descriptor = tlens.getDescriptor();
      // With no region, the whole lens is written and rows is -1. Otherwise only the rows whose
      // path string matches this region's name are counted.
      regionRowCount = (region == null) ? -1 : getRealRowCount();
      int rowCount = (region == null) ? tlens.getRowCount() : regionRowCount;
      int colCount = tlens.getColCount();
      Collection spanned = new HashSet();

      writer.print("<tableLayoutRegionInfo name=\"" + name +
                   "\" rows=\"" + regionRowCount + "\">");

      cellInfos = new TableLayoutCellInfo[rowCount][colCount];
      int offsetRow = 0;
      boolean crosstab = table.getSummaryAttr() instanceof CrosstabAttr;

      // offsetRow is the first lens row read for region row 0. With a nested freehand lens, it is
      // the index of the first row whose path equals datapath. Without one, it is the region's
      // starting row, so a region starting at row 3 reads row 3 for its row 0.
      if(datapath != null) {
         FreehandTableLens table2 = (FreehandTableLens) Util.getNestedTable(
            tlens, FreehandTableLens.class);

         if(table2 != null) {
            table2.getTable();
            int row = 0;

            while(table2.moreRows(row) && !datapath.equals(
               descriptor.getRowDataPath(row)))
            {
               offsetRow++;
               row++;
            }
         } else {
            offsetRow = tableRowCount;
         }
      }

      for(int row = 0; row < rowCount; row++) {
         for(int col = 0; col < colCount; col++) {
            // Cells already covered by an earlier span are skipped, so their grid entries stay
            // null and no XML is written for them.
            if(spanned.contains(new Dimension(row, col))) {
               continue;
            }

            // The data path is taken at the region's starting row plus row, while the value is
            // read at offsetRow plus row and is null past the end of the lens.
            TableDataPath dpath2 = descriptor.getCellDataPath(row+tableRowCount, col);
            FreehandLayout.CellBinding cbind = null;
            Object obj = (tlens.moreRows(row+offsetRow)) ?
               tlens.getObject(row+offsetRow, col) : null;
            Dimension span = null;

            // A failure to read a span from the region is treated as no span.
            if(region == null) {
               span = tlens.getSpan(row, col);
            }
            else {
               try {
                  span = region.getSpan(getBaseRow(row), col);
               }
               catch(Exception ex) {
                  span = null;
               }
            }

            // A span with zero or negative width or height counts as no span.
            if(span != null && (span.width <= 0 || span.height <= 0)) {
               span = null;
            }

            if(span != null) {
               // Every cell in the span, the anchor included, is marked. A 2 by 2 span at (0,0)
               // marks (0,0), (0,1), (1,0) and (1,1), so the later three are skipped.
               for(int i = row; i < row + span.height; i++) {
                  for(int j = col; j < col + span.width; j++) {
                     spanned.add(new Dimension(i, j));
                  }
               }
            }

            // binding types: 1 text, 2 column, 3 formula
            if("__FIXED__".equals(name)) {
               // With a calc table, a cell formula takes precedence over the cell text.
               if(calcTable != null) {
                  String formula = calcTable.getFormula(row, col);

                  if(formula != null) {
                     cbind = new FreehandLayout.CellBinding(FreehandLayout.BIND_FORMULA, formula);
                  }
                  else if(obj != null) {
                     cbind = new FreehandLayout.CellBinding(FreehandLayout.BIND_TEXT, obj.toString());
                  }
               }
               else if(table.getBindingAttr() != null) {
                  String sname = (obj != null) ? obj.toString() : "";
                  sname = (tlens.getObject(0, col) != null) ?
                     tlens.getObject(0, col).toString() : sname;
                  cbind = new FreehandLayout.CellBinding(FreehandLayout.BIND_COLUMN, sname);
               }
               else if(obj != null) {
                  cbind = new FreehandLayout.CellBinding(FreehandLayout.BIND_TEXT, obj.toString());
               }
            }
            // layout type 2 is the crosstab region
            else if(!("__CROSSTAB__".equals(name) && layout != null &&
               layout.getType() == FreehandLayout.LAYOUT_HEADER)
            ) {
               // Header layouts index the region by row directly, and other layouts by the base
               // row. A lookup failure leaves the cell unbound.
               if(region != null) {
                  int row2 = (layout.getType() == FreehandLayout.LAYOUT_HEADER) ? row : getBaseRow(row);

                  try {
                     cbind = region.getCellBinding(row2, col);
                  }
                  catch(Exception ex) {
                     cbind = null;
                  }
               }
            }

            // The shown value is rewritten only when both a binding and a cell value exist.
            if(cbind != null && obj != null) {
               int type = cbind.getType();

               if(type == 2) {
                  String value = cbind.getValue();

                  // Column bindings are checked only in a region that is not embedded data and
                  // whose layout is not a header layout; a column that fails the check loses both
                  // its binding and its value.
                  if(region != null && !isEmbededData() && layout != null
                     && layout.getType() != FreehandLayout.LAYOUT_HEADER)
                  {
                     if(isValidColumn(value)) {
                        if(table != null && table.getReport() != null) {
                           Locale locale = table.getReport().getLocale();
                           locale = (locale == null) ?
                              Locale.getDefault() : locale;
                           Catalog catalog =
                              Catalog.getResCatalog(
                                 ReportEnv.getProperty("sree.bundle", "SreeBundle"),
                                 locale);
                           String textID = table.getTextID(value);
                           textID = (textID == null || textID.equals("")) ? value: textID;

                           // A text ID with a dot after its first character is localized in two
                           // parts, so "Orders.Total" becomes the catalog strings for "Orders" and
                           // "Total" joined by a dot. An empty label falls back to the column
                           // name.
                           int index = textID.lastIndexOf(".");

                           StringBuffer sb = new StringBuffer();
                           if(index > 0) {
                              sb.append(catalog.getString(
                                    textID.substring(0, index)))
                                 .append('.')
                                 .append(catalog.getString(
                                    textID.substring(index + 1)));
                           } else {
                              sb.append(catalog.getString(textID));
                           }

                           String label = sb.toString();
                           value = (label == null || label.equals("")) ? value : label;
                        }

                        obj = "[" + value + "]";
                     }
                     else {
                        obj = null;
                        cbind = null;
                     }
                  }
               }
               else if(type == 3) {
                  // A formula cell shows its formula after "=", and a text cell shows the binding
                  // text in place of the cell value.
                  obj = "=" + cbind.getValue();
               }
               else if(type == 1) {
                  obj = cbind.getValue();
               }
            }

            TableLayoutCellInfo cellInfo = new TableLayoutCellInfo(
               row, col, dpath2, span, cbind, obj);
            cellInfos[row][col] = cellInfo;
            cellInfo.writeXML(writer);
         }
      }

      writer.println("</tableLayoutRegionInfo>");
   }

   /**
    * Clone this object.
    *
    * @return the cloned object of this object.
    */
   public Object clone() {
      try {
         // The cell grid is cloned cell by cell, and the other fields are shared by the shallow
         // Object.clone. On failure this object is returned.
         TableLayoutRegionInfo info = (TableLayoutRegionInfo) super.clone();

         if(cellInfos != null) {
            info.cellInfos = cloneCellInfos();
         }

         return info;
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         return this;
      }
   }

   /**
    * Clone cell infos.
    */
   private TableLayoutCellInfo[][] cloneCellInfos() {
      int row = cellInfos.length;
      // The copy takes its column count from the first row, so the grid is treated as rectangular.
      int col = (row == 0) ? 0 : cellInfos[0].length;
      TableLayoutCellInfo[][] infos = new TableLayoutCellInfo[row][col];

      for(int i = 0; i < row; i++) {
         for(int j = 0; j < col; j++) {
            // cells covered by a span have no info
            infos[i][j] = (cellInfos[i][j] == null) ? null :
               (TableLayoutCellInfo) cellInfos[i][j].clone();
         }
      }

      return infos;
   }

   /**
    * Check if it's embeded data.
    */
   private boolean isEmbededData() {
      BindingAttr battr = table.getBindingAttr();

      if(battr == null) {
         return false;
      }

      // True only when the table has a binding whose source type is 6.
      return battr.getSourceAttr().getType() == 6;
   }

   /**
    * Check if the specified column is valid.
    */
   private boolean isValidColumn(String column) {
      BindingAttr battr = table.getBindingAttr();

      // A table with no binding has no valid columns.
      if(battr == null) {
         return false;
      }

      ColumnSelection selection = battr.getColumnSelectionAttr().getColumnSelection();

      // A table in a section with an empty column selection accepts any column when its source
      // type is 2.
      if(table.isInSection() && selection.getAttributeCount() == 0) {
         if(battr.getSourceAttr().getType() == 2) {
            return true;
         }
      }

      for(int i = 0; i < selection.getAttributeCount(); i++) {
         DataRef dref = selection.getAttribute(i);
         // A purely numeric last segment is dropped, e.g. "Sales.2" becomes "Sales". cname2 drops
         // the qualifier, so "Orders.Total" gives "Total".
         int index = column.lastIndexOf(".");

         if (index != -1) {
            String number = column.substring(index + 1);
            boolean isNumber = true;
            for (int j = 0; j < number.length(); j++) {
               if (!Character.isDigit(number.charAt(j))) {
                  isNumber = false;
                  break;
               }
            }
            if (isNumber) {
               column = column.substring(0, index);
            }
         }

         index = column.lastIndexOf(".");
         String cname2 = (index != -1) ? column.substring(index + 1) : column;

         // A column is valid when a selected reference's string or attribute equals either the
         // trimmed column or its last segment; with no selected references the result is false.
         if(dref.toString().equals(column)
            || dref.toString().equals(cname2)
            || dref.getAttribute().equals(column)
            || dref.getAttribute().equals(cname2))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Get real row count of the region.
    * @return real row count of the region.
    */
   private int getRealRowCount() {
      int rowCount = 0;
      TableLens tlens = table.getTable();
      TableDataDescriptor descriptor = tlens.getDescriptor();

      // Counts rows from the region's start to the end of the table whose path string equals the
      // region name. Rows A, B, A after the start give 2 for region A.
      for(int i = tableRowCount; i < tlens.getRowCount(); i++) {
         TableDataPath dpath = descriptor.getRowDataPath(i);
         String dpath2 = TablePaintable.toString(dpath);

         if(name.equals(dpath2)) {
            rowCount++;
         }
      }

      return rowCount;
   }

   /**
    * Get base row of the specified row.
    */
   private int getBaseRow(int row) {
      if(region == null) {
         return row;
      }

      int rowCount = region.getRowCount();
      TableDataPath dpath = descriptor.getRowDataPath(tableRowCount + row);
      TableDataPath dpath2 = null;

      for(int i = 0; i < rowCount; i++) {
         dpath2 = descriptor.getRowDataPath(tableRowCount + i);

         if(dpath.equals(dpath2)) {
            return i;
         }
      }

      return row;
   }

   /**
    * The name also selects how bindings are built; __FIXED__ and __CROSSTAB__ are the whole-table
    * markers.
    */
   private String name = "__FIXED__";
   private int regionRowCount = -1;
   private FreehandLayout.Region region = null;
   private TableDataPath datapath = null;
   private FreehandLayout layout = null;
   private TableElementDef table = null;
   private int tableRowCount = 0; // starting row number for this region
   /**
    * Filled by writeXML or parseXML; entries for cells covered by a span stay null.
    */
   private TableLayoutCellInfo[][] cellInfos = null;
   private TableLens tlens = null;
   private TableDataDescriptor descriptor = null;
}
