package fendato.report.design.binding;

import fendato.report.filter.CrosstabGrid;
import org.junit.jupiter.api.Test;

import java.awt.event.WindowEvent;

import static org.junit.jupiter.api.Assertions.*;

class CrosstabGridDialogTest {
   /**
    * Closing the window after editing a line type counts as Cancel: no grid
    * is handed back to be applied.
    */
   @Test
   void closingWindowCancels() {
      CrosstabGridDialog dialog = new CrosstabGridDialog(null, new CrosstabGrid());

      try {
         dialog.typeLT.setSelectedIndex(0);
         dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));

         assertNull(dialog.getGrid());
      }
      finally {
         dialog.dispose();
      }
   }
}
