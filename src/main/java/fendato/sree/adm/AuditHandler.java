/*
 * Serves the audit admin operations chosen by the op parameter. "audit_view" fills the
 * audit_view.html template with the servlet URI, the session ID, and the current cleanup interval
 * and enable flag. "audit_config" dispatches on the action parameter to store those settings or to
 * create or clear the audit schema, answering each with an AJAX result. The handler registers
 * itself as a property listener but keeps the empty propertyChange it inherits.
 */
package fendato.sree.adm;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.XMLContainer;
import fendato.util.Catalog;
import fendato.util.audit.AuditDAO;
import fendato.util.audit.AuditDAOManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuditHandler extends AdmHandler {
  /**
   * The listener list in AdmHandler is static and shared by all handlers, so each new instance
   * adds another entry to it.
   */
  public AuditHandler() {
    this.addPropertyChangeListener(this);
  }
  
  public void process(HttpServletRequest request,
			       HttpServletResponse response) 
  {
    String req = request.getParameter("op");
    
    if(req.equals("audit_view")) {
      try {
	Hashtable dict = new Hashtable();
	String uri;
	String sessionID;
	PrintWriter pw = HTMLUtil.getWriter(response);

	uri = SreeEnv.getProperty("replet.adm.servlet", request.
				  getRequestURI());
	sessionID = HTMLUtil.getSessionID(request);
	dict.clear();
	dict.put("SERVLET", uri);
	dict.put("sessionID", sessionID);
	dict.put("html.character.encode", 
		 SreeEnv.getProperty("html.character.encode", "UTF-8"));
	// When the properties are unset, the page shows 365 days and auditing enabled.
	dict.put("audit.cleanup.interval", SreeEnv.getProperty("audit.cleanup."
					+ "interval", "365"));
	dict.put("audit.check.enable", SreeEnv.getProperty("audit.check."
					+ "enable", "true"));

	HTMLUtil.copyTemplate("/fendato/sree/adm/markup/audit_view.html",
			      pw, dict);
	pw.flush();
	pw.close();
      }
      catch(Exception e) {
	SreeLog.print(e, SreeLog.ERROR);
      }
    }
    else if (req.equals("audit_config")) {
      // An unknown or missing action raises a RuntimeException, which the generic catch below
      // sends back as the AJAX error text.
      String actionType = null;
      actionType = request.getParameter("action");
        
      try {
	if(actionType != null && actionType.equalsIgnoreCase("store")) {
	  saveInterval(request, response);
	}
	else if(actionType != null && 
		actionType.equalsIgnoreCase("createSchema"))
	{
	  createSchema(response);
	}
	else if(actionType != null && 
		actionType.equalsIgnoreCase("clearData")) 
	{
	  clearSchema(response);
	}
	else {
	  throw new RuntimeException(catalog.getString("em.audit.noSuchAction"));
	}
      }
      catch(IOException e) {
	SreeLog.print(e.getMessage(), SreeLog.ERROR);
      }
      catch(Exception e) {
	try {
	  SreeLog.print(e.getMessage(), SreeLog.ERROR);
	  writeAJAXResult(e.getMessage(), response);
	} catch(Exception e2) {}
      }
    }
  }
  
  /**
   * Reads "days" and "auditEnabled" from the XML request body, stores both properties, saves
   * sree.properties, and only then notifies listeners. firePropertyChange skips a value equal to
   * the old one.
   */
  private void saveInterval(HttpServletRequest request, 
			    HttpServletResponse response) throws Exception
  {
    XMLContainer container = createContainer(request);
    String interval = (String) container.get("days");
    String oldInterval = SreeEnv.getProperty("audit.cleanup.interval");
    SreeEnv.setProperty("audit.cleanup.interval", interval);
    String auditEnabled = (String) container.get("auditEnabled");
    String oldEnbaled = SreeEnv.getProperty("audit.check.enable");
    SreeEnv.setProperty("audit.check.enable", auditEnabled);
    SreeEnv.save(SreeEnv.getProperty("sree.home", ".") + "/sree.properties");
    firePropertyChange(this, "audit.cleanup.interval", oldInterval, interval);
    firePropertyChange(this, "audit.check.enable", oldEnbaled, auditEnabled);
    writeAJAXResult(null, response);
  }
  
  /**
   * If the schema already exists, its message is returned as the error; otherwise setUp runs and a
   * null error signals success.
   */
  private void createSchema(HttpServletResponse response) throws Exception {
    AuditDAO auditDAO = null;
    AuditDAOManager manager = new AuditDAOManager();
    auditDAO = manager.getAuditDAO();
      
    if(auditDAO.isAvailable()) {
      writeAJAXResult(catalog.getString("em.audit.schemaCreated"), response);
    } 
    else {
      auditDAO.setUp();
      writeAJAXResult(null, response);
    }
  }
  
  /**
   * The inverse of createSchema: tearDown runs only when the schema exists, and otherwise the
   * noSchema message is returned as the error.
   */
  private void clearSchema(HttpServletResponse response) throws Exception {
    AuditDAO auditDAO = null;
    AuditDAOManager manager = new AuditDAOManager();
    auditDAO = manager.getAuditDAO();

    if(auditDAO.isAvailable()) {
      auditDAO.tearDown();
      writeAJAXResult(null, response);
    } 
    else {
      writeAJAXResult(catalog.getString("em.audit.noSchema"), response);
    }
  }
  
  private Catalog catalog = Catalog.getCatalog();
}
