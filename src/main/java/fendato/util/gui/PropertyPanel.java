package fendato.util.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class provides a convenient way for a component that has a list of
 * properties to display and adjust with a GUI.
 */
public class PropertyPanel extends JPanel {
   /**
    * Constructor.<br>
    * Creates an empty property panel using a grid bag layout.
    */
   public PropertyPanel() {
      super();

      setLayout(new GridBagLayout());
   }

   /**
    * Constructor.<br>
    * Creates an empty property panel using the given insets around each field.
    */
   public PropertyPanel(Insets insets) {
      this();

      // This replaces the default 5-pixel insets. Only fields added by a later setFields call use
      // it.
      this.insets = insets;
   }

   /**
    * Set the properties being displayed on this panel.
    * @param fields a two dimension array of fields to be displayed.
    */
   public void setFields(Object[][] fields) {
      // Each outer element is one grid row. Each inner element is one cell in that row. A null
      // cell throws a NullPointerException at its toString call.
      for(int i = 0; i < fields.length; i++) {
	 for(int j = 0; j < fields[i].length; j++) {
	    GridBagConstraints cns = new GridBagConstraints();

	    if(j == fields[i].length - 1) {
	       // The last cell of a row takes the remaining columns, so the next row starts on a new
	       // line.
	       cns.gridwidth = cns.REMAINDER;
	    }

	    cns.weightx = 1;
	    cns.weighty = 0;
	    cns.anchor = cns.WEST;
	    cns.insets = insets;

	    if(fields[i][j] instanceof Component) {
	       add((Component) fields[i][j], cns);
	    }
	    else if(fields[i][j] instanceof Object[]) {
	       // A nested array becomes a one-row sub-panel with only a 4-pixel right gap between its
	       // cells.
	       PropertyPanel panel = new PropertyPanel(new Insets(0, 0, 0, 4));

	       panel.setFields(new Object[][] {(Object[]) fields[i][j]});
	       add(panel, cns);
	    }
	    else {
	       // Plain values become right-aligned labels, so each caption sits against the field
	       // beside it.
	       cns.anchor = cns.EAST;
	       add(new JLabel(fields[i][j].toString()), cns);
	    }
	 }
      }

      // This trailing filler has weighty 1, so it takes all spare height and keeps the rows packed
      // at the top.
      GridBagConstraints cns = new GridBagConstraints();
      cns.weightx = 1;
      cns.weighty = 1;
      add(new JLabel(""), cns);
   }

   Insets insets = new Insets(5, 5, 5, 5);
}
