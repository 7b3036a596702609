package fendato.sree.web.portlet;

import fendato.sree.web.HttpServiceRequest;
import fendato.util.Tool;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Portlet service request.
 */
public class PortletServiceRequest extends HttpServiceRequest {
   /**
    * Create a portlet service request.
    */
   public PortletServiceRequest(HttpServletRequest request) {
      super(request);
   }

   /**
    * Get the specified request parameter.
    * @param name the specified parameter name.
    * @return the parameter value.
    */
   public String getParameter(String name) {
      // Parameters set on this object hide those of the servlet request.
      String value = (String) parameters.get(name);

      if(value == null) {
         value = super.getParameter(name);
      }

      return value;
   }

   /**
    * Set a request parameter.
    */
   public void setParameter(String name, String value) {
      // The parameters are a Hashtable, so a null name or value throws NullPointerException.
      parameters.put(name, value);
   }

   /**
    * Get an enumeration on all parameter names.
    */
   public Enumeration getParameterNames() {
      // A name set here that also exists in the servlet request is listed once.
      Enumeration keys = super.getParameterNames();
      Enumeration etr = parameters.keys();
      Vector nameList = new Vector();

      while(keys.hasMoreElements()) {
         nameList.addElement(keys.nextElement());
      }

      while(etr.hasMoreElements()) {
         Object key = etr.nextElement();

         if(!nameList.contains(key)) {
            nameList.addElement(key);
         }
      }

      return nameList.elements();
   }

   /**
    * Get the specified request parameter values.
    * @param name the specified parameter name.
    * @return the parameper values.
    */
   public String[] getParameterValues(String name) {
      // An overridden name yields exactly one value and hides any multiple servlet values.
      if(parameters.containsKey(name)) {
         return new String[] {(String) parameters.get(name)};
      }

      return super.getParameterValues(name);
   }

   /**
    * Get the linked URL.
    */
   public String getLinkURI() {
		return uri;
	}

	/**
	 * Set the linked URL.
	 */
	public void setLinkURI(String uri) {
		this.uri = uri;
	}

   /**
    * Check if tables are forced to be used to render the report.
    * @return true if tables are forced, false otherwise.
    */
   public boolean isForceTable() {
      return true;
   }

   /**
    * Check if frames are supported.
    * @return true if frames are supported, false otherwise.
    */
   public boolean isFrameSupported() {
      return true;
   }

   /**
    * Get the report prefix.
    */
   public String getReportPrefix() {
      // For example, after setReportPrefix("my rep") this returns "amyrep". It returns "anull" if
      // no prefix was ever set.
      return "a" + prefix;
   }

   /**
    * Set the report prefix.
    */
   public void setReportPrefix(String prefix) {
      // Spaces are stripped from the stored prefix.
      this.prefix = Tool.replaceAll(prefix, " ", "");
   }

   private Hashtable parameters = new Hashtable();
   private String uri = null;
   private String prefix = null;
}
