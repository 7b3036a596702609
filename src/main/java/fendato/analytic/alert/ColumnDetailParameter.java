/*
 * Resolves a parameter value by reading one cell from a target's metric data table, with the
 * column located by its DataRef. For trend-condition targets, the row is the first one whose trend
 * date falls inside the target's end period, and the cell is read from the innermost table under
 * any trend wrappers. For other targets, the cell comes from the first row after the headers. The
 * column is saved as a nested dataRef element and parsed back by creating the class named in that
 * element.
 */
package fendato.analytic.alert;

import fendato.report.TableLens;
import fendato.report.internal.Util;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * ColumnDetailParameter contains a column.
 */
public class ColumnDetailParameter extends DetailParameter {
   /**
    * Get the column.
    * @return column.
    */
   public DataRef getColumn() {
      return column;
   }

   /**
    * Set the column.
    * @param column the column.
    */
   public void setColumn(DataRef column) {
      this.column = column;
   }

   /**
    * Get the value for this parameter.
    * @param target the specified target.
    */
   public Object getValue(Target target) throws Exception {
      Object value = null;

      // A missing target, missing metric data or unset column yields null.
      if(target == null || target.getMetricData() == null ||
         getColumn() == null)
      {
         return value;
      }

      TableLens tlens = target.getMetricData();

      // trend compare: use the row inside the end period
      if(target.getConditionType() == Target.TREND_CONDITION) {
         // The trend lens supplies the header count and each row's date, while tlens is unwrapped
         // to the base table whose columns findColumn searches; the row index found on the trend
         // lens is then used on that base table.
         TrendTableLens trlens = (TrendTableLens) tlens;

         while(tlens instanceof TrendTableLens) {
            tlens = ((TrendTableLens) tlens).getBaseTable();
         }

         int row = -1;
         // Both period ends are inclusive, so a row dated exactly at the start or end of the
         // period matches.
         long preStart = target.getEndPeriod().getStartDate().getTime();
         long preEnd = target.getEndPeriod().getEndDate().getTime();

         for(int r = trlens.getHeaderRowCount(); trlens.moreRows(r); r++) {
            long date = trlens.getDate(r).getTime();

            if(date >= preStart && date <= preEnd) {
               row = r;
               // The first matching row wins; if none matches, row stays -1 and the value stays
               // null.
               break;
            }
         }

         if(row >= 0) {
            int col = Util.findColumn(tlens, getColumn());

            if(col >= 0) {
               value = tlens.getObject(row, col);
            }
         }
      }
      else {
         int col = Util.findColumn(tlens, getColumn());

         if(col >= 0) {
            // The first row after the headers is read.
            value = tlens.getObject(tlens.getHeaderRowCount(), col);
         }
      }

      return value;
   }

   protected void writeAttributes(PrintWriter writer) {
   }

   protected void writeContent(PrintWriter writer) {
      if(getColumn() != null) {
         getColumn().writeXML(writer);
      }
   }

   protected void parseAttributes(Element tag) throws Exception {
   }

   protected void parseContent(Element tag) throws Exception {
      Element elem = Tool.getChildNodeByTagName(tag, "dataRef");

      if(elem != null) {
         String className = Tool.getAttribute(elem, "class");
         // The class attribute names the concrete DataRef implementation, which is created with
         // its no-argument constructor before parseXML fills it.
         DataRef ref = (DataRef) Class.forName(className).newInstance();
         ref.parseXML(elem);
         setColumn(ref);
      }
   }

   private DataRef column = null;
}
