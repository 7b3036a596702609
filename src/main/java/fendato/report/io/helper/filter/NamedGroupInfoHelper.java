package fendato.report.io.helper.filter;

import fendato.report.internal.binding.NamedGroupInfo;
import fendato.report.io.helper.ReportHelper;
import fendato.uql.ConditionList;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * NamedGroupInfoHelper, helper class to read a NamedGroupInfo object.
 */
public class NamedGroupInfoHelper extends ReportHelper {
   /**
    * Parse the basic elements of a NamedGroupInfo.
    *
    * @param root root XML element containing information about the NamedGroupInfo.
    * @param obj not used, a new object is always created.
    *
    * @return parsed object.
    */
   @Override
   public Object read(Element root, Object obj) throws Exception {
      // Each namedGroup element's text is the group name and its first conditions child is the
      // group's condition.
      NamedGroupInfo ngroups = new NamedGroupInfo();

      // read named groups
      NodeList nodes = Tool.getChildNodesByTagName(root, "namedGroup");

      if (nodes.getLength() > 0) {
         for (int i = 0; i < nodes.getLength(); i++) {
            Element ele = (Element) nodes.item(i);
            String name = Tool.getValue(ele);
            // A missing name is stored under the empty string, so several unnamed groups share
            // that one key.
            name = name == null ? "" : name;

            NodeList list = Tool.getChildNodesByTagName(ele, "conditions");

            // Groups without a conditions child are not registered at all.
            if (list.getLength() > 0) {
               ConditionList cond = new ConditionList();
               cond.parseXML((Element) list.item(0));
               ngroups.setGroupCondition(name, cond);
            }
         }
      }

      return ngroups;
   }
}
