package fendato.sree.web;

import fendato.report.Common;
import fendato.report.event.SectionSelectionEvent;
import fendato.report.event.SelectionEvent;
import fendato.sree.PageLocation;
import fendato.sree.RepletException;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SearchCond;
import fendato.sree.SearchCondition;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.event.RepletMenuEvent;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.util.Catalog;
import fendato.util.Tool;
import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.security.Principal;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DHTMLBean {
    Properties props;
    Object key;
    protected RepletRepository engine;
    protected String servletName;
    String htmlDir;
    protected String encode = "UTF-8";
    boolean pdfattach = true;
    Hashtable idmap = new Hashtable();
    Hashtable imagemap = new Hashtable();
    Hashtable imageage = new Hashtable();
    Hashtable lastSearchMap = new Hashtable();
    Hashtable lastCondMap = new Hashtable();
    Hashtable lastFindCond = new Hashtable();

    // comparison operators used by find, indexed by the oper request parameter
    static final int[] comp_opts =
            { 1031, 1032, 11, 9, 10, 514, 516, 257, 259, 261, 262 };

    // mode value
    static int NORMAL;

    private Hashtable processRefresh(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException, RepletException
    {
    	String md = req.getParameter("mode");
    	int mode = NORMAL;
		try{
			mode = Integer.parseInt(md);
		}catch(Exception e){
			mode = NORMAL;
		}
		Hashtable returnMap = new Hashtable();

    	String id = getRepletID(req);
    	// fails on a missing or invalid page number
    	Integer.parseInt(repReq.getString("pn"));
        idmap.put(id,new Date());
        engine.generate(id, null);
        returnMap = showPage(id, 0, props, uPageID, getPrincipal(req), mode);
        return returnMap;
    }

    private Hashtable processResource(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException, RepletException
    {
    	Hashtable returnMap = new Hashtable();
        StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
    	String name = req.getParameter("name");

        if(name.toLowerCase().endsWith(".gif"))
        	res.setContentType("image/gif");
        else if(name.toLowerCase().endsWith(".jpg"))
        	res.setContentType("image/jpeg");
        else if(name.toLowerCase().endsWith(".png"))
        	res.setContentType("image/png");
        else if(name.toLowerCase().endsWith(".js"))
        	res.setContentType("application/x-javascript");
        else
        	res.setContentType("text/html");

        try {
            OutputStream outer = res.getOutputStream();
            HTMLUtil.copyResource(name, outer);
            outer.close();
            writer.flush();
            returnMap.put("resUsed", "true");  
        }
        catch(Throwable e) {
            sreeBody1.append(error("Resource not found: " + name));
        }

        returnMap.put("sree.header",sreeHeader1);
        returnMap.put("sree.onload",sreeOnload1);
        returnMap.put("sree.body",sreeBody1);

        return returnMap;
    }

    private Hashtable processImage(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException, RepletException
    {
    	Hashtable returnMap = new Hashtable();
        StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
        
		String imageType = req.getParameter("ImageType");
		String bg =	req.getParameter("bg");
		boolean isBg = bg != null && bg.equals("true");
		
		if(imageType != null && imageType.equalsIgnoreCase("jpeg"))
			res.setContentType("image/jpeg");
		else
			res.setContentType("image/png");
		
        try {
            String name = req.getParameter("name");

            // security, prevent access to all files outside of htmlDir
            if(!name.startsWith(htmlDir) ||
               !Paths.get(name).normalize().startsWith(Paths.get(htmlDir).normalize()))
            {
                sreeBody1.append(error("Illegal directory: " + name));
            }
            else {
            	File file = null;
                file = new File(name);

                OutputStream out = res.getOutputStream();

                synchronized (imagemap) {
                    Image img = (Image) imagemap.get(name);

                    if(img != null) {
                        imagemap.remove(name);
                        imageage.remove(name);
                        
						if(isBg) {
							addNetscapeCache(name, img);
						}
						
						Common.writeImage(img, out, imageType);
                    }
					else {
						img = isBg ? getNetscapeCache(name) : null;
						
						if(img != null) {
							Common.writeImage(img, out, imageType);
						}
						else {
							if(!file.exists()) {
								throw new FileNotFoundException("File not found: " + name);
							}
							InputStream inp = new FileInputStream(name);
							Tool.copyTo(inp, out);
						}
					}

					out.flush();
					returnMap.put("resUsed", "true");
                }
            }
        }
        catch(Throwable e) {
            SreeLog.print(e);
            sreeBody1.append(error("Image not found: " +
                req.getParameter("name")));
        }
        
        returnMap.put("sree.header",sreeHeader1);
        returnMap.put("sree.onload",sreeOnload1);
        returnMap.put("sree.body",sreeBody1);
        return returnMap; 
    }

    private Hashtable processPage(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException
    {
        Hashtable returnMap = new Hashtable();
        StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
        String md = req.getParameter("mode");
        int mode = NORMAL;
		try{
			mode = Integer.parseInt(md);
		}catch(Exception e){
			mode = NORMAL;
		}
        String id = getRepletID(req);

        // show error message instead of dialog
        if(id == null) {
            sreeBody1.append(error("ID missing from request"));
            returnMap.put("sree.header",sreeHeader1);
	        returnMap.put("sree.onload",sreeOnload1);
	        returnMap.put("sree.body",sreeBody1);
            return returnMap;
        }

        // check permission before access
        String name = id.substring(0, id.lastIndexOf('.'));
        Principal principal = getPrincipal(req);

        if(!engine.checkPermission(principal, name, 'r') &&
            !engine.checkPermission(principal, SUtil.getFolder(name), 'r'))
        {
            sreeBody1.append(error("Access not allowed: " + name));
            returnMap.put("sree.header",sreeHeader1);
            returnMap.put("sree.onload",sreeOnload1);
            returnMap.put("sree.body",sreeBody1);
            return returnMap;
        }
        
        idmap.put(id, new Date());

        String pnstr = req.getParameter("pn");
        int pn = 0;

        if(pnstr == null) {
            pnstr = req.getParameter("pn1");

            if(pnstr == null) {
                sreeBody1.append(error("Page number missing from request"));
            }
            else {
                // expected first page being numbered 1, but generator regards
                // it as 0
                pn = Integer.parseInt(pnstr) - 1;
            }
        }
        else {
            pn = Integer.parseInt(pnstr);
        }

        lastSearchMap.remove(id);
        lastCondMap.remove(id);
        lastFindCond.remove(id);
        returnMap = showPage(id, pn, props, uPageID, getPrincipal(req), mode);
        return returnMap;
    }

    private Hashtable processTOC(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException
    {
    	String md = req.getParameter("mode");
    	int mode = NORMAL;
		try{
			mode = Integer.parseInt(md);
		}catch(Exception e){
			mode = NORMAL;
		}
        Hashtable returnMap = new Hashtable();
        String id = getRepletID(req);
        String[] tocs = engine.getTargetPaths(id);
        PageLocation[] locs = engine.getTargetLocations(id);
        idmap.put(id, new Date());

        String[] ops = new String[locs.length];

        for(int i = 0; i < ops.length; i++) {
            ops[i] = "op=Page" + uPageID + "&ID=" + HTMLUtil.encode(id) + "&mode=" + mode + "&pn=" + 
                locs[i].getPageIndex() + "#target" + locs[i].getPaintableIndex() + "_" +
                locs[i].getItem();
        }
        returnMap = showTree(tocs, "Report",
        	"", ops, req.getParameter("target"), uPageID);
        return returnMap;
    }

    private Hashtable processBlank(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException
    {
    	Hashtable returnMap = new Hashtable();
    	StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
        returnMap.put("sree.header",sreeHeader1);
        returnMap.put("sree.onload",sreeOnload1);
        returnMap.put("sree.body",sreeBody1);
        return returnMap;
    }

    private Hashtable processExport(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws Exception
    {
    	Hashtable returnMap = new Hashtable();
    	String id = getRepletID(req);
    	String format = repReq.getString("format");
        idmap.put(id, new Date());

        if(format.equalsIgnoreCase("PDF")) {
            // on IE, the pdf.output.attachment property decides whether the
            // PDF is sent as attachment
            if(isIE(props)) {
              String p = SreeEnv.getProperty(key, "pdf.output.attachment", "embed");
  	          pdfattach = p.equalsIgnoreCase("true");
            }

            // embed the PDF in an html page
            if(!pdfattach && isIE(props)) {
                writer.println("<html><meta http-equiv=\"Content-Type\" "+
                               "content=\"text/html; charset=" + encode +
                               "\">" +
                               "<body leftmargin=0 topmargin=0 " +
                  "scroll=no>");

                // the embedded PDF is loaded from this servlet
                writer.println("<embed width=100% height=100% fullscreen=yes src=\"" +
                               servletName +
                               "?op=Export" +
                               "&format=PDF2&ID=" + HTMLUtil.encode(id) +
                               "\"></body></html>");
                writer.flush();
            }
            else {
              showPDF(res, id);
            }
        }
        else if(format.equalsIgnoreCase("PDF2")) {
            showPDF(res, id);
        }
        else {
            showExport(res, id, format, true);
        }
        returnMap.put("resUsed", "true");
        return returnMap;
    }

    private Hashtable processPDFResource(RepletRequest repReq,
    	HttpServletRequest req, HttpServletResponse res,
    	PrintWriter writer, String uPageID)
    	throws Exception
	{
    	Hashtable returnMap = new Hashtable();
		String id = getRepletID(req);
		idmap.put(id, new Date());

		showPDFResource(res, id);
		returnMap.put("resUsed", "true");
		return returnMap;
	}

    private Hashtable processMenuEvent(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException
    {
    	Hashtable returnMap = new Hashtable();
        StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
        String md = req.getParameter("mode");
        int mode = NORMAL;
		try{
			mode = Integer.parseInt(md);
		}catch(Exception e){
			mode = NORMAL;
		}

        // handle menu event
        try {
            String str = req.getParameter("item");
            String[] arr = Tool.split(str, '/');
            String mitem = arr[0];
            String eid = null;
            Point item = null;

            if(arr.length > 1) {
                eid = arr[1];
            }

            if(arr.length == 4) {
                item = new Point(
                    Integer.parseInt(arr[2]),
                    Integer.parseInt(arr[3]));

                if(item.x < 0 && item.y < 0) {
                    item = null;
                }
            }

            RepletMenuEvent event = new RepletMenuEvent("", eid, item, mitem);
            String id = getRepletID(req);
            idmap.put(id, new Date());
            int pn = 1;

            try {
                pn = Integer.parseInt(req.getParameter("pn"));
            }
            catch(Throwable ex) {
            }

            returnMap = process(id, pn, engine.handleEvent(id, event), props, uPageID, mode, getPrincipal(req));
                
            idmap.put(id, new Date());

        }
        catch(Throwable e) {
            SreeLog.print(e);
            sreeBody1.append(error("Internal Error: " + e));
            returnMap.put("sree.header",sreeHeader1);
            returnMap.put("sree.onload",sreeOnload1);
            returnMap.put("sree.body",sreeBody1);
            return returnMap;
        }        
        return returnMap;
    }

    private Hashtable processSelectionEvent(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException
    {
    	Hashtable returnMap = new Hashtable();
        StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
        String md = req.getParameter("mode");
        int mode = NORMAL;
		try{
			mode = Integer.parseInt(md);
		}catch(Exception e){
			mode = NORMAL;
		}

        // handle selection event
        try {
            String str = req.getParameter("loc");
            String[] arr = Tool.split(str, '/');
            String eid = null;
            Point item = null;

            if(arr.length > 0) {
                eid = arr[0];
            }

            if(arr.length == 3) {
                item = new Point(Integer.parseInt(arr[1]),
                    Integer.parseInt(arr[2]));

                if(item.x < 0 && item.y < 0) {
                    item = null;
                }
            }

            SelectionEvent event = null;

            if(item != null && item.x == -1) { // section selection event
                event = new SectionSelectionEvent("", eid, null,
                    1, null, item.y);
            }
            else {
                event = new SelectionEvent("", eid, item,
                    1, null);
            }

            String id = getRepletID(req);
            idmap.put(id, new Date());
            int pn = 1;

            try {
                pn = Integer.parseInt(req.getParameter("pn"));
            }
            catch(Throwable ex) {
            }

            returnMap = process(id, pn, engine.handleEvent(id, event), props, uPageID, mode, getPrincipal(req));

            idmap.put(id, new Date());
        }
        catch(Throwable e) {
            SreeLog.print(e);
            sreeBody1.append(error("Internal Error: " + e));
            returnMap.put("sree.header",sreeHeader1);
            returnMap.put("sree.onload",sreeOnload1);
            returnMap.put("sree.body",sreeBody1);
            return returnMap;
        }
        return returnMap;
    }

    private Hashtable processFind(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException
    {
        Hashtable returnMap = new Hashtable();
        StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
        String md = req.getParameter("mode");
        int mode = NORMAL;
		try{
			mode = Integer.parseInt(md);
		}catch(Exception e){
			mode = NORMAL;
		}
        
        String id = getRepletID(req);
        int pn = Integer.parseInt(repReq.getString("pn"));
        idmap.put(id, new Date());
        PageLocation loc = new PageLocation(pn);
        String target = req.getParameter("target");
        int num = Integer.parseInt(repReq.getString("numfields"));
        SearchCondition cond = null;
        String matchcase = repReq.getString("matchcase");
        String wholeword = repReq.getString("wholeword");
        String sel = target;
        SearchCond searchCond = new SearchCond();
        searchCond.setTarget(sel);
        searchCond.setNumfields(num);
        searchCond.setMatchcase(matchcase);
        searchCond.setWholeword(wholeword);

        for(int i = 0; i < num; i++) {
            String logi = repReq.getString("logi" + i);
            String col = repReq.getString("column" + i);
            int oper = Integer.parseInt(repReq.getString("oper" + i));
            String value = req.getParameter("valuea" + i);

            // escape internal characters (e.g. +)
            value = Tool.getEncodeString(value, encode);

            // set table
            if(target.equals("All")) {
                sel = null;
            }
            else if(target.equals("Table")) {
                // keep target if no column selected
                if(col.length() > 0) {
                  sel = target + "." + col;
                }
            }

            SearchCondition cond0 = SearchCondition.compare(sel, comp_opts[oper],
                value);

            // ignore case unless match case is requested
            cond0.setIgnoreCase(matchcase == null || matchcase.equals(""));

            // whole word search
            if(wholeword == null || wholeword.equals("")) {
                cond0.setWholeWord(false);
            }
            else {
                if(wholeword != null && !wholeword.equals("")) {
                     cond0.setWholeWord(true);
                 }
            }

            if(i == 0) {
                cond = cond0;
            }
            else {
                if(logi != null && logi.equals("or")) {
                    cond = SearchCondition.or(cond, cond0);
                }
                else {
                    cond = SearchCondition.and(cond, cond0);
                }
            }

            searchCond.setCondition(logi, col, oper, value);
        }

        loc = engine.find(id, cond, loc);
        lastCondMap.put(id, cond);
        lastFindCond.put(id, searchCond);
        
        idmap.put(id, new Date());

        if(loc == null && pn > 0) {
            // search from first page
            loc = new PageLocation(0);
            loc = engine.find(id, cond, loc);
        }

        PageGenerator gen = null;

        if(loc != null) {
            lastSearchMap.put(id, loc);
            gen = getPageGenerator(id, loc.getPageIndex(), props, uPageID, mode, getPrincipal(req));

            if(gen != null) {
                gen.highlight(loc);
                returnMap = gen.generate();
            }
            else {
                sreeBody1.append(error("Error generating page: " +
                    loc.getPageIndex()));
                returnMap.put("sree.header",sreeHeader1);
                returnMap.put("sree.body",sreeBody1);
                returnMap.put("sree.onload",sreeOnload1);
                return returnMap;
            }

        }
        else {
            lastSearchMap.remove(id);
            String str = Catalog.getString("Search condition not found!");
            props.put("onLoad", "alert('" + str + "');");
            returnMap = showPage(id, pn, props, uPageID, getPrincipal(req), mode);
        }

        return returnMap; 
    }

    private Hashtable processFindNext(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException
    {
        Hashtable returnMap = new Hashtable();
        StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
        String md = req.getParameter("mode");
        int mode = NORMAL;
		try{
			mode = Integer.parseInt(md);
		}catch(Exception e){
			mode = NORMAL;
		}

    	String id = getRepletID(req);
    	int pn = Integer.parseInt(repReq.getString("pn"));
        idmap.put(id, new Date());
        PageLocation loc = (PageLocation) lastSearchMap.get(id);
        SearchCondition cond = (SearchCondition) lastCondMap.get(id);

        if(cond == null) {
            sreeBody1.append(error("Search condition missing."));
        }
        else {
            loc = engine.find(id, cond, loc);
            idmap.put(id, new Date());
            PageGenerator gen = null;

            if(loc != null) {
                lastSearchMap.put(id, loc);
                gen = getPageGenerator(id, loc.getPageIndex(), props, uPageID, mode, getPrincipal(req));

                if(gen != null) {
                    gen.highlight(loc);
                    returnMap = gen.generate();
                    return returnMap;
                }
                else {
                     sreeHeader1.append(error("Error generating page: " +
                         loc.getPageIndex()));
                }
            }
            else {
                lastSearchMap.remove(id);
                String str = Catalog.getString("Search condition not found!");
                props.put("onLoad", "alert('" + str + "');");
                returnMap = showPage(id, pn, props, uPageID, getPrincipal(req), mode);
                return returnMap;
            }
        }

        returnMap.put("sree.header",sreeHeader1);
        returnMap.put("sree.onload",sreeOnload1);
        returnMap.put("sree.body",sreeBody1);
        return returnMap; 
    }
}
