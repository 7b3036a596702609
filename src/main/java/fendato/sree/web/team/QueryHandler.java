/*
 * Serves team "query" requests against the shared QueryRegistry, reading a gzip-compressed XML
 * body and writing a gzip-compressed UTF-8 XML reply. "refresh" sends the registry content only
 * when the client's timestamp differs from the registry's last-modified time, and "save" replaces
 * all queries with those in the request and persists them. The outcome goes in the Team_status and
 * Team_error headers.
 */
package fendato.sree.web.team;

import fendato.sree.SreeLog;
import fendato.sree.web.team.TeamServlet.TeamHandler;
import fendato.uql.service.QueryRegistry;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handler for query registry.
 */
public class QueryHandler extends TeamServlet.TeamHandler {
   @Override
   public void process(HttpServletRequest req, HttpServletResponse resp, String op) {
      try {
         QueryRegistry registry = QueryRegistry.getRegistry();
         ServletInputStream in = req.getInputStream();
         GZIPInputStream pin = new GZIPInputStream(in);

         ServletOutputStream out = resp.getOutputStream();
         GZIPOutputStream pout = new GZIPOutputStream(out);
         PrintWriter writer =  new PrintWriter(new OutputStreamWriter(pout, "utf-8"));
         // The body is parsed before the operation is checked, so if reading or parsing fails,
         // even an unsupported op is reported as processOperationFailed by the catch block.
         Document doc = Tool.parseXML(pin);
         // Success is assumed first; only the unsupported branch and the catch block overwrite it.
         resp.setIntHeader("Team_status", TeamHandler.TRANS_OK);

         if("refresh".equals(op)) {
            Element elem = doc.getDocumentElement();
            // A ts value that is not a number makes parseLong throw, and the request ends in the
            // catch block.
            long ts1 = Long.parseLong(Tool.getAttribute(elem, "ts"));
            long lastModified = registry.lastModified();
            printXMLHeader(writer);
            writer.println("<root ts=\"" + lastModified + "\">");

            // For example, ts=100 against a registry last modified at 120 sends the full registry
            // inside <root ts="120">, while ts=120 sends an empty root.
            if(ts1 != lastModified) {
               registry.writeXML(writer);
            }

            writer.println("</root>");
            writer.flush();
         }
         else if("save".equals(op)) {
            Element elem = doc.getDocumentElement();
            // Saving is a full replace: queries missing from the request are gone once the XML is
            // parsed into the emptied registry.
            registry.removeAllQueries();
            registry.parseXML(elem);
            registry.save();

            long lastModified = registry.lastModified();
            printXMLHeader(writer);
            writer.println("<root ts=\"" + lastModified + "\"/>");
            writer.flush();
         }
         else {
            resp.setIntHeader("Team_status", TeamHandler.TRANS_FAILED);
            resp.setHeader("Team_error", Catalog.getCatalog().getString(
               "common.team.unsupportOperationError", op));
         }

         // Closing also finishes the GZIPOutputStream, writing the gzip trailer the client needs
         // to finish decompressing the reply.
         writer.close();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         resp.setIntHeader("Team_status", TRANS_FAILED);
         resp.setHeader("Team_error", Catalog.getCatalog().getString(
            "common.team.processOperationFailed", op));
      }
   }
}
