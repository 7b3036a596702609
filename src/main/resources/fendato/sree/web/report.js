// The script of a report page: keeps the report alive on the server while the
// page is open (op=heartbeat; a report with no heartbeat in 3 minutes may be
// cleaned up) and finds elements by name.

var heartbeatTimer = null;

// tell the server the report is still shown, now and every minute
function heartbeat(id) {
   var req = new XMLHttpRequest();
   req.open("GET", servlet + (servlet.indexOf("?") >= 0 ? "&" : "?") +
            "op=heartbeat&ID=" + encodeURIComponent(id), true);
   req.send(null);

   heartbeatTimer = setTimeout(function() {
      heartbeat(id);
   }, 60000);
}

// the plain page has nothing more to set up when loaded
function initReportPage() {
}

function unLoadPage() {
   if(heartbeatTimer != null) {
      clearTimeout(heartbeatTimer);
      heartbeatTimer = null;
   }
}

function elementLocation(doc, name) {
   return doc.getElementById(name);
}
