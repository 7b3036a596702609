package fendato.report.internal;

import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.Size;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * ChoicePainter, the class to render a field as a choice.
 * The field has a number of choices and values. The choices are what is
 * shown, whereas the values are the actual values associated with the
 * choices. Choices and values fetched by a query may be set separately
 * and, if merged, are appended to the static choices and values.
 */
public class ChoicePainter extends FieldPainter {
   /**
    * Create a choice field.
    * @param elem the element that triggers the painting.
    */
   public ChoicePainter(ReportElement elem) {
      super(elem);
   }

   /**
    * Get the actual value associated with the current selected choice.
    */
   public Object getValue() {
      return getSelectedItem();
   }
   
   /**
    * Set the value of the field.
    * @param value the object that is one of the value in values,
    * e.g. the object that will be associated with the selected choice.
    */
   public void setValue(Object value) {
      setSelectedItem(value);
   }
   
   /**
    * Get the actual value of the selected choice.
    */
   public Object getSelectedItem() {
      return selected;
   }
   
   /**
    * Set the current selected item. The item <b>item</b> is an object
    * that exists in <tt>values</tt> and which will be used to select
    * the associated choice in <tt>choices</tt>.
    * @param item the selected item. null will reset the painter to
    * display no choice. If the object doesn't exist in <tt>values</tt>
    * but matches a choice, the value associated with that choice
    * is selected.
    */
   public void setSelectedItem(Object item) {
      // The item is stored first, so it stays as given when it matches neither a value nor a
      // choice, or when any of the three is null.
      this.selected = item;

      Object[] choices = getChoices();
      Object[] values = getValues();

      if(values == null || choices == null || item == null) {
         return;
      }

      // If the item is recognized as a value, then return immediately.
      for(int i = 0; i < values.length; i++) {
         // A value match wins over a choice match, so an item equal to both keeps its own
         // identity.
         if(values[i] != null && Tool.equals(values[i], item)) {
            return;
         }
      }

      // Bounded by both lengths so values[i] is always in range; the first matching choice decides
      // the value.
      for(int i = 0; i < choices.length && i < values.length; i++) {
         if(choices[i] != null && Tool.equals(choices[i], item)) {
            this.selected = values[i];
            return;
         }
      }
   }

   /**
    * Get the visual choices to be painted.
    */
   public Object[] getChoices() {
      return getChoices(true);
   }

   /**
    * Get the visual choices to be painted.
    */
   public Object[] getChoices(boolean merge) {
      // Static only when merging is off or no query choices exist; query choices replace the
      // static ones when not merged; otherwise static then query.
      if(!merge || qchoices.length == 0) {
         return choices;
      }
      else if(!merged) {
         return qchoices;
      }

      // A new array on each call. Example: 2 static and 3 query choices give 5 entries, the query
      // ones at indexes 2 to 4. Choices and values are concatenated independently, so pairs line
      // up only when the static arrays have equal length.
      Object[] merged = new Object[choices.length + qchoices.length];

      System.arraycopy(choices, 0, merged, 0, choices.length);
      System.arraycopy(qchoices, 0, merged, choices.length, qchoices.length);

      return merged;
   }
   
   /**
    * Set the visual choices to be painted.
    * @param choices the visual intuition of what will be selected.
    * The choices will be shown to the user so that he/she knows what
    * will be chosen. You can change the actual selection with the
    * setSelectedItem() or the setValue() function.
    * null will be replaced by <tt>new Object[0]</tt>.
    */
   public void setChoices(Object[] choices) {
      this.choices = choices == null ? new Object[0] : choices;
      // The cached preferred width depends only on the choices, so setValues does not clear it.
      this.longest = null;
   }

   /**
    * Get the actual values of the choices.
    */
   public Object[] getValues() {
      return getValues(true);
   }

   /**
    * Get the actual values of the choices.
    */
   public Object[] getValues(boolean merge) {
      if(!merge || qvalues.length == 0) {
         return values;
      }
      else if(!merged) {
         return qvalues;
      }

      Object[] merged = new Object[values.length + qvalues.length];

      System.arraycopy(values, 0, merged, 0, values.length);
      System.arraycopy(qvalues, 0, merged, values.length, qvalues.length);

      return merged;
   }

   /**
    * Set the "internal" values of the choices.
    * @param values the values for the choice items. If a selected
    * object doesn't match an item in <tt>values</tt>, it is matched
    * against <tt>choices</tt> and the associated value in <tt>values</tt>
    * is selected.
    * null will be replaced by <tt>new Object[0]</tt>.
    */
   public void setValues(Object[] values) {
      this.values = values == null ? new Object[0] : values;
   }

   /**
    * Set the visual choices to be painted of a query component.
    */
   public void setQueryChoices(Object[] choices) {
      qchoices = choices == null ? new Object[0] : choices;
      longest = null;
   }

   /**
    * Set the "internal" values of the choices of the query component.
    */
   public void setQueryValues(Object[] values) {
      qvalues = values == null ? new Object[0] : values;
   }

   /**
    * Get the warning message, or null if the default message is used.
    */
   public String getWarningMessage() {
      // A stored custom message is hidden while the default flag is set.
      return useDefault ? null : warning;
   }

   /**
    * Set the warning message.
    */
   public void setWarningMessage(String warning) {
      this.warning = warning;
   }

   /**
    * Is this a optional field, e.g. it is not required to select
    * a value from the list of values.
    */
   public boolean isOptional() {
      return optional;
   }

   /**
    * @param opt true to set the field as an optional field, false to set
    * this field as a required field.
    */
   public void setOptional(boolean opt) {
      this.optional = opt;
   }

   /**
    * Is the warning message default message.
    */
   public boolean isWarningDefault() {
      return useDefault;
   }
   
   /**
    * Set whether the warning message is default message.
    */
   public void setWarningDefault(boolean useDefault) {
      this.useDefault = useDefault;
   }

   /**
    * Is the query and static value merged together.
    */
   public boolean isMerged() {
      return merged;
   }

   /**
    * Set whether the query and static value merged together.
    */
   public void setMerged(boolean merged) {
      this.merged = merged;
      longest = null;
   }

   /**
    * Invalidate the selected item. The selected item will be invalidated
    * if it does not match the values list. A required field selects the
    * first value if nothing is selected.
    */
   public void invalidateSelectedItem(Object[] choices, Object[] values) {
      if(values != null && selected != null) {
         boolean matched = false;

         for(int i = 0; i < values.length; i++) {
            // The null check on values[i] only guards the equals call; the selection is never null
            // here, so null entries never match.
            if(selected == values[i] || (values[i] != null && 
               Tool.equals(values[i], selected)))
            {
               matched = true;
            }
         }

         if(!matched) {
            selected = null;
         }
      }

      // Only a required field falls back to the first value; an optional field may stay empty.
      if(!optional && selected == null && values != null &&
         values.length > 0)
      {
         selected = values[0];
      }
   }

   /**
    * Paint the field component.
    * The area <b>x</b>, <b>y</b>, <b>width</b>, <b>height</b> is the
    * paint area, starting from (x, y) with width <b>width</b> and 
    * height <b>height</b>.
    * @param g0 the graphics to render.
    * @param x the x-position of the field.
    * @param y the y-position of the field.
    * @param w the pixel width of the field.
    * @param h the pixel height of the field.
    */
   public void paint(Graphics g0, int x, int y, int w, int h) {
      Graphics g = transformGraphics(g0);

      g.setColor(elem.getForeground());
      g.setFont(elem.getFont());

      // paint the icon
      FontMetrics fm = Common.getFontMetrics(g.getFont());
      float fh = Common.getHeight(g.getFont(), fm);
      
      // The 16x16 icon is drawn at the right edge and centred vertically; with h = 20 it starts at
      // y + 2.
      g.drawImage(getIcon(), x + w - 16, y + (h - 16) / 2, null);

      Object[] choices = getChoices();
      Object[] values = getValues();

      // Painting can change the selection, for instance a required field with nothing selected
      // gets values[0].
      invalidateSelectedItem(choices, values);

      // The value's own text is shown when no choice pairs with it.
      String selected = this.selected == null ? "" : this.selected.toString();

      if(choices != null && this.selected != null) {
         // No break, so when the value occurs more than once the last paired choice is shown.
         for(int i = 0; i < choices.length && i < values.length; i++) {
            if(this.selected == values[i] || (values[i] != null &&
               Tool.equals(values[i], this.selected)))
            {
               selected = choices[i] == null ? "" : choices[i].toString();
            }
         }
      }

      // Baseline is the top of the vertically centred text plus the ascent. With h = 20, fh = 14
      // and ascent 11, it falls at y + 14.
      Common.drawString(g, selected, x + 1, y + (h - fh) / 2f + fm.getAscent());

      g.setColor(Color.gray);
      // draw3DRect covers width + 1 by height + 1 pixels, so the border spans w - 1 by h - 1.
      g.draw3DRect(x, y, w - 2, h - 2, false);
   }

   /**
    * Get the preferred size of the field.
    */
   public Dimension getPreferredSize() {
      // Cached until setChoices, setQueryChoices or setMerged clears it.
      if(longest == null) {
         longest = "";
         Object[] choices = getChoices();
         getValues();

         // must find longest choice, choices[0] is not
         // necessarily the longest
         for(int i = 0; i < choices.length; i++) {
            // Longest by character count, not by rendered width; on a tie the earlier choice is
            // kept.
            if(choices[i] != null && choices[i].toString().length() >
               longest.length())
            {
               longest = choices[i].toString();
            }
         }
      }
      
      Size fh = StyleCore.getTextSize(longest, elem.getFont(), 0);
      
      // 20 extra points leave room for the 16-pixel icon, and the height is at least 16 to fit it.
      // Example: text 80 by 12 gives 100 by 16.
      return new Dimension((int) (fh.width + 20), 
         Math.max((int) (fh.height + 2), 16));
   }

   /**
    * Clone this painter.
    */
   public Object clone() {
      try {
         ChoicePainter obj = (ChoicePainter) super.clone();
         obj.selected = this.selected;

         // Only the arrays are copied; their elements and the selection are shared with the clone.
         if(choices != null) {
            obj.choices = this.choices.clone();
         }
         if(values != null) {
            obj.values = this.values.clone();
         }
         if(qchoices != null) {
            obj.qchoices = this.qchoices.clone();
         }
         if(qvalues != null) {
            obj.qvalues = this.qvalues.clone();
         }

         return obj;
      }
      catch(Exception ex) {
         // On failure the error is logged and null is returned.
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return null;
   }
   
   protected Image getIcon() {
      // Loaded on first use and cached in a transient field.
      if(icon == null) {
         icon = Tool.getImage(this, icon_url);
            
         waitImage(icon);
      }
       
      return icon;
   }

   /**
    * Clear the painters data.
    */
   protected void clearData() {
      // Empty arrays, not null, because the getters read length without a null check.
      this.choices = new Object[0];
      this.values = new Object[0];
      this.qchoices = new Object[0];
      this.qvalues = new Object[0];
      this.selected = null;
   }

   static final String icon_url = "/fendato/report/images/choice_arrow.gif";
   private transient Image icon = null;
   private transient String longest = null;

   private Object selected; // the selected value
   private Object[] choices = new Object[0]; // the visual values
   private Object[] values = new Object[0]; // the internal values
   private Object[] qchoices = new Object[0]; // from query component
   private Object[] qvalues = new Object[0]; // from query component
   private String warning = null; // custom warning message
   private boolean optional = true; // optional or required choice
   private boolean merged = true; // if query and static value merged together
   private boolean useDefault = true; // if the warning message is default
}
