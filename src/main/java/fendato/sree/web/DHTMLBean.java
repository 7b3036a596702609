package fendato.sree.web;

import fendato.sree.RepletEngine;
import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.adm.TaskController;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SmartRepository;
import fendato.uql.corba.CorbaHandler;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;

/**
 * DHTMLBean connects HttpServlet with the DHTML presentation engine.
 * The servlet only needs to forward http requests to this bean, which will
 * write out corresponding responses.
 */
public class DHTMLBean
{
   /**
    * Create a DHTML bean.
    * @param config servlet config.
    * @param servlet the HttpServlet that uses this bean.
    */
   public DHTMLBean(ServletConfig config, HttpServlet servlet) {
      this.servlet = servlet;
      String home = config.getInitParameter("sree.home");

      if(home != null) {
         System.getProperties().put("sree.home", home);
         key = SreeEnv.getServerKey(home);
      }

      // A sree.properties parameter overrides the key taken from sree.home, since it is read
      // second. The key comes from the directory that holds the file, so this path needs a parent
      // directory.
      home = config.getInitParameter("sree.properties");

      if(home != null) {
         System.getProperties().put("sree.properties", home);
         File file = new File(home);
         key = SreeEnv.getServerKey(file.getParentFile().getAbsolutePath());
      }

      // With neither init parameter given, the current directory serves as the home, and sree.home
      // is recorded under that key.
      if(key == null) {
         key = SreeEnv.getServerKey(".");
         SreeEnv.setProperty(key, "sree.home", ".");
      }

      // if newwindow is true, pages should open in a new browser window
      newwindow = SreeEnv.getProperty(key, "html.page.window", "false").
         equalsIgnoreCase("true");

      // save orb init parameters
      Enumeration pnames = config.getInitParameterNames();
      boolean initOrb = false;

      // Every init parameter is copied into the properties for this key. Those starting with "ORB"
      // are also collected as "name=value" strings.
      while(pnames.hasMoreElements()) {
         String pname = (String) pnames.nextElement();

         if(pname.startsWith("ORB")) {
            initOrb = true;
            orbInitParameters.addElement(pname + "=" +
               config.getInitParameter(pname));
         }

         SreeEnv.setProperty(key, pname, config.getInitParameter(pname));
      }

      // for corba handler, all the properties must be set before the
      // handler is initialized
      if(initOrb) {
         CorbaHandler.init(null, SreeEnv.getProperties(key));
      }

      // set env property

      initEnv();

      // set mapping property

      initMap();

   }

   /**
    * Initialize the default environment.
    */
   public void initEnv() {
      servletName = SreeEnv.getProperty(key, "replet.repository.servlet");
      htmlDir = SreeEnv.getProperty(key, "html.directory", ".");
      bg = SreeEnv.getProperty(key, "html.background", "#FFFFFF");
      // parseInt throws NumberFormatException on a non-numeric value, which aborts initEnv and the
      // constructor; the same holds for the submit delay and retry interval.
      timeout = Integer.parseInt(
         SreeEnv.getProperty(key, "html.session.timeout", "12000000"));
      // Lowercased so that layout names compare in lower case only.
      layout = SreeEnv.getProperty(key, "html.layout", "auto").
         toLowerCase();
      // Any value other than "Ascending", in any case, turns the ascending sort off.
      repositorySort = SreeEnv.getProperty(key, "repository.tree.sort",
         "Ascending").equalsIgnoreCase("Ascending");
      usecookie = SreeEnv.getProperty(key, "security.use.cookie", "false").
         equalsIgnoreCase("true");
      delaySubmit = Integer.parseInt(SreeEnv.getProperty(key,
         "html.submit.delay", "200"));
      utf8 = SreeEnv.getProperty(key, "html.encoding.utf8", "true").
         equalsIgnoreCase("true");
      encode = SreeEnv.getProperty(key, "html.character.encode", "UTF-8");

      // A charset other than UTF-8 always turns utf8 off, whatever html.encoding.utf8 says.
      if(encode != null && !encode.equals("UTF-8")) {
         utf8 = false;
      }

      String attach = SreeEnv.getProperty(key, "pdf.output.attachment",
                                          "true");
      // "true" gives an attachment only and "embed" gives embedding only. Any other value leaves
      // both false, overriding the field defaults.
      pdfattach = attach.equalsIgnoreCase("true");
      pdfembed = attach.equalsIgnoreCase("embed");
      retryInterval = Integer.parseInt(
         SreeEnv.getProperty(key, "html.retry.interval", "2000"));
      // Floor of 500 ms, so a configured 100 becomes 500.
      retryInterval = Math.max(retryInterval, 500);

      // read the page templates from blank2.html and main.html

      StringBuffer strbuffer = new StringBuffer(300);
      StringBuffer strbuf2 = new StringBuffer(300);

      // If blank2.html cannot be read, main.html is not read either, and both templates stay null.
      try {
         copyResource("/fendato/sree/web/blank2.html", strbuffer);
         blankTagPage = strbuffer.toString();
         copyResource("/fendato/sree/composer/markup/main.html", strbuf2);
         composeMainPage = strbuf2.toString();
      }
      catch(IOException exc) {
         SreeLog.print("copy blank template error: " + exc);
      }

      // initialize presentation engine

      synchronized(this) {
         // Any failure to reach the configured repository, including Errors, falls back to a local
         // RepletEngine. So engine is never null once this block exits normally.
         try {
            engine = new SmartRepository(SUtil.getRepletRepository(key));
         }
         catch(Throwable exc) {
            SreeLog.print(exc);
            SreeLog.print("Repository initialization error,\n" +
               "using local engine!");
            engine = new RepletEngine(key);
            ((RepletEngine) engine).init();
         }

         // wake up all pending threads only after engine is created
         notifyAll();
      }
   }

   /**
    * Release the resources allocated for this bean.
    */
   protected void finalize() {
      // Each id in idmap is destroyed with a 2000 ms limit. A failure is logged and does not stop
      // the rest.
      for(Enumeration e = idmap.keys(); e.hasMoreElements();) {
         try {
            engine.destroy((String) e.nextElement(), 2000);
         }
         catch(Throwable exc) {
            SreeLog.print(exc);
         }
      }
   }
   
   static final String defsecurity = "fendato.sree.security.FileSecurityProvider";

   // failure flag
   boolean fail = false;
   // root url
   String rootUrl;
   // properties
   Properties props;
   // unique server key for properties
   Object key;
   // presentation engine
   protected RepletRepository engine;
   // job manager
   TaskController scheduler = null;
   // the servlet that uses this bean
   HttpServlet servlet;
   // blank page template
   String blankTagPage;
   // composer main page template
   String composeMainPage;
   // repository servlet name
   protected String servletName;
   // current html directory
   String htmlDir;
   // current background
   protected String bg;
   // utf8
   protected boolean utf8 = true;
   // charset
   protected String encode = "UTF-8";
   // repository sort
   boolean repositorySort = true;
   // pdf output attachment
   boolean pdfattach = true;
   // pdf output embed
   boolean pdfembed = true;
   // newwindow property
   boolean newwindow = false;
   // timeout limit in millis
   int timeout = 12000000;
   // delay after submit
   int delaySubmit = 200;
   // id map for each instance of this servlet
   Hashtable idmap = new Hashtable();
   // pending id map for each instance of this servlet
   Hashtable pendingmap = new Hashtable();
   // image map for each instance of this servlet
   Hashtable imagemap = new Hashtable();
   // image age map for each instance of this servlet
   Hashtable imageage = new Hashtable();
   // netscape cache for each instance of this servlet
   Hashtable netscapeCache = new Hashtable();
   // page layout
   protected String layout = "auto";
   // whether to use cookie for security
   boolean usecookie = false;
   // shared images index
   int imgIdx = 1;
   // retry interval for waiting pages
   protected int retryInterval = 1000;
   // servlet's thread indicating the servlet is waiting for the engine
   // to initialize
   protected boolean isInitializing = false;
   // True if it's the first one to come up
   boolean first = true;
   // orb init parameters
   Vector orbInitParameters = new Vector();

   // used to save last search string
   Hashtable lastSearchMap = new Hashtable();
   // used to save last html condition page
   Hashtable lastCondMap = new Hashtable();
   Hashtable lastFindCond = new Hashtable();

   Hashtable handlerMap = new Hashtable();

   // used to save the archive page in order to resubmit
   SaveInArchivePage archivePage = null;
   // record detail information about each locale
   Hashtable localeMap = new Hashtable();

   /**
    * Maps a file extension to the name shown for that output type.
    */
   static Hashtable typemap = new Hashtable();

   static {
      typemap.put("xgm", "Generated Report");
      typemap.put("xsr", "XML");
      typemap.put("pdf", "PDF");
      typemap.put("xls", "Excel");
      typemap.put("rtf", "RTF");
      typemap.put("html", "HTML");
   }

   static int NORMAL = 0;
   static int EDIT = 1;
   static int PREVIEW = 2;
   static int HTML = 3;

   static final int[] comp_opts = {
      1031, 1032, 11, 9, 10, 514, 516, 257, 259, 261, 262 };

}
