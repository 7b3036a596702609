/*
 * Edits a text field element's settings: the constructor adds a tab with column and default-text
 * inputs, setElement fills them from the element, and populateElement writes them back once the
 * base sheet accepts its own fields.
 */
package fendato.sree.design;

import fendato.report.ReportElement;
import fendato.report.design.DesignView;
import fendato.report.internal.TextFieldElementDef;
import fendato.util.internal.NumField;
import fendato.report.locale.Catalog;

import javax.swing.JTextField;

/**
 * TextFieldProperty is the property sheet for a text field.
 *
 */
class TextFieldProperty extends FieldProperty
{
   public TextFieldProperty(DesignView view)
   {
      super(view, Catalog.getString("TextField"));

      pane.add(Catalog.getString("TextField"),
	       new Object[][] {
		  {Catalog.getString("Columns")+":", colsTF},
		  {Catalog.getString("Default")+":", defTF}});
   }

   public void setElement(ReportElement obj)
   {
      super.setElement(obj);

      // The cast requires a TextFieldElementDef, and populateElement depends on elem, so
      // setElement must run first.
      elem = (TextFieldElementDef) obj;

      defTF.setText(elem.getText());
      colsTF.setValue(elem.getCols());
   }

   public boolean populateElement()
   {
      // If the base sheet rejects its fields, the columns and text are left unwritten.
      if(!super.populateElement()) {
	 return false;
      }

      elem.setCols(colsTF.intValue());
      elem.setText(defTF.getText());

      return true;
   }

   TextFieldElementDef elem;

   JTextField defTF = new JTextField(15);
   NumField colsTF = new NumField(3, true);
}
