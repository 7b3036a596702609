// The dialogs of a report page's toolbar: each opens a window with a form
// that posts the report's op (mail, print) to the servlet, or opens the
// export dialog (op=export_template), the print preview (op=previewprint)
// or the table of contents (op=toc) or the save-as dialog (op=saveas);
// closeReplet closes the report. The page
// sets the script variable servlet.

// open a dialog window holding a form that posts fields to the servlet;
// body is the HTML of the visible fields
function toolDialog(name, title, css, op, id, body) {
   var win = window.open("", name, "width=420,height=360,resizable=yes,scrollbars=yes");
   var doc = win.document;
   doc.open();
   doc.write("<html><head><title>" + title + "</title>" +
             (css != null && css != "" ? "<link rel='stylesheet' href='" + css + "'>" : "") +
             "</head><body><form name='dialog' method='post' action='" + servlet + "'>" +
             "<input type='hidden' name='op' value='" + op + "'>" +
             "<input type='hidden' name='ID' value='" + id + "'>" + body +
             "<p><input type='submit' value='OK'> " +
             "<input type='button' value='Cancel' onclick='window.close()'></p>" +
             "</form></body></html>");
   doc.close();
   return win;
}

// the pages to act on: all, the current one, or a range
function pageFields(pn, count) {
   return "<p><input type='radio' name='pages' value='all' checked>All pages<br>" +
      "<input type='radio' name='pages' value='current'>Current page" +
      "<input type='hidden' name='currPage' value='" + pn + "'><br>" +
      "<input type='radio' name='pages' value='select'>Pages " +
      "<input type='text' name='range' size='8'> (of " + count + ")</p>";
}

// the export dialog of the server (op=export_template); pn is 1-based
function exportReport(id, pn, count, css) {
   if(window.name == null || window.name == "") {
      window.name = "report" + new Date().getTime();
   }

   window.open(servlet + (servlet.indexOf("?") >= 0 ? "&" : "?") + "op=export_template&reportID=" +
               encodeURIComponent(id) + "&page=" + pn + "&pageCnt=" + count + "&windowName=" +
               encodeURIComponent(window.name), "exportDialog",
               "width=420,height=320,resizable=yes");
}

function mailTo(id, servletURL, css, from, addresses, to, cc, bcc, subject, msg, zip) {
   servlet = servletURL;
   toolDialog("mailDialog", "Mail", css, "mail", id,
              "<table><tr><td>To</td><td><input type='text' name='email' value='" + to + "'>" +
              (addresses == "" ? "" : " <a href='" + servlet + (servlet.indexOf("?") >= 0 ? "&" : "?") +
               "op=mail_list&name=email&addresses=" + encodeURIComponent(addresses) +
               "' target='addresses'>Addresses</a>") + "</td></tr>" +
              "<tr><td>CC</td><td><input type='text' name='cc' value='" + cc + "'></td></tr>" +
              "<tr><td>BCC</td><td><input type='text' name='bcc' value='" + bcc + "'></td></tr>" +
              "<tr><td>From</td><td><input type='text' name='from' value='" + from + "'></td></tr>" +
              "<tr><td>Subject</td><td><input type='text' name='subject' value='" + subject + "'></td></tr>" +
              "<tr><td>Message</td><td><textarea name='msg'>" + msg + "</textarea></td></tr>" +
              "<tr><td>Format</td><td><select name='format'>" + generateMailMenus() + "</select> " +
              "<input type='checkbox' name='compress'" + (zip ? " checked" : "") + ">Zip</td></tr></table>");
}

function sprint(id, pn, count, printers, css) {
   var opts = "";

   for(var i = 0; i < printers.length; i++) {
      opts += "<option>" + printers[i] + "</option>";
   }

   toolDialog("printDialog", "Print", css, "print", id,
              "<p>Printer <select name='printer'>" + opts + "</select></p>" +
              pageFields(pn, count));
}

// the report as PDF under a bar that prints it (op=previewprint)
function previewprint(id, pn, css) {
   window.open(servlet + (servlet.indexOf("?") >= 0 ? "&" : "?") + "op=previewprint&ID=" +
               encodeURIComponent(id) + "&pn=" + pn, "printPreview",
               "width=700,height=600,resizable=yes");
}

// show the page again at the zoom chosen in the toolbar's combo
function setZoom(servletURL, mode, id, pn, uPageID, comboName) {
   var combo = null;

   for(var i = 0; i < document.forms.length && combo == null; i++) {
      combo = document.forms[i].elements[comboName + "zoomCombo"];
   }

   location.href = servletURL + (servletURL.indexOf("?") >= 0 ? "&" : "?") + "op=Page&ID=" +
      encodeURIComponent(id) + "&pn=" + pn + "&mode=" + mode + uPageID + "&zoom=" +
      combo.options[combo.selectedIndex].value;
}

// close the report: the servlet drops it and shows the close page
// (destroyURL, op=Destroy), which closes a window of its own
function closeReplet(id, servletURL, uPageID, destroyURL) {
   location.href = destroyURL;
}

// the table of contents of the report (op=toc) in a window
function showToc(id, uPageID, mode) {
   window.open(servlet + (servlet.indexOf("?") >= 0 ? "&" : "?") + "op=toc&ID=" +
               encodeURIComponent(id) + "&mode=" + mode + uPageID, "toc",
               "width=300,height=500,resizable=yes,scrollbars=yes");
}

// the save-as dialog of the report (op=saveas): in a folder or the archive
function saveas(id, servletURL, name, uPageID) {
   window.open(servletURL + (servletURL.indexOf("?") >= 0 ? "&" : "?") + "op=saveas&reportID=" +
               encodeURIComponent(id), "saveasDialog", "width=460,height=420,resizable=yes");
}
