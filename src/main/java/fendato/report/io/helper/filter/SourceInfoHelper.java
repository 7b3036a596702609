package fendato.report.io.helper.filter;

import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SourceInfo;
import fendato.report.io.helper.ReportHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

/**
 * SourceInfoHelper, helper class to read a SourceInfo object.
 */
public class SourceInfoHelper extends ReportHelper {
   /**
    * Parse the basic elements of a SourceInfo.
    *
    * @param root root XML element containing information about the SourceInfo.
    * @param obj not used, a new object is always created.
    *
    * @return parsed object.
    */
   @Override
   public Object read(Element root, Object obj) throws Exception {
      // Reads only the source and prefix attributes; each is left unset when absent.
      SourceInfo info = new SourceInfo();
      String str = null;

      // read standard attributes
      if ((str = Tool.getAttribute(root, "source")) != null) {
         info.setSource(str);
      }

      if ((str = Tool.getAttribute(root, "prefix")) != null) {
         info.setPrefix(str);
      }

      return info;
   }

   /**
    * A new helper is returned on every call. SourceAttr.MODEL gets the model variant, which also
    * reads a data selection, and every other type gets this base reader.
    */
   public static SourceInfoHelper getSourceInfoHelper(int type) {
      if(type == SourceAttr.MODEL) {
         return new ModelSourceInfoHelper();
      }
      else {
         return new SourceInfoHelper();
      }
   }
}
