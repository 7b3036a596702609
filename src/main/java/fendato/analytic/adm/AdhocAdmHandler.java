/*
 * Handles admin requests for analysis wizards by dispatching on the op and action request
 * parameters. Each action either renders a markup page through showPage, returns an AJAX result
 * through writeAJAXResult, or changes wizards held by the AdhocWizardManager and then saves them.
 * Creating a wizard is a four-step flow: wizard_select_report, wizard_select_wizard,
 * wizard_select_element, then wizard_create. Each page passes report_prototype, wizard_prototype
 * and wizard_title forward to the next step. Dialog-based edits end by writing a small script page
 * that closes the dialog, and most failures are logged with SreeLog and shown with
 * HTMLUtil.showError.
 */
package fendato.analytic.adm;

import fendato.analytic.adhoc.AdhocWizard;
import fendato.analytic.adhoc.AdhocWizardCom;
import fendato.analytic.adhoc.AdhocWizardManager;
import fendato.sree.RepletRegistry;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.adm.AdmHandler;
import fendato.sree.internal.AnalyticEngine;
import fendato.sree.internal.FileUpload;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.HttpServletRequestWrapper;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Analysis Wizard Admin handler.
 */
public class AdhocAdmHandler extends AdmHandler {
   /**
    * Get the adhoc wizard manager.
    */
   public AdhocWizardManager getManager() {
      // Every helper below goes through this method rather than holding its own reference, so
      // which manager instance they see is decided only by AdhocWizardManager.getManager().
      return AdhocWizardManager.getManager();
   }

   /**
    * Process request.
    */
   public void process(HttpServletRequest request,
                       HttpServletResponse response)
   {
      // params collects the values handed to the markup templates through showPage. SERVLET and
      // sessionID are put before dispatch, so every page shown from this request has them.
      Hashtable params = new Hashtable();
      String url = request.getRequestURI();
      params.put("SERVLET", url);
      params.put("sessionID", HTMLUtil.getSessionID(request));

      try {
         String op = request.getParameter("op");
         String action = request.getParameter("action");
         String name = request.getParameter("name");
         // Only the component_ fallback branch reads this value, as the wizard title for
         // showComponents. Other branches read name again from the request themselves.
         name = Tool.byteEncode2(Tool.byteDecode(name));

         // A missing action falls back to "default", which shows the main page for both ops.
         action = action == null ? "default" : action;

         // Both op values share this branch, so they accept exactly the same actions.
         if(op.equals("configadhoc_wizard") || op.equals("adhoc_wizard")) {
            if(action.equals("default")) {
               showWizardTable(response, params);

               return;
            }
            else if (action.equals("grid_wizard")) {
               try {
                  String[] wizards = getWizardNames();
                  // Row 0 holds localized column headers, so the table has one more row than there
                  // are wizards. For example, 3 wizards give a 4 x 2 table with titles in rows 1
                  // to 3 and an empty Action cell in each.
                  String[][] table = new String[wizards.length + 1][2];

                  table[0][0] = Catalog.getCatalog().getString("Wizards");
                  table[0][1] = Catalog.getCatalog().getString("Action");

                  for(int i = 1; i < wizards.length + 1; i++) {
                     table[i][0] = Tool.byteDecode(wizards[i - 1]);
                     table[i][1] = "";
                  }

                  Object ojbGridModel = getGridModel(table);
                  writeAJAXResult(ojbGridModel, response);
               }
               catch(Exception exc) {
                  SreeLog.print(exc, SreeLog.ERROR);
                  HTMLUtil.showError(exc.toString(), response);
                  writeAJAXResult(exc, response);
               }

               return;
            }
            else if(action.equals("wizard_delete")) {
               // The wizard name comes from the XML body parsed by createContainer, not from a URL
               // parameter.
               XMLContainer container = createContainer(request);
               String wizard = (String) container.get("wizardName");
               // The removal happens on the manager in memory first, and save() then persists it.
               // A save exception is written back as the AJAX result.
               getManager().removeWizard(getManager().getWizard(wizard));

               try {
                  getManager().save();
                  writeAJAXResult(null, response);
               }
               catch(Exception exc) {
                  SreeLog.print(exc, SreeLog.ERROR);
                  writeAJAXResult(exc, response);
               }

               return;
            }
            else if (action.equals("wizard_edit")
               || action.equals("wizard_upload")
               || action.equals("wizard_components")) {
               editWizard(params, request, response, url);

               return;
            }
            else if (action.equals("wizard_select_report")
               || action.equals("wizard_select_wizard")
               || action.equals("wizard_select_element")
               || action.equals("wizard_create")) {
               addWizard(params, request, response, url);
               return;
            }
            else if(action.equals("wizard_import")
               || action.equals("wizard_confirm")) {
               importWizard(params, request, response, url);

               return;
            }
            else if(action.startsWith("component_")) {
               if(action.equals("component_edit")
                  || action.equals("component_upload")) {
                  editComponent(params, request, response, url);
                  return;
               }
               else if(action.equals("component_delete")) {
                  return;
               }
               else if(name == null) {
                  return;
               }
               else {
                  showComponents(params, request, response, url, name);
                  return;
               }
            }
            else {
               throw new Exception("Undefined action: " + action);
            }
         }
         else if (op.equals("configadhoc_setting")) {
            if(action.equals("default")) {
               // The default setting action only shows the page; the values are fetched separately
               // by getSetting.
               showPage("/fendato/analytic/adm/markup/adhoc_setting.html",
                  response, params);

               return;
            }
            else if(action.equals("getSetting")) {
               // Returns the two current properties, defaulting to "true" for autosize and "" for
               // the image directory when unset.
               XMLContainer container = new XMLContainer();
               container.put("section.text.autosize", SreeEnv.getProperty("section.text.autosize", "true"));
               container.put("imgDirectory", SreeEnv.getProperty("html.image.directory", ""));
               writeAJAXResult(container, response);
               return;
            }
            else if(action.equals("applySetting")) {
               XMLContainer container = createContainer(request);
               // Both properties are taken from the posted XML and persisted by SreeEnv.save().
               // Any other action under this op reaches the return below without writing a
               // response.
               SreeEnv.setProperty("section.text.autosize", (String) container.get("section.text.autosize"));
               SreeEnv.setProperty("html.image.directory", (String) container.get("imgDirectory"));
               SreeEnv.save();
               writeAJAXResult(null, response);
            }

            return;
         }
         else {
            // An unknown op raises here so the catch below logs it and shows an error page.
            throw new Exception("Unsupported op found: " + op);
         }
      }
      catch(Exception exc) {
         // Every exception not handled inside a branch ends here, logged at ERROR level and shown
         // to the client.
         SreeLog.print(exc, SreeLog.ERROR);
         HTMLUtil.showError(exc.toString(), response);
      }
   }

   /**
    * Show wizard table.
    */
   private void showWizardTable(HttpServletResponse response,
                                Hashtable params)
   {
      try {
         // Unlike showComponents, this puts no table into params; wizard rows are built separately
         // by the grid_wizard action.
         showPage("/fendato/analytic/adm/markup/adhoc_wizards.html", response,
                  params);
      }
      catch(Exception exc) {
         SreeLog.print(exc, SreeLog.ERROR);
         HTMLUtil.showError(exc.toString(), response);
      }
   }

   /**
    * Show components.
    */
   private void showComponents(Hashtable params, HttpServletRequest request,
                               HttpServletResponse response, String url,
                               String wizard) {
      try {
         // Builds one row per component, with no header row, plus a matching edit URL. Each URL
         // carries the component as name and the wizard as title, which are the two parameters
         // editComponent reads.
         String[] comps = getComponentNames(wizard);
         String[][] table = new String[comps.length][1];
         String[] urls = new String[comps.length];

         for(int i = 0; i < comps.length; i++) {
            table[i][0] = comps[i];
            urls[i] = url + "?op=adhoc_wizard&action=component_edit&name=" +
               Tool.byteEncode(comps[i]) + "&title=" + Tool.byteEncode(wizard);
         }

         // The count is stored as a string, like the other template parameters.
         params.put("total", comps.length + "");
         params.put("table", table);
         params.put("table.url", urls);
         showPage("/fendato/analytic/adm/markup/adhoc_wizards.html",
                  response, params);
      }
      catch(Exception exc) {
         SreeLog.print(exc, SreeLog.ERROR);
         HTMLUtil.showError(exc.toString(), response);
      }
   }

   /**
    * Get wizard names.
    */
   private String[] getWizardNames() {
      // The array is sized from getAllWizardCount and filled by index, so titles come back in the
      // manager's index order.
      String[] values = new String[getManager().getAllWizardCount()];

      for(int i = 0; i < getManager().getAllWizardCount(); i++) {
         values[i] = getManager().getWizard(i).getTitle();
      }

      return values;
   }

   /**
    * Get components.
    */
   private String[] getComponentNames(String wizard) {
      // Looks the wizard up by title. It returns null when no wizard matches and otherwise returns
      // component titles in index order.
      AdhocWizard wiz = getManager().getWizard(wizard);

      if(wiz == null) {
         return null;
      }

      String[] values = new String[wiz.getAllWizardComCount()];

      for(int i = 0; i < wiz.getAllWizardComCount(); i++) {
         values[i] = wiz.getWizardCom(i).getTitle();
      }

      return values;
   }

   /**
    * Add new wizard.
    */
   private void addWizard(Hashtable params, HttpServletRequest request,
                          HttpServletResponse response, String url) {
      try {
         String action = request.getParameter("action");
         String[] wizards = getWizardNames();
         // name.list is the existing titles joined by commas; the trailing comma is dropped. For
         // example, wizards A and B give "A,B". It is put only when at least one wizard exists.
         StringBuffer wizardbuf = new StringBuffer();

         for(int i = 0; i < wizards.length; i++) {
            wizardbuf.append(wizards[i] + ",");
         }

         if(wizardbuf.length() > 0) {
            wizardbuf.deleteCharAt(wizardbuf.length() - 1);
            params.put("name.list", wizardbuf);
         }

         // A new AnalyticEngine is created and initialized on each call to list the report
         // prototypes.
         AnalyticEngine engine = new AnalyticEngine();
         engine.init();

         RepositoryEntry[] reports = engine.getPrototypes();
         String[] reportStrs = new String[reports.length];

         for(int i = 0; i < reportStrs.length; i++) {
            reportStrs[i] = reports[i].getName();
         }

         // Both prototype lists are put only when non-empty, so templates see them absent rather
         // than empty.
         if(reports.length > 0) {
            params.put("report_prototype_list", reportStrs);
         }

         String[] protos = getManager().getAvailablePrototypes();

         if(protos.length > 0) {
            params.put("wizard_prototype_list", protos);
         }

         // Step 1 only shows the report prototype choice.
         if(action.equals("wizard_select_report")) {
            showPage("/fendato/analytic/adm/markup/select_report_prototype.html",
                     response, params);
         }
         else if(action.equals("wizard_select_wizard")) {
            // Step 2 carries the chosen report forward. The wizard prototype and title are put
            // only when the request supplied them.
            String report_prototype = request.getParameter("report_prototype");
            report_prototype = Tool.byteDecode(report_prototype);
            params.put("report_prototype", report_prototype);

            String wizard_prototype = request.getParameter("wizard_prototype");
            wizard_prototype = Tool.byteDecode(wizard_prototype);

            if(wizard_prototype != null) {
               params.put("wizard_prototype", wizard_prototype);
            }

            String title = request.getParameter("wizard_title");
            title = Tool.byteDecode(title);

            if(title != null) {
               params.put("wizard_title", title);
            }

            showPage("/fendato/analytic/adm/markup/select_wizard_prototype.html",
                     response, params);
         }
         else if(action.equals("wizard_select_element")) {
            String report_prototype = request.getParameter("report_prototype");
            report_prototype = Tool.byteDecode(report_prototype);

            String wizard_prototype = request.getParameter("wizard_prototype");
            wizard_prototype = Tool.byteDecode(wizard_prototype);

            String title = request.getParameter("wizard_title");
            title = Tool.byteDecode(title);

            // Step 3 rejects a title already known to the manager before building anything.
            if(getManager().indexOfWizard(title) >= 0) {
               throw new Exception("Wizard [" + Tool.byteDecode(title) +
                                   "] already exists");
            }

            // This wizard is never added to the manager. It gets the chosen report and the
            // prototype's type only so getElementIDs can list that report's elements.
            AdhocWizard wizard = new AdhocWizard(title);
            AdhocWizard proto = getManager().getPrototype(wizard_prototype);
            wizard.setReport(report_prototype);
            wizard.setType(proto.getType());

            String[] elements = AdhocWizardManager.getElementIDs(wizard);
            params.put("report_element_list", elements);

            params.put("report_prototype", report_prototype);
            params.put("wizard_prototype", wizard_prototype);
            params.put("wizard_title", title);


            showPage("/fendato/analytic/adm/markup/select_report_element.html",
                     response, params);
         }
         else if(action.equals("wizard_create")) {
            String report_prototype = request.getParameter("report_prototype");
            report_prototype = Tool.byteDecode(report_prototype);

            String wizard_prototype = request.getParameter("wizard_prototype");
            wizard_prototype = Tool.byteDecode(wizard_prototype);
            String title = request.getParameter("wizard_title");
            title = Tool.byteDecode(title);
            String element = request.getParameter("report_element");

            // The new wizard first copies the prototype, then its report and element are
            // overridden with the user's choices, so the copy does not replace them.
            AdhocWizard wizard = new AdhocWizard(title);
            wizard.copyFrom(getManager().getPrototype(wizard_prototype));
            wizard.setReport(report_prototype);
            wizard.setElement(element);

            // The wizard is added and then persisted in one step, before the dialog is closed.
            getManager().addWizard(wizard);
            getManager().save();

            // The title sits inside a single-quoted script literal, so it goes through
            // escapeScript. writeCloseDialog then adds the call that closes the dialog.
            String command = "window.frameElement._dialog." +
               "_dispatchEvent('finish', {'title':'" + escapeScript(title) +
               "'})";

            writeCloseDialog(request, response, command);
         }
      }
      catch(Exception exc) {
         SreeLog.print(exc, SreeLog.ERROR);
         HTMLUtil.showError(exc.toString(), response);
      }
   }

   /**
    *  edit the wizard
    */
   private void editWizard(final Hashtable params, HttpServletRequest request,
                           HttpServletResponse response, final String url) {
      try {
         String action = request.getParameter("action");
         // Every editWizard step, including the grid and upload steps, computes name.list the same
         // way as addWizard.
         final String[] wizards = getWizardNames();
         StringBuffer wizardbuf = new StringBuffer();

         for(int i = 0; i < wizards.length; i++) {
            wizardbuf.append(wizards[i] + ",");
         }

         if(wizardbuf.length() > 0) {
            wizardbuf.deleteCharAt(wizardbuf.length() - 1);
            params.put("name.list", wizardbuf);
         }

         if(action.equals("wizard_edit")) {
            String wizardName = request.getParameter("name");
            wizardName = Tool.byteDecode(wizardName);

            // The title and old title are set to the same decoded name; the upload step compares
            // them to decide whether to rename.
            final AdhocWizard wizard = getManager().getWizard(wizardName);
            String description = wizard.getDescription();
            description = Catalog.getCatalog().getString(description);
            String image = wizard.getImagePath();
            final String report = wizard.getReport();
            final String element = wizard.getElement();
            int type = wizard.getType();

            //set html parameters
            params.put("wizard_title", Tool.byteDecode(wizardName));
            params.put("wizard_old_title", Tool.byteDecode(wizardName));
            params.put("wizard_description", description);
            params.put("wizard_type", new Integer(type));
            // Both image URLs point back at this servlet with op=Resource and the encoded image
            // path.
            params.put("wizard_image",
                       url + "?op=Resource&name=" + Tool.encodeURL(image));
            params.put("wizard_old_image",
                       url + "?op=Resource&name=" + Tool.encodeURL(image));

            // A new engine is initialized here too, to list the report prototypes offered in the
            // edit page.
            AnalyticEngine engine = new AnalyticEngine();
            engine.init();

            //get names and values of report type
            RepositoryEntry[] reports = engine.getPrototypes();
            String[] reportNames = new String[reports.length];
            String[] reportValues = new String[reports.length];

            StringBuffer allsubsel = new StringBuffer();
            StringBuffer tmpbuf2 = new StringBuffer();

            // For each report prototype, tmpbuf2 gets its quoted name and tmpbuf1 gets an array
            // literal with one Option per element ID. For example, R1 with e1 and e2 plus R2 with
            // none give protos.array "'R1','R2'". They also give elems.array "new Array(new
            // Option('e1','e1'),new Option('e2','e2')),new Array()". Separators go between items
            // but not after the last.
            for(int i = 0; i < reportNames.length; i++) {
               reportNames[i] = reports[i].getName();
               reportValues[i] = Tool.byteEncode(reportNames[i]);
               tmpbuf2.append("'" + escapeScript(reportNames[i]) + "'");

               StringBuffer tmpbuf1 = new StringBuffer();
               tmpbuf1.append("new Array(");

               //get names of report element for each report type
               String[] elements = AdhocWizardManager
                  .getElementIDs(wizard, reportNames[i]);

               for(int j = 0; j < elements.length; j++) {
                  tmpbuf1.append("new Option('" + escapeScript(elements[j]) +
                                 "'," + "'" + escapeScript(elements[j]) + "')");

                  if(j != elements.length - 1) {
                     tmpbuf1.append(",");
                  }
               }

               tmpbuf1.append(")");

               if(i != reportNames.length - 1){
                  tmpbuf2.append(",");
                  tmpbuf1.append(",");
               }

               allsubsel.append(tmpbuf1.toString());
            }

            //set parameters that are used by multicombobox
            params.put("protos.array", tmpbuf2.toString());
            params.put("elems.array", allsubsel.toString());

            //set some parameters that are used by combobox
            params.put("wizard_report", reportNames);
            // Display names and byte-encoded values are parallel arrays. The default report is
            // byte-encoded so it matches an entry of the values array.
            params.put("wizard_report.values", reportValues);

            if(report != null) {
               params.put("wizard_report.def", Tool.byteEncode(report));
            }

            // This element list is for the wizard's current report only; the per-report lists
            // above serve report changes.
            String[] elements = AdhocWizardManager.getElementIDs(wizard);
            params.put("wizard_element", elements);

            if(element != null) {
               params.put("wizard_element.def", element);
               params.put("selected_element", element);
            }

            showPage("/fendato/analytic/adm/markup/edit_wizard.html", response,
                     params);
         }
         else if(action.equals("wizard_components")) {
            String wizardName = request.getParameter("name");
            AdhocWizard wizard = getManager().getWizard(
               Tool.byteDecode(wizardName));

            // Row 0 is the header, so 2 components give a 3 x 3 table. Column 0 holds the
            // localized title, column 1 "true" or "false" visibility, and column 2 the raw title.
            String[][] table = new String[wizard.getAllWizardComCount() + 1][3];
            Catalog catalog = Catalog.getCatalog();

            table[0][0] = catalog.getString("Components");
            table[0][1] = catalog.getString("Visibility");
            table[0][2] = catalog.getString("Action");

            for(int i = 1; i < wizard.getAllWizardComCount() + 1; i++) {
               table[i][0] = catalog.getString(
                  wizard.getWizardCom(i - 1).getTitle());
               table[i][1] = wizard.getWizardCom(i - 1).isVisible() + "";
               table[i][2] = wizard.getWizardCom(i - 1).getTitle();
            }

            Object ojbGridModel = getGridModel(table);
            writeAJAXResult(ojbGridModel, response);
         }
         else if(action.equals("wizard_upload")) {
            // The upload is a multipart form, so every field below is read from FileUpload rather
            // than from request.getParameter.
            FileUpload fileUpload = new FileUpload(request);

            String old_name = fileUpload.getParameter("wizard_old_title");

            String new_name = fileUpload.getParameter("wizard_title");
            String report = fileUpload.getParameter("wizard_report");
            // element is used as sent, without byteDecode, and is compared directly with the
            // element IDs below.
            String element = fileUpload.getParameter("wizard_element");

            String descr = fileUpload.getParameter("wizard_description");

            if(descr == null) {
               descr = "";
            }

            old_name = Tool.byteDecode(old_name);
            new_name = Tool.byteDecode(new_name);
            report = Tool.byteDecode(report);
            descr = Tool.byteDecode(descr);

            // Changes are applied in place on the manager's wizard. The report is set before
            // isReportValid so the check sees the new value.
            AdhocWizard wizard = getManager().getWizard(old_name);
            wizard.setDescription(descr);

            String oldReport = wizard.getReport();
            wizard.setReport(report);

            if(!AdhocWizardManager.isReportValid(wizard)) {
               // The old report is restored, then editWizard is re-entered through a wrapper that
               // answers action with wizard_edit and name with the encoded title. The edit page is
               // therefore shown again with the ERROR script in params.
               wizard.setReport(oldReport);

               params.put("ERROR", alertMessage(
                  "report " + report + " does not exist"));

               editWizard(params, new HttpServletRequestWrapper(request) {
                  public String getParameter(String name) {
                     if(name.equals("action")) {
                        return "wizard_edit";
                     }
                     else if(name.equals("name")) {
                        return Tool.byteEncode(wizard.getTitle());
                     }

                     return super.getParameter(name);
                  }
               }, response, url);

               return;
            }

            String oldElement = wizard.getElement();
            wizard.setElement(element);
            String[] allwizEles;
            allwizEles = AdhocWizardManager.getElementIDs(wizard);

            // sign becomes 1 only when the submitted element equals one of the IDs for the newly
            // set report. Otherwise the old element is restored and the edit page is shown again
            // the same way.
            int sign = 0;

            for(int i = 0; i < allwizEles.length; i++) {
               if(allwizEles[i].equals(element)) {
                  sign = 1;
                  break;
               }
            }

            if(sign == 0) {
               wizard.setElement(oldElement);

               params.put("ERROR", alertMessage(
                  "report element " + element + " does not exist"));
               editWizard(params, new HttpServletRequestWrapper(request) {
                  public String getParameter(String name) {
                     if(name.equals("action")) {
                        return "wizard_edit";
                     }
                     else if(name.equals("name")) {
                        return Tool.byteEncode(wizard.getTitle());
                     }

                     return super.getParameter(name);
                  }
               }, response, url);

               return;
            }

            // wizardStr is parsed into title and visibility pairs. For example, "A,true;B,false"
            // gives orders ["A","B"] and makes A visible and B hidden. sortWizardComs then
            // reorders the components by that list.
            String[] wizComsInfo = parseWizardString(Tool.byteDecode(
               fileUpload.getParameter("wizardStr")));

            String[] orders = new String[wizComsInfo.length / 2];

            for(int i = 0; i < orders.length; i++) {
               orders[i] = wizComsInfo[i * 2];
               wizard.getWizardCom(wizComsInfo[i * 2]).setVisible(
                  wizComsInfo[i * 2 + 1].trim().equals("true"));
            }

            wizard.sortWizardComs(orders);

            // The image is replaced only when file data was uploaded. The stored name is reduced
            // by SUtil.getFileName from the client's filesystem name.
            byte[] image = fileUpload.getFileData("wizard_image");
            String file = (image == null) ? null :
               fileUpload.getFilesystemName("wizard_image");
            file = (file == null) ? null : SUtil.getFileName(file);

            // reset image
            if(image != null) {
               wizard.setImage(new ByteArrayInputStream(image), file);
            }

            // Renaming comes last, after all changes were made through the old title, and a single
            // save persists everything.
            if(!old_name.equals(new_name)) {
               getManager().renameWizard(old_name, new_name);
            }

            getManager().save();
            // The script calls editWizardOver on the dialog owner before writeCloseDialog closes
            // the dialog.
            String command =
               "window.frameElement._dialog.owner.editWizardOver();";
            writeCloseDialog(request, response, command);
         }
      }
      catch(Exception exc) {
         SreeLog.print(exc, SreeLog.ERROR);
         HTMLUtil.showError(exc.toString(), response);
      }
   }

   /**
    * Writes a minimal HTML page whose script runs command and then closes the dialog with
    * close(true); an empty command just closes it. If getWriter throws IllegalStateException,
    * which the servlet API does once the output stream was already taken, the writer wraps that
    * stream instead.
    */
   private void writeCloseDialog(HttpServletRequest request,
                                 HttpServletResponse response,
                                 String command) {
      try {
         response.setContentType("text/html");
         PrintWriter writer = null;

         try {
            writer = response.getWriter();
         }
         catch(IllegalStateException ex) {
            OutputStream out = response.getOutputStream();
            writer = new PrintWriter(out);
         }

         writer.println("<html><head>");
         writer.println("</head><body></body>");
         writer.println("<script>");
         writer.println(command);
         writer.println("window.frameElement._dialog.close(true);");
         writer.println("</script></html>");

         writer.flush();
         writer.close();
      }
      catch(IOException exc) {
         SreeLog.print(exc, SreeLog.ERROR);
      }
   }

   /**
    * Alert a message.
    *
    * @param msg the message should be alerted.
    */
   private String alertMessage(String msg){
      // The message is placed in a double-quoted alert literal, so escapeScript covers the double
      // quote as well.
      return "<script>alert(\"" + escapeScript(msg) + "\")</script>";
   }

   /**
    * Escape a value so it can be placed inside a quoted script string.
    */
   private static String escapeScript(String value) {
      // null passes through unchanged, so callers get null back rather than an empty string.
      if(value == null) {
         return null;
      }

      // Backslashes are doubled first so the backslashes added for quotes are not doubled again.
      // '<' becomes \x3c, so a value containing "</script>" cannot end the enclosing script block.
      // For example, a'b becomes a\'b.
      return value.replace("\\", "\\\\").replace("'", "\\'")
         .replace("\"", "\\\"").replace("<", "\\x3c");
   }

   /**
    * Parse wizard component visibility string.
    *
    * @param wizardString wizard string.
    * @return string array representatio of wizard component visibility
    */
   private String[] parseWizardString(String wizardString) {
      // Splits on ";" and then at the first comma of each entry, giving an array twice as long
      // with titles at even indexes. Text after the first comma is kept whole, so "A,b,true"
      // yields "A" and "b,true". An entry with no comma makes indexOf return -1, and substring(0,
      // -1) then throws.
      int index = 0;
      String[] wizardStrings = wizardString.split(";");
      String[] retstr = new String[2 * wizardStrings.length];

      for(int wsi = 0; wsi < wizardStrings.length; wsi++) {
         String wizardStr = wizardStrings[wsi];
         int split = wizardStr.indexOf(",");
         retstr[index++] = wizardStr.substring(0, split);
         retstr[index++] = wizardStr.substring(split + 1);
      }

      return retstr;
   }

   /**
    * Check whether the specified name conflicts with an existing wizard.
    */
   private boolean isWizardName(String name) {
      // Matching is exact and case-sensitive. The titles are fetched again on each call, so
      // wizards added earlier in the same import loop count as existing.
      String[] wizard = getWizardNames();

      for(int i = 0; i < wizard.length; i++) {
         if(name.equals(wizard[i])) {
            return true;
         }
      }

      return false;
   }

   /**
    * Import the available wizard prototypes as wizards.
    */
   private void importWizard(Hashtable params, HttpServletRequest request,
                             HttpServletResponse response, String url) {
      try {
         String action = request.getParameter("action");
         String[] wizards = getWizardNames();
         StringBuffer wizardbuf = new StringBuffer();

         for(int i = 0; i < wizards.length; i++) {
            wizardbuf.append(wizards[i] + ",");
         }

         if(wizardbuf.length() > 0) {
            wizardbuf.deleteCharAt(wizardbuf.length() - 1);
            params.put("name.list", wizardbuf);
         }

         if(action.equals("wizard_import")) {
            // When the manager reports no available prototypes, the four default names are
            // registered and the registry is saved. The prototypes are then asked for again.
            String[] avails = getManager().getAvailablePrototypes();

            StringBuffer repeated_names = new StringBuffer();
            Catalog catalog = Catalog.getCatalog();
            String command = catalog.getString("em.wizard.importSuccessfully");
            RepletRegistry registry = RepletRegistry.getRegistry();

            if(avails.length == 0) {
               for(int i = 0; i < defaultNames.length; i++) {
                  registry.registryDefault(defaultNames[i]);
               }

               registry.save();
            }

            String[] wizNames = getManager().getAvailablePrototypes();

            // Prototypes whose name clashes with an existing wizard are collected for
            // confirmation; every other prototype becomes a new wizard copied from it.
            for(int i = 0; i < wizNames.length; i++) {
               if(isWizardName(wizNames[i]) == true) {
                  repeated_names.append(wizNames[i] + ",");
               }
               else {
                  AdhocWizard proto =
                     getManager().getPrototype(wizNames[i]);
                  AdhocWizard wiz = new AdhocWizard(wizNames[i]);
                  wiz.copyFrom(proto);
                  getManager().addWizard(wiz);
               }
            }

            getManager().save();

            // Clashing names go back comma-joined, for example "A,B". A null result means every
            // prototype was imported.
            if(repeated_names.length() > 0) {
               repeated_names.deleteCharAt(repeated_names.length() - 1);

               XMLContainer container = new XMLContainer();
               container.put("repeated_names", repeated_names.toString());
               writeAJAXResult(container, response);
            }
            else {
               writeAJAXResult(null, response);
            }
         }
         else if(action.equals("wizard_confirm")) {
            // For each name in the returned list, the existing wizard is replaced by a fresh copy
            // of its prototype. The loop peels off the part before the first comma, and the last
            // name is handled after the loop. For example, "A,B" replaces A in the loop and B
            // afterwards. start stays 0 throughout.
            XMLContainer container = createContainer(request);
            String repeated_names = (String) container.get("repeated_names");

            int start = 0;

            while(repeated_names.indexOf(",") > -1) {
               String repeated_name = repeated_names.substring(
                  start, repeated_names.indexOf(","));
               AdhocWizard proto =
                  getManager().getPrototype(repeated_name);
               AdhocWizard wiz = getManager().getWizard(repeated_name);
               AdhocWizard l_wiz = new AdhocWizard(repeated_name);
               getManager().removeWizard(wiz);
               l_wiz.copyFrom(proto);
               getManager().addWizard(l_wiz);
               repeated_names = repeated_names.substring(repeated_names.indexOf(",") + 1);
            }

            AdhocWizard proto =
               getManager().getPrototype(repeated_names);
            AdhocWizard wiz = getManager().getWizard(repeated_names);
            AdhocWizard l_wiz = new AdhocWizard(repeated_names);
            getManager().removeWizard(wiz);
            l_wiz.copyFrom(proto);
            getManager().addWizard(l_wiz);
            getManager().save();
            writeAJAXResult(null, response);
         }
      }
      catch(Exception exc) {
         SreeLog.print(exc, SreeLog.ERROR);
         HTMLUtil.showError(exc.toString(), response);
         writeAJAXResult(exc, response);
      }
   }

   /**
    *  edit the component
    */
   private void editComponent(Hashtable params, HttpServletRequest request,
                              HttpServletResponse response, String url) {
      try {
         String action = request.getParameter("action");
         // The wizard comes from the title parameter and the component from name, matching the
         // URLs built by showComponents.
         String wizardName = Tool.byteDecode(request.getParameter("title"));

         String[] components = getComponentNames(wizardName);
         StringBuffer wizardbuf = new StringBuffer();

         for(int i = 0; i < components.length; i++) {
            wizardbuf.append(components[i] + ",");
         }

         if(wizardbuf.length() > 0) {
            wizardbuf.deleteCharAt(wizardbuf.length() - 1);
         }

         // component.name.list is put even when empty, unlike name.list in the wizard steps.
         params.put("component.name.list", wizardbuf);

         if(action.equals("component_edit")) {
            String componentName = request.getParameter("name");
            componentName = Tool.byteDecode(componentName);

            AdhocWizard wizard = getManager().getWizard(wizardName);
            AdhocWizardCom wizCom = wizard.getWizardCom(componentName);

            String description = wizCom.getDescription();
            description = Catalog.getCatalog().getString(description);

            String feedback_image = wizCom.getFeedbackImagePath();
            String com_path = wizCom.getComPath();
            boolean isVisible = wizCom.isVisible();

            //set html parameters
            params.put("component_title", componentName);
            params.put("component_old_title", componentName);
            params.put("component_description", description);
            // The feedback image URL points back at this servlet with op=Resource, like the wizard
            // image URL.
            params.put("component_feedbackimage",
                       url + "?op=Resource&name=" +
                       Tool.encodeURL(feedback_image));
            params.put("parent", Tool.byteEncode(wizardName));
            // parent carries the byte-encoded wizard title into the page.
            params.put("isVisible", new Boolean(isVisible));

            showPage("/fendato/analytic/adm/markup/edit_component.html", response,
                     params);
         }
         else if(action.equals("component_upload")) {
            // The component form is multipart too. The description and image are updated under the
            // old name, the rename happens within the owning wizard, and one save persists all of
            // it.
            FileUpload fileUpload = new FileUpload(request);

            String old_name = fileUpload.getParameter("component_old_title");

            String new_name = fileUpload.getParameter("component_title");

            String descr = fileUpload.getParameter("component_description");

            if(descr == null) {
               descr = "";
            }

            old_name = Tool.byteDecode(old_name);
            new_name = Tool.byteDecode(new_name);
            descr = Tool.byteDecode(descr);

            AdhocWizard wizard = getManager().getWizard(wizardName);
            AdhocWizardCom wizCom = wizard.getWizardCom(old_name);

            wizCom.setDescription(descr);

            byte[] image = fileUpload.getFileData("component_feedbackimage");
            String file = (image == null) ? null :
               fileUpload.getFilesystemName("component_feedbackimage");
            file = (file == null) ? null : SUtil.getFileName(file);

            // reset image
            if(image != null) {
               wizCom.setFeedbackImage(new ByteArrayInputStream(image), file);
            }

            if(!old_name.equals(new_name)) {
               wizard.renameWizardCom(old_name, new_name);
            }

            getManager().save();
            // An empty command makes the written page only close the dialog.
            writeCloseDialog(request, response, "");
         }
      }
      catch(Exception exc) {
         SreeLog.print(exc, SreeLog.ERROR);
         HTMLUtil.showError(exc.toString(), response);
      }
   }

   /**
    * Names registered as defaults by wizard_import when the manager has no available prototypes.
    */
   private static final String[] defaultNames = {
      "Table report",
      "Chart report",
      "Section report",
      "Crosstab report"
   };
}
