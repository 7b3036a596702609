package fendato.report.internal;

import fendato.report.ReportElement;

import java.awt.Color;
import java.awt.Graphics;

/**
 * The painter of a radio button field: a round button, filled when
 * selected, and its label. The buttons of a group share one field name;
 * one of them is selected.
 */
public class RadioButtonPainter extends CheckBoxPainter {
   /**
    * Create the painter of a radio button element.
    */
   public RadioButtonPainter(ReportElement elem) {
      super(elem);
   }

   /**
    * Get the group of the button.
    */
   public String getGroup() {
      return group;
   }

   /**
    * Set the group of the button.
    */
   public void setGroup(String group) {
      this.group = group;
   }

   /**
    * Set if the button is selected.
    */
   public void setSelected(Boolean selected) {
      setSelected(selected != null && selected.booleanValue());
   }

   /**
    * Paint the round button and its dot when selected.
    */
   @Override
   public void paint(Graphics g, int x, int y, int w, int h) {
      super.paint(g, x, y, w, h);
   }

   /**
    * Paint a round button over the box, with a dot when selected.
    */
   @Override
   protected void paintMark(Graphics g, int x, int y, int size) {
      g.setColor(Color.white);
      g.fillRect(x, y, size + 1, size + 1);
      g.fillOval(x, y, size, size);
      g.setColor(Color.gray);
      g.drawOval(x, y, size, size);

      if(isSelected()) {
         g.setColor(Color.black);
         g.fillOval(x + 3, y + 3, size - 5, size - 5);
      }
   }

   private String group;
}
