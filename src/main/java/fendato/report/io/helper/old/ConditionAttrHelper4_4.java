/*
 * Reads a legacy condition attribute element into a ConditionAttrOld, choosing the layout by what
 * the element contains. If a dataselection child exists, it is parsed directly, along with an
 * optional hiddenColumn list of attribute references. Otherwise parseXML_43 rebuilds the result
 * from conditions and columnSelect children. In that path, readConditions turns each column
 * element into a condition item followed by a junction operator. It reads each condition with the
 * helper that ReportHelper.getReportHelper returns for this helper's reportVersion and reportType,
 * then calls trim on the list. This path works on the selection returned by attr.getSelection()
 * and never sets one itself.
 */
package fendato.report.io.helper.old;

import fendato.report.internal.binding.old.ConditionAttrOld;
import fendato.report.io.helper.ReportHelper;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.XDataSelection;
import fendato.uql.erm.AttributeRef;
import fendato.util.Tool;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ConditionAttrHelper, helper to read a ConditionAttr object for reports
 * in the old 4.4 and 4.3 formats.
 */
public class ConditionAttrHelper4_4 extends ReportHelper {
   /**
    * Parse the basic elements of a ConditionAttr.
    *
    * @param root root XML element containing information about the ConditionAttr.
    * @param obj not used, a new object is always created.
    *
    * @return parsed object.
    */
   @Override
   public Object read(Element root, Object obj) throws Exception {
      ConditionAttrOld attr = new ConditionAttrOld();
      NodeList nodes = null;

      // read dataselection (v4.4 format)
      nodes = Tool.getChildNodesByTagName(root, "dataselection");

      // The presence of a dataselection child decides the format, and only its first occurrence is
      // parsed.
      if(nodes.getLength() != 0 && nodes.item(0) != null) {
         XDataSelection sel = new XDataSelection(false);
         sel.parseXML((Element) nodes.item(0));
         attr.setSelection(sel);

         // load hidden columns
         NodeList hiddenCols = Tool.getChildNodesByTagName(root, "hiddenColumn");

         // Hidden columns are read only when exactly one hiddenColumn element exists; zero or
         // several leave the hidden attributes unset.
         if (hiddenCols.getLength() == 1) {
            Element tele = (Element) hiddenCols.item(0);
            // getElementsByTagName searches all descendants, not just direct children, so nested
            // attributeref elements are collected as well.
            NodeList refs = tele.getElementsByTagName("attributeref");
            Vector hiddens = new Vector();

            for (int j = 0; j < refs.getLength(); j++){
               Element fele = (Element) refs.item(j);
               String nentity = Tool.getAttribute(fele, "entity");
               // A missing or empty entity attribute becomes null, so both cases produce the same
               // reference.
               nentity = nentity == null || nentity.equals("") ?
                  null : nentity;
               String nattr = Tool.getAttribute(fele, "attribute");
               AttributeRef ref = new AttributeRef(nentity, nattr);
               hiddens.addElement(ref);
            }

            attr.setHiddenAttributes(hiddens);
         }
      }
      // read conditions (v4.3 format)
      else {
         // conditions
         parseXML_43(attr, root);
      }

      return attr;
   }

   /**
    * Parse the v4.3-formated XML element.
    */
   private void parseXML_43(ConditionAttrOld attr, Element root) throws Exception {
      NodeList nodes = null;

      // read conditions
      nodes = Tool.getChildNodesByTagName(root, "conditions");

      if(nodes.getLength() > 0) {
         readConditions(attr, (Element) nodes.item(0));
      }

      // column selections
      nodes = Tool.getChildNodesByTagName(root, "columnSelect");

      if(nodes.getLength() > 0) {
         Element node = (Element) nodes.item(0);
         String str;
         boolean allInvisible = false;

         // When allInvisible is absent, the flag stays false and the column list below is read.
         if((str = Tool.getAttribute(node, "allInvisible")) != null) {
            allInvisible = str.equalsIgnoreCase("true");

            if(allInvisible) {
               // When every column is invisible, all attributes are removed from the selection and
               // no hidden list is set.
               attr.getSelection().removeAllAttributes();
            }
         }

         if(!allInvisible) {
            NodeList children = Tool.getChildNodesByTagName(node, "column");
            Vector hiddens = new Vector();

            for(int i = 0; i < children.getLength(); i++) {
               Element cels = (Element) children.item(i);
               String name;
               AttributeRef ref;

               // Columns without a name are skipped, and each reference has a null entity because
               // this format names columns only.
               if((name = Tool.getAttribute(cels, "name")) != null) {
                  ref = new AttributeRef(null, name);
                  hiddens.addElement(ref);
               }
            }

            attr.setHiddenAttributes(hiddens);
         }
      }
   }

   /**
    * Read conditions from XML tree.
    */
   private void readConditions(ConditionAttrOld attr, Element root)
      throws Exception
   {
      NodeList nodes = Tool.getChildNodesByTagName(root, "column");

      for(int i = 0; i < nodes.getLength(); i++) {
         Element node = (Element) nodes.item(i);

         if(node != null) {
            // A column without a name attribute is given the empty string rather than null.
            String column = "";
            String str = null;

            // column name
            if((str = Tool.getAttribute(node, "name")) != null) {
               column = str;
            }

            // connection relation
            int relation = 0;

            // The relation defaults to 0 when absent; a non-numeric value throws
            // NumberFormatException out of read.
            if((str = Tool.getAttribute(node, "relation")) != null) {
               relation = Integer.parseInt(str);
            }

            // condition
            NodeList cels = Tool.getChildNodesByTagName(node, "condition");
            Element cele = null;

            // cele stays null when the column has no condition child, and that null is still
            // passed to getReportHelper and to read.
            if(cels.getLength() > 0) {
               cele = (Element) cels.item(0);
            }

            ConditionHelper condhelper =
               (ConditionHelper) ReportHelper.getReportHelper(cele, reportVersion, reportType);
            Condition condition = (Condition) condhelper.read(cele, null);

            ConditionList condlist = attr.getSelection().getConditionList();
            // Each condition is appended and then followed by a junction, so two columns give
            // item, junction, item, junction, with a trailing junction in place before trim is
            // called.
            condlist.append(new ConditionItem(new AttributeRef(null, column),
                                              condition, 0));
            condlist.append(new JunctionOperator(relation, 0));
         }
      }

      ConditionList conditions = attr.getSelection().getConditionList();
      conditions.trim();
   }
}
