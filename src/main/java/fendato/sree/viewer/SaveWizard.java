package fendato.sree.viewer;

import fendato.sree.ArchiveEntry;
import fendato.sree.RepletException;
import fendato.sree.RepletRepository;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeLog;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.gui.GuiTool;

import java.security.Principal;

import javax.swing.JOptionPane;

/**
 * SaveWizard is a wizard that provide easy steps to guide user to
 * save the current report.
 */
public class SaveWizard extends ArchiveWizard {
	/**
	 * Show the save wizard.
	 */
	public static void showDialog(Object id, Viewer viewer, int mode) {
	   boolean newVersion = false;

	   // Only mode 2 asks for a new version; every other mode saves without it.
	   if(mode == 2) {
		  newVersion = true;
	   }

	   SaveWizard wiz = new SaveWizard(id, viewer, newVersion);
	   wiz.init();
	   Tool.show(wiz);
	}

   /**
    * Create a SaveWizard.
    *
    * @param id the specified report id.
    * @param viewer the specified Viewer.
    * @param newVersion true, if create new version of the archive
    */
   public SaveWizard(Object id, Viewer viewer, boolean newVersion) {
	  super(viewer, newVersion, viewer.getRepletRepository(), viewer.getPrincipal());

	  this.id = id;
	  this.viewer = viewer;
	  this.engine = viewer.getRepletRepository();
   }

   /**
	* Check if has provider.
	*/
   @Override
   protected boolean hasSecurityProvider() {
	   try {
		   // An empty resource and a null user are checked; a denial means a provider is present,
		   // and any exception counts as no provider.
		   return !engine.checkPermission(null, "", 'd');

	   } catch(Exception ex) {
		   return false;
	   }
   }

   protected RepletRepository getRepository() {
	   return engine;
   }

   protected Principal getUser() {
	  return viewer.getPrincipal();
   }

   /**
	* Check if the archive already exists.
	*/
   private boolean exists(String root) {
	   RepositoryEntry parent = new ArchiveEntry(root).getParent();
	   RepositoryEntry[] entries = new RepositoryEntry[0];

	   try {
		   entries = engine.getRepositoryEntries(parent.getPath(),
			   viewer.getPrincipal(), null, 4);
	   }
	   catch(Exception e) {
		   // On a failed lookup, entries stays empty, so the save goes ahead without asking to
		   // overwrite.
		   SreeLog.print(e, SreeLog.ERROR);
	   }

	   for(int i = 0; i < entries.length; i++) {
		   String path = entries[i].getPath();
		   if(root.equals(path)) {
			   return true;
		   }
	   }

	   return false;
   }

   /**
	* Save the report into the archive when the wizard finishes.
	*/
   @Override
   protected void finish() {
	  try {
		String folder = this.pathPane.getPath();

		Catalog catalog = Catalog.getCatalog(this.viewer.getPrincipal());
		String msg = catalog.getString("common.overwriteReport");
		String titleMsg = catalog.getString("viewer.saveWizard.createNewVersion");

		// if archive exists, require to decide if overwrite it
		if(exists(folder)) {
			int rc = GuiTool.showConfirmDialog(this,
					 this.engine.getArchiveOption() == RepletRepository.VERSIONED_ARCHIVE ? titleMsg : msg,
					 catalog.getString("Overwrite") + "?",JOptionPane.YES_NO_OPTION);

			// Anything but YES, including closing the dialog, cancels and keeps the wizard open.
			if(rc != 0) {
			   return;
			}
		}

		this.engine.saveInArchive(this.id, folder, this.pathPane.getFormat(),
								  this.permPane == null ? null : this.permPane.getPermission(),
								  this.rulePane.getArchiveRule(),
								  this.pathPane.getComment());

		String stat = catalog.getString("viewer.saveWizard.reportSavedInParam", folder);
		this.viewer.showStatus(stat);

		// The wizard closes only after a successful save; on failure it stays open for another
		// try.
		this.dispose();
	  }
	  catch(Exception ex) {
		// report exception to user
		if(!(ex instanceof RepletException)) {
		   // A RepletException is shown to the user but not logged.
		   SreeLog.print(ex, SreeLog.ERROR);
		}

		GuiTool.showMessageDialog(this, ex.getMessage());
	  }
   }

   private RepletRepository engine;
   private Object id;
   private Viewer viewer;
}
