package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.FilterContext;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * SummaryInfo defines the internal structure for storing the summary
 * information.
 */
public interface SummaryInfo extends Cloneable, Serializable {
   /**
    * Set the summary option info.
    */
   public void setOptionInfo(SummaryOptionInfo oinfo);

   /**
    * Get the summary option info.
    */
   public SummaryOptionInfo getOptionInfo();

   /**
    * Create a summary filter using this data filter descriptor.
    */
   public TableLens createFilter(TableLens dtable, ReportSheet variableTable);

   /**
    * The function is responsible to construct the column info of the
    * filter attribute.
    */
   public ColumnInfo getColumnInfo(FilterContext ctx, ColumnInfo colInfo);

   /**
    * Get the variables referenced by this summary attribute.
    */
   public Object[] getVariables();

   /**
    * Clone the object.
    */
   public Object clone();

   /**
    * Write the object to XML stream.
    */
   public void writeXML(PrintWriter writer);

   /**
    * Get the summary type, i.e. simple table or crosstab.
    */
   public String getType();

   /**
    * Check if the info is the blank.
    */
   public boolean isBlank();
}
