package fendato.util.internal;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A panel of titled groups of properties, one group below another in a grid
 * bag (components added with their own constraints go below the groups). A
 * group is given as rows of cells: a component, or a text shown as a label
 * ("" leaves the cell empty). Text fields stretch to the width of their cell.
 */
public class Property2Panel extends JPanel {
   /**
    * Create an empty panel.
    */
   public Property2Panel() {
      super(new GridBagLayout());
   }

   /**
    * Add a group of properties.
    * @param title the title of the group.
    * @param rows the rows of cells of the group.
    */
   public void add(String title, Object[][] rows) {
      JPanel group = new JPanel(new GridBagLayout());
      group.setBorder(new TitledBorder(title));

      for(int r = 0; r < rows.length; r++) {
         for(int c = 0; c < rows[r].length; c++) {
            Object cell = rows[r][c];
            Component comp = cell instanceof Component ? (Component) cell :
               new JLabel(cell == null ? "" : cell.toString());
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = c;
            gc.gridy = r;
            gc.anchor = GridBagConstraints.WEST;
            gc.insets = new Insets(2, 4, 2, 4);
            gc.fill = comp instanceof JTextField ? GridBagConstraints.HORIZONTAL :
               GridBagConstraints.NONE;
            gc.weightx = c == rows[r].length - 1 ? 1 : 0;
            group.add(comp, gc);
         }
      }

      GridBagConstraints gc = new GridBagConstraints();
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.weightx = 1;
      add(group, gc);
   }
}
