package fendato.sree.web.dashboard;

import fendato.util.XMLSerializable;

import javax.servlet.ServletConfig;

/**
 * A dashboard definition, providing its type, description and whether it can
 * be composed.
 */
public interface Dashboard extends XMLSerializable {
   /**
    * Dashboard type identifiers.
    */
   public static final String VSDASHBOARD = "vs";
   public static final String PORTLETDASHBOARD = "portlet";

   /**
    * Gets the type of dash created.
    */
   public String getType();

   /**
    * Whether this dashboard can be composed.
    */
   public boolean isComposable();

   /**
    * Gives the dashboard the servlet configuration of the hosting web application.
    */
   public void setServletConfig(ServletConfig config);

   /**
    * Returns the description for the dashboard.
    */
   String getDescription();

   /**
    * Sets the description for the dashboard.
    */
   void setDescription(String description);
}
