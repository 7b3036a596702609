/*
 * A combo box whose items are a "none" entry, thirteen standard colors and a trailing "other"
 * entry. The renderer draws colors as swatches. The action listener keeps the last real choice and
 * opens a color chooser when "other" is picked. setSelectedColor adds unlisted colors just before
 * "other".
 */
package fendato.widget;

import fendato.util.Catalog;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box to choose a color: none, the standard colors, or another
 * color picked in a color chooser.
 */
public class ColorComboBox extends JComboBox {
   /**
    * Create a color combo box with no color selected.
    */
   public ColorComboBox() {
      addItem(NONE);

      for(int i = 0; i < COLORS.length; i++) {
         addItem(COLORS[i]);
      }

      addItem(OTHER);
      setRenderer(new DefaultListCellRenderer() {
         public Component getListCellRendererComponent(JList list, Object value, int index,
                                                       boolean selected, boolean focus) {
            // Color items are passed as empty text so the label never shows the Color's toString;
            // the blank text then sets the swatch width.
            Component comp = super.getListCellRendererComponent(
               list, value instanceof Color ? "" : value, index, selected, focus);

            if(value instanceof Color) {
               setBackground((Color) value);
               setText("      ");
            }

            return comp;
         }
      });
      addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // On cancel the chooser returns null and last is restored; if last is null, that
            // selects NONE.
            if(getSelectedItem() == OTHER) {
               Color color = JColorChooser.showDialog(ColorComboBox.this,
                  Catalog.getString("Color"), last);
               setSelectedColor(color != null ? color : last);
            }
            else {
               // NONE yields null here, so last only holds a real color or null.
               last = getSelectedColor();
            }
         }
      });
   }

   /**
    * Get the selected color, null for none.
    */
   public Color getSelectedColor() {
      Object item = getSelectedItem();
      return item instanceof Color ? (Color) item : null;
   }

   /**
    * Select a color, null for none; a color not in the list is added.
    */
   public void setSelectedColor(Color color) {
      if(color == null) {
         setSelectedItem(NONE);
         return;
      }

      boolean found = false;

      for(int i = 0; i < getItemCount() && !found; i++) {
         found = color.equals(getItemAt(i));
      }

      if(!found) {
         // Index getItemCount() - 1 is just before OTHER. For example, with 15 items the new color
         // goes to index 14 and OTHER moves to 15, staying last.
         insertItemAt(color, getItemCount() - 1);
      }

      setSelectedItem(color);
   }

   private static final String NONE = Catalog.getString("None");
   private static final String OTHER = Catalog.getString("Other") + "...";
   private static final Color[] COLORS = {
      Color.black, Color.darkGray, Color.gray, Color.lightGray, Color.white, Color.red,
      Color.pink, Color.orange, Color.yellow, Color.green, Color.magenta, Color.cyan,
      Color.blue};
   private Color last;
}
