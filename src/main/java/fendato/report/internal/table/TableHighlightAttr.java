package fendato.report.internal.table;

import fendato.report.TableDataDescriptor;
import fendato.report.TableDataPath;
import fendato.report.TableLens;
import fendato.report.filter.HighlightFilter;
import fendato.report.filter.HighlightGroup;
import fendato.report.internal.Util;
import fendato.report.internal.binding.BaseField;
import fendato.report.internal.binding.Field;
import fendato.uql.schema.UserVariable;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The highlights of a table by data path. The filter highlights the cells
 * of a column with the highlight of the column's detail cells.
 */
public class TableHighlightAttr extends TableAttr {
   /**
    * Get the highlight of a data path, null if none.
    */
   public HighlightGroup getHighlight(TableDataPath path) {
      return (HighlightGroup) get(path);
   }

   /**
    * Set the highlight of a data path; null removes it.
    */
   public void setHighlight(TableDataPath path, HighlightGroup group) {
      put(path, group);
   }

   /**
    * Get the variables of the conditions of all the highlights, each name
    * once.
    */
   public UserVariable[] getAllVariables() {
      Vector vars = new Vector();
      Set names = new HashSet();

      for(Enumeration e = values(); e.hasMoreElements();) {
         UserVariable[] arr = ((HighlightGroup) e.nextElement()).getAllVariables();

         for(int i = 0; arr != null && i < arr.length; i++) {
            if(names.add(arr[i].getName())) {
               vars.add(arr[i]);
            }
         }
      }

      return (UserVariable[]) vars.toArray(new UserVariable[vars.size()]);
   }

   /**
    * Get the fields the highlight conditions of a row of a table can test:
    * one for each column, named by its header, of the column's type.
    */
   public static Field[] getAvailableFields(TableLens table, int row) {
      int ncol = table == null ? 0 : table.getColCount();
      Field[] fields = new Field[ncol];

      for(int c = 0; c < ncol; c++) {
         Object hdr = Util.getHeader(table, c);
         fields[c] = new BaseField(hdr == null ? "" : hdr.toString());
         fields[c].setDataType(Tool.getDataType(table.getColType(c)));
      }

      return fields;
   }

   /**
    * Get the fields the highlight conditions of a cell can test: those of
    * its row, as a cell's highlight may test the other columns of the row.
    */
   public static Field[] getAvailableFields(TableLens table, int row, int col) {
      return getAvailableFields(table, row);
   }

   /**
    * Get the fields the highlight conditions of a data path can test: those
    * of the detail rows of the table.
    */
   public static Field[] getAvailableFields(TableLens table, TableDataPath path) {
      return getAvailableFields(table, table == null ? 0 : table.getHeaderRowCount());
   }

   @Override
   public TableLens createFilter(TableLens table) {
      TableDataDescriptor desc = table.getDescriptor();

      if(isNull() || desc == null) {
         return table;
      }

      HighlightFilter filter = null;
      int row = table.getHeaderRowCount();

      for(int c = 0; table.moreRows(row) && c < table.getColCount(); c++) {
         HighlightGroup group = getHighlight(desc.getCellDataPath(row, c));

         if(group == null) {
            group = getHighlight(desc.getColDataPath(c));
         }

         if(group != null) {
            if(filter == null) {
               filter = new HighlightFilter(table);
            }

            filter.setHighlightGroup(c, group);
         }
      }

      return filter == null ? table : filter;
   }

   @Override
   protected String getTagName() {
      return "tableHighlightAttr";
   }

   @Override
   protected String getEntryTagName() {
      return "aHighlightGroup";
   }

   @Override
   protected void writeValue(PrintWriter writer, Object val) {
      ((HighlightGroup) val).writeXML(writer);
   }

   @Override
   protected Object parseValue(Element entry) throws Exception {
      Element node = Tool.getChildNodeByTagName(entry, "HighlightGroup");

      if(node == null) {
         return null;
      }

      HighlightGroup group = new HighlightGroup();
      group.parseXML(node);
      return group;
   }

   @Override
   protected Object cloneValue(Object val) {
      return ((HighlightGroup) val).clone();
   }
}
