/*
 * Archive-options dialog for a scheduled replet action, built on ArchiveWizard. showDialog reads
 * the repository's archive storage setting, then builds and shows the dialog with the action's
 * archive rule, path, format, comment and permission loaded into the panes. finish writes the pane
 * values back through saveInArchive and then tells the listener.
 */
package fendato.sree.viewer;

import fendato.sree.RepletRepository;
import fendato.sree.SreeLog;
import fendato.sree.schedule.RepletAction;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.gui.GuiTool;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.security.Principal;

public class ActionArchiveDialog extends ArchiveWizard {
   /**
    * Show dialog to the user input.
    */
   public static void showDialog(Component parent, RepletRepository r, 
      Principal user, RepletAction act, ActionListener listener) {
      try {
         String arcsto = r.getProperty("report.archive.storage");
         // Only "cvs" or "CVS" exactly set the flag; another casing such as "Cvs" gives false.
         boolean cvs = (arcsto!=null && (arcsto.equals("cvs") || arcsto.equals("CVS")));
         ActionArchiveDialog dialog = new ActionArchiveDialog(parent,
            act, r, user, cvs, listener);
         dialog.init();
         Tool.show(dialog);
      }
      catch(Exception ex) {
         // Failures while building or showing the dialog are logged and shown to the user, not
         // thrown.
         SreeLog.print(ex, SreeLog.ERROR);
         GuiTool.showMessageDialog(parent, ex.getMessage());
      }
   }

   /**
    * Create a new archive options dialog.
    */
    public ActionArchiveDialog(Component parent, RepletAction act, RepletRepository r, Principal user, boolean adhoc, ActionListener listener) {
      super(parent, adhoc, r, user);

      setTitle(Catalog.getCatalog(user).getString("Archive Options"));
      this.r = r;
      this.user = user;
      this.act = act;
      this.listener = listener;

      // With a null action, the panes keep ArchiveWizard's defaults.
      if(act != null) {
         rulePane.setArchiveRule(act.getArchiveRule());
         pathPane.setPath(act.getArchivePath());
         pathPane.setFormat(act.getArchiveFormat());
         pathPane.setComment(act.getArchiveComment());
      }
   }

   protected void init() {
      super.init();

      // This runs after super.init; when permPane is null, no permission is loaded.
      if(permPane != null) {
         permPane.setPermission(act.getArchivePermission());
      }
   }

   protected RepletRepository getRepository() {
      return r;
   }

   protected Principal getUser() {
      return user;
   }

   protected boolean hasSecurityProvider() {
      try {
         // Reports a provider when the repository refuses this check; an exception counts as no
         // provider.
         return !r.checkPermission(null, "", 'd');
      }
      catch(Exception ex) {
         return false;
      }
   }

   protected void finish() {
      try {
         String path = pathPane.getPath();

         act.saveInArchive(path, pathPane.getFormat(), 
            permPane == null ? null : permPane.getPermission(), rulePane.getArchiveRule(),
            pathPane.getComment());
         // The listener gets a null event. On an exception the dialog stays open and shows the
         // message.
         listener.actionPerformed(null);
         dispose();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         GuiTool.showMessageDialog(this, ex.getMessage());
      }
   }

   RepletAction act;
   RepletRepository r;
   Principal user;
   ActionListener listener;
}
