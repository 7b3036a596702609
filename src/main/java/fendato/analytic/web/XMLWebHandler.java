package fendato.analytic.web;

import fendato.analytic.AnalyticAssistant;
import fendato.sree.SreeEnv;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * XMLWebHandler handles an incoming XML data stream, it knows the
 * communication protocol and will return the result back in a predefined
 * success/fail format.
 */
public abstract class XMLWebHandler {
	/**
	 * Get the report engine.
	 */
	public AnalyticAssistant getEngine() {
		return AnalyticAssistant.getAnalyticAssistant();
	}

	/**
	 * Process a request for a specified service.
	 * If the handler instance generates documents, the stream should be
	 * terminated by a successful xml message object.
	 * The xml document should have the following format:
	 *
	 * <pre>
	 *
	 * [head]
	 *   {__successful__=TRUE or FALSE, [{[name1]=[val1]},{[name2]=[val2]}...] }
	 * [body]
	 *
	 * </pre>
	 * @param req server request
	 * @param res server response
	 * @param headers message header properties
	 * @param body message body element
	 */
	abstract public void process(ServiceRequest req, ServiceResponse res,
		Map headers, Element body) throws Exception;

	/**
	 * Process a request without a message. Not supported by default.
	 */
	public void process(ServiceRequest req, ServiceResponse res)
		throws Exception
	{
		throw new RuntimeException("process not supported by handler: " + this);
	}

	/**
	 * Get a PrintWriter from the response. This method is used to write to
	 * the response object if you plan to set the writer into a service object.
	 * It uses the 'html.encoding.utf8' property to determine whether a writer
	 * with UTF8 encoding should be used. If it is 'true", a UTF8  writer is
	 * created otherwise default locale loaded by JVM will be used.
	 *
	 * Ordinarily this function is used to determine if UTF_8 will be used when
	 * data is sent back to client.
	 */
	protected PrintWriter getWriter(ServiceResponse res) throws IOException {
		PrintWriter out;

		if(SreeEnv.getProperty("html.encoding.utf8", "true").equalsIgnoreCase("true")) {
			out = new PrintWriter(new OutputStreamWriter(
				res.getOutputStream(), "UTF8"));
		}
		else {
			out = new PrintWriter(new OutputStreamWriter(
				res.getOutputStream()));
		}

		return out;
	}
}
