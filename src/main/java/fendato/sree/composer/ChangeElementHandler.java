/*
 * Carries out composer requests to delete, move up, move down or add a report element, then sends
 * the browser back to the replet edit view. The op parameter is split into a type and a command,
 * and the command picks a helper that calls engine.changeElement with an action code (1 add, 2
 * delete, 3 up, 4 down) and the element and report IDs.
 */
package fendato.sree.composer;

import fendato.sree.AnalyticRepository;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * Contains methods which deal directly with user requests to
 * add, delete or move elements within a composer report.
 */

public class ChangeElementHandler extends ComposerHandler
{
    /**
     * Handles all requests which are directed toward handling report
     *      elements.
     */
    public void process(ServiceRequest req, ServiceResponse res,
			PrintWriter out, AnalyticRepository engine, String baseUrl)
	throws Exception
    {
	String op = req.getParameter("op");

	getID(req, "elementID");
	getID(req, "reportID");

	// Only the first underscore splits op, so "element_move_up" gives type "element" and command
	// "move_up", which matches no branch; with no underscore both parts are null.
	int uidx = op.indexOf('_');

	String type = uidx < 0 ? null : op.substring(0, uidx);
	String cmd  = uidx < 0 ? null : op.substring(uidx + 1);

	if(type == null || cmd == null) {
	    fendato.sree.internal.HTMLUtil.showError("Action or op in the URL is wrong!!",
					  res);
	}
	else if(cmd.equals("delete")) {
	    deleteElement(req, res, engine);
	}
	else if(cmd.equals("up")) {
	    moveUpElement(req, res, engine);
	}
	else if(cmd.equals("down")) {
	    moveDownElement(req, res, engine);
	}
	else if(cmd.equals("add")) {
	    addElement(req, res, engine);
	}

	// This redirect runs on every path, including after the error page and for an unmatched
	// command.
	Hashtable dict = createDict(req, baseUrl);

	// keep op = edit
	// and type = replet
	dict.put("type", "replet");
	dict.put("pn", new Integer(getPageNumber(req)));
	dict.put("op", "edit");
	fendato.sree.internal.HTMLUtil.transferLink(out, baseUrl, dict);
    }

    public void deleteElement(ServiceRequest req, ServiceResponse res,
			      AnalyticRepository engine)
	throws Exception
    {
	engine.changeElement(2, 0,
			      getID(req, "elementID"), getID(req, "reportID"));
    }

    public void moveUpElement(ServiceRequest req, ServiceResponse res,
			      AnalyticRepository engine)
	throws Exception
    {
	engine.changeElement(3, 0,
			     getID(req, "elementID"), getID(req, "reportID"));
    }

    public void moveDownElement(ServiceRequest req, ServiceResponse res,
				AnalyticRepository engine)
	throws Exception
    {
	engine.changeElement(4, 0,
			     getID(req, "elementID"), getID(req, "reportID"));
    }

    public void addElement(ServiceRequest req, ServiceResponse res,
			   AnalyticRepository engine)
	throws Exception
    {
	String reportID  = getID(req, "reportID");
	// If elementType is missing or not an integer, the parse error is logged and the add still
	// runs with type 0.
	int elementType = 0;

	try {
	    String et = req.getParameter("elementType");
	    elementType = Integer.parseInt(et);
	}
	catch(Exception ex) {
	    SreeLog.print(ex);
	}

	engine.changeElement(1,
			     elementType, null, reportID);
    }
}
