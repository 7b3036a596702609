package fendato.report.internal.binding;

import fendato.uql.ConditionList;
import fendato.uql.util.XNamedGroupInfo;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Named groups defined in the report itself: each group is named and holds
 * the conditions a value of the group field meets to belong to it.
 */
public class SimpleNamedGroupInfo extends NamedGroupInfo implements XNamedGroupInfo {
   /**
    * The type of named groups defined in the report.
    */
   public static final int TYPE = 2;

   /**
    * Get the type of the named groups.
    */
   @Override
   public int getType() {
      return TYPE;
   }

   /**
    * Get the field the conditions test.
    */
   public Field getField() {
      return field;
   }

   /**
    * Set the field the conditions test.
    */
   public void setField(Field field) {
      this.field = field;
   }

   /**
    * Read the named groups written by writeXML: each namedGroup holds its
    * name and its condition list.
    */
   public void parseXML(Element elem) throws Exception {
      reset();
      NodeList list = Tool.getChildNodesByTagName(elem, "namedGroup");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         String name = Tool.getAttribute(node, "name");

         if(name == null) {
            name = Tool.getValue(node);
         }

         name = name == null ? "" : name.trim();
         addGroupName(name);
         Element cnode = Tool.getChildNodeByTagName(node, "conditions");

         if(cnode != null) {
            ConditionList conds = new ConditionList();
            conds.parseXML(cnode);
            setGroupCondition(name, conds);
         }
      }
   }

   private Field field;
}
