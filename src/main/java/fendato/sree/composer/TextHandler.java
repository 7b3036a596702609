/*
 * Serves the composer pages for one text element and writes edits back to the repository. process
 * first applies any save named by saveop, then splits op into a group and a name to pick the page
 * to show. Each get method loads the TextInfo by element and report ID, fills the page dictionary
 * and renders a template. Each save method reads request parameters, changes that TextInfo and
 * stores it again with setElementInfo. Because saving runs first, a request that both saves and
 * gets shows the values it just stored.
 */
package fendato.sree.composer;

import fendato.report.StyleFont;
import fendato.sree.AnalyticRepository;
import fendato.sree.composer.info.TextInfo;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Font;
import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * The Text Handler is to handle all the services and requests related to 
 * the text element. It shows the composing pages for the text element and
 * stores the changed data back to the element info in the repository.
 *
 * @see TextInfo
 */
public class TextHandler extends ComposerHandler {
	public void process(ServiceRequest req, ServiceResponse res, PrintWriter out, 
		AnalyticRepository engine, String name) throws Exception {
		Hashtable dict = createDict(req, name);
		String op = req.getParameter("op");
		getID(req, "elementID");
		String id = getID(req, "reportID");
		String action = req.getParameter("action");
		String saveop = req.getParameter("saveop");
		
		// An unrecognised saveop saves nothing and raises no error, and the request still goes on
		// to show a page.
		if(saveop != null) {
			if(saveop.equals("text_data"))
				saveData(req, res, engine);
			else if(saveop.equals("text_format"))
				saveFormat(req, res, engine);
			else if(saveop.equals("text_advance")) 
				saveAdvance(req, res, engine);
		}
		
		// op has the form "<group>_<name>"
		int index = op.indexOf('_');
		// The split is at the first underscore, so "text_format" gives group "text" and name
		// "format". With no underscore both parts are null, which leads to the error page.
		String opGroup = index < 0 ? null : op.substring(0, index);
		String opName = index < 0 ? null : op.substring(index+1);
		
		// This check comes before the action test, so the font page opens whatever the action is.
		// It is shown with a fresh empty dictionary rather than dict.
		if("openFont".equals(opName)) {
			showPage("/fendato/sree/composer/markup/font.html", res, new Hashtable());
		}
		else {
			// opGroup must be non-null but is never compared, so only opName picks the page. With
			// action "get" and an unmatched name, nothing is written.
			if(action != null && opGroup != null && opName != null) {
				if(action.equals("get")) {
					if(opName.equals("data")) getData(req, res, engine, dict);
					else if(opName.equals("format")) getFormat(req, res, engine, dict);
					else if(opName.equals("advance")) getAdvance(req, res, engine, dict);
					else if(opName.equals("finish")) 
						processFinish(out, id, name, getPageNumber(req));
				}
				else
					HTMLUtil.showError(Catalog.getString("the action is unknowned!"), res);
			}
			else	
				HTMLUtil.showError(Catalog.getString("Action or op in the URL is wrong!!"),res);
		}
	}
	
	/**
	 * The op values put here drive the page's later requests. Submitting sends saveop "text_data"
	 * back through process, and the other links ask for the format, advance or finish pages.
	 */
	public void getData(ServiceRequest req, ServiceResponse res, 
		AnalyticRepository engine, Hashtable dict) throws Exception {
		String eid = getID(req, "elementID");
		String id = getID(req, "reportID");
		req.getParameter("op");
	
		TextInfo textInfo = (TextInfo)engine.getElementInfo(eid, id);
		String text = textInfo.getText();
		dict.put("textData", text);
		dict.put("saveop", "text_data");
		dict.put("finishOP", "text_finish");
		dict.put("formatOP", "text_format");
		dict.put("advanceOP", "text_advance");
		showPage("/fendato/sree/composer/markup/text.html", res, dict);
	}
	
	public void saveData(ServiceRequest req, ServiceResponse res, AnalyticRepository engine)
		throws Exception{
		String eid = getID(req, "elementID");
		String id = getID(req, "reportID");
		// The submitted text is decoded with Tool.byteDecode before it replaces the element's
		// text.
		String text = Tool.byteDecode(req.getParameter("textData"));
		
		TextInfo textInfo = (TextInfo)engine.getElementInfo(eid, id);
		textInfo.setText(text);
		engine.setElementInfo(textInfo, eid, id);
	}
	
	public void getFormat(ServiceRequest req, ServiceResponse res, 
		AnalyticRepository engine, Hashtable dict) throws Exception {
		String eid = getID(req, "elementID");
		String id = getID(req, "reportID");
		req.getParameter("op");
		TextInfo textInfo = (TextInfo)engine.getElementInfo(eid, id);
		// The font script is built from dict before the font, colour and alignment entries below
		// are added to it.
		dict.put("fontScript", ComposerUtil.getFontScript(dict));
		ComposerUtil.setDisplay(textInfo.isVisible(), dict);
		ComposerUtil.setJustify(textInfo.isJustify(), dict);
		Font font = textInfo.getFont();
		ComposerUtil.setFont(new StyleFont(font), dict);
		ComposerUtil.setGround(textInfo.getForeground(), textInfo.getBackground(), dict);
		ComposerUtil.setAlignment(textInfo.getAlignment(), dict);
		showPage("/fendato/sree/composer/markup/text_format.html", res, dict, getPageNumber(req));
	}
		
	/**
	 * justify becomes true only for the value "checked" and visibility only for "show". Any other
	 * value turns the flag off.
	 */
	public void saveFormat(ServiceRequest req, ServiceResponse res, AnalyticRepository engine)
		throws Exception {
		String eid = getID(req, "elementID");
		String id = getID(req, "reportID");

		String display = req.getParameter("display");
		req.getParameter("font");
		String justify = req.getParameter("justify");
		String fground = req.getParameter("fground");
		String bground = req.getParameter("bground");
		String horizontal = req.getParameter("horizontal");
		String vertical = req.getParameter("vertical");
		String fName = req.getParameter("fName");
		String fSize = req.getParameter("fSize");
		String fStyle = req.getParameter("fStyle");
		String uLine = req.getParameter("uLine");
		String sThrough = req.getParameter("sThrough");
		String smallCaps = req.getParameter("smallCaps");
		String allCaps = req.getParameter("allCaps");
		String subscript = req.getParameter("subscript");
		String superscript = req.getParameter("superscript");
		String shadow = req.getParameter("shadow");
		
		String s = Tool.byteDecode(fName);
		TextInfo textInfo = (TextInfo)engine.getElementInfo(eid, id);
		StyleFont sf = ComposerUtil.toStyleFont(s, fSize, fStyle, uLine, 
			sThrough, smallCaps, allCaps, subscript, superscript, shadow);
		textInfo.setFont(sf);
	    textInfo.setJustify(justify.equals("checked"));
		textInfo.setVisible(display.equals("show"));
		textInfo.setForeground(Tool.getColorFromHexString(fground));
		textInfo.setBackground(Tool.getColorFromHexString(bground));
		// The horizontal and vertical constants are ORed into one alignment int, so one value can
		// hold both directions.
		textInfo.setAlignment (Tool.getStyleConstantsFromString(horizontal) | 
			Tool.getStyleConstantsFromString(vertical));
		engine.setElementInfo(textInfo, eid, id);
	}
	
	public void getAdvance(ServiceRequest req, ServiceResponse res, 
		AnalyticRepository engine, Hashtable dict) throws Exception {
		String eid = getID(req, "elementID");
		String id = getID(req, "reportID");
		req.getParameter("op"); 
		TextInfo textInfo = (TextInfo)engine.getElementInfo(eid, id);
		boolean orphanControl = textInfo.isOrphanControl();
		boolean keepWithNext = textInfo.isKeepWithNext();
		
		// The checkbox keys are added only when a flag is true, so a false flag leaves its key out
		// of the dictionary entirely.
		if(orphanControl) 
			dict.put("orphanChecked", "checked");
		if(keepWithNext) 
			dict.put("togetherChecked", "checked");
		showPage("/fendato/sree/composer/markup/text_advanced.html", res, dict, getPageNumber(req));
	}
	
	public void saveAdvance(ServiceRequest req, ServiceResponse res, AnalyticRepository engine)
		throws Exception {
		String eid = getID(req, "elementID");
		String id = getID(req, "reportID");
		
		// The parameter is read under the name "oraphan" as it stands. Each flag becomes true only
		// when its value is "checked".
		String orphan = req.getParameter("oraphan");
		String together = req.getParameter("together");
		
		TextInfo textInfo = (TextInfo)engine.getElementInfo(eid, id);
		textInfo.setOrphanControl(orphan.equals("checked"));
		textInfo.setKeepWithNext(together.equals("checked"));
		engine.setElementInfo(textInfo, eid, id);
	}
}
