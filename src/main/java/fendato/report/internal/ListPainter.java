package fendato.report.internal;

import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * This class describes the properties of a list element print layout.
 */
public class ListPainter extends FieldPainter {
   /**
    * Create a painter.
    */
   public ListPainter(ReportElement elem) {
      super(elem);
   }

   /**
    * Get the value.
    */
   public Object getValue() {
      return getSelectedItems();
   }

   /**
    * Set the value.
    */
   public void setValue(Object text) {
      // A non-array value, including null, is wrapped as a one-element array. So setValue(null)
      // stores a single null selection instead of keeping the old one.
      setSelectedItems(text instanceof Object[] ? (Object[]) text
         : new Object[] { text });
   }

   /**
    * Get the list item.
    * @return the textual list selections.
    */
   public Object[] getSelectedItems() {
      return selected;
   }

   /**
    * Set the list item.
    * @param sel the textual list selections.
    */
   public void setSelectedItems(Object[] sel) {
      // Selected labels are turned into values by index, editing the caller's array in place and
      // keeping it. For example, choices {"A","B"}, values {1,2} and sel {"B"} make sel {2}.
      // Entries that match no choice stay as given, and a null sel leaves the previous selection
      // unchanged.
      Object[] choices = getChoices();
      Object[] values = getValues();

      if(values == null || choices == null || sel == null) {
         return;
      }

      for(int i = 0; i < choices.length; i++) {
         // choices without a matching value or null choices can't be mapped
         if(i >= values.length || choices[i] == null) {
            continue;
         }

         for(int j = 0; j < sel.length; j++) {
            if(choices[i].equals(sel[j])) {
               sel[j] = values[i];
               // Each choice rewrites at most the first matching entry, so a repeated label is
               // mapped only once.
               break;
            }
         }
      }

      selected = (sel == null) ? new Object[0]: sel;
   }

   /**
    * Get list options. Return options and values.
    */
   public Object[] getChoices() {
      return getChoices(true);
   }

   /**
    * Get list options. Return options and values.
    */
   public Object[] getChoices(boolean includeQuery) {
      // With no query entries, the static choices are returned. Unmerged, the query list replaces
      // them. Merged, the static list is followed by the query list, so 2 static plus 3 query
      // entries give 5. getValues follows the same rule, which keeps both lists aligned by index
      // when their lengths match pairwise.
      if(!includeQuery || queryChoices.length == 0) {
         return choices;
      }

      if(!merged) {
         return queryChoices;
      }

      Object[] newChoices = new Object[choices.length + queryChoices.length];
      System.arraycopy(choices, 0, newChoices, 0, choices.length);
      System.arraycopy(queryChoices, 0, newChoices, choices.length,
                       queryChoices.length);
      return newChoices;
   }

   /**
    * Set the list options.
    */
   public void setChoices(Object[] list) {
      choices = (list == null) ? new Object[0] : list;
      // Clearing the cached width forces getPreferredSize to measure the new choices.
      preferredWidth = 0;
   }

   /**
    * Get list option values.These values should be passed to a
    * query condition when the report is executed.
    */
   public Object[] getValues() {
      return getValues(true);
   }

   /**
    * Get list option values.These values should be passed to a
    * query condition when the report is executed.
    */
   public Object[] getValues(boolean includeQuery) {
      if(!includeQuery || queryValues.length == 0) {
         return values;
      }

      if(!merged) {
         return queryValues;
      }

      Object[] newValues = new Object[values.length + queryValues.length];
      System.arraycopy(values, 0, newValues, 0, values.length);
      System.arraycopy(queryValues, 0, newValues, values.length,
                       queryValues.length);
      return newValues;
   }

   /**
    * Set the list option values.
    */
   public void setValues(Object[] values) {
      this.values = (values == null) ? new Object[0] : values;
   }

   /**
    * Set list box items from query.
    * @param list list box items.
    */
   public void setQueryChoices(Object[] list) {
      this.queryChoices = (list == null) ? new Object[0] : list;
      preferredWidth = 0;
   }

   /**
    * Set list values from query.
    * @param vals list values.
    */
   public void setQueryValues(Object[] vals) {
      this.queryValues = (vals == null) ? new Object[0] : vals;
   }

   /**
    * Get the warning message displayed when this field does not pass the
    * constraints.
    */
   public String getWarningMessage() {
      // While the default flag is set, null is returned even if a custom message is stored.
      return useDefault ? null : warning;
   }

   /**
    * Set the warning message shown when this field does not pass the
    * constraints.
    */
   public void setWarningMessage(String warning) {
      this.warning = warning;
   }

   /**
    * Check if this field accept null value.
    */
   public boolean isOptional() {
      return optional;
   }

   /**
    * Set if this field accept null value.
    */
   public void setOptional(boolean optional) {
      this.optional = optional;
   }

   /**
    * Check if warning message is default.
    */
   public boolean isWarningDefault() {
      return useDefault;
   }

   /**
    * Set warning message default.
    */
   public void setWarningDefault(boolean def) {
      useDefault = def;
   }

   /**
    * If the choices from data source and query should be merged
    */
   public boolean isMerged() {
      return merged;
   }

   /**
    * Set if the choices from data source and query should be merged
    */
   public void setMerged(boolean merged) {
      this.merged = merged;
      preferredWidth = 0;
   }

   /**
    * Paint the component.
    */
   @Override
   public void paint(Graphics g, int x, int y, int w, int h) {
      g = transformGraphics(g);

      g.setColor(elem.getForeground());
      g.setFont(elem.getFont());

      FontMetrics fm = Common.getFontMetrics(g.getFont());
      // Each row takes one line height. The first baseline sits one max ascent below the top.
      int step = (int)Common.getHeight(g.getFont(), fm);
      int texty = y + fm.getMaxAscent();
      int boty = y + h - fm.getMaxDescent();
      Object[] arr = getChoices();
      Object[] vals = getValues();

      // Rows stop once a baseline would pass the bottom less the max descent, so choices beyond
      // the box height are not drawn. A null choice is skipped but still uses up its row.
      for(int i = 0; i < arr.length && texty < boty; i++, texty += step) {
         if(arr[i] == null) {
            continue;
         }

         if(selected != null) {
            boolean sel = false;

            // Highlighting compares selected items with the value at the same index. A choice with
            // no matching value is never highlighted.
            if(vals == null || i >= vals.length) {
               sel = false;
            }
            else {
               for(int j = 0; j < selected.length; j++) {
                  // The identity test also lets a null selection match a null value.
                  if(selected[j] == vals[i] ||
                     (selected[j] != null && Tool.equals(selected[j], vals[i])))
                  {
                     sel = true;
                     break;
                  }
               }
            }

            if(sel) {
               g.setColor(Color.lightGray);
               g.fillRect(x, texty - fm.getMaxAscent(), w - 2, step);
               g.setColor(elem.getForeground());
            }
         }

         g.drawString(arr[i].toString(), x, texty);
      }

      g.setColor(Color.gray);
      g.draw3DRect(x, y, w - 2, h - 2, false);
   }

   /**
    * Get the preferred size of the component.
    */
   @Override
   public Dimension getPreferredSize() {
      // Zero marks the cached width as stale.
      if(preferredWidth == 0) {
         String max = "";
         Object[] arr = getChoices();
         getValues();

         for(int i = 0; i < arr.length; i++) {
            // The longest entry is picked by character count, not by measured pixel width.
            if(arr[i] != null && arr[i].toString().length() > max.length()) {
               max = arr[i].toString();
            }
         }

         preferredWidth = (int) Common.stringWidth(max, elem.getFont());

         // Lists with four or more entries get 10 extra pixels of width.
         if(arr.length >= 4) {
            preferredWidth += 10;
         }

         // to make sure the boxes are not too thin
         preferredWidth = Math.max(preferredWidth, 30);
      }

      // The preferred height is always 50, whatever the number of entries.
      return new Dimension(preferredWidth, 50);
   }

   /**
    * Clone this painter.
    */
   @Override
   public Object clone() {
      try {
         ListPainter painter2 = (ListPainter) super.clone();

         // The arrays are copied so the clone can be changed on its own. The elements inside them
         // are still shared.
         if(selected != null) {
            painter2.selected = selected.clone();
         }

         if(choices != null) {
            painter2.choices = choices.clone();
         }

         if(values != null) {
            painter2.values = values.clone();
         }

         if(queryChoices != null) {
            painter2.queryChoices = queryChoices.clone();
         }

         if(queryValues != null) {
            painter2.queryValues = queryValues.clone();
         }

         return painter2;
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Clear the painter data.
    */
   @Override
   protected void clearData() {
      choices = new Object[0];
      values = new Object[0];
      queryChoices = new Object[0];
      queryValues = new Object[0];
      selected = new Object[0];
   }

   /**
    * Because the field is transient, it is zero after deserialization, so the width is measured
    * again on first use.
    */
   private transient int preferredWidth = 0;
   private Object[] selected = new Object[0];
   private Object[] choices = new Object[0];
   private Object[] values = new Object[0];
   private Object[] queryChoices = new Object[0];
   private Object[] queryValues = new Object[0];
   private String warning = null;
   private boolean optional = true;
   /**
    * Merging is on by default, so query entries are appended to the static ones unless this is
    * turned off.
    */
   private boolean merged = true;
   private boolean useDefault = true;
}
