package fendato.report.design;

import fendato.util.Catalog;

import javax.swing.JComboBox;

/**
 * A list of the presenters of the report engine to choose one from.
 */
public class PresenterPane extends JComboBox {
   /**
    * Create the list, with no presenter chosen.
    */
   public PresenterPane() {
      addItem(Catalog.getString("(none)"));

      for(int i = 0; i < PRESENTERS.length; i++) {
         addItem(PRESENTERS[i].substring(PRESENTERS[i].lastIndexOf('.') + 1));
      }
   }

   /**
    * Get the class name of the chosen presenter, or null for none.
    */
   public String getPresenterClass() {
      int idx = getSelectedIndex();
      return idx <= 0 ? null : PRESENTERS[idx - 1];
   }

   private static final String[] PRESENTERS = {
      "fendato.report.painter.ButtonPresenter",
      "fendato.report.painter.HTMLPresenter",
      "fendato.report.painter.HeaderPresenter",
      "fendato.report.painter.ShadowPresenter"};
}
