package fendato.report.io.helper.filter;

import fendato.report.internal.binding.SectionOptionInfo;
import fendato.report.io.helper.ReportHelper;

import org.w3c.dom.Element;

/**
 * SectionOptionInfoHelper, helper class to read a SectionOptionInfo object.
 */
public class SectionOptionInfoHelper extends ReportHelper {
   /**
    * Only stores the report version and type on the helper.
    */
   public SectionOptionInfoHelper(String version, int type) {
      reportVersion = version;
      reportType = type;
   }

   /**
    * Parse the basic elements of a SectionOptionInfo.
    *
    * @param root root XML element containing information about the SectionOptionInfo.
    * @param obj not used, a new object is always created.
    *
    * @return parsed object.
    */
   @Override
   public Object read(Element root, Object obj) throws Exception {
      // The root element's content is not read; a default SectionOptionInfo is returned.
      return new SectionOptionInfo();
   }
}
