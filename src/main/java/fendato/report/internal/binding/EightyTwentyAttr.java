/*
 * Keeps a chosen measure and filter type, and wraps a table in an EightyTwentyFilter that keeps a
 * top or bottom share of rows by that measure's column. createFilter finds the column by matching
 * the measure name against row 0, then turns the type into a fraction (0.8 or 0.2) and a
 * direction. The type is saved as a numeric filterType attribute and the measure as a nested
 * dataRef element, which the parse methods read back.
 */
package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.filter.EightyTwentyFilter;
import fendato.uql.VariableTable;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Enumeration;

import org.w3c.dom.Element;

public class EightyTwentyAttr extends DataAttr {
   public EightyTwentyAttr() {
   }

   public MeasureRef getMeasure() {
      return measure;
   }

   public void setMeasure(MeasureRef march) {
      measure = march;
   }

   public int getFilterType() {
      return filterType;
   }

   public void setFilterType(int type) {
      filterType = type;
   }

   public TableLens createFilter(TableLens table, ReportSheet info) {
      MeasureRef mref = getMeasure();
      int type = getFilterType();

      // With no measure or type NONE the table is returned unfiltered.
      if(mref == null || type == NONE) {
         return table;
      }

      int idx = -1;

      // Row 0 is read as the header below; if moreRows(1) is false the table is returned as is.
      if(!table.moreRows(1)) {
         return table;
      }

      // The first column whose row-0 value equals the measure name wins, so duplicate names
      // resolve to the leftmost.
      for(int i = 0; i < table.getColCount(); i++) {
         if(table.getObject(0, i) != null && table.getObject(0, i).equals(mref.getName())) {
            idx = i;
            break;
         }
      }

      if(idx < 0) {
         return table;
      }

      // threshold percentage
      double percentage = 0.2D;
      // top or bottom
      boolean top = true;

      // Example: BOTTOM_TWENTY (4) gives 0.2 with top false; an unlisted value such as 5 keeps the
      // defaults 0.2 and top.
      switch(type) {
      case TOP_EIGHTY:
         percentage = 0.8;
         top = true;
         break;
      case TOP_TWENTY:
         percentage = 0.2;
         top = true;
         break;
      case BOTTOM_EIGHTY:
         percentage = 0.8;
         top = false;
         break;
      case BOTTOM_TWENTY:
         percentage = 0.2;
         top = false;
         break;
      }

      return new EightyTwentyFilter(table, idx, percentage, top);
   }

   public Enumeration getAllVariables() {
      return Tool.emptyEnumeration();
   }

   public void replaceVariables(VariableTable value) {
   }

   protected void writeAttributes(PrintWriter writer) {
      writer.print("filterType=\"");
      writer.print(getFilterType());
      writer.print("\"");
   }

   protected void writeContents(PrintWriter writer) {
      writer.println("<measure>");

      // A null measure still writes an empty measure element.
      if(getMeasure() != null) {
         getMeasure().writeXML(writer);
      }

      writer.println("</measure>");
   }

   protected void parseAttributes(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "filterType");

      // A missing attribute keeps the current type; a non-numeric value makes parseInt throw.
      if(val != null) {
         setFilterType(Integer.parseInt(val));
      }
   }

   protected void parseContents(Element elem) throws Exception {
      Element melem = Tool.getChildNodeByTagName(elem, "measure");
      Element dataRefElem = null;

      if(melem != null && (dataRefElem = Tool.getChildNodeByTagName(melem, "dataRef")) != null) {
         String cls = Tool.getAttribute(dataRefElem, "class");

         // A dataRef of any other class is ignored and leaves the measure unchanged.
         if(cls != null && cls.equals("fendato.report.internal.binding.MeasureRef")) {
            MeasureRef march = new MeasureRef();
            march.parseXML(dataRefElem);
            setMeasure(march);
         }
      }
   }

   @Override
   public DataAttr createEmbeddedDataAttr() {
      DataAttr dattr = (DataAttr) clone();

      // The clone's measure is swapped for its embedded form from createEmbeddedField.
      if(((EightyTwentyAttr) dattr).measure != null) {
         ((EightyTwentyAttr) dattr).measure = (MeasureRef)((EightyTwentyAttr) dattr).measure.createEmbeddedField();
      }

      return dattr;
   }

   private int filterType = NONE;
   private MeasureRef measure = null;

   /**
    * These numbers are what gets written to filterType, so changing them changes how saved XML is
    * read.
    */
   public static final int NONE = 0;
   public static final int TOP_EIGHTY = 1;
   public static final int TOP_TWENTY = 2;
   public static final int BOTTOM_TWENTY = 4;
   public static final int BOTTOM_EIGHTY = 3;
}
