package fendato.report.internal;

import fendato.report.ChoiceElement;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.info.ChoiceElementInfo;
import fendato.report.internal.info.ElementInfo;

import java.awt.Dimension;

/**
 * Combo box elements
 *
 * <tt>ChoiceElementDef</tt> is a subclass of <tt>FieldElementDef</tt>
 * that display a non-editable combo box.
 */
public class ChoiceElementDef extends BindableFieldElementDef 
   implements ChoiceElement, SelectElement
{

   /**
    * The painter that draws the combo box.
    */
   private ChoicePainter painter;

   /**
    * Create a blank choice element.
    */
   public ChoiceElementDef() {
   }

   /**
    * Create a choice element.
    * @param obj the selected item.
    * @param choices the choices.
    */
   public ChoiceElementDef(ReportSheet report, String name, 
                           String col, Object obj, Object[] choices)
   {
      // Places the choice at position 0, 0.
      this(report, name, col, obj, choices, 0, 0);
   }
   
   /**
    * Create a choice element.
    * @param obj the selected item.
    * @param choices the choices.
    * @param x the x position.
    * @param y the y position.
    */
   public ChoiceElementDef(ReportSheet report, String name, 
                           String col, Object obj, Object[] choices, double x, double y)
   {
      super(report, name, col, x, y);
      
      // painter is expected to be set by createPainter while super(...) runs. The field has no
      // initializer, so that assignment is kept.
      painter.setSelectedItem(obj);
      painter.setChoices(choices);
   }   

   @Override
   protected FieldPainter createPainter() {
      // Assigns the typed field and returns the same object to the superclass, so both refer to
      // one painter.
      return painter = new ChoicePainter(this);
   }

   /**
    * Get the array of choices.
    */
   public Object[] getChoices() {
      return painter.getChoices();
   }
   
   /**
    * Set the array of choices.
    */
   public void setChoices(Object[] choices) {
      painter.setChoices(choices);
   }
   
   /**
    * Set the array of values.
    */
   public void setValues(Object[] values) {
      painter.setValues(values);
   }
   
   /**
    * Get the array of values.
    */
   public Object[] getValues() {
      return painter.getValues();
   }

   /**
    * Set query choices.
    */
   public void setQueryChoices(Object[] choices) {
      painter.setQueryChoices(choices);
   }

   /**
    * Set query values.
    */
   public void setQueryValues(Object[] values) {
      painter.setQueryValues(values);
   }

   public Object getSelectedItem() {
      return painter.getSelectedItem();
   }
   
   public void setSelectedItem(Object obj) {
      painter.setSelectedItem(obj);    
   }

   /**
    * Warning message and default flag are held by the painter, not by this element.
    */
   public String getWarningMessage(){ return painter.getWarningMessage(); }
   public void setWarningMessage(String msg) { painter.setWarningMessage(msg); }

   public boolean isWarningDefault(){ return painter.isWarningDefault(); }
   public void setWarningDefault(boolean isDefault) { painter.setWarningDefault(isDefault); }

   public boolean isOptional() {
      return painter.isOptional();
   }

   public void setOptional(boolean optional) {
      painter.setOptional(optional);
   }

   @Override
   public boolean isMerged() {
      return painter.isMerged();
   }

   @Override
   public void setMerged(boolean merged) {
      this.painter.setMerged(merged);
   }

   @Override
   public void setPainter(Painter a) {
      super.setPainter(a);
      // Keeps the typed field in step with the superclass. A painter that is not a ChoicePainter
      // throws ClassCastException.
      painter = (ChoicePainter) a;
   }
   
   /**
    * Create the element information.
    */
   @Override
   protected ElementInfo createElementInfo() {
      return new ChoiceElementInfo();
   }

   /**
    * Get the component information.
    */
   @Override
   public ElementInfo getElementInfo() {
      ChoiceElementInfo info = (ChoiceElementInfo) super.getElementInfo();
      info.setSelectedItem(getSelectedItem());
      // Values and choices are taken through the painter's false variants rather than this
      // element's getters. setElementInfo writes them back through setValues and setChoices.
      info.setValues(painter.getValues(false));
      info.setChoices(painter.getChoices(false));
      info.setBindingAttr(getBindingAttr());
      info.setOptional(isOptional());
      info.setMerged(isMerged());
      return info;
   }

   /**
    * Set the component information.
    */
   @Override
   public void setElementInfo(ElementInfo info) {
      ChoiceElementInfo binfo = (ChoiceElementInfo) info;
      // The superclass applies its part first. The selection is set after the values and choices,
      // so a selected choice maps to a restored value. setBindingAttr runs after the values and
      // choices are set, and a null or blank binding also clears the query choices and values.
      super.setElementInfo(info);
      setValues(binfo.getValues());
      setChoices(binfo.getChoices());
      setSelectedItem(binfo.getSelectedItem());
      setBindingAttr(binfo.getBindingAttr());
      setOptional(binfo.isOptional());
      setMerged(binfo.isMerged());
   }

   @Override
   public void setBindingAttr(BindingAttr attr) {
      super.setBindingAttr(attr);

      // With no usable binding, query choices and values are cleared so results from an earlier
      // binding do not remain.
      if(attr == null || attr.isBlank()) {
         setQueryChoices(null);
         setQueryValues(null);
      }
   }

   /**
    * Get the element type.
    */
   @Override
   public String getType() {
      return "Choice";
   }
   
   /**
    * Clone this element.
    */
   @Override
   public Object clone() {
      try {
         // super.clone() leaves the copy pointing at this painter. The painter is cloned and
         // rebound to the copy instead of being shared.
         ChoiceElementDef val = (ChoiceElementDef)super.clone();
   
         // painter may not have been created
         if(painter != null) {
            ChoicePainter painter = (ChoicePainter) this.painter.clone();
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
                                              int posType, int offset, int option)
   {
      processPainter(painter);
      return new ChoicePainterPaintable(x, y, width, height, gsize, hAlignment, vAlignment,
                                        elem, painter, posType, offset, option);
   }

   protected void clearData() {
   }
}
