package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.FilterContext;
import fendato.uql.VariableTable;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * A filter attribute is used to group the rows in a TableLens object.
 *
 */
public interface FilterAttr extends Cloneable, Serializable {
   /**
    * Create the table lens filter that sets the summary aggregates for
    * the table lens specified. It returns the filtered table lens.
    * @param table the table lens to be filtered.
    * @return the new filtered table lens.
    */
   public TableLens createFilter(TableLens table, ReportSheet helper);
   
   /**
    * Get the column info.
    * @param column the newly created column info.
    * @return the new column info.
    */
   public ColumnInfo getColumnInfo(FilterContext ctx, ColumnInfo column);

   /**
    * Get the attribute name.
    * @return the attribute name.
    */
   public String getName();
   
   /**
    * Write to xml.
    * @param writer the specified print writer.
    */
   public void writeXML(PrintWriter writer);

   /**
    * Get the variables of this binding. The returned variable array
    * is put into an array.
    */
   public Object[] getVariables();
   
   /**
    * Replace the VariableTable containing values.
    */
   public void replaceVariables(VariableTable vartable);

   /**
    * Clone this object.
    */
   public Object clone();
}
