/*
 * Renders the bean administration page with a read-permission link for each bean and can reset one
 * bean's permission. process builds the template dictionary with the servlet URI and session ID.
 * Without a security provider it writes a plain error page; otherwise it may replace a bean's
 * permission, then createBeanTable adds the list to the same dictionary and showPage renders
 * bean.html. The dict and uri fields carry state from process into createBeanTable. propertyChange
 * restarts LibManager when sree.home or the library file property changes.
 */
package fendato.sree.adm;

import fendato.report.LibManager;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.security.Permission;
import fendato.sree.security.SecurityEngine;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.beans.PropertyChangeEvent;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BeanHandler resposes for create a visual interface on
 * the webpage for the management of Java Bean.
 */
class BeanHandler extends AdmHandler {
  /**
   * Bean handler.
   */
  public BeanHandler() {
    // Because the listener list is shared, changes fired by any handler, such as
    // processProperties, also reach this propertyChange.
    this.addPropertyChangeListener(this);
  }

  /**
   * Context handler, generates html/javascript code.
   * @param request the servlet request
   * @param response the servlet response
   */
  public void process(HttpServletRequest request,
		      HttpServletResponse response)
  {
    // If getSecurity fails, engine stays null and the failure surfaces in the catch below as an
    // error page.
    SecurityEngine engine = null;

    try {
      engine = SecurityEngine.getSecurity();
    }
    catch(Exception ex) {
      SreeLog.print(ex, SreeLog.ERROR);
    }

    // Both fields are reassigned for each request and read by createBeanTable, so they must be set
    // before it runs.
    uri = new String(SreeEnv.getProperty("replet.adm.servlet",
					 request.getRequestURI()));
    dict = new Hashtable();
    dict.put("SERVLET", uri);
    dict.put("sessionID", HTMLUtil.getSessionID(request));

    try {
      String cmd = request.getParameter("action");

      if(engine.getSecurityProvider() == null) {
	PrintWriter pw = HTMLUtil.getWriter(response);

	pw.println("<html><head>");
	pw.println("<META content=\"text/html; charset=" +
	  SreeEnv.getProperty("html.character.encode", "UTF-8") +
	  "\" http-equiv=\"Content-Type\">");
	pw.println("<LINK rel=\"stylesheet\" href=\"" + uri +
	  "?op=resource&name=theme%2Ecss&type=portal\">");
  
	pw.println("<LINK rel=\"stylesheet\" href=\"" + uri +
	  "?op=resource&name=theme%2Ecss&type=portal" +
	  "&style=true&theme=true\">");

	pw.println("</head>");
	pw.println("<body bgcolor=\"#EBEBEB\">");
	pw.println("<b>");
	pw.println(Catalog.getCatalog().getString("em.beanHandler.securityError"));
	pw.println("</b>");
	pw.println("</body>\n</html>");
	pw.flush();
	pw.close();

	return;
      }

      // Builds the id from the decoded bean name, for example bname "Chart" gives "_bean_Chart",
      // and stores a newly constructed Permission under it.
      if(cmd != null && cmd.equals("permission")) {
	String name = Tool.byteDecode(request.getParameter("bname"));
	String id = "_bean_" + name;
	Permission perm = new Permission();
	engine.setPermission(id, perm);
      }

      // The table is built after any permission change, so the page shows the updated state.
      createBeanTable();
      showPage("/fendato/sree/adm/markup/bean.html", response, dict);
    }
    catch(Exception ex) {
      SreeLog.print(ex, SreeLog.ERROR);
      HTMLUtil.showError(ex.toString(), response);
    }
  }

  /**
   * Create list of bean.
   */
  void createBeanTable() {
    SecurityEngine engine = null;

    try {
      engine = SecurityEngine.getSecurity();
    }
    catch(Exception ex) {
      SreeLog.print(ex, SreeLog.ERROR);
    }
 
    // Starts empty, so a LibManager failure produces an empty table instead of stopping the page.
    String[] beans = new String[0];

    try {
      LibManager manager = LibManager.getManager();
      Enumeration benum = manager.getBeans();

      Vector vec = new Vector();

      while(benum.hasMoreElements()) {
	vec.addElement(benum.nextElement());
      }

      beans = new String[vec.size()];
      vec.copyInto(beans);
      Tool.qsort(beans, true);
    }
    catch(Exception ex) {
      SreeLog.print(ex, SreeLog.ERROR);
    }

    // The table has one column per row, and urls is parallel to it by index.
    String[][] table = new String[beans.length][1];
    String[] urls = new String[beans.length];

    String acctURL = uri + "?op=security_xpermission&acct=Read";

    for(int i = 0; i < beans.length; i++) {
      String name = beans[i];
      table[i][0] = beans[i];

      String id = "_bean_" + name;
      Permission perm = engine.getPermission(id);
      String read_users = "";
      String read_roles = "";

      // A bean without a stored permission gets empty user and role lists in its link.
      if(perm != null) {
	read_users = SUtil.concat(perm.getReadUsers(), '^');
	read_roles = SUtil.concat(perm.getReadRoles(), '^');
      }

      // The link opens the read-permission editor for "Bean: name", with the current users and
      // roles, joined with '^', preselected.
      urls[i] = acctURL + "&resource=" + Tool.byteEncode("Bean: " + name) +
	"&sel_users=" + Tool.byteEncode(read_users) +
	"&sel_roles=" + Tool.byteEncode(read_roles);
    }

    // These keys are read by the bean.html template through showPage.
    dict.put("bean.list", table);
    dict.put("bean.list.url", urls);
    dict.put("bean.list.target", "bean_win");
  }

  /**
   * This method gets called when a bound property is changed.
   * @param evt A PropertyChangeEvent object describing the event source 
   *          		and the property that has changed.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    // Restarts the library manager when the home directory or the library file changes, since both
    // can change where beans are loaded from.
    String propName = evt.getPropertyName() ;

    if(propName.equals("sree.home") || 
       propName.equals("stylereport.library.file"))
    {
      LibManager.restart();
    }
  }

  /**
   * Per-request template dictionary, filled by process and createBeanTable.
   */
  Hashtable dict = null;
  private String uri = "";
}
