/*
 * Shows one numeric field per caller-supplied label in a modal dialog and inserts their contents
 * at the caret as a comma-separated script array. The constructor builds one grid row per label,
 * and getText reads the fields back in the same order.
 */
package fendato.report.design.script;

import fendato.util.Catalog;
import fendato.util.internal.MetricNumField;
import fendato.util.internal.NumField;
import fendato.widget.Grid2Layout;

import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * JSNumbersEditor, script numbers editor.
 */
public class JSNumbersEditor extends JSValueEditor {
   /**
    * Create a numbers editor.
    * @param comp text component.
    * @param labels column labels.
    * @param typeName type name of the numbers.
    * @param metric metric flag.
    */
   public JSNumbersEditor(JTextComponent comp, String[] labels,
                          String typeName, boolean metric) {
      super(comp);

      JPanel spane = new JPanel();
      Grid2Layout layout = new Grid2Layout(new Insets(2, 2, 2, 2));
      spane.setLayout(layout);
      fields = new NumField[labels.length];

      // Each row holds the translated label, the field and a unit label; metric fields supply
      // their unit text through getLabel, while plain fields leave it empty.
      for(int i = 0; i < fields.length; i++) {
	 String ustr = "";

	 if(metric) {
	    fields[i] = new MetricNumField(8);
	    ustr = ((MetricNumField) fields[i]).getLabel();
	 }
	 else {
	    fields[i] = new NumField(8, true);
	 }

	 spane.add(new JLabel(Catalog.getString(labels[i])),
                   layout.at(i, 0, 1, 1, 4));
	 spane.add(fields[i], layout.at(i, 1, 1, 1, 1));
	 spane.add(new JLabel(ustr), layout.at(i, 2, 1, 1, 1));
      }

      addEditorComponent(spane);
      setTypeName(typeName);
   }

   protected String getText() {
      StringBuffer result = new StringBuffer("[");

      // Field text is copied as typed: three fields holding 1, 2 and 3 give [1,2,3], and an empty
      // middle field gives [1,,3].
      for(int i = 0; i < fields.length; i++) {
	 if(i > 0) {
	    result.append(",");
	 }

	 result.append(fields[i].getText());
      }

      result.append("]");
      return result.toString();
   }

   NumField[] fields;
}
