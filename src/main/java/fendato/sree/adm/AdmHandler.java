package fendato.sree.adm;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.sree.portal.PortalThemesManager;
import fendato.sree.web.ServiceResponse;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * AdmHandler is the super interface of handlers. 
 * The AdminHandler interface specifies a uniform mecanisum
 * for processing of AdminServlet requests.
 */
public abstract class AdmHandler implements PropertyChangeListener {
  /**
   * Handler constructor.
   */
  protected AdmHandler() {
    encode = SreeEnv.getProperty("html.character.encode", "UTF-8");
  }

  /**
   * Process a set of parameters and replace corresponding property values.
   * @param request the servlet request.
   * @exception IOException if an I/O error occurs.
   */
  public void processProperties(HttpServletRequest request)
    throws IOException
  {
    // save sree.home so it can be restored after the properties are set
    String home = SreeEnv.getProperty("sree.home", "."); 
    Enumeration pnames = request.getParameterNames();

    while(pnames.hasMoreElements()) {
      String key = (String) pnames.nextElement();
      
      if(key.startsWith("__")) {
	String name = key.substring(2).replace('_', '.');
	String oval = SreeEnv.getProperty(name);

	String[] valuess = request.getParameterValues(key);
	String nval = null;

	if(valuess == null || valuess.length < 1) {
	  nval = null;
	}
	else {
	  nval = Tool.byteDecode(valuess[0]);

	  for(int i = 1; i < valuess.length; i++) {
	    nval = nval + ':' + Tool.byteDecode(valuess[i]);
	  }
	}

	AdmHandler.this.firePropertyChange(AdmHandler.this,
					    name, oval, nval);

	if(nval != null && nval.trim().length() > 0) {
	  SreeEnv.setProperty(key.substring(2).replace('_', '.'), nval);
	}
	else {
	  SreeEnv.remove(key.substring(2).replace('_', '.'));
	}
      }
      SreeEnv.setProperty("sree.home", home);
    }

    SreeEnv.save(SreeEnv.getProperty("sree.home", ".")
		 + "/sree.properties");
  }

  /**
   * Process a request.
   *
   * @param request the servlet request to process
   * @param response the servlet response
   */
  public abstract void process(HttpServletRequest request, 
			       HttpServletResponse response);

  protected XMLSerializable getGridModel(String[][] data) {
    final StringBuffer buffer = new StringBuffer();

    buffer.append("<grid>\n");

    for(int i = 0; i < data.length; i++) {
      String[] row = data[i];

      buffer.append("<row>\n");

      for(int j = 0; j < row.length; j++) {
	buffer.append("<cell>");
	buffer.append("<![CDATA[" + Tool.byteEncode(row[j]) + "]]>");
	buffer.append("</cell>");
      }
      
      buffer.append("</row>\n");
    }

    buffer.append("</grid>\n");

    return new XMLSerializable() {
      public void writeXML(PrintWriter writer) {
	writer.write(buffer.toString());
      }

      public void parseXML(Element tag) throws Exception {
	// do nothing, write-only
      }
    };
  }

  /**
   * Write the ajax result. 
   */
  protected void writeAJAXResult(Object error, HttpServletResponse response) {
    HTMLUtil.writeAJAXResult(error, response);
  }

  protected void writeAJAXResult(Object error, Object result, 
                                 HttpServletResponse response) {
    HTMLUtil.writeAJAXResult(error, result, response);
  }
  
  protected boolean isAJAXRequest(HttpServletRequest req) {
    return "true".equals(req.getParameter("isAJAXRequest"));
  }
  
  /**
   * Create XMLContainer.
   */
  protected XMLContainer createContainer(HttpServletRequest request) {
    try {
      Element root = (Element) Tool.parseXML(request.getInputStream()).
	getFirstChild();
      return XMLContainer.createXMLContainer(root);
    } 
    catch(Exception ex) {
      SreeLog.print(ex, SreeLog.ERROR);
    }
    
    return null;
  }
  
  /**
   * Get the handler's character encoding.
   */
  public String getCharacterEncode() {
    return encode;
  }

  /**
   * Load html, fill in variables, and print it to the output stream.
   * @param path path of the html file
   * @param response http response in which to write the output
   * @param dict dictionary of variable names and values
   */
  public void showPage(String path, HttpServletResponse response, 
		       Hashtable dict) 
    throws IOException
  {
    try {
      Date date = new Date(System.currentTimeMillis());
      SimpleTimeZone zone = new SimpleTimeZone(0, "GMT");
      SimpleDateFormat ft = Tool.createDateFormat("EEE, dd MMM yyyy HH:mm:ss z");

      ft.setTimeZone(zone);
      response.setHeader("Date", ft.format(date));

      if(!path.endsWith("login.html")) {
	// force browser to refresh the page
	response.setDateHeader("Expires", 2);
	response.setHeader("Cache-Control", "no-cache");
	response.setHeader("Pragma", "no-cache");
      }

      dict.put("html.character.encode", getCharacterEncode());

      PortalThemesManager mgr = PortalThemesManager.getManager();
      String fontFamily = mgr.getFontFamily();
      String themeColor = mgr.getColorScheme();

      if (fontFamily != null) {
	dict.put("font-family", fontFamily);
	dict.put("FONTFAMILY", fontFamily);
	dict.put("THEME", themeColor);
      }
      
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(
	response.getOutputStream(), encode));

      HTMLUtil.copyTemplate(path, writer, dict);
      writer.flush();
    }
    catch(IOException ex) {
      SreeLog.print(ex, SreeLog.ERROR);
      throw ex;
    }
  }

  /**
   * Load html, fill in variables, and print it to the output stream.
   * @param path path of the html file
   * @param response Service response in which to write the output
   * @param dict dictionary of variable names and values
   */
  public void showPage(String path, ServiceResponse response, 
		       Hashtable dict) 
    throws IOException
  {
    try {
      dict.put("html.character.encode", getCharacterEncode());
      response.setContentType("text/html");
      PrintWriter writer = HTMLUtil.getWriter(response);
      HTMLUtil.copyTemplate(path, writer, dict);
      writer.flush();
    }
    catch(IOException ex) {
      SreeLog.print(ex, SreeLog.ERROR);
      throw ex;
    }
  }

  /**
   * Show an error message by adding ERROR variable in the dictionary.
   * @param dict dictionary of variable names and values.
   * @param message error message 
   */
  protected void showErrorMsg(Hashtable dict, String message) {
    dict.put("ERROR", "<script>alert(\"" + message + "\");</script>");
  }

  /**
   * Write a script to the response that closes the browser window.
   * @param res the servlet response object
   */
  protected static void closeWindow(HttpServletResponse res) {
    String js = "<SCRIPT>window.close();</SCRIPT>";

    try {
      PrintWriter pw = new PrintWriter(
	new OutputStreamWriter(res.getOutputStream(), "UTF8"));

      pw.println(js);
      pw.flush();
    }
    catch(IOException ex) {
      SreeLog.print(ex, SreeLog.ERROR);
    }
  }

  /**
   * Add an PropertyChangeListener to the listener list.
   * @param listener The PropertyChangeListener to be added.
   */
  public synchronized void addPropertyChangeListener(
    PropertyChangeListener listener) {
    if(listener == null) {
      return;
    }

    listeners.addElement(listener);
  }

  /**
   * Notify the registered listeners that a property has changed. 
   */
  public void firePropertyChange(Object source, String propertyName,
				 Object oldValue, Object newValue)
  {
    if(oldValue != null && newValue != null && oldValue.equals(newValue)) {
      return;
    }

    Vector targets = null;
  
    synchronized(this) {
      targets = (Vector) listeners.clone();
    }

    PropertyChangeEvent event = new PropertyChangeEvent(source,
      propertyName, oldValue, newValue);
  
    if(targets != null) {
      for(int i = targets.size() - 1; i >= 0; i--) {
	((PropertyChangeListener) targets.elementAt(i)).
	  propertyChange(event);
      }
    }
  }

  /**
   * This interface should be implemented by classes that wishes 
   * to receive the PropertyChangeEvent whenever a bound property 
   * is changed.
   */
  public void propertyChange(PropertyChangeEvent event) {
  }

  /**
   * Determine it it's the viewer context.
   */
  protected boolean isViewer() {
    return !SUtil.isAdminServlet();
  }

  protected Principal getPrincipal(HttpServletRequest request) {
    try {
      if(SUtil.isAdminServlet()) {
	return SUtil.getAdminPrincipal(request);
      }
      else {
	Principal principal = (Principal) request.getSession(false).
	  getAttribute("sree.security.principal");
	return principal == null ? null : principal;
      }
    }
    catch(Exception ex) {
      SreeLog.print(ex, SreeLog.ERROR);
    }

    return null;
  }

  private static Vector listeners = new Vector();
  protected String encode = "UTF-8";
}
