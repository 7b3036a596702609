package fendato.sree.web;
import fendato.report.io.Builder;
import fendato.report.io.ExportType;
import fendato.report.io.HTMLGenerator;
import fendato.report.pdf.PDF3Generator;
import fendato.sree.AnalyticRepository;
import fendato.sree.PageLocation;
import fendato.sree.RepletException;
import fendato.sree.RepletRequest;
import fendato.sree.SearchCondition;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.RepletPages;
import fendato.sree.internal.SUtil;
import fendato.sree.store.ReportDataDescriptor;
import fendato.util.Catalog;
import fendato.util.Tool;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RepletService extends WebService {
   protected int showExport(ServiceRequest request, ServiceResponse response,
      Object resId, String format, boolean export, Vector pages,
      String servletName) throws Exception
   {
      int[] page = null;

      if(pages != null) {
         int maxCnt = engine.getPageCount(resId);
         page = new int[pages.size()];

         for(int i = 0; i < pages.size(); i++) {
            page[i] = ((Integer) pages.get(i)).intValue();

            if(page[i] < 0 || page[i] >= maxCnt) {
               throw new RepletException("Page number " + (page[i] + 1) +
                                         " does not exist.");
            }
         }
      }

      int type = 0;

      if(export) {
         type = Builder.getType(format);
      }
      else {
         type = ReportDataDescriptor.getDescriptor(format).format;
      }

      ExportType et = Builder.getExportType(type);

      String ext = null;
      String content_type = null;

      // stored html output is written as an html page
      if((type == 7 || type == 12) && !export) {
         ext = "html";
         content_type = "text/html";
      }
      else if(et == null) {
         type = 4;
         ext = "rtf";
         content_type = "application/rtf";
      }
      else {
         ext = et.getExtension();
         content_type = et.getMimeType();
      }

      // use utf-8 to support multiple languages
      response.setContentType(content_type + ";charset=UTF-8");
      boolean isText=false;
      if(content_type.equals("text/html"))
      {
          isText=true;
      }
      if(!isText) {
      String title = Tool.replaceAll(getReportTitle(resId), "/", "-");

      response.setHeader("extension", ext);

      // the report name could be specified from web page
      String name = Tool.byteDecode(request.getParameter("name"));

      if(name != null) {
         int index = name.lastIndexOf(".");

         if(index != -1) {
            name = name.substring(0, index);
         }
      }

      title = (name == null) ? title : name;
      String displayTitle = null;

      if(SUtil.isIE(request.getUserAgent())) {
         displayTitle = URLEncoder.encode(title, "UTF-8");
      }
      else {
         displayTitle = new String(title.getBytes("UTF-8"), "ISO8859-1");
      }

      if("true".equals(SreeEnv.getProperty("html.export.embed", "false"))) {
         response.setHeader("Content-disposition", "inline; filename=\"" +
            displayTitle + "." + ext + "\"");
      }
      else {
         response.setHeader("Content-disposition", "attachment; filename=\"" +
            displayTitle + "." + ext + "\"");
      }
      }
      if(type == 5 && export) {
         HTMLGenerator html = new HTMLGenerator(response.getOutputStream()) {
            protected String writeImage(Image img) {
               return RepletService.this.cacheImage(img);
            }

            protected String getResourceURI(String uri) {
               return servletName + SUtil.getConcat(servletName) +
                  "op=Resource&name=" + Tool.encodeURL(uri);
            }

            protected String getImageURI(String uri) {
               return servletName + SUtil.getConcat(servletName) +
                  "op=ImageFile&name=" + Tool.encodeURL(uri) + "&ImageType=" +
                  SreeEnv.getProperty("image.type", "png");
            }
         };

         Vector v = engine.getPrintPages(resId, page, type);
         Enumeration pg = (v == null) ? null : v.elements();

         html.generate((pg != null) ? pg : new RepletPages(resId, engine, page));
      }
      else if(type == 10 && export) {
         HTMLGenerator html = new HTMLGenerator(response.getOutputStream()) {
            protected String writeImage(Image img) {
               return RepletService.this.cacheImage(img);
            }

            protected String getResourceURI(String uri) {
               return servletName + SUtil.getConcat(servletName) +
                  "op=Resource&name=" + Tool.encodeURL(uri);
            }

            protected String getImageURI(String uri) {
               return servletName + SUtil.getConcat(servletName) +
                  "op=ImageFile&name=" + Tool.encodeURL(uri) + "&ImageType=" +
                  SreeEnv.getProperty("image.type", "png");
            }
         };

         // output styles to single page
         Enumeration single = engine.getSingleStylePage(resId);

         if(single == null) {
            throw new RepletException(
               "Report doesn't support single page output!");
         }

         html.generate(single);
      }
      else {
         if(export) {
            resId = engine.export(resId, type);
         }

         // unless it is stored html output, write the resource directly
         if((type != 7 && type != 12) || export) {
            response.setContentLength((int) engine.getResourceLength(resId));

            byte[] block;

            while((block = engine.nextBlock(resId)) != null) {
               try {
                  response.getOutputStream().write(block);
               }
               catch(Exception e) {
                  // ignore, the error may be caused by client stop
               }
            }

            try {
               response.getOutputStream().flush();
            }
            catch(IOException ex) {
               SreeLog.print("Socket possibly closed by client." + ex, 2);
            }
         }
         else {
            final Object fResId = resId;

            InputStream bin = new InputStream() {
               public int read() throws IOException {
                  if(idx >= buf.length) {
                     if(!more) {
                        return -1;
                     }

                     try {
                        buf = engine.nextBlock(fResId);
                     }
                     catch(Exception ex) {
                        throw new IOException(ex.toString());
                     }

                     if(buf == null) {
                        more = false;
                        return -1;
                     }

                     idx = 0;
                  }

                  return (int) buf[idx++] & 0xFF;
               }

               public void close() {
                  try {
                     while(engine.nextBlock(fResId) != null) {
                     }
                  }
                  catch(Exception ex) {
                     SreeLog.print(ex, 4);
                  }
               }

               private byte[] buf = new byte[0];
               private int idx = 0;
               private boolean more = true;
            };

            ZipInputStream zip = new ZipInputStream(bin);
            ZipEntry zentry = null;
            Hashtable map = new Hashtable();
            String imgDir = SreeEnv.getProperty("html.directory", ".") +
               "/images_" + resId + "/" + System.currentTimeMillis();

            map.put("report_images", servletName + SUtil.getConcat(servletName) +
               "op=ImageFile&name=" + Tool.encodeURL(imgDir));

            // the zip holds the main page and its images
            while((zentry = zip.getNextEntry()) != null) {
               String fname = zentry.getName();

               // the main page is filled in as a template,
               // images are cached as they are
               if(fname.equals("report.html")) {
                  HTMLUtil.copyTemplate(zip, getWriter(response), map);
               }
               else {
                  int idx = fname.lastIndexOf('/');

                  if(idx > 0) {
                     fname = fname.substring(idx + 1);
                  }

                  ByteArrayOutputStream bout = new ByteArrayOutputStream();
                  Tool.copyTo(zip, bout);
                  imageCache.put(imgDir + "/" + fname, bout.toByteArray());
               }
            }

            zip.close();
         }
      }

      return 3;
   }

   /**
    * Find next.
    */
   private int processFindNext(RepletRequest request,
      ServiceRequest sreq, ServiceResponse res, String servletName)
      throws IOException
   {
      String linkURI = sreq.getLinkURI();
      DHTMLPage dpage = new DHTMLPage(linkURI, sreq);
      int result = 1;
      String modestr = sreq.getParameter("mode");
      Catalog catalog = Catalog.getCatalog(sreq.getPrincipal());

      int mode = 0;

      try {
         mode = Integer.parseInt(modestr);
      }
      catch(Exception ex) {
      }

      String id = getRepletID(sreq);
      int cpage = Integer.parseInt(request.getString("pn"));

      PageLocation location = (PageLocation)lastSearchMap.get(id);
      SearchCondition cond = (SearchCondition)lastCondMap.get(id);

      if(cond == null) {
         dpage.writeBody(getErrorMsg("Search condition missing."));
      }
      else {
         // find first/next
         location = engine.find(id, cond, location);
         idMap.put(id, new Date());

         if(location != null) {
            lastSearchMap.put(id, location);
            Properties props = createProperties(sreq);
            PageGenerator generator = getPageGenerator(id,
               location.getPageIndex(), props, servletName, mode,
               sreq.getPrincipal(), linkURI, sreq.isForceTable(),
               sreq.isFrameSupported(), sreq.isFloatToolbarSupported(),
               sreq.isForcePDFPopup(), dpage);

            if(generator == null) {
               dpage.writeBody(getErrorMsg("Error generating page: " +
                                           location.getPageIndex()));
            }
            else {
               generator.highlight(location, true);
               generator.generate(dpage);
            }
         }
         else {
            lastSearchMap.remove(id);
            // build dhtml page
            String msg = catalog.getString("viewer.common.searchCondNotFound");

            Properties props = createProperties(sreq);
            props.put("onLoad", "alert('" + msg + "');");

            result = showPage(sreq, id, cpage, props, servletName,
               sreq.getPrincipal(), mode, dpage, linkURI,
               sreq.isForceTable(), sreq.isFrameSupported(),
               sreq.isFloatToolbarSupported(), sreq.isForcePDFPopup(), null);
         }
      }

      if(result != 3) {
         res.setDHTMLPage(dpage);
      }

      return result;
   }

   /**
    * Mail to.
    */
   private int processMail(RepletRequest request,
      ServiceRequest sreq, ServiceResponse res, String servletName)
      throws IOException
   {
      Catalog catalog = Catalog.getCatalog(sreq.getPrincipal());
      res.setContentType("text/html");
      PrintWriter writer = getWriter(res);
      String servlet = request.getString("servlet");
      String baseStr = SUtil.getURL(servlet);
      String dialogCss = SreeEnv.getProperty(
         "html.tool.dialog.css",
         "%2Finetsoft%2Fsree%2Finternal%2Fmarkup%2Fdefault%2Ecss");

      writer.println("<html><head>");
      writer.println("<META content=\"text/html\"; charset=\"" +
         SreeEnv.getProperty("html.character.encode", "UTF-8") +
         "\" http-equiv=\"Content-Type\">");
      writer.println("<title>Email Report</title>");
      writer.println("<LINK rel=\"stylesheet\" href=\"" + baseStr +
         "op=resource&name=theme%2Ecss&type=portal\">");
      writer.println("<LINK rel=\"stylesheet\" href=\"" + baseStr +
         "op=resource&name=theme%2Ecss&type=portal&style=true&theme=true\">");
      writer.println("<link rel='stylesheet'  href='" + dialogCss +
	 "' type='text/css'>");
      writer.println("<script>");
      writer.println("   function closeDialog() {");
      writer.println("      try{");
      writer.println("         window.frameElement._dialog.close();");
      writer.println("      }");
      writer.println("      catch(ex) {");
      writer.println("         window.close();");
      writer.println("      }");
      writer.println("   }");
      writer.println("</script>");
      writer.println("</head><body bgcolor=white>");
      writer.println("<center><b><br>");

      // see if the replet has expired
      if(isExpired(getRepletID(sreq, "ID"))) {
         expiredResponse(request, res);
      }
      else {
         try {
            String id = getRepletID(sreq);
            engine.mailTo(id, request.getString("email"),
                          request.getString("cc"), request.getString("bcc"),
                          request.getString("from"),
                          request.getString("subject"),
                          request.getString("msg"),
                          request.getString("format"),
                          "on".equals(request.getString("compress")));
            writer.println(catalog.getString("viewer.mailto.sendSuccess") + "<br>");
            // localized 'Close' button
            writer.println("<form><input type=button value='" +
               catalog.getString("Close") + "' " +
               "onClick='closeDialog()'></form>");

            // save to user env
            Principal user = sreq.getPrincipal();
            UserEnv.setProperty(user, "mail.to.address", request.getString("email"));
            UserEnv.setProperty(user, "mail.cc.address", request.getString("cc"));
            UserEnv.setProperty(user, "mail.bcc.address", request.getString("bcc"));
            UserEnv.setProperty(user, "mail.from.address", request.getString("from"));
            UserEnv.setProperty(user, "mail.subject", request.getString("subject"));
            UserEnv.setProperty(user, "mail.message", request.getString("msg"));
         }
         catch(Throwable ex) {
            writer.println(getErrorMsg("Send failed: " + ex.getMessage()));
         }
      }

      writer.println("</b></center></body></html>");
      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * Preview print dialog.
    */
   private int processPreviewPrint(RepletRequest request,
      ServiceRequest sreq, ServiceResponse res, String servletName)
      throws IOException
   {
      PrintWriter writer = getWriter(res);

      try {
         String linkURI = sreq.getLinkURI();
         String id = getRepletID(sreq);
         String pn = sreq.getParameter("pn");
         String frame = sreq.getParameter("frame");
         Principal user = sreq.getPrincipal();
         Hashtable params = new Hashtable();
         params.put("linkURI", linkURI + SUtil.getConcat(linkURI));

         if("bar".equals(frame)) {
            String closeUrl = linkURI + SUtil.getConcat(linkURI) + "op=Page&ID=" +
               Tool.encodeURL(id) + "&pn=" + Tool.encodeURL(String.valueOf(pn));
            String dialogCss = SreeEnv.getProperty(
               "html.tool.dialog.css",
               "%2Finetsoft%2Fsree%2Finternal%2Fmarkup%2Fdefault%2Ecss");
            params.put("cssUrl", dialogCss);
            params.put("close.url", closeUrl);
            HTMLUtil.copyTemplate("/fendato/sree/web/printBarFrame.html", writer,
                                  params, user);
         }
         else {
            // export to pdf
            String pdf = (String) engine.export(id, 9);
            String printbar = linkURI + SUtil.getConcat(linkURI) +
               "op=PreviewPrint&frame=bar&ID=" + Tool.encodeURL(id) + "&pn=" +
               Tool.encodeURL(String.valueOf(pn));
            String previewFrame = linkURI + SUtil.getConcat(linkURI) +
               "op=PDF&ID=" + Tool.encodeURL(id);

            params.put("printBar.loc", printbar);
            params.put("previewFrame.loc", previewFrame);
            params.put("pdf.size", "" + engine.getResourceLength(pdf));
            HTMLUtil.copyTemplate("/fendato/sree/web/printFrameset.html", writer,
                                  params, user);
         }
      }
      catch(Throwable ex) {
      	 SreeLog.print(ex, 4);
         String msg = Catalog.getCatalog().getString("Print failed") +
            ": " + ex.getMessage();
         writer.println(getErrorMsg(msg));
      }

      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * Print report.
    */
   private int processPrint(RepletRequest request,
      ServiceRequest sreq, ServiceResponse res, String servletName)
      throws IOException
   {
      Catalog catalog = Catalog.getCatalog(sreq.getPrincipal());
      res.setContentType("text/html");
      PrintWriter writer = getWriter(res);

      String servlet = request.getString("servlet");
      String baseStr = SUtil.getURL(servlet);

      writer.println("<html><head>");
      writer.println("<META content=\"text/html\"; charset=\"" +
         SreeEnv.getProperty("html.character.encode", "UTF-8") +
         "\" http-equiv=\"Content-Type\">");
      writer.println("<LINK rel=\"stylesheet\" href=\"" + baseStr +
         "op=resource&name=theme%2Ecss&type=portal\">");
      writer.println("<LINK rel=\"stylesheet\" href=\"" + baseStr +
         "op=resource&name=theme%2Ecss&type=portal&style=true&theme=true\">");
      writer.println("<title>Print Report</title>");
      writer.println("</head><body bgcolor=white><center>");

      try {
         String id = getRepletID(sreq);
         String pages = sreq.getParameter("pages");
         Vector range = null;

         if(pages != null && !pages.equals("all")) {
            if(pages.equals("current")) {
               String cps = sreq.getParameter("currPage");
               int cp = Integer.parseInt(cps) - 1;

               range = new Vector(1);
               range.add(new Integer(cp));
            }
            else if(pages.equals("select")) {
               String str = sreq.getParameter("range");
               range = new Vector();
               String[] pgroups = Tool.split(str, ',');

               for(int i = 0; i < pgroups.length; i++) {
                  int idx = pgroups[i].indexOf('-');

                  if(idx < 0) {
                     pgroups[i] = pgroups[i].trim();
                     range.add(new Integer(Integer.parseInt(pgroups[i]) - 1));
                  }
                  else {
                     String str1 = pgroups[i].substring(0, idx);
                     String str2 = pgroups[i].substring(idx + 1);
                     str1 = str1.trim();
                     str2 = str2.trim();
                     int n1 = Integer.parseInt(str1) - 1;
                     int n2 = Integer.parseInt(str2) - 1;

                     for(int j = n1; j <= n2; j++) {
                        range.add(new Integer(j));
                     }
                  }
               }
            }
         }

         if(range == null) {
            engine.print(id, request.getString("printer"), null);
         }
         else {
            int[] nums = new int[range.size()];
            int maxnum = Math.abs(engine.getPageCount(id));

            for(int i = 0; i < range.size(); i++) {
               nums[i] = ((Integer) range.get(i)).intValue();

               if(nums[i] < 0 || nums[i] >= maxnum) {
                  throw new RepletException("Invalid page number: " +
                     (nums[i] + 1));
               }
            }

            engine.print(id, request.getString("printer"), nums);
         }

         writer.println(catalog.getString("viewer.print.printSuccess") + "<br>");
         writer.println("<form><input type=button value='" +
            catalog.getString("Close") + "' " +
            "onClick='window.frameElement._dialog.close();'>" +
            "</form></center>");
      }
      catch(Throwable ex) {
      	 SreeLog.print(ex, 4);
         String msg = Catalog.getCatalog().getString("Print failed") +
            ": " + ex.getMessage();
         writer.println(getErrorMsg(msg));
      }

      writer.println("</body></html>");
      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * Show pdf.
    */
   private int showPDF(ServiceRequest sreq, ServiceResponse res, Object id,
                       Vector pages)
      throws Exception
   {
      int[] page = null;

      if(pages != null) {
         int maxCnt = Math.abs(engine.getPageCount(id));
         page = new int[pages.size()];

         for(int i = 0; i < pages.size(); i++) {
            page[i] = ((Integer) pages.get(i)).intValue();

            if(page[i] < 0 || page[i] >= maxCnt) {
               throw new RepletException("Page number " + (page[i] + 1) +
                                         " does not exist.");
            }
         }
      }

      // name of the generated file
      String fileName = Tool.replaceAll(getReportTitle(id), "/", "-");

      // encode the name so the title is not corrupted
      String displayTitle = null;

      if(SUtil.isIE(sreq.getUserAgent())) {
         displayTitle = URLEncoder.encode(fileName, "UTF-8");
      }
      else {
         displayTitle = new String(fileName.getBytes("UTF-8"), "ISO8859-1");
      }

      res.setContentType("application/pdf");

      if(SreeEnv.getProperty("pdf.output.attachment", "embed").
                           equalsIgnoreCase("true"))
      {
         res.setHeader("extension", "pdf");
         res.setHeader("Content-disposition", "attachment; filename=\"" +
            displayTitle + ".pdf\"");
      }
      else {
         res.setHeader("extension", "pdf");
         res.setHeader("Content-Disposition",
                        "inline; filename=\"" + displayTitle + ".pdf\"");
      }

      try {
         OutputStream out = res.getOutputStream();
         ByteArrayOutputStream bout = null;

         int pageCnt = engine.getPageCount(id);
         // less than 5 pages, buffer in memory
         if(pageCnt > 0 && pageCnt < 5) {
            bout = new ByteArrayOutputStream();
         }

         PDF3Generator pdf = PDF3Generator.getPDFGenerator(
            (bout != null) ? (OutputStream) bout : out);
         Vector v = engine.getPrintPages(id, page, 9);
         Enumeration pg = (v == null) ? null : v.elements();

         pdf.generate((pg != null) ? pg : new RepletPages(id, engine, page));

         if(bout != null) {
            byte[] bytes = bout.toByteArray();

            res.setContentLength(bytes.length);
            out.write(bytes);
         }
      }
      catch(Throwable ex) {
         SreeLog.print(ex.toString(), 2);

         try {
            getWriter(res).println(
                 getErrorMsg("Failed to generate PDF: " + id));
         }
         catch(Exception ex2) {
            SreeLog.print(ex2.toString(), 2);
         }
      }

      return 3;
   }

   /**
    * Show page html.
    */
   private void showPage(String template, ServiceResponse res,
                         Hashtable params)
      throws IOException
   {
      String encode = SreeEnv.getProperty("html.character.encode", "UTF-8");
      params.put("html.character.encode", encode);
      res.setContentType("text/html");
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(
         res.getOutputStream(), encode));

      HTMLUtil.copyTemplate(template, writer, params);

      writer.flush();
   }

   private AnalyticRepository engine;
   private Hashtable idMap = new Hashtable(); // repletID => Date
   private Hashtable lastSearchMap = new Hashtable(); // repletID => PageLocation
   private Hashtable lastCondMap = new Hashtable(); // repletID => SearchCondition
   private ImageCache imageCache = new ImageCache();
}
