// The map element of a report page: the page writes a MapView for each map
// (its size, the report, the servlet, the element's name, the resource URI,
// the element's hyperlink command and the page's prefix) and puts its
// rootDiv and bgDiv into the map's place. The map's area shows the map's
// image, which it asks of the servlet (op=map_image).
function MapView(doc, width, height, id, servlet, elem, uri, command, prefix) {
   this.rootDiv = doc.createElement("div");
   this.rootDiv.style.width = width + "px";
   this.rootDiv.style.height = height + "px";
   this.bgDiv = doc.createElement("div");
   var img = doc.createElement("img");
   this.rootDiv.appendChild(img);

   var encode = function(str) {
      return String(str).replace(/[^A-Za-z0-9_. -]/g, function(c) {
         return "~" + ("000" + c.charCodeAt(0).toString(16)).slice(-4);
      });
   };
   var decode = function(str) {
      return String(str).replace(/~([0-9a-fA-F]{4})/g, function(m, h) {
         return String.fromCharCode(parseInt(h, 16));
      });
   };
   var pair = function(key, value) {
      return "<pairEntry><key><![CDATA[" + key + "]]></key><value string=\"true\" " +
         "class=\"java.lang.String\"><![CDATA[" + encode(value) + "]]></value></pairEntry>";
   };

   // the map's request as the map ops read it (page 0: the page the map is on)
   var req = new XMLHttpRequest();
   req.open("POST", servlet + "?op=map_image", true);
   req.onreadystatechange = function() {
      if(req.readyState != 4 || req.responseXML == null) {
         return;
      }

      var values = req.responseXML.getElementsByTagName("value");

      for(var i = 0; i < values.length; i++) {
         if(decode(values[i].textContent).indexOf("op=ImageFile") >= 0) {
            img.src = decode(values[i].textContent);
         }
      }
   };
   req.send("<xmlContainer class=\"fendato.sree.internal.XMLContainer\">" +
      pair("repletId", id) + pair("mapId", elem) + pair("zoom", "1") +
      pair("pageIndex", "0") + pair("servlet", servlet) + "</xmlContainer>");
}
