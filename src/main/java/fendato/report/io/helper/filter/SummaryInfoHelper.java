package fendato.report.io.helper.filter;

import fendato.report.internal.binding.CrosstabSummaryInfo;
import fendato.report.io.helper.ReportHelper;

import org.w3c.dom.Element;

/**
 * SummaryInfoHelper, helper class to read a SummaryInfo object.
 */
public abstract class SummaryInfoHelper extends ReportHelper {
   /**
    * Parse the basic elements of a SummaryInfo.
    *
    * @param root root XML element containing information about the SummaryInfo.
    * @param obj the SummaryInfo to update.
    *
    * @return parsed object.
    */
   public abstract Object read(Element root, Object obj) throws Exception;

   /**
    * Get <tt>SummaryInfoHelper</tt> of the specified type.
    */
   public static SummaryInfoHelper getSummaryInfoHelper(String type,
                                                        String version,
                                                        int reportType) {
      // type must not be null. Any value other than CrosstabSummaryInfo.type falls back to the
      // default helper.
      if(type.equals(CrosstabSummaryInfo.type)) {
         return new CrosstabSummaryInfoHelper(version, reportType);
      }

      return new DefaultSummaryInfoHelper(version, reportType);
   }
}
