package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.FilterContext;
import fendato.uql.VariableTable;

import java.io.PrintWriter;

/**
 * The summary step of a binding that holds its groups, summaries and
 * options in a summary info (table, crosstab, chart or section summary).
 * The step does what its summary info does; it is written as a
 * "summaryattr" filter of the info's type around the info's summary.
 */
public abstract class AbstractSummaryAttr implements FilterAttr {
   /**
    * The names of the formulas that summarize a column of numbers.
    */
   public static final String[] NUMBER_FORMULAS = {
      "Sum", "Average", "Max", "Min", "Count", "DistinctCount", "Median",
      "Mode", "Product", "StandardDeviation", "Variance",
      "PopulationStandardDeviation", "PopulationVariance"};

   /**
    * Create the summary step of a summary info type: a chart summary, a
    * section summary, or else a table summary.
    */
   public static AbstractSummaryAttr createAbstractSummaryAttr(String type) {
      if(ChartSummaryInfo.type.equals(type)) {
         return new ChartSummaryAttr();
      }
      else if(SectionSummaryInfo.type.equals(type)) {
         return new SectionSummaryAttr();
      }

      return new TableSummaryAttr();
   }

   /**
    * Get the summary info.
    */
   public SummaryInfo getSummaryInfo() {
      return info;
   }

   /**
    * Set the summary info.
    */
   public void setSummaryInfo(SummaryInfo info) {
      this.info = info;
   }

   /**
    * Check if the summary has nothing to do.
    */
   public boolean isBlank() {
      return info == null || info.isBlank();
   }

   @Override
   public TableLens createFilter(TableLens table, ReportSheet sheet) {
      return isBlank() ? table : info.createFilter(table, sheet);
   }

   @Override
   public ColumnInfo getColumnInfo(FilterContext ctx, ColumnInfo column) {
      return info == null ? column : info.getColumnInfo(ctx, column);
   }

   @Override
   public Object[] getVariables() {
      return info == null ? new Object[0] : info.getVariables();
   }

   @Override
   public void replaceVariables(VariableTable vars) {
      if(info instanceof DefaultSummaryInfo) {
         ((DefaultSummaryInfo) info).replaceVariables(vars);
      }
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<filter class=\"summaryattr\" type=\"" +
         (info == null ? NormalSummaryInfo.type : info.getType()) + "\">");

      if(info != null) {
         info.writeXML(writer);
      }

      writer.println("</filter>");
   }

   @Override
   public abstract Object clone();

   protected SummaryInfo info;
}
