package fendato.report.jbuilder;

import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserListener;
import com.borland.primetime.node.Node;

/**
 * Listens to the nodes opened in every JBuilder window: a report template
 * opened there is opened in the report designer.
 */
public class GlobalBrowserListener implements BrowserListener {
   /**
    * Open a template node in the report designer when it is activated.
    */
   public void browserNodeActivated(Browser browser, Node node) {
      if(node instanceof StyleReportFileNode) {
         ((StyleReportFileNode) node).open();
      }
   }
}
