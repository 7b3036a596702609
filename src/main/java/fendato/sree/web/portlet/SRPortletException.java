package fendato.sree.web.portlet;

/**
 * SRPortletException is raised if an unexpected error occurs
 * with a SRPortlet object.
 *
 */
class SRPortletException extends Exception {
  /**
   * Create a generic <tt>SRPortletException</tt> object
   */
  public SRPortletException() {
    // Checked exception; SRWebspherePortlet catches it from the portlet service during doView and
    // logs it.
    super();
  }

  /**
   * Create a <tt>SRPortletException</tt> object with a
   * detail message, <code>msg</code>.
   *
   * @param msg the detail message for this exception.
   */
  public SRPortletException(String msg) {
    super(msg);
  }
}
