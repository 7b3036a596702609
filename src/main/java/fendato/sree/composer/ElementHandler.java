/*
 * Serves element requests for the composer: an optional save of the element's visibility runs
 * first, then the op parameter selects either the element format page or the page that reloads the
 * editor. Visibility is read from and written back to the repository's ElementInfo for the element
 * and report IDs in the request.
 */
package fendato.sree.composer;

import fendato.sree.AnalyticRepository;
import fendato.sree.composer.info.ElementInfo;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * Handles the service request for server-side applet composer. This
 * handles the request concerning an element, including the format of
 * the element. 
 *
 */
public class ElementHandler extends ComposerHandler {

	public void process(ServiceRequest request, ServiceResponse response,
						PrintWriter out, AnalyticRepository repository,
						String servletName) throws Exception {
		Hashtable dict = createDict(request, servletName);
		String op = request.getParameter("op");
		String elementID = getID(request, "elementID");
		String reportID = getID(request, "reportID");

		// A save with saveop=element_format runs before the op dispatch, so one finish request can
		// both store the format and trigger the reload.
		String saveOp = request.getParameter("saveop");

		// perform save when saveop is element_format
		if(saveOp != null) {
			if(saveOp.equals("element_format")) {
				saveFormat(request, response, repository);
			}
		}

		String action,operation;
		// op is split at its first underscore: element_format gives action element and operation
		// format, and an op without an underscore reaches the error branch.
		int index = op == null ? -1 : op.indexOf('_');
		action = index < 0 ? null : op.substring(0,index);
		operation = index < 0 ? null : op.substring(index+1);

		if(action == null || operation == null){
			HTMLUtil.showError("Action or op in the URL is wrong!!", response);
		}
		else if(operation.equals("format")) {
			getFormat(request, response, repository, dict);
		} else if(operation.equals("finish")) {
			processFinish(out, reportID, servletName, getPageNumber(request));
		}
	}

	/**
	* Shows the format dialog for the element
	*/
	public void getFormat(ServiceRequest request, ServiceResponse response,
						  AnalyticRepository repository, Hashtable dict)
		throws Exception {
		String elementID = getID(request, "elementID");
		String reportID = getID(request, "reportID");

		ElementInfo einfo = repository.getElementInfo(elementID, reportID);

		// Passes the element's current visibility to the template as display settings.
		ComposerUtil.setDisplay(einfo.isVisible(), dict);

		showPage("/fendato/sree/composer/markup/element_format.html",
																	response, dict, getPageNumber(request));
	}

	/**
	 * Save the format of an element.
	 */
	public void saveFormat(ServiceRequest request, ServiceResponse response,
						   AnalyticRepository repository) throws Exception {
		String elementID = getID(request, "elementID");
		String reportID = getID(request, "reportID");

		// display must be present; show makes the element visible and any other value hides it.
		String display = request.getParameter("display");

		ElementInfo einfo = repository.getElementInfo(elementID, reportID);
		einfo.setVisible(display.equals("show") ? true : false);

		repository.setElementInfo(einfo, elementID, reportID);
	}
}
