package fendato.report.internal.dataview;

import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ColumnView is to hold an Column view of the data model.
 */
public class ColumnView extends AbstractView implements Serializable {
   /**
    * Constructor.
    */
   public ColumnView() {
      this("");
   }

   /**
    * Constructor.
    */
   public ColumnView(String name) {
      setName(name);
   }

   /**
    * Clear contents.
    */
   public void clear() {
      // This empties both view lists only; the column selection attribute and the name are left
      // unchanged.
      summaryViewList.clear();
      aggregateFieldsViewList.clear();
   }

   /**
    * Set the column selection attribute to the column view.
    * @param columnSelectionAttr the specified column selection attribute.
    */
   public void setColumnSelectionAttr(ColumnSelectionAttr columnSelectionAttr) {
      this.columnSelectionAttr = columnSelectionAttr;
   }

   /**
    * Get the column selection attribute of this column view.
    * @return the column selection attribute.
    */
   public ColumnSelectionAttr getColumnSelectionAttr() {
      return this.columnSelectionAttr;
   }

   /**
    * Add summary view to the column view.
    */
   public void addSummaryView(SummaryView value) {
      summaryViewList.add(value);
   }

   /**
    * Get the count of summary view of this column view.
    */
   public int getSummaryViewCount() {
      return summaryViewList.size();
   }

   /**
    * Get the summary view at index of the column view.
    */
   public SummaryView getSummaryView(int index) {
      return(SummaryView)summaryViewList.get(index);
   }

   /**
    * Get the summary view by its name.
    */
   public SummaryView getSummaryView(String name) {
      SummaryView view;

      for(int i = 0; i < summaryViewList.size(); i++) {
         view = (SummaryView)summaryViewList.get(i);

         // The first view with a matching name, in insertion order, is returned, or null if none
         // matches. Names are not checked for uniqueness when added, so a later view with a
         // duplicate name cannot be reached by name.
         if(view.getName().equals(name)) {
            return view;
         }
      }

      return null;
   }

   /**
    * Add aggregate field view to this column view.
    */
   public void addAggregateFieldsView(AggregateFieldsView value) {
      aggregateFieldsViewList.add(value);
   }

   /**
    * Get the count of aggregate fields views of this column view.
    * @return the count of aggregate fields views of this column view.
    */
   public int getAggregateFieldsViewCount() {
      return this.aggregateFieldsViewList.size();
   }

   /**
    * Get the aggregate fields view at the index.
    */
   public AggregateFieldsView getAggregateFieldsView(int index) {
      return (AggregateFieldsView)aggregateFieldsViewList.get(index);
   }

   /**
    * Get the AggregateFieldsView by its name.
    */
   public AggregateFieldsView getAggregateFieldsView(String name) {
      AggregateFieldsView view;

      for(int i = 0; i < aggregateFieldsViewList.size(); i++) {
         view = (AggregateFieldsView)aggregateFieldsViewList.get(i);

         if(view.getName().equals(name)) {
            return view;
         }
      }

      return null;
   }
   
   /**
    * Clone the object.
    */
   @Override
   public Object clone() {
      ColumnView value = new ColumnView();

      value.setName(getName());
      value.setDescription(getDescription());
      // Unlike AggregateFieldsView, this clone copies the selection attribute and clones every
      // child view instead of sharing it. The selection attribute must not be null, or this
      // throws.
      value.setColumnSelectionAttr((ColumnSelectionAttr)
         getColumnSelectionAttr().clone());

      for(int i = 0; i < summaryViewList.size(); i++) {
         value.addSummaryView((SummaryView)
            (((SummaryView)summaryViewList.get(i))).clone());
      }

      for(int i = 0; i < aggregateFieldsViewList.size(); i++) {
         value.addAggregateFieldsView((AggregateFieldsView)
            (((AggregateFieldsView)aggregateFieldsViewList.get(i))).clone());
      }

      return value;
   }

   /**
    * Create XML element.
    */
   @Override
   public void writeXML(PrintWriter pw) {
      pw.println("<columnView name=\"" + Tool.escape(getName()) + "\">");
      pw.println("<description><![CDATA[" + getDescription() + "]]></description>");
      
      // Writing requires a non-null column selection attribute, since it is used here without a
      // check.
      columnSelectionAttr.writeXML(pw);

      pw.println("<summaryViews>");

      for(int i = 0; i < summaryViewList.size(); i++) {
         ((SummaryView)(summaryViewList.get(i))).writeXML(pw); 
      }

      pw.println("</summaryViews>");
      pw.println("<aggregateFieldsViews>");

      for(int i = 0; i < aggregateFieldsViewList.size(); i++) {
         ((AggregateFieldsView)
            (aggregateFieldsViewList.get(i))).writeXML(pw);
      }

      pw.println("</aggregateFieldsViews>");
      pw.println("</columnView>");
   }

   /**
    * Parse element.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      NodeList filters, summaryViews, aggViews;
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

      // The selection attribute is replaced only when exactly one filter child exists. With none
      // or several, the current attribute is kept as it is.
      if(filters != null && filters.getLength() == 1) {
         filter = (Element) filters.item(0);
         columnSelectionAttr = new ColumnSelectionAttr();
         columnSelectionAttr.parseXML(filter);
      }

      // Views are read from inside the summaryViews and aggregateFieldsViews wrappers that
      // writeXML emits. They are appended to any views already held, so parsing into a used view
      // should follow clear.
      summaryViews = Tool.getChildNodesByTagName(
         ((Element)Tool.getChildNodesByTagName(elem, "summaryViews").item(0)),
         "summaryView");

      if(summaryViews != null && summaryViews.getLength() > 0) {
         for(int i = 0; i < summaryViews.getLength(); i++) {
            tmp = (Element) summaryViews.item(i);
            SummaryView summaryView = new SummaryView();
            summaryView.parseXML(tmp);
            addSummaryView(summaryView);
         }
      }

      aggViews = Tool.getChildNodesByTagName(
         ((Element)Tool.getChildNodesByTagName(elem, "aggregateFieldsViews").item(0)),
         "aggregateFieldsView");

      if(aggViews != null && aggViews.getLength() > 0) {
         for(int i = 0; i < aggViews.getLength(); i++) {
            tmp = (Element) aggViews.item(i);
            AggregateFieldsView aggregateFieldsView = new AggregateFieldsView();
            aggregateFieldsView.parseXML(tmp);
            addAggregateFieldsView(aggregateFieldsView);
         }
      }
   }


   private ColumnSelectionAttr columnSelectionAttr =
      new ColumnSelectionAttr(); // column selection attribute
   private List summaryViewList = new ArrayList();
      //list of SummaryView
   private List aggregateFieldsViewList = new ArrayList();
     //list of AggregateFieldsView
}
