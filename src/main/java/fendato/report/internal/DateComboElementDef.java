package fendato.report.internal;

import fendato.report.DateComboElement;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.internal.info.DateComboElementInfo;
import fendato.report.internal.info.ElementInfo;

import java.awt.Dimension;
import java.util.Date;

/**
 * DateCombo ReportElement.
 */
public class DateComboElementDef extends FieldElementDef implements DateComboElement,
    OptionalElement {
   /**
    * Constructor.
    */
   public DateComboElementDef() {
      super();
   }

   /**
    * Create an input form date combo.
    * @param sheet parent report.
    * @param name field name.
    * @param label display label.
    * @param date field date.
    * @param x x position.
    * @param y y position.
    */
   public DateComboElementDef(ReportSheet sheet, String name, String label, Date date,
                              double x, double y) {
      // The painter is set up during construction, so the date is applied only after the
      // superclass constructor has run.
      super(sheet, name, label, x, y);
      painter.setDate(date);
   }

   /**
    * Create an input form date combo.
    * @param sheet parent report.
    * @param name field name.
    * @param label display label.
    * @param date field date.
    */
   public DateComboElementDef(ReportSheet sheet, String name, String label, Date date) {
      this(sheet, name, label, date, 0, 0);
   }

   /**
    * Create fieldpainter.
    * @return field painter.
    */
   protected FieldPainter createPainter() {
      // The painter is stored in the typed field as well as returned, so the delegating accessors
      // below reach this same instance.
      painter = new DateComboPainter(this);
      return painter;
   }

   /**
    * Get date.
    * @return current date.
    */
   public Date getDate() {
      return painter.getDate();
   }

   /**
    * Set date.
    * @param date date to set.
    */
   public void setDate(Date date) {
      painter.setDate(date);
   }

   /**
    * Test if is optional.
    * @return optional if true.
    */
   public boolean isOptional() {
      return painter.isOptional();
   }

   /**
    * Set this input field to be optional.
    * @param b optional if true.
    */
   public void setOptional(boolean b) {
      painter.setOptional(b);
   }

   /**
    * Get the warning message.
    * @return warning message, null if default message is used.
    */
   public String getWarningMessage() {
      return painter.getWarningMessage();
   }

   /**
    * Set the warning message.
    * @param warning warning message, null to use the default message.
    */
   public void setWarningMessage(String warning) {
      painter.setWarningMessage(warning);
   }

   /**
    * Check if using the default warning message.
    * @return true if using the default warning message.
    */
   public boolean isWarningDefault() {
      return painter.isWarningDefault();
   }

   /**
    * Set whether using default warning message.
    * @param b true to use default warning message.
    */
   public void setWarningDefault(boolean b) {
      painter.setWarningDefault(b);
   }

   /**
    * Test if time needs to be prompted.
    * @return true if time should be prompted.
    */
   public boolean isPromptTime() {
      return painter.isPromptTime();
   }

   /**
    * Set the time prompt flag.
    * @param b time prompt flag.
    */
   public void setPromptTime(boolean b) {
      painter.setPromptTime(b);
   }

   /**
    * Test if date needs to be prompted.
    * @return true if date should be prompted.
    */
   public boolean isPromptDate() {
      return painter.isPromptDate();
   }

   /**
    * Set the date prompt flag.
    * @param b date prompt flag.
    */
   public void setPromptDate(boolean b) {
      painter.setPromptDate(b);
   }

   /**
    * Create element info.
    * @return element info.
    */
   protected ElementInfo createElementInfo() {
      return new DateComboElementInfo();
   }

   /**
    * Get element info.
    * @return element info object.
    */
   public ElementInfo getElementInfo() {
      // The cast relies on createElementInfo returning a DateComboElementInfo. The painter's
      // current state is copied in every time the info is requested.
      DateComboElementInfo info = (DateComboElementInfo) super.getElementInfo();

      info.setPromptTime(isPromptTime());
      info.setPromptDate(isPromptDate());
      info.setDate(getDate());
      info.setOptional(isOptional());

      return info;
   }

   /**
    * Set element info.
    * @param info element info.
    */
   public void setElementInfo(ElementInfo info) {
      // The cast comes first, so info of the wrong type fails before any base state is changed.
      DateComboElementInfo info2 = (DateComboElementInfo) info;

      // The base fields are applied before the date combo fields.
      super.setElementInfo(info);

      // Prompt flags are set before the date; the date is stored as a Date, so the order does not
      // affect its value.
      setPromptTime(info2.isPromptTime());
      setPromptDate(info2.isPromptDate());
      setDate(info2.getDate());
      setOptional(info2.isOptional());
   }

   /**
    * Set the painter.
    * @param p painter instance.
    */
   public void setPainter(Painter p) {
      super.setPainter(p);
      // This keeps the typed field in step with the base painter. A painter that is not a
      // DateComboPainter throws here, after super.setPainter has already run.
      painter = (DateComboPainter) p;
   }

   /**
    * Get type of the widget.
    * @return type of the widget.
    */
   public String getType() {
      return "DateCombo";
   }

   /**
    * Clone the object.
    * @return clone of the object.
    */
   public Object clone() {
      // The copy gets its own painter bound to the copy, so edits and painting on the copy do not
      // reach this element's painter.
      DateComboElementDef def = (DateComboElementDef) super.clone();

      if(painter != null) {
         DateComboPainter pt = (DateComboPainter) painter.clone();
         pt.setElement(def);
         def.setPainter(pt);
         // The date is copied explicitly rather than relying on the painter clone to carry it.
         def.setDate(painter.getDate());
      }

      return def;
   }

   /**
    * Get paintable wrapper.
    * @param x x position.
    * @param y y position.
    * @param width width.
    * @param height height.
    * @param max maximum dimension.
    * @param column column.
    * @param row row.
    * @param elem element.
    * @param p painter.
    * @param cs column span.
    * @param rs row span.
    * @param type paintable type.
    * @return paintable wrapper instance.
    */
   protected PainterPaintable createPaintable(float x, float y, float width, float height,
                                              Dimension max, int column, int row,
                                              ReportElement elem, Painter p,
                                              int cs, int rs, int type) {
      // The painter is processed before it is wrapped, so the paintable sees the prepared painter.
      processPainter(p);
      return new DateComboPainterPaintable(x, y, width, height, max, column, row,
                                           elem, p, cs, rs, type);
   }

   /**
    * This field has no initializer, so a value assigned during the superclass constructor is not
    * reset when this class's fields are initialized.
    */
   private DateComboPainter painter;
}
