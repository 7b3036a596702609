/*
 * Writes each Field held in the list as XML, wrapped in its own table tag named after the field's
 * entity; parseXML ignores its input.
 */
package fendato.sree.internal;

import fendato.report.internal.binding.BaseField;
import fendato.report.internal.binding.Field;
import fendato.util.ItemList;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * FieldItemList, the field xml.
 */
public class FieldItemList extends ItemList {
   /**
    * Constructor.
    */
   public FieldItemList(String name) {
      super(name);
   }

   /**
    * Write this object content to the specified writer.
    */
   public void writeXML(PrintWriter writer) {
      String ename, desc;

      writer.print("<" + name + ">");

      for(int i = 0; i < items.size(); i++) {
	 Field field = (Field) items.get(i);
	 // A field with no entity is labelled "Query Fields" with an empty description; two fields of
	 // one entity still get two table tags.
	 ename = (field.getEntity() == null) ? "Query Fields" : field.getEntity();
	 // Only fields with an entity are cast to BaseField.
	 desc = (field.getEntity() == null) ? "" : ((BaseField) field).getEntityDescription();
	 writer.print("<table name=\"" + Tool.escape(ename) + "\" description=\"" + Tool.escape(desc) + "\">");
	 writeSerializableObject(field, writer);
	 writer.print("</table>");
      }

      writer.print("</" + name + ">");
   }

   /**
    * Parse the model XML text. Does nothing.
    */
   public void parseXML(Element tag) throws Exception {
   }
}
