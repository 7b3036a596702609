package fendato.sree.web;
import fendato.report.Paintable;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.report.internal.BasePaintable;
import fendato.report.internal.ChartPainterPaintable;
import fendato.report.internal.FieldElementDef;
import fendato.report.internal.FieldPainter;
import fendato.report.internal.HTMLWriter;
import fendato.report.internal.ImagePainterPaintable;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.SectionPaintable;
import fendato.report.internal.SeparatorPaintable;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextBased;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.PostBindingAttr;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.GroupableInfo;
import fendato.sree.AnalyticRepository;
import fendato.sree.PageLocation;
import fendato.sree.RepletCommand;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.ElementIdentity;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.util.GroupedThread;
import fendato.util.Tool;
import java.awt.Dimension;
import java.awt.Point;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;

public class PageGenerator extends HTMLWriter {
    /**
     * Get a javascript command.
     */
    String getCommand0(RepletCommand cmd, StringBuffer hrefBuf, String win) {
       // Appends a JavaScript call for the command to hrefBuf. Commands whose script assigns the
       // opened window to win return "win." so later script can address that window; all others
       // return the given prefix unchanged.
       if(cmd instanceof RepletCommand.ShowReplet) {
          RepletCommand.ShowReplet cmdo = (RepletCommand.ShowReplet) cmd;
          String reppid = cmdo.getRepletName();

          // A name starting with "#" is an anchor within the current report: scroll to its
          // recorded page location, or refresh the table of contents when no location is known.
          if(!reppid.startsWith("#")) {
             RepletRequest request = cmdo.getRepletRequest();
             String bframe = getTargetFrame(cmdo.getTargetFrame());

             // Without a request, uPageID is passed as a bare JavaScript null rather than the
             // quoted string "null".
             if(request == null) {
		hrefBuf.append("win = " + win + "showReplet0(" +
			       "\"" + servlet + SUtil.getConcat(servlet)
			       + "previousID=" + Tool.byteEncode(id.toString()) + "&" +
			       "previousMode=" + mode + "&" +
			       "previousPn=" + pn + "\", " +
			       "\"" + Tool.byteEncode(reppid) + "\"," +
                   (uPageID == null ? null : ("\"" + uPageID + "\"")) + 
                   ",\"" + Tool.byteEncode(bframe) + "\");");
                return "win.";
	     }

	    String para = getParameterString(request);

	    // Servlet choice, in order: the repository servlet property, then the repository url, then
	    // this servlet when there is no target frame; administrative threads always use this
	    // servlet because that check runs last.
	    String serv = SreeEnv.getProperty("replet.repository.servlet");

	    // fall back to the repository url
	    if(serv == null) {
	       serv = SreeEnv.getProperty("replet.repository.url");
	    }

	    // without a target frame the servlet is used
	    if (serv == null || bframe == null || bframe.length() == 0) {
	       serv = servlet;
	    }

	    // administrative threads always go back to the servlet
	    if (serv != null && GroupedThread.isThreadAdministrative()) {
	       serv = servlet;
	    }

	    hrefBuf.append("win = " + win + "showReplet(" +
                           "\"" + serv + SUtil.getConcat(serv) + "previousID=" + Tool.byteEncode(id.toString()) + "&" +
                           "previousMode=" + mode + "&" +
                           "previousPn=" + pn + "\", " +
                           "\"" + Tool.byteEncode(reppid) + "\", " +
                           "\"" + Tool.byteEncode(request.getRequestName()) + "\", " +
                           para + ")," +
                   (uPageID == null ? null : ("\"" + uPageID + "\"")) + ",\"" + escapeJS(bframe) +
			   "\");");
	    return "win.";
          }
	  else {
	     PageLocation ploc = (PageLocation) targetmap.get(reppid);

	     if(ploc != null) {
                hrefBuf.append(win + "; servlet=\"" + servlet +
                        "\"; scroll(\"" + Tool.byteEncode2(id.toString()) + "\", " +
                        ploc.getPageIndex() + ", " + ploc.getY() + ",\"" + uPageID + "\");");
	     }
	     else {
		hrefBuf.append(
		   "refreshTOC(\"" + Tool.byteEncode2(id.toString()) + "\", \"" + uPageID + "\");");
	     }
	  }
       }
       else if(cmd instanceof RepletCommand.ShowURL) {
        RepletCommand.ShowURL cmdo = (RepletCommand.ShowURL) cmd;
        String url = cmdo.getURL();
		String bframe = getTargetFrame(((RepletCommand.ShowURL) cmd).getTarget());
		url = HTMLUtil.encodeURL(url);
        hrefBuf.append(win + "showURL(\"" + url + "\", \"" + escapeJS(bframe) + "\");");
       }
       else if(cmd instanceof RepletCommand.ShowReport) {
          String bframe = getTargetFrame(
	     ((RepletCommand.ShowReport) cmd).getTargetFrame());
	  String reppid = ((RepletCommand.ShowReport) cmd).getReportName();
	  String version = ((RepletCommand.ShowReport) cmd).getVersion();
	  
	  String serv = servlet;

          hrefBuf.append("win = " + win + "showReport(" +
             "\"" + serv + SUtil.getConcat(servlet) + "previousID=" + Tool.byteEncode(id.toString()) + "&" +
             "previousMode=" + mode + "&" +
             "previousPn=" + pn + "\", " +
             "\"" + Tool.byteEncode(reppid) + "\",\"" + uPageID + 
             "\",\"" + Tool.byteEncode(bframe) + "\"");
	  
	  // The version is an optional trailing argument, so showReport receives four or five
	  // arguments.
	  if(version != null) {
	     hrefBuf.append(",\"" + Tool.byteEncode(version) + "\"");
	  }

	  hrefBuf.append(");");
	  return "win.";
       }
       else if(cmd instanceof RepletCommand.ShowDrill) {
          RepletRequest request = ((RepletCommand.ShowDrill) cmd).getRepletRequest();
          String reppid = ((RepletCommand.ShowDrill) cmd).getRepletName();
	  String bframe = getTargetFrame(
	     ((RepletCommand.ShowDrill) cmd).getTargetFrame());
          String qname = ((RepletCommand.ShowDrill) cmd).getQuery();
	  int down = ((RepletCommand.ShowDrill) cmd).getLinkType();
	    String para = getParameterString(request);

	    // Drill links use the resource URI when one is set, otherwise the servlet.
	    String drillLinkServlet = this.uri == null ? servlet : uri;
	    
	    hrefBuf.append("win = " + win + "showDrill(" +
                           "\"" + drillLinkServlet + SUtil.getConcat(servlet) + "previousID=" + Tool.byteEncode(id.toString()) + "&" +
                           "previousMode=" + mode + "&" +
                           "previousPn=" + pn + "\", " +
                           "\"" + escapeJS(reppid) + "\", " +
                           "\"" + escapeJS(qname) + "\", " +
                           "\"" + escapeJS(request.getRequestName()) + "\", " +
                           para + "), \"" +
			   escapeJS(bframe) + "\", " + down + ");");

	    return "win.";
       }
       else if(cmd instanceof RepletCommand.ShowViewsheet) {
          RepletCommand.ShowViewsheet cmdo = (RepletCommand.ShowViewsheet) cmd;
	  RepletRequest request = cmdo.getRepletRequest();
	  String para = getParameterString(request);
	  String bframe = getTargetFrame(cmdo.getTargetFrame());
	  String reppid = cmdo.getViewsheetName();

          hrefBuf.append("win = " + win + "showViewsheet(" +
                         "\"" + (uri == null ? servlet : uri) + "\", " +
                         "\"" + escapeJS(reppid) + "\", " +
			 "\"" + escapeJS(cmdo.getTitle()) + "\", " +
                         para + "), \"" + uPageID + "\", \"" + escapeJS(bframe) + "\");");

	  return "win.";
       }
       else if(cmd instanceof RepletCommand.ShowMenu ||
               cmd instanceof RepletCommand.SetCursor) {
          // do nothing
       }
       else if(cmd instanceof RepletCommand.PromptParameters) {
          RepletCommand.PromptParameters cmdo =
             (RepletCommand.PromptParameters) cmd;
          String reppid = cmdo.getRequestName();
	  Dimension dim = cmdo.getSize();
	  // The size is sent as width x height, e.g. 400x300.
	  String sizeStr = dim == null ? null : dim.width + "x" + dim.height;

          hrefBuf.append(
	     win + "promptParameters(\"" +
             servlet + "\", " +
             "\"" + Tool.byteEncode2(id.toString()) + "\", " +
             "\"" + escapeJS(reppid) + "\"," +
	     "\"" + uPageID + "\"," +
	     "\"" + sizeStr + "\"," +
	     pn + ", " + mode + ");");
       }
       else if(cmd instanceof RepletCommand.SendRequest) {
          RepletRequest request = ((RepletCommand.SendRequest) cmd).getRepletRequest();
          // Builds alternating name/value pairs, e.g. a single parameter "a" with mode 0 gives new
          // Array("a", "<encoded>", "mode", "0"). Names are only escaped; values are encoded as
          // parameters and then byte-encoded.
          Enumeration params = request.getParameterNames();
          String paraStr = "new Array(";
          boolean hasMode = false;
          int param = 0;
          for (; params.hasMoreElements(); ) {
             if (param > 0) {
                paraStr += ",";
             }
             param++;
             String p = (String) params.nextElement();
             if (p.equalsIgnoreCase("mode")) {
                hasMode = true;
             }
             Object v = request.getParameter(p);
             String encoded = Tool.encodeParameter(v);
             paraStr += "\"" + escapeJS(p) + "\", \"" +
                Tool.byteEncode(encoded) + "\"";
          }
          // Every request carries a mode; the current one is added only when no parameter is named
          // "mode" in any letter case.
          if (!hasMode) {
             if (param > 0) {
                paraStr += ", ";
             }
             paraStr += "\"mode\", \"" + mode + "\"";
          }
          hrefBuf.append(win + "sendRequest(\"" +
             servlet + "\", " +
             "\"" + Tool.byteEncode2(id.toString()) + "\", " +
             "\"" + escapeJS(request.getRequestName()) + "\", " +
             paraStr + "),\"" + uPageID + "\");");
       }
       else if(cmd instanceof RepletCommand.DataBinding) {
          RepletCommand.DataBinding cmdo = (RepletCommand.DataBinding) cmd;
          String fkey = cmdo.getElementID();
	  
	  String funName;

          if (isAnalyticEnabled()) {
             String ofront = cmdo.getOPFront();

             // tables and sections select columns, other elements edit
             // the data selection
             if (ofront.equals("table") || ofront.equals("section")) {
                funName = "selectColumns";
             }
             else {
                funName = "editDataSelection";
             }

             hrefBuf.append(win + " " + funName +"(\"" + escapeJS(fkey) + "\", \"" +
                         ofront + "\", " + "\"" +
                         Tool.byteEncode2(id.toString()) + "\", \"" + servlet + "\");");
          }
	  else {
             SreeLog.print("Edit data binding is not supported!", 3);
	  }
       }
       else if(cmd instanceof RepletCommand.Refresh) {
	  hrefBuf.append(
	     win + "refresh(\"" + Tool.byteEncode2(id.toString()) + "\", " + pn + ",\"" + uPageID + "\");");
       }
       else if(cmd instanceof RepletCommand.Reprint) {
	  hrefBuf.append(
	     win + "reprint(\"" + Tool.byteEncode2(id.toString()) + "\", " + pn + ",\"" + uPageID + "\");");
       }
       else if(cmd instanceof RepletCommand.ScrollTo) {
          RepletCommand.ScrollTo cmdo = (RepletCommand.ScrollTo) cmd;
	  
	  try {
	     // A negative row means the element itself is located, not a row within it. A missing
	     // location or any failure is only logged, and nothing is appended.
	     Point p = (cmdo.getRow() >= 0) ? new Point(0, cmdo.getRow()) : null;
	     PageLocation ploc = engine.getPageLocation(id, cmdo.getElementID(), p);

	     if(ploc != null) {
                hrefBuf.append(win + "scroll(\"" +
                   Tool.byteEncode2(id.toString()) + "\", " +
                   ploc.getPageIndex() + ", " + ploc.getY() + ",\"" + uPageID + "\");");
	     }
	     else {
		SreeLog.print("Element location not found: " + id +
			      " " + cmdo.getElementID() +
			      " " + p, 4);
	     }
	  }
	  catch(Throwable ex) {
	     SreeLog.print(ex, 4);
	  }
       }
       else if(cmd instanceof RepletCommand.ShowStatus) {
          String msg = ((RepletCommand.ShowStatus) cmd).getMessage();
	  hrefBuf.append(win + "window.status=\"" + escapeJS(msg) + "\";");
       }

       return win;
    }

    /**
     * Escape a value for use inside a quoted javascript string literal.
     */
    private static String escapeJS(String str) {
       // A null value stays null rather than becoming an empty string.
       if(str == null) {
          return null;
       }

       StringBuilder sb = new StringBuilder(str.length());

       for(int i = 0; i < str.length(); i++) {
          char c = str.charAt(i);

          // Each of these characters could end the literal, start a new statement or close the
          // enclosing script or HTML attribute; 0x2028 and 0x2029 end a line inside a JavaScript
          // string.
          if(c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' ||
             c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029)
          {
             sb.append(String.format("\\u%04x", (int) c));
          }
          else {
             sb.append(c);
          }
       }

       return sb.toString();
    }

    /**
     * Never returns null. "SELF" in any case maps to "" (the current page); other non-empty names
     * except "undefined" are kept with spaces removed, e.g. "my frame" becomes "myframe".
     * Otherwise the html.showreplet.window property decides between "LinkWindow" and "".
     */
    private String getTargetFrame(String bframe) {
       String forceTarget = SreeEnv.getProperty("html.showreplet.window", "false");

       if(bframe != null && bframe.equalsIgnoreCase("SELF")) {
          return "";
       }
       else if(bframe != null && !bframe.equals("") && !bframe.equalsIgnoreCase("undefined")) {
          if(bframe.indexOf(' ') >= 0) {
             SreeLog.print("IE does not support spaces in window targets " +
               "("+bframe+"). Stripping whitespace.", 3);
             StringBuffer sbuffer = new StringBuffer().append(bframe);

             // Removes every space, one at a time; tabs and other whitespace are kept.
             for(int i = sbuffer.toString().indexOf(" "); i >= 0; i = sbuffer.toString().indexOf(" ")) {
                sbuffer.deleteCharAt(i);
             }

             return sbuffer.toString();
          }
          else {
             return bframe;
          }
       }
       // force all links in the report into the link window
       else if(forceTarget.equalsIgnoreCase("true")) {
          return "LinkWindow";
       }
       // default, open all links in the page where user clicked
       else {
          return "";
       }
    }

    protected boolean supportsEditing(Paintable paintable) {
       ReportElement obj = paintable.getElement();

       return (paintable instanceof TablePaintable) ||
               (paintable instanceof ChartPainterPaintable) ||
               (paintable instanceof SectionPaintable) ||
               (paintable instanceof SeparatorPaintable) || (paintable instanceof ImagePainterPaintable) ||
               (obj instanceof TextBased)||
               (obj instanceof FieldElementDef);
    }

    /**
     * Element location.
     */
    class ElemLoc implements Comparable, Cloneable {
        ElemLoc(String eid) {
            this(eid, new Point(-1, -1));
        }

        ElemLoc(String eid, Point p) {
            this(eid, p, false);
        }

        ElemLoc(String eid, Point p, boolean exact) {
            this.eid = eid;
            this.exact = exact;
            if(p != null) {
               x = p.x;
               y = p.y;
            }
        }

        /**
         * Only the element id is hashed, because equals lets -1 coordinates match any value;
         * locations that equal each other through a wildcard must still land in the same bucket.
         */
        public int hashCode() {
            return eid.hashCode();
        }

        public boolean equals(Object obj) {
            try {
                ElemLoc loc = (ElemLoc) obj;
                // exact match x, y
                boolean xy = exact || loc.exact;

                // A coordinate of -1 acts as a wildcard unless either side is exact, so
                // ElemLoc("t1") equals ElemLoc("t1", new Point(3, 2)) but not an exact ("t1", 3,
                // 2) against ("t1", -1, -1).
                return ((!xy && (x == -1 || loc.x == -1)) || x == loc.x) &&
                       ((!xy && (y == -1 || loc.y == -1)) || y == loc.y) &&
                       eid.equals(loc.eid);
            }
            catch(Exception ex) {
                return false;
            }
        }

        /**
         * Orders by id, then x, then y, with no wildcard; -1 sorts before any real coordinate, so
         * an element-wide entry comes before its cells.
         */
        public int compareTo(Object obj) {
            ElemLoc loc = (ElemLoc) obj;
            int comp = eid.compareTo(loc.eid);

            if(comp == 0) {
               comp = x - loc.x;
            }
            if(comp == 0) {
               comp = y - loc.y;
            }

            return comp;
        }

        public String toString() {
            return eid + "/" + x + "/" + y;
        }

	 public Object clone() {
	    try {
	       return super.clone();
	    }
	    catch (Exception ex) {
	       ReportLog.print(ex, 4);
	    }

	    return null;
	 }

        String eid;
        int x = -1, y = -1;
	private boolean exact = false;
    };

    /**
     * Get the special tag to be added to a cell.
     * return generated html code
     */
    @Override
    protected String writeCellSpecialTag(PrintWriter out, TablePaintable tbls,
                                         int r, int c, Object val) {
       // Returns the closing tags the caller must write after the cell content, innermost first:
       // "</a>" before any "</layer></ilayer>" opened here.
       TableLens table = tbls.getTable();

       // look up the visible table of a table element
       if(tbls.getElement() instanceof TableElementDef && !tbls.isInSection()) {
          TableLens table2 = ((TableElementDef) tbls.getElement()).getVisibleTable();

          if(table2.getColCount() == table.getColCount()) {
             TableLens visible = table2;
          }
       }

       // check if cell has menu
       ElemLoc cell = new ElemLoc(
	  tbls.getElement().getFullName(), new Point(c, r));
       Integer dep = (Integer) menumap.get(cell);
       String endNoBorder = "";

       // wrap a cell that has a menu in a layer
       if(dep != null) {
	  out.println("<ilayer Style=\"position: relative;\">" +
			 "<layer>");
	  endNoBorder = "</layer></ilayer>";
       }

       // check if cell has link
       Object obj = table.getObject(r, c);
       String linkEndTag = endNoBorder;

       // Null and empty cells get no link and no opening anchor.
       if(obj != null && !obj.equals("")) {
          StringBuffer obuf = new StringBuffer();

	  boolean startLink = writeA(obuf, cell, getLink(tbls, cell),
				     null, getToolTip(tbls, cell), null);

	  out.println(obuf.toString());

	  if(startLink) {
	     linkEndTag = "</a>" + endNoBorder;
	  }
       }

       // and table header, add the sort image...
       if(r < tbls.getTable().getHeaderRowCount()) {
          String binding = getLink(tbls, cell);

	  if(binding != null) {
	     BindingAttr bcell = tbls.getBindingAttr();

	     if(bcell != null) {
		PostBindingAttr pcell = bcell.getPostBindingAttr();
		String sobj = obj == null ? "" : obj.toString();

		if(pcell != null) {
		   ColumnSelectionAttr sort = pcell.getSortingAttr();
		   boolean found = false;

		   for(int j = 0; !found && j < sort.getFieldCount(); j++) {
		      Field sortcol = sort.getField(j);

		      boolean matchsort = sortcol.getName().equalsIgnoreCase(sobj);
		      boolean matchord = sortcol.getAttribute().equalsIgnoreCase(sobj);

		      if(matchsort || matchord) {
			 found = true;

			 // order 2, draw down arrow
			 if(sortcol.getOrder() == 2) {
			    return linkEndTag +
				   "<IMG align=middle src='" +
				   getResourceURI("web/images/coldown.gif") + "'>" +
				   "</a>";
			 }
			 // order 1, draw up arrow
			 else if(sortcol.getOrder() == 1)
			 {
			    return linkEndTag +
				   "<IMG align=middle src='" +
				   getResourceURI("web/images/colup.gif") + "'>" +
				   "</a>";
			 }
		      }
		   }
		}
	     }
	  }
       }

       return linkEndTag;
    }

    /**
     * Get the href to do compose.
     * @param op  binding operation
     * @param fkey element id
     * @param msg action
     * @param disp popup tip
     */
    protected String getComposeHref(String op, String fkey, String msg, String disp) {
       // A missing report id is sent as an empty string. The tip is written into the title
       // attribute only when given.
       String reportID = getReportID() == null ? "" : getReportID();
       String href = "<a href=\"javascript: getRoot(self).editElement('op=" + op + "&id=" + Tool.byteEncode(id.toString()) +
	 		   "&reportID=" + Tool.byteEncode(reportID) + 
                  "&elementID=" + Tool.byteEncode(fkey) +
                   "&action=" + msg + "&pn=" + pn + "')\" " +
		      "style=\"text-decoration:none\" ";

       if(disp != null) {
	  href += "title=\"" + disp + "\"";
       }

       return href + ">";
    }

    /**
     * Returns null whenever the element may not be edited: a non-editable or calc-flagged archived
     * paintable, missing or non-editable info, a groupable element without ad hoc, a subreport
     * child, an unlisted id, or any exception.
     */
    protected ElementIdentity getElementIdentity(Paintable paintable) {
       ReportElement obj = paintable.getElement();

       try {
          ElementInfo info = null;

          // for archived report, only certain elements are editable
          if(isArchived() && paintable instanceof BasePaintable) {
             if(!((BasePaintable) paintable).isEditable()) {
                return null;
             }

             // some table_data elements are not editable
             if(paintable instanceof TablePaintable) {
                String key = "__ARCHIVED__CALCTABLE__" + obj.getID();

                if("true".equals(((AnalyticRepository) engine)
                   .getReportProperty(id, key)))
                {
                   return null;
                }
             }
          }

	  // A null element leaves info null, so the null check below returns before the element is
	  // used.
	  if(obj != null) {
	     info = ((AnalyticRepository) engine).getElementInfo(
		obj.getFullName(), id, principal);
	  }

	  // && binds tighter than ||, so the ad hoc check applies only to groupable info.
	  if(info == null ||
	     info instanceof GroupableInfo && !((GroupableInfo) info).isAdhocEnabled() ||
             !info.isEditable())
	  {
	     return null;
	  }

	  boolean idfound = false;
	  String type = obj.getType().toLowerCase();
	  String fullName = obj.getFullName();
	  String eid = obj.getID();

	  // The first entry with the same full name decides. Children of a bean or toc take on their
	  // parent's identity so the menu edits the parent.
	  for(int i = 0; i < elemtypes.length; i++) {
	    if(!elemtypes[i].getFullName().equals(fullName)) {
	      continue;
	    }
		
	    idfound = true;
			
	    String pType = elemtypes[i].getParentType();
	    String parentType = pType == null ? "" : pType.toLowerCase();
			
	    // if subreport, do nothing
	    if(parentType.equals("subreport")) {
	      return null;
	    }
			
	    // if bean or toc, treat it as part of parent
	    if(parentType.equals("bean") || parentType.equals("toc")) {
	      type = parentType;
	      fullName = elemtypes[i].getParentFullName();
	      eid = elemtypes[i].getParentID();
	    }
	    else {
	      type = elemtypes[i].getType();
	    }
			
	    break;
	  }

	  // id not found, only a table of contents is kept
	  if(!idfound) {
	    // An element that is not listed survives only when its id ends with "__TOC".
	    if(!eid.endsWith("__TOC")) {
	      return null;
	    }
	  }

	   String idstr = null;
		
	   if(!eid.endsWith("__TOC")) {
	      idstr = eid;
	   }
	   else {
	      // A TOC identity uses the full name cut at the last dot, e.g. "rpt.toc1" gives "rpt"
	      // with type "toc". A dot at index 0 or no dot keeps the element id.
	      int idx1 = fullName.lastIndexOf('.');

              if(idx1 > 0) {
		 type = "toc";
		 fullName = fullName.substring(0, idx1);
		 idstr = fullName;
              }
              else {
		 idstr = eid;
	      }
	   }

	   return new ElementIdentity(idstr, fullName, type);
       }
       catch(Exception iex) {
          SreeLog.print(iex, 4);
       }

       return null;
    }

    /**
     * get onclick and menu attrs
     */
    protected String getOnMouseDown(Paintable paintable,
				    String href, boolean noMenu) {
       // The menu attribute comes before the onclick script; noMenu suppresses only the menu.
       String menuTag = noMenu ? "" : getMenuTag(paintable, href);
       String onclickHTML = getOnClickHTML(paintable, href);
       String ret = "";

       if(menuTag.length()>0) {
	  ret += menuTag;
       }
       if (onclickHTML.length()>0) {
	 ret += onclickHTML;
       }

       return ret;
    }

    protected String getOnClickHTML(Paintable paintable, String href) {
       // Only field painters with a non-empty mouse-down script produce a call, named "click" plus
       // the field name.
       if(paintable instanceof PainterPaintable) {
	  Painter painter = ((PainterPaintable) paintable).getPainter();

	  if(painter instanceof FieldPainter) {
              FieldPainter fPainter = (FieldPainter)painter ;

	      String mousedown = fPainter.getOnMouseDown();
	      if (mousedown!=null && mousedown.length()>0) {
	         return "click" + fPainter.getName() + "();";
	   }
	  }
       }
       return "";
    }

    /**
     * Get the context menu tag.
     */
    protected String getMenuTag(Paintable paintable, String href) {
       // Cube tables and charts need the "Olap" web extension; every other editable type needs
       // "Adhoc".
       if(isAnalyticBarAvailable() && !isPreviewMode() &&
          supportsEditing(paintable))
       {
	  ElementIdentity ident = getElementIdentity(paintable);

	  if(ident == null) {
	     return "";
	  }
	  else if(!WebService.isWebExtEnabled(engine, principal,
                "Adhoc") && !ident.getType().toLowerCase().equals("cube_table")&&
               !ident.getType().toLowerCase().equals("cube_chart"))
          {
	     return "";
          }
          else if(!WebService.isWebExtEnabled(engine, principal,
                "Olap") &&
                  (ident.getType().toLowerCase().equals("cube_table") ||
                   ident.getType().toLowerCase().equals("cube_chart")))
          {
	     return "";
          }

          return " oncontextmenu=\"" +
                  "showPopupMenu('" + escapeJS(ident.getFullName()) + "', '" +
		  ident.getType().toLowerCase() + "', '" +
		  Tool.byteEncode(ident.getID()) + "', " +
		  "true, event, false);\"";
       }
       else {
	  return "";
       }
    }

    @Override
    protected String getResourceURI(String file) {
       // A set URI takes precedence over the servlet for resources, and the file name is
       // URL-encoded.
       if(uri == null) {
          return servlet + SUtil.getConcat(servlet) + "op=Resource&name=" + Tool.encodeURL(file);
       }
       else {
	    return uri + SUtil.getConcat(uri) + "op=Resource&name=" + Tool.encodeURL(file);
       }
    }

    @Override
    protected String getImageURI(String file) {
       // The image type comes from the image.type property, "png" by default.
       if(uri == null) {
          return servlet + SUtil.getConcat(servlet) + "op=ImageFile&name=" + Tool.encodeURL(file) +
            "&ImageType=" + SreeEnv.getProperty("image.type", "png");
       }
       else {
	  return uri + SUtil.getConcat(uri) + "op=ImageFile&name=" + Tool.encodeURL(file) +
	    "&ImageType=" + SreeEnv.getProperty("image.type", "png");
      }
    }

    /**
     * Set the URI used in resource and image retrieval.
     */
    public void setURI(String uri) {
      // dialogCss is derived from the URI, so it is rebuilt here and keeps "default.css" until
      // this is called.
      this.uri = uri;
      // update the default.css
      dialogCss = getResourceURI(SreeEnv.getProperty("html.tool.dialog.css", "/fendato/sree/internal/markup/default.css"));
    }

    private String dialogCss = "default.css";
    /**
     * Keyed by ElemLoc, so lookups follow its wildcard equality.
     */
    protected Hashtable menumap = new Hashtable();

    protected String servlet;
    protected Object id;
    // current user for security checks
    protected Principal principal;
    protected String uPageID;
    protected RepletRepository engine;
    protected ElementIdentity[] elemtypes;
    /**
     * Sent as previousMode and as the default request mode.
     */
    private int mode = 0;
     // visited target hashmap
    private Hashtable targetmap = new Hashtable();

    /**
     * When null, resource, image and some link URLs fall back to the servlet.
     */
    private String uri = null;
}
