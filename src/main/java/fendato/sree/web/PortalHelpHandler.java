/*
 * Serves portal help pages: process splits the "op" parameter at its first underscore and
 * dispatches on the text after it. "preferences" renders a grid of all known themes, each linking
 * back to "applyPreference". "applyPreference" stores the chosen theme for the requesting user and
 * then sends the browser on to the RepletTree op.
 */
package fendato.sree.web;

import fendato.sree.AnalyticRepository;
import fendato.sree.composer.ComposerHandler;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.portal.PortalTheme;
import fendato.sree.portal.PortalThemesManager;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * Component handler that provide help about portal
 */
public class PortalHelpHandler extends ComposerHandler
{
	public void process(ServiceRequest req, ServiceResponse res, PrintWriter writer,
		AnalyticRepository repository, String uri) throws Exception
	{
		//create data lookup :
		Hashtable params = createDict(req,uri);

		//get the op code from ServletRequest object
		String op = req.getParameter("op");
		// For example "portalhelp_preferences" gives what2 "preferences"; the match below is case
		// sensitive, and any other suffix writes nothing.
		int ind1 = op.indexOf('_');
		String what1 = op.substring(0,ind1);
		String what2 = op.substring(ind1 + 1);
		if(what1 == null || what2 == null)
		{
			HTMLUtil.showError(Catalog.getString("op or action not found!"),res);
		}
		//depending on case
		else if(what2.equals("preferences"))
		{
			preferenceSelection(req,res,params,uri);
		}
		else if(what2.equals("applyPreference"))
		{
			applyPreference(req,writer,uri);
		}
	}

	/**
	 * Show the general preferences
	 * @param req, the ServerRequest object
	 * @param res, the ServerResponse object
	 * @param uri, the actual uri to the servlet
	 */
	public void preferenceSelection(ServiceRequest req, ServiceResponse res, Hashtable prms,
		String uri) throws Exception
	{
		String[] themeNames = getManager().getThemeNames();

		StringBuffer sb = new StringBuffer();
		StringBuffer current = new StringBuffer();

		//counters
		int openTags = 0;
		int closeTags = 0;

		// These headers keep browsers from caching the page, so a newly applied theme shows up
		// right away.
		res.setHeader("Cache-Control","no-cache");
		res.setHeader("Pragma","no-cache");
		res.setHeader("Expires","0");

		PortalTheme current_theme = UserInfo.getUserInfo(req.getPrincipal()).getPortalTheme();
		current.append("<table border='1'><tr>");
		current.append("<td><img src='").append(uri).append("?op=Resource").append("&name=").
			append(Tool.encodeURL(current_theme.getScreenShot())).append("' border='0'></td></tr>");
		current.append("<tr><td align='center'>").append(current_theme.getName()).append("</td></tr></table>").append("</td>");
		String theme_screenShot;
		prms.put("current.theme",current.toString());
		// Themes are laid out ROW_COUNT per table row; with 3 themes, i=0 opens a row, i=1 closes
		// it and i=2 opens a second, leaving openTags 2 and closeTags 1, so the check after the
		// loop closes the last row.
		for(int i = 0; i < themeNames.length; i++)
		{
			String name = themeNames[i];
			PortalTheme theme = getManager().getTheme(name);
			theme_screenShot = new StringBuffer().append(uri).append("?op=Resource").append("&name=").
				append(Tool.encodeURL(theme.getScreenShot())).toString();
			if(i % ROW_COUNT == 0)
			{
				openTags++;
				sb.append("<tr>");
			}
			sb.append("<td><table border='1'><tr>");
			// Both the screenshot and the name link to applyPreference with the theme name as the
			// "name" parameter.
			sb.append("<td><a href=\"").append(uri).append("?op=portalhelp_applyPreference").append("&name=").
				append(name).append("\">").append("<img src='").append(theme_screenShot).append("' border='0'></a></td></tr>");
			sb.append("<tr><td align='center'><a href=\"").append(uri).append("?op=portalhelp_applyPreference").append("&name=").
				append(name).append("\">").append(name).append("</a></td></tr></table>").append("</td>");
			if(i % ROW_COUNT == ROW_COUNT - 1)
			{
				closeTags++;
				sb.append("</tr>");
			}
		}
		if(openTags != closeTags)
		{
			sb.append("</tr>");
		}
		prms.put("themes.list",sb);
		showPage("/fendato/sree/web/portalPreferences.html",res,prms);
	}

	/**
	 * Apply one set of preferences for the portal.
	 * @param req, the ServerRequest object
	 * @param writer, the response writer
	 * @param uri, the actual uri to the servlet
	 */
	public void applyPreference(ServiceRequest req, PrintWriter writer, String uri)
		throws Exception
	{
		// The theme is saved only when a name is passed, but the redirect below happens either
		// way.
		String id = Tool.byteDecode(req.getParameter("name"));

		if(id != null)
		{
			UserInfo userInfo = UserInfo.getUserInfo(req.getPrincipal());
			userInfo.setPortalTheme(id);
		}

		Hashtable params = new Hashtable();

		params.put("op","RepletTree");

		HTMLUtil.transferLink(writer,uri,params);
	}

	public PortalThemesManager getManager()
	{
		return PortalThemesManager.getManager();
	}
	/**
	 * Number of theme cells per table row in the preferences grid.
	 */
	private static final int ROW_COUNT = 2;
}// PortalHelpHandler
