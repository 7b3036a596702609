package fendato.sree.web;
import fendato.report.io.HTMLGenerator;
import fendato.report.pdf.PDF3Generator;
import fendato.report.pdf.PDF3Printer;
import fendato.sree.RepletCommand;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.event.RequestEvent;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.RepletPages;
import fendato.sree.internal.SUtil;
import fendato.util.Catalog;
import fendato.util.Tool;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.security.Principal;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DHTMLBean {
	boolean fail = false;
	Properties props;
	Object key;

	protected RepletRepository engine;
	protected String servletName;
	protected String encode = "UTF-8"; // default

	boolean pdfattach = true;

	Hashtable idmap = new Hashtable();
	Hashtable pendingmap = new Hashtable();
	protected int retryInterval = 1000; // gateway request retry interval
	/** Page generation mode used when showing a composed page. */
	static int EDIT;

	/**
	 * Generate a replet.
	 */
	protected Hashtable generate(Object id, RepletRequest repReq,
		HttpServletRequest req, HttpServletResponse res, String outtype, 
		String uPageID, int mode) throws RemoteException
	{
		Hashtable returnMap = new Hashtable();
		StringBuffer sreeHeader = new StringBuffer();
  		StringBuffer sreeOnload = new StringBuffer();
  		StringBuffer sreeBody = new StringBuffer();

		String reqname = req.getParameter("req"); 
		reqname = reqname == null ? "create" : last(reqname);

		RepletParameters params = engine.getRepletParameters(id, reqname);

        // update the request time of this replet
        idmap.put(id, new java.util.Date());

		RepletRequest request;

		if(params == null || params.getParameterCount() == 0) {
			request = createRequest(reqname, req, res, false);
		}
		else {
			request = new RepletRequest(reqname);

			for(int i = 0; i < params.getParameterCount(); i++) {
				RepletParameters.Parameter par = params.getParameter(i);

				String val = repReq.getString(par.name);
				Object obj = repReq.getParameter(par.name);
				if(obj instanceof String && val != null) 
				{
					obj = PageGenerator.decode(val);
					obj = Tool.getEncodeString(val, encode);
				}

				// hidden parameters without a value get their default value
				if((val == null || obj == null) && !par.isVisible()) {
					request.setParameter(par.name, par.getDefaultValue());
					continue;
				}

				if(obj != null && !(obj instanceof String)) {
					request.setParameter(par.name, obj);
				}
				else if(par instanceof RepletParameters.SimpleParameter) {
					RepletParameters.SimpleParameter sp =
						(RepletParameters.SimpleParameter) par;

					try {
                        obj = obj == null ? null : sp.parse((obj.toString()));

						request.setParameter(par.name, obj);
					}
					catch(Throwable e) {
						SreeLog.print(e);
						sreeBody.append(error("Format error: " + val));
						break;
					}
				}
				else if(par instanceof RepletParameters.PasswordParameter) {
					request.setParameter(par.name, val == null ? "" : val);
				}
				else if(par instanceof RepletParameters.TextAreaParameter) {
					request.setParameter(par.name, val == null ? "" : val);
				}
				else if(par instanceof RepletParameters.BooleanParameter) {
					request.setParameter(par.name, new Boolean(obj != null));
				}
				else if(par instanceof RepletParameters.ChoiceParameter) {
					if(val != null) {
						Object[] arr = 
							((RepletParameters.ChoiceParameter) par).values;
						request.setParameter(par.name, findObject(val, arr));
					}
				}
				else if(par instanceof RepletParameters.ListParameter) {
					Object[] arr = new Object[0];

					if(val != null) {
						// the value may be a String array, read all values
						String[] list = req.getParameterValues(par.name);
						if(list != null) {
							arr = new Object[list.length];
						}

						Object[] values = 
							((RepletParameters.ListParameter) par).values;

						for(int k = 0; k < arr.length; k++) {
							arr[k] = findObject(list[k], values);
						}
					}

					request.setParameter(par.name, arr);
				}
				else if(par instanceof RepletParameters.RadioParameter) {
					if(val != null) {
						Object[] arr = 
							((RepletParameters.RadioParameter) par).values;
						request.setParameter(par.name, findObject(val, arr));
					}
				}
				else if(par instanceof RepletParameters.OptionParameter) {
					Object[] arr = new Object[0];

					if(val != null) {
						// the value may be a String array, read all values
						String[] list = req.getParameterValues(par.name);
						if(list != null) {
							arr = new Object[list.length];
						}

						Object[] values = 
							((RepletParameters.OptionParameter) par).values;

						for(int k = 0; k < arr.length; k++) {
							arr[k] = findObject(list[k], values);
						}
					}

					request.setParameter(par.name, arr);
				}
				else if(par instanceof RepletParameters.DateParameter) {
					String format = 
						SreeEnv.getProperty(key, "format.date");

					if(format != null && format.length() > 0) {
						Format fmt = new SimpleDateFormat(format);

						try {
							request.setParameter(par.name, 
								(Date) fmt.parseObject(val));
							continue;
						}
						catch(Throwable e) {
						}
					}

					Format fmt = SUtil.getDateFormat(key);

					try {
						request.setParameter(par.name, (Date) fmt.parseObject(val));
					}
					catch(Throwable e) {
						// try to guess the date format
						int apos = val.indexOf("'");
							
						if(apos >= 0) {
							String beg = val.substring(0, apos);
							String end = val.substring(apos + 1, val.length());
							val = beg + end;
						}

						int abbrev = val.indexOf(".");
							
						if(abbrev >= 0 && 
							Character.isLetter(val.charAt(abbrev - 1))) 
						{
							String beg = val.substring(0, abbrev);
							String end = val.substring(abbrev + 1, val.length());
							val = beg + end;
						}

						if(val.indexOf("-") > 0 || val.indexOf(":") > 0 || 
							val.indexOf(".") > 0 || val.indexOf("/") > 0) 
						{
							val = val.replace('-', '/');
							val = val.replace(':', '/'); 
							val = val.replace('.', '/');

							if(val.indexOf("/") > 2) {
								format = "yy/MM/dd";
							}
							else {
								format = "MM/dd/yy";
							}
						}
						else if(val.indexOf(",") > 0) {
							if(Character.isDigit(val.charAt(0))) {
								format = "d MMM, yy";
							}
							else {
								format = "MMM d, yy";
							}
						}
						else {
							format = "d MMM yy";
						}

						fmt = new SimpleDateFormat(format);

						try {
							request.setParameter(par.name, 
								(Date) fmt.parseObject(val));
						}
						catch(Throwable e2) {
							SreeLog.print(e2);
							sreeBody.append(error("Format error: " + val));
							break;
						}
					}
				}
				else if(par instanceof RepletParameters.DateTimeParameter) {
                    Format fmt = SUtil.getDateTimeFormat(key);

					try {
						request.setParameter(par.name, (Date)
								fmt.parseObject(val));
					}
					catch(Throwable e) {
						SreeLog.print(e);
						sreeBody.append(error("Format error: " + val));
						break;
					}
				}
				else if(par instanceof RepletParameters.TimeParameter) {
                    Format fmt = SUtil.getTimeFormat(key);

					try {
						request.setParameter(par.name, (Date)
								fmt.parseObject(val));
					}
					catch(Throwable e) {
						SreeLog.print(e);
						sreeBody.append(error("Format error: " + val));
						break;
					}
				}
			}
		}

 		request.setParameter("__http_request__", req);
		request.setParameter("__http_response__", res);

		RepletCommand cmds;
		fail = false;

		try {
			if(pendingmap.get(id) != null) {
				Thread thread = new Thread() { 
						public void run() { 
							try {
								engine.handleEvent(id, new RequestEvent("", request));
							}
							catch(Exception e) {
								SreeLog.print(e);
                                fail = true;
							}
						} 
					};
				thread.start();

				try {
					thread.join(1000);
				}
				catch(Throwable e) {
				}

				if(fail) {
					throw new RepletException(error("Failed to generate report: " + id));
				}
				if(outtype != null && outtype.length() > 0 && !outtype.equalsIgnoreCase("Report")) {
					if(outtype.equals("PDF")) {	
						showPDF(res, id);
						engine.destroy(id, 2000);
						idmap.remove(id);
						returnMap.put("resUsed", "true");
					}
					else {
						showExport(res, id, outtype, true);
						engine.destroy(id, 2000);
						idmap.remove(id);
						returnMap.put("resUsed", "true");
					}
				}
				else {
					returnMap = showPage(id, 0, props, uPageID, getPrincipal(req), mode);
				}
			}
			else {
				cmds = engine.handleEvent(id, new RequestEvent("", request)); 
				returnMap = process(id, 0, cmds, props, uPageID, mode, getPrincipal(req));
			}

            idmap.put(id, new java.util.Date());
  			if(sreeBody.length() > 0) {
  				returnMap.put("sree.body", sreeBody);
  			}
     		return returnMap;
		}
		catch(Throwable e) {
			SreeLog.print(e);
		}

		sreeBody.append(error("Failed to generate report: " + id));
		returnMap.put("sree.header", sreeHeader);
		returnMap.put("sree.onload", sreeOnload);
		returnMap.put("sree.body", sreeBody);
		return returnMap;
	}

	/**
	 * Generate a composed replet.
	 */
	protected Hashtable generateComposedReplet(Object id,
		HttpServletRequest req, HttpServletResponse res, String uPageID,
		String reportID) throws RemoteException
	{
		Hashtable returnMap = new Hashtable();
		StringBuffer sreeHeader = new StringBuffer();
  		StringBuffer sreeOnload = new StringBuffer();
  		StringBuffer sreeBody = new StringBuffer();

		RepletRequest request = null;
		fail = false;

		try {
			if(pendingmap.get(id) != null) {
				Thread thread = new Thread() { 
						public void run() { 
							try {
								engine.handleEvent(id, new RequestEvent("", request));
							}
							catch(Exception e) {
								SreeLog.print(e);
                                fail = true;
							}
						} 
					};
				thread.start();

				try {
					thread.join(1000);
				}
				catch(Throwable e) {
				}

				if(fail) {
					throw new RepletException(error("Failed to generate report: " + id));
				}

				String pg = req.getParameter("pn");
				int pn = 0;
				try {
					pn = Integer.parseInt(pg);
				}
				catch(Exception e) {
					// default to the first page
					pn = 0;
				}

				returnMap = showComposedPage(id, uPageID, getPrincipal(req), reportID, pn);
				String tableHeader = "<table border=\"0\" width=\"100%\">";
				String tableFooter = "</table>";
				StringBuffer buf = new StringBuffer();
				int pgcnt = engine.getPageCount(id);
				buf.append(tableHeader);
				for (int i = 1; i <= pgcnt; i++) {
					buf.append("<tr><td width=\"100%\">");
					buf.append("<a href=\"" + servletName	+ "?op=edit" + "&reportID=" +
						HTMLUtil.encode(reportID) +	"&pn=" + ((i-1)) + "\" class=bb>");
					buf.append("<font class=" + ((pn == i-1) ? "item0" : "item2") + " size=\"2\">Page " + i);
					buf.append("</font></a></td></tr>");
				}
				buf.append(tableFooter);
				returnMap.put("composer.pages", buf.toString());				
				
				// header and footer element positions
				putElements(returnMap, "composer.defaultheaders", 256, reportID, id, true);	
				putElements(returnMap, "composer.firstheaders", 257, reportID, id, true);
				putElements(returnMap, "composer.oddheaders", 259, reportID, id, true);
				putElements(returnMap, "composer.evendefheaders", 258, reportID, id, true);
				putElements(returnMap, "composer.defaultfooters", 512, reportID, id, true);
				putElements(returnMap, "composer.firstfooters", 513, reportID, id, true);
				putElements(returnMap, "composer.oddfooters", 515, reportID, id, true);
				putElements(returnMap, "composer.evenfooters", 514, reportID, id, true);
				putElements(returnMap, "composer.invisibles", 0, reportID, id, false);
				putElements(returnMap, "composer.visibles", 0, reportID, id, true);
			}
			idmap.put(id, new java.util.Date());
			return returnMap;
		}
		catch(Throwable e) {
			SreeLog.print(e);
		}
		sreeBody.append(error("Failed to generate report: " + id));
		returnMap.put("sree.header", sreeHeader);
		returnMap.put("sree.onload", sreeOnload);
		returnMap.put("sree.body", sreeBody);
		return returnMap;
	}

	/** 
	 * Generate a replet page.
	 * @param id  the replet ID
	 * @param pn  the page number, starting from 0
	 * @param inserts   the HTML inserts
	 * @param uPageID   The Portal Navigation ID
	 * @param mode      the operation mode to determine the appearance
	 */
	public Hashtable showPage(Object id, int pn, Properties inserts, String uPageID, Principal principal, 
		int mode)
	{
    	Hashtable returnMap = new Hashtable();
    	StringBuffer sreeHeader = new StringBuffer();
      	StringBuffer sreeOnload = new StringBuffer();
      	StringBuffer sreeBody = new StringBuffer();

		if(pendingmap.get(id) != null) {
			sreeHeader.append("<script>\n");
			sreeHeader.append("function retry() {\n");
			sreeHeader.append("window.location = '" + servletName + "?op=Page" + jsString(uPageID) + "&ID=" + 
				HTMLUtil.encode(id.toString()) + "&pn=" + pn + "&mode=" + mode + "';\n");
			sreeHeader.append("}\n");
			sreeHeader.append("window.setTimeout('retry()', " + retryInterval + ");\n");
			sreeHeader.append("</script>\n");

			sreeBody.append("<I>" + Catalog.getString("Loading report...") + "</I>");
		}
		else {
			try {
				PageGenerator gen = getPageGenerator(id, pn, inserts, uPageID, mode, principal);

				if(gen != null) {
					returnMap = gen.generate();
					return returnMap;
				}

	  			sreeBody.append(error("Error generating page: " + pn));
			}
			catch(Throwable e) {
				SreeLog.print(e);
      			sreeBody.append(error("Failed to generate page: " + pn));
			}
		}

    	returnMap.put("sree.header", sreeHeader);
      	returnMap.put("sree.onload", sreeOnload);
      	returnMap.put("sree.body", sreeBody);
      	return returnMap;
	}

	/**
	 * Show a composed replet page, it show particular page of the report
	 * set as parameter pn.
	 */
	public Hashtable showComposedPage(Object id, String uPageID, 
		Principal principal, String reportID, int pn)
	{
		Hashtable returnMap = new Hashtable();
       	StringBuffer sreeHeader = new StringBuffer();
       	StringBuffer sreeOnload = new StringBuffer();
       	StringBuffer sreeBody = new StringBuffer();
       	
 	   	if(pendingmap.get(id) != null) {
			sreeHeader.append("<script>\n");
  			sreeHeader.append("function retry() {\n");
  			sreeHeader.append("window.location = '" + servletName + "?op=Page" + 
  				jsString(uPageID) + "&ID=" + HTMLUtil.encode(id.toString()) 
  				+ "&pn=0"  + "';\n");
  			sreeHeader.append("}\n");
  			sreeHeader.append("window.setTimeout('retry()', " + retryInterval + ");\n");
  			sreeHeader.append("</script>\n");
  			sreeBody.append("<I>" + Catalog.getString("Loading report...") + "</I>");
  		}
	  	else {
    		try {
       			PageGenerator gen = getPageGenerator(id, pn, props, uPageID, EDIT, principal);

				if(gen != null) {
					gen.setReportID(reportID);
					returnMap = gen.generate();
                   	return returnMap;
				}

            	sreeBody.append(error("Error generating page: " + pn));
			}
       		catch(Throwable e) {
       			SreeLog.print(e);
      			sreeBody.append(error("Failed to generate page: " + pn));
		   	}
    	}

       	returnMap.put("sree.header", sreeHeader);
      	returnMap.put("sree.onload", sreeOnload);
      	returnMap.put("sree.body", sreeBody);
      	return returnMap;
	}

	/**
	 * Escape a value for use inside a single-quoted JavaScript string literal.
	 */
	private static String jsString(String s) {
		if(s == null) {
			return String.valueOf(s);
		}

		StringBuffer buf = new StringBuffer();

		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			switch(c) {
			case '\\': buf.append("\\\\"); break;
			case '\'': buf.append("\\'"); break;
			case '"': buf.append("\\\""); break;
			case '<': buf.append("\\x3c"); break;
			case '>': buf.append("\\x3e"); break;
			case '&': buf.append("&"); break;
			case '\n': buf.append("\\n"); break;
			case '\r': buf.append("\\r"); break;
			case '\u2028': buf.append("\\u2028"); break;
			case '\u2029': buf.append("\\u2029"); break;
			default:
				if(c < 0x20) {
					String hex = Integer.toHexString(c);
					buf.append("\\u00");
					buf.append(hex.length() < 2 ? "0" + hex : hex);
				}
				else {
					buf.append(c);
				}
			}
		}

		return buf.toString();
	}

	/**
	 * Show the PDF version of the page.
	 */
	public void showPDF(HttpServletResponse res, Object id) {
		res.setContentType("application/pdf");

		if(pdfattach) {
			res.setHeader("extension", "pdf");
			res.setHeader("Content-disposition", "attachment; filename=report.pdf");
		}
	
		try {
			OutputStream resout = res.getOutputStream();
			ByteArrayOutputStream out = null;

			// buffer small reports to set the content length
			if(engine.getPageCount(id) < 5) {
				out = new ByteArrayOutputStream();
			}

			PDF3Generator pdfgen = 
				PDF3Generator.getPDFGenerator(out != null ? out : resout);
			PDF3Printer pdf = pdfgen.getPrinter();
			pdf.setCompressText(SreeEnv.getProperty(key, "pdf.compress.text", "true")
				.equalsIgnoreCase("true"));
			pdf.setCompressImage(SreeEnv.getProperty(key, "pdf.compress.image", "true")
				.equalsIgnoreCase("true"));
			pdf.setAsciiOnly(SreeEnv.getProperty(key, "pdf.output.ascii", "false")
				.equalsIgnoreCase("true"));
			pdf.setMapSymbols(SreeEnv.getProperty(key, "pdf.map.symbols", "true")
				.equalsIgnoreCase("false"));
			pdfgen.generate(new RepletPages(id, engine));

			if(out != null) {
				byte[] buf = out.toByteArray();
				res.setContentLength(buf.length);
				resout.write(buf);
			}
		}
		catch(Throwable e) {
			SreeLog.print(e);

			try {
				OutputStream output = res.getOutputStream();
    		   	PrintWriter writer = new PrintWriter(new OutputStreamWriter(output));

          		writer.println(error("Failed to generate PDF: " + id));
          		writer.flush();
	 	   	}
	 		catch(Exception ex) {
	 			SreeLog.print(ex);
			}
		}
	}
	
	/**
	 * Show the PDF resource.
	 */
	public void showPDFResource(HttpServletResponse res, Object id) 
		throws Exception 
	{
		res.setContentType("application/pdf");
		res.setContentLength((int) engine.getResourceLength(id));

		if(pdfattach) {
			res.setHeader("extension", "pdf");
			res.setHeader("Content-disposition", "attachment; filename=report.pdf");
		}

		OutputStream output = res.getOutputStream();
		byte[] bs;

		while((bs = engine.nextBlock(id)) != null) {
			output.write(bs);
		}

		output.flush();
	}

	/**
	 * Show the export of the replet.
	 */
	public void showExport(HttpServletResponse res, Object rid, String format, boolean needexport)
		throws Exception
	{		
		int fmt = 4;
		String suffix = "rtf";
		String mime = "application/octet-stream";

		if(format.equalsIgnoreCase("Report") || format.equalsIgnoreCase("xml")) {
			fmt = 2;
			suffix = "xml";
		}
		else if(format.equalsIgnoreCase("XLS")) {
			fmt = 1003;
			suffix = "xls";
			mime = "application/x-excel";
		}
		else if(format.equalsIgnoreCase("EXCEL_SHEET")) {
			fmt = 1004;
			suffix = "xls";
			mime = "application/x-excel";
		}
		else if(format.equalsIgnoreCase("RTF")) {
			fmt = 4;
			suffix = "rtf";
			mime = "application/rtf";
		}
		else if(format.equalsIgnoreCase("RTF_LAYOUT")) {
			fmt = 6;
			suffix = "rtf";
			mime = "application/rtf";	
		}
		else if(format.equalsIgnoreCase("HTML")) {
			fmt = 5;
			suffix = "text/html";
		}
		else if(format.equalsIgnoreCase("CSV")) {
			fmt = 3;
			suffix = "csv";
		}
		else if(format.equalsIgnoreCase("HTML_BUNDLE")) {
			fmt = 7;
			suffix = "zip";
			mime = "application/zip";
		}
		else {
			fmt = 4;
			suffix = "rtf";
			mime = "application/rtf";
		}

		res.setContentType(mime);
		res.setHeader("extension", suffix);
		res.setHeader("Content-disposition", "attachment; filename=report." + suffix);

		// HTML is generated directly, other formats are exported by the engine
		if(fmt != 5) {
			if(needexport) {
				rid = engine.export(rid, fmt);
			}

			res.setContentLength((int) engine.getResourceLength(rid));

			byte[] bs;
			while((bs = engine.nextBlock(rid)) != null) {
				res.getOutputStream().write(bs);
			}

			res.getOutputStream().flush();
		}
		else {
			HTMLGenerator gen = new HTMLGenerator(res.getOutputStream()) {
			};
			gen.setServerKey(key);
			gen.write(new RepletPages(rid, engine));
		}
	}
}
