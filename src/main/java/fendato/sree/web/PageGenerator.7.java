package fendato.sree.web;
import fendato.report.Hyperlink;
import fendato.report.LinkedShapePainter;
import fendato.report.Paintable;
import fendato.report.ReportElement;
import fendato.report.TableElement;
import fendato.report.TableLens;
import fendato.report.event.ReportEvent;
import fendato.report.event.SectionSelectionEvent;
import fendato.report.event.SelectionEvent;
import fendato.report.internal.BasePaintable;
import fendato.report.internal.BindingInfo;
import fendato.report.internal.HTMLWriter;
import fendato.report.internal.LinkedShapePainterPaintable;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.info.ElementInfo;
import fendato.sree.AnalyticRepository;
import fendato.sree.EventHandler;
import fendato.sree.PageLocation;
import fendato.sree.RepletCommand;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.event.MouseClickEvent;
import fendato.sree.event.MouseEntryEvent;
import fendato.sree.event.RepletMenuEvent;
import fendato.sree.event.RequestEvent;
import fendato.sree.security.SecurityEngine;
import fendato.util.OrderedMap;
import fendato.util.Tool;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * This class generates HTML code to represent a report page.
 */
public class PageGenerator extends HTMLWriter {
	
	protected String servlet;
	protected Object id;
	protected Principal principal;
	protected String uPageID;
	protected RepletRepository engine;
	
	protected Hashtable menumap = new Hashtable(); // loc -> Integer(idx)	
	protected CommandMap linkmap = new CommandMap(); // loc -> action
	protected CommandMap entermap = new CommandMap(); // loc -> action
	protected CommandMap exitmap = new CommandMap(); // loc -> action

	protected Hashtable reqmap = new Hashtable(); // req name -> replet name	
	protected Hashtable imgmapmap = new Hashtable(); // elem name -> imgmap
	protected DHTMLPage dhtml;
	protected String concatOp = "?";
	private int mode = 0;
	private Hashtable elemmap = new Hashtable(); // elem name -> paintables
	private String pagemenu = null;
	private Hashtable paintablemap; // id(elem) -> paintables
	
	/**
	 * Get user id.
	 */
	protected static String getUserID(String userName) {
		// Keeps the text after the first '=', e.g. "uid=abc" gives "abc". Without '=' the whole
		// name is returned, and null or empty gives "".
		userName = userName == null || userName.equals("") ? ""
			: userName.substring(userName.indexOf("=") + 1);

		return userName;
	}
	
	/**
	 * Write the meta tag to the browser
	 */
	private void writeMETA(PrintWriter writer, String name) {
		if(page == null) {
			return;
		}
		// The property key uses the lower-cased name, e.g. "Keywords" reads "report.keywords". No
		// tag is written when the page or the property is missing.
		String content = (String) page.getProperty("report." + name.toLowerCase());

		if(content != null) {
			writer.println("<META NAME=\"" + name + "\" CONTENT=\"" + content + "\">");
		}
	}

	/**
	 * Get all email address of all members
	 */
	private String getEmailAddresses() {
		// The result is "a;b;c|", with a trailing '|' only when there is at least one address. It
		// is empty when a security provider is set or the lookup fails.
		StringBuffer ret = new StringBuffer();

		// external security provider? can't get to it.
		if(!SreeEnv.getProperty("security.provider", "").equals("")) {
			return "";
		}

		try {
			String[] arr = SecurityEngine.getSecurity().getIndividualEmailAddresses();

			if(arr != null && arr.length > 0) {
				for(int i = 0; i < arr.length; i++) {
					if(i > 0) {
						ret.append(';');
					}

					ret.append(arr[i]);
				}

				ret.append('|');
			}
		}
		catch(Exception ex) {
			SreeLog.print(ex, 4);
		}

		return ret.toString();
	}

	/**
	 * Handle all client side event handlers in the page.
	 */
	protected void processClientEvents() throws RemoteException {
		int menuIdx = 1;
		Vector jscripts = new Vector(); // keep order of menus
		Hashtable menudata = new Hashtable(); // menuitem/loc -> command
		
		EventHandler handler = engine.getEventHandler(id);

		for(Enumeration evs = handler.getEventActions(); evs.hasMoreElements(); ) {
			EventHandler.EventAction action = (EventHandler.EventAction) evs.nextElement();
			Point pt = handler.getEventLocation(action.event);
			// A missing event location becomes (-1,-1), the wild card for any column and row.
			pt = pt == null ? new Point(-1, -1) : pt;
			RepletCommand cmd = (action.command != null && action.command.getCommandCount() > 0) ?
				action.command.getCommand(0) : null;

			// show menu?
			if(cmd instanceof RepletCommand.ShowMenu) {
				if(!(action.event instanceof MouseClickEvent) &&
					!(action.event instanceof SelectionEvent)) {
					continue;
				}

				ReportEvent ev = (ReportEvent) action.event;
				RepletCommand.ShowMenu menuev = (RepletCommand.ShowMenu) cmd;
				Vector pts = new Vector();

				// table element?
				if(ev.getElementID() != null) {
					PageLocation loc = ((AnalyticRepository) engine).
						getPageLocation(id, ev.getElementID(), null);
					Paintable paintable = loc == null ? null :
						engine.getPage(id, loc.getPageIndex()).getPaintable(loc.getPaintableIndex());
					TableLens table = null;

					if(paintable != null && paintable instanceof TablePaintable) {
						table = ((TablePaintable) paintable).getTable();
					}

					// A row-level menu (column -1) on a table is expanded so each column of that
					// row gets a menu of its own.
					if(table != null && pt.x == -1) {
						for(int i = 0; i < table.getColCount(); i++) {
							pts.add(new Point(i, pt.y));
						}
					}
					else {
						pts.add(pt);
					}
				}
				else {
					pts.add(pt);
				}

				for(int i = 0; i < pts.size(); i++) {
					pt = (Point) pts.elementAt(i);
					
					// page level menu?
					if(ev.getElementID() == null) {
						pagemenu = getPrefix() + "pagemenu";
						jscripts.addElement(pagemenu);
						dhtml.writeScript(pagemenu + " = new Menu('" + pagemenu + "', [");

						for(int j = 0; j < menuev.getItems().length; j++) {
							if(j > 0) dhtml.writeScript(",");
							dhtml.writeScript("'" + menuev.getItems()[j] + "'");
						}

						dhtml.writeScript("], 'null/-1/-1');\n");
					}
					else if(elemmap.get(ev.getElementID()) != null && menuIdx < 20) { // max menus
						ElemLoc loc = new ElemLoc(ev.getElementID(), pt);

						dhtml.writeScript("menu" + menuIdx + " = new Menu('menu" + menuIdx + "', [");

						for(int j = 0; j < menuev.getItems().length; j++) {
							if(j > 0) dhtml.writeScript(",");
							dhtml.writeScript("'" + menuev.getItems()[j] + "'");
						}

						dhtml.writeScript("],'" + loc + "');\n");
						dhtml.writeScript("mt" + menuIdx + " = new MenuTrigger('mt" + menuIdx + "', '" +
							getResourceURI("web/images/menuarrow.gif") + "');\n");
						jscripts.addElement("menu" + menuIdx);
						jscripts.addElement("mt" + menuIdx);
						menumap.put(loc, new Integer(menuIdx));
						menuIdx++;
					}
				}
			}
			else if(action.event instanceof MouseClickEvent) {
				MouseClickEvent ev = (MouseClickEvent) action.event;
				ElemLoc loc = new ElemLoc(ev.getElementID(), pt);
				Vector v = (Vector) elemmap.get(ev.getElementID());

				for(int i = 0; v != null && i < v.size(); i++) {
					Paintable p = (Paintable) v.get(i);

					if(p instanceof TablePaintable) {
						// if not inside the table, not part of link
						if(pt != null && !isInPageRegion(pt, (TablePaintable) p)) {
							continue;
						}
					}
					else if(!(p instanceof PainterPaintable) ||
						!(((PainterPaintable) p).getPainter() instanceof LinkedShapePainter)) {
						// if not a table or linked shape, only the row can be used
						if(pt != null) {
							// This changes the Point itself, so later paintables of the same
							// element also see column -1.
							pt.x = -1;
						}

						loc = new ElemLoc(ev.getElementID(), pt);
					}

					if(p instanceof LinkedShapePainterPaintable) {
						prepareLinkedShapeCommand((LinkedShapePainterPaintable) p, loc, action.command);
					}
					else {
						linkmap.put(loc, getCommand(action.command));
					}
				}
			}
			else if(action.event instanceof MouseEntryEvent) {
				MouseEntryEvent ev = (MouseEntryEvent) action.event;
				ElemLoc loc = new ElemLoc(ev.getElementID(), pt);

				// optimization: ignore set cursor command
				if(action.command.getCommandCount() == 1 &&
					action.command.getCommand(0) instanceof RepletCommand.SetCursor) {
					continue;
				}

				// 504 is the mouse entered event id
				if(ev.getID() == 504) {
					// Any other id is stored as a mouse-exit command.
					entermap.put(loc, getCommand(action.command));
				}
				else {
					exitmap.put(loc, getCommand(action.command));
				}
			}
			else if(action.event instanceof RepletMenuEvent) {
				RepletMenuEvent ev = (RepletMenuEvent) action.event;
				Object item = ev.getMenuItem();
				ElemLoc loc = new ElemLoc(ev.getElementID(), pt);

				// The key is the menu item, '/', then the location. menuAction below tests
				// incoming items against these keys.
				menudata.put(item + "/" + loc,
					getCommand(action.command));
			}
			else if(action.event instanceof SelectionEvent) {
				SelectionEvent ev = (SelectionEvent) action.event;

				// a section selection is located on the section row
				if(ev instanceof SectionSelectionEvent) {
					SectionSelectionEvent sev = (SectionSelectionEvent) ev;
					// The event location is ignored for section selections.
					pt = new Point(-1, sev.getRow());
				}

				ElemLoc loc = new ElemLoc(ev.getElementID(), pt);

				if(action.command != null && action.command.getCommandCount() > 0) {
					linkmap.put(loc, getCommand(action.command));

					Vector v = (Vector) elemmap.get(ev.getElementID());

					for(int i = 0; v != null && i < v.size(); i++) {
						Paintable p = (Paintable) v.get(i);

						if(p instanceof LinkedShapePainterPaintable) {
							prepareLinkedShapeCommand((LinkedShapePainterPaintable) p,
								loc, action.command);
						}
					}
				}
			}
			// request name -> replet name mapping, so request command can be handled
			else if(action.event instanceof RequestEvent && action.command.getCommandCount() == 1 &&
				action.command.getCommand(0) instanceof RepletCommand.ShowReplet) {
				String replet = ((RepletCommand.ShowReplet) action.command.getCommand(0)).getRepletName();
				RepletRequest req = ((RequestEvent) action.event).getRepletRequest();

				reqmap.put(req.getRequestName(), replet);
			}
		}

		// update selections
		SelectionEvent[] arr =
			engine.getRegisteredSelections(id);

		for(int i = 0; i < arr.length; i++) {
			String elem = arr[i].getElementID();
			PageLocation loc = ((AnalyticRepository) engine)
				.getPageLocation(id, elem, null);
			Paintable p = loc == null ? null :
				engine.getPage(id, loc.getPageIndex()).getPaintable(loc.getPaintableIndex());
			ReportElement e = p == null ? null : p.getElement();

			// freehand tables get no selection links
			if(e != null && e instanceof TableElement) {
				TableElementDef tbl = (TableElementDef) e;

				if(tbl.getFreehandLayout() != null) {
					continue;
				}

				if(tbl.getSummaryAttr() instanceof CrosstabAttr) {
				}
			}
	
			Point[] pts = null;

			if(arr[i] instanceof SectionSelectionEvent) {
				int row = ((SectionSelectionEvent) arr[i]).getRow();

				// section selection is on the row itself
				pts = new Point[] {new Point(-1, row)};
			}
			else {
				// Any failure, such as an item that is not a Point, leaves pts null, so this
				// selection gets no link.
				try {
					Point pt = (Point) arr[i].getItem();

					// With no item, there is one link per bound row of the element's paintables.
					// If none carries a BindingInfo, a single null point is used. If the element
					// has no paintables, no link is made.
					if(pt == null) {
						Vector paintables = (Vector) paintablemap.get(elem);

						if(paintables != null) {
							Vector vec = new Vector();

							for(int j = 0; j < paintables.size(); j++) {
								Object bptObject = ((BasePaintable)paintables.get(j)).getUserObject();

								if(bptObject instanceof BindingInfo) {
									BindingInfo info = (BindingInfo) bptObject;
									vec.add(new Point(-1, info.getRow()));
								}
							}

							if(vec.size() == 0) {
								pts = new Point[]{pt};
							}
							else {
								pts = new Point[vec.size()];
								vec.copyInto(pts);
							}
						}
					}
					else {
						pts = new Point[]{pt};
					}
				}
				catch(Throwable ex) {
					// ignore errors here
				}
			}

			if(pts != null) {
				for(int j = 0; j < pts.length; j++) {
					ElemLoc l = new ElemLoc(elem, pts[j]);
					String type = "";
					ElementInfo bindingInfo = ((AnalyticRepository) engine).getElementInfo(elem, id, principal);

					// "&type=section" is appended only for elements inside a section.
					if(bindingInfo != null && bindingInfo.isInSection()) {
						type = "&type=section";
					}

					String cmd = "SelectionEvent" + uPageID +
							"&ID=" + Tool.byteEncode2(id.toString()) +
							"&pn=" + pn + "&mode=" + mode + type + "&loc=" + l;

					// Opens the selection request in the same window. concatOp joins the servlet
					// path and the query.
					linkmap.put(l, "void(window.open(\"" + servlet + concatOp + "op=" +
						cmd + "\", self.name));");
				}
			}
		}

		// generate onload scripts to init menus. all the init scripts are
		// written first, then the menu constructors.
		for(int i = 0; i < jscripts.size(); i++) {
			// Init calls run on load, after the CSS and DIV writers below have run inline. Both
			// follow menu creation order.
			dhtml.writeOnLoadScript(jscripts.elementAt(i) + ".init();\n");
		}

		for(int i = 0; i < jscripts.size(); i++) {
			dhtml.writeScript(jscripts.elementAt(i) + ".writeCSS();\n");
			dhtml.writeScript(jscripts.elementAt(i) + ".writeDIV();\n");
		}
		
		// Errors from flushCSS are caught in the browser so the rest of the script still runs.
		dhtml.writeScript("try {\n   flushCSS();\n} catch(ex) {}\n");
		
		dhtml.writeScript("function menuAction(item) {\n");

		dhtml.writeScript("var re = null;\n");

		// match each menu id with items to find a match
		for(Enumeration mids = menudata.keys(); mids.hasMoreElements(); ) {
			String item = (String) mids.nextElement();

			// replace -1 (any) locations with a digit pattern
			String[] parts = Tool.split(item, '/');
		  
			// Fields 2 and 3 of the item/location key that equal -1 become a pattern for any
			// integer, so a menu bound to every row or column matches a concrete location. The
			// Java literal yields -?[\\d]+ in the script, which the JavaScript string turns into
			// -?[\d]+.
			if(parts.length >= 3 && "-1".equals(parts[2])) {
				parts[2] = "-?[\\\\d]+";
			}

			if(parts.length >= 4 && "-1".equals(parts[3])) {
				parts[3] = "-?[\\\\d]+";
			}

			StringBuffer sb = new StringBuffer();

			for(int i = 0; i < parts.length; i++) {
				if(i > 0) {
					sb.append('/');
				}
				
				sb.append(parts[i]);
			}

			// The pattern is anchored only at the start, so it matches any item whose text begins
			// with the key.
			dhtml.writeScript("re = new RegExp('^" + sb.toString() + "');\n");
			dhtml.writeScript("if(re.test(item)) { " + menudata.get(item) + "; return; }\n");
		}

		// report menu event if anything else failed
		dhtml.writeScript("window.open('" + servlet + concatOp + "op=MenuEvent" + uPageID +
			"&ID=" + Tool.byteEncode(id.toString()) + "&pn=" + pn + "&mode=" + mode +
			"&item=' + escape(item), self.name);\n");

		dhtml.writeScript("};\n");
	}

	/**
	 * Generate image maps for Hyperlink.Refs.
	 */
	private void processHyperlinks() {
		for(int i = 0; i < page.getPaintableCount(); i++) {
			if(!(page.getPaintable(i) instanceof BasePaintable)) {
				continue;
			}

			BasePaintable bpt = (BasePaintable) page.getPaintable(i);

			if(bpt.getElement() == null) {
				continue;
			}

			String elem = bpt.getElement().getFullName();

			// remember the elements the paintables
			ElemLoc l = new ElemLoc(elem);
			// This collects each element's paintables in page order. processClientEvents reads
			// this map, so this must run first or element menus and click links find nothing.
			Vector v = (Vector) elemmap.get(elem);

			if(v == null) {
				elemmap.put(elem, v = new Vector());
			}

			v.add(bpt);

			// x is the paintable index, y the bound row of non-table paintables
			l.x = i;

			if(!(bpt instanceof TablePaintable)
			   && !(bpt instanceof LinkedShapePainterPaintable)
			   && bpt.getUserObject() instanceof BindingInfo) {
				l.y = ((BindingInfo) bpt.getUserObject()).getRow();
			}

			if(bpt instanceof PainterPaintable) {
				PainterPaintable ppt = (PainterPaintable) bpt;

				if(ppt.getHyperlink() == null) {
					// linked shape painter?
					Map imgmap = new OrderedMap();
					Enumeration areas = ppt.getHyperlinkAreas();
					boolean valid = areas.hasMoreElements();

					while(areas.hasMoreElements()) {
						Shape shape = (Shape) areas.nextElement();
						((LinkedShapePainterPaintable) ppt).getHyperlink(shape);
						Hyperlink.Ref[] refs = ((LinkedShapePainterPaintable) ppt).getHyperlinks(shape);
						// For equal shapes, the first command is kept.
						LinkedShapeCommand lscommand = (LinkedShapeCommand) imgmap.get(shape);

						if(lscommand == null) {
							lscommand = new LinkedShapeCommand();
							lscommand.cmd = getCommand(refs);
						}

						imgmap.put(shape, lscommand);
					}

					// Elements without hyperlink areas get no image map.
					if(valid) {
						imgmapmap.put(bpt.getElement().getFullName(), imgmap);
					}
				}
			}
		}
	}

	/**
	 * Check if the row or column in within the table.
	 */
	private boolean isInPageRegion(Point pt, TablePaintable tpaintable) {
		Rectangle bound = tpaintable.getTableRegion();
		TableLens table = tpaintable.getTable();
		// header columns always count as inside
		boolean rvalid = pt.x < table.getHeaderColCount() ||
			pt.x >= bound.x && pt.x <= bound.x + bound.width;
		// header rows always count as inside
		boolean cvalid = pt.y < table.getHeaderRowCount() ||
			pt.y >= bound.y && pt.y <= bound.y + bound.height;

		return rvalid && cvalid;
	}

	// command linked to a region of a linked shape painter. command can be
	// different depending on the region (shape) selected.
	protected static class LinkedShapeCommand {
		public String cmd;
		public String entercmd; // mouse entered
		public String exitcmd; // mouse exited
		public String altcmd; // alt (tooltip) text

		@Override
		public String toString() {
			return "LinkedShapeCommand[url:" + cmd + ", enter: " + entercmd + ", exit:" +
				exitcmd + ", alt:" + altcmd + "]";
		}
	}

	// sorted map of element locations to commands, with -1 as wild card
	static class CommandMap {
		void put(ElemLoc loc, String cmd) {
			// locs must stay sorted for binarySearch to work, so its elements have to be mutually
			// Comparable. An equal location replaces the stored command instead of adding a second
			// one.
			int idx = Collections.binarySearch(locs, loc);

			if(idx >= 0) {
				links.setElementAt(cmd, idx);
				return;
			}

			// binarySearch returned minus the insertion point minus one; this recovers the
			// insertion point so locs stays sorted and links stays parallel to it, e.g. -3 becomes
			// 2.
			idx = - (idx + 1);
			locs.insertElementAt(loc, idx);
			links.insertElementAt(cmd, idx);
			// Once any stored location has a negative column or row, the flag stays set. get only
			// tries the matching wild-card lookups when a flag is set.
			xwild = xwild ? true : loc.x < 0;
			ywild = ywild ? true : loc.y < 0;
		}

		/**
		 * For a location (e,3,5) this joins with "; " the commands stored at (e,3,5), (e,-1,5),
		 * (e,3,-1) and (e,-1,-1), skipping absent ones. It returns null when none match. Maps
		 * under 50 entries use a linear scan for exact matches instead.
		 */
		String get(ElemLoc loc) {
			if(locs.size() < 50) {
				return get0(loc);
			}
			else {
				StringBuffer sb = new StringBuffer();
				// Work on a copy so the caller's location is not changed while x and y are set to
				// -1.
				ElemLoc loc2 = (ElemLoc) loc.clone();
				int idx = Collections.binarySearch(locs, loc2);
				int x = 0;
				int y = 0;

				// exact match
				if(idx >= 0) {
					sb.append(links.elementAt(idx).toString());
				}

				// column wild card?
				if(loc2.x >= 0 && xwild) {
					x = loc2.x;
					loc2.x = -1;
					idx = Collections.binarySearch(locs, loc2);

					if(idx >= 0) {
						if(sb.length() > 0) {
							sb.append("; ");
						}

						sb.append(links.elementAt(idx));
					}

					// Restore the column so the row and both-wild-card lookups start from the
					// original point.
					loc2.x = x;
				}

				// row wild card?
				if(loc2.y >= 0 && ywild) {
					y = loc2.y;
					loc2.y = -1;
					idx = Collections.binarySearch(locs, loc2);

					if(idx >= 0) {
						if(sb.length() > 0) {
							sb.append("; ");
						}

						sb.append(links.elementAt(idx));
					}

					loc2.y = y;
				}

				// both wild cards?
				if(loc2.x >= 0 && loc2.y >= 0 && xwild && ywild) {
					loc2.y = -1;
					loc2.x = -1;
					idx = Collections.binarySearch(locs, loc2);

					if(idx >= 0) {
						if(sb.length() > 0) {
							sb.append("; ");
						}

						sb.append(links.elementAt(idx));
					}
				}

				return sb.length() > 0 ? sb.toString() : null;
			}
		}

		private String get0(ElemLoc loc) {
			StringBuffer sb = new StringBuffer();

			// linear scan for small maps
			for(int i = 0; i < locs.size(); i++) {
				if(locs.elementAt(i).equals(loc)) {
					if(sb.length() > 0) {
						sb.append("; ");
					}

					sb.append(links.elementAt(i));
				}
			}

			return sb.length() > 0 ? sb.toString() : null;
		}

		public int size() {
			return locs.size();
		}

		public void clear() {
			locs.clear();
			links.clear();
		}

		Vector locs = new Vector();
		Vector links = new Vector();
		boolean xwild = false;
		boolean ywild = false;
	}
}
