package fendato.sree.web.jsp;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A cache tag will cache the parameter values and the report instances
 * for the current JSP file.
 * <p><strong>Note:</strong> This tag should appear before the parameter tags
 * and the report tags in the JSP page.</p>
 *
 */
public class CacheTag extends TagSupport {
   /**
    * Process the start tag.
    * @return SKIP_BODY, the tag is declared with an empty body.
    */
   public int doStartTag() throws JspException {
      // The cache is looked up per session by JSP id. It is stored in page scope under the page's
      // hashCode plus ".cache", the key that BodyTag reads.
      JspCache jspCache = JspCache.getJspCache(jspId, pageContext.getSession());
      // This tag must come before the parameter and report tags so the cache is in place when they
      // run.
      pageContext.setAttribute(pageContext.getPage().hashCode() + ".cache",
                               jspCache);

      return SKIP_BODY;
   }

   /**
    * Process the end tag.
    * @return SKIP_BODY; any value other than SKIP_PAGE lets the rest of
    *    the JSP file be processed.
    */
   public int doEndTag() throws JspException {
      return SKIP_BODY;
   }

   /**
    * Release all allocated resources.
    */
   public void release() {
      jspId = null;

      super.release();
   }

   /**
    * Get the JSP identity.
    * @return the identity of the JSP file.
    */
   public String getJspId() {
      return jspId;
   }

   /**
    * Set the JSP identity.
    * @param jspId the identity of the JSP file.
    */
   public void setJspId(String jspId) {
      this.jspId = jspId;
   }

   private String jspId;
}
