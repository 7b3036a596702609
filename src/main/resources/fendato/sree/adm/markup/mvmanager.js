// The script of the materialized view pages (mvmanager.html, mvanalyzer.html): AJAX posts to
// the handler and the grids it answers.
function encode(str) {
   return str.replace(/[^A-Za-z0-9_. -]/g, function(c) {
      return "~" + ("000" + c.charCodeAt(0).toString(16)).slice(-4);
   });
}

function decode(str) {
   return str.replace(/~([0-9a-fA-F]{4})/g, function(m, h) {
      return String.fromCharCode(parseInt(h, 16));
   });
}

function pair(key, value) {
   return "<pairEntry><key><![CDATA[" + encode(key) + "]]></key><value string=\"true\" " +
      "class=\"java.lang.String\"><![CDATA[" + encode(value) + "]]></value></pairEntry>";
}

function container(pairs) {
   return "<xmlContainer class=\"fendato.sree.internal.XMLContainer\">" + pairs +
      "</xmlContainer>";
}

function values(doc) {
   var keys = doc.getElementsByTagName("key");
   var vals = doc.getElementsByTagName("value");
   var map = {};

   for(var i = 0; i < keys.length; i++) {
      map[decode(keys[i].textContent)] = decode(vals[i].textContent);
   }

   return map;
}

function post(op, action, body, done) {
   var req = new XMLHttpRequest();
   req.open("POST", servlet + "?op=" + op + "&action=" + action + "&isAJAXRequest=true", true);
   req.onreadystatechange = function() {
      if(req.readyState == 4 && req.responseXML != null) {
         var err = req.responseXML.getElementsByTagName("error");

         if(err.length > 0) {
            alert(decode(err[0].textContent));
         }
         else if(done) {
            done(req.responseXML);
         }
      }
   };
   req.send(body);
}

// Fill a table from a grid: its first row is the header; with a check name, each row gets a
// check box holding the first cell (the view's name) and the name opens the view's information.
function showGrid(doc, id, check, infoOp, manager) {
   var table = document.getElementById(id);
   var rows = doc.getElementsByTagName("row");
   table.innerHTML = "";

   for(var i = 0; i < rows.length; i++) {
      var cells = rows[i].getElementsByTagName("cell");
      var tr = table.insertRow(-1);

      if(check) {
         var td = tr.insertCell(-1);

         if(i > 0) {
            var name = decode(cells[0].textContent);
            td.innerHTML = "<input type=\"checkbox\" name=\"" + check + "\" value=\"" + name +
               "\">";
         }
      }

      for(var j = 0; j < cells.length; j++) {
         var text = decode(cells[j].textContent);
         var td = tr.insertCell(-1);

         if(i > 0 && j == 0 && infoOp) {
            td.innerHTML = "<a target=\"mvinfo\" href=\"" + servlet + "?op=" + infoOp +
               "&ismanager=" + manager + "&name=" + encodeURIComponent(encode(text)) + "\">" +
               text + "</a>";
         }
         else {
            td.innerHTML = text;
         }
      }
   }
}

function checked(name) {
   var boxes = document.getElementsByName(name);
   var names = [];

   for(var i = 0; i < boxes.length; i++) {
      if(boxes[i].checked) {
         names.push(boxes[i].value);
      }
   }

   return names;
}
