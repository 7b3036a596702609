package fendato.sree.web;

import fendato.sree.PageLocation;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SearchCond;
import fendato.sree.SearchCondition;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SRSecurityException;
import fendato.util.Tool;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.security.Principal;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DHTMLBean
{
	private Hashtable processMail(RepletRequest repReq, HttpServletRequest req, 
			HttpServletResponse res, PrintWriter writer, String uPageID) 
		throws IOException
	{
		Hashtable returnMap = new Hashtable();		
		StringBuffer sreeHeader = new StringBuffer();
		StringBuffer sreeOnload = new StringBuffer();
		StringBuffer sreeBody = new StringBuffer();			

		try {
			String id = getRepletID(req);
			engine.mailTo(id, repReq.getString("email"),  // address
							  repReq.getString("subject"),  
							  repReq.getString("msg"),
							  repReq.getString("format"));
			idmap.put(id, new Date());

			sreeBody.append("Report sent successfully.<br>");
			sreeBody.append("<form><input type=button value=Close onClick='window.close();'></form>");
		}
		catch(Throwable e) {
			sreeBody.append(
				new StringBuffer().append("Send failed: ").append(e.toString()).toString());
		}

		returnMap.put("sree.header", sreeHeader);
		returnMap.put("sree.onload", sreeOnload);
		returnMap.put("sree.body", sreeBody);

		return returnMap;
	}

	private Hashtable processPrint(RepletRequest repReq, HttpServletRequest req, 
			HttpServletResponse res, PrintWriter writer, String uPageID)
		throws IOException
	{	
		Hashtable returnMap = new Hashtable();		
		StringBuffer sreeHeader = new StringBuffer();
		StringBuffer sreeOnload = new StringBuffer();
		StringBuffer sreeBody = new StringBuffer();

		try {        
			String id = getRepletID(req);
			engine.print(id, repReq.getString("printer"));
			idmap.put(id, new Date());
			sreeBody.append("Report printed successfully.<br>");			
			sreeBody.append(
		    	"<form><input type=button value=Close onClick='window.close();'></form>");
			
		}
		catch(Throwable e) {
			sreeBody.append(error("Print failed: " + e.toString()));
		}

		returnMap.put("sree.header", sreeHeader);
		returnMap.put("sree.onload", sreeOnload);
		returnMap.put("sree.body", sreeBody);

		return returnMap;
	}

	private Hashtable processChangePassword(RepletRequest repReq, HttpServletRequest req, 
			HttpServletResponse res, PrintWriter writer, String uPageID)
		throws IOException
	{		
		Hashtable returnMap = new Hashtable();		

		if(req.getParameter("user") == null || req.getParameter("oldpwd") == null
			|| req.getParameter("newpwd") == null || req.getParameter("repeat") == null
			|| !req.getParameter("newpwd").equals(req.getParameter("repeat")))
		{			
			Hashtable dict = new Hashtable();
			dict.put("SERVLET", servletName);
			dict.put("user", getPrincipal(req).getName());
		
			InputStream input = getClass().getResourceAsStream("password.html");
			HTMLUtil.copyTemplate(input, writer, dict);
			returnMap.put("resUsed", "true");
			return returnMap;
		}				

		StringBuffer sreeBody = new StringBuffer();

		try {
			String userid = getPrincipal(req).getName();
			String oldpwd = req.getParameter("oldpwd");
			String newpwd = req.getParameter("newpwd");
                                                                                                 
			Principal principal = engine.authenticate(userid, new DefaultTicket(userid, oldpwd));
			if(principal == null) {
				throw new SRSecurityException("password is incorrect");
			}
			engine.changePassword(principal, newpwd);
			if(usecookie) {
				res.addCookie(new Cookie("sree.security.principal",
										 userid + ":" + newpwd));
			}
			sreeBody.append("Password change succeeded!");
			returnMap.put("sree.body", sreeBody);
		}
		catch(Exception e) {
			String err = "<script>alert(\"Password change failed: " + e.toString() + "\")</script>";
			Hashtable dict = new Hashtable();
		    dict.put("ERROR", err );
			dict.put("SERVLET", servletName);
			dict.put("user", getPrincipal(req).getName());
		
			InputStream input = getClass().getResourceAsStream("password.html");
			HTMLUtil.copyTemplate(input, writer, dict);
			returnMap.put("resUsed", "true");
		}

		return returnMap;
	}

	private void processLogout(HttpServletRequest req, HttpServletResponse res) 
			throws IOException {
		HttpSession session = req.getSession(false);
		Principal principal = null;

		if(session != null) {
			principal = (Principal) session.getValue( "sree.security.principal" );	
		}

		if(principal != null) {
			if (principal instanceof SRPrincipal) {
				String user = ((SRPrincipal) principal).getName();
				PortalRegistry registry = PortalRegistry.getRegistry(key, user);
				registry.clear();
			}

			session.removeValue("sree.security.principal");
			engine.logout(principal);
		}

		if(usecookie) {
			Cookie[] cookies = req.getCookies();

			for(int i = 0; cookies != null && i < cookies.length; i++) {
				if(cookies[i].getName().equals("sree.security.principal")) {
					cookies[i].setValue("");
				}
			}
		}
	}

	SearchCondition getLastSearchCondition(Object id) {
		return (SearchCondition) lastCondMap.get(id);
	}
	
	SearchCond getLastSearchCond(Object id) {
		return (SearchCond) lastFindCond.get(id);
	}
	
	private Hashtable showOutline(String[] outlines , MessageFormat fmt,
								PageLocation[] locs , boolean leafOnly)
	{
		Hashtable returnMap = new Hashtable();		
		StringBuffer sreeHeader = new StringBuffer();
		StringBuffer sreeOnload = new StringBuffer();
		StringBuffer sreeBody = new StringBuffer();

		String[] path = new String[0];
		int level = -1;

		for(int i = 0; i < outlines.length; i++) {
			if(outlines[i].startsWith("#"))
				continue;

			String[] nodes = Tool.split(outlines[i], "/");
			int nl = 0;

			for(nl = 0; nl < Math.min(nodes.length, path.length) && nodes[nl].equals(path[nl]); nl++);

			if(nl < level) {
				for(int j = nl; j < level; j++)
					sreeBody.append("</UL>");
			}
			else if (nl > level) {
				for(int j = level; j < nl; j++)
					sreeBody.append("<UL>");
			}

			for(int j = nl; j < nodes.length; j++) {
				if(j > nl)
					sreeBody.append("<UL>");

				sreeBody.append("<LI>");

				if(leafOnly && j != nodes.length - 1) {
					sreeBody.append(nodes[j]);
				}
				else {
					Object[] args = {HTMLUtil.encode(outlines[i]),
									 new Integer(i),
									 locs == null ? null : new Integer(locs[i].getPageIndex())};

					sreeBody.append("<A href=\"" + servletName + "?" +
							fmt.format(args) + ">");

					sreeBody.append(nodes[j]);
					sreeBody.append("</A>");
				}

				sreeBody.append("</LI>");
			}

			level = nodes.length - 1;
			path = nodes;
		}

		for(int i = 0; i < level; i++)
			sreeBody.append("</UL>");

		returnMap.put("sree.header", sreeHeader);
		returnMap.put("sree.onload", sreeOnload);
		returnMap.put("sree.body", sreeBody);

		return returnMap;
	}
	
	Hashtable showRequestDialog(PrintWriter writer, Object id, RepletParameters params,
							  String target, String outtype, Properties req , 
							  String uPageID, int mode)
	{
		Hashtable returnMap = new Hashtable();		
		StringBuffer sreeHeader = new StringBuffer();
		StringBuffer sreeOnload = new StringBuffer();
		StringBuffer sreeBody = new StringBuffer();

		String html = params.getRequestDialogHTML();
		String segment = "";
		InputStream htmlin = null;

		if(html != null) {
		    if(html.indexOf('<') < 0 || html.indexOf('>') < 0) {
			    try {
					htmlin = getClass().getResourceAsStream(html);
					
					if(htmlin == null) {
						SreeLog.print(new StringBuffer().append( "Resource not found: ").append( html ).append( ", use default request dialog" ).toString());
					}
				}
				catch(Exception ex) {
					SreeLog.print(ex);
				}
			}
			else if(html.toLowerCase().indexOf("<body") < 0) {
				segment = html;
			}
			else {
				htmlin = new StringBufferInputStream(html);
			}
		}

		if(htmlin != null) {
			try {
				Hashtable dict = new Hashtable();
	
				dict.put("servlet.uri", servletName);
				dict.put("replet.id", id);
				dict.put("tagpage.id", PageGenerator.getUserID(uPageID));
				dict.put("request.name", params.getRequestName());
				dict.put("request.target", target);
				HTMLUtil.copyTemplate(htmlin, writer, dict);
				returnMap.put("resUsed", "true");
				
				return returnMap;
			}
			catch(Exception ex) {
				SreeLog.print(ex);
			}
		}

		String userID;

		if (uPageID == "")
		{
			userID = uPageID;
		}
		else
		{
			int i = uPageID.indexOf("=");
			userID = uPageID.substring(i+1);
		}

		sreeBody.append("<FORM name=request action=\"" + servletName + "\" method=POST "
				+ "target=" + target + ">\n");
		sreeBody.append("<INPUT type=hidden name=uPageID value=" + "\"" + userID + "\"" + ">\n");
		sreeBody.append("<INPUT type=hidden name=ID value=\"" + id + "\">\n");
		sreeBody.append("<INPUT type=hidden name=req value=\"" +
					  params.getRequestName() + "\">");
 		sreeBody.append("<INPUT type=hidden name=op value=Generate>\n");
		sreeBody.append("<INPUT type=hidden name='mode' value='" + mode + "'>\n");
		sreeBody.append("<INPUT type=hidden name=outtype value=" +
					  outtype + ">\n");
		sreeBody.append("<CENTER><TABLE BORDER=0 CELLSPACING=10>\n");

		sreeBody.append("<TR><TD><input type=button value=\"Send Request\" onClick='document.request.submit(); if(window.name != \"pageFrame\") window.setTimeout(\"close();\", "
							  + delaySubmit + ")" + "; ' >\n");
		sreeBody.append( "</TD><TD>"
                                                          + "<input type=button value=\"Cancel\"" +
			" onClick='if(window.name != \"pageFrame\") window.close();'>"
                                                          + "\n</TD>");

		for(int i = 0; i < params.getParameterCount(); i++) {
			RepletParameters.Parameter par = params.getParameter(i);
			String label = par.getAlias();
			
			if (par.isVisible())
			{
				if(label == null)
					label = par.name;

				sreeBody.append("<TR>");
			
				if(par instanceof RepletParameters.SimpleParameter) {
					Object def = ((RepletParameters.SimpleParameter) par).defaultValue;
					Format fmt = ((RepletParameters.SimpleParameter) par).format;				

					sreeBody.append("<TD ALIGN=RIGHT>" + label + "</TD>");
					sreeBody.append("<TD><INPUT type=text name=\"" + par.name + "\"");
					
					if(def != null)
						sreeBody.append(" value=\"" + (fmt == null ? def.toString() : fmt.format(def)) + "\"");

					sreeBody.append(">\n</TD>");
				}
				else if(par instanceof RepletParameters.TextAreaParameter) {
					RepletParameters.TextAreaParameter tpar =(RepletParameters.TextAreaParameter)par;	
					sreeBody.append("<TD ALIGN=RIGHT>" + label + "</TD>");
					sreeBody.append("<TD><TEXTAREA name=\"" + par.name + "\" rows=\"" +  tpar.rows
                                + "\" cols=\"" + tpar.cols + "\""+ ">\n");
					sreeBody.append(tpar.defaultValue);
					sreeBody.append("</TEXTAREA></TD>");
				}
				else if(par instanceof RepletParameters.PasswordParameter) {

					sreeBody.append("<TD ALIGN=RIGHT>" + label + "</TD>");
					sreeBody.append("<TD><INPUT type=password name=\"" + par.name + "\">" +
						  "\n</TD>");
				}
				else if(par instanceof RepletParameters.BooleanParameter) {							

					sreeBody.append("<TD></TD>");
					sreeBody.append(
						"<TD><INPUT type=checkbox name=\"" + par.name + "\" value=" + 
                                                "\"" + par.name + "\"");
						
					if(((RepletParameters.BooleanParameter) par).defaultValue) {
						sreeBody.append(" checked=true");
					}
					
                    sreeBody.append(" onclick=\"javascript:if(this.checked){}else this.value='';\">\n" + 
                                    label + "</TD>");
				}
				else if(par instanceof RepletParameters.ChoiceParameter) {	
                               
                    sreeBody.append("<TD ALIGN=RIGHT>" + label + "</TD>");

					Object[] choices = ((RepletParameters.ChoiceParameter) par).choices;
					Object[] values = ((RepletParameters.ChoiceParameter) par).values;
					Object def = ((RepletParameters.ChoiceParameter) par).defaultValue;

					sreeBody.append("<TD><SELECT name=\"" + par.name + "\">\n");

					for(int k = 0; k < choices.length; k++) {
						sreeBody.append(
							"<OPTION value=\"" + values[k] + "\" " +
							((def == null && k == 0) || (def != null && def.equals(values[k])) ? "selected" : "") + ">\n" +
							choices[k] + "</OPTION>");
					}

					sreeBody.append("</SELECT></TD>");
				}
				else if(par instanceof RepletParameters.ListParameter) {
					sreeBody.append("<TD ALIGN=RIGHT>" + label + "</TD>");

					Object[] choices = ((RepletParameters.ListParameter) par).choices;
					Object[] values = ((RepletParameters.ListParameter) par).values;
					Object[] def = ((RepletParameters.ListParameter) par).defaultValue;
					boolean[] sel = new boolean[choices.length];

					for(int k = 0; k < values.length; k++) {
						sel[k] = false;

						for(int n = 0; n < def.length; n++) {
							if(def[n].equals(values[k])) {
								sel[k] = true;
								break;
							}
						}
					}

					sreeBody.append("<TD><SELECT multiple name=\"" + par.name + "\" size=4>");

					for(int k = 0; k < choices.length; k++) {
						sreeBody.append(
							"<OPTION value=\"" + values[k] + "\" " +
							(sel[k] ? "selected" : "") + ">\n" + choices[k] + "</OPTION>");
					}

					sreeBody.append("</SELECT></TD>");
				}
				else if(par instanceof RepletParameters.RadioParameter) {
					sreeBody.append("<TD colspan=2>" + label + "</TD></TR><TR>");
					sreeBody.append("<TD colspan=2><TABLE border=0 width='100%'><TR>");

					Object[] choices = ((RepletParameters.RadioParameter) par).choices;
					Object[] values = ((RepletParameters.RadioParameter) par).values;
					Object def = ((RepletParameters.RadioParameter) par).defaultValue;

					for(int j = 0; j < choices.length; j++) {
						if((j % 3) == 0) {
							sreeBody.append("</TR><TR>");
						}

						boolean checked = (def == null && j == 0) || (def != null && def.equals(values[j]));

						sreeBody.append(
								new StringBuffer().append("<TD><INPUT type=radio ")
								.append(checked ? "checked " : "")
								.append("name=\"").append(par.name)
								.append("\" value=\"").append(values[j]).append("\">").toString());

						sreeBody.append(new StringBuffer().append(choices[j]).append("</TD>").toString());
					}

					sreeBody.append("</TR></TABLE></TD>");
				}
				else if(par instanceof RepletParameters.OptionParameter) {
					sreeBody.append("<TD colspan=2>" + label + "</TD></TR><TR>");

					Object[] choices = ((RepletParameters.OptionParameter) par).choices;
					Object[] values = ((RepletParameters.OptionParameter) par).values;
					Object[] def = ((RepletParameters.OptionParameter) par).defaultValue;
					boolean[] sel = new boolean[choices.length];

					for(int k = 0; k < values.length; k++) {
						sel[k] = false;

						for(int n = 0; n < def.length; n++) {
							if(def[n].equals(values[k])) {
								sel[k] = true;
								break;
							}
						}
					}

					sreeBody.append("<TD colspan=2><TABLE border=0 width='100%'><TR>");

					for(int j = 0; j < choices.length; j++) {
						if((j % 3) == 0) {
							sreeBody.append("</TR><TR>");
						}

						sreeBody.append("<TD><INPUT type=checkbox ");
						sreeBody.append(sel[j] ? "checked " : "");
						sreeBody.append("name=\"" + par.name);
						sreeBody.append("\" value=\"" + values[j]);
						sreeBody.append("\">\n");
						sreeBody.append(
								new StringBuffer().append(choices[j]).append("</TD>").toString());
					}

					sreeBody.append("</TR></TABLE></TD>");
				}
				else if(par instanceof RepletParameters.DateParameter ||
						par instanceof RepletParameters.DateTimeParameter ||
						par instanceof RepletParameters.TimeParameter) 
				{
					sreeBody.append("<TD ALIGN=RIGHT>" + label + "</TD>");

					Format fmt = null;
					Date def = null;
					String TextName= par.name;
	
					if(par instanceof RepletParameters.DateParameter) {
						TextName = "";
						for(int j= 0; j < par.name.length(); j++)
						{
							char c=par.name.charAt(j);
							if(c>32)
							{
								 TextName = TextName + "" + c;
							}
						}
						sreeBody.append("<TD><INPUT type=text name=\"" + par.name + "\" "  + "id=\"" + TextName+"\"");
						fmt = SUtil.getDateFormat(key);
						def = ((RepletParameters.DateParameter) par).defaultValue;
					}
					else if(par instanceof RepletParameters.DateTimeParameter) {
						sreeBody.append("<TD><INPUT type=text name=\"" + par.name + "\"");
						fmt = SUtil.getDateTimeFormat(key);
						def = ((RepletParameters.DateTimeParameter) par).defaultValue;
					}
					else if(par instanceof RepletParameters.TimeParameter) {
						sreeBody.append("<TD><INPUT type=text name=\"" + par.name + "\"");
						fmt = SUtil.getTimeFormat(key);
						def = ((RepletParameters.TimeParameter) par).defaultValue;
					}

					def = def != null ? def : new Date();
					sreeBody.append(" value=\"" + fmt.format(def) + "\"");

					sreeBody.append(">\n</TD>");

					// Show calendar button if this is a DateParameter and the
					// browser is IE.
					if(par instanceof RepletParameters.DateParameter && isIE(req))
					{
						sreeBody.append("<script language=\"JavaScript\" src=\"" 
							+ servletName +
							"?op=Resource&name=" + "web%2fcalendar.js\">" + 
							"</script>\n");
						sreeBody.append(
							  "<TD><IMG style='cursor:hand' align=top border=0 src=\"" 
							+ servletName + "?op=Resource&name=" 
							+ "web%2fimages%2fcalendar.gif\" " 		
							+ " onclick=\"javascript:" 
							+ "openWin('"+TextName+"','"+servletName+"')\""
							+ ">\n</td>");
					}
				}
			}
		}

		sreeBody.append("</TR></TABLE></CENTER>" + segment + "</FORM>");

		returnMap.put("sree.header", sreeHeader);
		returnMap.put("sree.onload", sreeOnload);
		returnMap.put("sree.body", sreeBody);

		return returnMap;
	}

	int delaySubmit = 200;

	/**
	 * Replet services container.
	 */
	protected RepletRepository engine;
	/**
	 * The servlet name.
	 */
	protected String servletName;
	/**
	 * Map of replet ID to the time it was last used.
	 */
	Hashtable idmap = new Hashtable();
	/**
	 * Indicates this servlet uses cookie.
	 */
	boolean usecookie = false;
	/**
	 * Map id to search condition.
	 */
	Hashtable lastCondMap = new Hashtable();
	/**
	 * Map id to last find condition.
	 */
	Hashtable lastFindCond = new Hashtable();
	/**
	 * Key passed to the portal registry and format lookups.
	 */
	Object key;
}
