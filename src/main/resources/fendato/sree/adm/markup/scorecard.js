// The scorecard pages' requests to the scorecard handler (op scorecards_); each page sets
// the variable servlet to the manager's URL.

function decode(s) {
   return s.replace(/~([0-9a-fA-F]{4})/g, function(m, h) {
      return String.fromCharCode(parseInt(h, 16));
   });
}

function encode(s) {
   return s.replace(/[^A-Za-z0-9_. -]/g, function(c) {
      return "~" + ("000" + c.charCodeAt(0).toString(16)).slice(-4);
   });
}

// an xmlContainer of the pairs (key, value, ...)
function container(pairs) {
   var xml = '<xmlContainer class="fendato.sree.internal.XMLContainer">';

   for(var i = 0; i < pairs.length; i += 2) {
      xml += '<pairEntry><key><![CDATA[' + encode(pairs[i]) +
         ']]></key><value string="true" class="java.lang.String"><![CDATA[' +
         encode(pairs[i + 1]) + ']]></value></pairEntry>';
   }

   return xml + '</xmlContainer>';
}

// post the pairs (an array), or an XML text, to an action; answers the result document, or
// null after showing its error
function send(action, body, op) {
   var req = new XMLHttpRequest();
   req.open("POST", servlet + "?op=" + (op ? op : "scorecards_") +
            "&isAJAXRequest=true&action=" + action, false);
   req.send(typeof body == "string" ? body : container(body));
   var err = req.responseXML.getElementsByTagName("error");

   if(err.length > 0) {
      alert(decode(err[0].textContent));
      return null;
   }

   return req.responseXML;
}

// the rows of a grid result, each an array of the decoded cells
function rows(doc) {
   var list = [];
   var elems = doc == null ? [] : doc.getElementsByTagName("row");

   for(var i = 0; i < elems.length; i++) {
      var cells = elems[i].getElementsByTagName("cell");
      var row = [];

      for(var j = 0; j < cells.length; j++) {
         row.push(decode(cells[j].textContent));
      }

      list.push(row);
   }

   return list;
}

// the pairs of an xmlContainer result, by key
function pairs(doc) {
   var map = {};
   var elems = doc == null ? [] : doc.getElementsByTagName("pairEntry");

   for(var i = 0; i < elems.length; i++) {
      map[decode(elems[i].getElementsByTagName("key")[0].textContent)] =
         decode(elems[i].getElementsByTagName("value")[0].textContent);
   }

   return map;
}

// the page of an action, with its parameters (name, value, ...)
function page(action, params) {
   var url = servlet + "?op=scorecards_&action=" + action;

   for(var i = 0; i < params.length; i += 2) {
      url += "&" + params[i] + "=" + encodeURIComponent(encode(params[i + 1]));
   }

   return url;
}

// show the list of scorecard items again after a change
function refreshTree() {
   if(parent.parent && parent.parent.tree) {
      parent.parent.tree.location.reload();
   }
   else if(parent.tree) {
      parent.tree.location.reload();
   }
}
