package fendato.analytic.web;

import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * This class wraps all XML handlers, the purpose is to provider caller with
 * a more universal interface.
 */
public interface AnalyticHandler {
	
	public void process(ServiceRequest req, ServiceResponse res, Map header, 
						Element element) throws Exception;
}
