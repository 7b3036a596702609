package fendato.sree.web;

import fendato.report.Hyperlink;
import fendato.report.Paintable;
import fendato.report.StylePage;
import fendato.report.TableLens;
import fendato.report.internal.HTMLWriter;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextPaintable;
import fendato.report.io.Builder;
import fendato.sree.PageLocation;
import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.ViewerAction;
import fendato.sree.internal.ElementIdentity;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SearchInfo;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

public class PageGenerator extends HTMLWriter {
  /**
   * Get the tooltip for the paintable components.
   */
  private String getToolTip(Paintable paintable, ElemLoc loc) {
    String tip2 = null;
    Hyperlink.Ref[] hyperlinks = null;
    Object obj = null;

    if(paintable instanceof TablePaintable) {
      TablePaintable p = (TablePaintable) paintable;
      hyperlinks = p.getHyperlinks(loc.y, loc.x);
    }
    else if(paintable instanceof PainterPaintable) {
      hyperlinks = ((PainterPaintable)paintable).getHyperlinks();
    }
    else if(paintable instanceof TextPaintable) {
      hyperlinks = ((TextPaintable)paintable).getHyperlinks();
    }

    // A tooltip taken from the hyperlinks wins. The enter command's status text is only the
    // fallback when that gives null.
    tip2 = getToolTip(hyperlinks);

    if(tip2 == null) {
      String tip = entermap.get(loc);
      int tipIndex = tip == null ? -1 : tip.indexOf("window.status=");

      if(tipIndex >= 0) {
	// Searching from 12 chars past the start of "window.status=" still lands before its end, so
	// this finds the first double quote of the assigned value. A value in single quotes yields no
	// tooltip.
	int tipIndex2 = tip.indexOf('"', tipIndex + 12);
	int tipIndex3 = tip.indexOf('"', tipIndex2 + 1);

	// The tipIndex2 > 0 test rejects -1 when no quote follows. The text between the first two
	// quotes becomes the tip.
	if(tipIndex2 > 0 && tipIndex3 > tipIndex2) {
	  tip2 = tip.substring(tipIndex2 + 1, tipIndex3);
	}
      }
    }

    return tip2;
  }

  private boolean isServletParam(String name) {
    return servletParams.contains(name);
  }

  private String getToolbarButton(String link, String name, String filename) {
    String img = "";
    boolean textOption = SreeEnv.getProperty("html.toolbar.text", "false")
	                        .equalsIgnoreCase("true");
    String label = name;

    // The trailing "..." is removed before the catalog lookup and then added back. For example,
    // "Print..." is looked up as "Print" and shown as the translation followed by "...".
    if(name.endsWith("...")) {
      label = name.substring(0, name.lastIndexOf("..."));
      label = catalog.getString(label);
      label += "...";
    }
    else {
      label = catalog.getString(label);
    }

    if(textOption) {
      String clr = SreeEnv.getProperty("html.toolbar.font",
	                              "000000");

      // It's the CSS string
      if(clr.startsWith("#")) {
	 clr = clr.substring(1);
      }

      img += "<A HREF=\"" + link + "\">";
      img += "<font color=\"#" + clr + "\"><b>" + label + "</b></font>";
      img += "</A>";
    }
    else {
      // A set uri takes precedence over the servlet as the base of the image URL.
      String prev = uri == null ? servlet : uri;
      String imgsrc = prev + SUtil.getConcat(prev);
      String buttonset = SreeEnv.getProperty("repository.buttonset",
				       "/fendato/sree/web/images/buttonsets/");

      imgsrc += "op=Resource&name=" + buttonset + filename;
      img += "<a href=\"" + link + ";\">";
      img += "<img src=\"" + imgsrc + "\" border=\"0\" alt=\"" + label +
             "\" title=\"" + label + "\">";
      img += "</a>";
    }

    return img;
  }

  private String[] getTableHeaderColNames() throws IOException {
    int pcount = engine.getPageCount(id);
    PageLocation loc = new PageLocation();
    StylePage page = null;
    Properties props = new Properties();
    // Properties serves as a string set, so duplicate header names from several tables or pages
    // collapse into one entry. The seeded empty key means the result always contains "".
    props.setProperty("", "");

    // A negative page count is treated as unknown, so the scan goes on until getPage returns null.
    while(loc.getPageIndex() < pcount || pcount < 0) {
      if(loc.getPageIndex() != -1) {
	page = engine.getPage(id, loc.getPageIndex());

	if(page == null) {
	  break;
	}
      }

      if(loc.getPaintableIndex() >= 0) {
	Paintable paintable = page.getPaintable(loc.getPaintableIndex());

	if(paintable instanceof TablePaintable) {
	  TableLens table = ((TablePaintable)paintable).getTable();

	  if(table.getHeaderRowCount() > 0) {
	    Rectangle bounds = ((TablePaintable)paintable).getTableRegion();
	    // Only row 0 is read, over two column ranges: the table's header columns and the columns
	    // of this paintable's region. A column in both ranges is added twice, but the set keeps it
	    // once.
	    int[][] intervals = {{0, table.getHeaderColCount()},
				 {bounds.x, bounds.x + bounds.width}};

	    for(int i = 0; i < intervals.length; i++) {
	      for(int j = intervals[i][0]; j < intervals[i][1]; j++) {
		Object obj = table.getObject(0, j);

		if(obj != null) {
		  props.setProperty(obj.toString(), obj.toString());
		}
	      }
	    }
	  }
	}
      }

      // Once past the last paintable, move to paintable 0 of the next page.
      loc.setPaintableIndex(loc.getPaintableIndex() + 1);

      if(loc.getPaintableIndex() >= page.getPaintableCount()) {
	loc.setPageIndex(loc.getPageIndex() + 1);
	loc.setPaintableIndex(0);
      }
    }

    String[] arr = new String[props.size()];
    arr = (String[]) props.values().toArray(arr);
    Tool.qsort(arr, true);

    return arr;
  }

  private String localize(String str, Catalog srv, Catalog html) {
    // A bare "/" or an empty string is returned unchanged, without a catalog lookup.
    if("/".equals(str) || "".equals(str)) {
      return str;
    }

    String[] arr = Tool.split(str, "/");
    String result = "";

    for(int i = 0; i < arr.length; i++) {
      // The catalog is chosen by the whole path, not per segment, so every segment uses the same
      // catalog. For example, "a/b" becomes translate("a") + "/" + translate("b").
      if(SUtil.isMyReport(str)) {
	result += srv.getString(arr[i]);
      }
      else {
	result += html.getString(arr[i]);
      }

      if(i < arr.length - 1) {
	result += "/";
      }
   }

   return result;
  }

  protected static class LinkedShapeCommand {
     public String cmd;
     public String entercmd;
     public String exitcmd;
     public String altcmd;

     public String toString() {
       StringBuilder sb = new StringBuilder();
       sb.append("LinkedShapeCommand[");
       sb.append("url:");
       sb.append(cmd);
       sb.append(", enter: ");
       sb.append(entercmd);
       sb.append(", exit:");
       sb.append(exitcmd);
       sb.append(", alt:");
       sb.append(altcmd);
       sb.append("]");
       return sb.toString();
     }
  }

  // compare the page location
  protected Comparator pageLocationComp = new Comparator() {
      // Orders locations by page index first, then by paintable index within the same page.
      public int compare(Object o1, Object o2) {
         PageLocation l1 = (PageLocation) o1;
         PageLocation l2 = (PageLocation) o2;

         if(l1.getPageIndex() < l2.getPageIndex()) {
            return -1;
         }
         else if(l1.getPageIndex() > l2.getPageIndex()) {
            return 1;
         }

         if(l1.getPaintableIndex() < l2.getPaintableIndex()) {
            return -1;
         }
         else if(l1.getPaintableIndex() > l2.getPaintableIndex()) {
            return 1;
         }

         return 0;
      }
  };

  protected String getCSSReportID() {
    // Created once from the current time, so the id stays the same for the life of this generator.
    if(cssReportID == null) {
      cssReportID = "rcss" + System.currentTimeMillis();
    }

    return cssReportID;
  }

  public void setPreviousURL(String previousURL) {
    this.previousURL = previousURL;
  }

  // format options
  static final int[] formatTypes = Builder.getSupportedExportTypes();
  static final String[] formatOpts = new String[formatTypes.length];
  /**
   * zoomOpts and zoomStrs are parallel arrays, so both must keep the same order and length.
   */
  static final double[] zoomOpts = {0.5, 0.75, 0.85, 1, 1.5, 2};
  static final String[] zoomStrs = {"50%", "75%", "85%", "100%", "150%",
                                    "200%"};
  static final Color HICOLOR = new Color(0xCC, 0x33, 0x33);
  static Image newlineMarker = null;
  protected ArrayList cellstyles = new ArrayList();
  protected String prepath;

  static {
      // formatOpts is parallel to formatTypes: entry i is the option for export type i.
      for(int i = 0; i < formatTypes.length; i++) {
          formatOpts[i] = Builder.getFormatOption(formatTypes[i]);
      }
  }

  protected String servlet;
  protected PageLocation highlighted;
  protected ArrayList highlights = new ArrayList();
  protected Object id;
  protected String alias;
  protected Principal principal;
  protected String uPageID;
  protected RepletRepository engine;
  protected SearchInfo lastSearch;
  protected String reportid;
  protected Hashtable menumap = new Hashtable();
  protected CommandMap linkmap = new CommandMap();
  protected CommandMap entermap = new CommandMap();
  protected CommandMap exitmap = new CommandMap();
  protected Hashtable reqmap = new Hashtable();
  protected Hashtable imgmapmap = new Hashtable();

  protected DHTMLPage dhtml;
  protected ElementIdentity[] elemtypes;

  protected Catalog catalog = null;
  protected Catalog userCatalog = null;
  protected String concatOp = "?";
  protected int pwadj;
  protected boolean fromMetaTemplate = false;
  protected String rtype;

  private int xadj;
  private String form = "";
  private int currmap = 1;
  private boolean frameSupported = true;
  private boolean floatToolbarSupported = true;
  private boolean forcePDFPopup = false;
  private boolean bursting = false;
  private boolean subreport = false;
  private boolean isSystem = false;
  private boolean paramOnly = false;
  private boolean archived = false;
  private int mode = 0;
  private boolean layoutOk = true;
  private Hashtable targetmap = new Hashtable();
  private ViewerAction[] actions;
  private String dialogCss = "default.css";
  static int winidx = 1;
  private String[] formatStrs;
  private boolean newReport = false;
  private boolean needSetFocus = true;
  private String uri = null;
  private HashSet servletParams = new HashSet();
  private Hashtable elemmap = new Hashtable();
  private String pagemenu = null;
  private boolean hasDateField = false;
  private int rmode = 2;
  private double zoom = 1;
  /**
   * These take the inherited ratios at construction time, so the starting values stay available
   * after the ratios change.
   */
  private double o_xratio = xratio;
  private double o_yratio = yratio;
  private double o_tableratio = tableratio;
  private String cssReportID = null;
  private int mapCounter = 1;
  private String oldAction;
  private Hashtable paintablemap;
  private String previousURL; // previous page link
}
