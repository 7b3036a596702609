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
}
