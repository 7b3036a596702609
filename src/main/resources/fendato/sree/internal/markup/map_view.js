// The map element of a report page: the page writes a MapView for each map
// (its size, the report, the servlet, the element's name, the resource URI,
// the element's hyperlink command and the page's prefix) and puts its
// rootDiv and bgDiv into the map's place: the map's area, here left empty.
function MapView(doc, width, height, id, servlet, elem, uri, command, prefix) {
   this.rootDiv = doc.createElement("div");
   this.rootDiv.style.width = width + "px";
   this.rootDiv.style.height = height + "px";
   this.bgDiv = doc.createElement("div");
}
