package fendato.report.internal.binding;

import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * An aggregate field summarizes a column with a formula. The formula is
 * written as the summary formula is named, "Sum", "Average", or with an
 * argument in parentheses, "Correlation(Price)", "NthLargest(2)"; the
 * argument that names a column is the secondary field.
 */
public class AggregateField extends Field {
   /**
    * No percentage.
    */
   public static final int PERCENTAGE_NONE = 0;

   /**
    * Create an empty aggregate, to be read from XML.
    */
   public AggregateField() {
      this(null, null);
   }

   /**
    * Create an aggregate of a column, without formula.
    */
   public AggregateField(Field field) {
      this(field, null);
   }

   /**
    * Create an aggregate of a column.
    * @param field the aggregated column.
    * @param formula the formula, e.g. "Sum".
    */
   public AggregateField(Field field, String formula) {
      super();
      this.field = field;
      this.formula = formula;
   }

   /**
    * Get the aggregated column.
    */
   public Field getField() {
      return field;
   }

   /**
    * Set the aggregated column.
    */
   public void setField(Field field) {
      this.field = field;
   }

   /**
    * Get a column of the aggregate: the aggregated column.
    */
   @Override
   public Field getField(int idx) {
      return field;
   }

   /**
    * Get the aggregated column as a data reference.
    */
   public DataRef getDataRef() {
      return field;
   }

   /**
    * Get the formula, null for none.
    */
   public String getFormula() {
      return formula;
   }

   /**
    * Set the formula.
    */
   public void setFormula(String formula) {
      this.formula = formula;
   }

   /**
    * Get the column that the formula's argument names, null if it names
    * none (no argument, or a number).
    */
   public Field getSecondaryField() {
      if(formula == null) {
         return null;
      }

      int lp = formula.indexOf('(');

      if(lp < 0 || !formula.endsWith(")")) {
         return null;
      }

      String arg = formula.substring(lp + 1, formula.length() - 1).trim();

      if(arg.length() == 0) {
         return null;
      }

      try {
         Integer.parseInt(arg);
         return null;
      }
      catch(NumberFormatException ex) {
         return new BaseField(arg);
      }
   }

   /**
    * Get the columns the aggregate reads: its field and, if the formula's
    * argument names one, the secondary field.
    */
   public java.util.Enumeration getFields() {
      java.util.Vector fields = new java.util.Vector();
      Field second = getSecondaryField();

      if(getField() != null) {
         fields.addElement(getField());
      }

      if(second != null) {
         fields.addElement(second);
      }

      return fields.elements();
   }

   /**
    * Get the percentage type of the summary (PERCENTAGE_NONE or a
    * percentage of a total).
    */
   public int getPercentageType() {
      return ptype;
   }

   /**
    * Set the percentage type of the summary.
    */
   public void setPercentageType(int ptype) {
      this.ptype = ptype;
   }

   @Override
   public String getName() {
      return field == null ? "" : field.getName();
   }

   @Override
   public String getEntity() {
      return field == null ? null : field.getEntity();
   }

   @Override
   public String getAttribute() {
      return field == null ? "" : field.getAttribute();
   }

   @Override
   public String getDataType() {
      return field == null ? super.getDataType() : field.getDataType();
   }

   @Override
   public boolean isVisible() {
      return field == null || field.isVisible();
   }

   @Override
   public Field findField(String name) {
      return field == null ? null : field.findField(name);
   }

   @Override
   public Field findField(String entity, String name) {
      return field == null ? null : field.findField(entity, name);
   }

   @Override
   public Field createEmbeddedField() {
      AggregateField afield = (AggregateField) clone();

      if(field != null) {
         afield.field = field.createEmbeddedField();
      }

      return afield;
   }

   @Override
   public String toView() {
      String view = field == null ? "" : field.toView();
      return formula == null ? view : formula + "(" + view + ")";
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      if(formula != null) {
         writer.print(" formula=\"" + Tool.escape(formula) + "\"");
      }

      writer.print(" percentage=\"" + ptype + "\"");
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      if(field != null) {
         field.writeXML(writer);
      }
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      formula = Tool.getAttribute(elem, "formula");
      String val = Tool.getAttribute(elem, "percentage");

      if(val != null) {
         ptype = Integer.parseInt(val);
      }
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "dataRef");

      if(node != null) {
         field = (Field) AbstractDataRef.createDataRef(node);
      }
   }

   @Override
   public Object clone() {
      AggregateField afield = (AggregateField) super.clone();

      if(field != null) {
         afield.field = (Field) field.clone();
      }

      return afield;
   }

   /**
    * Two aggregates are equal when they have the same formula, percentage
    * and column.
    */
   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof AggregateField)) {
         return false;
      }

      AggregateField afield = (AggregateField) obj;
      return Tool.equals(formula, afield.formula) && ptype == afield.ptype &&
         Tool.equals(field, afield.field);
   }

   @Override
   public int hashCode() {
      return (field == null ? 0 : field.hashCode()) +
         (formula == null ? 0 : formula.hashCode());
   }

   @Override
   public String toString() {
      return formula == null ? String.valueOf(field) :
         formula + "(" + field + ")";
   }

   private Field field;
   private String formula;
   private int ptype = PERCENTAGE_NONE;
}
