package fendato.util.gui;

import fendato.widget.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Command panel includes a set of optional button.
 */

public class CommandPanel extends JPanel {
   /**
    * Create a command panel.
    */
   public CommandPanel() {
      this(FlowLayout.RIGHT);
   }

   /**
    * Create a command panel.
    * @param align horizontal alignment.
    */
   public CommandPanel(int align) {
      this(align, false);
   }

   /**
    * Create a command panel with vertical layout.
    */
   public CommandPanel(boolean vertical) {
      this(8, true);
   }

   /**
    * Create a command panel.
    */
   private CommandPanel(int align, boolean vertical) {
      setLayout(new BorderLayout(0, 0));

      if(vertical) {
	 cmdPnl.setLayout(new VFlowLayout(align, 8, 8));
	 helpPnl.setLayout(new VFlowLayout(VFlowLayout.MIDDLE, 8, 8));
	 // The two-argument add is not overridden, so the sub-panels attach to this panel itself
	 // rather than to cmdPnl.
	 add(cmdPnl, BorderLayout.NORTH);
	 add(helpPnl, BorderLayout.SOUTH);
      }
      else {
	 cmdPnl.setLayout(new FlowLayout(align, 5, 5));
	 helpPnl.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
	 add(cmdPnl, BorderLayout.CENTER);
	 add(helpPnl, BorderLayout.WEST);
      }
   }

   /**
    * Add a component.
    */
   public Component add(Component comp) {
      // psize holds the largest preferred width and height seen so far. Example: 80x25 then 100x20
      // makes every button 100x25.
      Dimension dimn = comp.getPreferredSize();

      psize.width = Math.max(psize.width, dimn.width);
      psize.height = Math.max(psize.height, dimn.height);

      cmdPnl.add(comp);

      // make all button the same size
      for(int i = 0; i < cmdPnl.getComponentCount(); i++) {
	 // All buttons are reset on each add so earlier ones grow to the new maximum. Only JComponents
	 // are resized.
	 Component cmp = cmdPnl.getComponent(i);

	 if(cmp instanceof JComponent) {
	    ((JComponent) cmp).setPreferredSize(psize);
         }
      }

      return comp;
   }

   /**
    * Set help button.
    */
   public void setHelpButton(Component comp) {
      // Help components keep their own size and are not counted in psize.
      helpPnl.add(comp);
   }

   private Dimension psize = new Dimension();
   private JPanel helpPnl = new JPanel();
   private JPanel cmdPnl = new JPanel();
}
