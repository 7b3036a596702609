package fendato.sree.web;
import fendato.report.Paintable;
import fendato.report.internal.FieldPainter;
import fendato.report.internal.FieldPainterPaintable;
import fendato.report.internal.HTMLWriter;
import fendato.report.internal.PainterPaintable;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.util.Tool;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

public class PageGenerator extends HTMLWriter
{
	/**
	 * Write the normal toolbar.
	 */
	protected void writeToolBar(DHTMLPage page, String name) throws IOException {
		// 8 is the default, "bottom" gives 32 and "top_and_bottom" gives 40; any other value keeps
		// 8.
		int location = 8;
		String tbloc = SreeEnv.getProperty("html.toolbar.location");

		if(tbloc != null) {
			if(tbloc.equalsIgnoreCase("bottom")) {
				location = 32;
			}
			else if(tbloc.equalsIgnoreCase("top_and_bottom")) {
				location = 40;
			}
		}

		page.writeToolbarStart("<TABLE BORDER=0 ");
		page.writeToolbarStart("CELLSPACING=0 CELLPADDING=0 width=100%");

		String bcolor = SreeEnv.getProperty("html.toolbar.background", "F3F3EE");
		// The attribute below adds its own '#', so "#FFFFFF" and "FFFFFF" both give
		// bgcolor="#FFFFFF".
		if(bcolor.startsWith("#"))
			bcolor = bcolor.substring(1);
		page.writeToolbarStart(" bgcolor=\"#" + bcolor + "\"");
		page.writeToolbarStart("><TR><TD valign=middle>");
		// With toolbars at top and bottom, the bottom copy gets its own table id so the two tables
		// do not share one.
		if((location == 40) && page.getToolbarLocationName().equalsIgnoreCase("Bottom")) {
			page.writeToolbarStart("<TABLE id=toolbarTbl_b BORDER=0 CELLSPACING=2 CELLPADDING=0"
									+ "><TR>"
									+ "<TD class=toolbar valign=middle>&nbsp;</TD>");
		}
		else { // location 8,32
			page.writeToolbarStart("<TABLE id=toolbarTbl BORDER=0 CELLSPACING=2 CELLPADDING=0"
									 + "><TR>"
									 + "<TD class=toolbar valign=middle>&nbsp;</TD>");
		}

		// navigate buttons
		writeNavigateButtons(page);

		// other buttons
		writeOptionalButtons(page, name);

		// zoom combo box
		if(!isArchived()) {
			// Archived reports get no zoom combo.
			page.setZoomCombo(genZoomCombo(false));
		}

		page.writeToolbarEnd("<TD height=12 width=100%></TD></TR></TABLE></TD></TR></TABLE>");
	}

	protected void writePageStyles(PrintWriter out) {
		out.print("SPAN.left { text-align: left }\n");
		out.print("SPAN.center { text-align: center }\n");
		out.print("SPAN.right { text-align: right }\n");
		out.print(".toolbar { text-align: center; " +
			"font-family: Verdana,Arial, Helvetica, sans-serif; font-size: 11px }\n");
		out.print(".toolbarR { text-align: right; " +
			"font-family: Verdana,Arial, Helvetica, sans-serif; font-size: 11px }\n");
		out.println(".divider { color: #008866; " +
					"font-family: Verdana,Arial,sans-serif; font-size: 10px; font-weight: normal; }");

		if(isNewReport()) {
			// Subtract pwadj from the page width; 600 with pwadj 20 gives 580.
			int pageWidth = page.getPageDimension().width - pwadj;
			out.println("#divHelper {background:#EEFFEE;color:#999999;font-size:10pt;" +
			"width:" + getW(pageWidth) + ";height:40;" +
			"filter:progid:DXImageTransform.Microsoft.Alpha(opacity=60)" +
			";-moz-opacity:0.60;position:absolute;top:0;left:0;z-index:1000}");
		}
	}

	protected void writePageStart(PrintWriter out) {
		out.println("<script>");
		out.println("function showInput(name) {");
		out.println("elementLocation(document, name + \"_input\").style.display = \"block\";");
		out.println("elementLocation(document, name + \"_display\").style.display = \"none\";");
		out.println("}");
		out.println("</script>");
		out.print("<div id=\"divEntire\">");

		out.println("<TABLE><TR><TD><TABLE BACKGROUND=\"\"><TR><TD>\n");
		if(isComposeTime()) {
			if(layoutOk) {
				out.println("<div id=\"divSheet\" onmousedown=\"selectElement('', 'divSheet');\"" +
					" oncontextmenu=\" try {showPopupMenu('[-1,-1]', '" + rtype + "', '', true, " +
					"event, true); } catch(ex) {}\" onMouseOver=\"try" +
					" {showStatus('', '', '[ TabularSheet ]>>  Right" +
					" click on the report to edit');} catch(ex){}\"" +
					" onMouseOut=\"try {showStatus('', '', '');}" +
					" catch(ex){}\"></div>");
			}
		}
	}

	protected void writePageEnd(PrintWriter out) {
		out.println("</TD></TR></TABLE></TD></TR></TABLE>\n");
		out.println("</div>");

		// The context menu script is written only when the analytic bar is available.
		if(isAnalyticBarAvailable()) writeContextMenuDIV(out);
	}

	protected void writeContextMenuDIV(PrintWriter out) {
		out.print("<script language=\"JavaScript\">\n");
		out.print("   writeMenusCSS();\n");
		out.print("   writeMenusDIV();\n");
		out.print("</script>\n");
	}

	protected void writeFooter(PrintWriter out, String footer) {
		out.println("<div id=\"divFooter\">" + footer + "</div>");
		out.println("<div id=\"divshapes\"></div>");
	}

	@Override
	protected void writeFormStart(PrintWriter out, int idx) {
		Paintable paintable = page.getPaintable(idx);
		// Only field painters name a form; any other paintable leaves the current form open.
		if (!(paintable instanceof FieldPainterPaintable)) {
                    return;
                }
		String form = ((FieldPainter)((PainterPaintable) paintable).getPainter()).getForm();

		if(form == null) {
			SreeLog.print(
				"Form name missing in form element: " + paintable.getElement().getID(),
				4);
		}
		else if(!form.equals(this.form)) {
			// Close the previous form before opening another. This does nothing when no form is
			// open.
			writeFormEnd(out);
			String name = (String) reqmap.get(form);
			String fm = getPrefix() + form;
			// Forms with no entry in reqmap post op=Generate with report state; mapped forms post
			// op=Replet with the mapped name.
			if(name == null) {
				out.println("<FORM name=\"" + fm + "\" action=\"" + escapeAttribute(servlet) +
							"\" method=\"post\" " +
							"onSubmit=\"return false;\">");
				out.println("<INPUT type=hidden name=ID value=\"" +
							Tool.byteEncode(id.toString()) + "\">");
				out.println("<INPUT type=hidden name=uPageID value=\"" +
							getUserID(uPageID) + "\">");
				out.println("<INPUT type=hidden name=mode value=\"" + mode + "\">");
				out.println("<INPUT type=hidden name=pn value=\"" + pn + "\">");
				out.println("<INPUT type=hidden name=req value=\"" + form + "\">");
				out.println("<INPUT type=hidden name=op value=Generate>");

				if (oldAction != null) {
                    out.println("<INPUT type=hidden name=__action__ value=\"" + escapeAttribute(oldAction) + "\">");
                }
				out.println("<INPUT type=hidden name=__submitOnChange__ value=\"\">");
				out.println("<INPUT type=hidden name=__eventSource__ value=\"\">");
				out.println("<INPUT type=hidden name=__eventSourceValue__ value=\"\">");
				out.println("<INPUT type=hidden name=__FENDATO_OPTIONAL_ELEMENTS__" +
						  " value=\"" + getOptionalName(false) + "\">");
				out.println("<INPUT type=hidden name=__FENDATO_FIELD_ELEMENT_FLOW_LEVEL__" +
						  " value=\"" + getFiledElementStage(false) + "\">");
				// for sree_jsp_id
				if (servlet.indexOf("sree_jsp_id=") >= 0) {
					// Skip the 12 characters of "sree_jsp_id=" and read up to the next '&' or the
					// end; for "x?sree_jsp_id=ab&y=1" the id is "ab".
					int sreeJspStartIndex = servlet.indexOf("sree_jsp_id=") + 12;
					int sreeJspEndIndex = servlet.indexOf("&", sreeJspStartIndex);
					String jspId = sreeJspEndIndex < 0 ? servlet.substring(sreeJspStartIndex)
														: servlet.substring(sreeJspStartIndex, sreeJspEndIndex);

					out.println("<input type=\"hidden\" name=\"sree_jsp_id\" value=\"" + escapeAttribute(jspId)  + "\">");
				}
			}
			else {
				out.print("<FORM name=\"" + fm + "\" action=\"" +
					escapeAttribute(servlet) + "\" method='post' " +
					"onSubmit=\"return false;\">");
				out.println("<INPUT type=hidden name=name value=\""
						  + name + "\">");
				out.println("<INPUT type=hidden name=req value=\""
						  + form + "\">");
				out.println("<INPUT type=hidden name=op value=Replet>");
				out.println("<INPUT type=hidden name=uPageID value=\""
						  + getUserID(uPageID) + "\">");
				// for sree_jsp_id
				if (servlet.indexOf("sree_jsp_id=") >= 0) {
					int sreeJspStartIndex = servlet.indexOf("sree_jsp_id=") + 12;
					int sreeJspEndIndex = servlet.indexOf("&", sreeJspStartIndex);
					String jspId = sreeJspEndIndex < 0 ? servlet.substring(sreeJspStartIndex)
														: servlet.substring(sreeJspStartIndex, sreeJspEndIndex);

					out.println("<input type=\"hidden\" name=\"sree_jsp_id\" value=\"" + escapeAttribute(jspId)  + "\">");
				}
			}

			out.println("<script>");
			//resource
			out.println("///// resource defined");
			out.println("var resource;");
			// Reuse any resource object already defined so each form's script adds its own keys
			// instead of replacing earlier forms' entries; redeclaring it with var keeps its
			// value.
			out.println("resource = resource ? resource : {};");
			out.println("resource[\"" + fm + "_optional\"] = " + "["
						+ getOptionalName(true) + "];");
			out.println("resource[\"" + fm + "_stage\"] = " + "["
						+ getFiledElementStage(true) + "];");
			out.println("///// resource defined end");
			out.println("</script>");
		}

		// Remember the current form so later elements of the same form share one FORM tag.
		this.form = form;
	}

	@Override
    protected void writeFormEnd(PrintWriter out) {
		// An empty form name means no FORM tag is open.
		if(!"".equals(form)) {
			out.println("<script language=\"JavaScript\">");
			out.println(getDeselectChoiceScript());
			out.println("</script>");
			out.print("</FORM>");
			// Reset to "" so a second call does not emit another closing tag.
			form = "";
		}
	}

	@Override
    protected String encodeParameter(Object obj) {
		return Tool.encodeParameter(obj);
	}

	/**
	 * Each character is handled once, so an existing "&amp;" becomes "&amp;amp;" rather than being
	 * left alone; a"b&c gives a&quot;b&amp;c. Null input returns null.
	 */
	private static String escapeAttribute(String str) {
		if(str == null) {
			return null;
		}

		StringBuilder buf = new StringBuilder(str.length());

		for(int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			switch(c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}

		return buf.toString();
	}

	protected String servlet;
	protected Object id; // report ID

	protected String uPageID;
	protected Hashtable reqmap = new Hashtable(); // form -> name map
	protected int pwadj; // how much to adjust width with
	protected String rtype; // report type

	/**
	 * Empty means no FORM tag is open yet.
	 */
	private String form = "";
	private int mode = 0;
	private boolean layoutOk = true;
	private String oldAction;
}
