/*
 * Lets the user choose between using the folder's permission and granting its own, via two radio
 * buttons in one group; the choice is exchanged as a null or non-null Permission.
 */
package fendato.sree.viewer;

import fendato.sree.security.Permission;
import fendato.util.Catalog;
import fendato.util.internal.Property2Panel;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

class UserPermissionPane extends Property2Panel {
   public UserPermissionPane() {
      super();

      add("Permission", new Object[][] { {defRB}, {ownRB} });
      // Own permission starts selected, so getPermission returns a non-null value until
      // setPermission or the user changes it.
      ownRB.setSelected(true);

      ButtonGroup bg = new ButtonGroup();
      bg.add(defRB);
      bg.add(ownRB);
   }

   public Permission getPermission() {
      // Only null versus non-null carries the choice; null means the folder permission is used.
      return defRB.isSelected() ? null : new Permission();
   }

   public void setPermission(Permission perm) {
      if(perm == null) {
         defRB.setSelected(true);
      }
      else {
         ownRB.setSelected(true);
      }
   }

   private JRadioButton defRB = new JRadioButton(Catalog.getCatalog().
                                             getString("common.useFolderPermission"));
   private JRadioButton ownRB = new JRadioButton(Catalog.getCatalog().
                                              getString("common.grantPermissions"));
}
