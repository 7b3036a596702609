package fendato.sree.composer;

import fendato.sree.AnalyticRepository;
import fendato.sree.internal.ColumnCache;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Contains methods which deal directly with user requests to
 * browse the contents of a QueryReport data source. There is a
 * check to see if the user decides to restrict his query,
 * if so, this is passed on to populate allowable forms of
 * restriction.
 *
 */

public class BrowseDataHandler extends ComposerHandler
{
   /**
	 * Handles all requests which are directed toward browsing
	 * column data.
	 */
	public void process(ServiceRequest req, ServiceResponse res,
			    PrintWriter out, AnalyticRepository engine, String baseUrl)
	throws Exception
	{
		Hashtable dict = createDict(req, baseUrl);
		String op = req.getParameter("op");

		// Only the op "BrowseData_" is served, in any letter case; every other op gets an error
		// page.
		if(op.equalsIgnoreCase("BrowseData_")) {
			getColumnData(req, res, engine, dict);
		}
		else {
			fendato.sree.internal.HTMLUtil.showError(Catalog.getString("the action is unknowned!"), res);
		}
	}

	public void getColumnData(ServiceRequest req,  ServiceResponse res,
			      AnalyticRepository engine, Hashtable dict)
		throws Exception
	{
		String rname = Tool.byteDecode(req.getParameter("query"));
		String column = Tool.byteDecode(req.getParameter("column"));
		String value1  = req.getParameter("value1");
		String value2  = req.getParameter("value2");
		String twoValue= req.getParameter("twoValue");
		String oneOf = req.getParameter("oneof");

		// Missing flags become empty strings so the checks further down compare against "" and
		// never against null.
		oneOf = (oneOf==null)? "" : oneOf;
		twoValue = (twoValue==null)? "" : twoValue;

		Object[] result = ColumnCache.getColumnCache().getColumnData(rname, column, req.getPrincipal());

		if(result != null) {
			// a two dimensional result holds values in row 0 and labels in row 1
			if (result instanceof Object[][]) {
				Object[][] obj = (Object[][])result;
				// Each label in row 1 is replaced in place by "label - value": label "East" with
				// value 3 becomes "East - 3". Row 0 must be at least as long as row 1.
				for(int i=0; i<obj[1].length; i++) {
					obj[1][i] = "" + obj[1][i] + " - " + obj[0][i];
				}

				dict.put("columndata", obj[1]);
				dict.put("columndata.values", obj[0]);
			} else {
				dict.put("columndata", result);
			}
		}
		else {
			// With no cached data the page still gets an empty list under "columndata".
			dict.put("columndata", new Vector());
		}

		dict.put("value1", value1);
		dict.put("value2", value2);
		dict.put("twoValue", twoValue);
		dict.put("oneof", oneOf);

		// Multiple selection is offered unless twoValue is set, but oneof "true" turns it back on.
		if(twoValue.equals("") || oneOf.equals("true")) {
			dict.put("multiple", "multiple");
		}

		showPage("/fendato/sree/composer/markup/browseData.html", res, dict);
    }
}
