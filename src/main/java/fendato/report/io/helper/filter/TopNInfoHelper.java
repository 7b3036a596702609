package fendato.report.io.helper.filter;

import fendato.report.internal.binding.TopNInfo;
import fendato.report.io.helper.ReportHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

/**
 * TopNInfoHelper, helper class to read a TopNInfo object.
 */
public class TopNInfoHelper extends ReportHelper {
   /**
    * Parse the basic elements of a TopNInfo.
    *
    * @param root root XML element containing information about the TopNInfo.
    * @param obj not used, a new object is always created.
    *
    * @return parsed object.
    */
   @Override
   public Object read(Element root, Object obj) throws Exception {
      TopNInfo info = new TopNInfo();
      String str = null;

      // read standard attributes
      if ((str = Tool.getAttribute(root, "topN")) != null) {
         // A non-integer topN throws NumberFormatException, which propagates out of read.
         info.setTopN(Integer.parseInt(str));
      }

      if ((str = Tool.getAttribute(root, "topNReverse")) != null) {
         info.setTopNReverse(str.equalsIgnoreCase("true"));
      }

      // The group and summary columns are always assigned and become null when absent.
      str = Tool.getAttribute(root, "topNGroupCol");
      info.setTopNGroupCol(str);
      str = Tool.getAttribute(root, "topNSummaryCol");
      info.setTopNSummaryCol(str);

      return info;
   }
}
