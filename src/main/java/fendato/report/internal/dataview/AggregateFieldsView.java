package fendato.report.internal.dataview;

import fendato.report.internal.binding.AggregateField;
import fendato.report.internal.binding.BaseField;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AggregateFieldsView is to hold an aggregate fields view of the data model.
 */
public class AggregateFieldsView extends AbstractView {
   /**
    * Constructor.
    */
   public AggregateFieldsView() {
      // The no-argument form gives an empty name, which clone replaces with the real name
      // afterwards.
      this("");
   }

   /**
    * Constructor.
    */
   public AggregateFieldsView(String name) {
      setName(name);
   }
   
   /**
    * Clear contents.
    */
   public void clear() {
      aggregateFieldList.clear();
   }
   
   /**
    * Add an aggregate field to the list.
    * @param aggregateField the aggregate field to add to the list.
    */
   public void addAggregateField(AggregateField aggregateField) {
      aggregateFieldList.add(aggregateField);
   }
   
   /**
    * Get the aggregate field at the index.
    * @param index the index of the aggregate field.
    * @return the aggregate field at the index.
    */
   public AggregateField getAggregateField(int index) {
      return (AggregateField) aggregateFieldList.get(index);
   }
  
   /**
    * Get count of the aggregate fields in the list.
    * @return the count of the aggregate fields in the list.
    */
   public int getAggregateFieldCount() {
      return aggregateFieldList.size();
   }

   /**
    * Clone the object.
    */
   @Override
   public Object clone() {
      AggregateFieldsView value = new AggregateFieldsView();

      value.setName(getName());
      value.setDescription(getDescription());

      for(int i = 0; i < aggregateFieldList.size(); i++) {
         // The copy holds the same AggregateField objects, not clones, so editing a field through
         // either view changes both. Only the list itself is separate.
         value.addAggregateField((AggregateField) (aggregateFieldList.get(i))); 
      }

      return value;
   }

   /**
    * Create XML element.
    */
   @Override
   public void writeXML(PrintWriter pw) {
      int i;

      pw.println("<aggregateFieldsView name=\"" + Tool.escape(getName()) + "\">");
      pw.println("<description><![CDATA[" + getDescription() + "]]></description>");
    
      for(i = 0; i < aggregateFieldList.size(); i++) {
         ((AggregateField)(aggregateFieldList.get(i))).writeXML(pw);
      } 

      pw.println("</aggregateFieldsView>");
   }

   /**
    * Parse element.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      NodeList aggregateRefs;
      Element tmp;
      String str;

      if((str = Tool.getAttribute(elem, "name")) != null) {
         setName(str);
      }

      if((str = Tool.getValue((Element)(Tool.getChildNodesByTagName(elem,
         "description").item(0)))) != null) 
      {
         setDescription(str);
      }

      // Parsed fields are appended to any already held, so a reused view should be cleared first
      // to avoid duplicates.
      aggregateRefs = Tool.getChildNodesByTagName(elem, "dataRef");

      for(int i = 0; i < aggregateRefs.getLength(); i++) {
         tmp = (Element) aggregateRefs.item(i);
         // Each dataRef child becomes an AggregateField around a fresh BaseField, which the
         // field's own parseXML then fills in.
         AggregateField ag = new AggregateField(new BaseField());
         ag.parseXML(tmp);
         addAggregateField(ag);
      }
   }

   private List aggregateFieldList = new ArrayList(); // list of AggregateField
}
