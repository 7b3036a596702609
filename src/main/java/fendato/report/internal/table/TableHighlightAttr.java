package fendato.report.internal.table;

import fendato.report.TableDataDescriptor;
import fendato.report.TableDataPath;
import fendato.report.TableLens;
import fendato.report.filter.HighlightFilter;
import fendato.report.filter.HighlightGroup;
import fendato.util.Tool;

import java.io.PrintWriter;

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
