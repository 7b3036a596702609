package fendato.sree.web;
import fendato.report.XSessionManager;
import fendato.sree.RepletException;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.ArchiveReportComparer;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.web.portal.PortalSkin;
import fendato.sree.web.portal.PortalStyle;
import fendato.uql.corba.CorbaHandler;
import fendato.util.Catalog;
import fendato.util.Tool;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DHTMLBean {
	String rootUrl;
	Object key;
	protected RepletRepository engine;
	HttpServlet servlet;
	protected String servletName;
	boolean repositorySort = true;
	// true to open repository in new window
	boolean newwindow = false;
	protected boolean isInitializing = false;
	Vector orbInitParameters = new Vector();	

	/**
	 * Collects name/value pairs from sreeparm comments in a page; returns an empty table when
	 * there are none.
	 */
	public Hashtable getUserParms(String tagpage) 
	{
		// A lowercased copy is searched so the tag matches in any case, but text is cut from the
		// original, so names and values keep their case; this relies on both strings sharing the
		// same indexes.
		String str = tagpage.toLowerCase();
		Hashtable userParms = new Hashtable();
		
		int pos1 = 0;
		int pos2 = 0;
		
		// while we find a userparm tag ...
		while ((pos1 = str.indexOf("<!--sreeparm",pos2)) > -1) {
			// is there an end after this tag?
			pos2 = str.indexOf("-->",pos1);
			if (pos2 > -1) {
				// gives us a (name = value) pair (that we hope for ...)
				String pairStr = tagpage.substring(pos1+12,pos2);
				// is there an equals sign?
				int p = pairStr.indexOf("=");
				if (p > -1) {
					// then get the name and value
					String key = pairStr.substring(0, p);
					String value = pairStr.substring(p+1);
					key=key.trim();
					value=value.trim();
					// put in the hash table
					userParms.put(key, value);
				}
			}
			else {
				// unterminated tag, nothing more to read
				break;
			}
		}
		return userParms;
	}

	/**
	 * Delete and Report work with any servlet. The list, tree, archive and prototype operations
	 * work only with a ServletRepository, where an unknown operation yields an empty map; other
	 * servlets get an error body.
	 */
	private Hashtable getFunctionUnsupported(String oper, RepletRequest repReq, HttpServletRequest req, HttpServletResponse res, PrintWriter writer,String uPageID,boolean first_time) throws Exception {
	    Hashtable map = new Hashtable();
		
		if (oper.equals("Delete")) {
			map=processDelete(repReq, req, res, writer, uPageID);
		} 
		else if (oper.equals("Report")) {
			map=processReport(repReq, req, res, writer, uPageID);
		} 
		else if (servlet instanceof ServletRepository) {
		    if ((oper == "") || oper.equals("RepletList")) {
				map = processRepletList(repReq, req, res, writer, uPageID,first_time);
			}
			else if (oper.equals("RepletTree")) {
				map=processRepletTree(repReq, req, res, writer, uPageID);
			}
			else if (oper.equals("ArchiveAdm")) {
				map=processArchiveAdm(repReq, req, res, writer, uPageID);
			}
			else if (oper.equals("PrototypeList")) {
				map=processPrototypeList(repReq, req, res, writer, uPageID);
			}
		}
		else {
		    map.put("sree.body",error(Catalog.getString("Function Unsupported")));
		}
		return map;
	}
	
	private Hashtable processRestart(RepletRequest repReq, HttpServletRequest req, HttpServletResponse res, PrintWriter writer,String uPageID) throws IOException, RepletException {
		Hashtable returnMap = new Hashtable();
		// Raised for the whole reload and cleared only after the reply is written.
		isInitializing = true;
		finalize();
		engine = null;
		
		XSessionManager.restart(key);

		// re-set properties
		String prop = SreeEnv.getProperty(key, "sree.home");
		
		if(prop != null) {
			System.getProperties().put("sree.home", prop);
		}
		
		// Lookup order for the properties file: the sree.properties setting, then sree.properties
		// under sree.home if that file exists, then each class path entry, checking
		// dir/sree.properties and then dir/fendato/sree/sree.properties.
		prop = SreeEnv.getProperty(key, "sree.properties");
		
		if(prop == null || prop.equals("")) {
			prop = SreeEnv.getProperty(key, "sree.home");
			
			if(prop != null) {
				prop += File.separator + "sree.properties";
				File file = new File(prop);
			
				if(!file.exists()) {
					prop = null;
				}
			}
		}
		
		if(prop == null) {
			String cpath = System.getProperty("java.class.path");
			String sep = System.getProperty("path.separator");
			StringTokenizer tok = new StringTokenizer(cpath, sep);
			
			while(tok.hasMoreTokens()) {
				String dir = tok.nextToken();
				prop = dir + File.separator + "sree.properties";
				File file = new File(prop);
				
				if(file.exists()) {
					break;
				}
				
				prop = dir + File.separator + 
					"fendato/sree/sree.properties";
				file = new File(prop);
				
				if(file.exists()) {
					break;
				}
			}
		}
		
		if(prop != null) {
			System.getProperties().put("sree.properties", prop);
		}
		
		SreeEnv.setProperty(key, "sree.properties", prop);
		SreeEnv.init(key, prop);
		
		// re-init ORB with the stored init parameters
		if(orbInitParameters.size() > 0) {
			Enumeration enumeration = orbInitParameters.elements();
			
			while(enumeration.hasMoreElements()) {
				// Each stored parameter must have the form "name=value" and is split at the first
				// "="; one without "=" makes substring throw.
				String param = (String) enumeration.nextElement();
				SreeEnv.setProperty(key, 
					param.substring(0, param.indexOf("=")),
					param.substring(param.indexOf("=") + 1));
			}
			
			// The ORB is reinitialized only when parameters were stored, and it gets the full
			// reread property set.
			CorbaHandler.init(null, SreeEnv.getProperties(key));
		}
		
		// Must follow SreeEnv.init so the new properties are used.
		initEnv();
		initMap();
		// send a reply 
		res.setContentType("text/html");
		writer.println("ok");
		isInitializing = false;
		// Tells the caller the response has already been written.
		returnMap.put("resUsed", "true");
		return returnMap;
	}
	
	private Hashtable processRepletTree(RepletRequest repReq, HttpServletRequest req, HttpServletResponse res, PrintWriter writer,String uPageID) throws IOException, RepletException {
		Hashtable returnMap = new Hashtable();
		StringBuffer sreeHeader = new StringBuffer();
		StringBuffer sreeOnload = new StringBuffer();
		StringBuffer sreeBody = new StringBuffer();
		int i;
		// Counts every link emitted, replets and archive reports alike, from 1, so each link opens
		// its own named window: RepletWindow1, RepletWindow2 and so on.
		int cnt = 1;

		Principal principal = getPrincipal(req);
		String[] paths = engine.getRepletNames(principal);
		SUtil.sortReplets(paths, repositorySort);

		copyResource("/fendato/sree/web/tree1.html", sreeHeader);
		sreeHeader.append("function loadData() {\n");
		sreeHeader.append("treeData = new Collection();\n");
		sreeHeader.append("treeData.add(new RootNode('root','Report Repository','" + rootUrl + "','',''));\n");
		String[] path = new String[0];

		for(i = 0; i < paths.length; i++, cnt++) {
			String[] pa = Tool.split(paths[i], "/");
			int k = 0;

			// Leading empty segments, as from a name starting with "/", are skipped before the
			// comparison.
			for(int t = 0; t < pa.length; t++) {
				if(!pa[t].equals(""))
					break;

				k++;
			}

			// Names are sorted, so a path usually shares leading folders with the one before it. k
			// becomes the first segment that differs from the previous path, and only segments
			// from k onward are emitted, so each shared folder node is written once.
			for(int j = k; j < Math.min(pa.length, path.length); j++) {
				if(!pa[j].equals(path[j])) {
					k = j;
					break;
				}
			}

			for(int j = k; j < pa.length; j++) {
				String parent = j > k ? 
					getTreeNodeID(pa, j - 1) : "root";
				// Spaces become &nbsp; in both the parent ID and the label.
				parent = Tool.replaceAll(parent, " ", "&nbsp;");

				if(j == pa.length - 1) {
					sreeHeader.append("treeData.add(new LinkNode('" + parent +
						"','" + Tool.replaceAll(pa[j], " ", "&nbsp;") + "','"  + 
						servletName + "?" + "op=Replet" + uPageID + "&name=" + 
						HTMLUtil.encode(paths[i]) + "&outtype=REPORT" +
						"','RepletWindow" +  cnt + "',''));\n");
				}
				else
					sreeHeader.append("treeData.add(new FolderNode('" + 
						getTreeNodeID(pa, j) +
						"','" + parent + "','" + Tool.replaceAll(pa[j], " ", "&nbsp;") +
						"','','','',''));\n");
			}

			path = pa;
		}

		String[] folders = engine.getArchiveFolders(principal);

		for(i = 0; i < folders.length; i++) {
			String[][] reports = engine.getArchiveReports(
	    		folders[i], principal);
			Tool.qsort(reports, 0, reports.length-1, repositorySort, 
				new ArchiveReportComparer());

			for(int j = 0; j < reports.length; j++, cnt++) {
				String name = "Archive/" + reports[j][0];
				String[] pa = Tool.split(name, "/");
				int k = 0;

				// path still holds the last replet path here, so archive entries continue the same
				// comparison; the "Archive/" prefix groups them all under one folder.
				for(int t = 0; t < Math.min(pa.length, path.length); t++) {
					if(!pa[t].equals(path[t])) {
						k = t;
						break;
					}
				}

				// Example: after "Archive/Monthly/A", the entry "Archive/Monthly/B" gives k = 2,
				// so only the link for B is added, under the node ID built for segment 1.
				for(int t = k; t < pa.length; t++) {
					String parent = t > 0 ? 
						getTreeNodeID(pa, t - 1) : "root";
					parent = Tool.replaceAll(parent, " ", "&nbsp;");

					if(t == pa.length - 1) {
						String icon = SUtil.getTypeIconName(reports[j][1]);

						sreeHeader.append("treeData.add(new LinkNode('" + parent + 
							"','" + Tool.replaceAll(pa[t], " ", "&nbsp;") + "','"  + 
							servletName + "?" + "op=Report" + uPageID + "&name=" + 
							HTMLUtil.encode(reports[j][0]) + 
							"','RepletWindow" + cnt + "','" + icon + "'));\n");
					}
					else
						sreeHeader.append("treeData.add(new FolderNode('" + getTreeNodeID(pa, t) +
							"','" + parent + "','" + Tool.replaceAll(pa[t], " ", "&nbsp;") +
							"','','','',''));\n");
				}

				path = pa;
			}
		}

		sreeHeader.append("defaultImageURL = '" + servletName + "?op=Resource&name=web%2fimages%2f';\n");

		String header = SreeEnv.getProperty("html.repository.header", "");
		String footer = SreeEnv.getProperty("html.repository.footer", "");
		String headerOut = header;
		String footerOut = footer;
		// The <br> checks run on lowercased copies so "<BR>" also counts, while the emitted text
		// keeps its case.
		header = header.toLowerCase();
		footer = footer.toLowerCase();

		// Example: header "Reports" becomes "Reports<br>" and footer "Notes" becomes "<br>Notes";
		// an empty header or footer stays empty.
		if(!header.trim().endsWith("<br>") && header.length() != 0)
			headerOut += "<br>";
		if(!footer.trim().startsWith("<br>") && footer.length() != 0)
			footerOut = "<br>" + footerOut;

		sreeHeader.append("prefixHTML = '" + headerOut + "';\n");
		sreeHeader.append("suffixHTML = '" + footerOut + "';\n");
		sreeHeader.append("winOptions = '");
		sreeHeader.append("';\n");
		sreeHeader.append("trailingHTML = '");
		sreeHeader.append("';\n");

		boolean frames = SreeEnv.getProperty(key, 
			"html.viewer.frameset", "false").equalsIgnoreCase("true");

		// With html.viewer.frameset on, the tree gets a 180 pixel column beside the page frame.
		// Otherwise the page frame has zero width, and links go to html.page.frame, or to no named
		// target when newwindow is set.
		if(frames) {
			sreeHeader.append("pageTarget='pageFrame';\n");
		}
		else if(!newwindow) {
			sreeHeader.append("pageTarget='" +
				SreeEnv.getProperty(key, "html.page.frame", "") + "';\n");
		}
		else {
			sreeHeader.append("pageTarget='';\n");
		}

		copyResource("/fendato/sree/web/tree2.html", sreeHeader);

		if(frames) {
			sreeOnload.append("<FRAMESET COLS=\"180,*\" onLoad=\"start()\">");
			sreeBody.append("<FRAME NAME=\"treeFrame\" SRC=\"" + servletName + 
				"?op=Blank" + uPageID + "\" MARGINWIDTH=2 MARGINHEIGHT=2 " + 
				"SCROLLING=Auto>");
			sreeBody.append("<FRAME NAME=\"pageFrame\" SRC=\"" + rootUrl +
				"\" MARGINWIDTH=8 MARGINHEIGHT=4 " + "SCROLLING=Auto>");
		}
		else {
			sreeOnload.append("<FRAMESET COLS=\"*,0\" border=0 onLoad=\"start()\">");
			sreeBody.append("<FRAME NAME=\"treeFrame\" SRC=\"" + servletName +
				"?op=Blank" + uPageID + "\" MARGINWIDTH=0 MARGINHEIGHT=0 " +
				"SCROLLING=Auto FRAMEBORDER=0 noresize>");
			sreeBody.append("<FRAME NAME=\"pageFrame\" SRC=\"" + servletName +
				"?op=Blank" + uPageID + "\" MARGINWIDTH=0 MARGINHEIGHT=0 " +
				"FRAMEBORDER=0 SCROLLING=no noresize>");
		}

		returnMap.put("sree.header" , sreeHeader);
		returnMap.put("sree.onload" , sreeOnload);
		returnMap.put("sree.body" , sreeBody);
		return returnMap;
	}
	
	private Hashtable processRepletList(RepletRequest repReq, HttpServletRequest req, HttpServletResponse res, PrintWriter writer,String uPageID,boolean first_time) throws IOException, RepletException {			
		Hashtable returnMap = new Hashtable();
		// Set before the try so it is present even when building the portal fails.
		returnMap.put("html.character.encode", getCharacterEncode());
		
		try {
			Principal principal = getPrincipal(req);
			String user = principal.getName();
			
			// With no signed-on user the client is sent to RepletTree, and the map, now carrying
			// op, is returned without portal content.
			if(user == null || user.equals("")) {
				//if nobody log on, show the report tree
				returnMap.put("op","RepletTree");
				HTMLUtil.transferLink(writer, servletName, returnMap);
				return returnMap;
			}
		
			// replet list
			returnMap.put("SERVLET" , servletName);
		
			PortalRegistry registry = PortalRegistry.getRegistry(key, 
				user);
			String[] dnames = registry.getDashBoardNames();
			
			PortalStyle style = registry.getPortalStyle();
			PortalSkin skin = style.getPortalSkin();
			
			// The first dashboard opens only on the first request, and only if the user has one.
			if(first_time && dnames.length > 0) {
				returnMap.put("start.command", "self.top.winLocation('" + servletName +
				"?op=DashBoard&name=" + dnames[0] + "',false); ");
			}
				
			returnMap.put("report.title" , style.getBrowserTitle());
			
			// use fixed heights
			int titleHeight = 80;
			int menuToolbarHeight = 18;
			int footerHeight = 20;
			
			returnMap.put("toolbar.height" , String.valueOf(menuToolbarHeight));
			boolean isMenu = style.getCommandType() == 1;
			if (isMenu) {
				returnMap.put("MENU" , "true");
			}
			// Without command type 1 both a toolbar and isLeft are set; with it, the toolbar needs
			// dashboard type 2 and isLeft needs type 3.
			boolean isToolbar = !isMenu || style.getDashboardType() == 2;
			if (isToolbar) {
				returnMap.put("TOOLBAR" , "true");
			}
			
			boolean isTree = style.isTree();
			returnMap.put("isTree" , new Boolean(isTree));
			boolean isLeft = !isMenu || style.getDashboardType() == 3;
			returnMap.put("isLeft" , new Boolean(isLeft));

			if(style.isFooterVisible()) {
				returnMap.put("FOOTER" , "true");
				returnMap.put("footer.align" , Tool.getAlignmentString(style.getFooterAlign()));
				returnMap.put("footer.background" , "#" + HTMLUtil.colorToHTMLString(skin.getFooterBackground()));
				returnMap.put("footer.foreground" , "#" + HTMLUtil.colorToHTMLString(skin.getFooterForeground()));
				returnMap.put("footer.data" , style.getFooterData());

				returnMap.put("footer.fontname" , skin.getFooterFont().getFamily() );
				returnMap.put("footer.fontstyle" , skin.getFooterFont().getStyle() + "");
				returnMap.put("footer.fontsize" , skin.getFooterFont().getSize() + "");
			}
			else {
				footerHeight = 0;
			}
			
			returnMap.put("footer.height" , String.valueOf(footerHeight));
				
			StringBuffer frameset = new StringBuffer();
			String blankPage = servletName + "?op=Blank";
			String titlePage = servletName + "?op=dashboard_portalTitle";
			String toolbarPage = servletName + "?op=dashboard_portalToolbar";
			String treePage = servletName + "?op=dashboard_portalTree";
			String listPage = servletName + "?op=dashboard_portalList";
			String welcomePage = servletName + "?op=dashboard_portalWelcome";

				// title
			if(style.isTitleVisible() || style.isFooterVisible()) {
				frameset.append("<frameset rows='" +
					(style.isTitleVisible() ? titleHeight + "," : "") + "*" +
					(style.isFooterVisible() ? "," + footerHeight : "") + 
					"' " +
					" frameborder='no' border='0' framespacing='0'>\n");
			}

			if(style.isTitleVisible()) {
				frameset.append("<frame name='titleFrame' scrolling='no' noresize src='" + 
					titlePage + "'>\n");
			}

			// Dashboard type 2 puts an 18 pixel bar of menu, toolbar and image columns (140,*,38)
			// above the content. Other types use a 20% left column with the menu above the tree.
			if(style.getCommandType() == 1) {
				if(style.getDashboardType() == 2) {
					frameset.append("<frameset onLoad='start()' rows='" + menuToolbarHeight +
						",*' frameborder='no' border='0' framespacing='0'>\n");
						frameset.append("<frameset cols='140,*,38' frameborder='no' border='0' framespacing='0'>\n");
						frameset.append("<frame name='menuFrame' scrolling='no' noresize src='"+
							blankPage+"'>\n");
						frameset.append("<frame name='toolbarFrame' scrolling='no' noresize src='"+
							toolbarPage+"'>\n");
						frameset.append("<frame name='toolbarImageFrame' scrolling='no' noresize src='"+
							blankPage+"'>\n");
						frameset.append("</frameset>\n");

						// With a tree, the list frame starts on the welcome page; without one, it
						// starts on the list page.
						if(style.isTree()){
							frameset.append("<frameset cols='25%,*' frameborder='no' border='0' framespacing='0'>\n");
							frameset.append("<frame name='treeFrame' scrolling='auto' src='"+
								treePage+"'>\n");
							frameset.append("<frame name='listFrame' scrolling='auto' src='"+
								welcomePage+"'>\n");
							frameset.append("</frameset>\n");
						}
						else {
							frameset.append("<frame name='listFrame' scrolling='auto' noresize src='"+
								listPage+"'>\n");
						}

						frameset.append("</frameset>\n");
				}
				else {
						frameset.append("<frameset onLoad='start()' cols='20%,*' frameborder='no' border='0' framespacing='0'>\n");
						frameset.append("<frameset rows='"+menuToolbarHeight+",*' frameborder='no' border='0' framespacing='0'>\n");
						frameset.append("<frame name='menuFrame' scrolling='no' noresize src='"+
							blankPage+"'>\n");
						frameset.append("<frame name='treeFrame' scrolling='auto' src='"+
							treePage+"'>\n");
						frameset.append("</frameset>\n");

						if(style.isTree()){
							frameset.append("<frame name='listFrame' scrolling='autos' src='"+
								welcomePage+"'>\n");
						}
						else {
							frameset.append("<frame name='listFrame' scrolling='autos' src='"+
								listPage+"'>\n");
						}

						frameset.append("</frameset>\n");
				}
			}
			else if(style.getCommandType() == 3 || style.getCommandType() == 2) {
				frameset.append("<frameset onLoad='start()' rows='" + menuToolbarHeight + 
					",*' frameborder='no' border='0' framespacing='0'>\n");
				frameset.append("<frameset cols='*,38' frameborder='no' border='0' framespacing='0'>\n");
				frameset.append("<frame name='toolbarFrame' scrolling='no' noresize src='"+
					toolbarPage+"'>\n");
				frameset.append("<frame name='toolbarImageFrame' scrolling='no' noresize src='"+
					blankPage+"'>\n");
				frameset.append("</frameset>\n");

				frameset.append("<frameset cols='20%,*' frameborder='no' border='0' framespacing='0'>\n");
	
				frameset.append("<frame name='treeFrame' scrolling='auto' src='"+
					treePage+"'>\n");

				if(style.isTree()) {
					frameset.append("<frame name='listFrame' scrolling='auto' src='"+
						welcomePage+"'>\n");
				}
				else {
					frameset.append("<frame name='listFrame' scrolling='auto' src='"+
						listPage+"'>\n");
				}

				frameset.append("</frameset>\n");
				frameset.append("</frameset>\n");
			}

			if(style.isFooterVisible()) {
				frameset.append("<frame name='footerFrame' scrolling='auto' noresize src='"+
					blankPage+"'>\n");
			}

			if(style.isTitleVisible() || style.isFooterVisible()) {
				frameset.append("</frameset>\n");
			}

			returnMap.put("portal.frameset" , frameset);
		} 
		catch (Exception e){
			SreeLog.print(e);
		}
		return returnMap;
	}
}
