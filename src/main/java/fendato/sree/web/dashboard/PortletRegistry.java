package fendato.sree.web.dashboard;

/**
 * This interface is used to access the portlet registry, keeping track of 
 * registered portlets by ID.
 *
 */
public interface PortletRegistry {
   /**
    * Return the portlet's ID.
    */
   public String getReportletID(String path, String name, String user, 
      String type);

   /**
    * Get the portlet's name.
    */
   public String getReportletName(String attr);

   /**
    * Get the portlet's path.
    */
   public String getReportletPath(String attr);

   /**
    * Get the portlet's user (if any).
    */
   public String getReportletUser(String attr);

   /**
    * Get the portlet's type.
    */
   public String getReportletType(String attr);

   /**
    * Get the portlet's version.
    */
   public String getReportletVersion(String attr);

   /**
    * Get the portlet's width.
    */
   public int getReportletWidth(String attr);

   /**
    * Get the portlet's height.
    */
   public int getReportletHeight(String attr);

   /**
    * Set the portlet's size.
    */
   public void setReportletSize(String attr, int width, int height) 
      throws Exception;

   /**
    * Register a portlet.
    * @return the portlet ID.
    */
   public String registerReportlet(String path, String filename, String type,
      String version) throws Exception;

   /**
    * Unregister a portlet.
    */
   public void unregisterReportlet(String path, String filename, String type,
      String version) throws Exception;
}
