package fendato.report.io.helper.filter;

import fendato.report.internal.binding.TableOptionInfo;
import fendato.report.io.helper.ReportHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

/**
 * TableOptionInfoHelper, helper class to read a TableOptionInfo object.
 */
public class TableOptionInfoHelper extends ReportHelper {
   public TableOptionInfoHelper(String version, int type) {
      reportVersion = version;
      reportType = type;
   }

   /**
    * Parse the basic elements of a TableOptionInfo.
    *
    * @param root root XML element containing information about the TableOptionInfo.
    * @param obj not used, a new object is always created.
    *
    * @return parsed object.
    */
   @Override
   public Object read(Element root, Object obj) throws Exception {
      // Each flag is changed only when its attribute is present. A present value other than "true"
      // (in any case) sets the flag to false, so "yes" or "1" mean false.
      TableOptionInfo info = new TableOptionInfo();
      String str = null;

      // read standard attributes
      if ((str = Tool.getAttribute(root, "showHeader")) != null) {
         info.setShowHeader(str.equalsIgnoreCase("true"));
      }

      if ((str = Tool.getAttribute(root, "showGroupCols")) != null) {
         info.setShowGroupCols(str.equalsIgnoreCase("true"));
      }

      if ((str = Tool.getAttribute(root, "inplace")) != null) {
         info.setInPlaceHeader(str.equalsIgnoreCase("true"));
      }

      if ((str = Tool.getAttribute(root, "summaryOnly")) != null) {
         info.setSummaryOnly(str.equalsIgnoreCase("true"));
      }

      // The attribute names inplace and sortonly are lower case, unlike the others, and must match
      // the file as written.
      if ((str = Tool.getAttribute(root, "sortonly")) != null) {
         info.setSortOnly(str.equalsIgnoreCase("true"));
      }

      if ((str = Tool.getAttribute(root, "breakAfter")) != null) {
         info.setBreakAfter(str.equalsIgnoreCase("true"));
      }

      if ((str = Tool.getAttribute(root, "grandTotal")) != null) {
         info.setGrandTotal(str.equalsIgnoreCase("true"));
      }

      // The two labels are always assigned, so a missing attribute sets them to null rather than
      // keeping a default.
      str = Tool.getAttribute(root, "grandLabel");
      info.setGrandLabel(str);

      str = Tool.getAttribute(root, "summaryLabel");
      info.setSummaryLabel(str);

      return info;
   }
}
