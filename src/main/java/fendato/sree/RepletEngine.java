package fendato.sree;

import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.report.event.SelectionEvent;
import fendato.report.internal.TablePaintable;
import fendato.report.io.Builder;
import fendato.sree.internal.BurstManager;
import fendato.sree.internal.DefaultReplet;
import fendato.sree.internal.IndexingEngine;
import fendato.sree.internal.Mailer;
import fendato.sree.internal.ParameterReplet;
import fendato.sree.internal.QueuedRepletInfo;
import fendato.sree.internal.QueuedRepletListener;
import fendato.sree.internal.RuntimeReplet;
import fendato.sree.internal.SUtil;
import fendato.sree.schedule.ScheduleManager;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.security.Permission;
import fendato.sree.security.SRSecurityException;
import fendato.sree.security.SecurityEngine;
import fendato.sree.store.ArchiveEngine;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.FileReportData;
import fendato.sree.store.PageReportData;
import fendato.sree.store.ReportData;
import fendato.sree.store.VersionInfo;
import fendato.sree.store.ReportArchive;
import fendato.sree.store.ReportDataDescriptor;
import fendato.sree.store.impl.DefaultFileData;
import fendato.sree.store.impl.RepletPageData;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/**
 * RepletEngine is the replet repository of a report server in this
 * process. It creates the replets registered in the replet registry for
 * their users, generates their reports, keeps their pages, and answers the
 * requests of the viewers on them: pages, events, export, print, mail and
 * archive. It also serves the repository tree, the security and the
 * schedule tasks. Each replet is known by a handle given when it is
 * created.
 */
public class RepletEngine implements RepletRepository {
   /**
    * Create an engine with the default cache folder.
    */
   public RepletEngine() {
      this(null);
   }

   /**
    * Create an engine.
    * @param cdir the folder of the temporary files, null for the default.
    */
   public RepletEngine(String cdir) {
      this(cdir, null);
   }

   /**
    * Create an engine.
    * @param cdir the folder of the temporary files, null for the default.
    * @param ctype the kind of cache the pages are kept in.
    */
   public RepletEngine(String cdir, String ctype) {
      this.cdir = cdir == null ? Tool.getCacheDirectory() : cdir;
      this.ctype = ctype;
   }

   /**
    * Initialize the engine: load the replet registry and start dropping
    * the replets not used for replet.timeout milliseconds.
    */
   public void init() {
      try {
         RepletRegistry.getRegistry();
      }
      catch(Exception ex) {
         SreeLog.print("Failed to load the replet registry", SreeLog.ERROR);
         SreeLog.print(ex, SreeLog.ERROR);
      }

      long timeout = 0;

      try {
         timeout = Long.parseLong(SreeEnv.getProperty("replet.timeout", "3600000"));
      }
      catch(NumberFormatException ex) {
         SreeLog.print("Invalid replet.timeout: " + ex.getMessage(), SreeLog.WARNING);
      }

      if(timeout > 0 && reaper == null) {
         final long ttl = timeout;
         reaper = new Thread("RepletEngine-timeout") {
            public void run() {
               while(true) {
                  try {
                     Thread.sleep(Math.min(ttl, 60000L));
                  }
                  catch(InterruptedException ex) {
                     return;
                  }

                  removeIdleReplets(ttl);
               }
            }
         };
         reaper.setDaemon(true);
         reaper.start();
      }
   }

   /**
    * Release the engine before it is initialized again: stop the idle
    * replet timer and destroy the replets.
    */
   public void dispose() {
      if(reaper != null) {
         reaper.interrupt();
         reaper = null;
      }

      Object[] ids = activerep.keySet().toArray();

      for(int i = 0; i < ids.length; i++) {
         destroy(ids[i]);
      }
   }

   /**
    * Destroy the replets not used for a time.
    */
   void removeIdleReplets(long ttl) {
      long now = System.currentTimeMillis();
      Vector idle = new Vector();

      synchronized(accessmap) {
         for(Enumeration e = accessmap.keys(); e.hasMoreElements();) {
            Object id = e.nextElement();

            if(now - ((Long) accessmap.get(id)).longValue() > ttl) {
               idle.addElement(id);
            }
         }
      }

      for(int i = 0; i < idle.size(); i++) {
         destroy(idle.elementAt(i));
      }
   }

   /**
    * Get a property of the server.
    */
   public String getProperty(String name) {
      return SreeEnv.getProperty(name);
   }

   /**
    * Get the registry the replet of a name is in: that of the user's My
    * Reports, or that of the server.
    */
   public RepletRegistry getRegistry(String rep, Principal user)
      throws Exception
   {
      return RepletRegistry.getRegistry(
         SUtil.isMyReport(rep) && user != null ? user.getName() : null);
   }

   // ------------------------------------------------------------- replets

   /**
    * Create a replet of the registry for a user.
    * @param entry the replet name, or its repository entry.
    * @param user the user.
    * @param type 2000 to create it normally, 2002 to create it without its
    * parameter sheets (a batch run); analytic types (2001) are left to a
    * subclass and give null.
    * @return the handle of the replet.
    */
   public Object createReplet(Object entry, Principal user, int type)
      throws SRSecurityException, RepletException
   {
      if((type & ~0x2000) == 2001) {
         return null;
      }

      String name = entry instanceof RepositoryEntry ?
         ((RepositoryEntry) entry).getPath() : String.valueOf(entry);

      if(!checkPermission(user, name, 'r')) {
         throw new SRSecurityException(Catalog.getCatalog(user).getString(
            "Permission denied") + ": " + name);
      }

      RepletRegistry registry;

      try {
         registry = getRegistry(name, user);
      }
      catch(Exception ex) {
         throw new RepletException(ex);
      }

      String cls = registry.getRepletClass(name);

      if(cls == null) {
         throw new RepletException(Catalog.getCatalog(user).getString(
            "Replet not found") + ": " + name);
      }

      Replet replet;

      try {
         replet = (Replet) Class.forName(cls).getConstructor().newInstance();
      }
      catch(Throwable ex) {
         throw new RepletException("Failed to create replet " + name + ": " + ex);
      }

      if(replet instanceof TemplateReplet && registry.getTemplate(name) != null) {
         ((TemplateReplet) replet).setTemplate(registry.getTemplate(name));
      }

      RuntimeReplet rreplet = new RuntimeReplet(replet);
      // name.time-@n: the viewer titles the report with the name before the
      // last '.', the admin page reads the open time between it and "-@"
      Object id = name + "." + System.currentTimeMillis() + "-@" + nextID();
      rreplet.setID(id);
      rreplet.setName(name);
      rreplet.setPrincipal(user);

      RepletRequest initReq = registry.getInitRequest(name);
      RepletRequest req = initReq == null ? new RepletRequest("init") :
         (RepletRequest) initReq.clone();

      try {
         rreplet.init(req);
         addParameterSheets(rreplet, user);
      }
      catch(RepletException ex) {
         rreplet.destroy();
         throw ex;
      }

      activerep.put(id, rreplet);
      namemap.put(id, name);
      touch(id);

      if(type == 2002) {
         rreplet.disableParameterSheet();
      }
      else {
         rreplet.resetReplet();
      }

      SreeLog.print("Replet created: " + name + " (" + id + ")", SreeLog.DEBUG);
      return id;
   }

   /**
    * Give a replet the replets of the parameter sheets of its report.
    */
   private void addParameterSheets(RuntimeReplet rreplet, Principal user)
      throws RepletException
   {
      ReportSheet report = rreplet.getMainReplet().getReport();
      String[] sheets = report == null ? null : report.getParameterSheets();

      for(int i = 0; sheets != null && i < sheets.length; i++) {
         ReportSheet sheet = (ReportSheet) report.getParameterSheet(sheets[i]);

         if(sheet != null) {
            ParameterReplet prep = new ParameterReplet(sheet);
            prep.setID(rreplet.getID());
            prep.setName(rreplet.getName());
            prep.setPrincipal(user);
            prep.init(new RepletRequest("init"));
            rreplet.setParameterReplet(sheets[i], prep);
         }
      }
   }

   /**
    * Get the replet of a handle, marking it used.
    * @throws RepletException if the replet was destroyed.
    */
   protected Replet findReplet(Object id) throws RepletException {
      Replet replet = (Replet) activerep.get(id);

      if(replet == null) {
         RepletException ex = new RepletException(
            Catalog.getCatalog().getString("viewer.replet.destroyed", id));
         ex.setLogLevel(SreeLog.INFO);
         throw ex;
      }

      touch(id);
      accessReplet(replet);
      return replet;
   }

   /**
    * Called when a replet is used; subclasses keep their own records.
    */
   protected void accessReplet(Replet replet) {
   }

   private void touch(Object id) {
      accessmap.put(id, Long.valueOf(System.currentTimeMillis()));
   }

   private static synchronized long nextID() {
      return ++counter;
   }

   /**
    * Generate the report of a replet for a request and paginate it. The
    * pages are made in the background; getPage and getPageCount wait for
    * them.
    * @param req the request, null to generate it again with its last request.
    */
   public void generateReplet(Object id, RepletRequest req)
      throws RepletException
   {
      Replet replet = findReplet(id);
      ReportSheet report = replet.generate(req);

      if(report == null) {
         report = replet.getReport();
      }

      paginate(id, report);
   }

   /**
    * Paginate a report into the pages of a handle. The page cache makes
    * the pages in the background and records the table of contents and the
    * locations of the elements as it goes.
    */
   protected void paginate(Object id, ReportSheet report) {
      cache.remove(id);

      if(report != null) {
         cache.process(id, report);
      }
   }

   /**
    * Wait until the pages of a handle are all made.
    */
   private void waitForPages(Object id) {
      while(true) {
         int status = cache.getProcessStatus(id);

         if(status == PROCESS_DONE || status == PROCESS_FAILED || status == 0) {
            return;
         }

         try {
            Thread.sleep(50);
         }
         catch(InterruptedException ex) {
            return;
         }
      }
   }

   /**
    * Destroy a replet.
    * @param opt not used: every replet is dropped with its pages.
    */
   public void destroy(Object id, int opt) {
      destroy(id);
   }

   /**
    * Destroy a replet and drop its pages.
    */
   protected void destroy(Object id) {
      Replet replet = (Replet) activerep.remove(id);
      namemap.remove(id);
      accessmap.remove(id);
      cache.remove(id);
      QueuedRepletListener listener = (QueuedRepletListener) queue.remove(id);

      if(listener != null) {
         listener.endListening();
      }

      if(replet != null) {
         replet.destroy();
      }
   }

   /**
    * Get the handles of the replets of a user (all if null).
    */
   public Object[] getActiveReplets(String user) {
      Vector list = new Vector();

      for(Enumeration e = activerep.keys(); e.hasMoreElements();) {
         Object id = e.nextElement();
         Replet replet = (Replet) activerep.get(id);
         Principal owner = replet == null ? null : replet.getPrincipal();

         if(user == null || owner != null && user.equals(owner.getName())) {
            list.addElement(id);
         }
      }

      return list.toArray();
   }

   /**
    * Get the report of a replet, or null if the handle is unknown.
    */
   public ReportSheet getReport(Object id) {
      Replet replet = (Replet) activerep.get(id);
      return replet == null ? null : replet.getReport();
   }

   /**
    * Get the report a replet prints, or null if none.
    */
   public ReportSheet getPrintReport(Object id) {
      Replet replet = (Replet) activerep.get(id);
      return replet == null ? null : replet.getPrintReport();
   }

   /**
    * Get the report of an analytic replet; this engine has none.
    */
   public ReportSheet getAnalyticReport(Object id) {
      return null;
   }

   /**
    * Set the listener a replet tells of its actions.
    */
   public void setActionListener(Object id, ActionListener listener) {
      Replet replet = (Replet) activerep.get(id);

      if(replet instanceof RuntimeReplet) {
         ((RuntimeReplet) replet).setActionListener(listener);
      }
   }

   /**
    * Get the parameters a replet asks for a request.
    */
   public RepletParameters getRepletParameters(Object id, String param) {
      Replet replet = (Replet) activerep.get(id);
      return replet == null ? null : replet.getRepletParameters(param);
   }

   /**
    * Get the registry settings of the replet of a handle.
    */
   public RepletContext getRepletContext(Object id) {
      Replet replet = (Replet) activerep.get(id);

      if(replet == null) {
         return getRepletContext(id, false);
      }

      // a running replet: its settings with its parameters and mode
      RepletContext context = (RepletContext) getRepletContext(id, true).clone();
      context.setReportMode(replet.getReportMode());
      context.setRepletParameters("create", replet.getRepletParameters("create"));
      context.setRepletParameters("customize", replet.getRepletParameters("customize"));
      return context;
   }

   /**
    * Get the registry settings of the replet of a handle, or of a replet
    * name. If there are none and force is true, empty settings are made.
    */
   protected RepletContext getRepletContext(Object id, boolean force) {
      String name = namemap.containsKey(id) ? (String) namemap.get(id) :
         String.valueOf(id);
      Replet replet = (Replet) activerep.get(id);
      Principal user = replet == null ? null : replet.getPrincipal();
      RepletContext context = null;

      try {
         context = getRegistry(name, user).getRepletContext(name);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      if(context == null && force) {
         context = new RepletContext(name, null, null, "default", null, null, 5);
      }

      return context;
   }

   /**
    * Get the events a replet listens to.
    */
   public int getEventMask(Object id) {
      Replet replet = (Replet) activerep.get(id);
      return replet == null ? 0 : replet.getEventMask();
   }

   /**
    * Get the event handler of a replet.
    */
   public EventHandler getEventHandler(Object id) {
      Replet replet = (Replet) activerep.get(id);
      return replet == null ? null : replet.getEventHandler();
   }

   /**
    * Pass an event to a replet; its command tells the viewer what to do.
    * A refresh command regenerates the pages.
    */
   public RepletCommand handleEvent(Object id, EventObject evt)
      throws RemoteException
   {
      try {
         Replet replet = findReplet(id);
         RepletCommand cmd = replet.handleEvent(evt);

         if(cmd != null && cmd.getCommand(RepletCommand.Refresh.class) != null) {
            paginate(id, replet.getReport());
         }

         return cmd;
      }
      catch(RepletException ex) {
         throw new RemoteException(ex.getMessage(), ex);
      }
   }

   /**
    * Get the selections a replet registered.
    */
   public SelectionEvent[] getRegisteredSelections(Object id) {
      Replet replet = (Replet) activerep.get(id);
      return replet == null ? new SelectionEvent[0] :
         replet.getRegisteredSelections();
   }

   /**
    * Get the table of contents of a generated replet: its headings and
    * group headers, with their page locations, in the order of the pages.
    */
   public HeadingTarget[] getHeadingTargets(Object id) {
      waitForPages(id);
      String[] paths = cache.getTargetPaths(id);

      if(paths == null) {
         return new HeadingTarget[0];
      }

      PageLocation[] locs = cache.getTargetLocations(id);
      Integer[] types = cache.getTargetTypes(id);
      Integer[] rows = cache.getTargetRows(id);
      Integer[] levels = cache.getTargetLevels(id);
      String[] ids = cache.getTargetIDs(id);
      Object[] sums = cache.getSummaryValues(id);
      HeadingTarget[] targets = new HeadingTarget[paths.length];

      for(int i = 0; i < paths.length; i++) {
         targets[i] = new HeadingTarget(paths[i], locs[i], types[i].intValue());
         targets[i].setBaseRow(rows[i] == null ? 0 : rows[i].intValue());
         targets[i].setGroupLevel(levels[i] == null ? 0 : levels[i].intValue());
         targets[i].setElementID(ids[i]);
         Object sum = sums == null ? null : sums[i];
         Object[] pairs = sum instanceof Vector ? ((Vector) sum).toArray() :
            sum instanceof Object[] ? (Object[]) sum : new Object[0];

         for(int j = 0; j < pairs.length; j++) {
            if(pairs[j] instanceof Object[] && ((Object[]) pairs[j]).length > 1) {
               Object[] pair = (Object[]) pairs[j];
               targets[i].addSummaryValue(String.valueOf(pair[0]), pair[1]);
            }
         }
      }

      return targets;
   }

   /**
    * Get a page, waiting for it if it is still being made.
    * @return the page, or null if there is no such page.
    */
   public StylePage getPage(Object id, int idx) {
      touch(id);

      while(idx >= cache.getPageCount(id)) {
         int status = cache.getProcessStatus(id);

         if(status == PROCESS_DONE || status == PROCESS_FAILED || status == 0) {
            break;
         }

         try {
            Thread.sleep(50);
         }
         catch(InterruptedException ex) {
            break;
         }
      }

      return idx >= 0 && idx < cache.getPageCount(id) ? cache.getPage(id, idx) :
         null;
   }

   /**
    * Get the number of pages, waiting for all to be made.
    */
   public int getPageCount(Object id) {
      waitForPages(id);
      return Math.max(0, cache.getPageCount(id));
   }

   /**
    * Get all pages of a replet.
    */
   public Enumeration getSingleStylePage(Object id) {
      Vector list = new Vector();
      int cnt = getPageCount(id);

      for(int i = 0; i < cnt; i++) {
         list.addElement(getPage(id, i));
      }

      return list.elements();
   }

   /**
    * Get the pages to print: those listed in opts (page indexes), or all.
    */
   public Vector getPrintPages(Object id, int[] opts, int maxpconly) {
      Vector list = new Vector();
      int cnt = getPageCount(id);

      if(opts == null || opts.length == 0) {
         for(int i = 0; i < cnt && (maxpconly <= 0 || i < maxpconly); i++) {
            list.addElement(getPage(id, i));
         }
      }
      else {
         for(int i = 0; i < opts.length; i++) {
            if(opts[i] >= 0 && opts[i] < cnt) {
               list.addElement(getPage(id, opts[i]));
            }
         }
      }

      return list;
   }

   /**
    * Find the next page location matching a condition, after a location.
    */
   public PageLocation find(Object id, SearchCondition scond, PageLocation ploc) {
      int cnt = getPageCount(id);
      int start = ploc == null ? 0 : ploc.getPageIndex();

      for(int i = start; i < cnt; i++) {
         StylePage page = getPage(id, i);
         boolean after = i == start && ploc != null;

         // the condition tests one paintable (and one row of a table) at a
         // time: each is tried in turn, after the location given
         for(int j = after ? Math.max(0, ploc.getPaintableIndex()) : 0;
             j < page.getPaintableCount(); j++)
         {
            int[] rows = {-1};

            if(page.getPaintable(j) instanceof TablePaintable) {
               TablePaintable tp = (TablePaintable) page.getPaintable(j);
               Rectangle bounds = tp.getTableRegion();
               int hrows = Math.min(tp.getTable().getHeaderRowCount(), bounds.y);
               rows = new int[hrows + bounds.height];

               for(int r = 0; r < rows.length; r++) {
                  rows[r] = r < hrows ? r : bounds.y + r - hrows;
               }
            }

            for(int r = 0; r < rows.length; r++) {
               if(after && (j < ploc.getPaintableIndex() ||
                  j == ploc.getPaintableIndex() && rows[r] <= ploc.getRow()))
               {
                  continue;
               }

               PageLocation loc = new PageLocation(i, j, rows[r], 0, 0);
               loc.setInTable(rows[r] >= 0);

               if(scond.execute(page, loc)) {
                  return loc;
               }
            }
         }
      }

      return null;
   }

   /**
    * Get the location of an element (named by the hint) at a point of a
    * page, or null if not found.
    */
   public PageLocation getPageLocation(Object id, String hint, Point pnt) {
      waitForPages(id);
      return cache.getPageLocation(id, hint, pnt);
   }

   /**
    * Get the size of the pages of a replet.
    */
   public Size getReportSize(String id, String path, Principal user) {
      StylePage page = getPage(id, 0);
      // the page is measured in points, the size in inches
      return page == null ? null :
         new Size(page.getPageDimension().width / 72.0,
                  page.getPageDimension().height / 72.0);
   }

   /**
    * Create a picture of the first page of a replet.
    */
   public Image createThumbnail(String id, String path, Principal user) {
      StylePage page = getPage(id, 0);

      if(page == null) {
         return null;
      }

      java.awt.Dimension size = page.getPageDimension();
      java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(
         size.width, size.height, java.awt.image.BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics2D g = img.createGraphics();
      g.setColor(java.awt.Color.white);
      g.fillRect(0, 0, size.width, size.height);
      page.print(g);
      g.dispose();
      return img.getScaledInstance(Math.max(1, size.width / 4),
                                   Math.max(1, size.height / 4),
                                   Image.SCALE_SMOOTH);
   }

   /**
    * Check if the replet shows a parameter sheet now.
    */
   public boolean isParameterSheet(Object id) {
      Replet replet = (Replet) activerep.get(id);
      return replet instanceof RuntimeReplet &&
         ((RuntimeReplet) replet).getCurrentReplet() !=
         ((RuntimeReplet) replet).getMainReplet();
   }

   /**
    * Check if the replet has parameter sheets.
    */
   public boolean containsParameterSheet(Object id) {
      Replet replet = (Replet) activerep.get(id);
      return replet instanceof RuntimeReplet &&
         ((RuntimeReplet) replet).containsParameterSheet();
   }

   /**
    * Skip the parameter sheets of a replet.
    */
   public void disableParameterSheet(Object id) throws RemoteException {
      Replet replet = (Replet) activerep.get(id);

      if(replet instanceof RuntimeReplet) {
         ((RuntimeReplet) replet).disableParameterSheet();
      }
   }

   /**
    * Go back to the first parameter sheet of a replet.
    */
   public void resetReplet(Object id) {
      Replet replet = (Replet) activerep.get(id);

      if(replet instanceof RuntimeReplet) {
         ((RuntimeReplet) replet).resetReplet();
      }
   }

   /**
    * Check if a replet's report is made ahead by the scheduler; this engine
    * makes every report on request.
    */
   public boolean isPregenerated(Object id) {
      return false;
   }

   // ------------------------------------------------------- export, print

   /**
    * Export the report of a replet to a temporary file in a format of
    * Builder. The file is read with getResourceLength and nextBlock.
    * @return the handle of the exported file.
    */
   public Object export(Object id, int type) throws RepletException {
      Replet replet = findReplet(id);
      // the page cache prints the same report in the background
      waitForPages(id);
      ReportSheet report = replet.getPrintReport() != null ?
         replet.getPrintReport() : replet.getReport();

      try {
         // the report mode is the report with its data; a format of the
         // archive (1001 ...) is written by the export of its file type
         if(type == REPORT) {
            type = 2;
         }
         else if(Builder.getExportType(type) == null) {
            type = ReportDataDescriptor.getDescriptor(
               ReportDataDescriptor.getFileType(type)).format;
         }

         File file = File.createTempFile("export", ".tmp", new File(cdir));
         file.deleteOnExit();
         OutputStream out = new FileOutputStream(file);

         try {
            Builder builder = Builder.getBuilder(type, out);
            builder.write(report);
         }
         finally {
            out.close();
         }

         Object rid = "export-" + nextID();
         resources.put(rid, new Resource(file));
         return rid;
      }
      catch(Exception ex) {
         throw new RepletException(ex);
      }
   }

   /**
    * Get the length of an exported file.
    */
   public long getResourceLength(Object rid) throws RepletException {
      Resource res = (Resource) resources.get(rid);

      if(res == null) {
         throw new RepletException("Resource not found: " + rid);
      }

      return res.file.length();
   }

   /**
    * Read the next block of an exported file; null at its end, when the
    * file is dropped.
    */
   public byte[] nextBlock(Object rid) throws RepletException {
      Resource res = (Resource) resources.get(rid);

      if(res == null) {
         throw new RepletException("Resource not found: " + rid);
      }

      try {
         byte[] buf = new byte[BLOCK_SIZE];
         int n = res.input().read(buf);

         if(n < 0) {
            res.close();
            resources.remove(rid);
            return null;
         }

         if(n < buf.length) {
            byte[] nbuf = new byte[n];
            System.arraycopy(buf, 0, nbuf, 0, n);
            buf = nbuf;
         }

         return buf;
      }
      catch(IOException ex) {
         throw new RepletException(ex);
      }
   }

   /**
    * Get the printers of the server (replet.repository.printers, separated
    * by ';').
    */
   public String[] getPrinters() {
      String str = SreeEnv.getProperty("replet.repository.printers", "");
      return str.length() == 0 ? new String[0] : Tool.split(str, ';');
   }

   /**
    * Print the pages of a replet on a printer of the server.
    */
   public void print(Object id, String printer, int[] opts)
      throws RepletException
   {
      final Vector pages = getPrintPages(id, opts, 0);

      try {
         java.awt.print.PrinterJob job = java.awt.print.PrinterJob.getPrinterJob();
         javax.print.PrintService[] services =
            java.awt.print.PrinterJob.lookupPrintServices();

         for(int i = 0; i < services.length; i++) {
            if(services[i].getName().equals(printer)) {
               job.setPrintService(services[i]);
            }
         }

         job.setPrintable(new java.awt.print.Printable() {
            public int print(java.awt.Graphics g, java.awt.print.PageFormat fmt,
                             int idx)
            {
               if(idx >= pages.size()) {
                  return NO_SUCH_PAGE;
               }

               ((StylePage) pages.elementAt(idx)).print(g);
               return PAGE_EXISTS;
            }
         });
         job.print();
      }
      catch(Exception ex) {
         throw new RepletException(ex);
      }
   }

   /**
    * Mail the report of a replet.
    * @see #mailTo(Object,String,String,String,String,String,String,String,boolean,String)
    */
   public void mailTo(Object id, String to, String cc, String bcc,
                      String from, String subject, String message,
                      String format)
      throws RepletException
   {
      mailTo(id, to, cc, bcc, from, subject, message, format, false);
   }

   /**
    * Mail the report of a replet, zipped if asked.
    * @see #mailTo(Object,String,String,String,String,String,String,String,boolean,String)
    */
   public void mailTo(Object id, String to, String cc, String bcc,
                      String from, String subject, String message,
                      String format, boolean compress)
      throws RepletException
   {
      mailTo(id, to, cc, bcc, from, subject, message, format, compress, null);
   }

   /**
    * Mail the report of a replet, exported in a format and attached.
    * @param id the replet handle.
    * @param to the recipients.
    * @param cc the copy recipients, or null.
    * @param bcc the blind copy recipients, or null.
    * @param from the sender, or null for the server's.
    * @param subject the subject.
    * @param message the text.
    * @param format the file type of the attachment (such as pdf) or its
    * Builder format number; null or empty sends no attachment.
    * @param compress true to attach the file zipped.
    * @param embedded not used.
    */
   public void mailTo(Object id, String to, String cc, String bcc,
                      String from, String subject, String message,
                      String format, boolean compress, String embedded)
      throws RepletException
   {
      File file = null;

      try {
         if(format != null && format.length() > 0) {
            int fmt;
            String type = format;

            try {
               fmt = Integer.parseInt(format);
               type = ReportDataDescriptor.getFileType(fmt);
            }
            catch(NumberFormatException ex) {
               ReportDataDescriptor desc = ReportDataDescriptor.getDescriptor(format);

               if(desc == null) {
                  throw new RepletException("Unsupported format: " + format);
               }

               fmt = desc.format;
            }

            Object rid = export(id, fmt);
            Resource res = (Resource) resources.remove(rid);
            String name = SUtil.getName((String) namemap.get(id)) + "." + type;
            file = new File(res.file.getParentFile(), name);
            file.delete();
            res.file.renameTo(file);

            if(compress) {
               File zip = new File(file.getPath() + ".zip");
               java.util.zip.ZipOutputStream out =
                  new java.util.zip.ZipOutputStream(new FileOutputStream(zip));

               try {
                  out.putNextEntry(new java.util.zip.ZipEntry(name));
                  InputStream in = new FileInputStream(file);

                  try {
                     Tool.copyTo(in, out);
                  }
                  finally {
                     in.close();
                  }

                  out.closeEntry();
               }
               finally {
                  out.close();
               }

               file.delete();
               file = zip;
            }
         }

         new Mailer().send(to, cc, bcc, from, subject, message, file);
      }
      catch(RepletException ex) {
         throw ex;
      }
      catch(Exception ex) {
         throw new RepletException(ex);
      }
      finally {
         if(file != null) {
            file.delete();
         }
      }
   }

   // ------------------------------------------------------------ security

   /**
    * Log a user in; null if the login fails.
    */
   public Principal authenticate(ClientInfo user, Object ticket) {
      try {
         return SecurityEngine.getSecurity().authenticate(user, ticket);
      }
      catch(SRSecurityException ex) {
         SreeLog.print(ex.getMessage(), SreeLog.INFO);
         return null;
      }
   }

   /**
    * Log a user out and destroy the user's replets.
    */
   public void logout(Principal user) {
      if(user == null) {
         return;
      }

      Object[] ids = getActiveReplets(user.getName());

      for(int i = 0; i < ids.length; i++) {
         destroy(ids[i]);
      }

      SecurityEngine.getSecurity().logout(user);
   }

   /**
    * Change the password of a user.
    */
   public void changePassword(Principal user, String pwd)
      throws SRSecurityException
   {
      SecurityEngine.getSecurity().changePassword(user, pwd);
   }

   /**
    * Check if a user may access a resource. The user's own My Reports are
    * always open to the user.
    */
   public boolean checkPermission(Principal user, String resource, char action) {
      if(SUtil.isMyReport(resource) && user != null) {
         return true;
      }

      return SecurityEngine.getSecurity().checkPermission(user, resource, action);
   }

   /**
    * Set the permission of a resource; only an administrator may.
    */
   public void setPermission(Principal user, String resource, Permission perm)
      throws SRSecurityException
   {
      if(!SUtil.isAdmin(user)) {
         throw new SRSecurityException("Permission denied: " + resource);
      }

      SecurityEngine.getSecurity().setPermission(resource, perm);
   }

   // --------------------------------------------------------- repository

   /**
    * Get the folders of the registries that the user has an access to, the
    * root folder included, and My Reports with its folders where security is
    * on.
    * @param mode the access the user must have, such as "r", "w" or "rw".
    */
   public RepositoryEntry[] getFolders(Principal user, String mode) {
      String access = mode == null || mode.length() == 0 ? "r" : mode;
      Vector paths = new Vector();
      paths.add("/");

      try {
         paths.addAll(java.util.Arrays.asList(getRegistry("/", user).getFolderNames()));

         if(user != null && SUtil.isSecurityOn()) {
            paths.add("My Reports");
            paths.addAll(java.util.Arrays.asList(
               getRegistry("My Reports", user).getFolderNames()));
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      ArrayList list = new ArrayList();

      for(int i = 0; i < paths.size(); i++) {
         String path = (String) paths.get(i);
         boolean allowed = true;

         for(int j = 0; allowed && j < access.length(); j++) {
            allowed = checkPermission(user, path, access.charAt(j));
         }

         if(allowed) {
            list.add(new RepletFolderEntry(path));
         }
      }

      return (RepositoryEntry[]) list.toArray(new RepositoryEntry[list.size()]);
   }

   /**
    * Get the replets directly in a folder, those the user may read.
    */
   public RepositoryEntry[] getReplets(Principal user, String folder) {
      return getRepositoryEntries(folder, user, null, RepositoryEntry.REPLET);
   }

   /**
    * Get the entries directly in a folder: replet folders and replets of
    * the registries, archive folders and archived reports.
    * @param path the folder, "/" for the top.
    * @param user the user.
    * @param action the access the user must have, null for read.
    * @param flag the types of the entries, RepositoryEntry bits.
    */
   public RepositoryEntry[] getRepositoryEntries(String path, Principal user,
                                                 String action, int flag)
   {
      String folder = path == null || path.length() == 0 ? "/" : path;
      char act = action == null || action.length() == 0 ? 'r' : action.charAt(0);
      ArrayList list = new ArrayList();

      try {
         RepletRegistry registry = getRegistry(folder, user);

         if((flag & RepositoryEntry.FOLDER) != 0) {
            String[] folders = registry.getFolderNames();

            for(int i = 0; i < folders.length; i++) {
               if(SUtil.getFolder(folders[i]).equals(folder) &&
                  checkPermission(user, folders[i], act))
               {
                  list.add(new RepletFolderEntry(folders[i]));
               }
            }

            if(folder.equals("/") && user != null && SUtil.isSecurityOn()) {
               list.add(new RepletFolderEntry("My Reports"));
            }
         }

         if((flag & RepositoryEntry.REPLET) != 0) {
            String[] replets = registry.getReplets(folder);

            for(int i = 0; i < replets.length; i++) {
               if(registry.isVisible(replets[i]) &&
                  checkPermission(user, replets[i], act))
               {
                  RepletEntry entry = new RepletEntry(replets[i]);
                  entry.setAlias(registry.getRepletAlias(replets[i]));
                  entry.setDescription(registry.getRepletDescription(replets[i]));
                  entry.setVisible(registry.isVisible(replets[i]));
                  entry.setFileReplet(registry.isFile(replets[i]));
                  entry.setPortlet(registry.isPortlet(replets[i]));
                  RepletContext context = registry.getRepletContext(replets[i]);
                  entry.setParamOnly(context != null && context.isParamOnly());
                  entry.setBursting(context != null && context.isBursting());
                  list.add(entry);
               }
            }
         }

         if((flag & RepositoryEntry.ARCHIVE) != 0) {
            addArchiveEntries(list, folder, user, act);
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      return (RepositoryEntry[]) list.toArray(new RepositoryEntry[list.size()]);
   }

   private void addArchiveEntries(ArrayList list, String folder, Principal user,
                                  char act)
      throws Exception
   {
      if(SreeEnv.getProperty("report.archive.storage", "").length() == 0) {
         return;
      }

      boolean mine = SUtil.isMyReport(folder);
      ReportArchive archive = ArchiveEngine.getReportArchive(
         mine && user != null ? user.getName() : null);
      String[] folders = archive.getFolders(folder, false);

      for(int i = 0; folders != null && i < folders.length; i++) {
         if(checkPermission(user, folders[i], act)) {
            list.add(new DefaultFolderEntry(folders[i]));
         }
      }

      String[] files = archive.getFiles(folder, true);

      for(int i = 0; files != null && i < files.length; i++) {
         if(checkPermission(user, files[i], act)) {
            list.add(new ArchiveEntry(files[i]));
         }
      }
   }

   /**
    * Move a replet or archived report to another folder.
    */
   public void changeFolder(RepositoryEntry entry, String path, Principal user)
      throws RemoteException
   {
      String name = SUtil.getName(entry.getPath());
      String npath = path == null || path.equals("/") ? name : path + "/" + name;
      renameEntry(entry, npath, user);
   }

   /**
    * Rename a replet, folder or archived report.
    * @param name the new full path of the entry, as the portal passes it.
    */
   public void renameRepositoryEntry(RepositoryEntry entry, String name,
                                     Principal user)
      throws RemoteException
   {
      renameEntry(entry, name, user);
   }

   private void renameEntry(RepositoryEntry entry, String npath, Principal user)
      throws RemoteException
   {
      String path = entry.getPath();

      if(!checkPermission(user, path, 'w')) {
         throw new RemoteException("Permission denied: " + path);
      }

      String nfolder = SUtil.getFolder(npath);

      if(!nfolder.equals(SUtil.getFolder(path)) &&
         !checkPermission(user, nfolder, 'w'))
      {
         throw new RemoteException("Permission denied: " + nfolder);
      }

      try {
         if(entry.isArchive()) {
            ReportArchive archive = ArchiveEngine.getReportArchive(
               SUtil.isMyReport(path) && user != null ? user.getName() : null);
            boolean ok = entry.isFolder() ? archive.changeFolder(npath, path) :
               archive.changeFile(npath, path);

            if(!ok) {
               throw new RemoteException("Failed to rename " + path);
            }

            return;
         }

         RepletRegistry registry = getRegistry(path, user);

         if(entry.isFolder()) {
            String rc = registry.changeFolder(path, npath);

            if(!"true".equals(rc)) {
               throw new RemoteException(rc);
            }
         }
         else {
            registry.renameResource(path, npath, true);
         }

         registry.save();
      }
      catch(RemoteException ex) {
         throw ex;
      }
      catch(Exception ex) {
         throw new RemoteException(ex.getMessage(), ex);
      }
   }

   /**
    * Remove a replet, an empty folder or an archived report.
    */
   public void removeRepositoryEntry(RepositoryEntry entry, Principal user)
      throws RemoteException
   {
      String path = entry.getPath();

      if(!checkPermission(user, path, 'd')) {
         throw new RemoteException("Permission denied: " + path);
      }

      try {
         if(entry.isArchive()) {
            ReportArchive archive = ArchiveEngine.getReportArchive(
               SUtil.isMyReport(path) && user != null ? user.getName() : null);
            boolean ok = entry.isFolder() ? archive.removeFolder(path, false) :
               archive.removeFile(path, null, false);

            if(!ok) {
               throw new RemoteException("Failed to remove " + path);
            }

            return;
         }

         RepletRegistry registry = getRegistry(path, user);

         if(entry.isFolder()) {
            if(!registry.removeFolder(path)) {
               throw new RemoteException("Folder is not empty: " + path);
            }
         }
         else {
            registry.remove(path);
         }

         registry.save();
         SecurityEngine.getSecurity().removePermission(path);
      }
      catch(RemoteException ex) {
         throw ex;
      }
      catch(Exception ex) {
         throw new RemoteException(ex.getMessage(), ex);
      }
   }

   // ------------------------------------------------------------- archive

   /**
    * Get how reports are archived: 1 if an archive storage is set, else 0.
    */
   public int getArchiveOption() {
      return SreeEnv.getProperty("report.archive.storage", "").length() > 0 ?
         1 : 0;
   }

   /**
    * Open an archived report: page data is opened as a replet (the handle
    * with ".replet" after it), a file is opened as a resource read with
    * nextBlock (the handle with the file type after it).
    */
   public Object getArchiveReport(String id, String version, Principal user)
      throws RepletException
   {
      if(!checkPermission(user, id, 'r')) {
         throw new RepletException("Permission denied: " + id);
      }

      try {
         ReportArchive archive = ArchiveEngine.getReportArchive(
            SUtil.isMyReport(id) && user != null ? user.getName() : null);
         ReportData data = archive == null ? null : archive.get(id, version);

         if(data instanceof PageReportData) {
            ReportSheet report = ((PageReportData) data).getReport();

            if(report == null) {
               throw new RepletException("Report not found in archive: " + id);
            }

            RuntimeReplet rreplet = new RuntimeReplet(new DefaultReplet(report));
            Object rid = id + "." + System.currentTimeMillis() + "-@" + nextID();
            rreplet.setID(rid);
            rreplet.setName(id);
            rreplet.setPrincipal(user);
            rreplet.init(new RepletRequest("init"));
            activerep.put(rid, rreplet);
            namemap.put(rid, id);
            touch(rid);
            paginate(rid, report);
            return rid + ".replet";
         }
         else if(data instanceof FileReportData) {
            File file = File.createTempFile("archive", ".tmp", new File(cdir));
            file.deleteOnExit();

            try(InputStream in = ((FileReportData) data).getInputStream();
                OutputStream out = new FileOutputStream(file))
            {
               Tool.copyTo(in, out);
            }
            finally {
               ((FileReportData) data).dispose();
            }

            Object rid = "archive-" + nextID();
            resources.put(rid, new Resource(file));
            return rid + "." + data.getType();
         }

         throw new RepletException("Report not found in archive: " + id);
      }
      catch(RepletException ex) {
         throw ex;
      }
      catch(Exception ex) {
         throw new RepletException(ex);
      }
   }

   /**
    * Save the report of a replet in the archive, in a format: the pages
    * (1002), a burst report (2001) or an export format, and index its pages
    * for the archive search.
    * @param id the replet handle.
    * @param path the archive path.
    * @param opt the format.
    * @param perm the permission of the archived report, or null.
    * @param rule the archive rule of the path, or null.
    * @param comment the comment of the archived version.
    */
   public void saveInArchive(Object id, String path, int opt, Permission perm,
                             ArchiveRule rule, String comment)
      throws RepletException
   {
      Replet replet = findReplet(id);
      Principal user = replet.getPrincipal();

      try {
         ReportArchive archive = ArchiveEngine.getReportArchive(
            SUtil.isMyReport(path) && user != null ? user.getName() : null);

         if(archive == null) {
            throw new RepletException(Catalog.getCatalog().getString(
               "common.sree.store.configArchiveUseEM"));
         }

         ReportData data;

         if(opt == 1002) {
            data = new RepletPageData(this, id);
         }
         else if(opt == 2001) {
            File file = File.createTempFile("burst", ".srb", new File(cdir));
            BurstManager.getBurstManager().create(file, replet.getReport(), null);
            data = new DefaultFileData(file, ReportData.BURST);
         }
         else {
            Resource res = (Resource) resources.remove(export(id, opt));
            data = new DefaultFileData(res.file, ReportDataDescriptor.getFileType(opt));
         }

         if(!archive.save(path, data, comment, user)) {
            throw new RepletException("Failed to archive " + path);
         }

         if(rule != null) {
            archive.setArchiveRule(path, rule);
         }

         if(perm != null) {
            SecurityEngine.getSecurity().setPermission(path, perm);
         }

         IndexingEngine indexer = IndexingEngine.getIndexingEngine();
         VersionInfo[] infos = archive.getVersions(path, true);

         if(indexer != null && infos != null && infos.length > 0) {
            indexer.indexStylePages(id.toString(), path,
               infos[infos.length - 1].getVersion(), getSingleStylePage(id), archive.getUser());
         }
      }
      catch(RepletException ex) {
         throw ex;
      }
      catch(Exception ex) {
         throw new RepletException(ex);
      }
   }

   // ------------------------------------------------------------ schedule

   /**
    * Get the names of the schedule tasks a user owns (all for an
    * administrator).
    */
   public String[] getScheduleTasks(Principal user) throws IOException {
      Vector tasks = ScheduleManager.getScheduleManager().getScheduleTasks();
      Vector names = new Vector();
      boolean admin = SUtil.isAdmin(user);

      for(int i = 0; tasks != null && i < tasks.size(); i++) {
         ScheduleTask task = (ScheduleTask) tasks.elementAt(i);

         if(admin || user != null && user.getName().equals(task.getOwner())) {
            names.addElement(task.getName());
         }
      }

      return (String[]) names.toArray(new String[names.size()]);
   }

   /**
    * Get a schedule task.
    */
   public ScheduleTask getScheduleTask(String name) {
      return ScheduleManager.getScheduleManager().getScheduleTask(name);
   }

   /**
    * Add or replace a schedule task of a user.
    */
   public void setScheduleTask(Principal user, String name, ScheduleTask task)
      throws Exception
   {
      ScheduleTask old = ScheduleManager.getScheduleManager().getScheduleTask(name);

      if(old != null && !SUtil.isAdmin(user) &&
         (user == null || !user.getName().equals(old.getOwner())))
      {
         throw new SRSecurityException("Permission denied: " + name);
      }

      // a task is owned by the user who made it, unless an administrator
      // names its owner
      if(user != null && (task.getOwner() == null || !SUtil.isAdmin(user))) {
         task.setOwner(user.getName());
      }

      Vector tasks = ScheduleManager.getScheduleManager().getScheduleTasks();
      Vector ntasks = new Vector();

      for(int i = 0; tasks != null && i < tasks.size(); i++) {
         ScheduleTask item = (ScheduleTask) tasks.elementAt(i);

         if(!item.getName().equals(name)) {
            ntasks.addElement(item);
         }
      }

      ntasks.addElement(task);
      ScheduleManager.getScheduleManager().save(ntasks.elements());
   }

   /**
    * Remove a schedule task of a user.
    */
   public void removeScheduleTask(Principal user, String name) throws Exception {
      ScheduleTask old = ScheduleManager.getScheduleManager().getScheduleTask(name);

      if(old == null) {
         return;
      }

      if(!SUtil.isAdmin(user) &&
         (user == null || !user.getName().equals(old.getOwner())))
      {
         throw new SRSecurityException("Permission denied: " + name);
      }

      Vector tasks = ScheduleManager.getScheduleManager().getScheduleTasks();
      Vector ntasks = new Vector();

      for(int i = 0; i < tasks.size(); i++) {
         ScheduleTask item = (ScheduleTask) tasks.elementAt(i);

         if(!item.getName().equals(name)) {
            ntasks.addElement(item);
         }
      }

      ScheduleManager.getScheduleManager().save(ntasks.elements());
   }

   // --------------------------------------------------------------- queue

   /**
    * Queue a replet to be generated in the background; when its pages are
    * made it is archived or mailed as its user chose.
    * @param id the replet handle.
    * @param script not used.
    * @param owner the user.
    * @return the number of replets in the queue.
    */
   public int addToQueue(Object id, String script, Principal owner) {
      final Object rid = id;
      String name = (String) namemap.get(id);
      QueuedRepletListener listener =
         new QueuedRepletListener(id, name, cache, owner);
      queue.put(id, listener);

      Thread thread = new Thread("Queue-" + id) {
         public void run() {
            try {
               generateReplet(rid, new RepletRequest("create"));
            }
            catch(Throwable ex) {
               SreeLog.print(ex, SreeLog.ERROR);
            }
         }
      };

      listener.startListening();
      thread.setDaemon(true);
      thread.start();
      return queue.size();
   }

   /**
    * Remove a replet from the queue.
    */
   public boolean removeFromQueue(Object id, Principal user) {
      QueuedRepletListener listener = (QueuedRepletListener) queue.get(id);
      Principal owner = listener == null ? null : listener.getUser();

      if(listener == null || !SUtil.isAdmin(user) &&
         (user == null || owner == null || !user.getName().equals(owner.getName())))
      {
         return false;
      }

      listener.endListening();
      queue.remove(id);
      return true;
   }

   /**
    * Get the queued replets of a user (all if null).
    */
   public QueuedRepletInfo[] getQueuedReplets(Principal user) {
      Vector list = new Vector();

      for(Enumeration e = queue.elements(); e.hasMoreElements();) {
         QueuedRepletListener listener = (QueuedRepletListener) e.nextElement();
         Principal owner = listener.getUser();
         String uname = owner == null ? null : owner.getName();

         if(user == null || user.getName().equals(uname)) {
            QueuedRepletInfo info = new QueuedRepletInfo(
               listener.getRepletId(), listener.getRepletName(), uname,
               listener.getStatus(), listener.getStartMoment());

            if(listener.getCompletedMoment() > 0) {
               info.setCompletedTime(listener.getCompletedMoment());
            }

            list.addElement(info);
         }
      }

      return (QueuedRepletInfo[]) list.toArray(new QueuedRepletInfo[list.size()]);
   }

   /**
    * Get the status of the pagination of a replet: PROCESS_DONE (8) when
    * all pages are made, PROCESS_FAILED (-1) if it failed, 0 if none runs.
    */
   public int getProcessStatus(Object id) {
      return cache.getProcessStatus(id);
   }

   /**
    * An exported file read block by block.
    */
   private static class Resource {
      Resource(File file) {
         this.file = file;
      }

      InputStream input() throws IOException {
         if(input == null) {
            input = new FileInputStream(file);
         }

         return input;
      }

      void close() throws IOException {
         if(input != null) {
            input.close();
         }

         file.delete();
      }

      File file;
      InputStream input;
   }

   /**
    * Status of a pagination whose pages are all made.
    */
   public static final int PROCESS_DONE = 8;
   /**
    * Status of a pagination that failed.
    */
   public static final int PROCESS_FAILED = -1;
   private static final int BLOCK_SIZE = 65536;
   private static long counter = 0;
   /**
    * The replets, by handle.
    */
   protected Hashtable activerep = new Hashtable();
   /**
    * The replet names, by handle.
    */
   protected Hashtable namemap = new Hashtable();
   private Hashtable accessmap = new Hashtable();
   private RepletCache cache = new RepletCache();
   private Hashtable resources = new Hashtable();
   private Hashtable queue = new Hashtable();
   protected String cdir;
   private String ctype;
   private Thread reaper;
}
