package fendato.report.design.binding;

import fendato.report.internal.binding.SourceAttr;
import fendato.util.Catalog;
import fendato.util.internal.NumField;
import fendato.util.internal.Property2Panel;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Source option pane which includes options other then sql/query/source
 * properties that applies to the source. For example, max row limit and
 * timeout applied to all sources.
 */
public class SourceOptionPane extends JPanel {
   public SourceOptionPane() {
      setLayout(new BorderLayout());

      Property2Panel pane = new Property2Panel();
      pane.add(Catalog.getString("Options"),
	       new Object[][] {
		  {Catalog.getString("Maximum Number of Rows") + ":", rowlimitTF,
		      "   ", "   ", Catalog.getString("Query Timeout (seconds)") + ":",
		      timeoutTF}
	       });

      add(pane, BorderLayout.CENTER);
   }

   /**
    * Populate this pane with source attributes.
    */
   public void populate(SourceAttr attr) {
      String val;

      // An absent hint clears the field's text, so earlier text does not carry over.
      if((val = attr.getProperty("__HINT_MAX_ROWS__")) != null) {
         rowlimitTF.setText(val);
      }
      else {
         rowlimitTF.setText("");
      }

      if((val = attr.getProperty("__HINT_TIMEOUT__")) != null) {
         timeoutTF.setText(val);
      }
      else {
         timeoutTF.setText("");
      }
   }

   /**
    * Populate the source attributes from this pane's settings.
    */
   public void update(SourceAttr attr) {
      // An empty field removes the hint by setting null; otherwise the parsed integer is stored as
      // text, e.g. "500".
      if(rowlimitTF.getText().length() > 0) {
         attr.setProperty("__HINT_MAX_ROWS__", rowlimitTF.intValue() + "");
      }
      else {
         attr.setProperty("__HINT_MAX_ROWS__", null);
      }

      if(timeoutTF.getText().length() > 0) {
         attr.setProperty("__HINT_TIMEOUT__", timeoutTF.intValue() + "");
      }
      else {
         attr.setProperty("__HINT_TIMEOUT__", null);
      }
   }

   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      // JPanel.setEnabled does not reach child components, so the fields are locked explicitly.
      rowlimitTF.setEditable(enabled);
      timeoutTF.setEditable(enabled);
   }

   NumField rowlimitTF = new NumField(5, true);
   NumField timeoutTF = new NumField(5, true);
}
