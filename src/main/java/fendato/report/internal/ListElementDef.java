package fendato.report.internal;

import fendato.report.ListElement;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.ListElementInfo;

import java.awt.Dimension;

/**
 * This class describes the property of a list element.
 */
public class ListElementDef extends BindableFieldElementDef 
   implements ListElement, SelectElement
{
   /*
    * Empty constructor
    */
   public ListElementDef() {
   }

   /**
    * Constructor.
    */
   public ListElementDef(ReportSheet rsheet, String text, String datafield,
      Object[] selected, Object[] list, double width, double height) {
      // Selection is applied before the choices are set, while the new painter's choices and
      // values are still empty, so the items are kept as given and no choice-to-value mapping
      // happens here.
      super(rsheet, text, datafield, width, height);
      painter.setSelectedItems(selected);
      painter.setChoices(list);
   }

   /**
    * Constructor.
    */
   public ListElementDef(ReportSheet rsheet, String text, String datafield,
                         Object[] selected, Object[] list) {
      this(rsheet, text, datafield, selected, list, 0, 0);
   }

   /**
    * Create the painter.
    */
   @Override
   protected FieldPainter createPainter() {
      // This assigns the field as well as returning it. The field has no initializer, so a value
      // set here while a superclass constructor runs is not overwritten afterwards.
      painter = new ListPainter(this);
      return painter;
   }

   /**
    * Get list options. Return options and values.
    */
   public Object[] getChoices() {
      return painter.getChoices();
   }

   /**
    * Set the list options.
    */
   public void setChoices(Object[] list) {
      painter.setChoices(list);
   }

   /**
    * Get list option values. Return options and values.
    */
   public Object[] getValues() {
      return painter.getValues();
   }

   /**
    * Set the list option values.
    */
   public void setValues(Object[] values) {
      painter.setValues(values);
   }

   /**
    * Set list box items from query.
    * @param list list box items.
    */
   public void setQueryChoices(Object[] list) {
      painter.setQueryChoices(list);
   }

   /**
    * Set list values from query.
    * @param vals list values.
    */
   public void setQueryValues(Object[] vals) {
      painter.setQueryValues(vals);
   }

   /**
    * Get the selected items.
    */
   public Object[] getSelectedItems() {
      return painter.getSelectedItems();
   }

   /**
    * Set the selected items.
    */
   public void setSelectedItems(Object[] selected) {
      painter.setSelectedItems(selected);
   }

   /**
    * Get the warning message displayed when this field does not pass the
    * constraints.
    */
   public String getWarningMessage() {
      return painter.getWarningMessage();
   }

   /**
    * Set the warning message shown when this field does not pass the
    * constraints.
    */
   public void setWarningMessage(String warning) {
      painter.setWarningMessage(warning);
   }

   /**
    * Check if warning message is default.
    */
   public boolean isWarningDefault() {
      return painter.isWarningDefault();
   }

   /**
    * Set warning message default.
    */
   public void setWarningDefault(boolean def) {
      painter.setWarningDefault(def);
   }

   /**
    * Check if this field accept null value.
    */
   public boolean isOptional() {
      return painter.isOptional();
   }

   /**
    * Set if this field accept null value.
    */
   public void setOptional(boolean opt) {
      painter.setOptional(opt);
   }

   /**
    * If the choices from data source and query should be merged
    */
   @Override
   public boolean isMerged() {
      return painter.isMerged();
   }

   /**
    * Set if the choices from data source and query should be merged
    */
   @Override
   public void setMerged(boolean merged) {
      painter.setMerged(merged);
   }

   /**
    * Set the painter.
    * @param painter the specified painter.
    */
   public void setPainter(Painter painter) {
      super.setPainter(painter);
      // The superclass is updated first. Any painter that is not a ListPainter fails here with a
      // ClassCastException.
      this.painter = (ListPainter) painter;
   }

   @Override
   protected ElementInfo createElementInfo() {
      return new ListElementInfo();
   }

   /**
    * Get element information for this element. Element information
    * contains the fields in this element that needs to be serialized
    * to the outside wrokd.
    */
   @Override
   public ElementInfo getElementInfo() {
      ListElementInfo info = (ListElementInfo) super.getElementInfo();
      info.setSelectedItems(getSelectedItems());
      // Only the static values and choices are stored. Query-supplied entries are left out so they
      // are not saved as if they were fixed options.
      info.setValues(painter.getValues(false));
      info.setChoices(painter.getChoices(false));
      info.setBindingAttr(getBindingAttr());
      info.setOptional(isOptional());
      info.setMerged(isMerged());
      return info;
   }

   /**
    * Set element information to this element. Element information
    * contains the fields in this element that needs to be serialized
    * to the outside wrokd.
    */
   @Override
   public void setElementInfo(ElementInfo einfo) {
      ListElementInfo info = (ListElementInfo) einfo;
      super.setElementInfo(info);
      // Selection is restored after values and choices, so its choice-to-value mapping uses the
      // restored lists, not this element's previous ones. The array from info is rewritten in
      // place.
      setValues(info.getValues());
      setChoices(info.getChoices());
      setSelectedItems(info.getSelectedItems());
      setBindingAttr(info.getBindingAttr());
      setOptional(info.isOptional());
      setMerged(info.isMerged());
   }

   /**
    * Set the attribute that binds this element to a query.
    */
   public void setBindingAttr(BindingAttr attr) {
      super.setBindingAttr(attr);

      // A missing or blank binding empties the query lists, so getChoices and getValues fall back
      // to the static lists.
      if(attr == null || attr.isBlank()) {
         setQueryChoices(null);
         setQueryValues(null);
      }
   }


   /**
    * Get the type of this object.
    */
   public String getType() {
      return "List";
   }

   /**
    * Clone this object. Override because of clone painter is needed.
    */
   public Object clone() {
      try {
         // super.clone copies the painter reference only. Without a separate painter, the copy
         // would share selection and choices with this element and paint for the wrong element.
         ListElementDef def = (ListElementDef) super.clone();

         if(painter != null) {
            ListPainter painter2 = (ListPainter) painter.clone();
            painter2.setElement(def);
            def.setPainter(painter2);
         }

         return def;
      }
      catch(Exception e) {
         // Any failure is logged and null is returned, so callers must handle a null clone.
         ReportLog.print(e, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Create the paintable.
    */
   protected PainterPaintable createPaintable(float x, float y, float w, float h,
      Dimension max, int r1, int r2, ReportElement parent,
      Painter painter, int c1, int c2, int flags)
   {
      // The painter is prepared before the paintable wraps it.
      processPainter(painter);
      return new ListPainterPaintable(x, y, w, h, max, r1, r2,
                     parent, painter, c1, c2, flags);
   }

   private ListPainter painter;
}
