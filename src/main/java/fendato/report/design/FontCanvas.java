package fendato.report.design;

import fendato.util.Catalog;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A button that shows a font in itself and, when pressed, lets the user
 * choose the font's family, style and size.
 */
public class FontCanvas extends JButton {
   /**
    * Create the button with no font.
    */
   public FontCanvas() {
      setDisplayFont(null);
      addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            chooseFont();
         }
      });
   }

   /**
    * Get the font shown, null for none.
    */
   public Font getDisplayFont() {
      return dfont;
   }

   /**
    * Show a font, null for none.
    */
   public void setDisplayFont(Font font) {
      this.dfont = font;
      setText(font == null ? Catalog.getString("None") :
              font.getFamily() + " " + font.getSize());

      if(font != null) {
         setFont(font.deriveFont(getFont().getSize2D()));
      }
   }

   /**
    * Let the user choose the family, style and size of the font.
    */
   private void chooseFont() {
      String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment()
         .getAvailableFontFamilyNames();
      String[] styles = {Catalog.getString("Plain"), Catalog.getString("Bold"),
                         Catalog.getString("Italic"), Catalog.getString("Bold Italic")};
      Font font = dfont == null ? getFont() : dfont;
      JComboBox familyCB = new JComboBox(families);
      JComboBox styleCB = new JComboBox(styles);
      JSpinner sizeSP = new JSpinner(new SpinnerNumberModel(font.getSize(), 1, 200, 1));
      JPanel pane = new JPanel(new GridLayout(3, 2, 5, 5));

      familyCB.setSelectedItem(font.getFamily());
      styleCB.setSelectedIndex(font.getStyle() & 3);
      pane.add(new JLabel(Catalog.getString("Font") + ":"));
      pane.add(familyCB);
      pane.add(new JLabel(Catalog.getString("Style") + ":"));
      pane.add(styleCB);
      pane.add(new JLabel(Catalog.getString("Size") + ":"));
      pane.add(sizeSP);

      if(JOptionPane.showConfirmDialog(this, pane, Catalog.getString("Font"),
         JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
      {
         setDisplayFont(new Font((String) familyCB.getSelectedItem(),
                                 styleCB.getSelectedIndex(),
                                 ((Number) sizeSP.getValue()).intValue()));
      }
   }

   private Font dfont;
}
