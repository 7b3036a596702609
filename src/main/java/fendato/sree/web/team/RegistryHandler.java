/*
 * Answers team "registry" requests by listing repository content as gzip-compressed UTF-8 XML. A
 * RegistryInfo is built on the first request, bound to the replet repository found then, and kept
 * for later requests. "getRepositoryEntries" writes the entries under the path from the
 * parent_path header, and "getRepletFolders" writes folder names. Each writes a root element after
 * the XML declaration, and status is reported in the Team_status and Team_error headers.
 */
package fendato.sree.web.team;

import fendato.sree.RepositoryEntry;
import fendato.sree.SreeLog;
import fendato.sree.design.RegistryInfo;
import fendato.sree.internal.SUtil;
import fendato.sree.web.team.TeamServlet.TeamHandler;
import fendato.util.Catalog;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler for repository registry requests.
 */
public class RegistryHandler extends TeamServlet.TeamHandler {
   @Override
   public void process(HttpServletRequest req, HttpServletResponse resp, String op) {
      try {
         // Created once; later requests reuse it along with the repository it was given here.
         if(info == null) {
            info = new RegistryInfo();
            info.setRepletRepository(SUtil.getRepletRepository());
         }

         ServletInputStream in = req.getInputStream();
         // reads the gzip header of the request body
         GZIPInputStream pin = new GZIPInputStream(in);

         ServletOutputStream out = resp.getOutputStream();
         GZIPOutputStream pout = new GZIPOutputStream(out);
         PrintWriter writer =  new PrintWriter(new OutputStreamWriter(pout, "utf-8"));
         // Set before dispatch; the unsupported branch and the catch block replace it with
         // TRANS_FAILED.
         resp.setIntHeader("Team_status", TeamHandler.TRANS_OK);

         if("getRepositoryEntries".equals(op)) {
            // The parent path comes from a header rather than the body, so getReqHeader passes it
            // through Tool.byteDecode.
            processRepositoryEntries(writer, getReqHeader(req, "parent_path"));
         }
         else if("getRepletFolders".equals(op)) {
            processRepletFolders(writer);
         }
         else {
            resp.setIntHeader("Team_status", TeamHandler.TRANS_FAILED);
            resp.setHeader("Team_error", Catalog.getCatalog().getString(
               "common.team.unsupportOperationError", op));
         }

         // Closing the writer finishes the gzip stream, so the client receives a complete
         // compressed reply.
         writer.close();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         resp.setIntHeader("Team_status", TRANS_FAILED);
         resp.setHeader("Team_error", Catalog.getCatalog().getString(
            "common.team.processOperationFailed", op));
      }
   }

   private void processRepositoryEntries(PrintWriter writer, String parent) {
      // Each entry writes its own XML, so RepositoryEntry decides the layout inside root; an empty
      // array yields an empty root.
      RepositoryEntry[] arr = info.getRepositoryEntries(parent);
      printXMLHeader(writer);
      writer.println("<root>");

      for(int i = 0; i < arr.length; i++) {
         arr[i].writeXML(writer);
      }

      writer.println("</root>");
   }

   private void processRepletFolders(PrintWriter writer) {
      String[] arr = info.getRepletFolders();
      printXMLHeader(writer);
      writer.println("<root>");

      for(int i = 0; i < arr.length; i++) {
         // CDATA keeps markup characters in a folder name from being parsed as XML.
         writer.println("<item><![CDATA[" + arr[i] + "]]></item>");
      }

      writer.println("</root>");
   }

   /**
    * Null until the first process call builds it.
    */
   private RegistryInfo info;
}
