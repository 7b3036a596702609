package fendato.util.gui;

import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * An editable combo box that remembers the values chosen in it: its list
 * is kept in a designer setting, newest first, and each new value selected
 * is added to the front of the list and saved there.
 */
public class EditableComboBox extends JComboBox {
   /**
    * Create a combo box whose list is kept in a setting.
    * @param key the designer setting (DesignEnv) holding the values,
    * separated by semicolons.
    */
   public EditableComboBox(String key) {
      this.key = key;
      setEditable(true);

      StringTokenizer tok = new StringTokenizer(
         DesignEnv.getProperty(key, ""), ";");

      while(tok.hasMoreTokens()) {
         addItem(tok.nextToken());
      }
   }

   /**
    * Select a value; a value not in the list is added to its front and the
    * list is saved in the setting.
    */
   public void setSelectedItem(Object item) {
      DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();

      if(item != null && item.toString().length() > 0 &&
         model.getIndexOf(item) < 0)
      {
         model.insertElementAt(item, 0);

         StringBuilder list = new StringBuilder();

         for(int i = 0; i < model.getSize(); i++) {
            list.append(i > 0 ? ";" : "").append(model.getElementAt(i));
         }

         DesignEnv.setProperty(key, list.toString());
      }

      super.setSelectedItem(item);
   }

   private String key;
}
