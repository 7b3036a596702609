package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.TextFieldElement;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.TextFieldElementInfo;

import java.awt.Dimension;

/**
 * Text field element definition.
 */
public class TextFieldElementDef extends FieldElementDef implements
   TextFieldElement, OptionalElement {

   /**
    * Constructor.
    */
   public TextFieldElementDef() {
      // Callers that use this constructor must call createPainter before any accessor, because
      // every accessor goes through the painter field.
      super();
   }

   /**
    * Constructor.
    */
   public TextFieldElementDef(ReportSheet rpt, String id, String field, String text,
              double x, double y) {
      // setText below uses the painter field, so it must already be set by the time the superclass
      // constructor returns.
      super(rpt, id, field, x, y);

      this.painter.setText(text);
   }

   /**
    * Constructor.
    */
   public TextFieldElementDef(ReportSheet rpt, String id, String field, String text) {
      this(rpt, id, field, text, 0, 0);
   }

   /**
    * Create the painter.
    */
   protected FieldPainter createPainter() {
      // The new painter is also stored in this class's typed field. Keep that field without an
      // initializer, because an initializer would run after the superclass constructor and
      // overwrite a value set during it.
      return painter = new TextFieldPainter(this);
   }

   /**
    * Get the text.
    */
   public String getText() {
      return painter.getText();
   }

   /**
    * Set the text.
    */
   public void setText(String text) {
      painter.setText(text);
   }

   /**
    * Create ElementInfo instance.
    */
   @Override
   protected ElementInfo createElementInfo() {
      return new TextFieldElementInfo();
   }

   /**
    * Get element information of this element.
    */
   @Override
   public ElementInfo getElementInfo() {
      // The cast holds because createElementInfo returns a TextFieldElementInfo. The text-specific
      // values are copied from the painter again on every call.
      TextFieldElementInfo elementInfo =
         (TextFieldElementInfo) super.getElementInfo();

      elementInfo.setText(getText());
      elementInfo.setCols(getCols());
      elementInfo.setMaxLength(getMaxLength());
      elementInfo.setOptional(isOptional());

      return elementInfo;
   }

   /**
    * Set element information to this element.
    */
   @Override
   public void setElementInfo(ElementInfo info) {
      // Any info that is not a TextFieldElementInfo throws ClassCastException here, before any
      // state changes.
      TextFieldElementInfo textInfo = (TextFieldElementInfo) info;

      // The base values are applied first, then the text, columns, maximum length and optional
      // flag on top of them.
      super.setElementInfo(textInfo);
      setText(textInfo.getText());
      setCols(textInfo.getCols());
      setMaxLength(textInfo.getMaxLength());
      setOptional(textInfo.isOptional());
   }

   /**
    * Get the number of columns.
    */
   public int getCols() {
      return painter.getCols();
   }

   /**
    * Set the number of columns.
    */
   public void setCols(int cols) {
      painter.setCols(cols);
   }

   /**
    * Get the warning string.
    */
   public String getWarningMessage() {
      return painter.getWarningMessage();
   }

   /**
    * Get whether the warning message is default.
    */
   public boolean isWarningDefault() {
      return painter.isWarningDefault();
   }

   /**
    * Set whether the warning message is default.
    */
   public void setWarningDefault(boolean useDefault) {
      painter.setWarningDefault(useDefault);
   }

   /**
    * Set the warning string.
    */
   public void setWarningMessage(String warning) {
      painter.setWarningMessage(warning);
   }

   /**
    * Get whether the element is an optional text field.
    */
   public boolean isOptional() {
      return painter.isOptional();
   }

   /**
    * Set whether the element is an optional text field.
    */
   public void setOptional(boolean optional) {
      painter.setOptional(optional);
   }

   /**
    * Get the maximum length that text in this field can be.
    * @return the maximum length
    */
   public int getMaxLength() {
      return painter.getMaxLength();
   }

   /**
    * Set the maximum length that text in this field can be.
    * @param max the maximum length
    */
   public void setMaxLength(int max) {
      painter.setMaxLength(max);
   }

   /**
    * Set the painter instance of this element.
    */
   @Override
   public void setPainter(Painter painter) {
      super.setPainter(painter);
      // The superclass is updated before the cast. A painter that is not a TextFieldPainter throws
      // after the base already holds it.
      this.painter = (TextFieldPainter) painter;
   }

   /**
    * Get the element type.
    */
   @Override
   public String getType() {
      return "TextField";
   }

   /**
    * Get a cloned instance.
    */
   @Override
   public Object clone() {
      // The shallow clone still shares this element's painter. The block below gives the copy its
      // own painter, bound to the copy.
      TextFieldElementDef def = (TextFieldElementDef) super.clone();

      // use the newly cloned painter
      if(painter != null) {
         TextFieldPainter painter = (TextFieldPainter) this.painter.clone();
         painter.setElement(def);
         def.setPainter(painter);
         // The original's text is copied onto the copy's new painter.
         def.setText(this.painter.getText());
      }

      return def;
   }

   /**
    * Create a paintable based on an element def.
    */
   @Override
   protected PainterPaintable createPaintable(float x, float y, float width,
      float height, Dimension pmax, int layoutWidth, int layoutHeight,
      ReportElement elem, Painter painter, int vpage, int hpage, int interval)
   {
      // The painter is processed before the paintable captures it.
      processPainter(painter);

      return new TextFieldPainterPaintable(x, y, width, height, pmax,
         layoutWidth, layoutHeight, elem, painter, vpage, hpage, interval);
   }

   private TextFieldPainter painter;
}
