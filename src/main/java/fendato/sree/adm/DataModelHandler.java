/*
 * Serves the admin pages for data models. It reads the "op" request parameter, chooses a page or a
 * save action, and renders an HTML template through showPage with a Hashtable of values. The list
 * pages link to each other with URLs that carry byte-encoded model and VPM names, which process
 * decodes before passing them on. The roles and priority saves change repository objects, persist
 * them through the data source registry, and then re-render the VPM page.
 */
package fendato.sree.adm;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.security.SecurityEngine;
import fendato.uql.XFactory;
import fendato.uql.XRepository;
import fendato.uql.erm.VirtualPrivateModel;
import fendato.uql.service.DataSourceRegistry;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles data model administration.
 *
 */
public class DataModelHandler extends AdmHandler {
	public void process(HttpServletRequest request,
		HttpServletResponse response)
	{
		// An empty or absent "security.provider" property ends the request with a static notice,
		// so no page or save action runs without a provider.
		if(SreeEnv.getProperty("security.provider", "").equals("")) {
			try {
				PrintWriter out = new PrintWriter(response.getOutputStream());
				out.println("<html>\n<body bgcolor=\"#EBEBEB\">");
				out.println("<b>Security provider must be selected to set "
					+ "permissions for data models...</b>");
				out.println("</body>\n</html>");
				out.flush();
				out.close();
			}
			catch(Exception e) {
				SreeLog.print(e);
			}

			return;
		}

		String op = request.getParameter("op");

		// Falls back to the model list when op is missing, has no underscore, or has its first
		// underscore as the last character, as in "datamodel_".
		if(op == null || op.equals("datamodel_") || op.indexOf("_") < 0 ||
			op.indexOf("_") == op.length() - 1) {
			showDataModels(request, response);
		}
		else {
			// Only the text after the first underscore is used as the action, so "datamodel_roles"
			// becomes "roles". The prefix is never checked.
			op = op.substring(op.indexOf("_") + 1);

			if(op.equals("model")) {
				showModel(request, response,
					Tool.byteDecode(request.getParameter("model")));
			}
			else if(op.equals("vpm")) {
				showVPM(request, response,
					Tool.byteDecode(request.getParameter("model")),
					Tool.byteDecode(request.getParameter("vpm")));
			}
			else if(op.equals("roles")) {
				String s = request.getParameter("save");

				// With save=true the roles are written and the VPM page is shown. Otherwise the
				// role selection form is shown.
				if(s != null && s.equalsIgnoreCase("true")) {
					s = request.getParameter("default_vpm");

					if(s != null && s.equalsIgnoreCase("true")) {
						// The default option replaces any explicit roles with the single
						// "{DEFAULT_ROLE}" marker. showVPM displays this marker as "Default VPM",
						// and showRoles shows it as a checked box.
						String[] roles = { "{DEFAULT_ROLE}" };

						saveRoles(
							Tool.byteDecode(request.getParameter("model")),
							Tool.byteDecode(request.getParameter("vpm")),
							roles);
					}
					else {
						s = request.getParameter("roles") == null ? ""
							: request.getParameter("roles");

						s = Tool.byteDecode(s);

						// Roles arrive as one decoded string separated by colons, so "a:b" yields
						// two roles. saveRoles skips null or empty entries.
						String[] roles = Tool.split(s, ':');

						saveRoles(
							Tool.byteDecode(request.getParameter("model")),
							Tool.byteDecode(request.getParameter("vpm")),
							roles);
					}

					showVPM(request, response,
						Tool.byteDecode(request.getParameter("model")),
						Tool.byteDecode(request.getParameter("vpm")));
				}
				else {
					showRoles(request, response,
						Tool.byteDecode(request.getParameter("model")),
						Tool.byteDecode(request.getParameter("vpm")));
				}
			}
			else if(op.equals("priority")) {
				String s = request.getParameter("save");

				if(s != null && s.equalsIgnoreCase("true")) {
					// A missing or unparseable priority is logged and stays 0. savePriority
					// ignores values at or below zero, so the stored priority is unchanged.
					int priority = 0;

					try {
						priority =
							Integer.parseInt(request.getParameter("priority"));
					}
					catch(NumberFormatException exc) {
						SreeLog.print(exc);
					}

					savePriority(
						Tool.byteDecode(request.getParameter("model")),
						Tool.byteDecode(request.getParameter("vpm")),
						priority);

					showVPM(request, response,
						Tool.byteDecode(request.getParameter("model")),
						Tool.byteDecode(request.getParameter("vpm")));
				}
				else {
					showPriority(request, response,
						Tool.byteDecode(request.getParameter("model")),
						Tool.byteDecode(request.getParameter("vpm")));
				}
			}
			else {
				showDataModels(request, response);
			}
		}
	}

	private void showDataModels(HttpServletRequest request,
		HttpServletResponse response) {
		Hashtable data = new Hashtable();
		// The configured "replet.adm.servlet" property wins, and the current request URI is the
		// fallback, so the generated links come back to this handler.
		String servlet = new String(
			SreeEnv.getProperty("replet.adm.servlet", request.getRequestURI()));
		data.put("SERVLET", servlet);

		try {
			XRepository repository = XFactory.getRepository();
			String[] names = repository.getDataModelNames();
			// One column per row, holding the data model name. Each row's URL opens that model's
			// page in the "datamodelwin" target.
			String[][] list = new String[names.length][1];
			String[] urls = new String[names.length];

			for(int i = 0; i < names.length; i++) {
				list[i][0] = names[i];
				urls[i] = new StringBuffer().append(servlet).append("?")
					.append("op=datamodel_model&")
					.append("model=").append(Tool.byteEncode(list[i][0]))
					.toString();
			}

			data.put("table.list", list);
			data.put("table.list.url", urls);
			data.put("table.list.target", "datamodelwin");

			showPage("/fendato/sree/adm/markup/datamodel.html",
				response, data);
		}
		catch(Exception exc) {
			SreeLog.print(exc);
			// Any repository or rendering failure is logged and shown as an error page carrying
			// the exception message.
			HTMLUtil.showError(exc.getMessage(), response);
		}
	}

	private void showModel(HttpServletRequest request,
		HttpServletResponse response, String model) {
		Hashtable data = new Hashtable();
		String servlet = new String(
			SreeEnv.getProperty("replet.adm.servlet", request.getRequestURI()));
		data.put("SERVLET", servlet);

		try {
			// A null model still renders the template, just without model name or table entries.
			if(model != null) {
				XRepository repository = XFactory.getRepository();
				VirtualPrivateModel[] vpms =
					repository.getVirtualPrivateModels(model);
				// Two columns per VPM: its name, linked through op=datamodel_vpm with both names
				// encoded, and its priority as text.
				String[][] list = new String[vpms.length][2];
				String[] urls = new String[vpms.length];

				for(int i = 0; i < vpms.length; i++) {
					list[i][0] = vpms[i].getName();
					urls[i] = new StringBuffer().append(servlet).append("?")
						.append("op=datamodel_vpm&")
						.append("model=").append(Tool.byteEncode(model))
						.append("&vpm=").append(Tool.byteEncode(list[i][0]))
						.toString();
					list[i][1] = String.valueOf(repository
						.getDataModelPriority(
							model, vpms[i].getName()));
				}

				data.put("model.name", model);
				data.put("table.list", list);
				data.put("table.list.url", urls);
			}

			showPage("/fendato/sree/adm/markup/datamodel_model.html",
				response, data);
		}
		catch(Exception exc) {
			SreeLog.print(exc);
			HTMLUtil.showError(exc.getMessage(), response);
		}
	}

	private void showVPM(HttpServletRequest request,
		HttpServletResponse response, String model, String vpmName) {
		Hashtable data = new Hashtable();
		String servlet = new String(
			SreeEnv.getProperty("replet.adm.servlet", request.getRequestURI()));
		data.put("SERVLET", servlet);

		try {
			XRepository repository = XFactory.getRepository();
			VirtualPrivateModel[] vpms =
				repository.getVirtualPrivateModels(model);
			VirtualPrivateModel vpm = null;

			// The VPM is matched by exact name. When no match is found, nothing at all is written
			// to the response.
			for(int i = 0; i < vpms.length; i++) {
				if(vpms[i].getName().equals(vpmName)) {
					vpm = vpms[i];
					break;
				}
			}

			if(vpm != null) {
				String priority = String.valueOf(
					repository.getDataModelPriority(model, vpmName));
				String roles = "";

				// Roles are joined with ", ". Meeting the marker replaces the whole text with
				// "Default VPM", so the roles "a" then "{DEFAULT_ROLE}" give "Default VPM", not
				// "a, Default VPM".
				for(Iterator i = vpm.getRoles(); i.hasNext();) {
					if(roles.length() > 0) {
						roles += ", ";
					}

					String role = (String)i.next();

					if(role.equals("{DEFAULT_ROLE}")) {
						roles = "Default VPM";
						break;
					}

					roles += role;
				}

				data.put("model.priority", priority);
				data.put("model.roles", roles);
				data.put("model.name", model);
				data.put("vpm.name", vpmName);

				showPage("/fendato/sree/adm/markup/datamodel_vpm.html",
					response, data);
			}
		}
		catch(Exception exc) {
			SreeLog.print(exc);
			HTMLUtil.showError(exc.getMessage(), response);
		}
	}

	private void showRoles(HttpServletRequest request,
		HttpServletResponse response, String model, String vpmName) {
		Hashtable data = new Hashtable();
		String servlet = new String(
			SreeEnv.getProperty("replet.adm.servlet", request.getRequestURI()));
		data.put("SERVLET", servlet);

		try {
			// Without both names, only the empty form is rendered.
			if(model != null && vpmName != null) {
				SecurityEngine engine = SecurityEngine.getSecurity();
				XRepository repository = XFactory.getRepository();
				VirtualPrivateModel[] vpms =
					repository.getVirtualPrivateModels(model);
				VirtualPrivateModel vpm = null;

				for(int i = 0; i < vpms.length; i++) {
					if(vpms[i].getName().equals(vpmName)) {
						vpm = vpms[i];
						break;
					}
				}

				if(vpm != null) {
					String[] allroles = engine.getRoles();
					String[][] list = new String[allroles.length][2];
					String[] selected = null;

					// Without the default marker, the preselected array holds the VPM's current
					// roles, sized by getRoleCount and filled from getRoles. With the marker,
					// nothing is preselected and the default box is checked instead.
					if(!vpm.isRoleAssigned("{DEFAULT_ROLE}")) {
						selected = new String[vpm.getRoleCount()];
						data.put("default.checked", "");

						int i = 0;

						for(Iterator ii = vpm.getRoles(); ii.hasNext();) {
							selected[i] = (String)ii.next();
							i++;
						}
					}
					else {
						selected = new String[0];
						data.put("default.checked", "CHECKED");
					}

					// All roles come from the security engine and are sorted before the table is
					// filled, so rows follow the sorted order.
					Tool.qsort(allroles, true);

					for(int i = 0; i < allroles.length; i++) {
						String role = allroles[i];
						list[i][0] = role;

						String info =
							engine.getSecurityProvider().getRole(role).getInfo();

						// Role descriptions longer than 40 characters are cut to their first 40
						// plus "...", so a 50-character description becomes 43 characters.
						if(info.length() > 40) {
							info = new StringBuffer()
								.append(info.substring(0, 40))
								.append("...").toString();
						}

						list[i][1] = info;
					}

					data.put("roles.list", list);
					data.put("roles.list.def", selected);
				}

				data.put("model.name", model);
				data.put("vpm.name", vpmName);
			}

			showPage("/fendato/sree/adm/markup/datamodel_roles.html",
				response, data);
		}
		catch(Exception exc) {
			SreeLog.print(exc);
			HTMLUtil.showError(exc.getMessage(), response);
		}
	}

	private void showPriority(HttpServletRequest request,
		HttpServletResponse response, String model, String vpmName) {
		Hashtable data = new Hashtable();
		String servlet = new String(
			SreeEnv.getProperty("replet.adm.servlet", request.getRequestURI()));
		data.put("SERVLET", servlet);

		try {
			XRepository repository = XFactory.getRepository();
			data.put("model.priority", String.valueOf(
				repository.getDataModelPriority(model, vpmName)));
			// Unlike the other pages, the model and VPM names go to this template byte-encoded.
			data.put("model.name", Tool.byteEncode(model));
			data.put("vpm.name", Tool.byteEncode(vpmName));
			showPage("/fendato/sree/adm/markup/datamodel_priority.html",
				response, data);
		}
		catch(Exception exc) {
			SreeLog.print(exc);
			HTMLUtil.showError(exc.getMessage(), response);
		}
	}

	private void saveRoles(String model, String vpmName, String[] roles) {
		try {
			// Null names make the save a no-op. process still re-renders the VPM page afterwards.
			if(model == null || vpmName == null) {
				return;
			}

			SecurityEngine.getSecurity();
			XRepository repository = XFactory.getRepository();
			VirtualPrivateModel[] vpms =
				repository.getVirtualPrivateModels(model);
			VirtualPrivateModel vpm = null;

			for(int i = 0; i < vpms.length; i++) {
				if(vpms[i].getName().equals(vpmName)) {
					vpm = vpms[i];
					break;
				}
			}

			if(vpm != null) {
				// Clearing first means the submitted list fully replaces the old roles. An empty
				// list leaves the VPM with no roles at all.
				vpm.removeAllRoles();

				for(int i = 0; i < roles.length; i++) {
					if(roles[i] != null && !roles[i].equals("")) {
						vpm.addRole(roles[i]);
					}
				}

				DataSourceRegistry registry =
					DataSourceRegistry.getRegistry();
				// The in-memory change is persisted only after all roles are added. Any failure
				// here is just logged, and the caller still shows the VPM page.
				registry.save();
			}
		}
		catch(Exception exc) {
			SreeLog.print(exc);
		}
	}

	private void savePriority(String model, String vpmName, int priority) {
		try {
			// Null names or a priority of zero or less return without touching the repository,
			// which is how the default 0 from a bad number is ignored.
			if(model == null || vpmName == null || priority <= 0) {
				return;
			}

			XRepository repository = XFactory.getRepository();
			repository.setDataModelPriority(model, vpmName, priority);

			DataSourceRegistry registry = DataSourceRegistry.getRegistry();
			// Saving the registry persists the new priority after the repository has been updated.
			// Errors are logged only and are not reported to the page.
			registry.save();
		}
		catch(Exception exc) {
			SreeLog.print(exc);
		}
	}
}
