package fendato.sree.internal;

import fendato.report.internal.KeyUtil;
import fendato.report.FieldElement;
import fendato.report.Hyperlink;
import fendato.report.ParameterElement;
import fendato.report.ParameterSheet;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StyleConstants;
import fendato.report.internal.ElementIterator;
import fendato.report.parameter.StagedParameterFlow;
import fendato.report.parameter.StagedParameterLevel;
import fendato.sree.AnalyticRepository;
import fendato.sree.ClientInfo;
import fendato.sree.RepletCommand;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.ViewerAction;
import fendato.sree.corba.CorbaRepository;
import fendato.sree.security.EditableAuthenticationProvider;
import fendato.sree.security.Role;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SecurityEngine;
import fendato.sree.security.SecurityProvider;
import fendato.sree.security.User;
import fendato.sree.security.AbstractSecurityProvider;
import fendato.sree.security.DefaultUserMgr;
import fendato.uql.XPrincipal;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import org.omg.CORBA.ORB;

/**
 * SUtil holds the helpers of the report server: the replet repository of
 * the server, the start of the components and the scheduler, principals,
 * paths and formats.
 */
public class SUtil {
   /**
    * Class of the replet repository engine in this process.
    */
   private static final String ENGINE_CLASS =
      "fendato.sree.internal.AnalyticEngine";
   /**
    * Class of the scheduler started in this process.
    */
   private static final String SCHEDULER_CLASS =
      "fendato.sree.schedule.Scheduler";
   /**
    * The folder of the reports of each user.
    */
   private static final String MY_REPORTS = "My Reports";
   // the threads serving the administration console
   private static final ThreadLocal adminServlet = new ThreadLocal();

   /**
    * A button of the toolbar of the report viewer: its property name (such
    * as html.pdf.button), its label and whether it is shown.
    */
   public static class ToolBarElement {
      /**
       * Create a toolbar element.
       */
      public ToolBarElement(String name, String id, String visible) {
         this.name = name;
         this.id = id;
         this.visible = visible;
      }

      /**
       * The property name of the button.
       */
      public String name;
      /**
       * The label of the button.
       */
      public String id;
      /**
       * "true" if the button is shown.
       */
      public String visible;
   }

   /**
    * Get the replet repository of the server. With server.type rmi or
    * rmi_cluster (or the RMI protocol), it is looked up at
    * replet.repository.url; with corba (or the CORBA protocol), it is found
    * in the naming service at that url; else it is the engine of this
    * process, created and initialized on first use.
    */
   public static synchronized AnalyticRepository getRepletRepository()
      throws Exception
   {
      return getRepletRepository(fendato.util.KeyRing.getKey());
   }

   /**
    * Get the replet repository of an application environment.
    */
   public static synchronized AnalyticRepository getRepletRepository(Object key)
      throws Exception
   {
      Object rkey = key == null ? "" : key;
      AnalyticRepository repository = (AnalyticRepository) repositories.get(rkey);

      if(repository != null) {
         return repository;
      }

      String type = SreeEnv.getProperty("server.type", "");
      String protocol = SreeEnv.getProperty("replet.repository.protocol", "LOCAL");

      if(type.equals("rmi") || type.equals("rmi_cluster") ||
         "RMI".equalsIgnoreCase(protocol))
      {
         String url = getServerURL(SreeEnv.getProperty("replet.repository.url"),
                                   type, false);
         repository = (AnalyticRepository) Naming.lookup(url);
      }
      else if(type.equals("corba") || "CORBA".equalsIgnoreCase(protocol)) {
         // the naming service of the ORB at //host:port/ of the url
         String core = getURLCore(SreeEnv.getProperty("replet.repository.url",
                                                      "//localhost:900/"));
         int idx = core.indexOf(':');
         String[] args = {"-ORBInitialHost", core.substring(2, idx),
                          "-ORBInitialPort", core.substring(idx + 1)};
         repository = CorbaRepository.bind(ORB.init(args, SreeEnv.getProperties()));
      }
      else {
         repository = (AnalyticRepository)
            Class.forName(ENGINE_CLASS).getConstructor().newInstance();
         repository.getClass().getMethod("init").invoke(repository);
      }

      repositories.put(rkey, repository);
      return repository;
   }

   /**
    * Drop the replet repository, so that it is looked up or created again.
    */
   public static synchronized void clearRepletRepository() {
      Object key = fendato.util.KeyRing.getKey();
      repositories.remove(key == null ? "" : key);
   }

   /**
    * Get the class of the replets made from report templates.
    */
   public static String getRepletClass() {
      return RepletRegistry.TEMPLATE_REPLET;
   }

   /**
    * Initialize the licensed components (through the licence keys).
    */
   public static void initComponents() {
      KeyUtil.initComponents();
   }

   /**
    * Load the scheduler's task list, so that the server knows the tasks
    * before the scheduler starts.
    */
   public static void initScheduleListener() {
      try {
         Class.forName("fendato.sree.schedule.ScheduleManager").
            getMethod("getScheduleManager").invoke(null);
      }
      catch(Throwable ex) {
         SreeLog.print("Failed to initialize the schedule manager: " + ex, SreeLog.WARNING);
      }
   }

   /**
    * Start the scheduler in this process.
    */
   public static void startScheduler() throws Exception {
      invokeScheduler("start");
   }

   /**
    * Start the scheduler in this process, from a thread of a group.
    */
   public static void startScheduler(ThreadGroup group) throws Exception {
      final Exception[] err = new Exception[1];

      Tool.invokeThread(group, new Runnable() {
         public void run() {
            try {
               startScheduler();
            }
            catch(Exception ex) {
               err[0] = ex;
            }
         }
      });

      if(err[0] != null) {
         throw err[0];
      }
   }

   /**
    * Stop the scheduler.
    */
   public static void stopScheduler() throws Exception {
      invokeScheduler("stop");
   }

   /**
    * Stop the scheduler if asked.
    */
   public static void stopScheduler(boolean stop) throws Exception {
      if(stop) {
         stopScheduler();
      }
   }

   private static void invokeScheduler(String method) throws Exception {
      try {
         Class.forName(SCHEDULER_CLASS).getMethod(method).invoke(null);
      }
      catch(java.lang.reflect.InvocationTargetException ex) {
         Throwable cause = ex.getCause();
         throw cause instanceof Exception ? (Exception) cause : ex;
      }
   }

   /**
    * Get the class path the scheduler runs with: that of the running
    * program.
    */
   public static String getApplicationClasspath(Object obj) {
      return System.getProperty("java.class.path", "");
   }

   /**
    * Set up the system properties of a server started by a servlet.
    */
   public static void initSystemProperties(ServletConfig config) {
      if(System.getProperty("java.awt.headless") == null) {
         System.setProperty("java.awt.headless", "true");
      }
   }

   /**
    * Get the home folder of the server (sree.home), "." if not set.
    */
   public static String getSreeHome() {
      String home = SreeEnv.getProperty("sree.home");

      if(home == null) {
         home = System.getProperty("sree.home", ".");
      }

      return home;
   }

   /**
    * Get the home folder of a servlet: its sree.home parameter, that of the
    * web application, the sree.home system property, or the WEB-INF folder
    * of the web application; null if none is a folder.
    */
   public static String getSreeHome(ServletConfig config) {
      String[] homes = {
         config.getInitParameter("sree.home"),
         config.getServletContext().getInitParameter("sree.home"),
         System.getProperty("sree.home"),
         config.getServletContext().getRealPath("/WEB-INF")
      };

      for(int i = 0; i < homes.length; i++) {
         if(homes[i] != null && new File(homes[i]).isDirectory()) {
            return homes[i];
         }
      }

      return null;
   }

   /**
    * Hash a password the way the file security keeps it (the MD5 digest
    * of DefaultUserMgr, in ASCII85).
    */
   public static String hash(String str) {
      return DefaultUserMgr.hash(str);
   }

   /**
    * Check if security is on: a security provider is set.
    */
   public static boolean isSecurityOn() {
      return SecurityEngine.getSecurity().getSecurityProvider() != null;
   }

   /**
    * Get the editable authentication provider of a security provider, or
    * null if its users can't be edited.
    */
   public static EditableAuthenticationProvider getEditableAuthenticationProvider(
      SecurityProvider provider)
   {
      if(provider instanceof EditableAuthenticationProvider) {
         return (EditableAuthenticationProvider) provider;
      }

      if(provider instanceof AbstractSecurityProvider) {
         Object auth = ((AbstractSecurityProvider) provider).
            getAuthenticationProvider();

         if(auth instanceof EditableAuthenticationProvider) {
            return (EditableAuthenticationProvider) auth;
         }
      }

      return null;
   }

   /**
    * Get the name of the first administrator user, "admin" if none is known.
    */
   public static String getAdministrator() {
      SecurityProvider provider =
         SecurityEngine.getSecurity().getSecurityProvider();
      String[] users = provider == null ? null : provider.getUsers();

      for(int i = 0; users != null && i < users.length; i++) {
         if(isAdmin(users[i])) {
            return users[i];
         }
      }

      return "admin";
   }

   /**
    * Check if a principal is an administrator: security is off, or it has
    * an administrator role.
    */
   public static boolean isAdmin(Principal user) {
      if(!isSecurityOn()) {
         return true;
      }

      if(user instanceof XPrincipal) {
         XPrincipal xuser = (XPrincipal) user;

         if(xuser.isAdmin()) {
            return true;
         }

         String[] roles = xuser.getRoles();

         for(int i = 0; roles != null && i < roles.length; i++) {
            if(SecurityEngine.isAdministrator(roles[i])) {
               return true;
            }
         }

         String[] groups = xuser.getGroups();

         for(int i = 0; groups != null && i < groups.length; i++) {
            if(SecurityEngine.isAdministratorGroup(groups[i])) {
               return true;
            }
         }

         return false;
      }

      return user != null && isAdmin(user.getName());
   }

   /**
    * Check if a user is an administrator: security is off, or the user has
    * an administrator role or group.
    */
   public static boolean isAdmin(String name) {
      SecurityProvider provider =
         SecurityEngine.getSecurity().getSecurityProvider();

      if(provider == null) {
         return true;
      }

      User user = name == null ? null : provider.getUser(name);

      if(user == null) {
         return false;
      }

      String[] roles = user.getRoles();

      for(int i = 0; roles != null && i < roles.length; i++) {
         if(SecurityEngine.isAdministrator(roles[i])) {
            return true;
         }
      }

      String[] groups = user.getGroups();

      for(int i = 0; groups != null && i < groups.length; i++) {
         if(SecurityEngine.isAdministratorGroup(groups[i])) {
            return true;
         }
      }

      return false;
   }

   /**
    * Check if the current thread serves the administration console rather
    * than the report viewer.
    */
   public static boolean isAdminServlet() {
      return Boolean.TRUE.equals(adminServlet.get());
   }

   /**
    * Mark the current thread as serving the administration console.
    */
   public static void setAdminServlet(boolean admin) {
      adminServlet.set(Boolean.valueOf(admin));
   }

   /**
    * Get the principal of the administrator logged in to the
    * administration console, from the ticket of its session.
    */
   public static Principal getAdminPrincipal(HttpServletRequest req) {
      HttpSession session = req.getSession(true);
      Object ticket = session.getAttribute("admin.security.ticket");
      String name = "admin";

      if(ticket != null && ticket.toString().indexOf(':') > 0) {
         name = ticket.toString().substring(0, ticket.toString().indexOf(':'));
      }

      return getAdminPrincipal(name, req.getRemoteAddr());
   }

   /**
    * Get the principal of an administrator.
    */
   public static Principal getAdminPrincipal(String name, String addr) {
      SRPrincipal principal = new SRPrincipal(new ClientInfo(name, addr),
         new String[] {Role.ADMINISTRATOR}, new String[0], 0L);
      principal.setAdmin(true);
      return principal;
   }

   /**
    * Get the principal of a user logged in elsewhere (a portal, the
    * scheduler): its roles and groups come from the security provider.
    */
   public static SRPrincipal getPrincipal(String user, String addr) {
      if(user == null) {
         user = XPrincipal.ANONYMOUS;
      }

      SecurityProvider provider =
         SecurityEngine.getSecurity().getSecurityProvider();
      String[] roles = new String[0];
      String[] groups = new String[0];

      if(provider != null) {
         User obj = provider.getUser(user);
         // a user the provider does not hold (anonymous) has no roles
         roles = obj == null ? roles : provider.getRoles(user);
         groups = obj == null ? groups : obj.getGroups();
      }

      return new SRPrincipal(new ClientInfo(user, addr),
                             roles == null ? new String[0] : roles, groups, 0L);
   }

   /**
    * Get the principal of a user logged in elsewhere, kept in a session.
    */
   public static SRPrincipal getPrincipal(String user, String addr,
                                          HttpSession session)
   {
      String key = "fendato.sree.principal";
      Object obj = session == null ? null : session.getAttribute(key);

      if(obj instanceof SRPrincipal &&
         Tool.equals(((SRPrincipal) obj).getName(), user))
      {
         return (SRPrincipal) obj;
      }

      SRPrincipal principal = getPrincipal(user, addr);

      if(session != null) {
         session.setAttribute(key, principal);
      }

      return principal;
   }

   /**
    * Get the XML form of a principal.
    */
   public static String getPrincipalXML(Principal principal) {
      StringWriter buf = new StringWriter();
      PrintWriter writer = new PrintWriter(buf);

      if(principal instanceof SRPrincipal) {
         ((SRPrincipal) principal).writeXML(writer);
      }
      else if(principal != null) {
         new SRPrincipal(principal.getName(), new String[0], 0L).
            writeXML(writer);
      }

      writer.flush();
      return buf.toString();
   }

   /**
    * Get the email addresses of a user.
    */
   public static String[] getEmails(String user) {
      return SecurityEngine.getSecurity().getEmails(user);
   }

   /**
    * Check if a user may access a repository entry.
    */
   public static boolean checkPermission(Principal user, Object entry,
                                         RepletRepository engine, char action)
      throws Exception
   {
      String path = entry instanceof RepositoryEntry ?
         ((RepositoryEntry) entry).getPath() : String.valueOf(entry);

      if(isMyReport(path)) {
         return true;
      }

      return engine.checkPermission(user, path, action);
   }

   /**
    * Remove a repository entry.
    * @param entry the entry.
    * @param sessionID the session of the user.
    * @param user the user.
    * @param engine the replet repository.
    */
   public static void deleteReplet(Object entry, String sessionID,
                                   Principal user, RepletRepository engine)
      throws Exception
   {
      if(!(entry instanceof RepositoryEntry)) {
         throw new Exception("Unsupported entry: " + entry);
      }

      RepositoryEntry rentry = (RepositoryEntry) entry;

      if(!checkPermission(user, rentry, engine, 'd')) {
         throw new Exception(Catalog.getCatalog(user).getString(
            "Permission denied") + ": " + rentry.getPath());
      }

      engine.removeRepositoryEntry(rentry, user);
      SreeLog.print("Removed " + rentry.getPath() + " (session " + sessionID +
                    ")", SreeLog.DEBUG);
   }

   /**
    * Check if a path is in the My Reports folder.
    */
   public static boolean isMyReport(String path) {
      return path != null &&
         (path.equals(MY_REPORTS) || path.startsWith(MY_REPORTS + "/"));
   }

   /**
    * Check if a replet name is an analytic (ad hoc) report made for a
    * session.
    */
   public static boolean isAnalyticReport(String name) {
      return name != null && name.startsWith("__ANALYTIC_REPORT__");
   }

   /**
    * Check if a path is taken in the repository of a user: a replet,
    * folder or archived report.
    */
   public static boolean isDuplicatedRepositoryPath(String path, String user)
      throws RemoteException
   {
      return isDuplicatedRepositoryPath(path, user, -1);
   }

   /**
    * Check if a path is taken in the repository of a user, among the
    * entries of a type (-1 for any).
    */
   public static boolean isDuplicatedRepositoryPath(String path, String user,
                                                    int type)
      throws RemoteException
   {
      RepletRegistry registry = getRegistry(isMyReport(path) ? user : null);

      if(type == -1 || (type & (RepositoryEntry.REPLET |
         RepositoryEntry.FOLDER)) != 0)
      {
         if(registry.isReplet(path) ||
            Arrays.asList(registry.getFolderNames()).contains(path))
         {
            return true;
         }
      }

      if(type == -1 || (type & RepositoryEntry.ARCHIVE) != 0) {
         AnalyticRepository engine = getRepository();
         String folder = getFolder(path);
         RepositoryEntry[] entries = engine.getRepositoryEntries(
            folder, new SRPrincipal(user, new String[0], 0L), null,
            RepositoryEntry.ARCHIVE | RepositoryEntry.FOLDER);

         for(int i = 0; entries != null && i < entries.length; i++) {
            if(path.equals(entries[i].getPath())) {
               return true;
            }
         }
      }

      return false;
   }

   private static RepletRegistry getRegistry(String user) throws RemoteException {
      try {
         return RepletRegistry.getRegistry(user);
      }
      catch(RemoteException ex) {
         throw ex;
      }
      catch(Exception ex) {
         throw new RemoteException("Replet registry not available", ex);
      }
   }

   private static AnalyticRepository getRepository() throws RemoteException {
      try {
         return getRepletRepository();
      }
      catch(RemoteException ex) {
         throw ex;
      }
      catch(Exception ex) {
         throw new RemoteException("Replet repository not available", ex);
      }
   }

   /**
    * Get the folder of a path, "/" at the top.
    */
   public static String getFolder(String path) {
      int idx = path == null ? -1 : path.lastIndexOf('/');
      return idx <= 0 ? "/" : path.substring(0, idx);
   }

   /**
    * Get the last part of a path.
    */
   public static String getName(String path) {
      int idx = path == null ? -1 : path.lastIndexOf('/');
      return idx < 0 ? path : path.substring(idx + 1);
   }

   /**
    * Get the file name of a file path, without its folder.
    */
   public static String getFileName(String path) {
      if(path == null) {
         return null;
      }

      int idx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
      return path.substring(idx + 1);
   }

   /**
    * Open a resource: a class path resource, a URL, a file of the data
    * space, or a file.
    * @return the stream, or null if not found.
    */
   public static InputStream getInputStream(String path) throws IOException {
      if(path == null) {
         return null;
      }

      InputStream input = SUtil.class.getResourceAsStream(path);

      if(input != null) {
         return input;
      }

      if(path.indexOf("://") > 0) {
         return new URL(path).openStream();
      }

      try {
         DataSpace space = DataSpace.getDataSpace();

         if(space.exists(null, path)) {
            InputStream sinput = space.getInputStream(null, path);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();

            try {
               Tool.copyTo(sinput, buf);
            }
            finally {
               space.releaseInputStream(sinput);
            }

            return new java.io.ByteArrayInputStream(buf.toByteArray());
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      File file = new File(path);
      return file.exists() ? new FileInputStream(file) : null;
   }

   /**
    * Find a report file name not yet taken in a folder of the data space:
    * the name with the .srt extension, or with a number before it.
    * @return the file name, without the folder.
    */
   public static String findIdleReportFileNameInSpace(String dir, String name) {
      DataSpace space = DataSpace.getDataSpace();
      String base = name.replace('/', '_').replaceFirst("\\.srt$", "");
      String ext = ".srt";
      String fname = base + ext;

      for(int i = 1; space.exists(dir, fname); i++) {
         fname = base + i + ext;
      }

      return fname;
   }

   /**
    * Copy a stream to another.
    */
   public static void fileCopy(InputStream in, OutputStream out)
      throws IOException
   {
      Tool.copyTo(in, out);
   }

   /**
    * Copy a file.
    * @return true if copied.
    */
   public static boolean fileCopy(String from, String to) {
      try {
         FileInputStream in = new FileInputStream(from);

         try {
            FileOutputStream out = new FileOutputStream(to);

            try {
               Tool.copyTo(in, out);
            }
            finally {
               out.close();
            }
         }
         finally {
            in.close();
         }

         return true;
      }
      catch(IOException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         return false;
      }
   }

   /**
    * Save properties to a file.
    */
   public static void store(Properties prop, String file, String header)
      throws IOException
   {
      FileOutputStream out = new FileOutputStream(file);

      try {
         prop.store(out, header);
      }
      finally {
         out.close();
      }
   }

   /**
    * Get a folder if it exists, else a default.
    */
   public static String verifyDirectory(String dir, String def) {
      return fendato.report.internal.Util.verifyDirectory(dir, def);
   }

   /**
    * Get the path of a log file: a relative path is under sree.home; the
    * folder is created if needed. A path that can't be written gives the
    * default under sree.home.
    */
   public static String verifyLog(String file, String def) {
      String home = getSreeHome();
      String path = file == null || file.length() == 0 ? def : file;
      File log = new File(path);

      if(!log.isAbsolute()) {
         log = new File(home, path);
      }

      File dir = log.getAbsoluteFile().getParentFile();

      if(dir != null && !dir.isDirectory() && !dir.mkdirs()) {
         log = new File(home, def);
      }

      return log.getPath().replace('\\', '/');
   }

   /**
    * Get the character that joins a parameter to a URL: '?' or '&'.
    */
   public static String getConcat(String url) {
      return url != null && url.indexOf('?') >= 0 ? "&" : "?";
   }

   /**
    * Get a URL ready for parameters.
    */
   public static String getURL(String url) {
      return url + getConcat(url);
   }

   /**
    * URL-encode a string.
    */
   public static String encodeURL(String str, String enc) {
      try {
         return URLEncoder.encode(str, enc).replace("+", "%20");
      }
      catch(Exception ex) {
         return str;
      }
   }

   /**
    * Create the URL of a replet shown by the servlet, with the parameters of
    * a request.
    */
   public static String createURL(String name, RepletRequest req) {
      return createURL(SreeEnv.getProperty("replet.repository.servlet", "Reports"),
                       name, req);
   }

   private static String createURL(String servlet, String name, RepletRequest req) {
      StringBuffer url = new StringBuffer(servlet);
      url.append(getConcat(servlet)).append("op=Replet&name=").
         append(encodeURL(name, "UTF-8"));

      for(Enumeration e = req == null ? null : req.getParameterNames();
          e != null && e.hasMoreElements();)
      {
         String key = (String) e.nextElement();
         url.append("&").append(encodeURL(key, "UTF-8")).append("=").
            append(encodeURL(Tool.encodeParameter(req.getParameter(key)),
                             "UTF-8"));
      }

      return url.toString();
   }

   /**
    * Get the command that follows a hyperlink: a link to a URL (with "://"
    * or starting with '/') shows the URL with the link's parameters,
    * another shows the replet it names with them.
    */
   public static RepletCommand getCommand(Hyperlink.Ref ref) {
      RepletRequest req = new HyperlinkRequest(ref);
      String link = ref.getLink();

      if(isURLLink(link)) {
         return RepletCommand.showURL(getLinkURL(link, req), ref.getTargetFrame());
      }

      return RepletCommand.showReplet(link, req, ref.getTargetFrame());
   }

   /**
    * Get the URL a page opens to follow a hyperlink: the URL of a link to a
    * URL, or the servlet's URL of the replet a link names, with the link's
    * parameters.
    * @param linkURI the servlet that shows replets.
    */
   public static String getCommand(Hyperlink.Ref ref, String linkURI) {
      RepletRequest req = new HyperlinkRequest(ref);
      String link = ref.getLink();

      return isURLLink(link) ? getLinkURL(link, req) : createURL(linkURI, link, req);
   }

   private static boolean isURLLink(String link) {
      return link.indexOf("://") > 0 || link.startsWith("/");
   }

   private static String getLinkURL(String link, RepletRequest req) {
      StringBuffer url = new StringBuffer(link);

      for(Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
         String key = (String) e.nextElement();
         url.append(url.indexOf("?") < 0 ? '?' : '&');
         url.append(Tool.encodeURL(key)).append('=').
            append(Tool.encodeURL(req.getString(key)));
      }

      return url.toString();
   }

   /**
    * Get the RMI URL of a server: //host:port/ and the name it is bound
    * under, RemoteRepository, MasterRepository for a cluster, or
    * SlaveRepository for a slave.
    */
   public static String getServerURL(String url, String type, boolean slave) {
      String core = getURLCore(url == null || url.length() == 0 ?
                               "localhost:1099" : url);
      String name = slave ? "SlaveRepository" :
         type != null && type.indexOf("cluster") >= 0 ?
         "MasterRepository" : "RemoteRepository";
      return core + "/" + name;
   }

   /**
    * Get the //host:port part of an RMI URL.
    */
   public static String getURLCore(String url) {
      String str = url;
      int idx = str.indexOf("//");

      if(idx >= 0) {
         str = str.substring(idx + 2);
      }

      idx = str.indexOf('/');

      if(idx >= 0) {
         str = str.substring(0, idx);
      }

      if(str.indexOf(':') < 0) {
         str = str + ":1099";
      }

      return "//" + str;
   }

   /**
    * Check if a servlet answers at a URL; a relative URL is taken on the
    * server of a request.
    */
   public static boolean isServletRunning(String url, HttpServletRequest req) {
      try {
         if(url.startsWith("/") && req != null) {
            url = req.getScheme() + "://" + req.getServerName() + ":" +
               req.getServerPort() + url;
         }

         HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
         conn.setConnectTimeout(5000);
         conn.setReadTimeout(5000);
         int code = conn.getResponseCode();
         conn.disconnect();
         return code < 500;
      }
      catch(Exception ex) {
         return false;
      }
   }

   /**
    * Check the JVM can use an archive storage: the CVS storage runs the cvs
    * program, which must be found.
    */
   public static boolean checkJVM(String storage) {
      if(storage == null || !storage.equalsIgnoreCase("cvs")) {
         return true;
      }

      String cvs = SreeEnv.getProperty("report.archive.CVSpath", "cvs");

      try {
         Process proc = Runtime.getRuntime().exec(new String[] {cvs, "--version"});
         new ProcessReader(proc).read();
         return proc.waitFor() == 0;
      }
      catch(Exception ex) {
         return false;
      }
   }

   /**
    * Log a failure to serve a resource; a client that went away is not an
    * error.
    */
   public static void handleResourceException(Throwable ex, String name) {
      if(Tool.isBrokenPipeException(ex)) {
         SreeLog.print("Resource transfer aborted: " + name, SreeLog.DEBUG);
      }
      else {
         SreeLog.print("Failed to send resource: " + name, SreeLog.ERROR);
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   /**
    * Check if a browser is Internet Explorer from its agent string.
    */
   public static boolean isIE(String agent) {
      return agent != null && agent.indexOf("MSIE") >= 0;
   }

   /**
    * Check if a user agent is Netscape 4 (Mozilla/4 that isn't a compatible
    * browser such as Internet Explorer).
    */
   public static boolean isNS4(String agent) {
      return agent != null && agent.startsWith("Mozilla/4") &&
         agent.indexOf("compatible") < 0 && !isIE(agent);
   }

   /**
    * Check if a user may save the replet of a name (write permission on it).
    */
   public static boolean isSaveEnabled(RepletRepository engine, Principal user,
                                       String name)
   {
      try {
         return engine.checkPermission(user, name, 'w');
      }
      catch(RemoteException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         return false;
      }
   }

   /**
    * Check if a parameter is one the server uses for itself.
    */
   public static boolean isInternalParameter(String name) {
      return new RepletRequest("").isInternalParameter(name);
   }

   /**
    * Get a copy of a request without its internal parameters.
    */
   public static RepletRequest removeInternalParameters(RepletRequest req) {
      RepletRequest nreq = (RepletRequest) req.clone();

      for(Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
         String name = (String) e.nextElement();

         if(isInternalParameter(name)) {
            nreq.remove(name);
         }
      }

      return nreq;
   }

   /**
    * Save the parameters of a request for a user, as user properties named
    * target.parameter, so that they are the defaults of the next run.
    * @param user the user.
    * @param target the name they are saved under.
    * @param name the replet name.
    * @param req the request.
    * @param save true to write them to the user's file now.
    */
   public static void saveParameters(Principal user, String target,
                                     String name, RepletRequest req,
                                     boolean save)
   {
      if(user == null || req == null) {
         return;
      }

      Properties props = UserEnv.getProperties(user);
      Hashtable nprops = new Hashtable(props);

      for(Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
         String key = (String) e.nextElement();

         if(!isInternalParameter(key) && req.getParameter(key) != null) {
            nprops.put(target + "." + key,
                       Tool.encodeParameter(req.getParameter(key)));
         }
      }

      try {
         if(save) {
            UserEnv.save(user, nprops);
         }
         else {
            props.putAll(nprops);
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   /**
    * Remove the parameters saved for a user under a name.
    */
   public static void clearParameters(Principal user, String target) {
      Properties props = UserEnv.getProperties(user);
      Hashtable nprops = new Hashtable();

      for(Iterator i = props.keySet().iterator(); i.hasNext();) {
         String key = (String) i.next();

         if(!key.startsWith(target + ".")) {
            nprops.put(key, props.get(key));
         }
      }

      try {
         UserEnv.save(user, nprops);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   /**
    * Load the names of the available locales (locale.properties in the data
    * space, locale=name).
    */
   public static Properties loadLocaleProperties() {
      Properties prop = new Properties();
      DataSpace space = DataSpace.getDataSpace();

      try {
         if(space.exists(null, "locale.properties")) {
            InputStream input = space.getInputStream(null, "locale.properties");

            try {
               prop.load(input);
            }
            finally {
               space.releaseInputStream(input);
            }
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      return prop;
   }

   /**
    * Save the names of the available locales.
    */
   public static void saveLocaleProperties(Properties prop) throws Exception {
      DataSpace space = DataSpace.getDataSpace();
      OutputStream output = space.getOutputStream(null, "locale.properties");

      try {
         prop.store(output, null);
      }
      finally {
         space.releaseOutputStream(output);
      }
   }

   /**
    * Get the id of a viewer action: its class name.
    */
   public static String getViewerActionID(ViewerAction action) {
      return action.getClass().getName();
   }

   /**
    * Get the name of the icon of an archived file type, such as pdf.gif.
    */
   public static String getTypeIconName(String type) {
      return type == null ? "filereport.gif" : type.toLowerCase() + ".gif";
   }

   /**
    * Get the icon of an archived file type, or null if there is none.
    */
   public static Icon getTypeIcon(String type) {
      URL url = SUtil.class.getResource("/fendato/sree/web/images/" +
                                        getTypeIconName(type));
      return url == null ? null : new ImageIcon(url);
   }

   /**
    * Sort replet names by their last part.
    */
   public static void sortReplets(String[] names, final boolean asc) {
      Arrays.sort(names, new Comparator() {
         public int compare(Object a, Object b) {
            int rc = getName((String) a).compareToIgnoreCase(getName((String) b));
            return asc ? rc : -rc;
         }
      });
   }

   /**
    * Sort repository entries by their names.
    */
   public static void sortReplets(RepositoryEntry[] entries, final boolean asc) {
      Arrays.sort(entries, new Comparator() {
         public int compare(Object a, Object b) {
            String n1 = ((RepositoryEntry) a).getName();
            String n2 = ((RepositoryEntry) b).getName();
            int rc = String.valueOf(n1).compareToIgnoreCase(String.valueOf(n2));
            return asc ? rc : -rc;
         }
      });
   }

   /**
    * Join strings with a delimiter; null gives "".
    */
   public static String concat(String[] arr, char delim) {
      StringBuffer buf = new StringBuffer();

      for(int i = 0; arr != null && i < arr.length; i++) {
         if(i > 0) {
            buf.append(delim);
         }

         buf.append(arr[i]);
      }

      return buf.toString();
   }

   /**
    * Check if an array holds a string.
    */
   public static boolean contains(String[] arr, String str) {
      return contains(arr, str, false);
   }

   /**
    * Check if an array holds a string, ignoring case if asked.
    */
   public static boolean contains(String[] arr, String str, boolean ignoreCase) {
      for(int i = 0; arr != null && i < arr.length; i++) {
         if(ignoreCase ? arr[i] != null && arr[i].equalsIgnoreCase(str) :
            Tool.equals(arr[i], str))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Check if a name is taken in an asset repository: by the entry itself, or
    * by a folder, worksheet, viewsheet or snapshot of the same scope, user and
    * path (they share one tree of names).
    */
   public static boolean isDuplicatedEntry(AssetRepository rep, AssetEntry entry)
      throws Exception
   {
      if(rep == null || entry == null) {
         return false;
      }

      if(rep.containsEntry(entry)) {
         return true;
      }

      // folder, worksheet, viewsheet, snapshot
      int[] types = {1, 2, 128, 8320};

      for(int i = 0; i < types.length; i++) {
         if(types[i] != entry.getType() && rep.containsEntry(new AssetEntry(
            entry.getScope(), types[i], entry.getPath(), entry.getUser())))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Check if a viewsheet or snapshot of an asset repository has a path,
    * among the global ones or those of a user.
    * @param user the user, or null for the global viewsheets only.
    */
   public static boolean isDuplicatedViewsheet(AssetRepository rep, String path,
                                               String user)
      throws Exception
   {
      // viewsheet, snapshot
      int[] types = {128, 8320};

      for(int i = 0; i < types.length; i++) {
         if(rep.containsEntry(new AssetEntry(AssetRepository.GLOBAL_SCOPE, types[i], path, null)) ||
            user != null && rep.containsEntry(
               new AssetEntry(AssetRepository.USER_SCOPE, types[i], path, user)))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Get the size of a report's pages in inches as printed: the report's page
    * size (the default if none), turned for landscape.
    */
   public static Size getPageSize(ReportSheet report) {
      Size size = report.getPageSize();

      if(size == null) {
         size = ReportSheet.DEFAULT_PAGE_SIZE;
      }

      return report.getOrientation() == StyleConstants.LANDSCAPE ?
         new Size(size.height, size.width) : size;
   }

   /**
    * Get the date format of the server (format.date, yyyy-MM-dd).
    */
   public static SimpleDateFormat getDateFormat() {
      return new SimpleDateFormat(SreeEnv.getProperty("format.date",
                                                      "yyyy-MM-dd"));
   }

   /**
    * Get the date and time format of the server (format.date.time).
    */
   public static SimpleDateFormat getDateTimeFormat() {
      return new SimpleDateFormat(SreeEnv.getProperty("format.date.time",
                                                      "yyyy-MM-dd HH:mm:ss"));
   }

   /**
    * Get the time format of the server (format.time, HH:mm:ss).
    */
   public static SimpleDateFormat getTimeFormat() {
      return new SimpleDateFormat(SreeEnv.getProperty("format.time",
                                                      "HH:mm:ss"));
   }

   /**
    * Get the buttons of the viewer toolbar, in the order of their index
    * properties (NAME.index), each shown unless its property is false.
    */
   public static List getToolBarElements() {
      List list = new ArrayList();
      Catalog catalog = Catalog.getCatalog();

      for(int i = 0; i < TOOLBAR.length; i++) {
         String name = TOOLBAR[i][0];
         list.add(new ToolBarElement(name, catalog.getString(TOOLBAR[i][1]),
            SreeEnv.getProperty(name, "true")));
      }

      final Map index = new Hashtable();

      for(int i = 0; i < list.size(); i++) {
         String name = ((ToolBarElement) list.get(i)).name;
         int idx = i;

         try {
            idx = Integer.parseInt(SreeEnv.getProperty(name + ".index", i + ""));
         }
         catch(NumberFormatException ex) {
            // keep the default order
         }

         index.put(name, Integer.valueOf(idx));
      }

      java.util.Collections.sort(list, new Comparator() {
         public int compare(Object a, Object b) {
            return ((Integer) index.get(((ToolBarElement) a).name)).compareTo(
               (Integer) index.get(((ToolBarElement) b).name));
         }
      });

      return list;
   }

   /**
    * Get the staged flow of an embedded parameter sheet: the sheet is shown
    * and submitted as a whole, so all its fields and parameters form one level.
    * @param ps the embedded parameter sheet.
    * @return a flow of one level holding the full names (form.name) of the
    * sheet's fields and parameters.
    */
   public static StagedParameterFlow getEmbeddedParameterFlow(
      ParameterSheet ps)
   {
      StagedParameterLevel level = new StagedParameterLevel();
      Enumeration elems = ElementIterator.elements(ps, false);

      while(elems.hasMoreElements()) {
         Object elem = elems.nextElement();
         String name = null;

         if(elem instanceof FieldElement) {
            name = ((FieldElement) elem).getForm() + "." +
               ((FieldElement) elem).getName();
         }
         else if(elem instanceof ParameterElement) {
            name = ((ParameterElement) elem).getForm() + "." +
               ((ParameterElement) elem).getName();
         }

         if(name != null && !level.containsElement(name)) {
            level.addElement(name);
         }
      }

      StagedParameterFlow flow = new StagedParameterFlow();
      flow.addLevel(level);
      return flow;
   }

   private static final String[][] TOOLBAR = {
      {"html.page.buttons", "Page Navigation"},
      {"html.zoom.button", "Zoom"},
      {"html.find.button", "Find"},
      {"html.findNext.button", "Find Next"},
      {"html.pdf.button", "PDF"},
      {"html.refresh.button", "Refresh"},
      {"html.archive.button", "Archive"},
      {"html.export.button", "Export"},
      {"html.mail.button", "Mail"},
      {"html.print.button", "Print"},
      {"html.serverPrint.button", "Server Print"},
      {"html.customize.button", "Customize"},
      {"html.toc.button", "Table of Contents"},
      {"html.compose.button", "Compose"},
      {"html.alert.button", "Alert"},
      {"html.close.button", "Close"},
      {"html.return.button", "Return"},
      {"html.replet.name", "Report Name"}
   };

   private static final Hashtable repositories = new Hashtable();
}
