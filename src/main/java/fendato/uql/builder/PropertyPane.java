package fendato.uql.builder;

import javax.swing.JPanel;

/**
 * The base of the property panes of the query builder (a query's or a
 * domain's properties): a subclass makes its components, then lays them
 * out in layoutUIComponent.
 */
public abstract class PropertyPane extends JPanel {
   /**
    * Lay the components of the pane out.
    */
   protected abstract void layoutUIComponent();

   /**
    * Note that the user changed a value in the pane.
    */
   public void valueChanged() {
      setValueChanged(true);
   }

   /**
    * Set or clear the change flag of the pane. The dialog holding the pane
    * hears a change of the flag as the property change "valueChanged".
    */
   public void setValueChanged(boolean changed) {
      boolean old = this.changed;
      this.changed = changed;
      firePropertyChange("valueChanged", old, changed);
   }

   private boolean changed = false;
}
