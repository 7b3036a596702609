package fendato.sree.web;

import fendato.report.Common;
import fendato.sree.RepletException;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.util.Catalog;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Generate different component html pages.
 */
class HTMLComponentService extends WebService
{
	 public HTMLComponentService()
	 {
	 }

	/**
	 * process the request, and do the job
	 * @param req, the service request
	 * @param res, the service response
	 */
	public int processRequest(ServiceRequest req, ServiceResponse res) throws RepletException
	{
		//get the op code from ServletRequest object
		String op = req.getParameter("op");
		// data belongs to the instance and is cleared on each request, so keys from an earlier
		// request do not reach the template.
		setServletName(req.getLinkURI());
		data.clear();
		data.put("SERVLET", getServletName());
		// op is split at the first underscore. For example, "component_font" gives what1
		// "component" and what2 "font". what2 is matched ignoring case, and an unknown value
		// writes nothing.
		int ind1 = op.indexOf('_');
		String what1 = op.substring(0,ind1);
		String what2 = op.substring(ind1+1);
		if (what1 != null && what2 != null)
		{
			PrintWriter writer;
			try
			{
				//write the page articles into response area
				writer = new PrintWriter(new OutputStreamWriter(res.getOutputStream()));
				//depending on case
				if (what2.equalsIgnoreCase("font"))
				{
					processFont(req, writer);
				}
				else if (what2.equalsIgnoreCase("color"))
				{
					processColor(req, writer);
				}
				else if (what2.equalsIgnoreCase("calendar"))
				{
					processCalendar(req, writer);
				}
			}
			catch (IOException exc)
			{
				SreeLog.print(exc);
			}
		}
		else
		{
			SreeLog.print("Action or op in the URL is wrong!!");
		}
		//our processed result should be sent out
		return 3;
	}

	/**
	 * generate the html page depend on the Font specification
	 * @param req, the request object to be processed
	 * @param writer, the response object
	 */
	private void processFont(ServiceRequest req, PrintWriter writer) throws IOException
	{
		//get the name of Font
		String name = req.getParameter("name");
		String font = req.getParameter("font");
		String full = req.getParameter("full");
		// Request values are HTML-encoded before they go into the template.
		data.put("Name", encodeHTML(name));
		data.put("Font", encodeHTML(font));
		data.put("fontName.list", Common.getAllFonts());
		// Names and values are parallel arrays. Entry i of one labels entry i of the other.
		data.put("font.line.styles", fn_line_styles_string);
		data.put("font.line.styles.values", fn_line_styles);
		// Any value of full, even an empty one, sets FULL.
		if(full != null) {
			data.put("FULL","true");
		}

		HTMLUtil.copyTemplate("/fendato/sree/internal/markup/Font.html",writer,data);
		writer.flush();
	}

	/**
	 * generate the html page depend on the Color specified
	 * @param req, the request object to be processed
	 * @param writer, the response object
	 */
	private void processColor(ServiceRequest req, PrintWriter writer) throws IOException
	{
		//process request and find out Color's name & current color
		String name = req.getParameter("name");
		String color = req.getParameter("color");
		// A missing or empty color defaults to "ffffff".
		if(color == null || color.length() <= 0) {
			color = "ffffff";
		}
		data.put("Name", encodeHTML(name));
		data.put("Color", encodeHTML(color));

		HTMLUtil.copyTemplate("/fendato/sree/internal/markup/Color.html",writer,data);
		writer.flush();
	}

	/**
	 * generate the html page depend on the Calendar specification
	 * @param req, the request object to be processed
	 * @param writer, the response object
	 */
	private void processCalendar(ServiceRequest req, PrintWriter writer) throws IOException
	{
		//process request and find out the Calendar's index
		String index = req.getParameter("index");
		// Without a non-empty index, the key is simply absent, because data was cleared for this
		// request.
		if(index != null && index.length() > 0) {
			data.put("index", encodeHTML(index));
		}

		// The template reads these keys, so their spelling, including "calender", must stay as it
		// is.
		data.put("calender.Sun",Catalog.getString("Sun"));
		data.put("calender.Mon",Catalog.getString("Mon"));
		data.put("calender.Tue",Catalog.getString("Tue"));
		data.put("calender.Wed",Catalog.getString("Wed"));
		data.put("calender.Thu",Catalog.getString("Thu"));
		data.put("calender.Fri",Catalog.getString("Fri"));
		data.put("calender.Sat",Catalog.getString("Sat"));

		data.put("calender.January", Catalog.getString("January"));
		data.put("calender.February",Catalog.getString("February"));
		data.put("calender.March",Catalog.getString("March"));
		data.put("calender.April",Catalog.getString("April"));
		data.put("calender.May",Catalog.getString("May"));
		data.put("calender.June",Catalog.getString("June"));
		data.put("calender.July",Catalog.getString("July"));
		data.put("calender.August",Catalog.getString("August"));
		data.put("calender.September",Catalog.getString("September"));
		data.put("calender.October",Catalog.getString("October"));
		data.put("calender.November",Catalog.getString("November"));
		data.put("calender.December",Catalog.getString("December"));

		HTMLUtil.copyTemplate("/fendato/sree/adm/markup/calender.html",writer,data);
		writer.flush();
	}

	private String getServletName() {
		return uri;
	}

	/**
	 * Encode the HTML special characters of a request value.
	 */
	private static String encodeHTML(String str)
	{
		if(str == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer(str.length());

		for(int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			switch(c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}

		return sb.toString();
	}

	private void setServletName(String newServletName) {
		uri = newServletName;
	}

	/**
	 * a test method whether this processor can handle the request
	 */
	public boolean supportsOperation(String op)
	{
		//we only deal with "Font", "Color" or "Calendar" mark up component request. The operation
		//clause should be "component_" + "Font"/"Color"/"Calendar"
		String lower = op.toLowerCase();
		// binarySearch needs opCodes in ascending order, so keep that order when adding codes.
		// Matching ignores case because op is lowercased first.
		if (Arrays.binarySearch(opCodes,lower) >= 0)
		{
			return true;
		}
		return false;
	}

	 //actual script servlet URI
	private String uri = "";
	//template data
	private Hashtable data = new Hashtable();

	//line weight names and values
	static Integer[] fn_line_styles =
	{
		new Integer(0),
		new Integer(4097),
		new Integer(528384),
		new Integer(266240),
		new Integer(4098),
		new Integer(4099),
		new Integer(8195),
		new Integer(4113),
		new Integer(4145),
		new Integer(4193),
		new Integer(4241)
	};
	/**
	 * These are the display names for fn_line_styles and must keep the same length and order (11
	 * entries).
	 */
	static String[] fn_line_styles_string =
	{
		"(none)",
		"THIN_LINE",
		"THIN_THIN_LINE",
		"ULTRA_THIN_LINE",
		"MEDIUM_LINE",
		"THICK_LINE",
		"DOUBLE_LINE",
		"DOT_LINE",
		"DASH_LINE",
		"MEDIUM_DASH",
		"LARGE_DASH"
	};
	//const for component specification
	private static final String[] opCodes = {"component_calendar", "component_color", "component_font"};

}
