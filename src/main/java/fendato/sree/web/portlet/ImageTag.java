/*
 * JSP tag that, when its page context is set, resolves sree home, creates a new "ReportPortlet"
 * thread group keyed with it, binds the request's principal and obtains the PortletService inside
 * that group. At the end tag it binds the principal again and rebuilds the group if it has been
 * destroyed. It then dispatches by the "op" parameter: "ImageFile" and "Resource" go to
 * processImage and any other non-null op to processRequest. The tag always ends the page with
 * SKIP_PAGE.
 */
package fendato.sree.web.portlet;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.web.HttpServiceRequest;
import fendato.sree.web.HttpServiceResponse;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * ImageTag.
 */
public class ImageTag extends TagSupport {
    /**
     * Set the page context.
     * @param pageContext the page context.
     */
    public void setPageContext(PageContext pageContext) {
        super.setPageContext(pageContext);

        // get sree home
        String sreeHome = SUtil.getSreeHome(pageContext.getServletConfig());

        if(sreeHome == null) {
	   // An unchecked exception, because setPageContext as inherited from TagSupport declares no
	   // checked exceptions.
	   throw new RuntimeException("Unable to determine sree.home");
        }

        // Each call replaces threadG with a new group; doEndTag runs its work on whichever group
        // was set last.
        threadG = new ThreadGroup("ReportPortlet");
	KeyRing.setKey(threadG, this.sreeHome = sreeHome);
	Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());

	// set security principal
	HttpServletRequest httpReq = (HttpServletRequest)
	   pageContext.getRequest();
	Principal principal = SUtil.getPrincipal(httpReq.getRemoteUser(),
	   httpReq.getRemoteAddr(), httpReq.getSession(true));
	// doEndTag binds the principal again from the same request before dispatching.
	KeyRing.setPrincipal(Thread.currentThread(), principal);

	final String sh = sreeHome;

	Tool.invokeThread(threadG, new Runnable() {
	    public void run() {
                SreeEnv.setProperty("sree.home", sh);
                // Reads back the sree.home value set on the line above.
                SreeEnv.setProperty("html.directory", SreeEnv.getProperty("sree.home"));
                SreeEnv.setProperty("pdf.output.attachment", "true");

                service = PortletService.getPortletService();
            }
        });
    }

    /**
     * Start tag processing.
     * @return SKIP_BODY.
     */
    public int doStartTag() throws JspException {
       return SKIP_BODY;
    }

    /**
     * Ending tag processing.
     * @return SKIP_PAGE.
     */
    public int doEndTag() throws JspException {
       HttpServletRequest httpReq = (HttpServletRequest)
	  pageContext.getRequest();

       // set security principal
       Principal principal = SUtil.getPrincipal(httpReq.getRemoteUser(),
	  httpReq.getRemoteAddr(), httpReq.getSession(true));
       KeyRing.setPrincipal(Thread.currentThread(), principal);

       // A rebuilt group is keyed with the saved sreeHome, the same way setPageContext keys it.
       if(threadG.isDestroyed()) {
	  threadG = new ThreadGroup("ReportPortlet");
	  KeyRing.setKey(threadG, sreeHome);
	  Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());
       }

       Tool.invokeThread(threadG, new Runnable() {
	  public void run() {
	     try {
		HttpServletRequest httpReq = 
		   (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse httpRes =
		   (HttpServletResponse) pageContext.getResponse();
		String op = httpReq.getParameter("op");

		// With no op nothing is written, yet the tag still returns SKIP_PAGE.
		if(op == null) {
		   return;
		}

		// "ImageFile" and "Resource" both match in any case.
		if(op.equalsIgnoreCase("ImageFile") || // simple image file
		   op.equalsIgnoreCase("Resource")) {
		   service.processImage(httpReq, httpRes);
		} 
		else {
		   service.processRequest(new HttpServiceRequest(httpReq),
		      new HttpServiceResponse(httpRes));
		}
             }
	     catch(Exception e) {
		// Failures are only logged; doEndTag neither rethrows them nor changes its return value.
		SreeLog.print(e, SreeLog.ERROR);
             }
	  }
       });

       // SKIP_PAGE stops evaluation of the rest of the JSP page after this tag.
       return SKIP_PAGE;
    }

    /**
     * Get the name.
     * @return the name of the object.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name.
     * @param name the specified name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the type.
     * @return the type of the object.
     */
    public String getType() {
        return type;
    }

    /**
     * Set the type.
     * @param type the specified type.
     */
    public void setType(String type) {
        this.type = type;
    }

    private String name = null;
    private String type = null;
    private ThreadGroup threadG = null;
    private String sreeHome = null;
    private PortletService service = null;
}
