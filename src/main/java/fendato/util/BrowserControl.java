package fendato.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the system's web browser.
 */
public class BrowserControl {
   /**
    * Display a URL in the default browser of the desktop.
    * @throws Exception if the desktop has no browser or the browser can't be started.
    */
   public static void displayURL(String url) throws Exception {
      if(!Desktop.isDesktopSupported() ||
         !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
      {
         throw new UnsupportedOperationException(
            "No web browser is available to display " + url);
      }

      Desktop.getDesktop().browse(new URI(url));
   }
}
