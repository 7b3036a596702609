package fendato.report.design;

import fendato.report.internal.table.TableFormat;
import fendato.util.Catalog;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A pane to choose a format: its type (decimal, date, message, currency,
 * percent) and its pattern.
 */
public class FormatsPane extends JPanel {
   /**
    * Create a format pane with no format chosen.
    */
   public FormatsPane() {
      setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));

      for(int i = 0; i < LABELS.length; i++) {
         typeCB.addItem(Catalog.getString(LABELS[i]));
      }

      add(typeCB);
      add(new JLabel(Catalog.getString("Pattern") + ":"));
      add(specTF);
      typeCB.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            specTF.setEnabled(typeCB.getSelectedIndex() > 0);
         }
      });
      specTF.setEnabled(false);
   }

   /**
    * Check the chosen format; a pattern the type does not take is reported
    * and refused.
    * @return true if the format is right.
    */
   public boolean update() {
      String type = getFormatType();

      if(type != null && TableFormat.getFormat(type, getFormatSpec()) == null) {
         JOptionPane.showMessageDialog(this,
            Catalog.getString("Wrong format pattern") + ": " + getFormatSpec());
         return false;
      }

      return true;
   }

   /**
    * Get the type of the format (DecimalFormat, DateFormat, MessageFormat,
    * CurrencyFormat, PercentFormat), or null for none.
    */
   public String getFormatType() {
      int idx = typeCB.getSelectedIndex();
      return idx <= 0 ? null : TYPES[idx];
   }

   /**
    * Get the pattern of the format.
    */
   public String getFormatSpec() {
      return specTF.getText();
   }

   private static final String[] TYPES = {
      null, "DecimalFormat", "DateFormat", "MessageFormat", "CurrencyFormat",
      "PercentFormat"};
   private static final String[] LABELS = {
      "(none)", "Decimal", "Date", "Message", "Currency", "Percent"};

   private JComboBox typeCB = new JComboBox();
   private JTextField specTF = new JTextField(15);
}
