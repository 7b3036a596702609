package fendato.report.jbuilder;

import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserAction;
import com.borland.primetime.node.Node;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * A designer command (a Swing action) in a JBuilder menu or toolbar. It
 * runs on the template open in the JBuilder window.
 */
public class BrowserActionWrapper extends BrowserAction {
   /**
    * Shown as a menu item: with the command's text (else, as a toolbar
    * button, with its icon only).
    */
   public static final int MENU_ITEM = 0;

   /**
    * Wrap a designer command.
    * @param action the command.
    * @param type MENU_ITEM for a menu item.
    */
   public BrowserActionWrapper(Action action, int type) {
      super(type == MENU_ITEM ? (String) action.getValue(Action.NAME) : null, '\0',
            (String) action.getValue(Action.NAME), (Icon) action.getValue(Action.SMALL_ICON));
      this.action = action;
   }

   /**
    * Run the command on the template open in the window (opened in the
    * designer first).
    */
   public void actionPerformed(Browser browser) {
      Node node = browser.getActiveNode();

      if(node instanceof StyleReportFileNode) {
         ((StyleReportFileNode) node).open();
      }

      action.actionPerformed(new ActionEvent(browser, ActionEvent.ACTION_PERFORMED,
                                             (String) action.getValue(Action.NAME)));
   }

   /**
    * Enable the item while a template is open and the command is enabled.
    */
   public void update(Object source) {
      Browser browser = Browser.findBrowser(source);

      setEnabled(action.isEnabled() && browser != null &&
                 browser.getActiveNode() instanceof StyleReportFileNode);
   }

   private Action action;
}
