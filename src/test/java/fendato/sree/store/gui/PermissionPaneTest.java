package fendato.sree.store.gui;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

class PermissionPaneTest {
   /**
    * A pane that offers the folder permission starts with it chosen, so the
    * user and role lists are disabled until the user unchecks it.
    */
   @Test
   void folderPermissionDisablesTheListsUntilUnchecked() {
      PermissionPane pane = new PermissionPane(false, new String[] {"ann"},
                                               new String[] {"staff"});
      JCheckBox box = (JCheckBox) pane.getComponent(0);
      JTabbedPane tabs = (JTabbedPane) pane.getComponent(1);

      assertTrue(box.isSelected());
      assertFalse(tabs.getComponentAt(0).isEnabled());
      box.setSelected(false);
      assertTrue(tabs.getComponentAt(0).isEnabled());
      assertNotNull(pane.getPermission());
   }
}
