/*
 * Serves the admin pages for composer settings: a title page (text, colors, font, icon and two
 * query preview properties) and a table of folders that group data models. process reads the op
 * and action parameters and dispatches. Changes such as save, apply and delete run before the
 * matching show method, so the page reflects the new state. Every step fills one Hashtable of
 * template values, which showPage merges into an HTML markup resource. The manager field, obtained
 * in the constructor, holds the configuration and is persisted with its save method after each
 * change.
 */
package fendato.sree.adm;

import fendato.report.StyleFont;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.composer.ComposerConfigManager;
import fendato.sree.composer.ComposerTitle;
import fendato.sree.internal.FileUpload;
import fendato.sree.internal.HTMLUtil;
import fendato.uql.XFactory;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class ComposerConfigHandler extends AdmHandler {

	/**
	 * If getComposerConfigManager throws, the exception is only logged and manager keeps its
	 * initial null.
	 */
	public ComposerConfigHandler() {
		try {
			manager = ComposerConfigManager.getComposerConfigManager();
		}
		catch(Exception ex) {
			SreeLog.print(ex);
		}
	}

	/**
	 * Process the request.
	 */
	public void process(HttpServletRequest request, HttpServletResponse response) {
		// SERVLET and sessionID go into the template table for every page; the handlers add their
		// own keys to the same table.
		Hashtable table = new Hashtable();
		String servlet = request.getRequestURI();
		table.put("SERVLET", servlet);
		table.put("sessionID", HTMLUtil.getSessionID(request));

		try {
			String op = request.getParameter("op");
			String action = request.getParameter("action");
			// A missing action becomes "default", which matches no branch and falls through to the
			// show method.
			action = (action == null) ? "default" : action;
			if(op.equals("composer_title")) {
				// A save that fails is rethrown as a RuntimeException, so showTitlePage is skipped
				// and the catch below reports the error instead.
				if(action.equals("save")) {
					saveTitlePage(table, request, response, servlet);
				}

				showTitlePage(table, request, response, servlet);
			}
			else if(op.equals("composer_folderDataModel")) {
				// Add and edit share one form; edit differs only by loading the folder named in
				// the request.
				if(action.equals("add") || action.equals("edit")) {
					addEditFolderDataModelTable(table, request, response, servlet);
				}
				else if(action.equals("apply")) {
					applyFolderDataModelTable(table, request, response, servlet);
					showFolderDataModelTable(table, request, response, servlet);
				}
				else if(action.equals("delete")) {
					deleteFolderDataModelTable(table, request, response, servlet);
					showFolderDataModelTable(table, request, response, servlet);
				}
				else {
					showFolderDataModelTable(table, request, response, servlet);
				}
			}
		}
		catch(Exception ex) {
			SreeLog.print(ex);
			HTMLUtil.showError(ex.toString(), response);
		}
	}

	/**
	 * Show title page.
	 */
	private void showTitlePage(Hashtable table, HttpServletRequest request, HttpServletResponse response, String servlet) {
		try {
			ComposerTitle title = manager.getComposerTitle();

			// This default resource is used unless the configured icon file exists under
			// sree.home.
			String icon = servlet + "?op=Resource&name=" + "%2finetsoft%2fsree%2fweb%2flogo%2egif";
			File file = new File(SreeEnv.getProperty("sree.home") + "/" + title.getIcon());

			if(file != null && file.exists()) {
				icon = servlet + "?op=Resource&name=" + file;
			}

			table.put("title.icon", icon);
			table.put("text.foreground", Tool.colorToHTMLString(title.getForeground()));
			table.put("text.background", Tool.colorToHTMLString(title.getBackground()));

			Font font = title.getFont();
			table.put("text.font", StyleFont.toString(font));

			// The text is escaped before use, so "A & B" is stored as "A &amp; B".
			String name = escapeHTML(title.getText());
			table.put("title.text", name);

			// The bold tag is applied first, so a bold italic font yields "<i><b>name</b></i>".
			if(font.isBold()) {
				name = "<b>" + name + "</b>";
			}

			if(font.isItalic()) {
				name = "<i>" + name + "</i>";
			}

			table.put("title.text.show", name);

			table.put("font.name", font.getFontName());
			table.put("font.size", "" + font.getSize());

			// timeout & maxrow
			String timeout = SreeEnv.getProperty("query.preview.timeout");
			String maxrow = SreeEnv.getProperty("query.preview.maxrow");

			// These properties are put only when set; otherwise the template gets no entry for
			// them.
			if(timeout != null) {
				table.put("query.preview.timeout", timeout);
			}

			if(maxrow != null) {
				table.put("query.preview.maxrow", maxrow);
			}

			showPage("/fendato/sree/adm/markup/composer_title.html", response, table);
		}
		catch(Exception ex) {
			SreeLog.print(ex);
			HTMLUtil.showError(ex.toString(), response);
		}
	}

	/**
	 * Save title page.
	 */
	private void saveTitlePage(Hashtable table, HttpServletRequest request, HttpServletResponse response, String servlet) {
		try {
			// FileUpload parses the multipart body, so this method reads its parameters from
			// fileUpload and not from request.
			FileUpload fileUpload = new FileUpload(request);

			byte[] fileData = fileUpload.getFileData("title_icon");

			// The icon is replaced only when a file was uploaded; otherwise the current icon
			// stays.
			if(fileData != null) {
				manager.saveTitleIconImage(new ByteArrayInputStream(fileData));
			}

			ComposerTitle title = manager.getComposerTitle();

			// title.text
			String s = fileUpload.getParameter("title_text");
			String name = Tool.byteDecode(s);
			title.setText(name);

			// title.foreground
			String foreground = fileUpload.getParameter("text_foreground");

			if(foreground != null) {
				// Colors are parsed as hexadecimal RGB, so "ff0000" gives 0xFF0000, pure red. A
				// value that is not hex throws NumberFormatException, which is logged and rethrown
				// below.
				Color color = new Color(Integer.parseInt(foreground, 16));
				title.setForeground(color);
			}

			// title.background
			String background = fileUpload.getParameter("text_background");

			if(background != null) {
				Color color = new Color(Integer.parseInt(background, 16));
				title.setBackground(color);
			}

			// title.font
			String fonts = fileUpload.getParameter("text_font");
			fonts = Tool.byteDecode(fonts);

			if(fonts != null) {
				Font font = StyleFont.decode(fonts);
				title.setFont(new StyleFont(font));
			}

			// timeout & maxrow
			String timeout = fileUpload.getParameter("timeout");

			if(timeout != null) {
				// Timeout and maxrow are stored as SreeEnv properties rather than on the title;
				// showTitlePage reads them back from there.
				SreeEnv.setProperty("query.preview.timeout", timeout);
			}

			String maxrow = fileUpload.getParameter("maxrow");

			if(maxrow != null) {
				SreeEnv.setProperty("query.preview.maxrow", maxrow);
			}

			// manager.save runs only after every field has been set, so a parse failure above
			// leaves this save undone.
			manager.save();
		}
		catch(Exception ex) {
			SreeLog.print(ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Add Edit Folder DataModel Table.
	 */
	private void addEditFolderDataModelTable(Hashtable table, HttpServletRequest request, HttpServletResponse response, String servlet) {
		try {
			// The form posts back to this op with action apply, which routes to
			// applyFolderDataModelTable.
			table.put("action", "apply");
			table.put("op", "composer_folderDataModel");

			// For add, folderName stays empty; the old-folder values are put only when
			// getDataModelFolder returns a folder.
			String folderName = "";

			String action = request.getParameter("action");

			if(action != null && action.equals("edit")) {
				folderName = request.getParameter("name");
			}

			table.put("folder.name", folderName);

			ComposerConfigManager.DataModelFolder oldFolder = manager.getDataModelFolder(folderName);

			if(oldFolder != null) {
				// oldParsedString travels with the form so that apply can pass both the old and
				// the new string to addEditDataModelFolder.
				table.put("oldParsedString", oldFolder.getParsedString());
				Vector oldVector = oldFolder.getDataModelVec();
				String[] oldDataModels = new String[oldVector.size()];
				oldVector.copyInto(oldDataModels);
				table.put("sel.dataModels", oldDataModels);
			}

			ComposerConfigManager.DataModelFolder[] folders = manager.getDataModelFolderArray();

			StringBuffer nameList = new StringBuffer();

			for(int i = 0; i < folders.length; i++) {
				nameList.append(folders[i].getFolderName());
				nameList.append(",");
			}

			// The trailing comma is cut, so folders A and B give "A,B"; with no folders, name.list
			// is not put.
			if(nameList.length() > 0) {
				table.put("name.list", nameList.substring(0, nameList.length() - 1));
			}

			String[] dataModels = XFactory.getRepository().getDataModelNames();
			Vector vector = new Vector();

			// Only data models that belong to no folder are offered. For example, repository
			// models m1, m2 and m3, with m2 in a folder, give m1 and m3.
			for(int i = 0; i < dataModels.length; i++) {
				boolean found = false;
				for(int j = 0; j < folders.length; j++) {
					Vector dataModelVector = folders[j].getDataModelVec();
					for(int k = 0; k < dataModelVector.size(); k++) {
						// This break leaves only the k loop; the found check below then leaves the
						// j loop.
						if(dataModels[i].equals((String)dataModelVector.elementAt(k))) {
							found = true;
							break;
						}
					}

					if(found) {
						break;
					}
				}

				if(!found) {
					vector.add(dataModels[i]);
				}
			}

			String[] arrModels = new String[vector.size()];
			vector.copyInto(arrModels);
			table.put("dataModels", arrModels);

			showPage("/fendato/sree/adm/markup/composer_folderDataModel_Edit.html", response, table);
		}
		catch(Exception ex) {
			SreeLog.print(ex);
			HTMLUtil.showError(ex.toString(), response);
		}
	}

	/**
	 * Delete Folder DataModel Table.
	 */
	private void deleteFolderDataModelTable(Hashtable table, HttpServletRequest request,
											HttpServletResponse response, String servlet) {
		Vector deleteObjects = new Vector();
		ComposerConfigManager.DataModelFolder[] folders = manager.getDataModelFolderArray();
		int length = folders.length;

		// Checkboxes are read as checkbox0 to checkbox(n-1), one per current folder. Each checked
		// box's value is the row label shown on the table page.
		for(int i = 0; i < length; i++) {
			String t = request.getParameter("checkbox" + i);

			if(t != null) {
				deleteObjects.addElement(t);
			}
		}

		try {
			for(int i = 0; i < deleteObjects.size(); i++) {
				String name = (String)deleteObjects.elementAt(i);
				name = Tool.byteDecode(name);
				// Row labels have the form "name (Data Model: m1,m2)", so the suffix is cut to get
				// the folder name back: "Sales (Data Model: m1)" becomes "Sales".
				int idx = name.indexOf(" (Data Model: ");

				if(idx >= 0) {
					name = name.substring(0, idx);
				}

				for(int k = 0; k < length; k++) {
					String folderName = folders[k].getFolderName();
					StringBuffer dataModelsName = new StringBuffer();
					Vector dataModelsVector = folders[k].getDataModelVec();

					// A folder is removed only when its name matches an existing folder, and the
					// configuration is saved after each removal.
					if(name.equals(folderName)) {
						manager.removeDataModelFolder(name);
						manager.save();
						break;
					}
				}
			}
		}
		catch(Exception ex) {
			SreeLog.print(ex);
			HTMLUtil.showError(ex.toString(), response);
		}
	}

	/**
	 * Apply Folder DataModel Table.
	 */
	private void applyFolderDataModelTable(Hashtable table, HttpServletRequest request,
										   HttpServletResponse response, String servlet) {
		try {
			String oldParsedString = request.getParameter("oldParsedString");
			String parsedString = request.getParameter("newParsedString");
			// Both strings are passed to the manager unparsed; their format is decided by
			// addEditDataModelFolder.
			manager.addEditDataModelFolder(oldParsedString, parsedString);
			manager.save();
		}
		catch(Exception ex) {
			SreeLog.print(ex);
			// The rethrow makes process skip showFolderDataModelTable and report the error.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Show Folder DataModel Table.
	 */
	private void showFolderDataModelTable(Hashtable table, HttpServletRequest request,
							  HttpServletResponse response, String servlet) {
		try {
			ComposerConfigManager.DataModelFolder[] folders = manager.getDataModelFolderArray();

			// Each row has one cell: the folder name, plus its data model list when it has any.
			String[][] tables = new String[folders.length][1];
			String[] urls = new String[folders.length];

			for(int i = 0; i < folders.length; i++) {
				tables[i][0] = folders[i].getFolderName();
				StringBuffer dataModelsName = new StringBuffer();
				Vector dataModelsVector = folders[i].getDataModelVec();

				for(int j = 0; j < dataModelsVector.size(); j++) {
					dataModelsName.append(dataModelsVector.elementAt(j));
					dataModelsName.append(",");
				}

				if(dataModelsName.length() > 0) {
					// A folder Sales holding m1 and m2 gives "Sales (Data Model: m1,m2)"; a folder
					// with no models shows only its name.
					tables[i][0] += " (Data Model: " + dataModelsName.substring(0, dataModelsName.length() - 1) + ")";
				}

				// Each row links to the edit form for that folder, with its name encoded by
				// Tool.byteEncode.
				urls[i] = servlet + "?op=composer_folderDataModel&action=edit&name=" + Tool.byteEncode(folders[i].getFolderName());
			}

			table.put("table", tables);
			table.put("table.url", urls);
			table.put("table.target", "apply");

			showPage("/fendato/sree/adm/markup/composer_folderDataModel_Table.html", response, table);
		}
		catch(Exception ex) {
			SreeLog.print(ex);
			HTMLUtil.showError(ex.toString(), response);
		}
	}

	/**
	 * Encode the special HTML characters of a plain text.
	 */
	private static String escapeHTML(String text) {
		// A null text is returned as null rather than as an empty string.
		if(text == null) {
			return null;
		}

		// Only &, <, >, " and ' are replaced; every other character is copied unchanged.
		StringBuffer buf = new StringBuffer(text.length());

		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			switch(c) {
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			case '\'':
				buf.append("&#39;");
				break;
			default:
				buf.append(c);
			}
		}

		return buf.toString();
	}

	/**
	 * Shared by every handler method; it is set once in the constructor.
	 */
	ComposerConfigManager manager = null;
}
