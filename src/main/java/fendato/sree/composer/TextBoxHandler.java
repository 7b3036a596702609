package fendato.sree.composer;

import fendato.report.Common;
import fendato.report.StyleConstants;
import fendato.report.StyleFont;
import fendato.sree.AnalyticRepository;
import fendato.sree.composer.info.TextBoxInfo;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Font;
import java.awt.Insets;
import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * Dispatches the text box composer pages (data, format and advanced). It first saves the page
 * being left, then renders the page that was requested.
 */
public class TextBoxHandler extends ComposerHandler implements StyleConstants {
   public void process (ServiceRequest request, ServiceResponse response,
                        PrintWriter out, AnalyticRepository engine, String contextPath)
                        throws Exception
   {
      Hashtable dict = createDict(request, contextPath);
      String op = request.getParameter("op");
      String action = request.getParameter("action");
      String wid = null;
      String eid = null;

      if (action == null) {
         action = "";
      }
      eid = getID(request, "elementID");
      wid = getID(request, "reportID");
      String saveOP = request.getParameter("saveop");
      // op is required and must contain '_'. For example, "textbox_format" gives mainOP "textbox"
      // and subOP "format". Without a '_', the error below is shown.
      int cutPoint = op.indexOf('_');
      String mainOP = cutPoint < 0 ? null : op.substring(0, cutPoint);
      String subOP = cutPoint < 0 ? null : op.substring(cutPoint + 1);

      // saveop names the page the user is leaving. The save happens before any rendering, so the
      // next page shows the saved values.
      if (saveOP != null) {
         if (saveOP.equals("textbox_data")) {
            saveData(request, response, engine);
         }
         else if (saveOP.equals("textbox_format")) {
            saveFormat(request, response, engine);
         }
         else if (saveOP.equals("textbox_advance")) {
            saveAdvance(request, response, engine);
         }
      }

      // The font picker is answered whatever the action is, and it uses its own dictionary instead
      // of dict.
      if ("openFont".equals(subOP)) {
         String[] fonts = Common.getAllFonts();
         Hashtable dict_font = new Hashtable();
         dict_font.put("fontList", fonts);

         showPage("/fendato/sree/composer/markup/font.html", response,
            dict_font);
         return;
      }

      if (mainOP == null || subOP == null) {
         HTMLUtil.showError(Catalog.getString("Action or op in the URL is wrong!!"), response);
      }
      else if(action.equals("get")) {
         if(subOP.equals("data")) {
            getData(request, response, engine, dict);
         }
         else if (subOP.equals("format")) {
            getFormat(request, response, engine, dict);
         }
         else if (subOP.equals("advance")) {
            getAdvance(request, response, engine, dict);
         }
         else if (subOP.equals("finish")) {
            processFinish(out, wid, contextPath, getPageNumber(request));
         }
      }
      else {
         // Any action other than "get", including a missing one, shows an error, but the save
         // above has already been applied.
         HTMLUtil.showError(Catalog.getString("The action is unknown!"), response);
      }
   }

   /**
    * Execute the URL for getting the data information to display in a text
    * box.
    *
    * @param req the HTTP request from the client.
    * @param res the HTTP response to the client.
    * @param engine the style engine.
    * @param dict dictionary used for showing pages. Assumed previously set.
    */
   public void getData(ServiceRequest req, ServiceResponse res,
                       AnalyticRepository engine,Hashtable dict) throws Exception {
      // get the parameters from the incoming URL
      String eid = getID(req, "elementID");
      String wid = getID(req, "reportID");

      //get the TextBoxInfo object from StyleEngine
      TextBoxInfo element = (TextBoxInfo) engine.getElementInfo(eid, wid);
      String s = element.getText();
      dict.put("textData", s);
      // Sending saveop back makes the next request save this page's fields.
      dict.put("saveop", "textbox_data");
      dict.put("finishOP", "textbox_finish");
      dict.put("formatOP", "textbox_format");
      dict.put("advanceOP", "textbox_advance");

      showPage("/fendato/sree/composer/markup/text.html", res, dict, getPageNumber(req));
   }

   /**
    * Save the data taken into the client from the HTTP request.
    *
    * @param req the HTTP request from the client.
    * @param res the HTTP response to the client.
    * @param engine the style engine.
    */
   public void saveData (ServiceRequest req, ServiceResponse res,
                         AnalyticRepository engine) throws Exception {
      // get the parameters from the incoming URL
      String eid = getID(req, "elementID");
      String wid = getID(req, "reportID");

      String s = Tool.byteDecode(req.getParameter("textData"));

      //get the TextBoxInfo object from the StyleEngine
      TextBoxInfo element = (TextBoxInfo)engine.getElementInfo(eid, wid);
      element.setText(s);

      engine.setElementInfo(element, eid, wid);
   }

   /**
    * Execute the URL for getting the format information to display in a
    * textbox.
    *
    * @param req the HTTP request from the client.
    * @param res the HTTP response to the client.
    * @param engine the style engine.
    * @param dict dictionary used for showing pages. Assumed previously set.
    */
   public void getFormat(ServiceRequest req, ServiceResponse res,
                         AnalyticRepository engine,Hashtable dict) throws Exception{
      // get the parameters from the incoming URL
      String eid = getID(req, "elementID");
      String wid = getID(req, "reportID");

      //get the TextBoxInfo object from StyleEngine
      TextBoxInfo element =
           (TextBoxInfo) engine.getElementInfo(eid,wid);

      //get the properties of the element
      ComposerUtil.setDisplay(element.isVisible(), dict);
      ComposerUtil.setJustify(element.isJustify(), dict);
      int shape = element.getShape();
      ComposerUtil.setShape(shape, dict);

      // rounded rectangle
      if(shape == 2) {
	 ComposerUtil.setBordersEnabled(false, dict);
      }

      Font f = element.getFont();
      StyleFont fm = new StyleFont(f);
      ComposerUtil.setFont(fm, dict);

      ComposerUtil.setGround(element.getForeground(), element.getBackground(), dict);

      int border = element.getBorder();
      Insets bs = element.getBorders();
      Insets nbs = null;

      // Per-side borders win when any side is non-zero, and a side of -1 is shown as 0: borders
      // (-1, 1, 0, 2) become (0, 1, 0, 2). Otherwise the single border value is applied to all
      // four sides, also with -1 mapped to 0.
      if(bs != null && (bs.top != 0 || bs.left != 0 || bs.bottom != 0 ||
			bs.right != 0)) {
	 int t = bs.top != -1 ? bs.top : 0;
	 int l = bs.left != -1 ? bs.left : 0;
	 int b = bs.bottom != -1 ? bs.bottom : 0;
	 int r = bs.right != -1 ? bs.right : 0;
	 nbs = new Insets(t, l, b, r);
      }
      else {
	 border = border == -1 ? 0 : border;
	 nbs = new Insets(border, border, border, border);
      }

      ComposerUtil.setBorders(nbs, dict);

      int setTAlignment = element.getTextAlignment();
      ComposerUtil.setTextAlignment(setTAlignment, dict);

      int setAlignment = element.getAlignment();
      ComposerUtil.setAlignment(setAlignment, dict);

      showPage("/fendato/sree/composer/markup/textbox_format.html", res, dict,
               getPageNumber(req));
   }

   /**
    * Save the properties taken into the server from the HTTP request.
    *
    * @param req the HTTP request from the client.
    * @param res the HTTP response to the client.
    * @param engine the style engine.
    */
   public void saveFormat (ServiceRequest req, ServiceResponse res,
                           AnalyticRepository engine) throws Exception {
      // get the parameters from the incoming URL
      String eid = getID(req, "elementID");
      String wid = getID(req, "reportID");
      String show = req.getParameter("display");
      String font = req.getParameter("font");
      String justify = req.getParameter("justify");
      String fground = req.getParameter("fground");
      String bground = req.getParameter("bground");

      String setAlignmentHorizontal = req.getParameter("horizontal");
      String setAlignmentVertical = req.getParameter("vertical");
      String setTextAlignmentHorizontal = req.getParameter("textHorizontal");
      String setTextAlignmentVertical = req.getParameter("textVertical");

      String borderTop = req.getParameter("topBorder");
      String borderRight = req.getParameter("rightBorder");
      String borderBottom = req.getParameter("bottomBorder");
      String borderLeft = req.getParameter("leftBorder");

      String rounded = req.getParameter("rounded");

      //font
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

      int b = 0;
      int tempBorderLeft = 0;
      int tempOverflow = 0;

      String fontNameNew = Tool.byteDecode(fName);

      TextBoxInfo element = (TextBoxInfo) engine.getElementInfo(eid, wid);

      // An empty font name leaves the current font unchanged.
      if (fontNameNew.length()>0) {
         Font tempFont = ComposerUtil.toStyleFont(fontNameNew, fSize, fStyle,
            uLine, sThrough, smallCaps, allCaps, subscript, superscript, shadow);

         element.setFont(tempFont);
      }

      // The justify, rounded and display parameters are required; if one is missing, equals throws
      // a NullPointerException before anything is stored.
      boolean justifyValue = justify.equals("checked");

      element.setJustify(justifyValue);
      boolean setRoundedValue = rounded.equals("checked");

      // 2 = rounded rectangle, 1 = rectangle
      if (setRoundedValue) {
         element.setShape(2);
      }
      else {
         element.setShape(1);
      }

      boolean visibleValue = show.equals("show");

      element.setVisible(visibleValue);

      element.setForeground(Tool.getColorFromHexString(fground));
      element.setBackground(Tool.getColorFromHexString(bground));

      // Horizontal and vertical style constants are combined with OR into one alignment value.
      int a = Tool.getStyleConstantsFromString(setAlignmentHorizontal) |
         Tool.getStyleConstantsFromString(setAlignmentVertical);

      element.setAlignment(a);

      a = Tool.getStyleConstantsFromString(setTextAlignmentHorizontal) |
         Tool.getStyleConstantsFromString(setTextAlignmentVertical);

      element.setTextAlignment(a);

      if(!setRoundedValue) {
         // Insets takes top, left, bottom, right, which is a different order from the one in which
         // the border parameters are read above.
         Insets bs = new Insets(Tool.getStyleConstantsFromString(borderTop),
                                Tool.getStyleConstantsFromString(borderLeft),
                                Tool.getStyleConstantsFromString(borderBottom),
 				Tool.getStyleConstantsFromString(borderRight));
         element.setBorder(0);
         element.setBorders(bs);
      }
      else {
	 // rounded line border
	 element.setBorder(4097);
	 element.setBorders(null);
      }

      engine.setElementInfo(element, eid, wid);
   }

   /**
    * Execute the URL for getting the advance information to display in a
    * textbox.
    *
    * @param req the HTTP request from the client.
    * @param res the HTTP response to the client.
    * @param engine the style engine.
    * @param dict dictionary used for showing pages. Assumed previously set.
    */

   public void getAdvance(ServiceRequest req, ServiceResponse res,
                          AnalyticRepository engine,Hashtable dict) throws Exception {

      // get the parameters from the incoming URL
      String eid = getID(req, "elementID");
      String wid = getID(req, "reportID");

      //get the TextBoxInfo object from StyleEngine
      TextBoxInfo element =
           (TextBoxInfo) engine.getElementInfo(eid,wid);

      //get the properties of the element
      boolean toTogether = element.isKeepWithNext();

      ComposerUtil.setKeepWithNext(toTogether, dict);

      // The indent is sent as a double string, so an indent of 1 appears as "1.0".
      String setIndent = Double.toString(element.getIndent());

      dict.put("indent",setIndent);

      int setSpacing = element.getSpacing();

      dict.put("space",Integer.toString(setSpacing));

      showPage("/fendato/sree/composer/markup/textbox_advanced.html", res, dict,
               getPageNumber(req));
   }

   /**
    * Save the advance properties taken into the server from the HTTP request.
    *
    * @param req the HTTP request from the client.
    * @param res the HTTP response to the client.
    * @param engine the style engine.
    */

   public void saveAdvance (ServiceRequest req, ServiceResponse res,
                            AnalyticRepository engine)
                            throws Exception {

      // get the parameters from the incoming URL
      String eid = getID(req,"elementID");
      String wid = getID(req,"reportID");
      int tempCellInfo = 0;
      String setIndent = null;
      int setSpacing = 0;
      boolean toTogether = false;

      setIndent = req.getParameter("indent");

      String s = req.getParameter("space");

      // The together parameter is required; if it is missing, equals throws before anything is
      // stored.
      toTogether = req.getParameter("together").equals("checked");

      TextBoxInfo element = (TextBoxInfo) engine.getElementInfo(eid, wid);

      // Non-numeric or missing space or indent input throws NumberFormatException. A bad indent
      // fails after the spacing is already set on element, but before setElementInfo is called.
      setSpacing = Integer.parseInt(s);

      element.setSpacing(setSpacing);
      element.setIndent(Double.parseDouble(setIndent));
      element.setKeepWithNext(toTogether);

      engine.setElementInfo(element, eid, wid);
   }
}
