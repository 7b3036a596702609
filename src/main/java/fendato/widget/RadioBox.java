package fendato.widget;

import java.awt.ItemSelectable;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

/**
 * RadioBox shows a group of exclusive radio buttons.
 */
public class RadioBox extends OptionBox implements ItemSelectable {
  /**
   * Create a radio box.
   */
  public RadioBox() {
    // Uses gaps of 1 in both directions.
    this(1, 1);
  }

  /**
   * Create a radio box.
   * @param hgap gap between boxes horizontally.
   * @param vgap gap between boxes vertically.
   */
  public RadioBox(int hgap, int vgap) {
    super(hgap, vgap);
  }

  public Object getSelectedItem() {
    // Index i counts every component in pnl. The key passed to getValue is "id" plus that
    // position, e.g. "id2" for the third. Returns null when nothing is selected.
    for(int i = 0; i < pnl.getComponentCount(); i++) {
      if(pnl.getComponent(i) instanceof JToggleButton &&
         ((JToggleButton) pnl.getComponent(i)).isSelected())
      {
         return getValue("id" + i);
      }
    }

    return null;
  }

  // add to common button group
  @Override
  protected JToggleButton createCheckbox(String label, boolean state) {
    // All radios join one ButtonGroup, so selecting one deselects the rest.
    javax.swing.JRadioButton radio = new javax.swing.JRadioButton(label, state);
    group.add(radio);
    return radio;
  }

  private ButtonGroup group = new ButtonGroup();
}
