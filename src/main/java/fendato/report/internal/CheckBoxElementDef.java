package fendato.report.internal;

import fendato.report.CheckBoxElement;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.internal.info.CheckBoxElementInfo;
import fendato.report.internal.info.ElementInfo;

import java.awt.Dimension;

/**
 * Check box elements
 *
 * <tt>CheckBoxElementDef</tt> is a subclass of <tt>FieldElementDef</tt>
 * that display a non-editable check box.
 */
public class CheckBoxElementDef extends FieldElementDef
   implements CheckBoxElement
{
   /**
    * The painter that draws the check box.
    */
   CheckBoxPainter painter;

   /**
    * Create a blank check box element.
    */
   public CheckBoxElementDef() {
   }

   /**
    * Create a checkbox element.
    * @param text text to the right of checkbox
    * @param selected true to set check
    */
   public CheckBoxElementDef(ReportSheet report, String name, String col,
			     String text, boolean selected)
   {
      // Places the check box at position 0, 0.
      this(report, name, col, text, selected, 0, 0);
   }

   /**
    * Create a checkbox element.
    * @param text text to the right of checkbox
    * @param selected true to set check
    * @param x X position
    * @param y Y position
    */
   public CheckBoxElementDef(ReportSheet report, String name, String col,
			     String text, boolean selected, double x, double y) {
      super(report, name, col, x, y);

      // painter is expected to be set by createPainter while super(...) runs. The field has no
      // initializer, so that assignment is kept.
      painter.setText(text);
      painter.setSelected(selected);
   }

   public CheckBoxElementDef(ReportSheet report, String name, String col,
			     String text, String data, boolean selected) {
      this(report, name, col, text, selected);
      // The data value is set after the delegated constructor has created the painter.
      painter.setData(data);
   }

   @Override
   protected FieldPainter createPainter() {
      // Assigns the typed field and returns the same object to the superclass, so both refer to
      // one painter.
      return painter = new CheckBoxPainter(this);
   }

   /**
    * Get the text of this element.
    */
   public String getText() {
      return painter.getText();
   }

   /**
    * Set the text of this element.
    */
   public void setText(String text) {
      painter.setText(text);
   }

   /**
    * Get data value.
    */
   public String getData() {
      return painter.getData();
   }

   /**
    * Set data value.
    */
   public void setData(String text) {
      painter.setData(text);
   }

   /**
    * Is this box selected.
    */
   public boolean isSelected() {
      return painter.isSelected();
   }

   /**
    * Select/deselect the box.
    */
   public void setSelected(boolean selected) {
      painter.setSelected(selected);
   }

   /**
    * Check if this checkbox is parameterized.
    */
   public boolean isParameterized() {
      return parameterized;
   }

   /**
    * Set this checkbox parameterized attribute.
    */
   public void setParameterized(boolean parameterized) {
      this.parameterized = parameterized;
   }

   @Override
   public void setPainter(Painter a) {
      super.setPainter(a);
      // Keeps the typed field in step with the superclass. A painter that is not a CheckBoxPainter
      // throws ClassCastException.
      painter = (CheckBoxPainter) a;
   }

   /**
    * Create the element information.
    */
   @Override
   protected ElementInfo createElementInfo() {
      return new CheckBoxElementInfo();
   }

   /**
    * Get the component information.
    */
   @Override
   public ElementInfo getElementInfo() {
      CheckBoxElementInfo info = (CheckBoxElementInfo) super.getElementInfo();
      info.setText(getText());
      // Only text and selection go into the info. The data value and parameterized stay on the
      // element.
      info.setSelected(isSelected());
      return info;
   }

   /**
    * Set the component information.
    */
   @Override
   public void setElementInfo(ElementInfo info) {
      CheckBoxElementInfo cinfo = (CheckBoxElementInfo) info;
      super.setElementInfo(cinfo);
      setText(cinfo.getText());
      // Runs after the superclass has applied its part of the info.
      setSelected(cinfo.isSelected());
   }

   /**
    * Get the element type.
    */
   @Override
   public String getType() {
      return "CheckBox";
   }

   /**
    * Clone this element.
    */
   @Override
   public Object clone() {
      try {
	 // super.clone() copies parameterized but leaves the copy pointing at this painter. The
	 // painter is therefore cloned and rebound to the copy below.
	 CheckBoxElementDef val = (CheckBoxElementDef) super.clone();

	 // painter may not have been created
	 if(painter != null) {
	    CheckBoxPainter painter = (CheckBoxPainter) this.painter.clone();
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
      return new CheckBoxPainterPaintable(x, y, width, height, gsize, hAlignment, vAlignment,
                                          elem, painter, posType, offset, option);
   }

   protected boolean parameterized = false;
}
