package fendato.sree.web;

import fendato.report.Paintable;
import fendato.report.StylePage;
import fendato.report.internal.FieldPainter;
import fendato.report.internal.PainterPaintable;
import fendato.sree.RepletCommand;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.composer.ChartHandler;
import fendato.sree.composer.ElementHandler;
import fendato.sree.composer.SectionHandler;
import fendato.sree.composer.TableHandler;
import fendato.sree.composer.TextBoxHandler;
import fendato.sree.composer.TextHandler;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.SRPrincipal;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * DHTML bean is the main generator bean for DHTML pages.
 */
public class DHTMLBean {
   /**
    * Application key.
    */
   Object key;
   /**
    * Report engine.
    */
   protected RepletRepository engine;
   /**
    * Servlet instance.
    */
   HttpServlet servlet;
   /**
    * Servlet name.
    */
   protected String servletName;
   /**
    * Html directory.
    */
   String htmlDir;
   /**
    * Use utf8 encoding or not.
    */
   protected boolean utf8 = true;
   /**
    * Default encoding.
    */
   protected String encode = "UTF-8";
   /**
    * Default timeout of 200 minutes.
    */
   int timeout = 200 * 60 * 1000;
   /**
    * Map from ID to last access time.
    */
   Hashtable idmap = new Hashtable();
   /**
    * Map of queued images.
    */
   Hashtable imagemap = new Hashtable();
   /**
    * Map of image aging information.
    */
   Hashtable imageage = new Hashtable();
   /**
    * Netscape cache of images.
    */
   Hashtable netscapeCache = new Hashtable();
   /**
    * Table layout mode.
    */
   protected String layout = "auto";
   /**
    * Image index.
    */
   int imgIdx = 1;
   /**
    * lastSearchMap is the map which keep current search condition.
    */
   Hashtable lastSearchMap = new Hashtable();
   /**
    * lastCondMap is the map which keep current condition list or
    * condition.
    */
   Hashtable lastCondMap = new Hashtable();
   /**
    * the map of last find condition.
    */
   Hashtable lastFindCond = new Hashtable();
   /**
    * the map of handler, which takes care of edit function.
    */
   Hashtable handlerMap = new Hashtable();

   /** The mode for generating HTML page for DHTML edit */
   static int EDIT;
   /** The mode for generating HTML page for DHTML */
   static int HTML;

   /**
    * Generate a DHTML page.
    * @param id report id.
    * @param pn page number.
    * @param cmd client command.
    * @param req page properties.
    * @param uID page ID.
    * @param mode edit mode.
    * @param pal the user principal.
    * @return the generated HTML page content.
    */
   Hashtable process(Object id, int pn, RepletCommand cmd,
                     Properties req, String uID, int mode,
                     Principal pal)
   {
      Hashtable returnMap = new Hashtable();
      StringBuffer sreeHeader = new StringBuffer();
      StringBuffer sreeOnload = new StringBuffer();
      StringBuffer sreeBody = new StringBuffer();

      try {
         // reexecute to obtain latest content
         if(cmd == null || cmd.getCommand(RepletCommand.Refresh.class) != null) {
            engine.generate(id, null);

            if(cmd != null) {
               cmd.removeCommand(RepletCommand.Refresh.class);
            }
         }

	 PageGenerator gen = getPageGenerator(id, pn, req, uID, mode, pal);

         if(gen != null) {
            req.put("script", "function initCommands() " + gen.getCommand(cmd));
            req.put("onLoad", "initCommands();");
            returnMap = gen.generate();
            return returnMap;
         }

	 sreeBody.append(error("Error generating page: " + pn));
      }
      catch(Throwable e) {
	 SreeLog.print(e);
	 sreeBody.append(error("Failed to generate page: " + pn));
      }

      returnMap.put("sree.header", sreeHeader);
      returnMap.put("sree.onload", sreeOnload);
      returnMap.put("sree.body", sreeBody);
      return returnMap;
   }

   PageGenerator getPageGenerator(Object id, int pn, Properties req,
				  String uID, int mode, Principal pal)
   {
      // set layout according to the replet registry
      String globalLayout = layout;
      RepletRegistry registry = null;

      try {
         registry = RepletRegistry.getRegistry(key);

         if(mode != EDIT && registry != null) {
            StringTokenizer tk = new StringTokenizer(id.toString(), ".");
            String realID = tk.nextToken();

            layout = registry.getLayout(realID);

	    if(layout == null || layout.equals("") || layout.equals("auto")) {
	       layout = globalLayout;
	    }
   	 }
      }
      catch(Exception e) {
   	 SreeLog.print(e);
      }

      String title = id.toString();
      int atidx = title.lastIndexOf((int) '@');

      if(atidx > 0) {
         title = title.substring(0, atidx);
         atidx = title.lastIndexOf((int) '.');

         if(atidx > 0) {
	    title = title.substring(0, atidx);
         }
      }

      String repletAlias = registry.getRepletAlias(title);
      repletAlias = repletAlias == null ? "" : repletAlias;
      String alias = repletAlias.equals("") ? title : repletAlias;

      try {
         StylePage page = engine.getPage(id, pn);
         boolean form = false;
         boolean tbl = layout.equals("table");

         // test if there is any field element when the layout is not set to
         // table. if so, table positioning is used unless the browser is IE
         if(!tbl && page != null) {
            for(int i = 0; i < page.getPaintableCount(); i++) {
               Paintable pt = page.getPaintable(i);

               if(pt instanceof PainterPaintable &&
                  ((PainterPaintable) pt).getPainter() instanceof FieldPainter) {
                  form = true;
                  break;
               }
            }
         }

         if(mode == HTML) // fixed mode, fit height to the content
         {
            int height = 0;

	    for(int i = 0; i < page.getPaintableCount(); i++) {
   	       Paintable pt = page.getPaintable(i);
   	       Rectangle box = pt.getBounds();
   	       height = Math.max(height, box.y + box.height);
            }

            Dimension d = page.getPageDimension();
            d.height = height;
            page.setPageDimension(d);
         }

         PageGenerator gen = null;

         if(mode == EDIT) {
            gen = new PageGeneratorE(key, id, page, pn, engine, this, servletName, htmlDir, req, uID, alias, pal, mode);
            gen.setTableCSS(isIE(req));
         }
         else if(!(servlet instanceof ServletRepository)) {
            gen = new PageGeneratorT(key, id, page, pn, engine, this, servletName, htmlDir, req, uID, alias, pal, mode);
            gen.setTableCSS(isIE(req));
         }
         else if(!tbl && (!form || isIE(req))) {
            if((isIE(req) && layout.equals("auto")) || layout.equals("css2")) { // use absolute positioning
               gen = new PageGeneratorCSS(key, id, page, pn, engine, this, servletName, htmlDir, req, uID, alias, pal, mode);
            }
            else if(isNS4(req)) { // use table positioning
               gen = new PageGeneratorT(key, id, page, pn, engine, this, servletName, htmlDir, req, uID, alias, pal, mode);
               gen.setTableCSS(isIE(req));
            }
            else {
               gen = new PageGeneratorP(key, id, page, pn, engine, this, servletName, htmlDir, req, uID, alias, pal, mode);
            }
         }
         else {
            gen = new PageGeneratorT(key, id, page, pn, engine, this, servletName, htmlDir, req, uID, alias, pal, mode);
            gen.setTableCSS(isIE(req));
         }

         return gen;
      }
      catch(Throwable e) {
         SreeLog.print(e);
      }

      return null;
   }

   String error(String message) {
      return "<center><b><font size='+1'>Error:</font></b> " + message + "</center>";
   }

   /**
    * get a static resource as a string buffer.
    */
   public static void copyResource(String res, StringBuffer out) throws IOException {
      InputStream input = DHTMLBean.class.getResourceAsStream(res);

      if(input == null) {
         SreeLog.print("Resource missing: " + res);
         throw new IOException("Resource not found: " + res);
      }

   	InputStreamReader reader = new InputStreamReader(input);
      char[] buf = new char[4096];
      int read;

      while((read = reader.read(buf)) >= 0) {
   	 out.append(buf, 0, read);
   	}
   }

   Principal getPrincipal(HttpServletRequest req) {
      HttpSession session = req.getSession(true);
      Object obj = session.getValue("sree.security.principal");
      Principal pal = null;

      if(obj != null && obj instanceof Principal) {
         pal = (Principal) obj;
      }
      // login?
      else {
         String[] parts = new String[0];

         if(obj == null || !(obj instanceof String)) {
            Cookie[] cookies = req.getCookies();

            for(int i = 0; cookies != null && i < cookies.length; i++) {
               if(cookies[i].getName().equals("sree.security.principal")) {
                  parts = Tool.split(cookies[i].getValue(), ':');
                  break;
               }
            }
         }
         else {
            parts = Tool.split((String) obj, ':');
         }

         // authenticate?
         try {
            if(parts.length == 2) {
               // hash the password for the file based security provider
               String provider = SreeEnv.getProperty(key, "security.provider");

               if(provider != null && provider.equals("fendato.sree.security.FileSecurityProvider")) {
                  parts[1] = SUtil.hash(parts[1]);
               }

               pal = engine.authenticate(parts[0], new DefaultTicket(parts[0], parts[1]));
            }
         }
         catch(Exception e) {
            SreeLog.print(e);
         }
      }

      if(pal == null) {
         pal = new SRPrincipal("anonymous", new String[0], 0L);
      }

      // set ip address
      if(pal instanceof SRPrincipal) {
         ((SRPrincipal) pal).setProperty("client.ip.address", req.getRemoteAddr());
      }

      session.putValue("sree.security.principal", pal);
      return pal;
   }

   /**
    * Queue an image.
    */
   String queueImage(Image img) {
      synchronized(imagemap) {
         String fname = null;

         String picType = ".png";
         String imageType = SreeEnv.getProperty(key, "image.type", "png");

         if(imageType != null && imageType.equalsIgnoreCase("jpeg")) {
            picType = ".jpg";
         }

         do {
            fname = htmlDir + "/image_" + (imgIdx++) + picType;
         } while(imagemap.get(fname) != null);

         imagemap.put(fname, img);
         imageage.put(fname, new Date());
         return fname;
      }
   }

   /**
    * Find the object that has the same toString() value.
    */
   Object findObject(String text, Object[] arr) {
      for(int i = 0; i < arr.length; i++) {
         if(arr[i] != null && arr[i].toString().equals(text)) {
            return arr[i];
         }
      }

      return text;
   }


   /**
    * Convert a HttpServletRequest to RepletRequest.
    */
   static RepletRequest createRequest(String reqname, HttpServletRequest req, HttpServletResponse res, boolean all) {
      RepletRequest request = new RepletRequest(reqname);

      request.setParameter("__http_request__", req);
      request.setParameter("__http_response__", res);

      Enumeration keys = req.getParameterNames();

      while(keys.hasMoreElements()) {
         String name = (String) keys.nextElement();
         String[] vals = req.getParameterValues(name);

         if(!all && (name.equals("op") || name.equals("ID") || name.equals("pn"))) {
            continue;
         }

         String val = "";

         for(int i = 0; i < vals.length; i++) {
            if(i > 0) {
               val += ',';
            }

            val += vals[i];
         }

         Object obj = PageGenerator.decode(val);
         request.setParameter(name, obj);

         // handle image submit buttons
         if(name.endsWith(".x")) {
            name = name.substring(0, name.length() - 2);
            request.setParameter(name, name);
         }
      }

      return request;
   }

   /**
    * Put elements into the hash table.
    */
   private void putElements(Hashtable map, String tag, int mode,
                            String reportID, Object id, boolean visible) {
      String tableHeader = "<table border=\"0\" width=\"100%\">";

      String tableFooter = "</table>";

      try {
         String[][] elems = engine.getElementList(reportID, mode, visible);
         StringBuffer buf = new StringBuffer();

         if(elems.length > 0) {
            buf.append(tableHeader);

            for(int i = 0; i < elems.length; i++) {
               String type = elems[i][1];
               String handler;

               if(type.equalsIgnoreCase("table"))
                  handler = "table_format";
               else if(type.equalsIgnoreCase("chart"))
                  handler = "chart_format";
               else if(type.equalsIgnoreCase("section"))
                  handler = "section_format";
               else if(type.equalsIgnoreCase("text"))
                  handler = "text_format";
               else if(type.equalsIgnoreCase("textbox"))
                  handler = "textbox_format";
               else
                  handler = "element_format";

               buf.append("<tr><td width=\"100%\">");
               buf.append(
                  "<a href=\"" + servletName + "?op=" + handler + "&id=" + id +
                  "&reportID=" + HTMLUtil.encode(reportID) + "&elementID=" + elems[i][0] +
                  "&action=get" + "\" class=bb>");
               buf.append("<font class=item2 size=\"2\">" + elems[i][0]);
               buf.append("</font></a></td></tr>");
            }

            buf.append(tableFooter);
            map.put(tag, buf.toString());
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex);
      }
   }

   /**
    * Remove expired ids.
    */
   private void checkTimeout() {
      try {
         // remove expired reports
         long expire = System.currentTimeMillis() - timeout;
         Enumeration keys = idmap.keys();

         while(keys.hasMoreElements()) {
            String id = (String) keys.nextElement();
            Date last = (Date) idmap.get(id);

            if(last != null && last.getTime() < expire) {
               engine.destroy(id, 2000); // destroy the replet
               idmap.remove(id);
               lastSearchMap.remove(id);
               lastCondMap.remove(id);
               lastFindCond.remove(id);
            }
         }

         // remove un-accessed images
         expire = System.currentTimeMillis() - Math.min(timeout, 2 * 60 * 1000);
         keys = imageage.keys();

         while(keys.hasMoreElements()) {
            String name = (String) keys.nextElement();
            Date last = (Date) imageage.get(name);

            if(last != null && last.getTime() < expire) {
               imagemap.remove(name);
               imageage.remove(name);
            }
         }
      }
      catch(Throwable e) {
         SreeLog.print(e);
      }
   }

   /**
    * Get the last element in a comma separated list.
    */
   static String last(String val) {
      int idx = val.lastIndexOf(",");
      return idx > 0 ? val.substring(idx + 1) : val;
   }

   /**
    * Check if the client browser is internet explorer.
    */
   static boolean isIE(Properties req) {
      String agent = req.getProperty("User-Agent");
      return agent != null && (agent.indexOf("MSIE") >= 0);
   }

   /**
    * Check if the client browser is IE 5.
    */
   static boolean isIE5(Properties req) {
      String agent = req.getProperty("User-Agent");
      return (agent != null) && (agent.indexOf("MSIE 5") >= 0);
   }

   /**
    * Check if the client browser is IE 6.
    */
   static boolean isIE6(Properties req) {
      String agent = req.getProperty("User-Agent");
      return (agent != null) && (agent.indexOf("MSIE 6") >= 0);
   }

   /**
    * Check if the client browser is Netscape 4.
    */
   static boolean isNS4(Properties req) {
      String agent = req.getProperty("User-Agent");
      return (agent != null) && (agent.indexOf("MSIE") < 0)
         && (agent.indexOf("Mozilla/4") >= 0);
   }

   /**
    * Check if the client browser is Netscape 6.
    */
   static boolean isNS6(Properties req) {
      String agent = req.getProperty("User-Agent");
      return (agent != null) && agent.indexOf("Netscape6") >= 0;
   }

   private String getCharacterEncode() {
      return encode;
   }

   private String getRepletName(HttpServletRequest req, RepletRequest repReq) {
      String s = req.getParameter("name");
      if (s == null) {
         s = (String)repReq.getParameter("sree.name");
      }
      s = Tool.getEncodeString(s, encode);
      return s == null ? "" : s;
   }

   private String getRepletID(HttpServletRequest req) {
      return getRepletID(req, "ID");
   }

   private String getRepletID(HttpServletRequest req, String id) {
      String s = req.getParameter(id);

      if (utf8) {
         s = Tool.getEncodeString(s, encode, "UTF8");
	   }
   	else {
         s = Tool.getEncodeString(s, encode);
   	}

      return s == null ? "" : s;
   }

   private String getTreeNodeID(String[] nodes, int idx) {
      StringBuffer id = new StringBuffer();

      for(int i = 0; i <= idx; i++) {
         if(i > 0) {
   	    id.append("_");
         }

   	 id.append(nodes[i]);
      }

      return id.toString();
   }

   private String getRepletsList() {
      try {
         RepletRegistry registry = RepletRegistry.getRegistry(key);
         Enumeration names = registry.getRepletNames(false);
         StringBuffer list = new StringBuffer();
         int i = 0;

         while(names.hasMoreElements()) {
            String camma = (i == 0) ? "" : ",";
            i++;

            list.append(camma + (String) names.nextElement());
         }

         return list.toString();
      }
      catch(Exception e) {
         SreeLog.print(e);
      }

      return "";
   }

   private void initMap() {
      handlerMap.put("dashboard", new DashboardHandler(key));
      handlerMap.put("text", new TextHandler(key));
      handlerMap.put("textbox", new TextBoxHandler(key));
      handlerMap.put("table", new TableHandler(key));
      handlerMap.put("section", new SectionHandler(key));
      handlerMap.put("chart", new ChartHandler(key));
      handlerMap.put("element", new ElementHandler(key));
   }

   private void handleExceedSessions(StringBuffer sreeBody, Throwable e) {
      String excFile = SreeEnv.getProperty(key, "exceed.session.page","");
      String excMsg = error("Failed to create report:  <p>"+ e.getMessage());

      if (!excFile.equals("")) {
         try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(excFile)));
            String buff = br.readLine();
            excMsg = "";

            while (buff != null) {
               excMsg += buff;
               buff = br.readLine();
            }

            br.close();
         }
         catch (Exception exc) {
            SreeLog.print(e);
            excMsg = error("Failed to create report:  <p>" + e);
         }
      }

      sreeBody.append(excMsg);
   }

   private boolean addNetscapeCache(String name, Image img) {
      // queue image
      if(netscapeCache.size() > 50 || netscapeCache.get(name) != null) {
	 return false;
      }
      else {
	 netscapeCache.put(name, img);
      }

      return true;
   }

   private Image getNetscapeCache(String name) {
      Image img = (Image)netscapeCache.get(name);
      netscapeCache.remove(name);
      return img;
   }

   private Hashtable reLogin(PrintWriter writer, String msg) throws IOException {
      String err = "<script>alert(\"" + msg + "\")</script>";
      Hashtable dict = new Hashtable();
      dict.put("ERROR", err);
      HTMLUtil.copyTemplate("/fendato/sree/web/login.html", writer, dict);
      return dict;
   }
}
