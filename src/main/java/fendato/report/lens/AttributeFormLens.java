package fendato.report.lens;

import fendato.report.FormLens;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

/**
 * A form lens over another form whose presentation (fields per row, label
 * and field fonts and colors, underline) can be set; unset attributes come
 * from the form.
 */
public class AttributeFormLens implements FormLens, Serializable, Cloneable {
   /**
    * Create an attribute lens over an empty form (set later).
    */
   public AttributeFormLens() {
      this(new DefaultFormLens());
   }

   /**
    * Create an attribute lens over a form.
    */
   public AttributeFormLens(FormLens form) {
      this.form = form;
   }

   /**
    * Get the form.
    */
   public FormLens getForm() {
      return form;
   }

   /**
    * Set the form.
    */
   public void setForm(FormLens form) {
      this.form = form;
   }

   @Override
   public int getFieldCount() {
      return form.getFieldCount();
   }

   @Override
   public int getFieldPerRow() {
      return perRow > 0 ? perRow : form.getFieldPerRow();
   }

   /**
    * Set the number of fields per row.
    */
   public void setFieldPerRow(int perRow) {
      this.perRow = perRow;
   }

   @Override
   public Object getLabel(int idx) {
      return form.getLabel(idx);
   }

   @Override
   public Object getField(int idx) {
      return form.getField(idx);
   }

   @Override
   public int getWidth(int col) {
      return form.getWidth(col);
   }

   @Override
   public int getUnderline() {
      return underline != null ? underline.intValue() : form.getUnderline();
   }

   /**
    * Set the line style under the fields.
    */
   public void setUnderline(int style) {
      this.underline = Integer.valueOf(style);
   }

   @Override
   public Font getLabelFont(int idx) {
      return labelFont != null ? labelFont : form.getLabelFont(idx);
   }

   /**
    * Set the font of the labels.
    */
   public void setLabelFont(Font font) {
      this.labelFont = font;
   }

   @Override
   public Color getLabelForeground(int idx) {
      return labelFg != null ? labelFg : form.getLabelForeground(idx);
   }

   /**
    * Set the foreground of the labels.
    */
   public void setLabelForeground(Color color) {
      this.labelFg = color;
   }

   @Override
   public Color getLabelBackground(int idx) {
      return labelBg != null ? labelBg : form.getLabelBackground(idx);
   }

   /**
    * Set the background of the labels.
    */
   public void setLabelBackground(Color color) {
      this.labelBg = color;
   }

   @Override
   public Font getFont(int idx) {
      return font != null ? font : form.getFont(idx);
   }

   /**
    * Set the font of the fields.
    */
   public void setFont(Font font) {
      this.font = font;
   }

   @Override
   public Color getForeground(int idx) {
      return fg != null ? fg : form.getForeground(idx);
   }

   /**
    * Set the foreground of the fields.
    */
   public void setForeground(Color color) {
      this.fg = color;
   }

   @Override
   public Color getBackground(int idx) {
      return bg != null ? bg : form.getBackground(idx);
   }

   /**
    * Set the background of the fields.
    */
   public void setBackground(Color color) {
      this.bg = color;
   }

   /**
    * Make a copy over a copy of the form when it can be copied.
    */
   @Override
   public Object clone() {
      try {
         AttributeFormLens copy = (AttributeFormLens) super.clone();

         if(form instanceof DefaultFormLens) {
            copy.form = (FormLens) ((DefaultFormLens) form).clone();
         }

         return copy;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private FormLens form;
   private int perRow;
   private Integer underline;
   private Font labelFont;
   private Color labelFg;
   private Color labelBg;
   private Font font;
   private Color fg;
   private Color bg;
}
