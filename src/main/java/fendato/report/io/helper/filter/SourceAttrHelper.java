package fendato.report.io.helper.filter;

import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SourceInfo;
import fendato.report.io.helper.FilterAttrHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SourceAttrHelper, helper class to read a SourceAttr object.
 */
public class SourceAttrHelper extends FilterAttrHelper {
   /**
    * Parse the basic elements of a SourceAttr.
    *
    * @param root root XML element containing information about the SourceAttr.
    * @param obj not used, a new object is always created.
    *
    * @return parsed object.
    */
   @Override
   public Object read(Element root, Object obj) throws Exception {
      SourceAttr attr = new SourceAttr();
      String str;

      // A non-integer type attribute throws NumberFormatException, which is caught here. The attr
      // is then returned with its default type and no inherited flag, source or properties.
      try {
         // read standard attributes
         int type = 0;

         if ((str = Tool.getAttribute(root, "type")) != null) {
            type = Integer.parseInt(str);
         }

         // The type must be known before the children are read, because it picks the helper used
         // for every source child.
         attr.setType(type);
         // Only the exact, case-sensitive string "true" sets inherited; a missing attribute means
         // false.
         boolean inherited = (str = Tool.getAttribute(root, "inherited")) != null &&
            str.equals("true");
         attr.setInherited(inherited);
         // read the root node of SourceInfo
         NodeList children = root.getChildNodes();

         for(int i = 0; i < children.getLength(); i++) {
            if(children.item(i) instanceof Element) {
               Element ele = (Element) children.item(i);

               if(ele.getTagName().equals("source")) {
                  SourceInfoHelper helper = SourceInfoHelper.getSourceInfoHelper(type);
                  // Every source child is read and passed to setSourceInfo, in document order.
                  SourceInfo info = (SourceInfo) helper.read(ele, null);
                  attr.setSourceInfo(info);
               }
               else if(ele.getTagName().equals("property")) {
                  String key = getSingleNodeValue(ele, "name");
                  String value = getSingleNodeValue(ele, "value");

                  // A property needs both a name and a value child, or it is dropped.
                  if(key != null && value != null) {
                     attr.setProperty(key, value);
                  }
               }
            }
         }
      }
      catch(NumberFormatException ex) {
      }

      return attr;
   }

   /**
    * Returns the text of the first direct child element named tag, or null if there is none.
    * Deeper descendants are not searched.
    */
   protected String getSingleNodeValue(Element root, String tag) {
      NodeList children = root.getChildNodes();

      for(int i = 0; i < children.getLength(); i++) {
         if(children.item(i) instanceof Element) {
            Element ele = (Element) children.item(i);

            if(ele.getTagName().equals(tag)) {
               return Tool.getValue(ele);
            }
         }
      }

      return null;
   }
}
