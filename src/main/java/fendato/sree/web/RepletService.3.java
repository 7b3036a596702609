package fendato.sree.web;
import fendato.sree.AnalyticRepository;
import fendato.sree.RepletContext;
import fendato.sree.RepletParameters;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SRPrincipal;
import fendato.util.Catalog;
import fendato.util.Tool;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.net.URL;
import java.security.Principal;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

public class RepletService extends WebService {

	private AnalyticRepository engine;

	/**
	 * Show request dialog.
	 * @param repletId the replet identifier.
	 */
	public int showRequestDialog(Object repletId,
		RepletParameters rparams, ServiceRequest req, ServiceResponse res,
		String outType, String pageName, int mode, String op,
		Properties userProp) {
		Principal user = req.getPrincipal();
		String locale = ((SRPrincipal) user).getProperty("locale");
		Locale loc = Catalog.parseLocale(locale);
		Catalog catalog = Catalog.getCatalog(user);
		DHTMLPage page = new DHTMLPage(req.getLinkURI(), req);

		String target = req.getParameter("target");
		String wizard = req.getParameter("create");
		String printName = req.getParameter("pn");
		String uri = req.getLinkURI();
		String resourceURI = getResourceURI(uri);

		String tmp = rparams.getRequestDialogHTML();
		String extra = "";

		// if tmp is null or is not suitable html, use default template
		InputStream template = null;
		Hashtable table = new Hashtable();
		String defaultRes = getResourceURI(uri);
		table.put("resourceURI", defaultRes + SUtil.getConcat(defaultRes));

		if (tmp != null) {
			// check if tmp is a html text

			// HTML contains '<' & '>'
			if (tmp.indexOf('<') >= 0 && tmp.indexOf('>') >= 0) {
				// HTML contains '<body'
				if (tmp.toLowerCase().indexOf("<body") >= 0)
					template = new StringBufferInputStream(tmp);
				// parameterDialogHTML is a additional html segment, insert into default template
				else
					extra = tmp;
			}
			// if it's not a html, try to open it as a resource
			else {
				try {
					template = getClass().getResourceAsStream(tmp);
					if (template == null) {
						SreeLog.print("Resource not found: " + tmp +
							", use default request dialog", 4);
					}
				}
				// something goes wrong, use default template.
				catch (Exception ex) {
					SreeLog.print(ex, 4);
				}
			}
		}

		if (target == null || target.equals("null")) {
			target = userProp.getProperty("sree.adhoc.target");

			if (target == null || target.equals("null"))
				target = "_opener";
		}

		userProp.remove("sree.adhoc.target");

		// template available, use it and return
		if (template != null) {
			try {
				table = new Hashtable();
				table.put("servlet.uri", uri);
				table.put("replet.id", repletId);
				table.put("tagpage.id", PageGenerator.getUserID(pageName));
				table.put("request.name", rparams.getRequestName());
				table.put("request.target", encodeHTML(target));
				table.put("replet.mode", mode + "");
				if (printName != null)
					table.put("replet.pn", encodeHTML(printName));
				PrintWriter writer = getWriter(res);
				res.setContentType("text/html");
				HTMLUtil.copyTemplate(template, writer, table);
				writer.flush();
				writer.close();
				template.close();
				return 3;
			} catch (Exception ex) {
				SreeLog.print(ex, 4);
			}
		}

		// grab the userId of this page from Form <pageName>
		String uPageID = "";
		if("".equals(pageName)) {
			uPageID = pageName;
		}
		else {
			uPageID = pageName.substring(pageName.indexOf("=") + 1);
		}

		String cssName = SreeEnv.getProperty("html.parameter.dialog.css", "");
		URL url = getClass().getResource(cssName);
		if(cssName.length() > 0 && url != null) {
			page.writeImports("<link rel=\"stylesheet\" href=\"" + resourceURI + SUtil.getConcat(resourceURI) +
				"op=ResourceFile&name=" + cssName + "\" type=\"text/css\">");
		}
		else {
			page.writeImports("<link rel=\"stylesheet\" href=\"" + resourceURI + SUtil.getConcat(resourceURI) +
				"op=ResourceFile&name=" + "%2Finetsoft%2Fsree%2Finternal%2Fmarkup%2F" + "paraDefault%2Ecss\" type=\"text/css\">");
		}

		page.writeImports("<script language=\"JavaScript\" src=\"" + resourceURI +
			SUtil.getConcat(resourceURI) + "op=ResourceFile&name=" +
			"%2Finetsoft%2Fanalytic%2Fweb%2F" + "toolbar%2Ejs\"></script>");
		page.writeImports("<script language=\"JavaScript\" src=\"" + resourceURI +
			SUtil.getConcat(resourceURI) + "op=ResourceFile&name=" +
			"%2Finetsoft%2Fsree%2Finternal%2Fmarkup%2F" + "util%2Ejs\"></script>");
		page.writeImports("<script language=\"JavaScript\" src=\"" + resourceURI +
			SUtil.getConcat(resourceURI) + "op=ResourceFile&name=" +
			"%2Finetsoft%2Fsree%2Finternal%2Fmarkup%2F" + "jscomponent%2Ejs\"></script>");

		boolean hasDateTime = false;
		String reqName = null;
		if(req.getReportPrefix() != null) {
			reqName = req.getReportPrefix() + "request";
		}
		else {
			reqName = "request";
		}

		page.writeBody("<FORM name=\"" + reqName + "\" action=\"" + uri + "\" method=\"POST\" target=\"" + encodeHTML(target) + "\" onsubmit='return false;'>");
		page.writeBody("<INPUT type=hidden name=uPageID value=\"" + uPageID + "\">\n");
		page.writeBody("<INPUT type=hidden name=ID value=\"" + Tool.byteEncode(repletId.toString()) + "\">\n");
		page.writeBody("<INPUT type=hidden name=req value=\"" + rparams.getRequestName() + "\">");
		page.writeBody("<INPUT type=hidden name=op value=" + op + ">\n");
		page.writeBody("<INPUT type=hidden name='mode' value='" + mode + "'>\n");
		page.writeBody("<INPUT type=hidden name=outtype value=" + outType + ">\n");
		page.writeBody("<INPUT type=hidden name='pn' value='" + encodeHTML(String.valueOf(req.getParameter("pn"))) + "'>\n");
		page.writeBody("<INPUT type=hidden name='__PARAMETER_DIALOG__' value='true'>\n");

		Enumeration keys = userProp.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = userProp.getProperty(key);
			key = Tool.byteEncode(key);
			value = Tool.byteEncode((String)value);
			page.writeBody("<INPUT type=hidden name='" + key + "' value='" + value + "'>\n");
		}

		Hashtable parameters = getParameterValues(rparams, req);
		keys = parameters.keys();
		while(keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = parameters.get(key);
			page.writeBody("<INPUT type=hidden name='" + key + "' value='" + value + "'>\n");
		}

		page.writeBody("<TABLE BORDER=0 CELLSPACING=10>\n");
		page.writeImports("<script language='JavaScript' src='" +
			resourceURI + SUtil.getConcat(resourceURI) + "op=resource&name=%2Finetsoft%2Fsree%2Finternal" +
			"%2Fmarkup%2FencodeUtil%2Ejs'></script>");
		page.writeScript("\nvar servlet = '" + resourceURI + "';\n");

		// pressing Enter is the same as clicking OK, unless a text area
		// has focus; then the keydown is ignored so the text area gets
		// the carriage return
		page.writeScript("isTextAreaFocus = \"false\"; \n");
		page.writeScript("function keydown(event) {\n");
		page.writeScript("   var ievent = new IEvent(event);\n");
		page.writeScript("   var keycode = ievent.keyCode;\n");
		page.writeScript("   var form = ievent.src.form;\n");
		page.writeScript("   if(keycode == \"13\" && ");
		page.writeScript("      isTextAreaFocus == \"false\" && ");
		page.writeScript("      okClicked(form.name)){ \n");
		page.writeScript("      form.submit();\n");
		page.writeScript("   }\n");
		page.writeScript("}\n");
		page.writeScript("document.onkeydown = keydown;\n");


		// replace value of form.elements[i] by its byte Encode string
		page.writeScript("function byteEncodeValues(formName) {\n");
		page.writeScript("var form = Element.get(formName);\n");
		page.writeScript("var count = form.length;\n");
		page.writeScript("for(var i = 0; i < count; i++) {\n");
		// decimal values are validated before they are encoded
		page.writeScript("   var formObj = form.elements[i];\n");
		page.writeScript("   var formType = formObj.type;\n");
		page.writeScript("   if(formType == 'text') {\n");
		page.writeScript("   var str = formObj.value;\n");
		page.writeScript("   var name = formObj.name;\n");
		page.writeScript("   var textID = formObj.id;\n");
		page.writeScript("   if(textID.indexOf(name) == 0 && textID.lastIndexOf('Decimal') == name.length + 1 && !isValidJavaDouble(str)){;\n");
		page.writeScript("   alert(\"" + catalog.getString("Data Format Error") + ": \" + str)\n");
		page.writeScript("   formObj.focus();return;}\n");
		page.writeScript("      formObj.value = byteEncode(str);\n");
		page.writeScript("   }\n");
		page.writeScript("}\n");
		page.writeScript("form.submit();\n");
		page.writeScript("}\n");

		for (int i = 0; i < rparams.getParameterCount(); i++) {
			RepletParameters.Parameter parameter = rparams.getParameter(i);
			String label = parameter.getAlias();

			if (!parameter.isVisible()) {
				continue;
			}

			if (label == null) {
				label = parameter.name;
			}

			String name = Tool.byteEncode(parameter.name);
			page.writeBody("<TR>");

			if (parameter instanceof RepletParameters.SimpleParameter) {
				Object value = ((RepletParameters.SimpleParameter) parameter).defaultValue;
				Format format = ((RepletParameters.SimpleParameter) parameter).format;
				String id="";
				// the id marks decimal fields, used for validation on form submit

				if(format!=null&&format instanceof DecimalFormat)
				{
					if(((DecimalFormat)format).getMaximumFractionDigits()>=0)
					id= name + ":Decimal";
				}
				page.writeBody("<TD ALIGN=RIGHT>" + label + "</TD>");
				page.writeBody("<TD><INPUT type=text name=\"" + name + "\"");
				page.writeBody(" id=\"" + id + "\"");

				if (value != null) {
					if (format == null) {
						page.writeBody(" value=\"" + value.toString() + "\"");
					}
					else {
						page.writeBody(" value=\"" + format.format(value) + "\"");
					}
				}

				page.writeBody(">\n</TD>");
			}
			else if (parameter instanceof RepletParameters.TextAreaParameter) {
				RepletParameters.TextAreaParameter tparameter = (RepletParameters.TextAreaParameter)
					parameter;
				String value = tparameter.defaultValue;
				page.writeBody("<TD ALIGN=RIGHT>" + label + "</TD>");
				page.writeBody("<TD><TEXTAREA name=\"" + name + "\" rows=\"" +
					tparameter.rows + "\" cols=\"" + tparameter.cols + "\"");
				// isTextAreaFocus is true while input is in the textarea,
				// so the keydown handler ignores the carriage return
				page.writeBody(" onFocus='javascript:isTextAreaFocus=\"true\"'");
				page.writeBody(" onBlur='javascript:isTextAreaFocus=\"false\"'> \n");
				if (value != null) {
					page.writeBody(value);
				}
				page.writeBody("</TEXTAREA></TD>");
			}
			else if (parameter instanceof RepletParameters.PasswordParameter) {
				Object value = parameter.getDefaultValue();
				page.writeBody("<TD ALIGN=RIGHT>" + label + "</TD>");
				page.writeBody("<TD><INPUT type=password name=\"" + name + "\"");

				if (value != null) {
					page.writeBody(" value=\"" + value + "\"");
				}

				page.writeBody(">\n</TD>");
			}
			else if (parameter instanceof RepletParameters.BooleanParameter) {
				page.writeBody("<TD></TD>");
				page.writeBody("<TD><INPUT type=checkbox name=\"" + name +
					"\" value=\"" + name + "\"");

				if (((RepletParameters.BooleanParameter) parameter).defaultValue) {
					page.writeBody(" checked=true");
				}

				page.writeBody(" onclick=\"javascript: this.value=this.checked;\">\n" +
					label + "</TD>");
			}
			else if (parameter instanceof RepletParameters.ChoiceParameter) {
				page.writeBody("<TD ALIGN=RIGHT>" + label + "</TD>");
				Object[] choices = ((RepletParameters.ChoiceParameter) parameter).choices;
				Object[] values = ((RepletParameters.ChoiceParameter) parameter).values;
				Object value = ((RepletParameters.ChoiceParameter) parameter).defaultValue;
				StringBuffer buf = new StringBuffer();
				boolean shortList = true;

				for (int j = 0; choices != null && j < choices.length; j++) {
					shortList = shortList && choices[j].toString().length() < 12;
					buf.append("<OPTION value=\"" +
						Tool.byteEncode(Tool.encodeParameter(values[j])) + "\" " +
						(((value == null && j == 0) || (value != null &&
						Tool.compare(value, values[j], true) == 0)) ?
						"selected" : "") +
						">\n" + choices[j] + "</OPTION>");
				}

				page.writeBody("<TD><SELECT name=\"" + name + "\" " +
					(shortList ? "style=\"width:250px\"" : "") + ">\n");
				page.writeBody(buf.toString());
				page.writeBody("</SELECT></TD>");
			}
			else if (parameter instanceof RepletParameters.ListParameter) {
				page.writeBody("<TD ALIGN=RIGHT>" + label + "</TD>");
				Object[] choices = ((RepletParameters.ListParameter) parameter).choices;
				Object[] values = ((RepletParameters.ListParameter) parameter).values;
				Object[] value = ((RepletParameters.ListParameter) parameter).defaultValue;

				boolean[] selected = (choices != null) ? new boolean[choices.length] : null;
				StringBuffer buf = new StringBuffer();
				boolean shortList = true;

				for (int j = 0; values != null && j < values.length; j++) {
					selected[j] = false;

					for (int k = 0; value != null && k < value.length; k++) {
						if (Tool.compare(value[k], values[j], true) == 0) {
							selected[j] = true;
							break;
						}
					}
				}

				for (int j = 0; choices != null && j < choices.length; j++) {
					shortList = shortList && choices[j].toString().length() < 12;
					buf.append("<OPTION value=\"" +
						Tool.byteEncode(Tool.encodeParameter(values[j])) + "\" " +
						(selected[j] ? "selected" : "") +
						">\n" + choices[j] + "</OPTION>");
				}

				page.writeBody("<TD><SELECT multiple name=\"" + name +
					"\" size=6 " + (shortList ? "style=\"width:250px\"" : "") + ">");
				page.writeBody(buf.toString());
				page.writeBody("</SELECT></TD>");
			}
			else if (parameter instanceof RepletParameters.RadioParameter) {
				page.writeBody("<TD colspan=2>" + label + "</TD></TR><TR>");
				page.writeBody("<TD colspan=2><TABLE border=0 width='100%'><TR>");
				Object[] choices = ((RepletParameters.RadioParameter) parameter).choices;
				Object[] values = ((RepletParameters.RadioParameter) parameter).values;
				Object value = ((RepletParameters.RadioParameter) parameter).defaultValue;

				for (int j = 0; choices != null && j < choices.length; j++) {
					if (j % 3 == 0) page.writeBody("</TR><TR>");
					boolean c = (value == null && j == 0) || (value != null &&
						Tool.compare(value, values[j], true) == 0);
					page.writeBody("<TD><INPUT type=radio " + (c ? "checked " : "") +
						"name=\"" + name + "\" value=\"" +
						Tool.byteEncode(Tool.encodeParameter(values[j])) + "\">");
					page.writeBody(choices[j] + "</TD>");
				}

				page.writeBody("</TR></TABLE></TD>");
			}
			else if (parameter instanceof RepletParameters.OptionParameter) {
				page.writeBody("<TD colspan=2>" + label + "</TD></TR><TR>");
				Object[] choices = ((RepletParameters.OptionParameter) parameter).choices;
				Object[] values = ((RepletParameters.OptionParameter) parameter).values;
				Object[] value = ((RepletParameters.OptionParameter) parameter).defaultValue;

				boolean[] selected = (choices != null) ? new boolean[choices.length] : null;

				for (int j = 0; values != null && j < values.length; j++) {
					selected[j] = false;

					for (int k = 0; value != null && k < value.length; k++) {
						if (Tool.compare(value[k], values[j], true) == 0) {
							selected[j] = true;
							break;
						}
					}
				}

				page.writeBody("<TD colspan=2><TABLE border=0 width='100%'><TR>");

				for (int j = 0; choices != null && j < choices.length; j++) {
					if (j % 3 == 0) page.writeBody("</TR><TR>");
					page.writeBody("<TD><INPUT type=checkbox " +
						(selected[j] ? "checked " : "") + "name=\"" + name +
						"\" value=\"" +
						Tool.byteEncode(Tool.encodeParameter(values[j]) + "") + "\">\n");
					page.writeBody(choices[j] + "</TD>");
				}

				page.writeBody("</TR></TABLE></TD>");
			}
			else if (parameter instanceof RepletParameters.DateParameter ||
				parameter instanceof RepletParameters.DateTimeParameter ||
				parameter instanceof RepletParameters.TimeParameter)
			{
				page.writeBody("<TD ALIGN=RIGHT>" + label + "</TD>");
				SimpleDateFormat format = null;
				Format hformat;
				Date value = null;
				String tformat = null;
				String fname = name;
				String dttype = "Date";
				String prefix = "";

				if (parameter instanceof RepletParameters.DateParameter) {
					try {
						String reportFormat = engine.getReportProperty(repletId,
							"date.format");

						if (reportFormat != null && !"".equals(reportFormat)) {
							format = Tool.createDateFormat(reportFormat, loc);
						}
					}
					catch (Exception ex) {
						SreeLog.print(ex, 4);
					}

					format = (format == null) ? Tool.getDateFormat(loc) : format;
					hformat = Tool.createDateFormat("yyyy-MM-dd");
					dttype = "Date";
					value = ((RepletParameters.DateParameter) parameter).defaultValue;
					tformat = format.toPattern().trim();

					StringBuffer buf = new StringBuffer();
					buf.append("Date,");
					buf.append(Tool.toConstantInJavaScript(tformat, "'"));

					tmp = buf.toString();

					hasDateTime = true;
					prefix = "^DATE^";
				}
				else if (parameter instanceof RepletParameters.DateTimeParameter) {
					try {
						String reportFormat = engine.getReportProperty(repletId,
							"date.time.format");

						if (reportFormat != null && !"".equals(reportFormat)) {
							format = Tool.createDateFormat(reportFormat, loc);
						}
					}
					catch (Exception ex) {
						SreeLog.print(ex, 4);
					}

					format = (format == null) ? Tool.getDateTimeFormat(loc) : format;
					hformat = Tool.createDateFormat("yyyy-MM-dd HH:mm:ss");
					dttype = "DateTime";
					value = ((RepletParameters.DateTimeParameter) parameter).defaultValue;
					tformat = format.toPattern().trim();

					StringBuffer buf = new StringBuffer();
					buf.append("DateTime,");
					buf.append(Tool.toConstantInJavaScript(tformat, "'"));
					tmp = buf.toString();
				}
				else {
					try {
						String reportFormat = engine.getReportProperty(repletId, "time.format");

						if (reportFormat != null && !"".equals(reportFormat)) {
							format = Tool.createDateFormat(reportFormat, loc);
						}
					}
					catch (Exception ex) {
						SreeLog.print(ex, 4);
					}

					format = (format == null) ? Tool.getTimeFormat(loc) : format;
					hformat = Tool.createDateFormat("HH:mm:ss");
					dttype = "Time";
					value = ((RepletParameters.TimeParameter) parameter).defaultValue;
					tformat = format.toPattern().trim();

					StringBuffer buf = new StringBuffer();
					buf.append("Time,");
					buf.append(Tool.toConstantInJavaScript(tformat, "'"));
					tmp = buf.toString();

					prefix = "";
				}

				value = (value != null) ? value : (new Date());
				tformat = format.toPattern().trim();
				String hformatStr = ((SimpleDateFormat) hformat).toPattern().trim();
				hasDateTime = true;

				page.writeBody("<TD><INPUT type=hidden name=\"" + fname + "\" value='" +
					prefix + hformat.format(value) + "'>");

				page.writeBody("<INPUT type=text name=\"" + name + "_display" +
					"\" value=\"" + format.format(value) + "\" title=\"" + tformat + "\">");

				page.writeBody("<INPUT type=hidden name=\"" + name + "_dttype\" value=\"" + dttype + "\">");
				page.writeBody("<INPUT type=hidden name=\"" + name + "_hformat\" value=\"" + hformatStr + "\">");
				page.writeBody("<INPUT type=hidden name=\"" + name + "_tformat\" value=\"" + tformat + "\"></TD>");

				String browserCheck = getResourceURI("internal/markup/browserCheck.js");
				page.writeBody("<script language=\"JavaScript\" src=\"" + resourceURI +
					SUtil.getConcat(resourceURI) + "op=Resource&name=" + browserCheck + "\">" +
					"</script>\n");
				String jsFile = getResourceURI("internal/markup/tool.js");
				page.writeBody("<script language=\"JavaScript\" src=\"" + resourceURI +
					SUtil.getConcat(resourceURI) + "op=Resource&name=" + jsFile + "\">" +
					"</script>\n");
				jsFile = getResourceURI("internal/markup/util.js");
				page.writeBody("<script language='JavaScript' src='" + resourceURI + SUtil.getConcat(resourceURI) + "op=Resource&name=" + jsFile + "'></script>\n");
				String dtFormat = getResourceURI("internal/markup/dateformatCheck.js");
				page.writeBody("<script language=\"JavaScript\" src=\"" + resourceURI +
					SUtil.getConcat(resourceURI) + "op=Resource&name=" + dtFormat + "\">" +
					"</script>\n");
				page.writeBody("<script language=\"JavaScript\" src=\"" + resourceURI +
					SUtil.getConcat(resourceURI) + "op=Resource&name=web%2fcalendar.js\">" +
					"</script>\n");

				page.writeBody("<TD><IMG style='cursor:hand' align=top border=0 " +
					"src=\"" + resourceURI + SUtil.getConcat(resourceURI) +
					"op=Resource&name=web%2fimages%2fcalendar.gif\" " +
					"alt='" + tformat + "' title='" + tformat +
					"' onclick=\"javascript:showCalendar('" + fname + "','" + resourceURI +

					"','" +
					tmp +
					"', null, null, true)\">\n</TD>");
			}
		}

		page.writeBody("</TR><TR><TD></TD></TR>");


		page.writeBody("<TR><TD colspan=2><CENTER><input type=button value=\"" +
			catalog.getString("OK") + "\" onClick=\"okClicked('" + reqName +
			"')\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input " +
			"type=button value=\"" + catalog.getString("Cancel") +
			"\" onClick=\"cancelClicked('" + reqName + "')\">" + "</CENTER>" +
			"\n</TD></TR>");
		page.writeBody("</TABLE>" + extra + "</FORM>");
		page.writeBody("<script>");
		page.writeBody("var target = '" + encodeJS(target) + "';");
		page.writeBody("var wizard = " +
			((wizard == null || wizard.matches("true|false|null|-?\\d+")) ?
			wizard : "'" + encodeJS(wizard) + "'") + ";");
		page.writeBody("var mode = " + mode + ";");
		page.writeBody("function cancelClicked(formID) {");
		page.writeBody("  if((!wizard || mode == 1) && (target == self.name ||");
		page.writeBody("      target == \"_self\")) {");
		page.writeBody("document.forms[formID].elements['op'].value='destroy';document.forms[formID].submit();");
		page.writeBody("  } else {");
		page.writeBody("    getRoot(self).window.close();");
		page.writeBody("  }");
		page.writeBody("}");

		if (hasDateTime) {
			page.writeBody("function okClicked(formName) {");
			page.writeBody("   if(!verifyDateFormat(formName)) {");
			page.writeBody("      return false;");
			page.writeBody("   }");
			page.writeBody("   byteEncodeValues(formName);");
			page.writeBody("   if(target != self.name) {");
			page.writeBody("      window.setTimeout('window.close()', 500);");
			page.writeBody("   }");
			page.writeBody("   return true;");
			page.writeBody("}");
			page.writeBody("</script>");
		}
		else {
			page.writeBody("function okClicked(formName) {");
			page.writeBody("   byteEncodeValues(formName);");
			page.writeBody("   if(target != self.name) {");
			page.writeBody("      window.setTimeout('window.close()', 500);");
			page.writeBody("   }");
			page.writeBody("}");
			page.writeBody("</script>");
		}

		if (res.isResourceSupported()) {
			try {
				RepletContext context = engine.getRepletContext(repletId);
				String path = context.getName();
				String desc = context.getDescription();
				String title = context.getAlias();

				if(path != null && (title == null || title.equals(""))) {
					title = path.substring(path.lastIndexOf('/') + 1);
				}

				String pdialog = SreeEnv.getProperty("html.parameter.dialog",
					"/fendato/sree/web/parameter.html");
				InputStream stream = getClass().getResourceAsStream(pdialog);

				if(stream == null) {
					SreeLog.print("Resource not found: " + pdialog +
						", use default request dialog", 4);
				}

				if (stream != null) {
					if(title != null)
						table.put("report.title", catalog.getString(title));

					if(desc != null)
						table.put("report.description", desc.replaceAll("\n", "<br>"));

					cssName = SreeEnv.getProperty("html.parameter.dialog.css", "");
					url = getClass().getResource(cssName);
					if(cssName.length() > 0 && url != null) {
						table.put("parameter.css", "<link rel=\"stylesheet\" href=\"" + resourceURI + SUtil.getConcat(resourceURI) +
							"op=ResourceFile&name=" + cssName + "\" type=\"text/css\">");
					}
					else {
						table.put("parameter.css", "<link rel=\"stylesheet\" href=\"" + resourceURI + SUtil.getConcat(resourceURI) +
							"op=ResourceFile&name=" + "%2Finetsoft%2Fsree%2Finternal%2Fmarkup%2F" + "paraDefault%2Ecss\" type=\"text/css\">");
					}

					table.put("report.parameters", page.getHeader() + "\n" +
						page.getImports() + "\n<script language=\"JavaScript\">" +
						page.getScript() + "</script>\n" + page.getBody());

					PrintWriter writer = getWriter(res);
					res.setContentType("text/html");
					HTMLUtil.copyTemplate(stream, writer, table);
					writer.flush();
					writer.close();
					stream.close();

					return 3;
				}
			} catch (Exception ex) {
				SreeLog.print(ex, 4);
			}
		}

		res.setDHTMLPage(page);
		return 1;
	}

	/**
	 * Encode a string for use as HTML text or attribute value.
	 */
	private static String encodeHTML(String str) {
		if(str == null) {
			return null;
		}

		StringBuffer buf = new StringBuffer();

		for(int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			switch(c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}

		return buf.toString();
	}

	/**
	 * Encode a string for use inside a JavaScript string literal.
	 */
	private static String encodeJS(String str) {
		if(str == null) {
			return "";
		}

		StringBuffer buf = new StringBuffer();

		for(int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			if(c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' ||
				c == '&' || c < 0x20)
			{
				String hex = Integer.toHexString(c);
				buf.append("\\u");

				for(int j = hex.length(); j < 4; j++) {
					buf.append('0');
				}

				buf.append(hex);
			}
			else {
				buf.append(c);
			}
		}

		return buf.toString();
	}

}
