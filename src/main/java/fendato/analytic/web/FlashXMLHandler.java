/*
 * Answers XML-protocol requests from the Flash viewer, and "getCatalog" is the only operation it
 * supports. The operation name comes from the "__operation__" entry of the header map built by the
 * caller. The "list" element in the body is parsed into an ItemList, and AnalyticAssistant maps it
 * to a viewer catalog for the request's principal. The result is written inside an xmlMessage
 * envelope with a head carrying the success flag and optional properties, then a body. Operation
 * errors become an escaped text body marked unsuccessful instead of an exception.
 */
package fendato.analytic.web;

import fendato.analytic.AnalyticAssistant;
import fendato.sree.SreeLog;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.util.ItemList;
import fendato.util.ItemMap;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This handler processes catalog requests using the xml message protocol.
 */
class FlashXMLHandler extends XMLWebHandler implements AnalyticHandler {

	/**
	 * Handle a generic request. This routine handles all incoming requests
	 * for this handler.
	 */
	public void process(ServiceRequest req, ServiceResponse res, Map header,
						Element elem) throws Exception {
		String operation = (String) header.get("__operation__");

		// A missing operation is thrown before the writer is made, so the caller's error handling
		// writes the failure reply.
		if(operation == null) {
			throw new Exception("Invalid operation found: " + operation);
		}

		// The writer uses UTF-8 unless the html.encoding.utf8 property is set to something other
		// than "true".
		PrintWriter out = getWriter(res);
		AnalyticAssistant engine = getEngine();
		SreeLog.print("operation:" + operation, SreeLog.DEBUG);

		try {
			if(operation.equals("getCatalog")) {
				XMLSerializable[] results = new XMLSerializable[1];
				ItemList list = new ItemList();
				// The body must contain a "list" child, and an error from reading it is caught
				// below and reported to the client.
				list.parseXML(Tool.getChildNodeByTagName(elem, "list"));
				ItemMap catalogMap = engine.getViewerCatalogMap(list, req.getPrincipal());
				results[0] = catalogMap;
				writeResult(results, out);
			}
			else {
				// Thrown inside the try, so an unknown operation gets an unsuccessful reply
				// instead of reaching the caller.
				throw new Exception("Unsupported operation found: " + operation);
			}
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
			// Passing a String is what marks the header unsuccessful.
			writeResult(Tool.escape("Fail to " + operation + ":" + e.getMessage()), out);
		}

		// The writer buffers its output, so without this flush the reply may never reach the
		// response stream.
		out.flush();
	}

	private void writeResult(Object result, PrintWriter out) {
		writeResult(result, out, null);
	}

	private void writeResult(Object result, PrintWriter out, Map props) {
		// pause briefly before sending the response
		try {
			Thread.sleep(1);
		}
		catch(Exception ex) {
		}

		out.print("<xmlMessage>");
		// The flag is false only for a String result; an XMLSerializable array, or null, is
		// reported as successful.
		writeHeader(out, !(result instanceof String) || result == null,
						 props);
		writeBody(out, result);
		out.print("</xmlMessage>");
	}

	private void writeHeader(PrintWriter out, boolean sucessful,
									 Map props) {
		out.print("<head>");
		out.print("<__successful__>");
		out.print(sucessful);
		out.print("</__successful__>");

		// add properties
		if(props != null) {
			// Each property is written as a name and value pair using the string forms of its key
			// and value, each inside CDATA.
			for(Object key : props.keySet()) {
				Object value = props.get(key);

				out.print("<property>");
				out.print("<name><![CDATA[" + key + "]]></name>");
				out.print("<value><![CDATA[" + value + "]]></value>");
				out.print("</property>");
			}
		}

		out.print("</head>");
	}

	private void writeBody(PrintWriter out, Object result) {
		out.print("<body>");

		// A String body is printed as given, so callers escape it first; in an array, null entries
		// are skipped and each other entry writes its own XML.
		if(result != null) {
			if(result instanceof String) {
				out.print((String) result);
			}
			else {
				// Any result other than a String must be an XMLSerializable array, or this cast
				// fails.
				XMLSerializable[] out0 = (XMLSerializable[]) result;

				for(int i = 0; i < out0.length; i++) {
					if(out0[i] != null) {
						out0[i].writeXML(out);
					}
				}
			}
		}

		out.print("</body>");
	}

	/**
	 * Get the viewer catalog map for the catalog element.
	 */
	private ItemMap getCatalogMap(Element doc, ServiceRequest req,
										 AnalyticAssistant engine)
		throws Exception {
		try {
			// Reads the body's "catalog" element, names the resulting map "catalog", and returns
			// null after logging if any step fails.
			ItemList catalog = new ItemList("catalog");
			catalog.parseXML(Tool.getChildNodeByTagName(doc, "catalog"));
			ItemMap catalogMap =
				engine.getViewerCatalogMap(catalog, req.getPrincipal());
			catalogMap.setName("catalog");
			return catalogMap;
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
			return null;
		}
	}
}
