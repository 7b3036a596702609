// The commands of a report page's hyperlinks (RepletCommand). Each opens a
// servlet page in the named frame, or in this window when none is named, and
// returns the window it went to. Values come byte-encoded from the page and
// are sent as they are (the servlet decodes them).

// the name/value pairs of new Array(name, value, ...); a value may be an array
function paramString(params) {
   var str = "";

   for(var i = 0; params != null && i + 1 < params.length; i += 2) {
      var vals = params[i + 1] instanceof Array ? params[i + 1] : [params[i + 1]];

      for(var j = 0; j < vals.length; j++) {
         str += "&" + encodeURIComponent(params[i]) + "=" + encodeURIComponent(vals[j]);
      }
   }

   return str;
}

function concat(url) {
   return url.indexOf("?") >= 0 ? "&" : "?";
}

function openURL(url, frame) {
   if(frame != null && frame != "" && frame != "null") {
      return window.open(url, frame);
   }

   window.location.href = url;
   return window;
}

function showReplet(url, name, reqname, params, uPageID, frame) {
   return openURL(url + "&op=Replet&name=" + name + paramString(params), frame);
}

function showReplet0(url, name, uPageID, frame) {
   return openURL(url + "&op=Replet&name=" + name, frame);
}

function showReport(url, name, uPageID, frame, version) {
   return openURL(url + "&op=report&name=" + name +
                  (version == null ? "" : "&version=" + version), frame);
}

function showDrill(url, name, query, reqname, params, frame, down) {
   return openURL(url + "&op=Replet&name=" + encodeURIComponent(name) +
                  paramString(params), frame);
}

function showViewsheet(url, name, title, params, uPageID, frame) {
   return openURL(url + concat(url) + "op=flashMovie&identifier=" +
                  encodeURIComponent(name) + "&title=" + encodeURIComponent(title) +
                  paramString(params), frame);
}

function showURL(url, frame) {
   return openURL(url, frame);
}

// go to a page of this report
function scroll(id, pn, y, uPageID) {
   window.location.href = servlet + concat(servlet) + "op=Page&ID=" +
      encodeURIComponent(id) + "&pn=" + pn;
}

function refresh(id, pn, uPageID) {
   window.location.href = servlet + concat(servlet) + "op=Refresh&ID=" +
      encodeURIComponent(id) + "&pn=" + pn;
}

function reprint(id, pn, uPageID) {
   refresh(id, pn, uPageID);
}

function refreshTOC(id, uPageID) {
   if(parent != window && parent.frames["toc"] != null) {
      parent.frames["toc"].location.href = servlet + concat(servlet) +
         "op=Toc&ID=" + encodeURIComponent(id);
   }
}

// send a request of the report with its parameters
function sendRequest(url, id, reqname, params, uPageID) {
   window.location.href = url + concat(url) + "op=Request&ID=" +
      encodeURIComponent(id) + "&req=" + encodeURIComponent(reqname) + paramString(params);
}

// show the parameter page of a request
function promptParameters(url, id, reqname, uPageID, size, pn, mode) {
   window.location.href = url + concat(url) + "op=Request&ID=" +
      encodeURIComponent(id) + "&req=" + encodeURIComponent(reqname) +
      "&pn=" + pn + "&mode=" + mode;
}
