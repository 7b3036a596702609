/*
 * Presents a modal dialog with three mutually exclusive alignment radio buttons. It inserts the
 * matching StyleReport constant name as script text at the caret when the base dialog's OK is
 * pressed. The constructor lays out and groups the buttons, and getText maps the chosen button to
 * its constant.
 */
package fendato.report.design.script;

import fendato.util.Catalog;
import fendato.widget.VFlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

/**
 * JSAlignmentEditor, script alignment editor.
 */
public class JSAlignmentEditor extends JSValueEditor {
   /**
    * Create a alignment editor.
    */
   public JSAlignmentEditor(JTextComponent comp) {
      super(comp);

      JPanel cb = new JPanel();
      VFlowLayout layout = new VFlowLayout(16, 5,5);

      cb.setLayout(layout);
      cb.add(leftCB);
      cb.add(centerCB);
      cb.add(rightCB);

      // One group makes the buttons exclusive, and Left is preselected, so a button is selected
      // from the start.
      ButtonGroup bg = new ButtonGroup();
      bg.add(leftCB);
      bg.add(centerCB);
      bg.add(rightCB);
      leftCB.setSelected(true);

      JPanel p = new JPanel();
      p.add(cb);

      addEditorComponent(p);

      setTypeName("Alignment");
   }

   /**
    * Checks left, center, then right, and returns the first selected one's constant; for example,
    * choosing Center yields StyleReport.CENTER.
    */
   protected String getText() {
      if(leftCB.isSelected()) {
	 return "StyleReport.LEFT";
      }
      else if(centerCB.isSelected()) {
	 return "StyleReport.CENTER";
      }
      else if(rightCB.isSelected()) {
	 return "StyleReport.RIGHT";
      }
      else {
	 return "";
      }
   }

   JRadioButton leftCB = new JRadioButton(Catalog.getString("Left")),
      centerCB = new JRadioButton(Catalog.getString("Center")),
      rightCB = new JRadioButton(Catalog.getString("Right"));
}
