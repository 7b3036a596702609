package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.TextAreaElement;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.TextAreaElementInfo;

import java.awt.Dimension;

/**
 * TextAreaElementDef defines a TextAreaElement.
 */
public class TextAreaElementDef extends FieldElementDef implements TextAreaElement, OptionalElement
{
   public TextAreaElementDef() {
   }

   public TextAreaElementDef(ReportSheet report, String name, String label,
                             String text, double x, double y) {
      super(report, name, label, x, y);
      // The painter is set up before this line, so the text goes straight to it.
      painter.setText(text);
   }

   public TextAreaElementDef(ReportSheet report, String name, String label,
                             String text) {
      this(report, name, label, text, 0, 0);
   }

   /**
    * Create painter instance.
    */
   protected FieldPainter createPainter() {
      // Assigns the typed field and returns the same object, so both references point to one
      // painter.
      return painter = new TextAreaPainter(this);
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
    * Get the number of columns of the text area.
    */
   public int getCols() {
      return painter.getCols();
   }

   /**
    * Set the number of columns of the text area.
    */
   public void setCols(int cols) {
      painter.setCols(cols);
   }

   /**
    * Get the number of rows of the text area.
    */
   public int getRows() {
      return painter.getRows();
   }

   /**
    * Set the number of rows of the text area.
    */
   public void setRows(int rows) {
      painter.setRows(rows);
   }

   /**
    * Get the warning message for required checking.
    */
   public String getWarningMessage() {
      return painter.getWarningMessage();
   }

   /**
    * Set the warning message for required checking.
    */
   public void setWarningMessage(String msg) {
      painter.setWarningMessage(msg);
   }

   /**
    * Get the default warning message state.
    */
   public boolean isWarningDefault() {
      return painter.isWarningDefault();
   }

   /**
    * Set the default warning message state.
    */
   public void setWarningDefault(boolean warningDefault) {
      painter.setWarningDefault(warningDefault);
   }

   /**
    * Check if this input field is optional.
    */
   public boolean isOptional() {
      return painter.isOptional();
   }

   /**
    * Set optional on.
    */
   public void setOptional(boolean opt) {
      painter.setOptional(opt);
   }

   /**
    * Set the painter.
    */
   public void setPainter(Painter painter) {
      super.setPainter(painter);
      // Keeps the typed field in step with the superclass painter. A painter that is not a
      // TextAreaPainter throws ClassCastException.
      this.painter = (TextAreaPainter) painter;
   }

   protected ElementInfo createElementInfo() {
      return new TextAreaElementInfo();
   }

   /**
    * Get the element information.
    */
   public ElementInfo getElementInfo() {
      // Requires the superclass to hand back a TextAreaElementInfo.
      TextAreaElementInfo info = (TextAreaElementInfo) super.getElementInfo();

      info.setText(getText());
      info.setCols(getCols());
      info.setRows(getRows());
      info.setOptional(isOptional());

      return info;
   }

   /**
    * Set the element information.
    */
   public void setElementInfo(ElementInfo info) {
      TextAreaElementInfo tinfo = (TextAreaElementInfo) info;

      // The superclass state is applied first, then the text-area fields on top of it.
      super.setElementInfo(info);
      setText(tinfo.getText());
      setCols(tinfo.getCols());
      setRows(tinfo.getRows());
      setOptional(tinfo.isOptional());
   }

   /**
    * Get the type of this component.
    */
   public String getType() {
      return "TextArea";
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      try {
         TextAreaElementDef def = (TextAreaElementDef) super.clone();

         if(painter != null) {
            // The painter is copied so the clone does not share state with this element. Pointing
            // the copy back at the clone keeps the painter's owner correct.
            TextAreaPainter painter = (TextAreaPainter) this.painter.clone();

            painter.setElement(def);
            def.setPainter(painter);
         }

         return def;
      }
      catch(Exception e) {
         // Failure is logged and null is returned, so callers must handle null.
         ReportLog.print(e, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Create paintables for painter.
    */
   protected PainterPaintable createPaintable(float x, float y, float w, float h,
                                           Dimension sp, int fill, int border,
                                           ReportElement elem, Painter painter,
                                           int k, int spair, int epair) {
      // The painter is processed before the paintable is built from it.
      processPainter(painter);
      return new TextAreaPainterPaintable(x, y, w, h, sp, fill, border, elem,
                                          painter, k, spair, epair);
   }

   TextAreaPainter painter;
}
