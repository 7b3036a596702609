/*
 * Offers seven mutually exclusive table-of-contents styles as radio buttons in a modal dialog and
 * inserts the selected style name at the caret as a single-quoted script string. Each button's
 * label matches the string it produces. Adding a style therefore means adding a field, laying it
 * out, grouping it and extending getText.
 */
package fendato.report.design.script;

import fendato.widget.VFlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

/**
 * JSTOCEditor, script TOC editor.
 */
public class JSTOCEditor extends JSValueEditor {
   /**
    * Create a toc editor.
    */
   public JSTOCEditor(JTextComponent comp) {
      super(comp);

      JPanel cb = new JPanel();
      VFlowLayout layout = new VFlowLayout(16, 5,5);

      cb.setLayout(layout);
      cb.add(defaultCB);
      cb.add(classicCB);
      cb.add(distinctiveCB);
      cb.add(fancyCB);
      cb.add(modernCB);
      cb.add(formalCB);
      cb.add(simpleCB);

      // With DEFAULT preselected in a single group, one button is selected from the start, so
      // getText returns a quoted name rather than the empty fallback.
      ButtonGroup bg = new ButtonGroup();
      bg.add(defaultCB);
      bg.add(classicCB);
      bg.add(distinctiveCB);
      bg.add(fancyCB);
      bg.add(modernCB);
      bg.add(formalCB);
      bg.add(simpleCB);
      defaultCB.setSelected(true);

      JPanel p = new JPanel();
      p.add(cb);

      addEditorComponent(p);
      setTypeName("TOC");
   }

   /**
    * Tests the buttons in layout order and returns the first one selected; for example, the fourth
    * button yields 'FANCY'.
    */
   protected String getText() {
      if(defaultCB.isSelected()) {
	 return "'DEFAULT'";
      }
      else if(classicCB.isSelected()) {
	 return "'CLASSIC'";
      }
      else if(distinctiveCB.isSelected()) {
	 return "'DISTINCTIVE'";
      }
      else if(fancyCB.isSelected()) {
	 return "'FANCY'";
      }
      else if(modernCB.isSelected()) {
	 return "'MODERN'";
      }
      else if(formalCB.isSelected()) {
	 return "'FORMAL'";
      }
      else if(simpleCB.isSelected()) {
	 return "'SIMPLE'";
      }
      else {
	 return "";
      }
   }

   /**
    * These labels are used as they stand, unlike the alignment editor, which looks its labels up
    * through Catalog.
    */
   JRadioButton defaultCB = new JRadioButton("DEFAULT"),
      classicCB = new JRadioButton("CLASSIC"),
      distinctiveCB = new JRadioButton("DISTINCTIVE"),
      fancyCB = new JRadioButton("FANCY"),
      modernCB = new JRadioButton("MODERN"),
      formalCB = new JRadioButton("FORMAL"),
      simpleCB = new JRadioButton("SIMPLE");
}
