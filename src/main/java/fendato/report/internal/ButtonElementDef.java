package fendato.report.internal;

import fendato.report.ButtonElement;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.internal.info.ButtonElementInfo;
import fendato.report.internal.info.ElementInfo;

import java.awt.Dimension;

/**
 * Button elements
 *
 * <tt>ButtonElementDef</tt> is a subclass of <tt>FieldElementDef</tt>
 * that display a non-editable button.
 */
public class ButtonElementDef extends FieldElementDef implements ButtonElement {
   /**
    * The painter that draws the button.
    */
   ButtonPainter painter;

   /**
    * Create a blank button element.
    */
   public ButtonElementDef() {
   }

   /**
    * Create a button element.
    * @param text button text.
    */
   public ButtonElementDef(ReportSheet sheet, String name, String col,
			   String text)
   {
      // Places the button at position 0, 0.
      this(sheet, name, col, text, 0, 0);
   }

   /**
    * Create a button element.
    * @param text button text.
    * @param x X position
    * @param y Y position
    */
   public ButtonElementDef(ReportSheet report, String name, String col,
			   String text, double x, double y) {
      super(report, name, col, x, y);

      // painter is expected to be set by createPainter while super(...) runs. The field has no
      // initializer, so that assignment is kept.
      painter.setText(text);
   }

   @Override
   protected FieldPainter createPainter() {
      // Assigns the typed field and returns the same object to the superclass, so both refer to
      // one painter.
      return painter = new ButtonPainter(this);
   }

   /**
    * Get the button text.
    */
   public String getText() {
      return painter.getText();
   }

   /**
    * Set the button text.
    * @param text button text.
    */
   public void setText(String text) {
      painter.setText(text);
   }

   @Override
   public void setPainter(Painter a) {
      super.setPainter(a);
      // Keeps the typed field in step with the superclass. A painter that is not a ButtonPainter
      // throws ClassCastException.
      painter = (ButtonPainter) a;
   }

   /**
    * Create the element information.
    */
   @Override
   protected ElementInfo createElementInfo() {
      return new ButtonElementInfo();
   }

   /**
    * Get the component information.
    */
   @Override
   public ElementInfo getElementInfo() {
      ButtonElementInfo info = (ButtonElementInfo) super.getElementInfo();
      // The text lives only in the painter, so it is copied into the info here.
      info.setText(getText());
      return info;
   }

   /**
    * Set the component information.
    */
   @Override
   public void setElementInfo(ElementInfo info) {
      ButtonElementInfo binfo = (ButtonElementInfo) info;
      super.setElementInfo(binfo);
      setText(binfo.getText());
   }

   /**
    * Get the element type.
    */
   @Override
   public String getType() {
      return "Button";
   }

   /**
    * Clone this element.
    */
   @Override
   public Object clone() {
      try {
	 // super.clone() leaves the copy pointing at this element's painter. The painter is cloned and
	 // rebound to the copy so the two elements do not share text.
	 ButtonElementDef val = (ButtonElementDef) super.clone();

	 // painter may not have been created
	 if(painter != null) {
	    ButtonPainter painter = (ButtonPainter) this.painter.clone();
	    painter.setElement(val);
      	    val.setPainter(painter);
	 }

	 return val;
      }
      catch(Exception e) {
	 ReportLog.print(e, ReportLog.ERROR);
	 return null;
      }
   }

   @Override
   protected PainterPaintable createPaintable(float x, float y, float width, float height,
                                              Dimension gsize, int hAlignment, int vAlignment, ReportElement elem, Painter painter,
                                              int posType, int offset, int option) {
      processPainter(painter);
      return new ButtonPainterPaintable(x, y, width, height, gsize, hAlignment, vAlignment,
                                        elem, painter, posType, offset, option);
   }
}
