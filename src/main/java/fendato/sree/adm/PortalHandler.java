/*
 * Serves the administration pages that maintain the portal's look: banner icons, toolbars, trees,
 * lists and skins, all held by a PortalSkinManager. Each request enters process, which stores the
 * request, response, a fresh template dictionary and the request URI in fields, then dispatches on
 * the "op" and "action" parameters to one private handler. Handlers read from or write to the
 * manager, fill the dictionary, and render an HTML markup template through showPage. Write actions
 * (upload, delete, finish) are followed in the same request by the matching table page, so the
 * updated list is shown. Every private handler relies on the fields that process sets at the start
 * of that same call.
 */
package fendato.sree.adm;

import fendato.report.StyleFont;
import fendato.sree.SreeLog;
import fendato.sree.internal.FileUpload;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.web.PortalSkinManager;
import fendato.sree.web.portal.PortalIcon;
import fendato.sree.web.portal.PortalList;
import fendato.sree.web.portal.PortalSkin;
import fendato.sree.web.portal.PortalToolbar;
import fendato.sree.web.portal.PortalTree;
import fendato.util.Tool;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class that handles the portal.
 */
class PortalHandler extends AdmHandler {
   /**
    * Constructor
    */
   public PortalHandler(Object key) {
      // The same key is used to look up the skin manager below, and it is later handed to each new
      // PortalSkin created for the add-skin page.
      super(key);

      try {
         // A failure here is only logged, so manager stays null; later calls into it then throw,
         // and those exceptions are reported by the catch blocks in the handlers or in process.
         manager = PortalSkinManager.getPortalSkinManager(key);
      }
      catch(Exception ex) {
         SreeLog.print(ex);
      }
   }

   /**
    * Process request of portal settings.
    */
   public void process(HttpServletRequest req, HttpServletResponse res) {
      // Request, response, dictionary and URI are kept in fields rather than passed as arguments,
      // so they must be assigned before any dispatch. Creating a new Hashtable on every call keeps
      // entries from an earlier request out of this page.
      this.req = req;
      this.res = res;
      dict = new Hashtable();
      uri = req.getRequestURI();
      // Templates get the servlet URI under SERVLET to post back to; the same uri field is the
      // base of every link and Resource image URL built below.
      dict.put("SERVLET", uri);
      dict.put("sessionID", getSessionID(req));

      // display error message if necessary
      if(errorMsg.length() != 0) {
         showErrorMsg(dict, errorMsg);
         errorMsg = "";
      }

      try {
         // A request without an op parameter makes op.equals throw; the catch at the end of this
         // method turns that into an error page.
         String op = ((ServletRequest)req).getParameter("op");
         String action = ((ServletRequest)req).getParameter("action");
         // A missing action becomes "default", which matches no named action and falls to the
         // final else of each group. For example, ?op=portal_tree alone renders the tree table.
         action = action == null ? "default" : action;

         // "portal_" shows the summary menu that counts each kind of resource and links to each
         // table.
         if(op.equals("portal_")) { // show portal table menu
            showPortalTableList();
         }
         // portal banner option
         else if(op.equals("portal_banner")) {
            // Add and edit share one form page; the handler tells them apart by whether a "name"
            // parameter is present.
            if(action.equals("add") || action.equals("edit")) {
               addEditIcon();
            }
            else if(action.equals("upload")) {
               // Upload first saves the multipart form through the manager, then renders the
               // banner table on the same response so the new or renamed entry appears.
               uploadIcon();
               createIconTable();
            }
            else if(action.equals("selection")) {
               // The selection page shows the existing icons so a caller can pick one, with a
               // width and a unit.
               showIconSelection();
            }
            else if(action.equals("delete")) {
               // Deleting is followed by the table page; a failed save in deleteIcon leaves its
               // message in dict, and createIconTable renders with that same dict.
               deleteIcon();
               createIconTable();
            }
            else {
               createIconTable();
            }
         }
         // portal toolbar option
         else if(op.equals("portal_toolbar")) {
            // The toolbar branch has the same action set and the same order of steps as the banner
            // branch.
            if(action.equals("add") || action.equals("edit")) {
               addEditToolbar();
            }
            else if(action.equals("upload")) {
               uploadToolbar();
               createToolbarTable();
            }
            else if(action.equals("selection")) {
               showToolbarSelection();
            }
            else if(action.equals("delete")) {
               deleteToolbar();
               createToolbarTable();
            }
            else {
               createToolbarTable();
            }
         }
         // portal tree option
         else if(op.equals("portal_tree")) {
            // The tree branch mirrors the banner branch, with four image parts per tree.
            if(action.equals("add") || action.equals("edit")) {
               addEditTree();
            }
            else if(action.equals("upload")) {
               uploadTree();
               createTreeTable();
            }
            else if(action.equals("selection")) {
               showTreeSelection();
            }
            else if(action.equals("delete")) {
               deleteTree();
               createTreeTable();
            }
            else {
               createTreeTable();
            }
         }
         // portal list option
         else if(op.equals("portal_list")) {
            // The list branch tests "delete" before "selection", unlike the other groups; because
            // the actions are distinct strings, the order does not change which handler runs.
            if(action.equals("add") || action.equals("edit")) {
               addEditList();
            }
            else if(action.equals("upload")) {
               uploadList();
               createListTable();
            }
            else if(action.equals("delete")) {
               deleteList();
               createListTable();
            }
            else if(action.equals("selection")) {
               showListSelection();
            }
            else {
               createListTable();
            }
         }
         // portal skin option
         else if(op.equals("portal_skin")) {
            // Skins have no upload or selection action; add and edit choose between two form pages
            // by browser, and "finish" saves the submitted settings.
            if(action.equals("add") || action.equals("edit")) {
               String agent = req.getHeader("User-Agent");

               // Only agents that contain "Mozilla/4" and do not contain "MSIE" get the older
               // form. For example, "Mozilla/4.0 (compatible; MSIE 6.0)" contains MSIE and so gets
               // the standard form, and a missing header also falls to the standard form.
               if(agent != null && agent.indexOf("MSIE") < 0 &&
                  agent.indexOf("Mozilla/4") >= 0)
               {
                  addEditSkinNS4();
               }
               else {
                  addEditSkin();
               }
            }
            else if(action.equals("finish")) {
               // finishSkin reads ordinary request parameters, not a multipart body, then the skin
               // table is rendered.
               finishSkin();
               createSkinTable();
            }
            else if(action.equals("delete")) {
               deleteSkin();
               createSkinTable();
            }
            else {
               createSkinTable();
            }
         }
      }
      catch(Exception e) {
         // Any exception from dispatch is logged and its text is written as an error page to the
         // current response.
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Show the portal table menu.
    */
   private void showPortalTableList() {
      try {
         // Builds five rows of two columns: a label and a count from the manager. Row i lines up
         // with links[i], so reordering one array means reordering the other.
         String portals[][] = new String[5][2];
         portals[0][0] = "Banners";
         portals[1][0] = "Toolbars";
         portals[2][0] = "Trees";
         portals[3][0] = "Lists";
         portals[4][0] = "Skins";
         portals[0][1] = "Number of banners : "+
                         manager.getPortalIconNames().length;
         portals[1][1] = "Number of toolbars : "+
                         manager.getPortalToolbarNames().length;
         portals[2][1] = "Number of trees : "+
                         manager.getPortalTreeNames().length;
         portals[3][1] = "Number of lists : "+
                         manager.getPortalListNames().length;
         portals[4][1] = "Number of skins : "+
                         manager.getPortalSkinNames().length;
         // The key names "table.list" and "table.list.url" are what portal.html reads; renaming
         // them here breaks the page.
         dict.put("table.list", portals);

         // Each link carries only op, so action defaults to "default" in process and the matching
         // maintenance table opens.
         String links[] = new String[5];
         links[0] = uri+"?op=portal_banner";
         links[1] = uri+"?op=portal_toolbar";
         links[2] = uri+"?op=portal_tree";
         links[3] = uri+"?op=portal_list";
         links[4] = uri+"?op=portal_skin";
         dict.put("table.list.url", links);

         showPage("/fendato/sree/adm/markup/portal.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Add or edit icon.
    */
   private void addEditIcon() {
      try {
         // Joins the existing icon names with commas for the form. For example, ["a","b"] builds
         // "a,b," and the trailing comma is removed to give "a,b"; with no icons the buffer stays
         // empty and nothing is removed.
         String[] iconNames = manager.getPortalIconNames();
         StringBuffer iconNameList = new StringBuffer();

         for(int i = 0; i < iconNames.length; i++) {
            iconNameList.append(iconNames[i])
                        .append(",");
         }

         // The length guard keeps deleteCharAt from being called on an empty buffer, which would
         // throw.
         if(iconNameList.length() > 0) {
            iconNameList.deleteCharAt(iconNameList.length() - 1);
         }

         dict.put("name.list", iconNameList);
         String iconImage = "";

         // edit
         String iconName = ((ServletRequest)req).getParameter("name");
         // After conversion with the configured character encoding, the name is tested for null to
         // choose between editing an existing icon and adding a new one.
         iconName = Tool.getEncodeString(iconName, getCharacterEncode());

         if(iconName != null) {
            // In edit mode both name and old.name are set; the form posts old_name back so
            // uploadIcon can detect a rename.
            dict.put("name", iconName);
            dict.put("old.name", iconName);
            iconImage = manager.getPortalIcon(iconName).getIconImage();
         }
         // add
         else {
            // In add mode a fresh PortalIcon supplies the default image path shown as the preview.
            iconImage = new PortalIcon().getIconImage();
         }

         // The image path is encoded so it survives as a query value, and it is served through the
         // Resource op of this same servlet.
         dict.put("image", uri+"?op=Resource&name="+HTMLUtil.encode(iconImage));
         showPage("/fendato/sree/adm/markup/portal_icon_upload.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Process upload logic.
    */
   private void uploadIcon() {
      try {
         // The upload form is multipart, so text fields are read from the FileUpload parser, the
         // same source as the file bytes.
         FileUpload fileUpload = new FileUpload(req);
         String name = fileUpload.getParameter("name");
         name = Tool.getEncodeString(name, getCharacterEncode());

         String oldName = fileUpload.getParameter("old_name");
         oldName = Tool.getEncodeString(oldName, getCharacterEncode());
         byte[] iconDatas = fileUpload.getFileData("file");

         // Without a name nothing is changed or saved, yet process still renders the banner table
         // afterwards.
         if(name != null) {
            // A rename happens only when old_name is non-empty and differs from name. For example,
            // old "blue" and name "navy" call changePortalIcon("blue","navy"); the lookup below
            // then finds "navy", so no duplicate is added.
            if((oldName != null) && !oldName.equals("") && !oldName.equals(name)) {
               manager.changePortalIcon(oldName, name);
            }

            // A name the manager does not know yet, which covers every add, is created here before
            // any image is stored under it.
            if(manager.getPortalIcon(name) == null) {
               manager.addPortalIcon(name);
            }

            // The file is optional; with no file, only the creation or rename is persisted and the
            // current image is kept.
            if(iconDatas != null) {
               manager.savePortalIconImage(name,
                                        new ByteArrayInputStream(iconDatas));
            }

            // One save call persists the rename, the creation and the image together.
            manager.save();
         }
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Show icon selection page.
    */
   private void showIconSelection() {
      try {
         // type, width and unit come from the calling page and are echoed back as the preselected
         // values.
         String type = ((ServletRequest)req).getParameter("type");
         String width = ((ServletRequest)req).getParameter("width");
         String unit = ((ServletRequest)req).getParameter("unit");

         StringBuffer iconImages = new StringBuffer();
         String[] iconNames = manager.getPortalIconNames();

         // Emits one JavaScript declaration per icon. For example, an icon "blue" produces var
         // blue_image="<uri>?op=Resource&name=<encoded path>"; the icon name itself is used
         // unchanged as part of the variable name.
         for(int i = 0; i < iconNames.length; i++) {
            PortalIcon icon = manager.getPortalIcon(iconNames[i]);
            iconImages.append("var ")
               .append(iconNames[i])
               .append("_image=\"").append(uri)
               .append("?op=Resource&name=")
               .append(HTMLUtil.encode(icon.getIconImage()))
               .append("\";");
         }

         dict.put("icon.images", iconImages);
         // The raw name array feeds the type choices, and icon.type.def marks the current choice.
         dict.put("icon.type", iconNames);
         dict.put("icon.type.def", type);
         dict.put("icon.width", width);
         // Only two units are offered, percent and pixels, with the posted unit as the default.
         dict.put("icon.unit", new String[] {"%", "px"});
         dict.put("icon.unit.def", unit);
         showPage("/fendato/sree/adm/markup/portal_icon_selection.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Delete an icon.
    */
   private void deleteIcon() {
      // The form posts checkbox0 to checkboxN-1, each holding an item name. The loop reads only as
      // many indices as there are icons now, and it removes by name rather than by index, so a
      // removal does not shift which later checkbox maps to which item.
      String[] iconNames = manager.getPortalIconNames();
      String iconName;

      for(int i = 0; i < iconNames.length; i++) {
         // An unchecked box posts nothing, so its parameter is null and no removal happens for
         // that index.
         iconName =  ((ServletRequest)req).getParameter("checkbox" + i);
         iconName = Tool.getEncodeString(iconName, getCharacterEncode());

         if(iconName != null) {
            manager.removePortalIcon(iconName);
         }
      }

      // Removals made above stay in the manager even if this save fails. The error is not sent as
      // a separate page but placed into dict, so the table page rendered next by process shows it.
      try {
         manager.save();
      }
      catch(Exception e) {
         SreeLog.print(e);
         // errorMsg gains the exception text and is passed to showErrorMsg, then reset so it does
         // not carry into the next request.
         errorMsg = errorMsg + " " + e.toString();
         showErrorMsg(dict, errorMsg);
         errorMsg = "";
      }
   }

   /**
    * Create banner maintainance table.
    */
   private void createIconTable() {
      try {
         // With no icons none of the banner.list keys are set, and the template renders without
         // rows.
         String[] iconNames = manager.getPortalIconNames();

         if(iconNames.length > 0) {
            for(int i = 0; i < iconNames.length; i++) {
               // names is a one-column table for the template, and links[j] is the edit URL for
               // names[j][0] with the name encoded as a query value.
               String[][] names = new String[iconNames.length][1];
               String[] links = new String[iconNames.length];

               for(int j = 0; j < names.length; j++) {
                  names[j][0] = iconNames[j];
                  links[j] = uri+"?op=portal_banner"+"&action=edit&name="+HTMLUtil.encode(names[j][0]);
               }

               dict.put("banner.list", names);
               dict.put("banner.list.url", links);
            }

            // The target names the frame or window that the edit links open in.
            dict.put("banner.list.target", "upload_banner");
         }

         showPage("/fendato/sree/adm/markup/portal_icons.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Add or edit toolbar.
    */
   private void addEditToolbar() {
      try {
         // Builds the comma-joined toolbar name list the same way addEditIcon does, trimming the
         // last comma only when the list is not empty.
         String[] toolbarNames = manager.getPortalToolbarNames();
         StringBuffer toolbarNameList = new StringBuffer();

         for(int i = 0; i < toolbarNames.length; i++) {
            toolbarNameList.append(toolbarNames[i])
                           .append(",");
         }

         if(toolbarNameList.length() > 0) {
            toolbarNameList.deleteCharAt(toolbarNameList.length() - 1);
         }

         dict.put("name.list", toolbarNameList);
         PortalToolbar toolbar = null;

         // edit
         String name = ((ServletRequest)req).getParameter("name");
         // A null name after conversion means add; otherwise the stored toolbar is loaded for
         // editing.
         name = Tool.getEncodeString(name, getCharacterEncode());

         if(name != null) {
            dict.put("name", name);
            dict.put("old.name", name);
            toolbar = manager.getPortalToolbar(name);
         }
         // add
         else {
            // A new PortalToolbar provides the default image paths for the four previews.
            toolbar = new PortalToolbar();
         }

         // Four preview URLs, one per toolbar part, each served through the Resource op with the
         // image path encoded.
         dict.put("start.image", uri+"?op=Resource&name="+
                  HTMLUtil.encode(toolbar.getStartImage()));
         dict.put("middle.image", uri+"?op=Resource&name="+
                  HTMLUtil.encode(toolbar.getMiddleImage()));
         dict.put("end.image", uri+"?op=Resource&name="+
                  HTMLUtil.encode(toolbar.getEndImage()));
         dict.put("background.image", uri+"?op=Resource&name="+
                  HTMLUtil.encode(toolbar.getBackgroundImage()));
         showPage("/fendato/sree/adm/markup/portal_toolbar_upload.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Process upload logic for toolbar.
    */
   private void uploadToolbar() {
      try {
         // Text fields and the four optional files all come from the one multipart parse.
         FileUpload fileUpload = new FileUpload(req);
         String name = fileUpload.getParameter("name");
         String oldName = fileUpload.getParameter("old_name");

         name = Tool.getEncodeString(name, getCharacterEncode());
         oldName = Tool.getEncodeString(oldName, getCharacterEncode());

         if(name != null) {
            // The rename runs before the existence check so the entry is found under its new name;
            // for example, old "t1" renamed to "t2" is then looked up as "t2" and not re-added.
            if((oldName != null) && !oldName.equals("") && !oldName.equals(name)) {
               manager.changePortalToolbar(oldName, name);
            }

            if(manager.getPortalToolbar(name) == null) {
               manager.addPortalToolbar(name);
            }

            // Each part is saved only if its file was sent. The form field ("start_file") and the
            // part key ("start") must stay paired, and the same holds for middle, end and
            // background.
            byte[] startDatas = fileUpload.getFileData("start_file");

            if(startDatas != null) {
               manager.savePortalToolbarImage(name, "start",
                                        new ByteArrayInputStream(startDatas));
            }

            byte[] middleDatas = fileUpload.getFileData("middle_file");

            if(middleDatas != null) {
               manager.savePortalToolbarImage(name, "middle",
                                        new ByteArrayInputStream(middleDatas));
            }

            byte[] endDatas = fileUpload.getFileData("end_file");

            if(endDatas != null) {
               manager.savePortalToolbarImage(name, "end",
                                        new ByteArrayInputStream(endDatas));
            }

            byte[] backgroundDatas = fileUpload.getFileData("background_file");

            if(backgroundDatas != null) {
               manager.savePortalToolbarImage(name, "background",
                                        new ByteArrayInputStream(backgroundDatas));
            }

            // Saved once after all parts, so a failure on an earlier part skips this save and the
            // catch shows the error.
            manager.save();
         }
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Show toolbar selection page.
    */
   private void showToolbarSelection() {
      try {
         // type preselects a toolbar on the selection page.
         String type = ((ServletRequest)req).getParameter("type");
         StringBuffer toolbarImages = new StringBuffer();
         String[] toolbarNames = manager.getPortalToolbarNames();

         // Writes four JavaScript variables per toolbar, suffixed _img_start, _img_middle,
         // _img_end and _img_background. For a toolbar "dark" the first is var
         // dark_img_start="<uri>?op=Resource&name=<encoded path>".
         for(int i = 0; i < toolbarNames.length; i++) {
            PortalToolbar toolbar = manager.getPortalToolbar(toolbarNames[i]);
            toolbarImages.append("var ")
               .append(toolbarNames[i])
               .append("_img_start=\"")
               .append(uri)
               .append("?op=Resource&name=")
               .append(HTMLUtil.encode(toolbar.getStartImage()))
               .append("\";");
            toolbarImages.append("var ")
               .append(toolbarNames[i])
               .append("_img_middle=\"")
               .append(uri)
               .append("?op=Resource&name=")
               .append(HTMLUtil.encode(toolbar.getMiddleImage()))
               .append("\";");
            toolbarImages.append("var ")
               .append(toolbarNames[i])
               .append("_img_end=\"")
               .append(uri)
               .append("?op=Resource&name=")
               .append(HTMLUtil.encode(toolbar.getEndImage()))
               .append("\";");
            toolbarImages.append("var ")
               .append(toolbarNames[i])
               .append("_img_background=\"")
               .append(uri)
               .append("?op=Resource&name=")
               .append(HTMLUtil.encode(toolbar.getBackgroundImage()))
               .append("\";");
         }

         dict.put("toolbar.images", toolbarImages);
         dict.put("toolbar.type", toolbarNames);
         dict.put("toolbar.type.def", type);
         showPage("/fendato/sree/adm/markup/portal_toolbar_selection.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Delete a toolbar.
    */
   private void deleteToolbar() {
      // Works as deleteIcon does: checkbox indices run from 0 to the current toolbar count minus
      // one, and each checked value is removed by name.
      String[] toolbarNames = manager.getPortalToolbarNames();
      String toolbarName;

      for(int i = 0; i < toolbarNames.length; i++) {
         toolbarName = ((ServletRequest)req).getParameter("checkbox" + i);
         toolbarName =  Tool.getEncodeString(toolbarName, getCharacterEncode());

         if(toolbarName != null) {
            manager.removePortalToolbar(toolbarName);
         }
      }

      // A save failure is shown through dict on the toolbar table page that process renders next,
      // and errorMsg is then cleared.
      try {
         manager.save();
      }
      catch(Exception e) {
         SreeLog.print(e);
         errorMsg = errorMsg + " " + e.toString();
         showErrorMsg(dict, errorMsg);
         errorMsg = "";
      }
   }

   /**
    * Create toolbar maintainance table.
    */
   private void createToolbarTable() {
      try {
         // Without toolbars the list keys stay unset and the template shows no rows.
         String[] toolbarNames = manager.getPortalToolbarNames();

         if(toolbarNames.length > 0) {
            for(int i = 0; i < toolbarNames.length; i++) {
               String[][] names = new String[toolbarNames.length][1];
               String[] links = new String[toolbarNames.length];

               for(int j = 0; j < names.length; j++) {
                  names[j][0] = toolbarNames[j];
                  // Each edit link puts the name into the query string as it stands, with
                  // action=edit so process routes back to addEditToolbar.
                  links[j] = uri+"?op=portal_toolbar"+"&action=edit&name="+names[j][0];
               }

               dict.put("toolbar.list", names);
               dict.put("toolbar.list.url", links);
            }

            // Edit links open in the frame named upload_toolbar.
            dict.put("toolbar.list.target", "upload_toolbar");
         }

         showPage("/fendato/sree/adm/markup/portal_toolbars.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Add or edit tree.
    */
   private void addEditTree() {
      try {
         // Joins tree names with commas for the form, trimming only a non-empty buffer.
         String[] treeNames = manager.getPortalTreeNames();
         StringBuffer treeNameList = new StringBuffer();

         for(int i = 0; i < treeNames.length; i++) {
            treeNameList.append(treeNames[i])
                        .append(",");
         }

         if(treeNameList.length() > 0) {
            treeNameList.deleteCharAt(treeNameList.length() - 1);
         }

         dict.put("name.list", treeNameList);
         PortalTree tree = null;

         // edit
         String name = ((ServletRequest)req).getParameter("name");
         // A name present means edit, and the stored tree is loaded; absent means add, with
         // defaults from a new PortalTree.
         name = Tool.getEncodeString(name, getCharacterEncode());

         if(name != null) {
            dict.put("name", name);
            dict.put("old.name", name);
            tree = manager.getPortalTree(name);
         }
         // add
         else {
            tree = new PortalTree();
         }

         // Four previews for the root, leaf, open-folder and closed-folder images, each as a
         // Resource URL.
         dict.put("root.image", uri+"?op=Resource&name="+
                  HTMLUtil.encode(tree.getRootNodeImage()));
         dict.put("leaf.image", uri+"?op=Resource&name="+
                  HTMLUtil.encode(tree.getLeafNodeImage()));
         dict.put("folderOpen.image", uri+"?op=Resource&name="+
                  HTMLUtil.encode(tree.getFolderOpenImage()));
         dict.put("folderClose.image", uri+"?op=Resource&name="+
                  HTMLUtil.encode(tree.getFolderCloseImage()));
         showPage("/fendato/sree/adm/markup/portal_tree_upload.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Process upload logic for tree.
    */
   private void uploadTree() {
      try {
         // Reads name, old_name and up to four image files from one multipart parse.
         FileUpload fileUpload = new FileUpload(req);
         String name = fileUpload.getParameter("name");
         String oldName = fileUpload.getParameter("old_name");

         name = Tool.getEncodeString(name, getCharacterEncode());
         oldName = Tool.getEncodeString(oldName, getCharacterEncode());

         if(name != null) {
            // The rename comes before the lookup so the following existence check sees the new
            // name and does not create a duplicate.
            if((oldName != null) && !oldName.equals("") && !oldName.equals(name)) {
               manager.changePortalTree(oldName, name);
            }

            if(manager.getPortalTree(name) == null) {
               manager.addPortalTree(name);
            }

            // Each optional file is saved under its part key: root, leaf, folderOpen, folderClose.
            // These keys must match the "_file" field names the upload form posts.
            byte[] rootDatas = fileUpload.getFileData("root_file");

            if(rootDatas != null) {
               manager.savePortalTreeImage(name, "root",
                                        new ByteArrayInputStream(rootDatas));
            }

            byte[] leafDatas = fileUpload.getFileData("leaf_file");

            if(leafDatas != null) {
               manager.savePortalTreeImage(name, "leaf",
                                        new ByteArrayInputStream(leafDatas));
            }

            byte[] folderOpenDatas = fileUpload.getFileData("folderOpen_file");

            if(folderOpenDatas != null) {
               manager.savePortalTreeImage(name, "folderOpen",
                                        new ByteArrayInputStream(folderOpenDatas));
            }

            byte[] folderCloseDatas = fileUpload.getFileData("folderClose_file");

            if(folderCloseDatas != null) {
               manager.savePortalTreeImage(name, "folderClose",
                                        new ByteArrayInputStream(folderCloseDatas));
            }

            // One save persists all of the tree's changes; if no name was posted, nothing is
            // saved.
            manager.save();
         }
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Show tree selection page.
    */
   private void showTreeSelection() {
      try {
         String type = ((ServletRequest)req).getParameter("type");
         StringBuffer treeImages = new StringBuffer();
         String[] treeNames = manager.getPortalTreeNames();

         // Emits four variables per tree, suffixed _img_root, _img_leaf, _img_folderOpen and
         // _img_folderClose, each holding a Resource URL.
         for(int i = 0; i < treeNames.length; i++) {
            PortalTree tree = manager.getPortalTree(treeNames[i]);
            treeImages.append("var ")
               .append(treeNames[i])
               .append("_img_root=\"")
               .append(uri)
               .append("?op=Resource&name=")
               .append(HTMLUtil.encode(tree.getRootNodeImage()))
               .append("\";");
            treeImages.append("var ")
               .append(treeNames[i])
               .append("_img_leaf=\"")
               .append(uri)
               .append("?op=Resource&name=")
               .append(HTMLUtil.encode(tree.getLeafNodeImage()))
               .append("\";");
            treeImages.append("var ")
               .append(treeNames[i])
               .append("_img_folderOpen=\"")
               .append(uri)
               .append("?op=Resource&name=")
               .append(HTMLUtil.encode(tree.getFolderOpenImage()))
               .append("\";");
            treeImages.append("var ")
               .append(treeNames[i])
               .append("_img_folderClose=\"")
               .append(uri)
               .append("?op=Resource&name=")
               .append(HTMLUtil.encode(tree.getFolderCloseImage()))
               .append("\";");
         }

         dict.put("tree.images", treeImages);
         dict.put("tree.type", treeNames);
         dict.put("tree.type.def", type);
         showPage("/fendato/sree/adm/markup/portal_tree_selection.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Delete a tree.
    */
   private void deleteTree() {
      // Checkbox indices are bounded by the current tree count; each checked value is removed by
      // name.
      String[] treeNames = manager.getPortalTreeNames();
      String treeName;

      for(int i = 0; i < treeNames.length; i++) {
            treeName = ((ServletRequest)req).getParameter("checkbox" + i);
            treeName =  Tool.getEncodeString(treeName, getCharacterEncode());

         if(treeName != null) {
            manager.removePortalTree(treeName);
         }
      }

      // Removals stay in effect even if the save fails; the failure text reaches the tree table
      // page through dict.
      try {
         manager.save();
      }
      catch(Exception e) {
         SreeLog.print(e);
         errorMsg = errorMsg + " " + e.toString();
         showErrorMsg(dict, errorMsg);
         errorMsg = "";
      }
   }

   /**
    * Create tree maintainance table.
    */
   private void createTreeTable() {
      try {
         // When trees exist, the template gets a one-column name table, parallel edit links and
         // the upload_tree target.
         String[] treeNames = manager.getPortalTreeNames();

         if(treeNames.length > 0) {
            for(int i = 0; i < treeNames.length; i++) {
               String[][] names = new String[treeNames.length][1];
               String[] links = new String[treeNames.length];

               for(int j = 0; j < names.length; j++) {
                  names[j][0] = treeNames[j];
                  links[j] = uri+"?op=portal_tree"+"&action=edit&name="+names[j][0];
               }

               dict.put("tree.list", names);
               dict.put("tree.list.url", links);
            }

            dict.put("tree.list.target", "upload_tree");
         }

         showPage("/fendato/sree/adm/markup/portal_trees.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Add or edit list.
    */
   private void addEditList() {
      try {
         // Comma-joined list names for the form, built the same way as for the other kinds.
         String[] listNames = manager.getPortalListNames();
         StringBuffer listNameList = new StringBuffer();

         for(int i = 0; i < listNames.length; i++) {
            listNameList.append(listNames[i])
                        .append(",");
         }

         if(listNameList.length() > 0) {
            listNameList.deleteCharAt(listNameList.length() - 1);
         }

         dict.put("name.list", listNameList);
         PortalList list = null;

         // edit
         String name = ((ServletRequest)req).getParameter("name");
         // Edit loads the named PortalList, and add uses a new one; either way its three image
         // paths become previews.
         name = Tool.getEncodeString(name, getCharacterEncode());

         if(name != null) {
            dict.put("name", name);
            dict.put("old.name", name);
            list = manager.getPortalList(name);
         }
         // add
         else {
            list = new PortalList();
         }

         // Lists have three image parts: up, folder and report.
         dict.put("up.image", uri+"?op=Resource&name="+
                  HTMLUtil.encode(list.getUpImage()));
         dict.put("folder.image", uri+"?op=Resource&name="+
                  HTMLUtil.encode(list.getFolderImage()));
         dict.put("report.image", uri+"?op=Resource&name="+
                  HTMLUtil.encode(list.getReportImage()));
         showPage("/fendato/sree/adm/markup/portal_list_upload.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Process upload logic for list.
    */
   private void uploadList() {
      try {
         // Multipart parse gives name, old_name and up to three files.
         FileUpload fileUpload = new FileUpload(req);
         String name = fileUpload.getParameter("name");
         String oldName = fileUpload.getParameter("old_name");

         name = Tool.getEncodeString(name, getCharacterEncode());
         oldName = Tool.getEncodeString(oldName, getCharacterEncode());

         if(name != null) {
            // Rename before the existence check, as in the other upload handlers, so an entry
            // renamed from "l1" to "l2" is not added again as "l2".
            if((oldName != null) && !oldName.equals("") && !oldName.equals(name)) {
               manager.changePortalList(oldName, name);
            }

            if(manager.getPortalList(name) == null) {
               manager.addPortalList(name);
            }

            // Each file is optional and saved under its part key (up, folder, report), paired with
            // the form fields up_file, folder_file and report_file.
            byte[] upDatas = fileUpload.getFileData("up_file");

            if(upDatas != null) {
               manager.savePortalListImage(name, "up",
                                        new ByteArrayInputStream(upDatas));
            }

            byte[] folderDatas = fileUpload.getFileData("folder_file");

            if(folderDatas != null) {
               manager.savePortalListImage(name, "folder",
                                        new ByteArrayInputStream(folderDatas));
            }

            byte[] reportDatas = fileUpload.getFileData("report_file");

            if(reportDatas != null) {
               manager.savePortalListImage(name, "report",
                                        new ByteArrayInputStream(reportDatas));
            }

            // A single save after all parts; an exception from any earlier step skips it.
            manager.save();
         }
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Show list selection page.
    */
   private void showListSelection() {
      try {
         String type = ((ServletRequest)req).getParameter("type");
         StringBuffer listImages = new StringBuffer();
         String[] listNames = manager.getPortalListNames();

         // Three JavaScript variables per list, suffixed _img_up, _img_folder and _img_report.
         for(int i = 0; i < listNames.length; i++) {
            PortalList list = manager.getPortalList(listNames[i]);
            listImages.append("var ")
               .append(listNames[i])
               .append("_img_up=\"")
               .append(uri)
               .append("?op=Resource&name=")
               .append(HTMLUtil.encode(list.getUpImage()))
               .append("\";");
            listImages.append("var ")
               .append(listNames[i])
               .append("_img_folder=\"")
               .append(uri)
               .append("?op=Resource&name=")
               .append(HTMLUtil.encode(list.getFolderImage()))
               .append("\";");
            listImages.append("var ")
               .append(listNames[i])
               .append("_img_report=\"")
               .append(uri)
               .append("?op=Resource&name=")
               .append(HTMLUtil.encode(list.getReportImage()))
               .append("\";");
         }

         dict.put("list.images", listImages);
         dict.put("list.type", listNames);
         dict.put("list.type.def", type);
         showPage("/fendato/sree/adm/markup/portal_list_selection.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Delete a list.
    */
   private void deleteList() {
      // Reads checkbox0 up to the current list count minus one and removes each checked name.
      String[] listNames = manager.getPortalListNames();

      for(int i = 0; i < listNames.length; i++) {
         String name = ((ServletRequest)req).getParameter("checkbox" + i);
         name = Tool.getEncodeString(name, getCharacterEncode());

         if(name != null) {
            manager.removePortalList(name);
         }
      }

      // A save error is passed into dict for the list table rendered next, then errorMsg is
      // cleared.
      try {
         manager.save();
      }
      catch(Exception e) {
         SreeLog.print(e);
         errorMsg = errorMsg + " " + e.toString();
         showErrorMsg(dict, errorMsg);
         errorMsg = "";
      }
   }

   /**
    * Create list maintainance table.
    */
   private void createListTable() {
      try {
         // Without lists no list.list keys are set; otherwise names, edit links and the
         // upload_list target are supplied.
         String[] listNames = manager.getPortalListNames();

         if(listNames.length > 0) {
            for(int i = 0; i < listNames.length; i++) {
               String[][] names = new String[listNames.length][1];
               String[] links = new String[listNames.length];

               for(int j = 0; j < names.length; j++) {
                  names[j][0] = listNames[j];
                  links[j] = uri+"?op=portal_list"+"&action=edit&name="+names[j][0];
               }

               dict.put("list.list", names);
               dict.put("list.list.url", links);
            }

            dict.put("list.list.target", "upload_list");
         }

         showPage("/fendato/sree/adm/markup/portal_lists.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Add or edit skin.
    */
   private void addEditSkin() {
      try {
         // Comma-joined skin names for the form, trimmed of the final comma only when not empty.
         String[] skinNames = manager.getPortalSkinNames();
         StringBuffer skinNameList = new StringBuffer();

         for(int i = 0; i < skinNames.length; i++) {
            skinNameList.append(skinNames[i])
                        .append(",");
         }

         if(skinNameList.length() > 0) {
            skinNameList.deleteCharAt(skinNameList.length() - 1);
         }

         dict.put("name.list", skinNameList);
         PortalSkin skin = null;

         // edit
         String skinName = ((ServletRequest)req).getParameter("name");
         skinName = Tool.getEncodeString(skinName, getCharacterEncode());

         // With a name the stored skin is edited, and old.name lets finishSkin detect a rename.
         if(skinName != null) {
            dict.put("name", skinName);
            dict.put("old.name", skinName);
            skin = manager.getPortalSkin(skinName);
         }
         // add
         else {
            // A new PortalSkin built with the handler's key supplies the defaults shown on the add
            // form.
            skin = new PortalSkin(key);
         }

         // banner setting
         PortalIcon icon = skin.getPortalIcon();
         // Unlike the upload pages, image paths here are only encoded and are not wrapped in a
         // Resource URL.
         dict.put("icon.image", HTMLUtil.encode(icon.getIconImage()));
         // The width is sent as text, with the unit separate; finishSkin reads icon_width back as
         // a decimal integer.
         dict.put("icon.width", skin.getIconWidth()+"");
         dict.put("icon.unit", skin.getIconWidthUnit());
         dict.put("icon.type", icon.getName());
         // title setting
         dict.put("title.foreground", HTMLUtil.colorToHTMLString(skin.getTitleForeground()));
         dict.put("title.background", HTMLUtil.colorToHTMLString(skin.getTitleBackground()));
         // Fonts are written with StyleFont.toString, and finishSkin rebuilds them with
         // StyleFont.decode, so the two formats must match.
         dict.put("title.font", StyleFont.toString(skin.getTitleFont()));
         // inner menu setting
         dict.put("menu.foreground", HTMLUtil.colorToHTMLString(skin.getMenuForeground()));
         dict.put("menu.background", HTMLUtil.colorToHTMLString(skin.getMenuBackground()));
         // toolbar setting
         PortalToolbar toolbar = skin.getPortalToolbar();
         dict.put("toolbar.start.image", HTMLUtil.encode(toolbar.getStartImage()));
         dict.put("toolbar.middle.image", HTMLUtil.encode(toolbar.getMiddleImage()));
         dict.put("toolbar.end.image", HTMLUtil.encode(toolbar.getEndImage()));
         dict.put("toolbar.background.image", HTMLUtil.encode(toolbar.getBackgroundImage()));
         dict.put("toolbar.foreground", HTMLUtil.colorToHTMLString(skin.getToolbarForeground()));
         dict.put("toolbar.selectedForeground", HTMLUtil.colorToHTMLString(skin.getToolbarSelectedForeground()));
         // The toolbar type is the name of the toolbar the skin uses; finishSkin passes the posted
         // toolbar_type straight to setPortalToolbar.
         dict.put("toolbar.type", toolbar.getName());
         // tree setting
         PortalTree tree = skin.getPortalTree();
         dict.put("tree.root.image", HTMLUtil.encode(tree.getRootNodeImage()));
         dict.put("tree.leaf.image", HTMLUtil.encode(tree.getLeafNodeImage()));
         dict.put("tree.folderOpen.image", HTMLUtil.encode(tree.getFolderOpenImage()));
         dict.put("tree.folderClose.image", HTMLUtil.encode(tree.getFolderCloseImage()));
         dict.put("tree.foreground", HTMLUtil.colorToHTMLString(skin.getTreeForeground()));
         dict.put("tree.background", HTMLUtil.colorToHTMLString(skin.getTreeBackground()));
         // The tree's name is sent as tree.type and comes back as tree_type.
         dict.put("tree.type", tree.getName());
         // welcome setting
         dict.put("welcome.background", HTMLUtil.colorToHTMLString(skin.getWelcomeBackground()));
         // list setting
         PortalList list = skin.getPortalList();
         dict.put("list.up.image", HTMLUtil.encode(list.getUpImage()));
         dict.put("list.folder.image", HTMLUtil.encode(list.getFolderImage()));
         dict.put("list.report.image", HTMLUtil.encode(list.getReportImage()));
         dict.put("list.foreground", HTMLUtil.colorToHTMLString(skin.getListForeground()));
         dict.put("list.background", HTMLUtil.colorToHTMLString(skin.getListBackground()));
         // The list's name is sent as list.type and comes back as list_type.
         dict.put("list.type", list.getName());
         // footer setting
         dict.put("footer.foreground", HTMLUtil.colorToHTMLString(skin.getFooterForeground()));
         dict.put("footer.background", HTMLUtil.colorToHTMLString(skin.getFooterBackground()));
         dict.put("footer.font", StyleFont.toString(skin.getFooterFont()));
         // All these keys feed portal_skin_setting.html; the ns4 variant below uses selection
         // lists instead of image previews.
         showPage("/fendato/sree/adm/markup/portal_skin_setting.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

  /**
    * Add or edit skin under netscape 4.
    */
   private void addEditSkinNS4() {
      try {
         // Same name list and add/edit choice as addEditSkin, for the form sent to the older
         // browsers picked out in process.
         String[] skinNames = manager.getPortalSkinNames();
         StringBuffer skinNameList = new StringBuffer();

         for(int i = 0; i < skinNames.length; i++) {
            skinNameList.append(skinNames[i])
                        .append(",");
         }

         if(skinNameList.length() > 0) {
            skinNameList.deleteCharAt(skinNameList.length() - 1);
         }

         dict.put("name.list", skinNameList);
         PortalSkin skin = null;

         // edit
         String skinName = ((ServletRequest)req).getParameter("name");
         skinName = Tool.getEncodeString(skinName, getCharacterEncode());

         if(skinName != null) {
            dict.put("name", skinName);
            dict.put("old.name", skinName);
            skin = manager.getPortalSkin(skinName);
         }
         // add
         else {
            skin = new PortalSkin(key);
         }

         // banner setting
         skin.getPortalIcon();
         // The unit is offered as a choice list of percent and pixels, with the skin's current
         // unit preselected.
         dict.put("icon.width", skin.getIconWidth()+"");
         dict.put("icon.unit", new String[] {"%", "px"});
         dict.put("icon.unit.def", skin.getIconWidthUnit());
         // Prepends "default" to the icon choices. For example, icons ["a","b"] become
         // ["default","a","b"], and the array is one longer than the manager's list.
         String[] iconImages = manager.getPortalIconNames();
         String[] newIconImages = new String[iconImages.length + 1];
         newIconImages[0] = "default";

         for(int i = 0; i < iconImages.length; i++) {
            newIconImages[i + 1] = iconImages[i];
         }

         dict.put("icon.type", newIconImages);
         dict.put("icon.type.def", skin.getPortalIcon().getName());
         // title setting
         dict.put("title.foreground", HTMLUtil.colorToHTMLString(skin.getTitleForeground()));
         dict.put("title.background", HTMLUtil.colorToHTMLString(skin.getTitleBackground()));
         dict.put("title.font", StyleFont.toString(skin.getTitleFont()));
         // inner menu setting
         dict.put("menu.foreground", HTMLUtil.colorToHTMLString(skin.getMenuForeground()));
         dict.put("menu.background", HTMLUtil.colorToHTMLString(skin.getMenuBackground()));
         // toolbar setting
         dict.put("toolbar.foreground", HTMLUtil.colorToHTMLString(skin.getToolbarForeground()));
         dict.put("toolbar.selectedForeground", HTMLUtil.colorToHTMLString(skin.getToolbarSelectedForeground()));
         // Toolbars, trees and lists are offered as full name arrays, each with the skin's current
         // choice as the ".def" entry.
         dict.put("toolbar.type", manager.getPortalToolbarNames());
         dict.put("toolbar.type.def", skin.getPortalToolbar().getName());
         // tree setting
         skin.getPortalTree();
         dict.put("tree.foreground", HTMLUtil.colorToHTMLString(skin.getTreeForeground()));
         dict.put("tree.background", HTMLUtil.colorToHTMLString(skin.getTreeBackground()));
         dict.put("tree.type", manager.getPortalTreeNames());
         dict.put("tree.type.def", skin.getPortalTree().getName());
         // welcome setting
         dict.put("welcome.background", HTMLUtil.colorToHTMLString(skin.getWelcomeBackground()));
         // list setting
         dict.put("list.foreground", HTMLUtil.colorToHTMLString(skin.getListForeground()));
         dict.put("list.background", HTMLUtil.colorToHTMLString(skin.getListBackground()));
         dict.put("list.type", manager.getPortalListNames());
         dict.put("list.type.def", skin.getPortalList().getName());
         // footer setting
         dict.put("footer.foreground", HTMLUtil.colorToHTMLString(skin.getFooterForeground()));
         dict.put("footer.background", HTMLUtil.colorToHTMLString(skin.getFooterBackground()));
         dict.put("footer.font", StyleFont.toString(skin.getFooterFont()));
         // Renders the NS4-specific template with the same color and font keys as the standard
         // form.
         showPage("/fendato/sree/adm/markup/portal_skin_setting_ns4.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Apply skin.
    */
   private void finishSkin() {
      try {
         // Unlike the upload handlers, parameters here come from the plain request, since the skin
         // form has no files.
         String name = ((ServletRequest)req).getParameter("name");
         name = Tool.getEncodeString(name, getCharacterEncode());

         String oldName = ((ServletRequest)req).getParameter("old_name");
         oldName = Tool.getEncodeString(oldName, getCharacterEncode());

         if(name != null) {
            // The rename happens first so the lookup below finds the skin under its new name.
            if((oldName != null) && !oldName.equals("") && !oldName.equals(name)) {
               manager.changePortalSkin(oldName, name);
            }

            // The skin is looked up, given its name and registered with the manager before its
            // fields are set; the setters below change that same object, and the save at the end
            // persists it.
            PortalSkin skin = manager.getPortalSkin(name);
            skin.setName(name);
            manager.addPortalSkin(skin);
            // Each color field is parsed as base 16. A missing or non-hex value throws before
            // manager.save(), so this call's save is skipped and the catch shows the error.
            skin.setTitleForeground(
               new Color(Integer.parseInt(((ServletRequest)req).getParameter("title_foreground"), 16)));
            skin.setTitleBackground(
               new Color(Integer.parseInt(((ServletRequest)req).getParameter("title_background"), 16)));
            // Fonts are decoded from the string form written by StyleFont.toString on the setting
            // page.
            skin.setTitleFont(new StyleFont(StyleFont.decode(((ServletRequest)req).getParameter("title_font"))));
            // The icon width is parsed in decimal and stored together with its unit string, such
            // as "%" or "px".
            skin.setIconWidth(Integer.parseInt(((ServletRequest)req).getParameter("icon_width")),
                              ((ServletRequest)req).getParameter("icon_unit"));
            // The icon, toolbar, tree and list are set by the names posted from the form's type
            // fields.
            skin.setPortalIcon(((ServletRequest)req).getParameter("icon_type"));
            skin.setMenuForeground(
               new Color(Integer.parseInt(((ServletRequest)req).getParameter("menu_foreground"), 16)));
            skin.setMenuBackground(
               new Color(Integer.parseInt(((ServletRequest)req).getParameter("menu_background"), 16)));
            skin.setToolbarForeground(
               new Color(Integer.parseInt(((ServletRequest)req).getParameter("toolbar_foreground"), 16)));
            skin.setToolbarSelectedForeground(
               new Color(Integer.parseInt(((ServletRequest)req).getParameter("toolbar_selectedForeground"), 16)));
            skin.setPortalToolbar(((ServletRequest)req).getParameter("toolbar_type"));
            skin.setWelcomeBackground(
               new Color(Integer.parseInt(((ServletRequest)req).getParameter("welcome_background"), 16)));
            skin.setTreeForeground(
               new Color(Integer.parseInt(((ServletRequest)req).getParameter("tree_foreground"), 16)));
            skin.setTreeBackground(
               new Color(Integer.parseInt(((ServletRequest)req).getParameter("tree_background"), 16)));
            skin.setPortalTree(((ServletRequest)req).getParameter("tree_type"));
            skin.setListForeground(
               new Color(Integer.parseInt(((ServletRequest)req).getParameter("list_foreground"), 16)));
            skin.setListBackground(
               new Color(Integer.parseInt(((ServletRequest)req).getParameter("list_background"), 16)));
            skin.setPortalList(((ServletRequest)req).getParameter("list_type"));
            skin.setFooterForeground(
               new Color(Integer.parseInt(((ServletRequest)req).getParameter("footer_foreground"), 16)));
            skin.setFooterBackground(
               new Color(Integer.parseInt(((ServletRequest)req).getParameter("footer_background"), 16)));
            skin.setFooterFont(new StyleFont(StyleFont.decode(((ServletRequest)req).getParameter("footer_font"))));
            // Persists the renamed or updated skin after every field has been applied.
            manager.save();
         }
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Delete a skin.
    */
   private void deleteSkin() {
      // Checkbox indices run up to the current skin count; each checked value is removed by name.
      String[] skinNames = manager.getPortalSkinNames();

      for(int i = 0; i < skinNames.length; i++) {
         String name = ((ServletRequest)req).getParameter("checkbox" + i);
         name =  Tool.getEncodeString(name, getCharacterEncode());

         if(name != null) {
            manager.removePortalSkin(name);
         }
      }

      // A save failure appears on the skin table page through dict, and errorMsg is then reset.
      try {
         manager.save();
      }
      catch(Exception e) {
         SreeLog.print(e);
         errorMsg = errorMsg + " " + e.toString();
         showErrorMsg(dict, errorMsg);
         errorMsg = "";
      }
   }

   /**
    * Create skin maintainance table.
    */
   private void createSkinTable() {
      try {
         // When skins exist, the template receives names, edit links with action=edit and the
         // upload_skin target; otherwise only the empty page is shown.
         String[] skinNames = manager.getPortalSkinNames();

         if(skinNames.length > 0) {
            for(int i = 0; i < skinNames.length; i++) {
               String[][] names = new String[skinNames.length][1];
               String[] links = new String[skinNames.length];

               for(int j = 0; j < names.length; j++) {
                  names[j][0] = skinNames[j];
                  links[j] = uri+"?op=portal_skin"+"&action=edit&name="+names[j][0];
               }

               dict.put("skin.list", names);
               dict.put("skin.list.url", links);
            }

            dict.put("skin.list.target", "upload_skin");
         }

         showPage("/fendato/sree/adm/markup/portal_skins.html", res, dict);
      }
      catch(Exception e) {
         SreeLog.print(e);
         showError(e.toString(), res);
      }
   }

   /**
    * Carries error text into a page; the delete handlers fill and clear it, and process shows and
    * clears any value that is left over.
    */
   String errorMsg = ""; // error message
   /**
    * Request URI, set at the start of each process call and used as the base of every link and
    * Resource URL.
    */
   private String uri = ""; // uri name of this servlet
   /**
    * Template values for the current page, replaced by a new table on each process call and filled
    * by whichever handler runs.
    */
   Hashtable dict = null;

   /**
    * Current request and response, set by process; every handler reads from req and writes its
    * page to res.
    */
   HttpServletRequest req;
   HttpServletResponse res;

   /**
    * Source and store of all portal resources, looked up once in the constructor; it stays null if
    * that lookup failed.
    */
   PortalSkinManager manager = null;
}
