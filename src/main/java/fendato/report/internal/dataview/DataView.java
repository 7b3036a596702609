package fendato.report.internal.dataview;

import fendato.report.internal.binding.SourceAttr;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DataView is to hold an data view of the data model.
 */
public class DataView extends AbstractView implements Serializable  {
   /**
    * Constructor.
    */
   public DataView(String name) {
      setName(name);
   }

   /**
    * Clear contents.
    */
   public void clear() {
      // This empties both view lists; the source attribute and the name are left unchanged.
      conditionViewList.clear();
      columnViewList.clear();
   }

   /**
    * Set the source attribute of this data view.
    */
   public void setSourceAttr(SourceAttr value) {
      this.sourceAttr = value;
   }

   /**
    * Get the source attribute of this data view.
    */
   public SourceAttr getSourceAttr() {
      return sourceAttr;
   }

   /**
    * Add a condition view to this data view.
    */
   public void addConditionView(ConditionView value) {
      conditionViewList.add(value);
   }

   /**
    * Get the count of condition view in this data view.
    */
   public int getConditionViewCount() {
      return conditionViewList.size();
   }

   /**
    * Get the condition view at index.
    */
   public ConditionView getConditionView(int index) {
      return (ConditionView) conditionViewList.get(index);
   }

   /**
    * Set the condition view at the index, or add it if the index is past
    * the end.
    */
   public void setConditionView(ConditionView value, int index) {
      // Any index at or past the end appends. For example, index 10 on a list of 2 adds the view
      // at position 2, not 10. A negative index makes List.set throw.
      if(index>=conditionViewList.size())
         addConditionView(value);
      else
         conditionViewList.set(index, value);
   }

   /**
    * Get the condition view by its name.
    */
   public ConditionView getConditionView(String name) {
      ConditionView conditionView;

      for(int i = 0; i < conditionViewList.size(); i++) {
         conditionView = (ConditionView)conditionViewList.get(i);

         // The first match in insertion order wins; null is returned when no name matches.
         if(conditionView.getName().equals(name)) {
            return conditionView;
         }
      }

      return null;
   }

   /**
    * Add a column view to this data view.
    */
   public void addColumnView(ColumnView value) {
      columnViewList.add(value);
   }

   /**
    * Get the count of column view in this data view.
    */
   public int getColumnViewCount() {
      return columnViewList.size();
   }

   /**
    * Get the column view at index.
    */
   public ColumnView getColumnView(int index) {
      return (ColumnView) columnViewList.get(index);
   }

   /**
    * Set the column view at the index, or add it if the index is past
    * the end.
    */
   public void setColumnView(ColumnView value, int index) {
      // This follows the same append rule as setConditionView.
      if(index>=columnViewList.size())
         addColumnView(value);
      else
         columnViewList.set(index, value);
   }

   /**
    * Get the column view by its name.
    */
   public ColumnView getColumnView(String name) {
      ColumnView columnView;

      for(int i = 0; i < columnViewList.size(); i++) {
         columnView = (ColumnView)columnViewList.get(i);

         if(columnView.getName().equals(name)) {
            return columnView;
         }
      }

      return null;
   }


   /**
    * Clone the object.
    */
   @Override
   public Object clone() {
      // The name goes through the constructor, since there is no no-argument form. Condition and
      // column views are cloned one by one, so the copy shares none of them.
      DataView value = new DataView(getName());
      SourceAttr src = getSourceAttr();

      // A null source attribute is carried over as null, but writeXML needs a non-null one.
      if(src==null)
         value.setSourceAttr(null);
      else 
         value.setSourceAttr((SourceAttr) src.clone());

      value.setDescription(getDescription());

      for(int i = 0; i < conditionViewList.size(); i++) {
         value.addConditionView((ConditionView)(((ConditionView) 
            (conditionViewList.get(i))).clone()));
      }

      for(int i = 0; i < columnViewList.size(); i++) {
         value.addColumnView((ColumnView)
            (((ColumnView) (columnViewList.get(i))).clone()));
      }

      return value;
   }

   /**
    * Create XML element.
    */
   @Override
   public void writeXML(PrintWriter pw) {
      pw.println("<dataView name=\"" + Tool.escape(getName()) + "\">");
      pw.println("<description><![CDATA[" + getDescription() + "]]></description>");
      // Writing requires a source attribute, since it is used here without a null check.
      getSourceAttr().writeXML(pw);
       
      pw.println("<conditionViews>");

      for(int i = 0; i < conditionViewList.size(); i++) {
         ((ConditionView)(conditionViewList.get(i))).writeXML(pw); 
      }

      pw.println("</conditionViews>");
      pw.println("<columnViews>");

      for(int i = 0; i < columnViewList.size(); i++) {
         ((ColumnView)(columnViewList.get(i))).writeXML(pw);
      }

      pw.println("</columnViews>");
      pw.println("</dataView>");
   }

   /**
    * Parse element.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      NodeList filters, conditionViews, columnViews;
      NodeList containers;
      Element tmp;
      Element filter;
      String s;

      if((s = Tool.getAttribute(elem, "name")) != null) {
         setName(s);
      }

      if((s = Tool.getValue((Element)(Tool.getChildNodesByTagName(elem,
         "description").item(0)))) != null)
      {
         setDescription(s);
      }
  
      filters = Tool.getChildNodesByTagName(elem, "filter");

      // Only the first filter child is used as the source attribute; without one, the current
      // attribute is kept.
      if(filters != null && filters.getLength() > 0) {
         filter = (Element) filters.item(0);
         sourceAttr = new SourceAttr();
         sourceAttr.parseXML(filter);
      }

      containers = Tool.getChildNodesByTagName(elem, "conditionViews");

      // Each wrapper element is optional, and when it is absent its list is left as it was. Parsed
      // views are appended rather than substituted, so earlier content remains unless clear was
      // called.
      if(containers.getLength() > 0) {
         conditionViews = Tool.getChildNodesByTagName(((Element)
            (containers.item(0))), "conditionView");

         if(conditionViews != null && conditionViews.getLength() > 0) {
            for(int i = 0; i < conditionViews.getLength(); i++) {
               tmp = (Element) conditionViews.item(i);
               ConditionView conditionView = new ConditionView();
               conditionView.parseXML(tmp);
               addConditionView(conditionView);
            }
         }
      }

      containers = Tool.getChildNodesByTagName(elem, "columnViews");

      if(containers.getLength() > 0) {
         columnViews = Tool.getChildNodesByTagName(((Element)
            (containers.item(0))), "columnView");

         if(columnViews != null && columnViews.getLength() > 0) {
            for(int i = 0; i < columnViews.getLength(); i++) {
               tmp = (Element) columnViews.item(i);
               ColumnView colView = new ColumnView();
               colView.parseXML(tmp);
               addColumnView(colView);
            }
         }
      }
   }

   private SourceAttr sourceAttr = new SourceAttr(); // source attribute
   private List conditionViewList = new ArrayList(); 
      // list of condition view
   private List columnViewList = new ArrayList(); // list of column view
}
