package fendato.report.design;

import fendato.report.StyleConstants;
import fendato.report.internal.Common;
import fendato.util.Catalog;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box to choose a line style of StyleConstants, among the styles
 * no wider than a width.
 */
public class LineCombo extends JComboBox {
   /**
    * Create a line style combo box.
    * @param maxWidth the widest line offered (points).
    */
   public LineCombo(int maxWidth) {
      for(int i = 0; i < STYLES.length; i++) {
         if(Common.getLineWidth(STYLES[i]) <= maxWidth) {
            addItem(Integer.valueOf(STYLES[i]));
         }
      }

      setRenderer(new DefaultListCellRenderer() {
         public Component getListCellRendererComponent(JList list, Object value, int index,
                                                       boolean selected, boolean focus) {
            String name = value == null ? null :
               Common.getLineStyleName(((Integer) value).intValue());
            return super.getListCellRendererComponent(
               list, name == null ? Catalog.getString("None") : Catalog.getString(name),
               index, selected, focus);
         }
      });
   }

   /**
    * Create a line style combo box with a style selected.
    * @param maxWidth the widest line offered (points).
    * @param style the style selected.
    */
   public LineCombo(int maxWidth, int style) {
      this(maxWidth);
      setSelectedLineStyle(style);
   }

   /**
    * Get the selected line style.
    */
   public int getSelectedLineStyle() {
      Object item = getSelectedItem();
      return item == null ? StyleConstants.NO_BORDER : ((Integer) item).intValue();
   }

   /**
    * Select a line style.
    */
   public void setSelectedLineStyle(int style) {
      setSelectedItem(Integer.valueOf(style));
   }

   private static final int[] STYLES = {StyleConstants.NO_BORDER,
      StyleConstants.ULTRA_THIN_LINE, StyleConstants.THIN_THIN_LINE, StyleConstants.THIN_LINE,
      StyleConstants.MEDIUM_LINE, StyleConstants.THICK_LINE, StyleConstants.DOT_LINE,
      StyleConstants.DASH_LINE, StyleConstants.MEDIUM_DASH, StyleConstants.LARGE_DASH,
      StyleConstants.DOUBLE_LINE, StyleConstants.RAISED_3D, StyleConstants.LOWERED_3D,
      StyleConstants.DOUBLE_3D_RAISED, StyleConstants.DOUBLE_3D_LOWERED};
}
