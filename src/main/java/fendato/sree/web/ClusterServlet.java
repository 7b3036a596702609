package fendato.sree.web;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/**
 * Utility servlet to be used for load balancing in clusters.
 * Routes http request to appropriate node in the cluster.
 */
public class ClusterServlet extends HttpServlet {
   /**
    * Set the initialize parameters.
    */
   public void init(ServletConfig config) throws ServletException {
      super.init(config);
      SUtil.initSystemProperties(config);
   }
   
   /**
    * Method to handle servlet get request.
    * 
    * @param request  Servlet request.
    * @param response Servlet response.
    */
   public void doGet(final HttpServletRequest request,
                     final HttpServletResponse response)
      throws ServletException, IOException
   {
      processUrl(request, response);
   }
   
   /**
    * Method to handle servlet post request.
    * 
    * @param request  Servlet request.
    * @param response Servlet response.
    */
   public void doPost(final HttpServletRequest request,
                      final HttpServletResponse response)
      throws ServletException, IOException {
      processUrl(request, response);
   }
      
   /**
    * Process and forward the http request
    */
   protected void processUrl(final HttpServletRequest request,
                             final HttpServletResponse response)
      throws ServletException, IOException 
   {
      // re-create the ThreadGroup if it has been destroyed
      if(threadG.isDestroyed()) {
         synchronized(this) {
            if(threadG.isDestroyed()) {
               threadG = new ThreadGroup("ClusterServlet");
               KeyRing.setKey(threadG, sreeHome);
            }
         }
      }

      Tool.invokeThread(threadG, new Runnable() {
         public void run() {
            process0(request, response);
         }
      });
   }

   private void process0(HttpServletRequest request,
                             HttpServletResponse response) {
      // Get the requested URI
      String requestURI = request.getRequestURI();
      boolean isAdmin = adminServerUri != null && requestURI.indexOf(adminServerUri) >= 0;
      // flag requests that arrived over https for the node
      String httpsParam = HttpUtils.getRequestURL(request).toString().toLowerCase().startsWith("https:") ? "__https__=true" : "";

      //If no dashboard.uri is set or it isn't in the url, then
      //forward the uri to the web server set by the servlet.uri
      if(dashboardURI.equals("") || requestURI.indexOf(dashboardURI) < 0)
      {
         if (!isAdmin && servletURI.length() > 0) {
            requestURI = servletURI;
         }
      }

      //get session
      HttpSession session = request.getSession(true);
      
      // Is machine info available in the session?
      String nodeName = (String) session.getAttribute("clusterNode");
      
      // Flag to indicate info about machine is not available
      boolean sessionInfoNeeded = nodeName==null;
      // if this is a new session (sessionInfoNeeded), retry maybe twice the
      // number of server until get some available server
      int MAXRETRY =  (sessionInfoNeeded)? loadBalancer.getServerCount() * 2: 10;
      
      // The original user request (post)
      byte[] requestContent = null;
      boolean errorLogged = false;

      // Get the query string
      String query = request.getQueryString();

      if(query==null) {
         query = "";
      }

      String origQuery = query;

      response.setHeader("Connection", "Keep-Alive");
      response.setHeader("transfer-coding", "chunked");

      int count = 0;

      while(count < MAXRETRY)  {
         query = origQuery;

         if(!sessionInfoNeeded && count == MAXRETRY - 1
               && request.getParameter("ID") == null)
         {
            // maybe old session is messed, create a new one
            sessionInfoNeeded = true;
            nodeName = null;
            MAXRETRY += loadBalancer.getServerCount();
         }

         try {
            // If Admin machine then get machine info
            if(isAdmin) {
               nodeName = adminServer;
               SreeLog.print("Forwarding admin request: " +
                              requestURI + " to machine '" + nodeName +
                              "'", SreeLog.TRACE);
            }
            // New Session or Session without machine info
            else if(sessionInfoNeeded) {
               // Get next machine to be used and add node info in session.
               nodeName = loadBalancer.getNextNode();

               if(nodeName == null) {
                  throw new RuntimeException(
                     "No node is availabe in the cluster");
               }

               session.setAttribute("clusterNode", nodeName);
               
               // we are forwarding new session request; pass a new session flag
               if (query.length() > 0) {
                  query += "&newServerNode=true";
               }

               // get user name and password from session
               if(session.getAttribute("sruserid") != null) {
                  String userid = (String) session.getAttribute("sruserid");
                  String password =
                     Tool.unhashPassword((String) session.getAttribute("srpassword"));

                  query += (query.length() == 0) ? "" : "&";
                  query += "userid=" + Tool.encodeURL(userid);
                  query += "&password=" + Tool.encodeURL(password);
               }

               SreeLog.print("Forwarding new session request: " +
                              requestURI + " to machine '" + nodeName +
                              "'", SreeLog.INFO);
            }
            // Session has machine info
            else {
               SreeLog.print("Forwarding request: " +
                              requestURI + " to machine '" + nodeName +
                              "'", SreeLog.TRACE);
            }

            // If user request not already cached
            if(requestContent == null) {
               requestContent = new byte[0];

               // Input stream reference
               InputStream in = null;
               
               try {
                  // Read the request (Post) to a byte array.
                  in = request.getInputStream();
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  byte[] buffer = new byte[4096];
                  int rd;
                  int size = 0;
               
                  while((rd = in.read(buffer)) >= 0) {
                     baos.write(buffer, 0, rd);
                  }
                  
                  requestContent = baos.toByteArray();
               
                  // remove trailing '\r\n'
                  if(requestContent.length > 1 &&
                     requestContent[requestContent.length - 2] == '\r' &&
                     requestContent[requestContent.length - 1] == '\n'
                  ){
                     byte[] ncontent = new byte[requestContent.length - 2];
                     System.arraycopy(requestContent, 0, ncontent, 0,
                        ncontent.length);
                     requestContent = ncontent;
                  }
               }
               catch(IOException ex) {
                  SreeLog.print(ex, SreeLog.ERROR);
                  
                  // Reset the default request contents
                  requestContent = new byte[0];
               }
            }
            
            // Get the content type of the user request (post)
            String contentType = request.getContentType();
            
            if(contentType != null) {
               if(contentType.indexOf(";") > 0) {
                  contentType = contentType.substring(0,
                     contentType.indexOf(";"));
               }
               
               contentType = contentType.toLowerCase().trim();
            }
            
            // Get the content size of the user request (post)
            int contentLength = request.getContentLength();
            
            // Hash table for the request params and its values
            Hashtable reqParams = new Hashtable();
            
            try {
               // If the content is url-encoded form data.
               if(contentType != null &&
                  contentType.startsWith("application/x-www-form-urlencoded"))
               {
                  // If the body was already consumed, the content length
                  // exceeds the buffered bytes.
                  if(contentLength > requestContent.length) {
                     // copy the parameters already parsed by the container.
                     Enumeration en = request.getParameterNames();
                     
                     while(en.hasMoreElements()) {
                        String pname = (String) en.nextElement();
                        reqParams.put(pname, request.getParameterValues(pname));
                     }
                  }
                  else {
                     ByteArrayInputStream bis = new ByteArrayInputStream(
                        requestContent);
                     
                     reqParams = HttpUtils.parsePostData(
                        contentLength, new DefaultServletInputStream(bis));
                  }
               }
            }
            catch(Exception ex) {
               ex.printStackTrace();
            }
            
            // If the request contains 'userid' and 'password'
            if(reqParams.get("userid") != null &&
               reqParams.get("password") != null)
            {
               session.setAttribute("sruserid",
                  ((String[]) reqParams.get("userid"))[0]);
               session.setAttribute("srpassword",
                  Tool.unhashPassword(((String[]) reqParams.get("password"))[0]));
            }
            
            query += (query.length() == 0) ? "" : "&";
            query += httpsParam;

            if(query.length() > 0 && query.charAt(0) != '?') {
               query = "?" + query;
            }    

            // Create the forward destination URL.
            URL url = new URL("http://" + nodeName + requestURI + query);
            
            // Forward the request to destination URL.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod(request.getMethod());
            
            // Get all header fields in the request
            Enumeration headers = request.getHeaderNames();
            String usr = null;
            String pass = null;
         
            // Set all header fields of the request in the forwarding connection
            while(headers.hasMoreElements()) {
               String name = (String) headers.nextElement();
               String value = request.getHeader(name);
                  
               if(!name.equalsIgnoreCase("cookie") &&
                  !name.equalsIgnoreCase("host")) {
                  conn.setRequestProperty(name, value);
               }
            }

            // ask the node to close the connection after responding
            conn.setRequestProperty("Connection", "close");
            
            // Set the session id in the request to maintain the current session.
            String cookie = (String) session.getAttribute("srSessionID");
            
            // pass the stored node session cookie, if any
            if(cookie != null) {
               conn.setRequestProperty("Cookie", cookie);
            }
            
            // Made the connection now, appropriate headers set
            conn.connect();
            
            // Write the original post back to destination URL
            if(requestContent.length > 0) {
               OutputStream os = conn.getOutputStream();
               os.write(requestContent);
               os.close();
            }
            
            int code = conn.getResponseCode();

            if(code >= 200 && code < 300 ||
               code == HttpURLConnection.HTTP_NOT_MODIFIED)
            {
               response.setStatus(code);
               // All the headers attached to get response from destination URL.
               int i = 1;
               
               while(conn.getHeaderFieldKey(i) != null) {
                  String hkey = conn.getHeaderFieldKey(i);
                  String hval = conn.getHeaderField(i++);
                     
                  if(!hkey.equalsIgnoreCase("Set-Cookie")) {
                     response.setHeader(hkey, hval);
                  }
               }
               
               // if the node sets a session cookie, save it in the session.
               String hval = conn.getHeaderField("Set-Cookie");
               
               if(hval != null) {
                  session.setAttribute("srSessionID", hval);
               }
               
               // Get the response from destination URL
               InputStream in = conn.getInputStream();
               
               try {
                  // Set the output stream of the response
                  // and write the response content to response output stream.
                  OutputStream os = response.getOutputStream();
                  byte[] buf = new byte[4096];
                  int rd;
               
                  while((rd = in.read(buf)) >= 0) {
                     os.write(buf, 0, rd);
                  }
               
                  os.flush();
                  os.close();
               }
               catch(Exception ex) {
                  String message = ex.getMessage();
                  
                  if(message != null &&
                     message.indexOf("ClientAbortException") >= 0)
                  {
                     SreeLog.print("SocketException: connection reset by peer",
                        SreeLog.WARNING);
                  }
                  else {
                     SreeLog.print(ex, SreeLog.WARNING);
                  }
               }

               try {
                  in.close();
               }
               catch (Exception ex) {
                  SreeLog.print(ex, SreeLog.WARNING);
               }

               return;
            }
            else {
               printError(response, "Error forwarding request: " +
                  Tool.encodeHTML("http://" + nodeName + requestURI) + ": " +
                  Tool.encodeHTML(conn.getResponseMessage()));

               try {
                  InputStream es = conn.getErrorStream();

                  if(es != null) {
                     es.close();
                  }
               }
               catch(Exception ex) {
                  SreeLog.print(ex, SreeLog.WARNING);
               }

               conn.disconnect();
               
               return;
            }
         }
         catch(Exception ex) {
            // Is this a connection exception or a bind exception thrown by a
            // web server. If so, get next machine to be used.
            if(ex instanceof ConnectException || ex instanceof BindException) {
               if(!errorLogged) {
                  SreeLog.print(ex.getMessage(), SreeLog.ERROR);
                  SreeLog.print("Could not connect to " + nodeName, SreeLog.ERROR);
                  errorLogged = true;
               }
               
               // If it cannot connect to enterprise manager machine.
               // Don't go ahead as other machines will fail as well.
               if(adminServer != null && nodeName.equals(adminServer)) {
                  String msg = "Enterprise Manager is down";
                  printError(response, msg);
                  return;
               }
               
               try {
                  Thread.sleep(100);
               }
               catch(Exception sex) {
               }
            }
            else {
               SreeLog.print(ex, SreeLog.ERROR);
               printError(response, "All cluster nodes are down");
               return; 
            }
         }

         count++;
      }
   }

   
   /** 
    * Servlet initialization method.
    */
   public void init() throws ServletException {
      String sreeHome = SUtil.getSreeHome(getServletConfig());

      if(sreeHome == null) {
         throw new RuntimeException("Unable to determine sree.home");
      }

      this.threadG = new ThreadGroup("ClusterServlet");
      this.sreeHome = sreeHome;
      KeyRing.setKey(threadG, sreeHome);

      Tool.invokeThread(threadG, new Runnable() {
         public void run() {
            SreeEnv.setProperty("sree.home", sreeHome);

            // Read the dashboardURI from the configuration
            dashboardURI = getProperty("dashboard.uri", "", getServletConfig());
            
            // Read the servletURI from the configuration
            servletURI = getProperty("cluster.servlet.uri", "", getServletConfig());
            
            // Get the node info from the configuration
            String nodes = getProperty("cluster.servers.hosts", "", getServletConfig());
            
            // Tokenize the available nodes list
            StringTokenizer tokens = new StringTokenizer(nodes, ",", false);
            
            // Read the Enterprise Manager url
            String url = getProperty("cluster.adm.url", "", getServletConfig());
            
            // If Enterprise manager defined.
            if(url.length() > 0) {
               int idx = url.startsWith("http://") ? 7 :
                  url.startsWith("https://") ? 8 : 0;
               int idx2 = url.indexOf("/", idx);
               adminServer = idx2 < 0 ? url.substring(idx) :
                  url.substring(idx, idx2);
               adminServerUri = idx2 < 0 ? null : url.substring(idx2);
            }
            // Enterprise manager not defined.
            else {
               adminServer = adminServerUri = null;
            }
            
            // Create a load balancer
            loadBalancer = new LoadBalancer(servletURI);
              
            while(tokens.hasMoreTokens()) {
               loadBalancer.addServer(tokens.nextToken());
            }
            
            loadBalancer.setAlgorithm(getProperty("cluster.loadbalance.algorithm", "roundRobin", getServletConfig()));
            // Start doctor.
            loadBalancer.startServerDoctor();
         }
      });
   }
   
   /**
    * Get the property value.
    */
   protected String getProperty(String prop, String def, ServletConfig conf) {
      String ret = conf.getInitParameter(prop);

      if(ret == null) {
         ret = SreeEnv.getProperty(prop, def);
      }

      return ret;
   }

   private void printError(HttpServletResponse res, String message) {
      try {
         PrintWriter out = res.getWriter();
         res.setContentType("text/html");
         out.println("<body bgcolor=white>");
         out.println("<center><b>");
         out.println(message);
         out.println("</b></center></body>");
         out.close();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   private class DefaultServletInputStream extends ServletInputStream {
      /**
       * Constructor.
       */
      public DefaultServletInputStream(InputStream in) {
         this.in = in;
      }
      
      /**
       * Read.
       */
      public int read() throws IOException {
         return in.read();
      }
      
      /**
       * Read.
       */
      public int read(byte[] b) throws IOException {
         return in.read(b);
      }
      
      /**
       * Read.
       */
      public int read(byte[] b, int off, int len) throws IOException {
         return in.read(b, off, len);
      }
      
      /**
       * Skip.
       */
      public long skip(long n) throws IOException {
         return in.skip(n);
      }
      
      /**
       * Available.
       */
      public int available() throws IOException {
         return in.available();
      }
      
      /**
       * Close.
       */
      public void close() throws IOException {
         in.close();
      }

      /**
       * Mark.
       */
      public void mark(int readlimit) {
         in.mark(readlimit);
      }

      /**
       * Reset.
       */
      public void reset() throws IOException {
         in.reset();
      }

      /** 
       * Mark supported.
       */
      public boolean markSupported() {
         return in.markSupported();
      }

      private InputStream in;
   }

   private static int FILE_SIZE_UPPER_LIMIT = 1024;
   /**
    * The instance of the loadBalancer class that maintains the server
    * information.
    */
   private LoadBalancer loadBalancer;
   /**
    * Enterprise manager machine name. 
    */
   private String adminServer = null;
   /**
    * Enterprise manager URI path. 
    */
   private String adminServerUri = null;
   /**
    * URI of the path for the Dashboard data folder.
    */
   private String dashboardURI = "";
   /**
    * URI of the path for the servlet/web server within the cluster.
    */
   private String servletURI = "";
   // thread group in which requests are processed
   private ThreadGroup threadG;
   private String sreeHome;
}
