package fendato.sree;

import fendato.report.Size;
import fendato.report.StylePage;
import fendato.report.event.SelectionEvent;
import fendato.sree.internal.QueuedRepletInfo;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.security.Permission;
import fendato.sree.security.SRSecurityException;
import fendato.sree.store.ArchiveRule;

import java.awt.Image;
import java.awt.Point;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

/**
 * The <tt>RepletRepository</tt> provides a master key remote interface to
 * access the ALL the reporting function in the repository.
 *
 */
public interface RepletRepository extends Remote {
   /**
    * Replet print/export/mail mode.
    */
   public static final int REPLET = 2000;
   /**
    * ReportSheet print/export/mail mode.
    */
   public static final int REPORT = 2001;
   /**
    * Generate and cache in memory.
    */
   public static final int PREGENERATE = 2002;
   /**
    * No permission check.
    */
   public static final int NOT_CHECK_PERMISSION = 8192;
   /**
    * No report archive.
    */
   public static final int NO_ARCHIVE = 0;
   /**
    * Archive the generated report with default rules.
    */
   public static final int DEFAULT_ARCHIVE = 1;
   /**
    * Archive the generated report with user versioned option.
    */
   public static final int VERSIONED_ARCHIVE = 2;
   /**
    * Add to Q failed
    */
   public static final int ADDTOQ_FAILURE = -1;
   /**
    * Add to Q generated
    */
   public static final int ADDTOQ_GENERATION = 0;
   /**
    * Add to Q
    */
   public static final int ADDTOQ_SUCCESS = 1;

   /**
    * Key name only; what is stored under it is set by the implementation.
    */
   public static final String PRINCIPAL_COOKIE = "sree.security.principal";

   /**
    * Get the value of a property.
    * @param name property name.
    * @return property value.
    */
   public String getProperty(String name) throws RemoteException;

   /**
    * Get all sub folders contained by a folder.
    * @param user security principal.
    * @param folder the folder.
    * @return array of repository entries.
    */
   public RepositoryEntry[] getFolders(Principal user, String folder)
      throws RemoteException;

   /**
    * Get all replets contained by a folder.
    * @param user security principal.
    * @param folder the folder.
    * @return array of repository entries.
    */
   public RepositoryEntry[] getReplets(Principal user, String folder)
      throws RemoteException;

   /**
    * Create a replet.
    * @param entry the replet entry.
    * @param user the user.
    * @param type the type of the entry.
    * @return the object of the entry, may be null if not valid.
    */
   public Object createReplet(Object entry, Principal user, int type)
      throws SRSecurityException, RepletException, RemoteException;

   /**
    * Generate content of given replet.
    * @param arg path of the report to be returned.
    * @param req replet request describing the parameters for generating the
    * report.
    */
   public void generateReplet(Object arg, RepletRequest req)
      throws RepletException, RemoteException;

   /**
    * Clear the cache and close resources of a replet.
    * @param arg path of the replet entry to be deleted.
    * @param opt the partially clearing option.
    */
   public void destroy(Object arg, int opt) throws RemoteException;

   /**
    * Get the parameter definition of a replet.
    * @param arg path of the replet entry.
    * @param param the name of the request to be returned.
    * @return the parameter definition.
    * @exception RemoteException remote invocation error.
    */
   public RepletParameters getRepletParameters(Object arg, String param)
      throws RemoteException;

   /**
    * Get the last context of a replet.
    * @param arg path of the replet entry.
    * @return replet context.
    */
   public RepletContext getRepletContext(Object arg) throws RemoteException;

   /**
    * Get the currently registered event mask.
    * @param arg path of the replet entry.
    * @return the int value of the event mask.
    */
   public int getEventMask(Object arg) throws RemoteException;

   /**
    * Get the EventHandler interface of the generated report.
    * @param arg path of the replet entry.
    * @return the interface of methods to handle events sent back from client.
    */
   public EventHandler getEventHandler(Object arg) throws RemoteException;

   /**
    * Handle event from client.
    * @param arg path of the replet entry.
    * @param evt event from client
    */
   public RepletCommand handleEvent(Object arg, EventObject evt)
      throws RemoteException;

   /**
    * Get all of the selection events that have been registered.
    * @param arg path of the replet entry.
    */
   public SelectionEvent[] getRegisteredSelections(Object arg)
      throws RemoteException;

   /**
    * Get all of the heading targets.
    * @param arg path of the replet entry.
    */
   public HeadingTarget[] getHeadingTargets(Object arg) throws RemoteException;

   /**
    * Get the page data of the specified replet.
    * @param arg path of the replet entry.
    * @param idx the page index, start from zero.
    * @return StylePage object.
    */
   public StylePage getPage(Object arg, int idx) throws RemoteException;

   /**
    * Get the total page count.
    * @param arg path of the replet entry.
    * @return total page count
    */
   public int getPageCount(Object arg) throws RemoteException;

   /**
    * Export the report to a file.
    * @param arg path of the replet entry.
    * @param type report type.
    */
   public Object export(Object arg, int type)
      throws RepletException, RemoteException;

   /**
    * Get the length of the resource data.
    * @param obj resource object.
    * @return the length of resource.
    */
   public long getResourceLength(Object obj)
      throws RepletException, RemoteException;

   /**
    * Get the next block of the resource data.
    * @param obj resource object.
    * @return the next block of data.
    */
   public byte[] nextBlock(Object obj) throws RepletException, RemoteException;

   /**
    * Find the next location of the text.
    * @param arg path of the replet entry.
    */
   public PageLocation find(Object arg, SearchCondition scond, PageLocation ploc)
      throws RemoteException;

   /**
    * Get the page location of the click point.
    * @param arg path of the replet entry.
    * @param hint click hint from the paged report.
    * @param pnt click point.
    */
   public PageLocation getPageLocation(Object arg, String hint, Point pnt)
      throws RemoteException;

   /**
    * Get default printer names.
    * @return String array of names.
    */
   public String[] getPrinters() throws RemoteException;

   /**
    * Print replet.
    * @param arg path of the replet entry.
    * @param printer the name of the printer, which can be obtained
    * through <tt>getPrinters()</tt> function.
    * @param opts the spec of the printing parameters.
    */
   public void print(Object arg, String printer, int[] opts)
      throws RepletException, RemoteException;

   /**
    * Mail the replet.
    * @param arg path of the replet entry.
    * @param expt the export format of the replet.
    * @param to the To address.
    * @param cc the CC address.
    * @param from the From address.
    * @param subject the email subject.
    * @param message the email message.
    * @param attachment the attachment name.
    */
   public void mailTo(Object arg, String expt, String to, String cc,
                      String from, String subject, String message,
                      String attachment)
      throws RepletException, RemoteException;

   /**
    * Adds the safe flag to the eight-argument form. As on every method of this Remote interface,
    * arguments must be serializable or remote, and RemoteException must stay declared.
    */
   public void mailTo(Object arg, String expt, String to, String cc,
                      String from, String subject, String message,
                      String attachment, boolean safe)
      throws RepletException, RemoteException;

   /**
    * Adds embeded to the safe form. Keep the argument order in step with the shorter overloads,
    * because remote callers bind by signature.
    */
   public void mailTo(Object arg, String expt, String to, String cc,
                      String from, String subject, String message,
                      String attachment, boolean safe, String embeded)
      throws RepletException, RemoteException;

   /**
    * Authenticate a user.
    */
   public Principal authenticate(ClientInfo clientInfo, Object locale)
      throws RemoteException;

   /**
    * Logout a user.
    */
   public void logout(Principal user) throws RemoteException;

   /**
    * Change the password of a user.
    */
   public void changePassword(Principal user, String newPwd)
      throws SRSecurityException, RemoteException;

   /**
    * Check if user has rights to access a resource.
    */
   public boolean checkPermission(Principal user, String resource,
                                  char ownLevel) throws RemoteException;

   /**
    * Set specified permission object to specified resource.
    */
   public void setPermission(Principal user, String resource, Permission perm)
      throws SRSecurityException, RemoteException;

   /**
    * Get the archive option.
    */
   public int getArchiveOption() throws RemoteException;

   /**
    * Get the archived report.
    */
   public Object getArchiveReport(String id, String version, Principal user)
      throws RepletException, RemoteException;

   /**
    * Save report in archive.
    * @param arg path of the report entry.
    * @param archiveId the archive id.
    * @param opt archive option.
    * @param perm the permission of the archived report.
    * @param rule the archive rule.
    * @param user user.
    */
   public void saveInArchive(Object arg, String archiveId, int opt,
                             Permission perm, ArchiveRule rule, String user)
      throws RepletException, RemoteException;

   /**
    * Get all repository entries with type.
    * @param path the parent folder of the entry.
    * @param user user.
    * @param clsname the class name.
    * @param flag filter flag.
    * @return array of repository entries.
    */
   public RepositoryEntry[] getRepositoryEntries(String path,
      Principal user, String clsname, int flag) throws RemoteException;

   /**
    * Change folder of entry.
    * @param entry to be changes.
    * @param path new path.
    * @param user user.
    */
   public void changeFolder(RepositoryEntry entry, String path,
                            Principal user) throws RemoteException;

   /**
    * Remove an entry.
    * @param entry to be removed.
    * @param user user.
    */
   public void removeRepositoryEntry(RepositoryEntry entry, Principal user)
      throws RemoteException;

   /**
    * Rename an entry.
    * @param entry to be renamed.
    * @param name new name.
    * @param user user.
    */
   public void renameRepositoryEntry(RepositoryEntry entry,
      String name, Principal user) throws RemoteException;

   //////////////////////////////////////////////////////////////////////

   /**
    * Get schedule tasks.
    * @param user the specified user.
    * @return an array of names of tasks.
    */
   public String[] getScheduleTasks(Principal user) throws IOException,
      RemoteException;

   /**
    * Get the schedule task.
    * @param name the schedule task name.
    * @return a schedule task object.
    */
   public ScheduleTask getScheduleTask(String name) throws RemoteException;

   /**
    * Set schedule task.
    * @param user the specified user.
    * @param name the schedule task name.
    * @param task a schedule task object.
    */
   public void setScheduleTask(Principal user, String name, ScheduleTask task)
      throws Exception;

   /**
    * Remove schedule task.
    * @param user the specified user.
    * @param name the schedule task name.
    */
   public void removeScheduleTask(Principal user, String name)
      throws Exception;

   /**
    * Get the style pages for printing.
    * @param arg path of the replet entry.
    * @param opts the page printing options.
    * @param maxpconly max number of pages to be processed.
    */
   public Vector getPrintPages(Object arg, int[] opts, int maxpconly)
      throws RemoteException;

   /**
    * Get the style pages of the replet.
    * @param arg the replet entry.
    */
   public Enumeration getSingleStylePage(Object arg)
      throws RemoteException;

   /**
    * Check if the replet generates a parameter sheet.
    * @param arg path of the replet entry.
    * @return if the replet generates a parameter sheet.
    */
   public boolean isParameterSheet(Object arg)
      throws RemoteException;

   /**
    * Check if the replet contains a parameter sheet.
    * @param arg path of the replet entry.
    * @return if the replet contains a parameter sheet.
    */
   public boolean containsParameterSheet(Object arg)
      throws RemoteException;

   /**
    * Disable the generation and usage of parameter sheet.
    * @param arg path of the replet entry.
    */
   public void disableParameterSheet(Object arg)
      throws RemoteException;

   /**
    * Reset the replet cache.
    * @param arg path of the replet entry.
    */
   public void resetReplet(Object arg)
      throws RemoteException;

   /**
    * Add report to Q.
    * @param repletId replet id.
    * @param script a script by the user.
    * @param owner the owner of the script.
    * @return ADDTOQ_SUCCESS, ADDTOQ_GENERATION or ADDTOQ_FAILURE.
    */
   public int addToQueue(Object repletId, String script, Principal owner)
      throws RemoteException;

   /**
    * Remove an entry from q.
    * @param ref the entry.
    * @param user user.
    * @return <tt>true</tt> if ref is found and removed.
    */
   public boolean removeFromQueue(Object ref, Principal user)
      throws RemoteException;

   /**
    * Get all queued reports.
    * @param user security principal.
    * @return QueuedRepletInfo array.
    */
   public QueuedRepletInfo[] getQueuedReplets(Principal user)
      throws RemoteException;

   /**
    * Get all active reports with the specified user.
    * @param user user to be queried.
    * @return array of active reports.
    */
   public Object[] getActiveReplets(String user) throws RemoteException;

   /**
    * Get the size of a specified report.
    * @param repletId the replet id.
    * @param path the report path.
    * @param user the user can access the report.
    * @return the report size.
    */
   public Size getReportSize(String repletId, String path, Principal user)
      throws RemoteException;

   /**
    * Create a thumbnail image from a specified report.
    * @param repletId the replet id.
    * @param path the report path.
    * @param user the user can access the report.
    * @return the thumbnail image.
    */
   public Image createThumbnail(String repletId, String path, Principal user)
      throws RemoteException;

   /**
    * Get the process status of a specified report.
    *
    * @param repletId the replet id.
    * @return the process status.
    */
   public int getProcessStatus(Object repletId) throws RemoteException;
}
