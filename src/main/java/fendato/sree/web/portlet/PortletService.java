package fendato.sree.web.portlet;

import fendato.sree.RepletException;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SRSecurityException;
import fendato.sree.web.DHTMLPage;
import fendato.sree.web.DHTMLService;
import fendato.sree.web.HttpServiceRequest;
import fendato.sree.web.HttpServiceResponse;
import fendato.sree.web.PageGenerator;
import fendato.sree.web.RepletService;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.util.KeyRing;
import fendato.util.ReportKey;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Principal;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class is the replet service which provides the interface
 * to get a replet page as HTML.
 */
class PortletService extends RepletService {
   /**
    * Static getter for portlet service.
    */
   public static PortletService getPortletService() {
      // One service per KeyRing key. The check is repeated under the serviceMap lock so that two
      // threads cannot each create and store a service for the same key.
      ReportKey key = KeyRing.getKey();
      PortletService service = (PortletService) serviceMap.get(key);

      if(service == null) {
         synchronized(serviceMap) {
            if((service = (PortletService) serviceMap.get(key)) == null) {
               service = new PortletService();
               serviceMap.put(key, service);
            }
         }
      }

      return service;
   }

   /**
    * Get the page generator of a replet.
    * @param replet the Replet object of the replet.
    * @param lom the localized output message object.
    * @param repletProps the replet properties.
    * @param seqno the sequence number of the replet page (0-based).
    * @return the page generator.
    */
   protected PageGenerator getPageGenerator(Object replet, int lom,
      Properties repletProps, String context, int seqno, Principal principal,
      String uri, boolean zoomed, boolean onepage, boolean nvloc, boolean selector,
      DHTMLPage oldPage)
   {
      PageGenerator gen = super.getPageGenerator(replet, lom, repletProps,
                                                 context, seqno, principal, uri, zoomed, onepage, nvloc,
                                                 selector, oldPage);

      if(gen != null) {
         // Generated pages point their images at the portlet image URI.
         gen.setURI(SreeEnv.getProperty("portlet.image.uri"));
      }

      return gen;
   }

   /**
    * Login the user to the security provider.
    * Calling this method is necessary if the security is used.
    */
   public void login(HttpSession session, String passwd) throws SRSecurityException, IOException {
      // Only the first login in a session resolves a principal. Later calls keep the existing one.
      if((Principal) session.getAttribute("sree.security.principal") == null) {
         session.setAttribute("sree.security.principal",
            SUtil.getPrincipal(passwd, (String) session.getAttribute("ip.address")));
      }
   }

   /**
    * Logout from the security provider.
    * Calling this method is necessary if the security is used.
    */
   public void logout(HttpSession session) {
      session.removeAttribute("sree.security.principal");
   }

   /**
    * Perform any request to the replet service.
    * @param request the specified service request.
    * @param response the specified service response.
    * @return the result of the page being generated.
    * @see #SUCCESS
    * @see #FAILED
    */
   public int processRequest(ServiceRequest request, ServiceResponse response)
      throws RepletException
   {
      // make sure request passes replet service branch
      if(supportsOperation(request.getParameter("op"))) {
         // Operations the replet service does not support are handed to the DHTML service.
         return super.processRequest(request, response);
      }
      else {
         return DHTMLService.getDHTMLService().processRequest(request, response);
      }
   }

   /**
    * Do a view an execute an operation on server.
    * @param rreq the HTTP service request.
    * @param res the HTTP service response.
    * @param repletName the name of the replet.
    * @throws SRPortletException if any error occurs.
    */
   public int doView(PortletServiceRequest rreq, HttpServiceResponse res,
                     String repletName)
      throws SRPortletException
   {
      try {
			rreq.getLinkURI();
         String prefix = SreeEnv.getProperty("portlet.image.uri");
         String name = rreq.getParameter("name");
         String op = rreq.getParameter("op");
         String id = rreq.getParameter("ID");
         String repletName0 = repletName;

         if(repletName0 != null && !repletName0.equals("")) {
            // Slashes become "[2f]", so "a/b" is compared as "a[2f]b" against the request ID
            // below.
            repletName0 = encode(repletName);
         }

         // No op means an initial view, which is run as a Replet op with REPORT output.
         if(op == null) {
            rreq.setParameter("op", "Replet");
            rreq.setParameter("outtype", "REPORT");
         }

         // An explicit "name" parameter wins over the portlet's configured replet name.
         if(repletName != null && !repletName.equals("")) {
            if(name == null) {
               rreq.setParameter("name", repletName);
               addURI(repletName, prefix);
            }
            else {
               rreq.setParameter("name", name);
               addURI(name, prefix);
            }

            // when the request's ID does not belong to this replet, use the
            // ID and page number kept in the session for this replet
            if(op == null || id == null || id.startsWith(repletName0)) {
               // Remember the page number under "<replet>.pn" so a later request carrying another
               // replet's ID can restore it.
               if(rreq.getParameter("pn") != null) {
                  rreq.getRequest().getSession().setAttribute(repletName + ".pn", rreq.getParameter("pn"));
               }
            }
            else {
               // The ID stored in the session at the end of an initial view.
               String cachedID = (String) rreq.getRequest().getSession().getAttribute(repletName);

               if(cachedID != null) {
                  String pn = rreq.getParameter("pn");
                  Object opn = pn != null ? pn : rreq.getRequest().getSession().getAttribute(repletName + ".pn");

                  rreq.setParameter("ID", cachedID);
                  // Without a request or saved page number, page 0 is used.
                  rreq.setParameter("pn", opn == null ? "0" : (String) opn);
               }
            }
         }

			// This is the servlet response writer. Output buffered in pWriter by getWriter is
			// copied to it below.
			PrintWriter writer = getWriter1(res);
         pWriter.remove();
			int result = processRequest(rreq, res);

         if(pWriter.get() != null && op != null && op.equalsIgnoreCase("request")) {
            StringWriter sw = ((PortletWriter) pWriter.get()).getSWriter();
            String data = sw.toString();

            if(data != null && !data.equals("")) {
               writer.print(data);
            }
         }

			// "request" ops return after writing the buffered output. No page is written and no ID
			// is stored in the session.
			if(op != null && op.equalsIgnoreCase("request")) {
            writer.flush();
				writer.close();
            return result;
			}

         // Only initial views store the generated ID, which the branch above reuses.
         if(op == null && res.getRepletId() != null) {
            rreq.getRequest().getSession().setAttribute(repletName, res.getRepletId());
         }

         writePage(writer, res.getDHTMLPage(), result);

			return result;
      }
      catch(java.io.IOException ex) {
         SreeLog.print(ex);
         throw new SRPortletException(ex.toString());
      }
		catch(Throwable exc) {
         SreeLog.print(exc);
			throw new SRPortletException(exc.toString());
		}
   }

   /**
    * Write a DHTML page.
    */
   protected void writePage(PrintWriter writer, DHTMLPage page, int result)
      throws IOException
   {
      if(page == null) {
         return;
      }

      // For result 2 only the script and a placeholder text are written, with no toolbar or body.
      if(result == 2) {
         writer.print("<script language=\"JavaScript\">");
         writer.print(page.getScript());
         writer.println("</script>");
         writer.println("Loading report...");
         writer.flush();
         return;
      }

      writer.println(page.getImports());
      writer.print("<script language=\"JavaScript\">");
      writer.print(page.getScript());
      writer.println("</script>");

      int tloc = page.getToolbarLocation();

      writer.println("<TABLE><TR>");

      // toolbar above the body
      if((tloc & 8) != 0) {
         writer.println("<TR>");
         writeToolbar(writer, page);
         writer.println("</TR>");
      }

      writer.println("<TD>");
      writer.println(page.getBody());
      writer.println("</TD>");

      // toolbar below the body
      if((tloc & 0x20) != 0) {
         writer.println("<TR>");
         writeToolbar(writer, page);
         writer.println("</TR>");
      }

      writer.println("</TR></TABLE>");
   }

	/**
	 * Get an output writer.
	 * @exception IOException if an I/O error occurs.
	 */
	protected PrintWriter getWriter1(ServiceResponse res)
		throws IOException
	{
		// Writes straight to the servlet response, unlike getWriter, which buffers.
		return ((HttpServiceResponse) res).getResponse().getWriter();
	}
	/**
	 * Get an output writer for re-wrtirng out put.
	 * @exception IOException if an I/O error occurs.
	 */
	protected PrintWriter getWriter(ServiceResponse res)
		throws IOException
	{
      // PortletWriter ignores flush and close, so the text stays in the StringWriter for doView to
      // read.
      PrintWriter writer = new PortletWriter(new StringWriter());
      this.pWriter.set(writer);

      return writer;
	}

   /**
    * Process an image request.
    */
   public void processImage(HttpServletRequest req,
                            HttpServletResponse res) throws IOException, RepletException {
      String path = SreeEnv.getProperty("html.directory", ".");
      String name = req.getParameter("name");

      // A name outside html.directory is served as a resource instead. A null name throws
      // NullPointerException here.
      if(!name.startsWith(path)) {
         if(!processResource(new HttpServiceRequest(req), res)) {
            SreeLog.print("Illegal directory: " + name);
         }

         return;
      }

      // A prefix match alone would accept names such as path + "/../x". Comparing canonical paths
      // rejects names that resolve outside the directory.
      if(!isInDirectory(path, name)) {
         SreeLog.print("Illegal directory: " + name);
         return;
      }

      HttpServiceRequest dreq = new HttpServiceRequest(req);
      HttpServiceResponse dres = new HttpServiceResponse(res);
      RepletRequest rreq = createRequest("dhtmlservice",
                                         dreq, dres, true);

      String upageID = req.getParameter("uPID");
      // uPID is passed on as "&uPageID=<value>", or as nothing when it is absent or empty.
      super.processImage(rreq, dreq, dres, (upageID == null || upageID.equals("")) ? "" : "&uPageID=" + upageID);
   }

   /**
    * Check if a file name resolves to a location inside a directory.
    */
   private static boolean isInDirectory(String dir, String name)
      throws IOException
   {
      String base = new File(dir).getCanonicalPath();
      String file = new File(name).getCanonicalPath();

      // The trailing separator stops a sibling such as "/html2" from matching "/html", and stops
      // the directory itself from matching.
      if(!base.endsWith(File.separator)) {
         base = base + File.separator;
      }

      return file.startsWith(base);
   }

   /**
    * Process a resource request.
    * @return true if the resource is processed successfully.
    */
   private boolean processResource(HttpServiceRequest req, HttpServletResponse res)
      throws IOException, RepletException
   {
      boolean text = false;
      String resource = req.getParameter("name");
      boolean image = false;

      // set header
      if(resource.toLowerCase().endsWith(".gif")) {
         res.setContentType("image/gif");
         image = true;
      }
      else if(resource.toLowerCase().endsWith(".jpg")) {
         res.setContentType("image/jpeg");
         image = true;
      }
      else if(resource.toLowerCase().endsWith(".png")) {
         res.setContentType("image/png");
         image = true;
      }
      else if(resource.toLowerCase().endsWith(".js")) {
         text = true;
         res.setContentType("application/x-javascript");

         if(!resource.startsWith("/fendato/sree/") &&
            !resource.startsWith("/fendato/analytic")) {
            // For example, "x.js" becomes "/fendato/sree/x.js".
            resource = "/fendato/sree/" + resource;
         }
      }
      else {
         text = true;
         res.setContentType("text/html");
      }

      if(image) {
         // Only images get a Cache-Control header, defaulting to 3600 seconds. A non-numeric
         // setting throws NumberFormatException out of this method.
         int cache = Integer.parseInt(SreeEnv.getProperty("html.cache.time", "3600"));

         res.setHeader("Cache-Control", "private, max-age=" + cache);
      }

      // copy content
      try {
         OutputStream output = res.getOutputStream();

         if(text) {
            PrintWriter writer = new PrintWriter(output);
            HTMLUtil.copyTemplate(resource, writer, req.getPrincipal());
            writer.flush();
         }
         else {
            HTMLUtil.copyResource(resource, output);
         }

         output.close();
         return true;
      }
      catch(Throwable exc) {
         // Any failure is logged and reported as false, so the caller logs it as an illegal
         // directory.
         SreeLog.print("Resource not found: " + resource);
         SreeLog.print(exc);
         return false;
      }
   }

   /**
    * Write the tool bar.
    * @param writer the specified writer.
    * @param page the specified DHTML page.
    */
   public void writeToolbar(PrintWriter writer, DHTMLPage page)
      throws IOException
   {
      // The toolbar is written unless jetspeed.toolbar is set to something other than "true"
      // (case-insensitive).
      if(!SreeEnv.getProperty("jetspeed.toolbar", "true").equalsIgnoreCase("true")) {
         return;
      }

      SreeEnv.getProperty("html.toolbar.text", "false").equalsIgnoreCase("true");
      writer.println(page.getToolbarStart());
      List list = SUtil.getToolBarElements();

      for(int i = 0; i < list.size(); i++) {
         SUtil.ToolBarElement elem = (SUtil.ToolBarElement) list.get(i);
         String name = elem.name;

         // skip invisible elements, except the archive and customize buttons
         if(!(elem.visible.equals("true")) &&
            !(name.equals("html.archive.button"))
            && !(name.equals("html.customize.button"))) {

            continue;

         }

         if(name.equals("html.page.buttons")) {
            // Page buttons 1 to 4, then the page box. Setting html.page.button to "false"
            // suppresses the page box.
            writeButton(writer, page, 1);
            writeButton(writer, page, 2);
            writeButton(writer, page, 3);
            writeButton(writer, page, 4);

            if(!page.getPageBox().equals("") &&
               !SreeEnv.getProperty("html.page.button", "true").equalsIgnoreCase("false")) {
               writer.println("<TD align=\"center\" nowrap>" +
                  page.getPageBox() + "&nbsp;&nbsp;</TD>");
            }
         }
         else if(name.equals("html.find.button")) {
            // ignore
         }
         else if(name.equals("html.findNext.button")) {
            writeButton(writer, page, 7);
         }
         else if(name.equals("html.pdf.button")) {
            writeButton(writer, page, 8);
         }
         else if(name.equals("html.refresh.button")) {
            writeButton(writer, page, 9);
         }
         else if(name.equals("html.archive.button")) {
            writeButton(writer, page, 10);
         }
         else if(name.equals("html.export.button")) {
            writeButton(writer, page, 11);
         }
         else if(name.equals("html.mail.button")) {
            writeButton(writer, page, 12);
         }
         else if(name.equals("html.print.button")) {
            writeButton(writer, page, 22);
         }
         else if(name.equals("html.serverPrint.button")) {
            writeButton(writer, page, 13);
         }
         else if(name.equals("html.customize.button")) {
            writeButton(writer, page, 14);
         }
         else if(name.equals("html.toc.button") ||
                 name.equals("html.compose.button") ||
                 name.equals("html.close.button") ||
                 name.equals("html.replet.name")) {
            // ignore
         }
         else if(name.equals("html.alert.button")) {
            writeButton(writer, page, 19);
         }
         else if(name.equals("html.zoom.button")) {
            // ignore
         }
         else if(name.equals("html.return.button")) {
            writeButton(writer, page, 23);
         }
         else {
            // An unknown element aborts the toolbar. Cells already written stay in the writer.
            throw new RuntimeException("Unsupported toolbar element found: " + name);
         }
      }

      // Button 16 is always written after the configured elements.
      writeButton(writer, page, 16);
      writer.println(page.getToolbarEnd());
      writer.flush();
   }

   /**
    * Create a replet request.
    * @param name the name of the replet in the repository.
    * @param servReq the current HTTP request.
    * @param res the current HTTP response.
    * @param hasHybrid true if hybrid image is added.
    */
   protected RepletRequest createRequest(String name, ServiceRequest servReq,
                                         ServiceResponse res, boolean hasHybrid)
   {
      // The request falls back to servReq for parameters it does not hold itself.
      PortletRepletRequest request = new PortletRepletRequest(name, servReq);
      return createRequest0(request, name, servReq, res, hasHybrid);
   }

   /**
    * Write a button.
    */
   private final void writeButton(PrintWriter writer, DHTMLPage page, int id)
      throws IOException
   {
      String button = page.getButton(id);

      // An empty string means the page has no such button, so no cell is written.
      if(!button.equals("")) {
         writer.println("<TD align=\"center\" nowrap>" + button + "&nbsp;&nbsp;</TD>");
      }
   }

   /**
    * Clean excessive reports based on the number of reports allowed.
    */
   protected void cleanExcessReports(ServiceRequest req, int max) {
   }

   /**
    * Get the image URI.
    */
   protected String getImageURI() {
      return SreeEnv.getProperty("portlet.image.uri", "");
   }

   /**
    * Leading, trailing and repeated slashes are dropped: "/a//b/" gives "a[2f]b". An all-slash
    * name throws NoSuchElementException, which doView turns into SRPortletException; doView
    * encodes no empty name.
    */
   private String encode(String reportName) {
      StringBuffer sb = new StringBuffer();
      StringTokenizer tok = new StringTokenizer(reportName, "/");

      sb.append(tok.nextToken());

      while(tok.hasMoreTokens()) {
         sb.append("[2f]");
         sb.append(tok.nextToken());
      }

      return sb.toString();
   }

   static String REPLET_NAME = "replet.name";
   private ThreadLocal pWriter = new ThreadLocal();
   private static Hashtable serviceMap = new Hashtable();
}
