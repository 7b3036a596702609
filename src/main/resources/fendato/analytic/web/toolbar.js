// The ad hoc toolbar of a report page (PageGenerator, mode 1): it stands in
// place of the default toolbar, and its buttons delete the selected element,
// open the ad hoc editors, save the report and go back to the default
// toolbar. A report id (id) comes byte encoded, uri is the servlet.

function concatOp(uri) {
   return uri + (uri.indexOf("?") >= 0 ? "&" : "?");
}

// a span of the page by id, null if the page has none
function toolbarSpan(name) {
   return document.getElementById ? document.getElementById(name) : null;
}

function showSpan(name, show) {
   var span = toolbarSpan(name);

   if(span != null) {
      span.style.display = show ? "" : "none";
   }
}

// show the ad hoc toolbar (top and bottom) in place of the default one
function showAnalyticToolbar() {
   showSpan("defaultToolbarSpan", false);
   showSpan("defaultToolbarSpan_b", false);
   showSpan("analyticToolbarSpan", true);
   showSpan("analyticToolbarSpan_b", true);
}

// show the report in ad hoc mode (adhoc true) or with its default toolbar
function setmode(adhoc, id, pn, frame, uri) {
   var url = concatOp(uri) + "op=Refresh&ID=" + id + "&pn=" + pn + "&mode=" +
      (adhoc ? "1&adhoc=true" : "0");
   var win = frame != null && frame != "" && window.frames[frame] ? window.frames[frame] : window;
   win.location = url;
}

// delete an element of the report (its encoded id), as the server's change op
// does, and show the report again
function removeElement(elemId, id) {
   if(elemId == null || elemId == "") {
      alert(typeof(delWarning) != "undefined" ? delWarning : "Select an element first.");
      return;
   }

   changeElement("delete", elemId, id, 0);
}

// an edit of the report's elements (delete, moveup, movedown, add, insert),
// the element by its encoded id, the type of an added element
function changeElement(action, elemId, id, type) {
   location = concatOp(servlet) + "op=change&ID=" + id + "&elementID=" + elemId +
      "&action=" + action + "&elementType=" + type;
}

// open an ad hoc editor (the movie named by the action) on the report and one
// of its elements, in a window of its own
function openAdhocWindowInFrame(action, elemName, elemType, id, uri, scheme, font) {
   window.open(concatOp(uri) + "op=flashMovie&name=" +
      encodeURIComponent("/fendato/analytic/web/flash/" + action + ".swf") +
      "&identifier=" + id + "&elementID=" + encodeURIComponent(elemName) +
      "&elementType=" + encodeURIComponent(elemType) + "&title=" +
      encodeURIComponent(action), "adhocEditor",
      "width=800,height=600,resizable=yes,scrollbars=yes");
}

// edit the layout of a tabular report
function editTabularSheetLayout(uri, id, scheme, font) {
   openAdhocWindowInFrame("editTabularSheetLayout", "", "", id, uri, scheme, font);
}

// save the report in its place in the repository
function save(id, uri) {
   var req = window.XMLHttpRequest ? new XMLHttpRequest() :
      new ActiveXObject("Microsoft.XMLHTTP");
   req.open("POST", concatOp(uri) + "op=saveas&action=directSave", false);
   // the report id comes encoded, as the container's values are
   req.send("<xmlContainer class=\"fendato.sree.internal.XMLContainer\"><pairEntry>" +
      "<key><![CDATA[reportID]]></key><value string=\"true\" class=\"java.lang.String\">" +
      "<![CDATA[" + id + "]]></value></pairEntry></xmlContainer>");
   var error = /<error><!\[CDATA\[([^\]]*)\]\]>/.exec(req.responseText);

   if(error != null) {
      alert(error[1].replace(/~([0-9a-f]{4})/g, function(s, hex) {
         return String.fromCharCode(parseInt(hex, 16));
      }));
   }
}

// save the report under another name, in the save as dialog
function saveas(id, uri, name) {
   window.open(concatOp(uri) + "op=saveas&reportID=" + id, "saveas",
      "width=500,height=400,resizable=yes,scrollbars=yes");
}
