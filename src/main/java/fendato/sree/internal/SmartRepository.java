package fendato.sree.internal;

import fendato.report.Size;
import fendato.report.StylePage;
import fendato.report.event.SelectionEvent;
import fendato.report.internal.binding.Field;
import fendato.report.internal.dataview.DataView;
import fendato.report.internal.info.ElementInfo;
import fendato.sree.AnalyticRepository;
import fendato.sree.ClientInfo;
import fendato.sree.EventHandler;
import fendato.sree.HeadingTarget;
import fendato.sree.PageLocation;
import fendato.sree.RepletCommand;
import fendato.sree.RepletContext;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRequest;
import fendato.sree.RepositoryEntry;
import fendato.sree.SearchCondition;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.security.Permission;
import fendato.sree.security.SRSecurityException;
import fendato.sree.store.ArchiveRule;
import fendato.uql.XQuery;
import fendato.uql.erm.XLogicalModel;

import java.awt.Image;
import java.awt.Point;
import java.io.IOException;
import java.io.Serializable;
import java.net.ConnectException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

/**
 * SmartRepository is a wrapper around the repository engine. It supports
 * reloading the engine when the connection to it is lost, and retries
 * the call on the reloaded engine.
 */
public class SmartRepository implements AnalyticRepository {
   /**
    * Create a smart repository.
    */
   public SmartRepository(AnalyticRepository engine) throws RemoteException {
      // The engine is stored as given and used until a reload replaces it. Nothing in this
      // constructor throws RemoteException.
      this.engine = engine;
   }

   /**
    * Get a property from the server.
    */
   public String getProperty(String name) throws RemoteException {
      // The initial null is never returned for a failed call. Either one of the two calls
      // succeeds, or an exception leaves the method.
      String result = null;

      try {
         result = engine.getProperty(name);
      }
      catch(RemoteException exc) {
         // Each wrapped call gets at most one retry. reloadEngine either rethrows or swaps in a
         // new engine, and a failure of the second call goes straight to the caller. Every other
         // wrapped method below follows this same pattern.
         reloadEngine(exc);
         result = engine.getProperty(name);
      }

      return result;
   }

   /**
    * Get subfolders.
    */
   public RepositoryEntry[] getFolders(Principal prin, String folder)
      throws RemoteException
   {
      RepositoryEntry[] list = null;

      try {
         list = engine.getFolders(prin, folder);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         list = engine.getFolders(prin, folder);
      }

      return list;
   }

   /**
    * Get reports.
    */
   public RepositoryEntry[] getReplets(Principal prin, String folder)
      throws RemoteException
   {
      RepositoryEntry[] list = null;

      try {
         list = engine.getReplets(prin, folder);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         list = engine.getReplets(prin, folder);
      }

      return list;
   }

   /**
    * Open a report, parameter sheet, or scheduled task.
    */
   public Object createReplet(Object source, Principal principal, int level)
      throws SRSecurityException, RepletException, RemoteException
   {
      Object result = null;

      try {
         // Only RemoteException is retried. SRSecurityException and RepletException from the
         // engine pass through on the first attempt.
         result = engine.createReplet(source, principal, level);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         result = engine.createReplet(source, principal, level);
      }

      return result;
   }

   /**
    * Run the report.
    */
   public void generateReplet(Object handle, RepletRequest request)
      throws RepletException, RemoteException
   {
      try {
         // A RepletException from the engine is not caught here and reaches the caller without a
         // reload.
         engine.generateReplet(handle, request);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.generateReplet(handle, request);
      }
   }

   /**
    * Run the report with the repository level.
    */
   public void generateReplet2(Object handle, RepletRequest request, int access)
      throws RepletException, RemoteException
   {
      try {
         engine.generateReplet2(handle, request, access);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.generateReplet2(handle, request, access);
      }
   }

   /**
    * Destroy the report.
    */
   public void destroy(Object handle, int access) throws RemoteException {
      try {
         engine.destroy(handle, access);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.destroy(handle, access);
      }
   }

   /**
    * Get the parameters of the replet.
    */
   public RepletParameters getRepletParameters(Object handle, String uiviewer)
      throws RemoteException
   {
      RepletParameters params = null;

      try {
         params = engine.getRepletParameters(handle, uiviewer);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         params = engine.getRepletParameters(handle, uiviewer);
      }
      
      return params;
   }
   
   /**
    * Get the replet context object associated with the handler.
    */
   public RepletContext getRepletContext(Object handle) throws RemoteException {
      RepletContext context = null;

      try {
         context = engine.getRepletContext(handle);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         context = engine.getRepletContext(handle);
      }
      
      return context;
   }
   
   /**
    * Get the event mask for the viewer.
    */
   public int getEventMask(Object assembly) throws RemoteException {
      // 0 is not a fallback mask. If both attempts fail, the RemoteException propagates instead of
      // a mask of 0 being returned.
      int eventMask = 0;

      try {
         eventMask = engine.getEventMask(assembly);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         eventMask = engine.getEventMask(assembly);
      }
      
      return eventMask;
   }

   /**
    * Get the event handler associated with this assembly.
    */
   public EventHandler getEventHandler(Object assembly) throws RemoteException {
      EventHandler evt = null;

      try {
         evt = engine.getEventHandler(assembly);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         evt = engine.getEventHandler(assembly);
      }

      return evt;
   }

   /**
    * Handle the event on the server side.
    */
   public RepletCommand handleEvent(Object handle, EventObject evtobj) 
      throws RemoteException
   {
      RepletCommand command = null;

      try {
         command = engine.handleEvent(handle, evtobj);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         command = engine.handleEvent(handle, evtobj);
      }

      return command;
   }

   /**
    * Get the current registered selection on the given target.
    */
   public SelectionEvent[] getRegisteredSelections(Object replet)
      throws RemoteException
   {
      SelectionEvent[] sels = null;

      try {
         sels = engine.getRegisteredSelections(replet);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         sels = engine.getRegisteredSelections(replet);
      }
      
      return sels;
   }

   /**
    * Get all the external heading targets in a report.
    */
   public HeadingTarget[] getHeadingTargets(Object replet)
      throws RemoteException
   {
      HeadingTarget[] heads = null;

      try {
         heads = engine.getHeadingTargets(replet);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         heads = engine.getHeadingTargets(replet);
      }
      
      return heads;
   }

   /**
    * Get a page in a style report.
    * @param assembly the report handle.
    * @param pidx the index of the page.
    * @return the style page.
    */
   public StylePage getPage(Object assembly, int pidx) throws RemoteException {
      StylePage page = null;

      try {
         page = engine.getPage(assembly, pidx);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         page = engine.getPage(assembly, pidx);
      }

      return page;
   }

   /**
    * Get the number of pages in a style report.
    */
   public int getPageCount(Object assembly) throws RemoteException {
      // A returned 0 always comes from the engine. A failed call throws rather than reporting an
      // empty report.
      int count = 0;

      try {
         count = engine.getPageCount(assembly);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         count = engine.getPageCount(assembly);
      }

      return count;
   }

   /**
    * Export the specified representation.
    */
   public Object export(Object assembly, int fmt)
      throws RemoteException, RepletException
   {
      Object res = null;

      try {
         // A RepletException from the engine is not caught and ends the call without a reload.
         res = engine.export(assembly, fmt);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         res = engine.export(assembly, fmt);
      }

      return res;
   }

   /**
    * Get the length of the exported object.
    */
   public long getResourceLength(Object handle)
      throws RemoteException, RepletException
   {
      long len = 0L;

      try {
         len = engine.getResourceLength(handle);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         len = engine.getResourceLength(handle);
      }

      return len;
   }

   /**
    * Get the next block of data from the exported object.
    */
   public byte[] nextBlock(Object object) throws RemoteException, RepletException {
      byte[] byts = null;

      try {
         byts = engine.nextBlock(object);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         byts = engine.nextBlock(object);
      }

      return byts;
   }

   /**
    * Search for a word in the specified style report.
    * @param object the style report handle.
    * @param cond the search condition.
    * @param pageLoc the location to search from.
    * @return the location of the search result.
    */
   public PageLocation find(Object object, SearchCondition cond, 
      PageLocation pageLoc) throws RemoteException
   {
      PageLocation ploc = null;

      try {
         ploc = engine.find(object, cond, pageLoc);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         ploc = engine.find(object, cond, pageLoc);
      }
      
      return ploc;
   }

   /**
    * Get the page location for a heading name.
    * @param assembly the report handle.
    * @param toc the heading.
    * @param pos the desired position on the page for display.
    * @return page location information for the given toc.
    */
   public PageLocation getPageLocation(Object assembly, String toc, Point pos)
      throws RemoteException
   {
      PageLocation loc = null;

      try {
         loc = engine.getPageLocation(assembly, toc, pos);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         loc = engine.getPageLocation(assembly, toc, pos);
      }
      
      return loc;
   }

   /**
    * Get printers on engine side.
    */
   public String[] getPrinters() throws RemoteException {
      String[] arr = null;

      try {
         arr = engine.getPrinters();
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         arr = engine.getPrinters();
      }

      return arr;
   }

   /**
    * Print a style report on the engine side.
    * @param assembly the report handle.
    * @param printer the printer name.
    * @param pages the pages to print.
    */
   public void print(Object assembly, String printer, int[] pages)
      throws RemoteException, RepletException
   {
      try {
         engine.print(assembly, printer, pages);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.print(assembly, printer, pages);
      }
   }

   /**
    * Send content as mail attachment.
    * @param object the replet handle.
    * @param from the from address.
    * @param to the to addresses.
    * @param cc the cc addresses.
    * @param bcc the bcc addresses.
    * @param subject the subject.
    * @param body the body.
    * @param format the output format.
    */
   public void mailTo(Object object, String from, String to, String cc,
                      String bcc, String subject, String body,
                      String format)
      throws RemoteException, RepletException
   {
      // Delegates with html set to false. The nine-argument form then passes a null encoding to
      // the engine.
      mailTo(object, from, to, cc, bcc, subject, body, format, false);
   }

   /**
    * Send content as mail attachment.
    * @param object the replet handle.
    * @param from the from address.
    * @param to the to addresses.
    * @param cc the cc addresses.
    * @param bcc the bcc addresses.
    * @param subject the subject.
    * @param body the body.
    * @param format the output format.
    */
   public void mailTo(Object object, String from, String to, String cc,
                      String bcc, String subject, String body,
                      String format, boolean html)
      throws RemoteException, RepletException
   {
      try {
         // enc is passed as null, and both attempts send the same arguments. How a null encoding
         // is handled is left to the engine.
         engine.mailTo(object, from, to, cc, bcc, subject, body, format,
                       html, null);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.mailTo(object, from, to, cc, bcc, subject, body, format,
                       html, null);
      }
   }

   /**
    * Send content as mail attachment.
    * @param object the replet handle.
    * @param from the from address.
    * @param to the to addresses.
    * @param cc the cc addresses.
    * @param bcc the bcc addresses.
    * @param subject the subject.
    * @param body the body.
    * @param format the output format.
    * @param html whether to format as HTML.
    */
   public void mailTo(Object object, String from, String to, String cc,
                      String bcc, String subject, String body,
                      String format, boolean html,
                      String enc)
      throws RemoteException, RepletException
   {
      try {
         // Both attempts pass the caller's enc unchanged.
         engine.mailTo(object, from, to, cc, bcc, subject, body, format, 
                       html, enc);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.mailTo(object, from, to, cc, bcc, subject, body, format,
                       html, enc);
      }
   }

   /**
    * Get a query by name.
    */
   public XQuery getQuery(String name, Object assembly) throws RemoteException {
      XQuery query = null;

      try {
         query = engine.getQuery(name, assembly);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         query = engine.getQuery(name, assembly);
      }

      return query;
   }

   /**
    * Get the logical model description.
    */
   public XLogicalModel getLogicalModel(String name, Principal principal) 
      throws RemoteException
   {
      XLogicalModel lm = null;

      try {
         lm = engine.getLogicalModel(name, principal);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         lm = engine.getLogicalModel(name, principal);
      }

      return lm;
   }

   /**
    * Authenticate to the server.
    * @param subject the subject used to perform the verification.
    * @return authenticated principal.
    */
   public Principal authenticate(ClientInfo subject, Object assembly) throws RemoteException {
      Principal prin = null;

      try {
         prin = engine.authenticate(subject, assembly);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         prin = engine.authenticate(subject, assembly);
      }

      return prin;
   }

   /**
    * Logout.
    */
   public void logout(Principal principal) throws RemoteException {
      try {
         engine.logout(principal);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.logout(principal);
      }
   }

   /**
    * Change user password on sree server.
    */
   public void changePassword(Principal principal, String val)
      throws SRSecurityException, RemoteException
   {
      try {
         // Only RemoteException is retried. An SRSecurityException from the engine reaches the
         // caller after the first attempt.
         engine.changePassword(principal, val);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.changePassword(principal, val);
      }
   }

   /**
    * Check if user has the specified permission to the resource.
    * @param prin the user to check.
    * @param res the resource full path.
    * @param p the permission desired.
    * @return true if the user has the permission, false otherwise.
    */
   public boolean checkPermission(Principal prin, String res, char p)
   throws RemoteException {
      // A failed call never reads as a denied permission. If both attempts throw, the
      // RemoteException propagates instead of false.
      boolean passed = false;

      try {
         passed = engine.checkPermission(prin, res, p);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         passed = engine.checkPermission(prin, res, p);
      }

      return passed;
   }

   /**
    * Set user group permission for an object.
    * @param p the Principal.
    * @param obj the object path.
    * @param perm the permission set.
    */
   public void setPermission(Principal p, String obj, Permission perm)
      throws SRSecurityException, RemoteException
   {
      try {
         // As in changePassword, an SRSecurityException is not retried; only a lost connection
         // leads to a second call.
         engine.setPermission(p, obj, perm);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.setPermission(p, obj, perm);
      }
   }

   /**
    * Get the archive option.
    * @return the archive option.
    */
   public int getArchiveOption() throws RemoteException {
      int opt = 0;

      try {
         opt = engine.getArchiveOption();
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         opt = engine.getArchiveOption();
      }

      return opt;
   }

   /**
    * Create a replet handle from an archive report.
    * @param path the archive report path.
    * @param viewer the viewer name.
    * @param p the Principal.
    * @return a replet handle for the representation.
    */
   public Object getArchiveReport(String path, String viewer, Principal p)
      throws RepletException, RemoteException
   {
      Object arep = null;

      try {
         arep = engine.getArchiveReport(path, viewer, p);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         arep = engine.getArchiveReport(path, viewer, p);
      }

      return arep;
   }

   /**
    * Archive a document into Document Archive.
    * @param handle the assembly handle.
    * @param perm the permission.
    * @param rule the archive rule.
    * @param comment the comments to be posted with the file.
    */
   public void saveInArchive(Object handle, String format, int rcode,
                             Permission perm, ArchiveRule rule, String comment)
      throws RepletException, RemoteException
   {
      try {
         // A RepletException from the first attempt is passed on unchanged. Only RemoteException
         // leads to the reload and a second call with the same arguments.
         engine.saveInArchive(handle, format, rcode, perm, rule, comment);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.saveInArchive(handle, format, rcode, perm, rule, comment);
      }
   }

   /**
    * Get scheduled task names.
    * @param p the Principal.
    * @return the string list of scheduled task names.
    */
   public String[] getScheduleTasks(Principal p)
      throws IOException, RemoteException
   {
      String[] arr = null;

      // RemoteException is a subclass of IOException, but only it triggers the reload. Any other
      // IOException from the engine is thrown straight through without a retry.
      try {
         arr = engine.getScheduleTasks(p);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         arr = engine.getScheduleTasks(p);
      }

      return arr;
   }

   /**
    * Get a scheduled task.
    * @param name the task name.
    * @return the ScheduleTask instance.
    */
   public fendato.sree.schedule.ScheduleTask getScheduleTask(String name)
      throws RemoteException
   {
      ScheduleTask task = null;

      try {
         task = engine.getScheduleTask(name);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         task = engine.getScheduleTask(name);
      }

      return task;
   }

   /**
    * Set/Update scheduled task.
    * @param p the Principal.
    * @param name the ScheduleTask name.
    * @param task the ScheduleTask instance.
    */
   public void setScheduleTask(Principal p, String name,
                               fendato.sree.schedule.ScheduleTask task)
      throws Exception
   {
      // This method declares Exception, yet only RemoteException is caught for a retry. Every
      // other exception from the engine reaches the caller from the first attempt.
      try {
         engine.setScheduleTask(p, name, task);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.setScheduleTask(p, name, task);
      }
   }

   /**
    * Remove scheduled task.
    * @param p the Principal.
    * @param name the ScheduleTask name.
    */
   public void removeScheduleTask(Principal p, String name)
      throws Exception
   {
      try {
         // As in setScheduleTask, only RemoteException leads to a reload and a second call.
         engine.removeScheduleTask(p, name);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.removeScheduleTask(p, name);
      }
   }

   /**
    * Get the layout of pages.
    * @param assembly the report handle.
    * @param pidxs the pages to print.
    * @param type the type of printing.
    * @return vector of the print pages.
    */
   public Vector getPrintPages(Object assembly, int[] pidxs, int type) 
      throws RemoteException
   {
      Vector list = null;

      try {
         list = engine.getPrintPages(assembly, pidxs, type);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         list = engine.getPrintPages(assembly, pidxs, type);
      }

      return list;
   }

   /**
    * Get the single style pages of a style report.
    * @param assembly the report handle.
    * @return an Enumeration of style pages.
    */
   public Enumeration getSingleStylePage(Object assembly) throws RemoteException {
      Enumeration en = null;

      try {
         en = engine.getSingleStylePage(assembly);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         en = engine.getSingleStylePage(assembly);
      }

      return en;
   }

   /**
    * Get the report templates.
    */
   public RepositoryEntry[] getPrototypes() throws RemoteException {
      RepositoryEntry[] list = null;

      try {
         list = engine.getPrototypes();
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         list = engine.getPrototypes();
      }

      return list;
   }

   /**
    * Get a list of element queries for a replet.
    * @param assembly the replet assembly.
    * @return the query names of the replet elements.
    */
   public String[] getElementQueries(Object assembly) throws RemoteException {
      String[] qs = null;

      try {
         qs = engine.getElementQueries(assembly);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         qs = engine.getElementQueries(assembly);
      }

      return qs;
   }

   /**
    * Get query names available for this replet.
    * @param principal the security principal.
    * @param assembly the replet assembly.
    * @return the available query names.
    */
   public String[] getQueryNames(Principal principal, Object assembly)
      throws RemoteException
   {
      String[] qs = null;

      try {
         qs = engine.getQueryNames(principal, assembly);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         qs = engine.getQueryNames(principal, assembly);
      }

      return qs;
   }

   /**
    * Get the fields of a query.
    * @param query the query name.
    * @param level the access level.
    * @param assembly the assembly to see.
    * @param principal the user to whom the fields are visible.
    * @return the list of fields of the query.
    */
   public Field[] getQueryMetaData(String query, int level, Object assembly,
                                   Principal principal)
      throws RemoteException
   {
      Field[] flds = null;

      try {
         flds = engine.getQueryMetaData(query, level, assembly, principal);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         flds = engine.getQueryMetaData(query, level, assembly, principal);
      }

      return flds;
   }

   /**
    * Get the datamodel names.
    */
   public String[] getDataModelNames() throws RemoteException {
      String[] names = null;

      try {
         names = engine.getDataModelNames();
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         names = engine.getDataModelNames();
      }

      return names;
   }

   /**
    * Get the table style names.
    */
   public String[] getTableStyles(Object assembly) throws RemoteException {
      String[] list = null;

      try {
         list = engine.getTableStyles(assembly);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         list = engine.getTableStyles(assembly);
      }

      return list;
   }

   /**
    * Get the element lists.
    */
   public ElementIdentity[] getElementList(Object assembly, boolean shadow)
      throws RemoteException
   {
      ElementIdentity[] list = null;

      try {
         list = engine.getElementList(assembly, shadow);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         list = engine.getElementList(assembly, shadow);
      }

      return list;
   }

   /**
    * Get the elementinfo.
    */
   public ElementInfo getElementInfo(String name, Object assembly,
                                     Principal principal) throws RemoteException
   {
      ElementInfo einfo = null;

      try {
         einfo = engine.getElementInfo(name, assembly, principal);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         einfo = engine.getElementInfo(name, assembly, principal);
      }

      return einfo;
   }

   /**
    * Get the source model.
    */
   public Serializable getSourceTreeModel(Object assembly, String treeName,
                                     Principal principal, Serializable selected,
                                     Serializable selvals)
      throws RemoteException
   {
      Serializable masterModel = null;

      try {
         masterModel = engine.getSourceTreeModel(assembly, treeName, principal,
                                                 selected, selvals);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         masterModel = engine.getSourceTreeModel(assembly, treeName, principal,
                                                 selected, selvals);
      }

      return masterModel;
   }

   /**
    * Get an object from the report.
    */
   public Serializable getObject(String lname, Object assembly,
                                 String name) throws RemoteException
   {
      Serializable obj = null;

      try {
         obj = engine.getObject(lname, assembly, name);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         obj = engine.getObject(lname, assembly, name);
      }

      return obj;
   }

   /**
    * Set the elementinfo.
    */
   public void setElementInfo(ElementInfo info, String name, Object assembly)
      throws RemoteException
   {
      try {
         engine.setElementInfo(info, name, assembly);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.setElementInfo(info, name, assembly);
      }
   }

   /**
    * Set an object to the report.
    */
   public void setObject(String lname, Object assembly, String name,
                         Serializable obj) throws RemoteException
   {
      try {
         engine.setObject(lname, assembly, name, obj);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.setObject(lname, assembly, name, obj);
      }
   }

   /**
    * Add an element to an assembly.
    * @param name the name of the assembly in the replet.
    * @param type the element type.
    * @param pos the position of the destination container.
    * @param assembly the replet handle.
    */
   public void changeElement(String name, int type, String pos,
                             Object assembly) throws RemoteException
   {
      try {
         engine.changeElement(name, type, pos, assembly);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.changeElement(name, type, pos, assembly);
      }
   }

   /**
    * Save the current design of the replet.
    * @param session the current user session principal.
    * @param source the replet handle.
    * @param name the original name of the replet.
    * @param newName new name of report.
    * @param description new description of report.
    * @param level the access level.
    * @param newFile whether to save as a new file.
    * @return true if success, false otherwise.
    */
   public boolean save(Principal session, Object source, String name,
                       String newName, String description, String folder,
                       int level, boolean newFile) throws RemoteException
   {
      // true or false comes only from an engine call. If both attempts throw, the exception
      // propagates rather than false being returned.
      boolean res = false;

      try {
         res = engine.save(session, source, name, newName, description,
                           folder, level, newFile);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         res = engine.save(session, source, name, newName, description,
                           folder, level, newFile);
      }

      return res;
   }

   /**
    * Get available data views on a replet.
    * @param replet the replet handle.
    * @return all the available data views.
    */
   public DataView[] getAvailableDataViews(Object replet)
      throws RemoteException
   {
      DataView[] arr = null;

      try {
         arr = engine.getAvailableDataViews(replet);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         arr = engine.getAvailableDataViews(replet);
      }

      return arr;
   }

   /**
    * Get the replet property.
    */
   public String getReportProperty(Object replet, Object name)
      throws RemoteException
   {
      String value = null;

      try { 
         value = engine.getReportProperty(replet, name);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         value = engine.getReportProperty(replet, name);
      }

      return value;
   }

   /**
    * Check if a parameter sheet is currently being displayed.
    * @return true if parameter sheet, false otherwise.
    */
   public boolean isParameterSheet(Object replet) throws RemoteException {
      boolean flag = false;

      try { 
         flag = engine.isParameterSheet(replet);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         flag = engine.isParameterSheet(replet);
      }

      return flag;
   }

   /**
    * Check if a parameter sheet is accessible to the program.
    * @return true if parameter sheet, false otherwise.
    */
   public boolean containsParameterSheet(Object replet) throws RemoteException {
      boolean flag = false;

      try { 
         flag = engine.containsParameterSheet(replet);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         flag = engine.containsParameterSheet(replet);
      }

      return flag;
   }

   /**
    * Disable the parameter sheet currently accessible to the program.
    */
   public void disableParameterSheet(Object replet) throws RemoteException {
      try { 
         engine.disableParameterSheet(replet);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.disableParameterSheet(replet);
      }
   }

   /**
    * Reset the replet to the initial state.
    */
   public void resetReplet(Object replet) throws RemoteException {
      try { 
         engine.resetReplet(replet);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.resetReplet(replet);
      }
   }

   /**
    * Add a replet to the queue.
    */
   public int addToQueue(Object replet, String repositoryPath,
                         Principal principal) throws RemoteException
   {
      // Unlike most methods here, the queue calls make a single attempt. A RemoteException,
      // including a lost connection, goes straight to the caller and the engine is not reloaded.
      return engine.addToQueue(replet, repositoryPath, principal);
   }

   /**
    * Remove a replet from the queue.
    */
   public boolean removeFromQueue(Object replet, Principal principal) 
      throws RemoteException
   {
      // Single attempt with no reload, as in addToQueue.
      return engine.removeFromQueue(replet, principal);
   }

   /**
    * Get a list of the queued reports owned by a user.
    */
   public QueuedRepletInfo[] getQueuedReplets(Principal principal)
      throws RemoteException
   {
      // Single attempt with no reload, as in addToQueue.
      return engine.getQueuedReplets(principal);
   }

   /**
    * Get a list of active queue reports with the same path.
    */
   public Object[] getActiveReplets(String path) throws RemoteException {
      // Single attempt with no reload, as in addToQueue.
      return engine.getActiveReplets(path);
   }

   /**
    * Get the repository entries.
    */
   public RepositoryEntry[] getRepositoryEntries(String folder,
      Principal principal, String user, int level) throws RemoteException
   {
      // Returns from inside the try, so no local holds the result. The failure behaviour is the
      // same as in the other wrapped calls.
      try {
         return engine.getRepositoryEntries(folder, principal, user, level);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         return engine.getRepositoryEntries(folder, principal, user, level);
      }
   }
 
   /**
    * Change the folder of an entry.
    */
   public void changeFolder(RepositoryEntry entry, String fname,
      Principal principal) throws RemoteException
   {
      try {
         engine.changeFolder(entry, fname, principal);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.changeFolder(entry, fname, principal);
      }
   }

   /**
    * Remove a repository entry.
    */
   public void removeRepositoryEntry(RepositoryEntry ent,
                                     Principal principal) throws RemoteException
   {
      try {
         engine.removeRepositoryEntry(ent, principal);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.removeRepositoryEntry(ent, principal);
      }
   }

   /**
    * Rename a repository entry.
    */
   public void renameRepositoryEntry(RepositoryEntry ent, String nname,
                                     Principal principal) throws RemoteException
   {
      try {
         engine.renameRepositoryEntry(ent, nname, principal);
      }
      catch(RemoteException exc) {
         reloadEngine(exc);
         engine.renameRepositoryEntry(ent, nname, principal);
      }
   }

   /**
    * Get the size information of a report.
    */
   public Size getReportSize(String path, String viewer, Principal principal) 
      throws RemoteException
   {
      // Single attempt. A lost connection here does not trigger a reload, so a later wrapped call
      // may still find the old engine and reload it.
      return engine.getReportSize(path, viewer, principal);
   }

   /**
    * Create a thumbnail image for a report.
    * @param path path of the report.
    * @param viewer the viewer name.
    */
   public Image createThumbnail(String path, String viewer, Principal principal) 
      throws RemoteException
   {
      // Single attempt with no reload, as in getReportSize.
      return engine.createThumbnail(path, viewer, principal);
   }

   /**
    * Get the process status of the replet handle.
    */
   public int getProcessStatus(Object handle) throws RemoteException {
      // Single attempt with no reload, as in getReportSize.
      return engine.getProcessStatus(handle);
   }

   /**
    * Reload the engine after a lost connection, or rethrow the exception.
    * This method is synchronized so only one caller reloads the engine
    * at a time.
    */
   private synchronized void reloadEngine(RemoteException exc)
      throws RemoteException
   {
      // Only a ConnectException carried in detail leads to a reload. Any other remote failure,
      // including one with a null detail, is rethrown unchanged, and the public method that called
      // here makes no second attempt.
      if(exc.detail == null || !(exc.detail instanceof ConnectException)) {
         throw exc;
      }

      // After five reloads in a row have failed, no further reload is tried and the original
      // exception is rethrown at once, without the 10 second wait.
      if(reloadCnt >= 5) {
         throw exc;
      }

      // The lock is held through the 10 second sleep. Other threads that reach reloadEngine wait
      // for it, and each then runs its own sleep and lookup when it gets the lock. Any failure in
      // this block, including an interrupted sleep, becomes a RemoteException wrapping the cause,
      // and engine keeps the value it had before the failing step.
      try {
         // give engine time to restart
         Thread.sleep(10000);

         // Counted before the clear and lookup, so a throw from either leaves the count raised.
         // Five such throws in a row make the check above refuse every later reload.
         reloadCnt++;
         // Runs before getRepletRepository, so the new engine is looked up only after the clear
         // has finished.
         SUtil.clearRepletRepository();
         engine = SUtil.getRepletRepository();
      }
      catch(Exception ex) {
         throw new RemoteException("Unable to rebind repository", ex);
      }

      // Reached only when the lookup returned without throwing. The count therefore tracks
      // consecutive failed reloads, not the total number of reloads.
      reloadCnt = 0;
   }

   /**
    * Number of reloads that have failed since the last successful one. It is read and written only
    * inside the synchronized reloadEngine.
    */
   private int reloadCnt = 0;
   /**
    * Replaced only by reloadEngine. Each retry reads this field again after reloadEngine returns,
    * so the second attempt goes to the newly looked-up engine.
    */
   private volatile AnalyticRepository engine;
}
