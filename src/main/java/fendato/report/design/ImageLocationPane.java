package fendato.report.design;

import fendato.report.internal.ImageLocation;
import fendato.util.Catalog;

import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A pane to enter where an image is: its path and the kind of path (a full
 * path, a resource, a path relative to the report or a URL), and if it is
 * embedded in the template.
 */
public class ImageLocationPane extends JPanel {
   /**
    * Create an empty image location pane.
    */
   public ImageLocationPane() {
      setLayout(new GridLayout(3, 1, 2, 2));

      for(int i = 0; i < LABELS.length; i++) {
         typeCB.addItem(Catalog.getString(LABELS[i]));
      }

      JPanel tpane = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
      tpane.add(new JLabel(Catalog.getString("Path Type") + ":"));
      tpane.add(typeCB);
      JPanel ppane = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
      ppane.add(new JLabel(Catalog.getString("Path") + ":"));
      ppane.add(pathTF);
      add(tpane);
      add(ppane);
      add(embedCB);
   }

   /**
    * Set if the image may be embedded in the template; if not, the choice
    * is not offered.
    */
   public void setEmbeddable(boolean embeddable) {
      embedCB.setVisible(embeddable);

      if(!embeddable) {
         embedCB.setSelected(false);
      }
   }

   /**
    * Get the location entered, or null if no path is entered.
    */
   public ImageLocation getImageLocation() {
      String path = pathTF.getText().trim();

      if(path.length() == 0) {
         return null;
      }

      ImageLocation loc = new ImageLocation(".");
      loc.setPath(path);
      loc.setPathType(TYPES[typeCB.getSelectedIndex()]);
      loc.setEmbedded(embedCB.isSelected());
      return loc;
   }

   private static final int[] TYPES = {
      ImageLocation.FULL_PATH, ImageLocation.RESOURCE, ImageLocation.RELATIVE_PATH,
      ImageLocation.IMAGE_URL};
   private static final String[] LABELS = {
      "Full Path", "Resource", "Relative Path", "URL"};

   private JComboBox typeCB = new JComboBox();
   private JTextField pathTF = new JTextField(25);
   private JCheckBox embedCB = new JCheckBox(Catalog.getString("Embedded"));
}
