package fendato.sree.web;

import fendato.report.Paintable;
import fendato.report.StylePage;
import fendato.report.TableLens;
import fendato.report.XSessionManager;
import fendato.report.internal.FieldPainter;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.Util;
import fendato.sree.AnalyticRepository;
import fendato.sree.RepletContext;
import fendato.sree.RepletException;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SearchInfo;
import fendato.sree.internal.XMLContainer;
import fendato.sree.portal.PortalThemesManager;
import fendato.sree.security.SRSecurityException;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.asset.AssetEntry;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XVariable;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class RepletService extends WebService
{
	private AnalyticRepository engine;
	private Hashtable previousURLMap = new Hashtable<>();
	private Hashtable archiveIdMap = new Hashtable<>();

	protected PageGenerator getPageGenerator(Object rid, int idx,
											 Properties headers,
											 String ctxPath, int mode,
											 Principal pal,
											 String uri, boolean table,
											 boolean support, boolean overlay,
											 boolean popup, DHTMLPage page)
	{
		RepletContext ctx = null;

		try {
			ctx = engine.getRepletContext(rid);
		}
		catch(Exception e) {
			SreeLog.print(e, 4);
		}

		PageGenerator pgen;
		StylePage spage;
		boolean jscript = true, ns4 = true;

		String layout = null;

		if(table) {
			layout = "table";
		}
		else {
			String dlayout = SreeEnv.getProperty("html.layout", "auto").toLowerCase();
			layout = dlayout;

			if(mode != 1) { // not analysis mode
				if(ctx != null) {
					layout = ctx.getLayout();
				}

				if(layout == null || layout.equals("") || layout.equals("auto")) {
					layout = dlayout;
				}
			}
		}

		String name = getReportTitle(rid);

		try {
			spage = engine.getPage(rid, idx);

			if(spage == null) {
				return null;
			}

			boolean tableLayout = layout.equals("table");

			// shrink the page height to the bottom of the last paintable
			if(mode == 3) {
				int h = 0;

				for(int i = 0; i < spage.getPaintableCount(); i++) {
					Paintable paintable = spage.getPaintable(i);
					Rectangle rect = paintable.getBounds();
					h = Math.max(h, rect.y + rect.height);
				}

				Dimension dim = spage.getPageDimension();
				dim.height = h;
				spage.setPageDimension(dim);
			}

			String tempDir = SreeEnv.getProperty("html.directory", ".");
			SearchInfo info = getLastSearchInfo(rid);
			jscript = SUtil.isIE(headers.getProperty("User-Agent"));
			ns4 = SUtil.isNS4(headers.getProperty("User-Agent"));

			boolean fwidget = false;

			// non table layou will display everything ok in ns4 browser,
			// except form, we should use table layout for ns4 browser
			if(!tableLayout && spage != null && ns4) {
				for(int i = 0; i < spage.getPaintableCount(); i++) {
					Paintable paintable = spage.getPaintable(i);

					if(paintable instanceof PainterPaintable) {
						PainterPaintable ppaintable = (PainterPaintable) paintable;

						if(ppaintable.getPainter() instanceof FieldPainter) {
							fwidget = true;
							break;
						}
					}
				}
			}

			if(mode == 1) {
				pgen = new PageGeneratorE(
					rid, spage, idx, engine, uri, tempDir, headers, ctxPath,
					name, pal, mode, info);
			}
			else if(tableLayout || (fwidget && ns4)) {
				pgen = new PageGeneratorT(
					rid, spage, idx, engine, uri, tempDir, headers, ctxPath,
					name, pal, mode, info);
			}
			else if(jscript && layout.equals("auto") || layout.equals("css2")) {
				pgen = new PageGeneratorCSS(
					rid, spage, idx, engine, uri, tempDir, headers, ctxPath,
					name, pal, mode, info);
			}
			else if(ns4) {
				PageGeneratorT pgent = new PageGeneratorT(
					rid, spage, idx, engine, uri, tempDir, headers, ctxPath,
					name, pal, mode, info);
				pgent.setTableCSS(jscript);
				pgen = pgent;
			}
			else {
				pgen = new PageGeneratorP(
					rid, spage, idx, engine, uri, tempDir, headers, ctxPath,
					name, pal, mode, info);
			}

			if(pgen != null) {
				String attrURI = getResourceURI(uri);

				if(!attrURI.equals(uri)) {
					pgen.setURI(attrURI);
				}
			}

			pgen.setViewerActions(getViewerActions(rid));
			pgen.setArchived(archiveIdMap.get(rid) != null);
			pgen.setFrameSupported(support);
			pgen.setReportMode(ctx.getReportMode());
			pgen.setFloatToolbarSupported(overlay);
			pgen.setForcePDFPopup(popup);

			String previousURL = (String) previousURLMap.get(rid);
			pgen.setPreviousURL(previousURL);

			if(mode == 1) {
				page.writeScript("try {\n");
				page.writeScript("   showAnalyticToolbar();\n");
				page.writeScript("} catch(ex_flash) {\n");
				page.writeScript("}\n");
			}

			return pgen;
		}
		catch(Throwable exc) {
			SreeLog.print(exc, 4);
		}

		return null;
	}

	protected int processFlashMovie(RepletRequest rreq, ServiceRequest req,
									ServiceResponse res, String uri)
	{
		String attrURI = getResourceURI(req.getLinkURI());
		String name = req.getParameter("name");
		String wmode = req.getParameter("wmode") == null ? null : "transparent";
		String identifier = req.getParameter("identifier");
		String fwidth = req.getParameter("frameWidth");
		String fheight = req.getParameter("frameHeight");
		String params = "uri=" + attrURI + "&identifier=" + identifier;
		String title = req.getParameter("title");
		String drillfrom = req.getParameter("drillfrom");
		boolean dashboard = "true".equals(req.getParameter("isDashboard"));

		if(drillfrom != null && !"_DRILL_FROM_".equals(drillfrom)) {
			params = params + "&drillfrom=" + drillfrom;
		}

		try {
			PortalThemesManager manager = PortalThemesManager.getManager();
			String colorScheme = manager.getColorScheme();
			String fontFamily = manager.getFontFamily();
			boolean eaEnabled = false;
			boolean reportEnabled = Tool.isComponentAvailable("Report");
			Principal principal = req.getPrincipal();
			Catalog catalog = Catalog.getCatalog(principal);

			if(WebService.isWebExtEnabled(engine, principal, "DataWorksheet")) {
				eaEnabled = true;
			}
			else if(dashboard) {
				eaEnabled = AssetEntry.createAssetEntry(identifier).getScope() == 4;
			}

			params = params + "&isDashboard=" + dashboard;
			params = params + "&theme=" + colorScheme;
			params = params + "&fontFamily=" + fontFamily;
			params = params + "&EAEnabled=" + eaEnabled;
			params = params + "&ReportEnabled=" + reportEnabled;

			if(fwidth != null && fheight != null) {
				params = params + "&frameWidth=" + fwidth;
				params = params + "&frameHeight=" + fheight;
			}

			if(principal != null) {
				params = params + "&principal=" + Tool.encodeURL(principal.getName());
			}

			// pass the hyperlink parameters on to the movie
			for(Enumeration enu = req.getParameterNames(); enu.hasMoreElements(); ) {
				String pname = enu.nextElement() + "";

				if(pname.indexOf("__HYPERLINK_") >= 0) {
					params = params + "&" + pname + "=" +
						Tool.encodeParameter(req.getParameter(pname));
				}
			}

			PrintWriter writer = getWriter(res);
			res.setContentType("text/html");

			if(title == null) {
				title = catalog.getString("Style Intelligence");
			}

			writer.println("<html>");
			writer.println("<head>");
			writer.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" +
				SreeEnv.getProperty("html.character.encode", "UTF-8") + "\">");
			writer.println("</head>");
			writer.println("<body style=\"margin:0px;\">");

			if(principal != null) {
				writer.println("<script language=\"JavaScript\">");
				writer.println("var principal = '" +
					escapeScriptString(principal.getName()) + "';");
				writer.println("</script>");
			}

			writer.println("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&name=/fendato/sree/internal/markup/browserCheck.js'></script>\n");
			writer.println("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&name=/fendato/sree/internal/markup/encodeUtil.js'></script>\n");
			writer.println("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&name=/fendato/sree/internal/markup/util.js'></script>\n");
			writer.println("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&name=/fendato/sree/adm/markup/entries.js'></script>\n");
			writer.println("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&name=/fendato/analytic/web/toolbar.js'></script>\n");
			writer.println("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&name=/fendato/sree/web/commands.js'></script>\n");
			writer.println("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&name=/fendato/sree/web/flash.js'></script>\n");
			writer.println("<script language=\"JavaScript\">");
			writer.println("var isInternetExplorer = navigator.appName.indexOf(\"Microsoft\") != -1;");
			writer.println("var nwidth, nheight;");
			writer.println("");
			writer.println("function runCommand(cmd, args) {");
			writer.println("   _DoFSCommand(cmd, args);");
			writer.println("}");
			writer.println("");
			writer.println("function _DoFSCommand(command, args) {");
			writer.println("   if(command == \"refreshTree\") {");
			writer.println("      var broker = isii_EventBroker.getBroker(getRoot(self));");
			writer.println("      broker.publish(\"refreshTree\", {\"reloadvs\" : false});");
			writer.println("   }");
			writer.println("   else if(command == \"showHyperlink\") {");
			writer.println("      Element.setTimeout(window, 500, null,function() {eval(args);});");
			writer.println("   }");
			writer.println("   else if(command == \"export\") {");
			writer.println("        window.check=false;");
			writer.println("        if(document.all) {");
			writer.println("           window.open(args);");
			writer.println("        }");
			writer.println("        else {");
			writer.println("           window.location=args;");
			writer.println("        }");
			writer.println("   }");
			writer.println("   else if(command == \"changeDefaultTitle\") {");
			writer.println("      try{");
			writer.println("         var titleStr = args == 'true' ? \"" + catalog.getString("Report") +
				"\" : \"" + escapeScriptString(title) + "\";");
			writer.println("         if(getRoot(self).isPortalPage == true) {");
			writer.println("            getRoot(self).document.title = titleStr;");
			writer.println("         }");
			writer.println("      }");
			writer.println("      catch(e){}");
			writer.println("   }");
			writer.println("   else if(command == 'sheetHelp') {");
			writer.println("        var helpid = args != null ? '#' + args : '';");
			writer.println("        window.open('" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&localization=true&name=/srhelp/_HTMLDoc.htm' + helpid," +
				" 'helpWin2', 'width=800,height=600,toolbar=no,locationbar=no," +
				"menubar=no,scrollbars=yes,resizable=yes');");
			writer.println("   }");
			writer.println("}");
			writer.println("function popViewsheet(path, owner, uri, identifier) {");
			writer.println("   var entry = new ViewsheetEntry(path, owner);");
			writer.println("   entry.setIdentifier(identifier);");
			writer.println("   showExploreView('', uri, entry, '" + colorScheme + "', '" +
				fontFamily + "', '" + eaEnabled + "', '" + reportEnabled + "');");
			writer.println("}");
			writer.println("function editViewsheet(path, owner, uri, layout, id) {");
			writer.println("   var entry = new ViewsheetEntry(path, owner);");
			writer.println("   showExploratoryAnalyzer('', uri, entry, '" + colorScheme + "', '" +
				fontFamily + "', '" + eaEnabled + "', '" + reportEnabled + "', layout, id);");
			writer.println("}");
			writer.println("</script>");
			writer.println("<script language=\"JavaScript\">");
			writer.print("  showFlash(document, '" + attrURI + "'," + "'" +
				escapeScriptString(name) + "', '" + escapeScriptString(params) + "', '" +
				colorScheme + "'," + "'" + fontFamily + "', '" + eaEnabled + "'");

			if(wmode != null) {
				writer.print(",'" + wmode + "'");
			}
			else {
				writer.print(", null");
			}

			if(fwidth != null && fheight != null && isNumber(fwidth) && isNumber(fheight)) {
				writer.print("," + fwidth.trim() + "," + fheight.trim());
			}

			writer.println(")");
			writer.println("doUnload(\"\", false, \"" + escapeScriptString(name) + "\");");
			writer.println("</script>");
			writer.println("</body>");
			writer.println("</html>");
			writer.flush();

			if(!"true".equals(req.getParameter("isDashboard"))) {
				writer.close();
			}
		}
		catch(Exception e) {
			SreeLog.print(e, 4);
		}

		return 3;
	}

	/**
	 * Process drill events: runs the sub query and returns the drill
	 * parameters to the client.
	 */
	protected int processDrill(ServiceRequest req, ServiceResponse res,
							   String uri) throws IOException, RepletException,
		SRSecurityException {
		Hashtable subQueryParameters = createSubQueryParameters(req);

		for(Enumeration e = subQueryParameters.keys(); e.hasMoreElements(); ) {
			String paramName = (String) e.nextElement();
			req.setParameter(paramName, (String)subQueryParameters.get(paramName));
		}

		processDrillParameters(req, res, subQueryParameters);

		return 1;
	}

	private void processDrillParameters(ServiceRequest req, ServiceResponse res, Hashtable ht) {
		XMLContainer container = createContainer(req);
		if(container == null) {
			HTMLUtil.writeAJAXResult(Catalog.getCatalog(req.getPrincipal()).getString("viewer.autodrill.paramError"), res);
			return;
		}

		Enumeration keys = ht.keys();
		StringBuffer pstr = new StringBuffer();
		XMLContainer result=  new XMLContainer();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value = (String)ht.get(key);
			result.put(key, value);
			int idx = key.lastIndexOf("[");
			String ptag = idx >= 0 ? key.substring(0,idx) : key;
			pstr.append("&" + ptag + "=" + value);
		}

		String dname = (String) container.get("name");

		String target = req.getParameter("target");
		if(target == null) {
			target = "";
		}
		String pval = pstr.toString();
		if(pval.startsWith("&")) {
			pval = pval.substring(1);
		}

		result.put("drillURL", dname);
		result.put("target", target);
		result.put("pstr", pval);
		result.put("linkType", req.getParameter("linkType"));
		result.put("viewsheet", req.getParameter("viewsheet"));

		if(req.getParameter("req") != null) {
			result.put("reqname", req.getParameter("req"));
		}

		if(req.getParameter("disableParameterSheet") != null) {
			result.put("disableParameterSheet", req.getParameter("disableParameterSheet"));
		}

		String uri = req.getLinkURI();
		getResourceURI(uri);

		String previousID = req.getParameter("previousID");
		String previousMode = req.getParameter("previousMode");
		String previousPn = req.getParameter("previousPn");

		uri = previousID == null ? uri : uri + "?previousID=" + previousID + "&previousMode=" +
			previousMode + "&previousPn=" + previousPn;

		result.put("servlet", uri);
		HTMLUtil.writeAJAXResult(result, res);
	}

	private void showWebPage(ServiceRequest req, ServiceResponse res, Hashtable ht) {
		String uri = req.getLinkURI();
		DHTMLPage page = new DHTMLPage(uri, req);
		showWebPage(req, res, page, ht);
	}

	private void showWebPage(ServiceRequest req, ServiceResponse res, DHTMLPage page, Hashtable ht) {
		Enumeration keys = ht.keys();
		StringBuffer pstr = new StringBuffer();

		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value = (String)ht.get(key);
			req.setParameter(key, value);
			pstr.append("&" + key + "=" + value);
		}

		String uri = req.getLinkURI();
		String attrURI = getResourceURI(uri);

		String path = req.getParameter("url");
		String target = req.getParameter("target");
		target = target == null ? "" : target;
		String params = pstr.toString();

		page.writeImports("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=resource&name=%2Finetsoft%2Fsree%2Finternal" +
				"%2Fmarkup%2FencodeUtil%2Ejs'></script>");
		page.writeImports("<script language=\"JavaScript\" src=\"" + attrURI + SUtil.getConcat(attrURI) +
			"op=Resource&name=%2Finetsoft%2Fsree%2Fweb%2Fcommands%2Ejs\"></script>");
		page.writeBody("<script>");
		page.writeBody("showWebDrillURL('" + escapeScriptString(path) + "', '" +
			escapeScriptString(params) + "', '" + escapeScriptString(target) + "');");
		page.writeBody("</script>");

		res.setDHTMLPage(page);
	}

	private Hashtable createSubQueryParameters(ServiceRequest req) throws RemoteException {
		Principal principal = req.getPrincipal();
		String queryName = req.getParameter("query");
		XQuery query = XFactory.getRepository().getQuery(queryName);
		Hashtable parameters = new Hashtable();

		TableLens tl;
		if (query != null) {
			XSessionManager smanager = XSessionManager.getSessionManager();
			VariableTable vars = new VariableTable();

			// only the first variable of the query is supported
			Enumeration vnames = query.getVariableNames();
			String vname = null;

			if(vnames.hasMoreElements()) {
				vname = (String) vnames.nextElement();
			}

			if(vname != null) {
				String param = Tool.byteDecode(req.getParameter("sub_query_param"));
				Object value = param == null ? null : Tool.decodeParameter(param);

				// convert the string value to the type of the variable
				XVariable var;
				if(value instanceof String && (var = query.getVariable(vname)) instanceof UserVariable) {
					value = Tool.getData(((UserVariable) var).getTypeNode().getType(), value);
				}

				vars.put(vname, value);
			}

			for (Enumeration enu = req.getAttributeNames();
				enu.hasMoreElements(); ) {
				String attr = (String)enu.nextElement();
				if (attr.startsWith("_Db_")) {
					vars.put(attr, req.getAttribute(attr));
				}
			}

			try {
				tl = smanager.getXNodeTableLens(query, vars, principal);
				int hcount = tl.getHeaderRowCount();
				tl.moreRows(hcount);

				for (Enumeration enu = req.getParameterNames();
					enu.hasMoreElements(); ) {
					String pname = (String)enu.nextElement();
					String cname;

					if(pname.startsWith("Param_")) {
						cname = pname.substring("Param_".length());

						int col = Util.findColumn(tl, req.getParameter(pname));
						if(col >= 0) {
							try {
								Object value = tl.getObject(hcount, col);
								value = Tool.encodeParameter(value);
								parameters.put(cname, value);
							}
							catch(Exception e) {
							}
						}
					}
				}
			}
			catch(Exception ex) {
				SreeLog.print(ex, 4);
			}
		}

		return parameters;
	}

	/**
	 * Checks whether a value is a plain decimal number.
	 */
	private static boolean isNumber(String value) {
		String str = value.trim();

		if(str.isEmpty() || !Character.isDigit(str.charAt(str.length() - 1)) &&
			str.charAt(str.length() - 1) != '.')
		{
			return false;
		}

		try {
			Double.parseDouble(str);
			return true;
		}
		catch(NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * Escapes a value for use inside a JavaScript string literal.
	 */
	private static String escapeScriptString(String value) {
		if(value == null) {
			return null;
		}

		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
			.replace("<", "\\x3c").replace("\n", "\\n").replace("\r", "\\r");
	}
}
