package fendato.analytic.web;

import fendato.analytic.web.adhoc.AdHocQueryHandler;
import fendato.analytic.web.adhoc.AdHocWebHandler;
import fendato.analytic.web.alert.AlertHandler;
import fendato.analytic.web.composition.AssetHandler;
import fendato.analytic.web.composition.AssetWebHandler;
import fendato.analytic.web.olap.OlapHandler;
import fendato.sree.AnalyticRepository;
import fendato.sree.RepletException;
import fendato.sree.RepletRegistry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.WebHandler;
import fendato.sree.security.SRPrincipal;
import fendato.sree.web.DHTMLService;
import fendato.sree.web.RepletService;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceRequestWrapper;
import fendato.sree.web.ServiceResponse;
import fendato.sree.web.WebService;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.MessageException;
import fendato.util.ReportKey;
import fendato.util.Tool;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AnalyticService encapsulates the analytic specific service.
 */
public class AnalyticService extends WebService {
	/**
	 * Private constructor, this class should have only one instance per key.
	 */
	private AnalyticService(AnalyticRepository engine) {
		this.engine = engine;
		noMyreports = SreeEnv.getProperty("replet.myreports.disabled", "false")
			.equalsIgnoreCase("true");

		handlerMap.put("movie", new FlashWebHandler());
	}

	/**
	 * Get an AnalyticService instance.
	 * @return  AnalyticService instance
	 */
	public static AnalyticService getAnalyticService(AnalyticRepository engine) {
		ReportKey key = KeyRing.getKey();
		AnalyticService service = null;

		if((service = (AnalyticService) serviceMap.get(key)) == null) {
			synchronized(serviceMap) {
				if((service = (AnalyticService) serviceMap.get(key)) == null) {
					service = new AnalyticService(engine);
					serviceMap.put(key, service);
				}
			}
		}

		return service;
	}

	/**
	 * Process an incoming service request.
	 * This method reads the xml message from input stream and writes result to
	 * output stream.
	 * @param req input server request
	 * @param res output server response
	 */
	public int processRequest(ServiceRequest req, ServiceResponse res)
		throws RepletException
	{
		String op = req.getParameter("op");
		boolean isCompress = "true".equals(req.getParameter("compressed"));
		int status = 3;

		// perform operation directly here
		if(directSupportsOperation(op)) {
			return processRequest0(req, res);
		}

		Object handler = handlerMap.get(op.toLowerCase());

		// xml handler?
		if(handler instanceof XMLWebHandler) {
			XMLWebHandler whandler = (XMLWebHandler) handler;

			if("true".equals(req.getParameter("resource"))) {
				try {
					whandler.process(req, res);
				}
				catch(Exception e) {
					SreeLog.print(e, SreeLog.ERROR);
				}

				return 3;
			}

			try {
				InputStream inp = req.getInputStream();
				Document doc = null;

				// is the request compressed?
				if(isCompress) {
					Inflater inflater = new Inflater();
					DataInputStream reader = new DataInputStream(new InflaterInputStream(inp, inflater));

					try {
						// size of string
						int len = reader.readInt();
						StringBuffer buffer = new StringBuffer(len);
						// number of individual strings
						int len0 = reader.readInt();

						for(int i = 0; i < len0; i++) {
							buffer.append(reader.readUTF());
						}

						StringReader reader0 = new StringReader(buffer.toString());
						doc = Tool.parseXML(reader0);
					}
					finally {
						inflater.end();
					}
				}
				else {
					doc = Tool.parseXML(inp, "UTF8");
				}

				// Catch any problems occurred here so that the repository can communicate
				// with the requester. The implication is that each sub process() call
				// must obey the communication convention.
				Element head = (Element) Tool.getChildNodesByTagName(doc.getDocumentElement(),
					"head").item(0);
				NodeList bodyList = Tool.getChildNodesByTagName(doc.getDocumentElement(), "body");
				Element body = bodyList.getLength() > 0 ?
					(Element) bodyList.item(0) : null;
				NodeList plist = Tool.getChildNodesByTagName(doc.getDocumentElement(), "principal");

				// the principal of the message names the user only without a security
				// provider, where any name logs in; with one, the request runs as the
				// user logged in to its session
				if(plist.getLength() > 0 && !SUtil.isSecurityOn()) {
					SRPrincipal principal = new SRPrincipal();
					principal.parseXML((Element) plist.item(0));
					req = wrapRequest(req, principal);

				}

				Map map = parseHeader(head);

				try {
					RepletService svc = RepletService.getRepletService();
					String id = (String) map.get("reportID");

					if(!svc.isExpired(id)) {
						svc.touch(req, id);
					}
				}
				catch(Throwable t) {
					SreeLog.print(t, SreeLog.TRACE);
				}

				whandler.process(req, res, map, body);
			}
			catch(Exception ex) {
				// catch any exceptions not caught by any handler. return the
				// error message back to client.
				if(ex instanceof MessageException) {
					MessageException mex = (MessageException) ex;

					if(mex.isDumpStack()) {
						SreeLog.print(mex, mex.getLogLevel());
					}
					else {
						SreeLog.print(mex.getMessage(), mex.getLogLevel());
					}
				}
				else {
					SreeLog.print(ex, SreeLog.ERROR);
				}

				try {
					PrintWriter writer = new PrintWriter(new OutputStreamWriter(res.getOutputStream(), "UTF8"));
					writer.print("<xmlMessage>");
					writer.print("<head>");
					writer.print("<__successful__>");
					writer.print("false");
					writer.print("</__successful__>");
					writer.print("</head>");
					writer.print("<body>");
					writer.print(Tool.escape(Catalog.getCatalog().getString("Error")
						+ ":" + ex.getMessage()));
					writer.print("</body>");
					writer.print("</xmlMessage>");
					writer.flush();
				}
				catch(Exception e) {
				}
			}

			status = 3;
		}
		else if(handler != null) {
			// web handler
			WebHandler whandler = (WebHandler) handler;

			try {
				whandler.process(req, res, getWriter(res), engine, req.getLinkURI());
			}
			catch(IOException io) {
				if(io.getMessage() != null && io.getMessage().indexOf(
					"Response has been closed") >= 0)
				{
					SreeLog.print(io.getMessage(), SreeLog.TRACE);
				}
				else {
					throw new RepletException(io);
				}
			}
			catch(Exception ex) {
				throw new RepletException(ex);
			}

			status = 3;
		}

		return status;
	}

	/**
	 * Process an pereform operation directly in processRequest.
	 */
	public int processRequest0(ServiceRequest req, ServiceResponse res)
		throws RepletException
	{
		String op = req.getParameter("op");

		if(op.equalsIgnoreCase("change")) {
			try {
				return processChangeElement(req, res);
			}
			catch(IOException ex) {
				throw new RepletException(ex);
			}
		}

		return 3;
	}

	/**
	 * This function takes care of the "change" action submitted by client to
	 * server, changes the element in the engine and refreshes the report.
	 */
	private int processChangeElement(ServiceRequest req, ServiceResponse res)
		throws IOException, RepletException
	{
		RepletService svc = RepletService.getRepletService();
		req.getLinkURI();
		String elementID = svc.getRepletID(req, "ID");
		String newElementID = Tool.byteDecode(
			req.getParameter("elementID"));
		String action = Tool.byteDecode(req.getParameter("action"));
		int etype = Integer.parseInt(
			Tool.byteDecode(req.getParameter("elementType")));

		engine.changeElement(action, etype, newElementID, elementID);
		// change "op" and "adhoc" only, everything else is taken care by
		// DHTMLService
		ServiceRequestWrapper wrappedReq = new ServiceRequestWrapper(req) {
			public String getParameter(String name) {
				if(name.equals("op")) {
					return "Refresh";
				}
				else if(name.equals("adhoc")) {
					return "true";
				}
				else {
					return super.getParameter(name);
				}
			}
		};

		DHTMLService srv = DHTMLService.getDHTMLService();
		return srv.processRequest(wrappedReq, res);
	}

	/**
	 * Get the writable report list of this user.
	 */
	private String getRepletsWritableList(Principal princ) {
		String writables = "";

		try {
			RepletRegistry registry = RepletRegistry.getRegistry();
			String[] allReplets = registry.getAllReplets(false);
			StringBuffer wlist = new StringBuffer();

			for(int i = 0; i < allReplets.length; i++) {
				String delimiter = wlist.length() == 0 ? "" : "|";
				String reportName = allReplets[i];

				if(engine.checkPermission(princ, reportName, 'w')) {
					wlist.append(delimiter + "y");
				}
				else {
					wlist.append(delimiter + "n");
				}
			}

			registry = RepletRegistry.getRegistry(princ.getName());
			String[] myreports = registry.getReplets("My Reports");

			for(int i = 0; i < myreports.length; i++) {
				String delimiter = (wlist.length() == 0) ? "" : "|";

				String writable = engine.checkPermission(princ, myreports[i], 'w')
					? "y" : "n";
				wlist.append(delimiter + writable);
			}

			writables = wlist.toString();
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
		}

		return writables;
	}

	/**
	 * Build data model from the message header.
	 */
	private Map parseHeader(Element element) throws Exception {
		NodeList list = Tool.getChildNodesByTagName(element, "property");
		Map map = new HashMap();
		// for the list of usual name/value properities
		for(int i = 0; i < list.getLength(); i++) {
			Element elem = (Element) list.item(i);
			NodeList mlist0 = Tool.getChildNodesByTagName(elem, "name");
			NodeList mlist1 = Tool.getChildNodesByTagName(elem, "value");
			if(mlist0.getLength() != 0 && mlist1.getLength() != 0) {
				String key = Tool.getValue(mlist0.item(0));
				String value = Tool.getValue(mlist1.item(0));

				if(key.equals("reportID") || key.equals("elementID")) {
					// These two are encoded in webformat. Restore to original format.
					value = Tool.byteDecode(value);
				}

				map.put(key, value);
			}
			else {
				throw new IOException("Missing name/value tag in message header");
			}
		}

		return map;
	}

	/**
	 * Wrap the servicerequest for current principal
	 */
	private ServiceRequest wrapRequest(ServiceRequest request,
		final Principal principal) {
		return new ServiceRequestWrapper(request) {
			public java.security.Principal getPrincipal() {
				return principal;
			}
		};
	}

	/**
	 * Add a handler by name string. This routine creates the corrrect
	 * handler by the given name and adds it into handler list.
	 */
	public void addHandler(String name) {
		if("Adhoc".equals(name)) {
			handlerMap.put("adhoc", new AdHocQueryHandler());
			handlerMap.put("adhocweb", new AdHocWebHandler());
			handlerMap.put("flash", new FlashXMLHandler());
		}
		else if("Alert".equals(name)) {
			handlerMap.put("alert", new AlertHandler());
		}
		else if("Olap".equals(name)) {
			handlerMap.put("olap", new OlapHandler());

			if(!handlerMap.containsKey("adhoc")) {
				handlerMap.put("adhoc", new AdHocQueryHandler());
			}

			if(!handlerMap.containsKey("flash")) {
				handlerMap.put("flash", new FlashXMLHandler());
			}
		}
		else if("Asset".equals(name)) {
			handlerMap.put("asset", new AssetHandler());
			handlerMap.put("viewsheetweb", new AssetWebHandler());
			handlerMap.put("flash", new FlashXMLHandler());
			handlerMap.put("adhoc", new AdHocQueryHandler());
		}
		else if("Viewsheet".equals(name)) {
			handlerMap.put("viewsheet", new AssetHandler());
			handlerMap.put("viewsheetweb", new AssetWebHandler());
			handlerMap.put("flash", new FlashXMLHandler());
		}
	}

	/**
	 * Clear session state.
	 */
	public void clearSessionState(Principal principal) throws Exception {
		AssetHandler handler = (AssetHandler)
			handlerMap.get("viewsheet");

		if(handler != null) {
			handler.clearSessionState(principal);
		}
	}

	/**
	 * Check if an operation is supported.
	 */
	public boolean supportsOperation(String op) {
		boolean sp = directSupportsOperation(op);

		return sp ? sp : handlerMap.get(op.toLowerCase()) != null;
	}

	/**
	 * Check if an operation is supported.
	 */
	private boolean directSupportsOperation(String op) {
		// direct op codes are small, use simple binary search
		return Arrays.binarySearch(opCodes, op.toLowerCase()) >= 0;
	}

	/**
	 * Direct operation codes.
	 */
	private static final String opCodes[] = new String[] {
		"change" // change an element
	};

	private static final Hashtable serviceMap = new Hashtable();
	private Hashtable handlerMap = new Hashtable(); // handlers for all services
	private AnalyticRepository engine;
	private boolean noMyreports;
}
