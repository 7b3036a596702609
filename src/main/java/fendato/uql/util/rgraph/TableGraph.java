package fendato.uql.util.rgraph;

import javax.swing.JPanel;

/**
 * TableGraph shows the tables of a query and the joins between their
 * columns.
 */
public class TableGraph extends JPanel {
   /**
    * Mark the graph as changed or not.
    */
   public void setValueChanged(boolean changed) {
      this.changed = changed;
   }

   private boolean changed = false;
}
