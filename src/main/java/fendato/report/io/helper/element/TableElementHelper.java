/*
 * Builds a TableElementDef from a table XML element. read first applies the element, generic,
 * table and layout attributes and resolves a TableStyle. It then walks the child elements in
 * document order, picking up table data, style flags, click ranges, text IDs, data and view
 * attributes and the first binding, while setting flags for grouped or filtered content. Those
 * flags drive a fix-up of the binding's column selection, either from crosstab headers and
 * aggregates or from the table's header row. Click ranges, a query property with no source, the
 * filter reset and width attributes are handled last, once the table and binding are final.
 */
package fendato.report.io.helper.element;

import fendato.report.ColumnMatching;
import fendato.report.FreehandLayout;
import fendato.report.LibManager;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.Util;
import fendato.report.internal.binding.BaseField;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SummaryAttr;
import fendato.report.internal.dataview.DataViewAttr;
import fendato.report.internal.table.TableDataAttr;
import fendato.report.io.Builder;
import fendato.report.io.helper.ElementHelper;
import fendato.report.lens.CalcTableLens;
import fendato.report.lens.DefaultTableLens;
import fendato.report.style.TableStyle;
import fendato.util.Tool;

import java.awt.Insets;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Table element helper: responsible for reading the 
 * metadata contained in a TableElement.
 *
 */
public class TableElementHelper extends ElementHelper {
    /**
     * Reads the given xml node to the given report,
     * The source should be of type ReportSheet.
     */
    public Object read(Element node, Object source) throws Exception {
      Element childNode;
      TableStyle style = null;
      ReportSheet report = (ReportSheet) source;
      // Placeholder lens used when createElement gives nothing. The local table stays this lens
      // unless a Table or GroupedTable child replaces it, and the header-restore and click-range
      // steps below read this local variable, not the def's table.
      TableLens table = new CalcTableLens(5, 5);
      TableElementDef def = (TableElementDef) createElement(report);
      if(def == null)
         def = new TableElementDef(report, table);
      
      boolean isUseFilter = false;
         // Set all of the attributes for the element.
      setElementAttributes(def, node, report);      
      // readProperties must run before the child loop, because the dataselection branch and the
      // blank-source step both read the query property it may set.
      readProperties(def, node);
      readTableProperties(def, node);
      readTableDefProperties(def, node);
      String value;
      
      // Names starting with the built-in style package are loaded by reflection, and any error is
      // only logged; any other name goes through getStyle. When style stays null, Style child
      // elements are skipped.
      if((value = Tool.getAttribute(node, "Style")) != null) {
         if(value.indexOf("fendato.report.style") == 0) {
            try {
               Class clz = Class.forName(value);
               style = (TableStyle) clz.newInstance();
               def.setStyle(style);
            }
            catch(Throwable e) {
               ReportLog.print(e, ReportLog.ERROR);
            }
         }
         else {
            def.setStyle(style = getStyle(value));
         }
      }
      
      Element cnode = Tool.getChildNodeByTagName(node, "columnMatching");
      
      if(cnode != null) {
         ColumnMatching matching = new ColumnMatching();
         
         matching.parseXML(cnode);
         def.setColumnMatching(matching);
      }
      
      cnode = Tool.getChildNodeByTagName(node, "freehandLayout");
      
      if(cnode != null) {
         FreehandLayout layout = new FreehandLayout();
         
         layout.parseXML(cnode);
         def.setFreehandLayout(layout);
      }
      
      Vector cr = new Vector();
      NodeList childNodes = node.getChildNodes();
      boolean gtable = false;
      boolean cfound = false;
      boolean qfound = false;
   
      // Non-element nodes such as text and comments are skipped. A later Table or GroupedTable
      // child replaces an earlier one.
      for(int k=0;k<childNodes.getLength();k++) {
         if(!(childNodes.item(k) instanceof Element)) {
            continue;
         }
         
         childNode = (Element)childNodes.item(k);
         
         if(childNode.getTagName().equals("Table") ||
            childNode.getTagName().equals("GroupedTable"))
         {
            table = readTableLens(childNode);
            
            def.setTable(table);
            
            if(childNode.getTagName().equals("GroupedTable")) {
               gtable = true;
            }
         }
         else if(childNode.getTagName().equals("Style") && style != null) 
            readStyle(style, childNode);
         else if(childNode.getTagName().equals("onClickRange")) {
            String col = Tool.getAttribute(childNode, "Col");
            String row = Tool.getAttribute(childNode, "Row");
            
            // Numeric Col and Row become a Point, which setClickRanges resolves later. A
            // non-numeric or missing value makes parseInt throw, and the raw strings are then kept
            // as a ClickRangeAttr instead.
            try {
               int icol = Integer.parseInt(col);
               int irow = Integer.parseInt(row);
               cr.addElement(new Point(icol, irow));
            }
            catch(Exception ex) {
               cr.addElement(new TableElementDef.ClickRangeAttr(row, col));
            }
         }
         else if(childNode.getTagName().equals("TextID")) {
            String header = Tool.getAttribute(childNode, "Header");
            String id = Tool.getAttribute(childNode, "ID");
            
            def.setTextID(header, id);
         }
         else if(childNode.getTagName().equals("conditionFilter")) {
            cfound = true;
         }
         else if(def.getProperty("query") == null && 
            childNode.getTagName().equals("dataselection")) {
            cfound = true;
         }
         else if(childNode.getTagName().equals("filter"))  {
            cfound = true;
            String type = Tool.getAttribute(childNode, "type");
            // A filter of type crosstab also marks the table as grouped, which feeds the
            // column-selection step after the loop.
            if(type != null && type.equals("crosstab")) {
               gtable = true;
            }
         }
         else if(childNode.getTagName().equals("tableDataAttr")) {
            TableDataAttr attr = new TableDataAttr();
            attr.parseXML(childNode);
            def.setDataAttr(attr);
         }
         else if(!qfound && 
            (childNode.getTagName().equals("filters") || childNode.getTagName().equals("bindingAttr"))) {
            // Only the first filters or bindingAttr child is read, using the helper that
            // getReportHelper picks for that node, with def as the source. Reading it clears
            // cfound, so only conditions that appear after the binding still trigger the selection
            // fix-up. isUseFilter records whether the filters tag was the one used.
            BindingAttr binding = (BindingAttr)
               getReportHelper(childNode, reportVersion, reportType).read(childNode, def);
            
            def.setBindingAttr(binding);
            cfound = false;
            qfound = true;
            isUseFilter = childNode.getTagName().equals("filters");
         }
         else if(childNode.getTagName().equals("dataViewAttr")) {
            DataViewAttr dataView = new DataViewAttr();
            dataView.parseXML(childNode);
            def.setDataViewAttr(dataView);
         }
      }
      
      // if column selection is not generated into the file, generate from
      // null selection to avoid all fields being selected
      if(gtable || cfound) {
       // Runs when the table is grouped or a condition was seen. An absent or empty column
       // selection is filled from a crosstab summary in this order: row headers, column headers,
       // then each aggregate's fields. For example, two row headers, one column header and one
       // aggregate over one field give four selected fields.
       BindingAttr bind = def.getBindingAttr();

       if(bind != null) {
        ColumnSelectionAttr sel = bind.getColumnSelectionAttr();
        
        if(sel == null) {
         sel = new ColumnSelectionAttr();
         bind.setColumnSelectionAttr(sel);
        }
        
        if(!sel.getFields().hasMoreElements()) {
         SummaryAttr summary = bind.getSummaryAttr();
         
         if(summary instanceof CrosstabAttr) {
          CrosstabAttr ctab = (CrosstabAttr) summary;
          int rsize = ctab.getRowHeaderCount();
          
          for(int i = 0; i < rsize; i ++) {
           Field f = ctab.getRowHeader(i);
           sel.addField(f);
          }

          int csize = ctab.getColHeaderCount();
          
          for(int i = 0; i < csize; i ++) {
           Field f = ctab.getColHeader(i);
           sel.addField(f);
          }

          int asize = ctab.getAggregateCount();
          
          for(int i = 0; i < asize; i ++) {
           Enumeration e = ctab.getAggregate(i).getFields();
           
           while(e.hasMoreElements()) {
            Field f = (Field) e.nextElement();
            sel.addField(f);
           }
          }
         }
         // if summary is not crosstab, don't generate select, all fields
         // should be selected anyway without select field
         else {
          // A non-crosstab summary, or none at all, leaves the selection empty and defers to the
          // header-row restore below.
          isUseFilter = true;
         }
        }
       }
      }
      
      /* restore the column selection from the table header columns,
         use filter directly so calculate field is not ignored
      */
      if(isUseFilter && table != null && table.moreRows(0)) {
         BindingAttr bind = def.getBindingAttr();

         if(bind != null) {
            ColumnSelectionAttr sel = bind.getColumnSelectionAttr();
            
            for(int i = 0; i < table.getColCount(); i++) {
               Object col = table.getObject(0, i);
               
               if(col != null) {
                  BaseField f = new BaseField(col.toString());
                  // A header found later in the selection is swapped into position i, so the order
                  // follows the header row. For example, headers [B, A] with selection [A, B]: at
                  // i=0, B is found at idx 1 and swapped, giving [B, A].
                  int idx = sel.find(f);

                  if(idx < 0) {
                     sel.addField(f);
                  }
                  else if(idx > i) {
                     Field tmp = sel.getField(i);
                     sel.setField(i, sel.getField(idx));
                     sel.setField(idx, tmp);
                  }
               }
            }
         }
      }
      
      // Click ranges are resolved only now, after the table is final, since their column names
      // come from its header row.
      setClickRanges(def, cr, table);
      
      // With no data source, a query property is moved into a new binding with a NORMAL source and
      // then cleared, so only the binding holds the query. A def that already has a source and is
      // bound gets its table wrapped in a DefaultTableLens.
      if(def.isSourceBlank()) {
         String query = def.getProperty("query");

         if(query != null) {
            BindingAttr bind = new BindingAttr(def.getClass());
            
            bind.getSourceAttr().setSource(query);
            bind.getSourceAttr().setType(SourceAttr.NORMAL);
            def.setBindingAttr(bind);
            def.setProperty("query", null);
         }
      }
      else if(Util.isBound(def)) {
         TableLens table2 = new DefaultTableLens(table);
         def.setTable(table2);
      }
      
      // resetFilter runs after every binding change above, and the width attributes are read last
      // of all.
      def.resetFilter();
      readTableWidthProperties(def, node);
      
      return def;
   }
   
   /**
    * Read the extra table element properties.
    */
   private void readTableProperties(TableElementDef def, Element node) {
      // Boolean.valueOf gives true only for "true" in any letter case, so any other text sets the
      // flag to false. An absent attribute leaves the def unchanged.
      String value;
      
      if((value = Tool.getAttribute(node, "EmbedWidth")) != null) {
         def.setEmbedWidth(Boolean.valueOf(value));
      }
      
      if((value = Tool.getAttribute(node, "AdhocEnabled")) != null) {
         def.setAdhocEnabled(Boolean.valueOf(value));
      }
   }
   
   /**
    * Read the extra table element properties.
    */
   protected void readTableWidthProperties(TableElementDef def, 
      Element node) 
   {
      String value;
      
      if((value = Tool.getAttribute(node, "TableWidth")) != null) {
         def.setTableWidth(Double.valueOf(value));
      }      

      // FixedWidths is a comma list of integers in column order; for example, "100,80,120" gives
      // {100, 80, 120}. A non-integer entry throws NumberFormatException out of read.
      if((value = Tool.getAttribute(node, "FixedWidths")) != null) {
         String[] widths = Tool.split(value, ',');
         int[] ints = new int[widths.length];

         for(int i = 0; i < ints.length; i++) {
            ints[i] = Integer.parseInt(widths[i]);
         }

         def.setFixedWidths(ints);
      }
   }
   
   /**
    * Read the extra table element properties that is from table def.
    */
   protected void readTableDefProperties(TableElementDef def, Element node) {
      String value;
      
      // Numeric attributes throw NumberFormatException out of read when the text is bad. Boolean
      // ones accept "true" in any letter case and treat other text as false.
      if((value = Tool.getAttribute(node, "Layout")) != null) {
         def.setLayout(Integer.parseInt(value));
      }

      if((value = Tool.getAttribute(node, "TableAdvance")) != null) {
         def.setTableAdvance(Integer.parseInt(value));
      }

      if((value = Tool.getAttribute(node, "MaxColWidth")) != null) {
         def.setMaxColWidth(Float.parseFloat(value));
      }
      
      if((value = Tool.getAttribute(node, "KeepSpanTogether")) != null) {
         def.setKeepSpanTogether(value.equalsIgnoreCase("true"));
      }
      
      if((value = Tool.getAttribute(node, "KeepGroupTogether")) != null) {
         def.setKeepGroupTogether(value.equalsIgnoreCase("true"));
      }
      
      if((value = Tool.getAttribute(node, "OrphanControl")) != null) {
         def.setOrphanControl(value.equalsIgnoreCase("true"));
      }
      
      if((value = Tool.getAttribute(node, "FillPage")) != null) {
         def.setFillPage(value.equalsIgnoreCase("true"));
      }
      
      if((value = Tool.getAttribute(node, "MultiColumn")) != null) {
         def.setMultiColumn(Integer.parseInt(value));
      }
      
      // Padding needs four comma-separated integers in java.awt.Insets order (top, left, bottom,
      // right), so "2,4,2,4" gives top 2, left 4, bottom 2, right 4. Fewer entries throw an index
      // error, and extra entries are ignored.
      if((value = Tool.getAttribute(node, "Padding")) !=
         null) {
         String[] paddings = Tool.split(value, ',');
         def.setPadding(new Insets(
            Integer.parseInt(paddings[0]),
            Integer.parseInt(paddings[1]),
            Integer.parseInt(paddings[2]),
            Integer.parseInt(paddings[3])));
      }
   }
   
   /**
    * Sets every apply and format flag of the style from the Style child. A missing attribute
    * yields Boolean.valueOf(null), which is false, so that flag is cleared rather than left as the
    * style had it.
    */
   private void readStyle(TableStyle style, Element node) {
      style.setApplyRowBorderColor(Boolean.valueOf(
         Tool.getAttribute(node, "RowBorderC")));
      style.setApplyColBorderColor(Boolean.valueOf(
         Tool.getAttribute(node, "ColBorderC")));
      style.setApplyRowBorder(Boolean.valueOf(
         Tool.getAttribute(node, "RowBorder")));
      style.setApplyColBorder(Boolean.valueOf(
         Tool.getAttribute(node, "ColBorder")));
      style.setApplyInsets(Boolean.valueOf(
         Tool.getAttribute(node, "Insets")));
      style.setApplyAlignment(Boolean.valueOf(
         Tool.getAttribute(node, "Alignment")));
      style.setApplyFont(Boolean.valueOf(
         Tool.getAttribute(node, "Font")));
      style.setApplyLineWrap(Boolean.valueOf(
         Tool.getAttribute(node, "LineWrap")));
      style.setApplyForeground(Boolean.valueOf(
         Tool.getAttribute(node, "Foreground")));
      style.setApplyBackground(Boolean.valueOf(
         Tool.getAttribute(node, "Background")));
      style.setFormatFirstRow(Boolean.valueOf(
         Tool.getAttribute(node, "FirstRow")));
      style.setFormatFirstCol(Boolean.valueOf(
         Tool.getAttribute(node, "FirstCol")));
      style.setFormatLastRow(Boolean.valueOf(
         Tool.getAttribute(node, "LastRow")));
      style.setFormatLastCol(Boolean.valueOf(
         Tool.getAttribute(node, "LastCol")));
   }

   /**
    * Turns the collected click ranges into ClickRangeAttrs. onClickRange is set only when the
    * first entry is a Point.
    */
   private void setClickRanges(TableElementDef def, Vector cr, TableLens table) {
     int csize = cr.size();
      if(csize > 0) {
         TableElementDef.ClickRangeAttr[] attrs = new TableElementDef.ClickRangeAttr[csize];
         Point[] cols = null;
         
         // cols exists only when the first entry is a Point. If later entries are raw
         // ClickRangeAttrs, their slots in cols stay null.
         if(cr.elementAt(0) instanceof Point) {
            cols = new Point[attrs.length];
         }
         
         for(int index = 0; index < attrs.length; index++) {
            if(cr.elementAt(index) instanceof Point) {
               Point p = (Point) cr.elementAt(index);
               String inrow = null;

               if(cols != null) {
                  // The Point is copied before p.x is clamped below, so onClickRange keeps the
                  // column exactly as written.
                  cols[index] = new Point(p);
               }
               
               // Row 0 maps to the header row and Integer.MAX_VALUE to the trailer; any other row
               // number means all cells.
               switch(p.y) {
               case 0:
                  inrow = "__HEADER_ROW__";
                  break;
               case Integer.MAX_VALUE:
                  inrow = "__TRAILER_ROW__";
                  break;
               default:
                  inrow = "__ALL CELLS__";
                  break;
               }

               // The column is clamped to the last column and named by its header in row 0. With 5
               // columns, x=9 becomes 4 and the name is the text of cell (0,4), or all cells when
               // that header is null.
               p.x = Math.min(p.x, table.getColCount() - 1);
               Object h = table.getObject(0, p.x);
               String col = (h == null) ? "__ALL CELLS__" : h.toString();
               attrs[index] = new TableElementDef.ClickRangeAttr(inrow, col);
            }
            else {
               attrs[index] = (TableElementDef.ClickRangeAttr) cr.elementAt(index);
            }
         }

         def.setClickRangeAttr(attrs);

         if(cols != null) {
            def.setOnClickRange(cols);
         }
      }
    }

   /**
    * Resolves a style name in three steps. First it looks for an embedded style from Builder with
    * the exact name and returns it as is. Next it tries the library style, cloned so that
    * readStyle changes go to the clone. Last it tries a class of that name in the built-in style
    * package.
    */
   private TableStyle getStyle(String name) {
      TableStyle style = null;
      Vector embedded = Builder.getEmbeddedStyles();
      
      for(int i = 0; i < embedded.size(); i++) {
         TableStyle s = (TableStyle) embedded.elementAt(i);
         
         if(s.getName().equals(name)) {
            style = s;
            break;
         }
      }
      
      if(style == null){
         style = LibManager.getManager().getTableStyle(name);
         
         if(style != null) {
            style = (TableStyle)style.clone();
         }
      }
   
      if(style == null) {
         try {
            Class clz = Class.forName("fendato.report.style." + name);
            style = (TableStyle) clz.newInstance();
         }
         catch(Exception ex) {
            
         }
      }

      // Returns null when all three lookups fail, since reflection errors are swallowed.
      return style;
   }

}
