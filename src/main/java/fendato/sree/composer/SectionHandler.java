package fendato.sree.composer;

import fendato.report.SectionBand;
import fendato.report.StyleConstants;
import fendato.sree.AnalyticRepository;
import fendato.sree.composer.info.GroupableInfo;
import fendato.sree.composer.info.SectionBandLevel;
import fendato.sree.composer.info.SectionInfo;
import fendato.sree.composer.info.TableGroupableInfo;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SectionHandler cordinates client and server when handling editing section report element.
 */
public class SectionHandler extends TableGroupableHandler implements StyleConstants {
	/**
	 * Process request and produce response.
	 * @param request ServiceRequest sent from client.
	 * @param response ServiceResponse sent to client.
	 * @param out PrintWriter for sending string response.
	 * @param repository AnalyticRespository.
	 * @param sessionID the session id.
	 */
	public void process(ServiceRequest request, ServiceResponse response, 
		PrintWriter out, AnalyticRepository repository, String sessionID) throws Exception {		
		Hashtable dict = createDict(request, sessionID);
		String op = request.getParameter("op"); 
		String action = request.getParameter("action");
		String nameID = getID(request, "elementID");
		String reportNameID = getID(request, "reportID");
        String saveOp = request.getParameter("saveop");	
		
		// save data before get
		if(saveOp != null) {		   	
			if(saveOp.equals("section_data")) {
			   	if(!saveData(request, response, repository, dict))
					{
						// When saving the data page fails, the request is redirected to show the
						// data page again, whatever op and action it carried.
						op = saveOp;
						action = "get";
					}
			}
			else if(saveOp.equals("section_format")) {
				saveFormat(request, repository);
			}
		}		
 		// op must have the form object_page and contain an underscore, or the error is shown. The
 		// page is everything after the first underscore, so "section_topN" gives the page "topN".
 		int idx = op.indexOf('_');
		String object = idx < 0 ? null : op.substring(0, idx);
		String pageName = idx < 0 ? null : op.substring(idx + 1);
		
		if(object == null || pageName == null) {
			dict.put("error", Catalog.getString("Action or op in the URL is wrong ") + "!!");
			return;
		}
	
		// Only the condition page is saved through action "save". Other pages are saved through
		// the saveop parameter before this dispatch.
		if(action.equals("save")){			
			if(pageName.equals("condition")) {
				saveCondition(request, response, repository, (GroupableInfo)repository.getElementInfo(nameID, reportNameID));
			}
		}
		else if(action.equals("get")) {
			if(pageName.equals("data")) {
				getData(request, response, repository, dict);
			}
			else if(pageName.equals("condition")) {
				getCondition(request, response, repository, reportNameID, dict);
			}
			else if(pageName.equals("option")) {
				getOption(request, response, repository, dict);
			}
			else if(pageName.equals("formula")) {
				getFormula(request, response, repository, reportNameID, dict);
			}
			else if(pageName.equals("group")) {
				getGroup(request, response, repository, dict);
			}
			else if(pageName.equals("summary")) {
				getSummary(request, response, repository, dict);
			}
			else if(pageName.equals("topN")) {
				getTopN(request, response, repository, dict);
			}
			else if(pageName.equals("format")) {
				getFormat(request, response, repository, dict);
			}
			else if(pageName.equals("finish")) {
				processFinish(out, reportNameID, sessionID, getPageNumber(request));
			}
			else if(pageName.equals("repletDataBinding")) {
				processRepletDataBinding(out, reportNameID, sessionID);
			}
		}
	}
	
	/**
	 * Save all the data for section report element
	 * @param request the ServiceRequest
	 * @param response the ServiceResponse
	 * @param repository the AnalyticRepository
	 * @param dict the hashtable
	 */
	public boolean saveData(ServiceRequest request, ServiceResponse response, 
		AnalyticRepository repository, Hashtable dict) throws Exception {
		// The info is stored back only when the superclass save succeeds. A false result makes
		// process show the data page again.
		if(super.saveData(request, response, repository, dict)) {
			String nameID = getID(request, "elementID");
			String reportNameID = getID(request, "reportID");
			SectionInfo info = (SectionInfo)repository.getElementInfo(nameID, reportNameID);
		
			repository.setElementInfo(info, nameID, reportNameID);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 *	Display the format page for the section element named by the request.
	 *  @param request ServiceRequest.
	 *  @param response ServiceResponse.
	 *  @param repository AnalyticRepository.
	 *  @param dict a entry pair stores the actual value will replace the placeholder ?name? in the template.
	 */		
	public void getFormat(ServiceRequest request, ServiceResponse response,
		AnalyticRepository repository, Hashtable dict) throws Exception {
		String nameID = getID(request, "elementID"); 
		String reportNameID = getID(request, "reportID"); 
			
		SectionInfo info = (SectionInfo)repository.getElementInfo(nameID, reportNameID);
		
		// Exactly one of the show and hide radio buttons is marked checked.
		if(info.isVisible()) {
			dict.put("showChecked", "checked");
			dict.put("hideChecked", "");
		}
		else {
			dict.put("showChecked", "");
			dict.put("hideChecked", "checked");
		}

		StringBuffer populateData = new StringBuffer();

		populateData.append("sectionFormatObject.isVisible=" + info.isVisible() + ";");
		populateData.append("var theBand; var theBorder;");
	
		SectionBandLevel[] sectionBandLevels = info.getSectionBandLevels();

		// true until the first content band has been marked as current
		boolean seenContentBand = true;
		
		for(int i = 0; i < sectionBandLevels.length; ++i) {
			SectionBandLevel sectionBandLevel = sectionBandLevels[i];
			SectionBand band = sectionBandLevel.getSectionBand();

			Color topBorderColor = band.getTopBorderColor();

			// A missing border color is sent as white, so the client always receives a color
			// string.
			if(topBorderColor == null) {
				topBorderColor = Color.white;
			}

			Color rightBorderColor = band.getRightBorderColor();

			if(rightBorderColor == null) {
				rightBorderColor = Color.white;

			}

			Color bottomBorderColor = band.getBottomBorderColor();

			if(bottomBorderColor == null) {
				bottomBorderColor = Color.white;
			}

			Color leftBorderColor = band.getLeftBorderColor();

			if(leftBorderColor == null) {
				leftBorderColor = Color.white;
			}
	
			// Borders are written in the order top, right, bottom, left, as style names and HTML
			// colors. saveFormat reads its lists in that same order.
			populateData.append("theBorder = new sectionBorder('" + Tool.getLineStyleName(band.getTopBorder())+ "','" + 
				Tool.getLineStyleName(band.getRightBorder())+ "','" + Tool.getLineStyleName(band.getBottomBorder()) +
				"','" + Tool.getLineStyleName(band.getLeftBorder()) + "','" + 
				Tool.colorToHTMLString(topBorderColor) + "','" + Tool.colorToHTMLString(rightBorderColor) + "','" + Tool.colorToHTMLString(bottomBorderColor) + "','" + Tool.colorToHTMLString(leftBorderColor) + "');");

			int level = sectionBandLevel.getLevel();
			int type = sectionBandLevel.getType();
			String stringtype = "";

			if(type == SectionBandLevel.HEADER) {
				stringtype = "HEADER";
			}
			else if(type == SectionBandLevel.CONTENT) {
				stringtype = "CONTENT";
			}
			else if(type == SectionBandLevel.FOOTER) {
				stringtype = "FOOTER";
			}

			Color color = band.getBackground();

			if(color == null) {
				color = Color.white;
			}

			// The index i is the band's position in getSectionBandLevels. The comma lists posted
			// back to saveFormat are matched to bands by this same position.
			populateData.append("theBand = new sectionBand(" + i + ",'" + stringtype + "'," + level + "," + band.isVisible() + 
				"," + band.isSuppressBlank() + ",'" + Tool.colorToHTMLString(color) + "'," + "theBorder);");
			populateData.append("sectionFormatObject.addSectionBand(theBand);");

			// Only the first CONTENT band becomes currentBand. Later content bands are added but
			// not selected.
			if(seenContentBand && (type == SectionBandLevel.CONTENT)) { 
				populateData.append("currentBand = theBand;");
				seenContentBand = false;
			}
		}

		dict.put("populateData", populateData);
		showPage("/fendato/sree/composer/markup/section_format.html", response, dict, getPageNumber(request));
	}	

	public void saveFormat(ServiceRequest request, 
							AnalyticRepository repository) throws Exception {		
		String nameID = getID(request, "elementID");
		String reportNameID = getID(request, "reportID");

		// get section info object from repository
		SectionInfo info = (SectionInfo)repository.getElementInfo(nameID, reportNameID);

		// get section visible
		String visible = request.getParameter("sectionVisible");
		// Only "true", in any case, gives true. A null or any other value hides the section.
		info.setVisible(new Boolean(visible));

		// get the comma separated band lists from the form
		String bandVisibleList = request.getParameter("bandVisibleList");
		String bandSuppressBlankList = request.getParameter("bandSuppressBlankList");
		String bandBackgroundList = request.getParameter("bandBackgroundList");
		String bandTopList = request.getParameter("bandTopList");
		String bandRightList = request.getParameter("bandRightList");
		String bandBottomList = request.getParameter("bandBottomList");
		String bandLeftList = request.getParameter("bandLeftList");
		String bandTopColorList = request.getParameter("bandTopColorList");
		String bandRightColorList = request.getParameter("bandRightColorList");
		String bandBottomColorList = request.getParameter("bandBottomColorList");
		String bandLeftColorList = request.getParameter("bandLeftColorList");
	
		String [] visibleList, suppressBlankList, backgroundList, topList, rightList, bottomList, leftList, topColorList, rightColorList,
			bottomColorList, leftColorList;

        // Every list must have at least one entry per band, in band order. A shorter list throws
        // ArrayIndexOutOfBoundsException in the loop below.
        visibleList = Tool.split(bandVisibleList, ",");
	    suppressBlankList = Tool.split(bandSuppressBlankList, ",");
	    backgroundList = Tool.split(bandBackgroundList, ",");
	    topList = Tool.split(bandTopList, ",");
	    rightList = Tool.split(bandRightList, ",");
	    bottomList = Tool.split(bandBottomList, ",");
	    leftList = Tool.split(bandLeftList, ",");
	    topColorList = Tool.split(bandTopColorList, ",");
	    rightColorList = Tool.split(bandRightColorList, ",");
	    bottomColorList = Tool.split(bandBottomColorList, ",");
	    leftColorList = Tool.split(bandLeftColorList, ",");

		SectionBandLevel[] sectionBandLevels = info.getSectionBandLevels();

	  	for(int i = 0; i < sectionBandLevels.length; i++) {
			SectionBand band = sectionBandLevels[i].getSectionBand();

			band.setVisible(new Boolean(visibleList[i]));
			band.setSuppressBlank(new Boolean(suppressBlankList[i]));
			band.setSuppressBlank(new Boolean(suppressBlankList[i]));
			band.setBackground(Tool.getColorFromHexString(backgroundList[i]));
			band.setTopBorder(Tool.getStyleConstantsFromString(topList[i]));
			band.setRightBorder(Tool.getStyleConstantsFromString(rightList[i]));
			band.setBottomBorder(Tool.getStyleConstantsFromString(bottomList[i]));
			band.setLeftBorder(Tool.getStyleConstantsFromString(leftList[i]));
			band.setTopBorderColor(Tool.getColorFromHexString(topColorList[i]));
			band.setRightBorderColor(Tool.getColorFromHexString(rightColorList[i]));
			band.setBottomBorderColor(Tool.getColorFromHexString(bottomColorList[i]));
			band.setLeftBorderColor(Tool.getColorFromHexString(leftColorList[i]));
		}

		// set section info back to repository
		repository.setElementInfo(info, nameID, reportNameID);
	}

	/**
	 * Appends one Boolean per entry. Only "true", in any case, becomes true.
	 */
	public void setBooleanAttr(Vector v, String[] visibleList) {
		int size = visibleList.length;

		for(int i = 0; i < size; i++) {
			v.addElement(new Boolean(visibleList[i]));
		}
	}
	
	/**
	 * Fill script in the client side JavaScript to populate options page of the
	 * given section report element.
	 * @param jspBuf where to store response String.
	 * @param oInfo element info.
	 */
	protected void populateOptions(StringBuffer jspBuf, TableGroupableInfo oInfo) {
		SectionInfo info = (SectionInfo)oInfo;		
		// The options are passed positionally: textbox, remove all, field name, suppress blank,
		// vgap, hgap, layout. The layout is escaped because it is placed inside a quoted script
		// literal.
		jspBuf.append("getObject().options = new SectionOptions(" + info.isGenTextbox() + "," +
			info.isGenRemoveAll() + "," + info.isShowFieldName() + "," + info.isSuppressBlank() + "," + info.getGenVgap() + ","
			+ info.getGenHgap() + "," + "\""  + escapeJSString(info.getGenLayout()) + "\");");
	}

	/**
	 * Escape a value for use inside a quoted JavaScript string literal.
	 * @param str the value to escape.
	 * @return the escaped value, or null if the value is null.
	 */
	private static String escapeJSString(String str) {
		if(str == null) {
			return null;
		}

		StringBuffer buf = new StringBuffer(str.length());

		for(int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			// Backslash and both quote characters are escaped, so the value cannot end the literal
			// it is placed in.
			if(c == '\\' || c == '"' || c == '\'') {
				buf.append('\\').append(c);
			}
			else if(c == '\n') {
				buf.append("\\n");
			}
			else if(c == '\r') {
				buf.append("\\r");
			}
			else if(c < 0x20 || c == '<' || c == '>' || c == '&' ||
				c == '\u2028' || c == '\u2029')
			{
				String hex = Integer.toHexString(c);
				buf.append("\\u");

				for(int j = hex.length(); j < 4; j++) {
					buf.append('0');
				}

				buf.append(hex);
			}
			else {
				buf.append(c);
			}
		}

		return buf.toString();
	}

	/**
	 * Save the options of the given section report element.
	 * Uses request parameter: 
	 * genTextbox, genRemoveAll, fieldName, suppressBlank, genVgap, genHgap, genLayout.
	 * @param request ServiceRequest
	 * @param response ServiceResponse
	 * @param repository AnalyticRepository
	 * @param oInfo the info of the element that was selected.
	 */
	protected void saveOption(ServiceRequest request,
		ServiceResponse response, AnalyticRepository repository, 
		TableGroupableInfo oInfo) {		
		SectionInfo info = (SectionInfo)oInfo;
		
		// get all the parameters from the web
		String genTextbox = request.getParameter("genTextbox");		
		String genRemoveAll = request.getParameter("genRemoveAll");
		String fieldName = request.getParameter("fieldName");
		String suppressBlank = request.getParameter("suppressBlank");
		String genVgap = request.getParameter("genVgap");
		String genHgap = request.getParameter("genHgap");
		String genLayout = request.getParameter("genLayout");

		// A missing checkbox parameter counts as false. Only the exact value "true" sets the
		// option.
		info.setGenTextbox(genTextbox != null && genTextbox.equals("true"));
		info.setGenRemoveAll(genRemoveAll != null && genRemoveAll.equals("true"));
		info.setShowFieldName(fieldName != null && fieldName.equals("true"));
		info.setSuppressBlank(suppressBlank != null && suppressBlank.equals("true"));

		int vgap, hgap;
		
		try {
			// Integer.parseInt throws NumberFormatException on null too. So a missing or
			// non-numeric gap falls back to 2 for vgap and 4 for hgap.
			vgap = Integer.parseInt(genVgap);
		}
		catch(NumberFormatException e) {
			vgap = 2;
		}
		
		info.setGenVgap(vgap);

		try {
			hgap = Integer.parseInt(genHgap);
		}
		catch(NumberFormatException e) {
			hgap = 4;
		}

		info.setGenHgap(hgap);
		// The layout is stored as received, including null when the parameter is absent.
		info.setGenLayout(genLayout);
	}

	/**
	 * Display the option page.
	 * @param request ServiceRequest.
	 * @param response ServiceResponse.
	 * @param repository AnalyticRepository.
	 * @param dict a entry pair stores the actual value will replace the placeholder ?name? in the template.
	 */
	private void getOption(ServiceRequest request, ServiceResponse response,
		AnalyticRepository repository, Hashtable dict) throws Exception {
		showPage("/fendato/sree/composer/markup/section_option.html", response, dict, getPageNumber(request));
	}

	/**
	 * This array is parallel to lineStyleTexts. Entry i here pairs with display text i there, so
	 * both must keep the same order and length.
	 */
	static String[] lineStyles = new String[] {
			"NO_BORDER", "THIN_LINE", "THIN_THIN_LINE", "DOUBLE_LINE",
			"MEDIUM_LINE", "THICK_LINE", "RAISED_3D", "LOWERED_3D",
			"DOUBLE_3D_RAISED", "DOUBLE_3D_LOWERED", "DOT_LINE",
			"DASH_LINE", "MEDIUM_DASH", "LARGE_DASH", "ULTRA_THIN_LINE"
	};

	static String[] lineStyleTexts = new String[] {
			"(none)", "Thin Line", "Very Thin Line", "Double Line",
			"Medium Line", "Thick Line", "Raised 3D Line", "Lowered 3D Line",
			"Raised Double Line", "Lowered Double Line", "Dot Line",
			"Dash Line", "Medium Dash Line", "Large Dash Line",
			"Ultra Thin Line" 
	};

	public int getGroupableHandlerType() {
		return 2;
	}
}
