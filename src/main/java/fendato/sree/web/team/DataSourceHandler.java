/*
 * Synchronizes the data source registry with a team client, reading GZIP-compressed XML and
 * answering with GZIP-compressed XML. "refresh" compares the client's ts attribute with the
 * registry's last-modified time and sends the full registry only when they differ. "save" replaces
 * all data sources with those posted, persists them and returns the new timestamp. Other ops and
 * any exception are reported through the Team_status and Team_error headers.
 */
package fendato.sree.web.team;

import fendato.sree.SreeLog;
import fendato.uql.service.DataSourceRegistry;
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
 * TeamServer servlet DataSourceHandler, used to process data source operations.
 *
 */
public class DataSourceHandler extends TeamServlet.TeamHandler {
	@Override
	public void process(HttpServletRequest req, HttpServletResponse res,
		String op) {
		try {
			DataSourceRegistry reg = DataSourceRegistry.getRegistry();
			ServletInputStream bin = req.getInputStream();
			// The request body must be GZIP data; a plain body makes this constructor throw, which
			// lands in the catch as a failed operation.
			GZIPInputStream gbin = new GZIPInputStream(bin);
			ServletOutputStream bout = res.getOutputStream();
			GZIPOutputStream gbout = new GZIPOutputStream(bout);
			PrintWriter pw = new PrintWriter(
				new OutputStreamWriter(gbout, "utf-8"));

			Document doc = Tool.parseXML(gbin);
			long ts = -1L;
			// post request header, refresh to post
			res.setIntHeader("Team_status", 4);
			
			// refresh operation of data source registry
			if("refresh".equals(op)) {
				// A missing or non-numeric ts throws NumberFormatException. Example: client ts
				// 1000 and registry 1000 give an empty root with ts="1000"; any other value also
				// gets the registry XML inside root.
				long ts2 = Long.parseLong(Tool.getAttribute(
					doc.getDocumentElement(), "ts"));
				long lmtime = reg.lastModified();
				
				printXMLHeader(pw);
				pw.println("<root ts=\"" + lmtime + "\">");

				if(ts2 != lmtime) {
					reg.writeXML(pw);
				}

				pw.println("</root>");
				pw.flush();
			}
			// save operation of data source registry
			else if("save".equals(op)) {
				Element root = doc.getDocumentElement();
				// The registry is cleared before parsing, so data sources absent from the posted
				// document are deleted.
				reg.removeAllDataSources();
				reg.parseXML(root);
				reg.save();

				// The timestamp is read after save so the client receives the time of this save.
				ts = reg.lastModified();

				printXMLHeader(pw);
				pw.println("<root ts=\"" + ts + "\"/>");
				pw.flush();
			}
			else {
				res.setIntHeader("Team_status", 2);
				res.setHeader("Team_error",
					Catalog.getCatalog().getString("common.team.unsupportOperationError", op));
			}

			// Closing the writer finishes the GZIP stream; without it the client would receive
			// incomplete compressed data.
			pw.close();
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
			// error occurs, set exception status
			res.setIntHeader("Team_status", 2);
			res.setHeader("Team_error", Catalog.getCatalog().getString(
					"common.team.processOperationFailed", op));
		}
	}
}
