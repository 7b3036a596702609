package fendato.sree.web;
import fendato.report.internal.Common;
import fendato.sree.AnalyticRepository;
import fendato.sree.RepletEngine;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.portal.PortalThemesManager;
import fendato.sree.web.portlet.PortletCache;
import fendato.util.IndexedStorage;
import fendato.util.ThreadPool;
import fendato.util.Tool;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;

public class RepletService extends WebService {
	/**
	 * Process iframe report
	 */
	protected int processIFrame(RepletRequest isreq, 
		ServiceRequest sreq, ServiceResponse sres, String op) {
		Hashtable ctable = new Hashtable();
		String linkuri = sreq.getLinkURI();
		String resourceURI = getResourceURI(linkuri);

		ctable.put("servlet", linkuri + SUtil.getConcat(linkuri));
		ctable.put("resourceURI", resourceURI + SUtil.getConcat(resourceURI));

		String op2 = sreq.getParameter("op");
		String action = sreq.getParameter("action");
		String ID = sreq.getParameter("ID");
		String elemId = sreq.getParameter("elemId");

		if(action == null) {
			action = "";
		}

		if(sreq.isFloatToolbarSupported()) {
			ctable.put("FLOAT_TOOLBAR", "true");
		}
		else {
			ctable.put("NO_FLOAT_TOOLBAR", "true");
		}

		PortalThemesManager manager = PortalThemesManager.getManager();
		String theme = manager.getColorScheme();
		String fontFamily = manager.getFontFamily();

		ctable.put("theme", theme);
		ctable.put("fontFamily", fontFamily);

		if("frameeditor".equalsIgnoreCase(op2)) {
			String URL;
			ctable.put("ID", ID);
			sreq.setAttribute("source", "");

			try {	
				if("getflash".equalsIgnoreCase(action)) {
					ctable.put("elemId", elemId);
					ctable.put("operation", sreq.getParameter("operation"));
					ctable.put("type", sreq.getParameter("type"));
					// pass the encoded principal name to the flash page
					Principal principal = sreq.getPrincipal();
					if(principal != null) {
						ctable.put("PRINCIPAL", "true");
						ctable.put("principal", Tool.byteEncode(principal.getName()));
					}

					showPage("/fendato/sree/web/iframeflash.html", 
						sres, ctable);
				}
				else {	
					ctable.put("hideTree", "");
					String pn = sreq.getParameter("pn");
					URL = linkuri + SUtil.getConcat(linkuri) + "op=Refresh&" + 
						"refresh=false&ID=" + ID + "&pn=" + pn + "&mode=1&" + 
						"adhoc=true&rmode=1";
					ctable.put("reportiframe", URL);

					showPage("/fendato/sree/web/iframe.html", sres, ctable);
				}
			}
			catch(Exception e) {
				SreeLog.print(e, 4);
			}
		}
		else if("framereplet".equalsIgnoreCase(op2) ||
				"framereport".equalsIgnoreCase(op2)) {
			if(action.startsWith("Page")) {
				String mode = sreq.getParameter("mode");
				String ID2 = sreq.getParameter("ID");
				String pn2 = sreq.getParameter("pn");
				String URL = linkuri + SUtil.getConcat(linkuri) + "op=" + action + "&mode=" + mode + 
					"&ID=" + ID2 + "&pn=" + pn2;
				ctable.put("reportiframe", URL);
				if ("2".equals(sreq.getParameter("mode"))) {
					ctable.put("IGNORE_CANCEL", "true");
				}

				try {
					showPage("/fendato/sree/web/iframe.html", sres, ctable);
				}
				catch(Exception e) {
					SreeLog.print(e, 4);
				}
			}
			else if("explorer_searchgoto".equalsIgnoreCase(action)) {
				String mode = sreq.getParameter("mode");
				String ID2 = sreq.getParameter("ID");
				String loc = sreq.getParameter("loc");
				String URL = linkuri + SUtil.getConcat(linkuri) + "op=explorer_searchgoto&" + 
					"mode=" + mode + "&ID=" + ID2 + "&loc=" + loc;
				ctable.put("reportiframe", URL);

				try {
					showPage("/fendato/sree/web/iframe.html", sres, ctable);
				}
				catch(Exception e) {
					SreeLog.print(e, 4);
				}
			}
			else {
				try {
					boolean isreport = "framereport".equalsIgnoreCase(op2);
					String URL = linkuri + SUtil.getConcat(linkuri) + "op=" + 
						(isreport ? "Report" : "Replet") + "&name=" + Tool.encodeURL(sreq.getParameter("name")) + 
						"&outtype=REPORT&create=" + sreq.getParameter("create");

					if(isreport) {
						URL += "&versioned=" + sreq.getParameter("versioned");
					}

					Enumeration keys = isreq.getParameterNames();
					int cnt = 0;

					while(keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						cnt++;

						if(key.startsWith("_Db_User")) {
							continue;
						}
						if(key.startsWith("_Db_Password")) {
							continue;
						}
						if(SUtil.isInternalParameter(key)) {
							continue;
						}
						if(key.equals("sree_jsp_id")) {
							continue;
						}
						if(isreq.isInternalParameter(key)) {
							continue;
						}

						Object value = isreq.getParameter(key);					
						URL += "&" + Tool.encodeURL(key) + "=" + Tool.encodeURL(Tool.encodeParameter(value));
					}

					ctable.put("reportiframe", URL);

					showPage("/fendato/sree/web/iframe.html", sres, ctable);
				}
				catch(Exception e) {
					SreeLog.print(e, 4);
				}
			}
		}

		return 3;
	}

	/**
	 * Process iframe report
	 */
	protected int processIFrameReport(ServiceRequest sreq, 
		ServiceResponse sres, String op) {
		Hashtable ctable = new Hashtable();
		String linkuri = sreq.getLinkURI();
		String resourceURI = getResourceURI(linkuri);
		ctable.put("servlet", linkuri + SUtil.getConcat(linkuri));
		ctable.put("resourceURI", resourceURI + SUtil.getConcat(resourceURI));

		PortalThemesManager manager = PortalThemesManager.getManager();
		String theme = manager.getColorScheme();
		String fontFamily = manager.getFontFamily();

		ctable.put("theme", theme);
		ctable.put("fontFamily", fontFamily);

		String URL = linkuri;
		Enumeration keys = sreq.getParameterNames();
		String lastkey = null;

		while(keys.hasMoreElements()) {
			lastkey = (String) keys.nextElement();

			String value = lastkey.equalsIgnoreCase("op") ? op : sreq.getParameter(lastkey);				
			URL = (URL.indexOf("?") < 0) ? URL + "?" + lastkey + "=" + value : 
				URL + "&" + lastkey + "=" + value;
		}

		if ("2".equals(sreq.getParameter("mode"))) {
			ctable.put("IGNORE_CANCEL", "true");
		}

		ctable.put("reportiframe", URL);

		try {
			showPage("/fendato/sree/web/iframe.html", sres, ctable);
		}
		catch(Exception e) {
			SreeLog.print(e, 4);
		}

		return 3;
	}

	/**
	 * Process images
	 */
	protected int processImage(RepletRequest isreq, 
		ServiceRequest sreq, ServiceResponse sres, String op) 
		throws IOException, RepletException {
		String type = sreq.getParameter("ImageType");
		String rootDir = SreeEnv.getProperty("html.directory", ".");

		if(type != null && type.equalsIgnoreCase("jpeg")) {
			sres.setContentType("image/jpeg");
		}
		else {
			sres.setContentType("image/png");
		}

		try {
			String name = sreq.getParameter("name");
			
			if(name.startsWith(rootDir) && name.indexOf("..") < 0) {
				File ifile = new File(name);
				OutputStream out = sres.getOutputStream();
				Object img = null;
				ImageCache imgCache = imageCache;

				PortletCache cache = (PortletCache)sreq.getAttribute(
					"fendato.sree.web.portlet.PORTLET_CACHE");

				if(cache != null && cache.getImageCache().contains(name)) {
					imgCache = cache.getImageCache();
				}

				synchronized(imageCache) {
				    img = imgCache.get(name);

					if(img instanceof byte[]) {
						Tool.copyTo(new ByteArrayInputStream((byte[])img), out);
					}
					else if(img instanceof Image) {
						Common.writeImage((Image)img, out, type);
					}
					else if(ifile.exists()) {
						Tool.copyTo(new FileInputStream(ifile), out);
					}
					else {
						throw new FileNotFoundException("File not found: " + name);
					}

					out.flush();
				}
			}
			else {
				SreeLog.print("Illegal directory: " + name, 4);
			}
		}
		catch(SocketException e) {
			// the connection to the client is gone, nothing to report
		}
		catch(Throwable t) {
			if(t.getMessage() != null && 
				t.getMessage().indexOf("ClientAbortException") < 0 && 
				t.getClass().getName().indexOf("ClientAbortException") < 0) {
				SreeLog.print("Image not found: " + sreq.getParameter("name"), 4);
				SreeLog.print(t, 4);
			}
		}

		return 3;
	}

	/**
	 * Cache an image using the configured image type.
	 */
	public String cacheImage(Image img) {
		return cacheImage(img, SreeEnv.getProperty("image.type", "png"));
	}

	/**
	 * Cache an image and return its key.
	 */
	public String cacheImage(Image img, String type) {
		return imageCache.add(img);
	}

	/** 
	  * Returns true if the specified replet is already archived. 
	  */
	public boolean isArchived(Object rdef) {
		return archiveIdMap.get(rdef) != null;
	}

	/** 
	  * Get the report engine. 
	  */
	protected AnalyticRepository getEngine() {
		return engine;
	}

	/**
	 * Get the last time the viewer did access the replet.
	 */
	protected Date getRepletAccessTime(Object rdef) {
		return (Date) idMap.get(rdef);
	}

	protected String getImageURI() {
		return "";
	}

	/**
	 * Action listener for collecting replet parameters.
	 */
	class TaskParamActionListener extends AbstractAction {
		private ServiceRequest req;
		private ServiceResponse res;
		private RepletRequest isreq;
		private RepletEngine engine;

		/**
		 * Constructor
		 */
		public TaskParamActionListener(ServiceRequest req,
			ServiceResponse res, RepletRequest isreq,
			RepletEngine engine) {
			this.req = req;
			this.res = res;
			this.isreq = isreq;
			this.engine = engine;
			putValue("repletRequest", this.isreq);
		}

		/**
		 * Action will be performed when action listener is invoked.
		 */
		public void actionPerformed(ActionEvent e) {
			String id = (String) e.getSource();

			try {
				String path = "/fendato/sree/adm/markup/replet_parameters_collection.html";
				PrintWriter out = getWriter(res);
				res.setContentType("text/html");
			
				Hashtable tbl = new Hashtable();
				tbl.put("SERVLET", req.getLinkURI());

				String params = getRepletRequestParams(id);
				tbl.put("RepletRequestParams", params);
			
				HTMLUtil.copyTemplate(path, out, tbl);
				out.flush();
				out.close();
				destroy0(id);
			}
			catch(Exception ex) {
				HTMLUtil.writeAJAXResult(ex, res);
			}
		}
		
		private RepletRequest getRepletRequest(String id) {
			Enumeration enu = isreq.getParameterNames();
			RepletRequest newReq = new RepletRequest("RepletRequest");
				
			// copy the original, non-internal parameters to the new request
			while(enu.hasMoreElements()) {
				String name = (String) enu.nextElement();

				if(isreq.getParameter(name) != null) {
					if(SUtil.isInternalParameter(name)) {
						continue;
					}
					if(name.equals("sree_jsp_id")) {
						continue;
					}
					if(name.startsWith("_Db_User")) {
						continue;
					}
					if(name.startsWith("_Db_Password")) {
						continue;
					}
					if(name.endsWith("_dttype")) {
						continue;
					}
					if(name.endsWith("_display")) {
						continue;
					}
					if(name.endsWith("_hformat")) {
						continue;
					}
					if(name.endsWith("_tformat")) {
						continue;
					}
					if(name.equals("archiveReportId")) {
						continue;
					}
					if(name.equals("Replet.RunType")) {
						continue;
					}
					if(name.equals("Dashboard.Replet")) {
						continue;
					}
					if(name.equals("refresh-report")) {
						continue;
					}
					if(name.equals("frameWidth")) {
						continue;
					}
					if(name.equals("frameHeight")) {
						continue;
					}

					newReq.setParameter(name, isreq.getParameter(name));
				}
			}

			// add the replet's create parameters that the request does not hold
			RepletParameters params = engine.getRepletParameters(id, "create");
			int cnt = params == null ? -1 : params.getParameterCount();
		
			for(int i = 0; i < cnt; i++) { 
				RepletParameters.Parameter p = params.getParameter(i);
				String name = p.getName();	

				if(!newReq.contains(name)) {
					newReq.setParameter(name, p);
				}
			}
			
			return newReq;
		}

		/**
		 * Build the script that pushes the request parameters, sorted by name.
		 */
		private String getRepletRequestParams(String id) {
			RepletRequest newReq = getRepletRequest(id);
			Enumeration enu = newReq.getParameterNames(); 
			StringBuffer sb = new StringBuffer();
			List keys = new ArrayList();

			while(enu.hasMoreElements()) {
				keys.add(enu.nextElement());
			}

			Collections.sort(keys);

			for(int i = 0; i < keys.size(); i++) {
				String name = (String) keys.get(i);
				Object value = newReq.getParameter(name);
				String type = newReq.getParameterValueDataType(value);
				String valueStr = newReq.getParameterValueString(value);

				if(value instanceof RepletParameters.Parameter) {
					RepletParameters.Parameter param = (RepletParameters.Parameter) value;
					type = param.getTypeNode() != null ? param.getTypeNode().getType() : "string";
					valueStr = "__NULL__";
				}

				String param = "var param = new Array('" + escapeScript(name) + "', '" +
					escapeScript(type) + "', '" + escapeScript(valueStr) + "');";

				if(type.startsWith("new Array")) {
					param = "var param = new Array('" + escapeScript(name) + "', " + type + ", " + valueStr + ");";
				}

				sb.append(param);	
				sb.append("params.push(param);");
			}

			return sb.toString();
		}

		/**
		 * Encode a string for use inside a quoted script string literal.
		 */
		private String escapeScript(String str) {
			if(str == null) {
				return "null";
			}

			StringBuilder sb = new StringBuilder();

			for(int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);

				if(c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' ||
				   c == '>' || c == '&' || c == '/' || c == '\u2028' || c == '\u2029')
				{
					sb.append(String.format("\\u%04x", (int) c));
				}
				else {
					sb.append(c);
				}
			}

			return sb.toString();
		}
	}

	private static Hashtable serviceMap = new Hashtable();
	protected HashSet requestKeywords = null; // request keywords

	private AnalyticRepository engine;
	private HashSet pendingSet = new HashSet();
	private Hashtable idMap = new Hashtable();
	private Hashtable previousURLMap = new Hashtable();
	private Hashtable heartbeatMap = new Hashtable();
	private Hashtable archiveIdMap = new Hashtable();
	private Hashtable lastSearchMap = new Hashtable();
	private Hashtable lastCondMap = new Hashtable();
	private Hashtable lastInfoMap = new Hashtable();
	private Hashtable uriMap = new Hashtable();
	private HashSet exportSet = new HashSet();
	private Hashtable closeParams = new Hashtable();
	private ImageCache imageCache = new ImageCache();
	private int retryCnt = 0;
	private int imgIdx = 1;
	private long lastCheckTimeout; // last time checked rep timeout
	private Object pdfResourceLock = new String("pdfResourceLock");	
	private IndexedStorage istore = null;
	private static ThreadPool threadPool = new ThreadPool(10, "RepletService");

	private static final String[] opCodes = {
		"ImageFile",
		"checkDateFormat",
		"checkExportStatus",
		"clearfind",
		"deploy",
		"destroy",
		"destroyPendingReplet",
		"drill",
		"export",
		"find",
		"findnext",
		"flashMovie",
		"frameeditor",
		"framereplet",
		"framereport",
		"generate",
		"heartbeat",
		"imagefile",
		"mail",
		"menuevent",
		"page",
		"pdf",
		"pdf2",
		"pdfresource",
		"prefind",
		"previewprint",
		"print",
		"refresh",
		"replet",
		"repletpdf",
		"report",
		"request",
		"saveinarchive",
		"selectionevent",
		"toc"};

	private static final int[] compareOps = {	
		1031,
		1032,
		11,
		9,
		10,
		514,
		516,
		257,
		259,
		261,
		262
	};
}
