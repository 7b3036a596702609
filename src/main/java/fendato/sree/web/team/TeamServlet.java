/*
 * Receives every team request, checks the caller's credentials and hands the request to the
 * handler named in its headers. doGet goes through doPost, which runs process inside a keyring
 * context bound to the servlet's thread group and clears that context and the principal in a
 * finally block. process reads the user, password, handler type and operation from Team_ headers,
 * authenticates, and answers the "test" type itself. Otherwise it sets the administrator principal
 * on the current thread and calls the registered TeamHandler. Bodies are gzip-compressed, and
 * results travel in the Team_status and Team_error headers.
 */
package fendato.sree.web.team;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.SecurityEngine;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TeamServlet extends HttpServlet {
   /**
    * Startup fails with ServletException if Tool.passesMinimumSupportedJVM fails or no sree.home
    * is found; the home is kept because doPost needs it when it rebuilds the thread group.
    */
   public void init(ServletConfig config) throws ServletException {
      super.init(config);

      if(!Tool.passesMinimumSupportedJVM()) {
         throw new ServletException(Tool.getJVMUpgradeMessage());
      }

      // initialize system properties from the servlet configuration
      SUtil.initSystemProperties(config);

      String home = SUtil.getSreeHome(config);

      if(home != null) {
         SreeEnv.setProperty("sree.home", home);
         sreeHome = home;
         // The key and catalog getter are attached to tg, the group request threads join in
         // doPost.
         KeyRing.setKey(tg, sreeHome);
         SreeEnv.init();
         Catalog.setCatalogGetter(tg, UserEnv.getCatalogGetter());
      }
      else {
         throw new ServletException("Unable to determine sree.home");
      }
   }

   /**
    * Invoked through a HTTP GET command.
    */
   public void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws IOException, ServletException
   {
      // GET is handled exactly like POST, including authentication.
      doPost(req, resp);
   }

   /**
    * Validate a user.
    */
   private boolean authenticate(String usr, String h) {
      // The Team_pass value goes through Tool.unhashPassword before it is put into the ticket
      // checked by SecurityEngine.authenticateAdmin.
      String pwd = Tool.unhashPassword(h);
      return SecurityEngine.authenticateAdmin(
         usr, new DefaultTicket(usr, pwd));
   }

   public void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
   {
      // If tg has been destroyed, a new group replaces it and gets the same key and catalog getter
      // that init gave the old one.
      if(tg.isDestroyed()) {
         tg = new ThreadGroup("TeamServlet");
         KeyRing.setKey(tg, sreeHome);
         Catalog.setCatalogGetter(tg, UserEnv.getCatalogGetter());
      }

      // associate the request thread with the servlet thread group
      KeyRing.start(Thread.currentThread(), tg);

      try {
         process(req, resp);
      }
      finally {
         // Cleared in finally so a pooled container thread does not carry the keyring context or
         // the administrator principal into its next request, even when process throws.
         KeyRing.stop(Thread.currentThread());
         KeyRing.setPrincipal(Thread.currentThread(), null);
      }
   }

   public void process(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
   {
      String usr = req.getHeader("Team_user");
      String pwd = req.getHeader("Team_pass");
      String type = req.getHeader("Team_handler");
      String op = req.getHeader("Team_operation");

      // The password header is left out of the trace line.
      SreeLog.print("team header: " + usr + ", " + type + ", " + op, SreeLog.TRACE);
      resp.setHeader("Connection", "Keep-Alive");
      resp.setHeader("transfer-coding", "chunked");
      resp.setContentType("application/octet-stream");

      // For example, user u1 with pass p1 gives the key "u1_+_p1".
      String key = usr + "_+_" + pwd;
      // the credentials are validated again on every request
      loginmap.remove(key);

      // The "test" type is always checked against the engine, whatever the map holds.
      if(loginmap.get(key) == null || "test".equals(type)) {
         boolean rc = authenticate(usr, pwd);

         if(!rc) {
            // On a failed login, the status and message go in headers, and the body is only the
            // compressed line ERROR; the whole login map is cleared, not just this key.
            resp.setIntHeader("Team_status", TeamHandler.TRANS_FAILED);
            resp.setHeader("Team_error", Catalog.getCatalog().getString(
               "common.team.invalidError", usr));

            ServletOutputStream out = resp.getOutputStream();
            GZIPOutputStream pout = new GZIPOutputStream(out);
            PrintWriter writer =  new PrintWriter(new OutputStreamWriter(pout, "utf-8"));
            writer.println("ERROR");
            writer.flush();
            writer.close();
            loginmap.clear();
            return;
         }
         else {
            loginmap.put(key, key);
         }
      }

      // "test" checks the connection: the first line of the client's body is traced and OK is sent
      // back, with no handler involved.
      if("test".equals(type)) {
         resp.setIntHeader("Team_status", TeamHandler.TRANS_OK);
         ServletInputStream in = req.getInputStream();
         GZIPInputStream pin = new GZIPInputStream(in);
         SreeLog.print(new BufferedReader(new InputStreamReader(pin, "utf-8")).readLine(), SreeLog.TRACE);

         ServletOutputStream out = resp.getOutputStream();
         GZIPOutputStream pout = new GZIPOutputStream(out);
         PrintWriter writer =  new PrintWriter(new OutputStreamWriter(pout, "utf-8"));
         writer.println("OK");
         writer.flush();
         writer.close();
         return;
      }

      // Keys are the names registered in the constructor; a missing or unknown Team_handler finds
      // nothing and gets ERROR with unsupportHandlerError.
      TeamHandler handler = (TeamHandler) map.get(type);

      if(handler == null) {
         resp.setIntHeader("Team_status", TeamHandler.TRANS_FAILED);
         resp.setHeader("Team_error", Catalog.getCatalog().getString(
            "common.team.unsupportHandlerError", type));
         ServletOutputStream out = resp.getOutputStream();
         GZIPOutputStream pout = new GZIPOutputStream(out);
         PrintWriter writer =  new PrintWriter(new OutputStreamWriter(pout, "utf-8"));
         writer.println("ERROR");
         writer.flush();
         writer.close();
         return;
      }

      // the handlers work for the administrator who logged in
      KeyRing.setPrincipal(Thread.currentThread(),
                           SUtil.getAdminPrincipal(usr, req.getRemoteAddr()));
      // The handler receives op as is and writes its own status, headers and body.
      handler.process(req, resp, op);
   }

   /**
    * Team http handler.
    */
   public static abstract class TeamHandler {
      /**
       * The signature allows no checked exceptions, so the handlers here catch everything and turn
       * it into TRANS_FAILED with a Team_error message.
       */
      public abstract void process(HttpServletRequest req,
         HttpServletResponse resp, String op);

      protected final void setStatus(HttpServletResponse resp, int status) {
         resp.setIntHeader("Team_status", status);
      }

      /**
       * No header is set when msg is null or Tool.byteEncode2 returns null.
       */
      protected final void setError(HttpServletResponse resp, String msg) {
         if(msg != null) {
            msg = Tool.byteEncode2(msg);
         }

         if(msg != null) {
            resp.setHeader("Team_error", msg);
         }
      }

      protected final void printXMLHeader(PrintWriter writer) {
         if(writer != null) {
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
         }
      }

      /**
       * Header values are passed through Tool.byteDecode before use.
       */
      protected final String getReqHeader(HttpServletRequest req, String hname) {
         return Tool.byteDecode(req.getHeader(hname));
      }

      protected final void setRespHeader(HttpServletResponse resp, String hname, String hvalue) {
         resp.setHeader(Tool.byteEncode2(hname), Tool.byteEncode2(hvalue));
      }

      /**
       * The codes are distinct bit values 1, 2 and 4.
       */
      public static final int COMM_FAILED = 1; // communication failed
      public static final int TRANS_FAILED = 2; // transmission or server error
      public static final int TRANS_OK = 4; // everything succeeded
   }

   /**
    * Registers one instance per handler name; the same instances serve every request, so state
    * kept in a handler, such as RegistryHandler's info, persists between requests.
    */
   public TeamServlet() {
      super();
      map = new HashMap();
      map.put("lock", new LockHandler());
      map.put("query", new QueryHandler());
      map.put("datasource", new DataSourceHandler());
      map.put("libmanager", new LibHandler());
      map.put("asset", new IndexedStorageHandler());
      map.put("registry", new RegistryHandler());
      map.put("security", new SecurityHandler());
      loaded = false;
   }

   /**
    * Maps a Team_handler value to its TeamHandler; it is filled in the constructor and read in
    * process.
    */
   private Map map;
   private boolean loaded;

   /**
    * The group KeyRing.start attaches request threads to; doPost replaces it if it has been
    * destroyed.
    */
   private ThreadGroup tg = new ThreadGroup("TeamServlet");
   private String sreeHome;

   // store the login user: key is user +"_+_"+pwd
   private Hashtable loginmap = new Hashtable();
}
