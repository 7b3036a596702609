package fendato.analytic.web.adhoc;

import fendato.sree.AnalyticRepository;
import fendato.sree.SreeLog;
import fendato.sree.internal.FileUpload;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.WebHandler;
import fendato.sree.security.SRPrincipal;
import fendato.sree.web.HttpServiceRequest;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.util.Tool;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletInputStream;

/**
 * AdHoc web handler accepts request for uploading/getting image for AdHoc report element.
 *
 */
public class AdHocWebHandler extends WebHandler {
   public void process(ServiceRequest req, ServiceResponse res,
                       PrintWriter writer, AnalyticRepository engine, String user)
      throws Exception	{
      String operation = req.getParameter("operation");
      
      if("uploadImage".equals(operation)) {
         String userStr = Tool.byteDecode(req.getParameter("__principal__"));
         
         // the parameter names the user only without a security provider,
         // where any name logs in; with one, the upload runs as the user
         // logged in to the session
         if(userStr != null && !SUtil.isSecurityOn()) {
            req.setPrincipal(new SRPrincipal(userStr, new String[]{}, -1L));
         }
         
         processUploadImage(req, res, writer, engine, user);
      }
      else if("getImage".equals(operation)) {
         processGetImage(req, res, writer, engine, user);
      }
   }
   
   /**
    * Handle upload image request.
    * @param req the specified servlet request.
    * @param res the specified servlet response.
    * @param writer the specified print writer.
    * @param engine the specified engine.
    * @param user the specified user.
    * @throws Exception if upload image fails.
    */
   private void processUploadImage(ServiceRequest req, ServiceResponse res, 
      PrintWriter writer, AnalyticRepository engine, String user)
      throws Exception {
      String rid = req.getParameter("reportID");
      String eid = req.getParameter("elementID");   
      rid = Tool.byteDecode(rid);
      eid = Tool.byteDecode(eid);
      
      // upload image.
      FileUpload upload = new FileUpload2((HttpServiceRequest) req);
      String vparam = null;
      
      try {
         byte[] bytes = upload.getFileData("Filedata");
         engine.setObject("setImage", rid, eid, bytes);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.DEBUG);
         vparam = ex.getMessage();
      }
      
      // show upload image result.
      Hashtable table = new Hashtable();

      if(vparam != null) {
         table.put("error", vparam);
      }
      else {
         table.put("noerror", "true");
      }

      table.put("elementID", eid);
      table.put("reportID", rid);
      table.put("uri", user);
      table.put("gateway.path", Tool.encodeURL(
         "/fendato/analytic/web/flash/util/gateway.swf"));
      showPage("/fendato/analytic/web/markup/uploadImage.html", res, table);
   }
   
   /**
    * Handle get image request.
    * @param req the specified servlet request.
    * @param res the specified servlet response.
    * @param writer the specified print writer.
    * @param engine the specified engine.
    * @param user the specified user.
    * @throws Exception if get image fails.
    */
   private void processGetImage(ServiceRequest req, ServiceResponse res,
      PrintWriter writer, AnalyticRepository engine, String user)
      throws Exception {
      String rid = req.getParameter("reportID");
      String eid = req.getParameter("elementID");   
      rid = Tool.byteDecode(rid);
      eid = Tool.byteDecode(eid);
      
      byte[] bytes = (byte[]) engine.getObject("getImage", rid, eid);
      
      if(bytes != null && res != null) {
         res.setContentType("image/jpeg");
         res.getOutputStream().write(bytes);
      }
   }

   /*
    * File upload that reads the content of a service request and parses it
    * once the request is assigned.
    */ 
   static class FileUpload2 extends fendato.sree.internal.FileUpload {
      public FileUpload2(HttpServiceRequest req) throws IOException {
         super(req.getRequest());
         this.req = req;
         super.parseRequest();
      }
      
      protected int getContentLength() {
         return req.getContentLength();
      }
      
      protected String getContentType() {
         return req.getContentType();
      }
      
      protected String getHeader(String name) {
         return req.getHeader(name);
      }
      
      protected ServletInputStream getInputStream() throws IOException {
         return (ServletInputStream) req.getInputStream();
      }
      
      protected void parseRequest() throws IOException {
      }
      
      private HttpServiceRequest req;
   }
}
