/*
 * Base for composer request handlers: subclasses implement process and use the shared helpers to
 * read request IDs and the page number, build a substitution dictionary, and render classpath HTML
 * templates into the response. createDict seeds the dictionary with servlet, op, IDs and cached
 * title markup, and showPage adds page number, encoding and font list before expanding a template.
 * processFinish instead writes a page that reloads the editor after a delay. The retry delay and
 * encoding are read once in the static initializer.
 */
package fendato.sree.composer;

import fendato.report.Common;
import fendato.report.StyleConstants;
import fendato.sree.AnalyticRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

/**
 * Classes that handles the service request for server-side applet composer. 
 *
 */
public abstract class ComposerHandler implements StyleConstants {
   public abstract void process(ServiceRequest request,
      ServiceResponse response, PrintWriter out,
      AnalyticRepository repository, String servletName) throws Exception;

	/**
	 * Cache for the title markup built by getComposerTitleString; null until the first call.
	 */
	private static String COMPOSER_TITLE_STRING = null;

	protected Hashtable createDict(ServiceRequest request,
								   String servletName) throws IOException {
		Hashtable dict = new Hashtable();
		dict.put("SERVLET", servletName);
		dict.put("SERVLET_PREF", servletName+ SUtil.getConcat(servletName));

		String op;
		String elementID;
		String reportID;
	 
		op = request.getParameter("op");

		elementID = getID(request, "elementID");
		reportID = getID(request, "reportID");
		   
		// IDs are stored byte-encoded, not in the decoded form getID returns.
		dict.put("op", Tool.byteEncode(op));
		dict.put("elementID", Tool.byteEncode(elementID));
		dict.put("reportID", Tool.byteEncode(reportID));

		// set title
		StringWriter writer = new StringWriter();
		PrintWriter pwriter = new PrintWriter(writer);
		// The title markup holds $(SERVLET_PREF) placeholders, so it is expanded against this
		// dictionary, which must already contain SERVLET_PREF here.
		HTMLUtil.copyTemplate(
			new ByteArrayInputStream(getComposerTitleString().getBytes()),
			pwriter, dict);
		dict.put("composer.title.string", writer.getBuffer());

		// add encoding of html, for '<' and '>' characters, use the encoding
		// html.character.encode property
		dict.put("html.character.encode", encode);
	 
		return dict;
	}
   
	/**
	 * Get the page number of the report.
	 * @return int, the page number, 0 if missing or invalid.
	 */
	protected int getPageNumber(ServiceRequest request) {
		// get page number
		int page = 0;
		String npage = request.getParameter("pn");
		try {
			// A missing pn also reaches the catch, since parseInt throws NumberFormatException for
			// null; pn=abc and no pn both give 0.
			page = Integer.parseInt(npage);
		}
		catch(NumberFormatException ex) {
			page = 0;
		}

		return page;
	}

	protected void processFinish(PrintWriter out, String reportID,
								 String servletName, int page) {
		// scripts
		out.println("<script>\n");
		out.println("function retry() {\n");
		// The generated retry() reopens the editor with op=edit, the encoded reportID and the
		// given page number.
		out.println("window.location = '" + servletName +
				SUtil.getConcat(servletName)+ "op=edit" + "&reportID=" +
				Tool.byteEncode(reportID) + "&pn=" +
				page + "';\n");
		out.println("}\n");
		// retryInterval is in milliseconds and is at least 500, as the static initializer
		// enforces.
		out.println("window.setTimeout('retry()', " + retryInterval +
						   ");\n");
		out.println("</script>\n");
		// html body
		out.println("<I>" + Catalog.getString("Reloading Composer")  + "...");
		out.println("</I>");

		out.flush();
	}

	/**
	 * Convert the Alignment String to the int value.
	 */
	int getInt(String str){
		// Any other name, including a differently cased one, maps to 1000.
		if(str.equals("H_LEFT"))
			return 1;
		else if(str.equals("H_CENTER"))
			return 2;
		else if(str.equals("H_RIGHT"))
			return 4;
		else if(str.equals("V_BASELINE"))
			return 64;
		else if(str.equals("V_TOP"))
			return 8;
		else if(str.equals("V_CENTER"))
			return 16;
		else if(str.equals("V_BOTTOM"))
			return 32;
		else
			return 1000;
	}

	/**
	 * Get ID from request, includes unescaping of the ID.
	 */
	protected String getID(ServiceRequest request, String param) {
		String id = request.getParameter(param);
		// Every parameter is decoded once, and reportID and elementID a second time; a null result
		// becomes an empty string.
		id = Tool.byteDecode(id);

		if(param.equals("reportID") || param.equals("elementID")) {
			id = Tool.byteDecode(id);
		}

		return (id == null) ? "" : id;
	}

	protected void showPage(String path, ServiceResponse response, Hashtable dict) 
		throws IOException 
	{
		showPage(path, response, dict, 0);
	}

	protected void showPage(String path, ServiceResponse response, 
		Hashtable dict, int page) throws IOException 
	{
		// The SreeLog class is looked up once and cached in sreeLogClass; its getResourceAsStream
		// resolves path on the classpath, a leading slash making it absolute.
		InputStream fin = (sreeLogClass == null ? (sreeLogClass = 
			loadClass("fendato.sree.SreeLog")) : sreeLogClass).getResourceAsStream(path);

		if(fin == null) {
			SreeLog.print("Resource missing: " + path);
			throw new IOException("Resource not found: " + path);
		}

		try {
			showPage(fin, response, dict, page);
		}
		finally {
			fin.close();
		}
	}

	protected void showPage(InputStream fin, ServiceResponse response, 
		Hashtable dict) throws IOException 
	{
		showPage(fin, response, dict, 0);
	}

	protected void showPage(InputStream fin, ServiceResponse response, 
		Hashtable dict, int page) throws IOException 
	{
		// set page number
		dict.put("pn", "" + page);

		// add encoding of html, for '<' and '>' characters, use the encoding
		// html.character.encode property
		dict.put("html.character.encode", encode);

		// add fonts
		String[] fonts = Common.getAllFonts();

		for(int i = 0; i < fonts.length; i++) {
			// Font names are decoded in place in the array from Common.getAllFonts before being
			// exposed as fontList.
			fonts[i] = Tool.byteDecode(fonts[i]);
		}

		dict.put("fontList", fonts);

		// The response is written as UTF-8 regardless of the encode value put in the dictionary.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(
										response.getOutputStream(), "UTF8"));
		HTMLUtil.copyTemplate(fin, out, dict);
		out.flush();
	}
   
	protected static String getComposerTitleString() {
		// Built once and reused, so title configuration changed after the first call is not
		// reflected.
		if(COMPOSER_TITLE_STRING == null){
			StringBuffer sb = new StringBuffer();
			ComposerConfigManager manager = ComposerConfigManager
												 .getComposerConfigManager();
			ComposerTitle title = manager.getComposerTitle();
			String icon ="$(SERVLET_PREF)op=Resource&name=%2finetsoft%2fsree%2fweb%2flogo%2egif";
			File file = new File(SreeEnv.getProperty("sree.home") + "/" + 
									 title.getIcon());
			
			// The default logo resource is used unless the file named by title.getIcon() exists
			// under sree.home, in which case that file path goes into the URL.
			if(file != null && file.exists())                                                                                                  
			{
				icon = "$(SERVLET_PREF)op=Resource&name=" + file;
			}
		

			Font font = title.getFont();
			String titleText = title.getText();
			if(font.isBold())
				titleText = "<b>" + titleText + "</b>";
			if(font.isItalic())
				titleText = "<i>" + titleText + "</i>";

			sb.append("<tr bgcolor=\"#" + Tool.colorToHTMLString(
						title.getBackground())+"\">")
			  .append("<td colspan=\"3\" nowrap>")
			  .append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">")
			  .append("<tr><td width=\"2%\"><img src=\"" + icon + "\">")
			  .append("</td><td width=\"98%\"><font face=\""
					 + font.getFontName()+"\" color=\"#" + 
					 Tool.colorToHTMLString(title.getForeground() )+"\">")
			  .append("<div style=\"font-size:" + font.getSize()+"\">")
			  .append(Tool.replaceAll(titleText, " ", "&nbsp;"))
			  .append("</div></font></td></tr></table></td></tr>");

			COMPOSER_TITLE_STRING = sb.toString();
		}

		return COMPOSER_TITLE_STRING;
	}
  
  /**
   * Load a class by name.
   */
  static Class loadClass(String classname) {
	  try {
		  return Class.forName(classname);
	  }
	  catch(ClassNotFoundException e) {
		  throw new NoClassDefFoundError(e.getMessage());
	  }
  }

  protected static int retryInterval = 1000;
  protected static String encode = "UTF-8";
  static Class sreeLogClass;

  /**
   * Static initializer: read html.retry.interval property.
   */
  static {
	  // Values below 500 are raised to 500, e.g. 200 becomes 500 while 1500 stays; without the
	  // property the delay is 1000.
	  retryInterval = Integer.parseInt(SreeEnv.getProperty("html.retry.interval",
														   "1000"));
	  retryInterval = Math.max(retryInterval, 500);
	  encode = SreeEnv.getProperty("html.character.encode", "UTF-8");
  }
}
