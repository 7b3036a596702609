package fendato.report.io.helper.filter;

import fendato.report.internal.binding.ModelSourceInfo;
import fendato.uql.XDataSelection;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ModelSourceInfoHelper, helper class to read a ModelSourceInfo object.
 */
public class ModelSourceInfoHelper extends SourceInfoHelper {
   /**
    * Parse the basic elements of a ModelSourceInfo.
    *
    * @param root root XML element containing information about the ModelSourceInfo.
    * @param obj not used, a new object is always created.
    *
    * @return parsed object.
    */
   @Override
   public Object read(Element root, Object obj) throws Exception {
      // Same source and prefix handling as SourceInfoHelper.read, plus the model's data selection.
      ModelSourceInfo info = new ModelSourceInfo();
      String str = null;

      // read standard attributes
      if ((str = Tool.getAttribute(root, "source")) != null) {
         info.setSource(str);
      }

      if ((str = Tool.getAttribute(root, "prefix")) != null) {
         info.setPrefix(str);
      }

      // read the first data selection
      NodeList children = root.getChildNodes();

      // Only direct children are scanned, and only the first dataselection element is used. If
      // there is none, no selection is set.
      for (int i=0; i<children.getLength(); i++) {
         if (children.item(i) instanceof Element) {
            Element ele = (Element) children.item(i);

            if (ele.getTagName().equals("dataselection")) {
               XDataSelection selection = new XDataSelection(true);
               selection.parseXML(ele);
               info.setSelection(selection);
               break;
            }
         }
      }

      return info;
   }
}
