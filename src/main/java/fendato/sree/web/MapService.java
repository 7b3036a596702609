/*
 * Serves the map operations of the HTML viewer: processRequest dispatches on the op parameter to
 * handlers that write the map control page, render a map to a cached image and return its URL,
 * return the map's hyperlink areas as image-map markup, report the map's view state as XML, or
 * apply a view change posted by the browser. Every handler except the control page finds the map's
 * paintable through getPaintable, which asks the repository for the element's page location and
 * page. Rendered sizes are stretched by x and y ratios read once in the constructor, and the same
 * ratios scale the map scale reported to the client. When security is on and the replet name has
 * no ".xgm", zoom level and view position are saved as user properties on each applied change and
 * restored into the element the first time a replet id is seen, tracked in a list of weak
 * references. JSMapInfo carries the view state both ways as XML.
 */
package fendato.sree.web;

import fendato.report.Hyperlink;
import fendato.report.StylePage;
import fendato.report.TableLens;
import fendato.report.internal.EmptyGraphics;
import fendato.report.internal.MapElementDef;
import fendato.report.internal.MapPainterPaintable;
import fendato.report.internal.binding.MapAttr;
import fendato.report.internal.binding.MapBindingAttr;
import fendato.report.map.MapFeature;
import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.report.map.MapPainter;
import fendato.sree.AnalyticRepository;
import fendato.sree.PageLocation;
import fendato.sree.RepletException;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.util.DPoint;
import fendato.util.DRectangle;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class deals with all map features for html viewer.
 */
public class MapService extends WebService {
   /**
    * Constructor.
    */
   public MapService(AnalyticRepository engine, RepletService service) {
      // Keeps the repository used to find pages, element locations and replet contexts, and the
      // replet service used for replet ids, resource URIs and the image cache.
      this.engine = engine;
      this.service = service;
      // Default stretch factors for rendered maps; every pixel size produced by the private
      // getMapImage is multiplied by these and by the zoom, so with the defaults a 200 by 100 map
      // at zoom 1 becomes 260 by 120.
      xratio = 1.3;
      yratio = 1.2;

      // A set property replaces the default; a value that is not a number makes Double.valueOf
      // throw NumberFormatException out of the constructor.
      String ratio = SreeEnv.getProperty("html.ratio.x");

      if(ratio != null) {
         xratio = Double.valueOf(ratio).doubleValue();
      }

      ratio = SreeEnv.getProperty("html.ratio.y");

      if(ratio != null) {
         yratio = Double.valueOf(ratio).doubleValue();
      }
   }

   /**
    * Process a service request by dispatching on the op parameter.
    */
   public int processRequest(ServiceRequest req, ServiceResponse res)
      throws RepletException
   {
      // Exactly one handler runs for a matching op; an unknown or missing op writes nothing to the
      // response, and 3 is returned in every case.
      String op = req.getParameter("op");

      if("map_control".equals(op)) {
         showMapControl(req, res);
      }
      else if("map_image".equals(op)) {
         getMapImage(req, res);
      }
      else if("map_info".equals(op)) {
         getMapInfo(req, res);
      }
      else if("map_change".equals(op)) {
         applyMapChange(req, res);
      }
      else if("map_links".equals(op)) {
         getMapLinks(req, res);
      }

      return 3;
   }

   /**
    * Test if the op code is supported.
    * @return true if supported, false otherwise.
    */
   public boolean supportsOperation(String op) {
      // Binary search is only correct because opCodes is kept in ascending order; a code added out
      // of order can be reported as unsupported. A negative index means the op is absent.
      int index = Arrays.binarySearch(opCodes, op);

      return index >= 0 && index < opCodes.length;
   }

   /**
    * Show map control.
    * @param req current service request.
    * @param res current service response.
    * @throws RepletException if fail to write the map control page.
    */
   private void showMapControl(ServiceRequest req, ServiceResponse res)
      throws RepletException
   {
      // Unlike the AJAX handlers, this one takes the replet id and element id from request
      // parameters rather than an XML body, and the element id goes through Tool.byteDecode first.
      String repletID = service.getRepletID(req);

      String eid = Tool.byteDecode(req.getParameter("eid"));
      Hashtable table = new Hashtable();
      String link = req.getLinkURI();
      String resource = service.getResourceURI(link);
      // SUtil.getConcat supplies the separator that lets request parameters be appended to the
      // resource URI, the same way getMapImage builds the image URL.
      resource = resource + SUtil.getConcat(resource);
      // These keys are the placeholders filled in when the map_control.html template is copied to
      // the response.
      table.put("SERVLET", link);
      table.put("resource.uri", resource);
      table.put("replet.id", repletID);
      table.put("map.id", eid);

      try {
         HTMLUtil.copyTemplate(
            "/fendato/sree/internal/markup/map_control.html", getWriter(res),
            table);
      }
      catch (IOException ex) {
         // Template read or write failures are wrapped so callers see a RepletException.
         throw new RepletException(ex);
      }
   }

   /**
    * Show the map hyperlinks.
    * @param req service request object.
    * @param res service response object.
    */
   private void getMapLinks(ServiceRequest req, ServiceResponse res) {
      XMLContainer container = null;

      try {
         // The XML body carries repletId, mapId, zoom, pageIndex and optionally servlet; an
         // unparsable zoom or pageIndex throws, and the catch below reports that back as an AJAX
         // error.
         container = createContainer(req);

         String repletId = (String) container.get("repletId");
         String mapId = (String) container.get("mapId");
         double zoom = Double.parseDouble((String) container.get("zoom"));
         // The client sends a 1-based page number, so "1" becomes page 0; getPaintable treats -1
         // as the page from the element's own location, so a client value of 0 gets that behavior
         // too.
         int pageIndex = Integer.parseInt((String) container.get("pageIndex"))- 1;
         MapPainterPaintable paintable =
            getPaintable(repletId, mapId, zoom, pageIndex, req.getPrincipal());

         if(paintable != null) {
            // The result is the raw markup from getHyperlinks written as plain text rather than
            // wrapped as an AJAX result.
            res.setContentType("text/plain");

            String servlet = (String) container.get("servlet");
            // Link commands target the servlet named in the body when present, otherwise the link
            // URI of this request.
            String shyperlinks =
               getHyperlinks(repletId, servlet == null ? req.getLinkURI() :
               servlet, paintable);
            PrintWriter writer = HTMLUtil.getWriter(res);
            writer.write(shyperlinks);
            writer.close();
         }
         else {
            HTMLUtil.writeAJAXResult("Map element does not exist", res);
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         HTMLUtil.writeAJAXResult(e, res);
      }
   }

   /**
    * Render the map image, cache it and return its url.
    */
   private void getMapImage(ServiceRequest req, ServiceResponse res) {
      XMLContainer container = null;

      try {
         // Reads the same body fields as getMapLinks, with the same 1-based page number.
         container = createContainer(req);

         String repletId = (String) container.get("repletId");
         String mapId = (String) container.get("mapId");
         double zoom = Double.parseDouble((String) container.get("zoom"));
         int pageIndex = Integer.parseInt((String) container.get("pageIndex"))- 1;
         MapPainterPaintable paintable =
            getPaintable(repletId, mapId, zoom, pageIndex, req.getPrincipal());

         if(paintable != null) {
            MapPainter painter = (MapPainter) paintable.getPainter();
            // Replet ids containing ".xgm" are flagged so the paintable is given the painter in
            // that mode.
            Image img = getMapImage(paintable, painter, zoom, repletId.indexOf(".xgm") != -1);
            // The image is stored in the service's image cache and only its id travels back; the
            // browser fetches the pixels later through the ImageFile op on the resource URI.
            String id = service.cacheImage(img);
            String link = req.getLinkURI();
            String resource = service.getResourceURI(link);
            resource = resource + SUtil.getConcat(resource);

            // ImageType follows the image.type property and falls back to png.
            String imageUrl = resource + "op=ImageFile&name=" +
               Tool.encodeURL(id) + "&ImageType=" +
               SreeEnv.getProperty("image.type", "png");

            XMLContainer result = new XMLContainer();
            result.put("imageUrl", imageUrl);
            HTMLUtil.writeAJAXResult(result, res);
         }
         else {
            HTMLUtil.writeAJAXResult("Map element does not exist", res);
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         HTMLUtil.writeAJAXResult(e, res);
      }
   }

   /**
    * Paints the whole map into an image stretched by the ratios and the zoom, crops it to the
    * paintable's bounds and hands the painter back to the paintable. Example with ratios 1.3 and
    * 1.2, zoom 1, dimension 200 by 250 and bounds at y 40 of size 200 by 200: the image is 260 by
    * 300, the bounds become 260 by 240 at y 48, and since 48 is not above 240 the crop keeps rows
    * 60 to 299.
    */
   private Image getMapImage(MapPainterPaintable paintable, MapPainter painter,
           double zoom, boolean xgm) 
   {

      Dimension dim = paintable.getDimension();
      Rectangle rect = paintable.getBounds();
      Color ccolor = paintable.getElement().getForeground();
      Color bcolor = paintable.getElement().getBackground();
      // Dimension and bounds are scaled the same way so the crop below lines up with the painted
      // image; each value is rounded on its own.
      dim = new Dimension((int)Math.round(dim.width * xratio * zoom),
         (int)Math.round(dim.height * yratio * zoom));
      rect = new Rectangle((int)Math.round(rect.x * xratio * zoom),
         (int)Math.round(rect.y * yratio * zoom),
         (int)Math.round(rect.width * xratio * zoom),
         (int)Math.round(rect.height * yratio * zoom));

      // The result is cast to BufferedImage for getSubimage below, so any other Image type would
      // throw ClassCastException.
      Image img = Tool.createImage(dim.width, dim.height, true);
      Graphics g = img.getGraphics();

      // Null element colors fall back to a black foreground and a white background, so the fill
      // and the painter always have a color set.
      if(ccolor == null) {
         ccolor = Color.black;
      }

      if(bcolor == null) {
         bcolor = Color.white;
      }

      g.setColor(bcolor);
      g.fillRect(0, 0, dim.width, dim.height);
      g.setColor(ccolor);
      // The painter gets the full stretched area, with the foreground color already set on the
      // graphics.
      painter.paint(g, 0, 0, dim.width, dim.height);
      g.dispose();
      // When the bounds' y exceeds their height the crop starts at the top row; otherwise it keeps
      // the bottom rect.height rows. The crop always starts at column 0 and is as wide as the
      // scaled bounds.
      img = ((BufferedImage) img).getSubimage(0, rect.y > rect.height ? 0 : 
         dim.height - rect.height, rect.width, rect.height);
      // Called for its effect on the paintable; getPaintable uses this to install a fresh painter
      // after restoring a saved view, discarding the image.
      paintable.setPainter(painter, xgm);

      return img;
   }

   /**
    * Builds image-map markup for each hyperlink area of the paintable that has at least one link,
    * giving the area a javascript command from PageGenerator for all its links and a tooltip
    * joining the link tooltips with slashes. Tooltips "A" and "B" give "A/B"; a null or empty
    * running text is replaced rather than appended to, so tooltips null and "B" give "B". The
    * writer is closed before the buffer is read so all output is flushed.
    */
   public String getHyperlinks(String repletId, String servlet,
                               MapPainterPaintable paintable)
   {
      PageGenerator pg = new PageGenerator(servlet);
      pg.setRepletId(repletId);

      Enumeration e = paintable.getHyperlinkAreas();
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      PrintWriter writer = new PrintWriter(bs);

      while(e.hasMoreElements()) {
         Shape area = (Shape) e.nextElement();
         Hyperlink.Ref[] links = paintable.getHyperlinks(area);

         // Areas with no links produce no markup at all.
         if(links.length != 0) {
            String text = null;

            for(int i = 0; i < links.length; i++) {
               text = text == null || "".equals(text) ?
                  links[i].getToolTip() : text + "/" + links[i].getToolTip();
            }

            String script = "javascript: " + pg.getCommand(links);
            pg.writeMap(writer, area, script, null, null, text, false);
         }
      }

      writer.close();
      return bs.toString();
   }

   /**
    * Write the map info of the map element.
    */
   private void getMapInfo(ServiceRequest req, ServiceResponse res) {
      XMLContainer container = null;

      try {
         // Only repletId, mapId and zoom are read; the page comes from the element's own location.
         container = createContainer(req);

         String repletId = (String) container.get("repletId");
         String mapId = (String) container.get("mapId");
         double zoom = Double.parseDouble((String) container.get("zoom"));
         MapPainterPaintable paintable = getPaintable(repletId, mapId, zoom,
            -1, req.getPrincipal());

         if(paintable != null) {
            MapElementDef elem = (MapElementDef) paintable.getElement();

            // The view-state XML needs the binding attribute's map attributes and a base table, so
            // a map without them gets a message instead.
            if(elem.getBindingAttr() == null || elem.getBaseTable() == null) {
               HTMLUtil.writeAJAXResult("Map has no binding info", res);
            }
            else {
               HTMLUtil.writeAJAXResult(new JSMapInfo(paintable), res);
            }
         }
         else {
            HTMLUtil.writeAJAXResult("Map element does not exist", res);
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         HTMLUtil.writeAJAXResult(e, res);
      }
   }

   /**
    * Apply map change.
    * @param req current service request.
    * @param res current service response.
    */
   private void applyMapChange(ServiceRequest req, ServiceResponse res) {
      try {
         String repletID = service.getRepletID(req);
         String eid = Tool.byteDecode(req.getParameter("eid"));
         // The posted body is the mapInfo XML that getMapInfo writes, parsed back into a
         // JSMapInfo.
         JSMapInfo info = new JSMapInfo();
         Document doc = Tool.parseXML(req.getInputStream());
         info.parseXML(doc.getDocumentElement());

         MapPainterPaintable paintable =
            getPaintable(repletID, eid, 1, -1, req.getPrincipal());

         if(paintable != null) {
            MapElementDef elem = (MapElementDef) paintable.getElement();
            double level = info.zoomLevel;
            // A zoom level of 0 selects the default view, and then the posted position, tool and
            // layer visibility are not applied.
            boolean defaultView = info.zoomLevel == 0;

            if(defaultView) {
               elem.setDefaultView();
            }

            if(!defaultView) {
               elem.setZoomLevel(level);
               elem.setViewPosition(info.viewPosition);
               elem.setToolType(info.selectedTool);

               // Each bound layer is shown only if its id appears among the posted visible ids, so
               // a bound layer left out of visibleLayers is hidden; layers not listed as bound are
               // left as they are.
               for(int i = 0; i < info.boundLayers.length; i++) {
                  boolean visible = false;

                  for(int j = 0; j < info.visibleLayers.length; j++) {
                     if(info.visibleLayers[j] == info.boundLayers[i].getId()) {
                        visible = true;
                        break;
                     }
                  }

                  elem.setLayerVisible(info.boundLayers[i], visible);
               }
            }

            // store map level and position in user variables
            String rname = engine.getRepletContext(repletID).getName();

            // For a default view the level saved is "0.0", which getPaintable parses back to 0 and
            // turns into setDefaultView again. The position is saved as "x,y", the format
            // getPaintable splits on a comma.
            if(SUtil.isSecurityOn() && rname.indexOf(".xgm") == -1) {
               UserEnv.setProperty(req.getPrincipal(), rname + ".map.level", "" + level);
               UserEnv.setProperty(req.getPrincipal(), rname + ".map.position", "" +
                  info.viewPosition.getX() + "," + info.viewPosition.getY());
            }

            // The base table is read before the painter is rebuilt and set again afterwards;
            // painting onto an EmptyGraphics runs the new painter without producing any image.
            TableLens table = elem.getBaseTable();
            elem.setTable(table);
            paintable.setPainter((MapPainter) elem.getPainter(), rname.indexOf(".xgm") != -1);
            paintable.paint(new EmptyGraphics(null));

            // Stores the element's updated info in the repository under this element and replet
            // id.
            engine.setElementInfo(
               elem.getElementInfo(), eid, repletID);
            elem.setTable(table);
            // A null result is written once the change has been applied.
            HTMLUtil.writeAJAXResult(null, res);
         }
         else {
            HTMLUtil.writeAJAXResult("Map element does not exist", res);
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         HTMLUtil.writeAJAXResult(e, res);
      }
   }

   /**
    * Get the map painter paintable corresponding to given parameters.
    */
   private MapPainterPaintable getPaintable(String repletId, String mapId,
                                            double zoom, int pageIndex, Principal user)
      throws RemoteException
   {
      MapPainterPaintable paintable = null;
      // A null location or a null page leaves the paintable null, which every caller reports as
      // "Map element does not exist".
      PageLocation ploc = engine.getPageLocation(repletId, mapId, null);

      if(ploc != null) {
         // correct location. use it.
         StylePage page = engine.getPage(repletId,
            pageIndex == -1 ? ploc.getPageIndex() : pageIndex);

         if(page != null) {
            // The paintable at the location's index is cast to MapPainterPaintable, so a location
            // pointing at another kind of paintable throws ClassCastException.
            paintable = (MapPainterPaintable) page.getPaintable(
               ploc.getPaintableIndex());
         }
      }

      String rname = engine.getRepletContext(repletId).getName();

      // if map level and position exist in user variables, set them.
      if(paintable != null && SUtil.isSecurityOn() &&
         rname.indexOf(".xgm") == -1)
      {
         boolean exists = false;

         // check if rid is already in list
         for(int i = rids.size() - 1; i >= 0; i--) {
            Object id = ((WeakReference) rids.get(i)).get();

            if(id == null) {
               rids.remove(i);
            }
            else if(repletId.equals(id)) {
               exists = true;
               break;
            }
         }

         // The saved view is looked up only for a replet id with no live entry in rids, and an
         // entry is added first, so later requests for the same id keep whatever view the element
         // has.
         if(!exists) {
            rids.add(new WeakReference(repletId));
            String slevel = (String)
               UserEnv.getProperty(user, rname + ".map.level");
            String slocation = (String)
               UserEnv.getProperty(user, rname + ".map.position");

            // Without a saved level nothing is restored and the paintable is returned unchanged at
            // the end.
            if(slevel != null) {
               double level = Double.parseDouble(slevel);
               boolean defaultView = level == 0;
               MapElementDef elem = (MapElementDef) paintable.getElement();

               if(defaultView) {
                  elem.setDefaultView();
               }
               else {
                  elem.setZoomLevel(level);
                  // A position that does not split into exactly two parts leaves the element's
                  // view position unchanged.
                  String[] loc = slocation.split(",");

                  if(loc.length == 2) {
                     Point2D p = new DPoint(Double.parseDouble(loc[0]),
                     Double.parseDouble(loc[1]));
                     elem.setViewPosition(p);
                  }
               }

               // After updating the element, the repository gets its info and the element its base
               // table again; a throwaway render with a new MapPainter then installs that painter
               // on the paintable.
               TableLens table = elem.getBaseTable();
               engine.setElementInfo(
               elem.getElementInfo(), mapId, repletId);
               elem.setTable(table);
               getMapImage(paintable, new MapPainter(elem.getTable(), elem), zoom, false);
               return paintable;
            }
         }
      }

      return paintable;
   }

   /**
    * A simple class used to pass info between javascript and java code.
    * Represents the Map Info available in the browser side.
    */
   private class JSMapInfo implements XMLSerializable {
      /**
       * Used by applyMapChange; the fields are filled by parseXML.
       */
      public JSMapInfo() {
      }

      /**
       * Captures the element's tool, view position and zoom, the painter's scale, bounds and label
       * padding, and the bound and visible layers of the binding's map attributes.
       */
      public JSMapInfo(MapPainterPaintable paintable) {
         MapElementDef elem = (MapElementDef) paintable.getElement();
         MapPainter painter = (MapPainter) paintable.getPainter();
         MapAttr mattr =
            ((MapBindingAttr) elem.getBindingAttr()).getMapAttr();

         this.selectedTool = elem.getToolType();
         this.viewPosition = elem.getViewPosition();
         this.zoomLevel = elem.getZoomLevel();
         this.scaleX = painter.getScaleX();
         this.scaleY = painter.getScaleY();
         this.mapBounds = painter.getMapBounds();
         this.labelPadding = painter.getLabelPadding();
         // The array is sized from the geography parameter and column counts and filled first from
         // getLayers, then with the layer of each geography parameter feature; the two
         // enumerations together must yield no more entries than that, or the index runs past the
         // end.
         boundLayers = new MapLayer[mattr.getGeographyParameterCount() +
                                    mattr.getGeographyColumnCount()];
         int index = 0;

         Enumeration e = mattr.getLayers();
         while(e.hasMoreElements()) {
            boundLayers[index++] = (MapLayer) e.nextElement();
         }

         e = mattr.getGeographyParameters();
         while(e.hasMoreElements()) {
            boundLayers[index++] = ((MapFeature) e.nextElement()).getLayer();
         }

         // Only ids are kept for visible layers, which is what applyMapChange compares bound layer
         // ids against.
         this.visibleLayers = new int[mattr.getVisibleLayerCount()];
         e = mattr.getVisibleLayers();
         for(int i = 0; e.hasMoreElements(); i++) {
            visibleLayers[i] = ((MapLayer) e.nextElement()).getId();
         }
      }

      /**
       * Scales are reported multiplied by the x and y ratios, matching the stretch applied to
       * rendered images. parseXML finds children by tag name, so it reads this output back
       * regardless of order.
       */
      public void writeXML(PrintWriter writer) {
         writer.println("<mapInfo>");
         writer.println("<selectedTool value=\"" + selectedTool + "\"/>");
         writer.println("<viewPosition x=\"" + viewPosition.getX() + "\" y=\"" +
            viewPosition.getY() + "\"/>");
         writer.println("<zoomLevel value=\"" + zoomLevel + "\"/>");
         writer.println("<mapScale x=\"" + (scaleX * xratio) + "\" y=\"" + (scaleY * yratio) + "\"/>");
         writer.println("<mapBounds x=\"" + mapBounds.getX() + "\" y=\"" +
            mapBounds.getY() + "\" width=\"" + mapBounds.getWidth() +
            "\" height=\"" + mapBounds.getHeight() + "\"/>");
         writer.println("<labelPadding value=\"" + labelPadding + "\"/>");
         writer.println("<boundLayers>");

         for(int i = 0; i < boundLayers.length; i++) {
            writer.println("<layer id=\"" + boundLayers[i].getId() +
               "\" name=\"" + boundLayers[i].getName() + "\"/>");
         }

         writer.println("</boundLayers>");
         writer.println("<visibleLayers>");

         for(int i = 0; i < visibleLayers.length; i++) {
            writer.println("<layer id=\"" + visibleLayers[i] + "\"/>");
         }

         writer.println("</visibleLayers>");
         writer.println("</mapInfo>");
      }

      /**
       * Every value is parsed from a child element's attribute, so an unparsable number throws
       * NumberFormatException, which applyMapChange reports as an AJAX error. Bound layers are
       * resolved by id through the layer manager; scales are stored as received.
       */
      public void parseXML(Element elem) throws Exception {
         MapLayerManager layerMgr = MapLayerManager.getManager();
         this.selectedTool = Integer.parseInt(Tool.getAttribute(
            Tool.getChildNodeByTagName(elem, "selectedTool"), "value"));
         Element child = Tool.getChildNodeByTagName(elem, "viewPosition");
         double x = Double.parseDouble(Tool.getAttribute(child, "x"));
         double y = Double.parseDouble(Tool.getAttribute(child, "y"));
         this.viewPosition = new DPoint(x, y);
         this.zoomLevel = Double.parseDouble(Tool.getAttribute(
            Tool.getChildNodeByTagName(elem, "zoomLevel"), "value"));

         child = Tool.getChildNodeByTagName(elem, "mapScale");
         this.scaleX = Double.parseDouble(Tool.getAttribute(child, "x"));
         this.scaleY = Double.parseDouble(Tool.getAttribute(child, "y"));

         child = Tool.getChildNodeByTagName(elem, "mapBounds");

         double x1 = Double.parseDouble(Tool.getAttribute(child, "x"));
         double y1 = Double.parseDouble(Tool.getAttribute(child, "y"));
         double w = Double.parseDouble(Tool.getAttribute(child, "width"));
         double h = Double.parseDouble(Tool.getAttribute(child, "height"));
         this.mapBounds = new DRectangle(x1, y1, w, h);
         this.labelPadding = Integer.parseInt(Tool.getAttribute(
         Tool.getChildNodeByTagName(elem, "labelPadding"), "value"));
         child = Tool.getChildNodeByTagName(elem, "boundLayers");
         NodeList list = Tool.getChildNodesByTagName(child, "layer");
         this.boundLayers = new MapLayer[list.getLength()];

         for(int i = 0; i < boundLayers.length; i++) {
            child = (Element) list.item(i);
            boundLayers[i] = layerMgr.getLayer(Integer.parseInt(
               Tool.getAttribute(child, "id")));
         }

         child = Tool.getChildNodeByTagName(elem, "visibleLayers");
         list = Tool.getChildNodesByTagName(child, "layer");
         this.visibleLayers = new int[list.getLength()];

         for(int i = 0; i < visibleLayers.length; i++) {
            child = (Element) list.item(i);
            visibleLayers[i] = Integer.parseInt(
               Tool.getAttribute(child, "id"));
         }
      }

      /**
       * Linear scan over the visible ids, returning true as soon as one equals the layer's id.
       */
      public boolean isLayerVisible(MapLayer layer) {
         for(int i = 0; i < visibleLayers.length; i++) {
            if(visibleLayers[i] == layer.getId()) {
               return true;
            }
         }

         return false;
      }

      /**
       * View state exchanged with the browser; applyMapChange uses only zoomLevel, viewPosition,
       * selectedTool, boundLayers and visibleLayers.
       */
      private Point2D viewPosition;
      private double zoomLevel;
      private MapLayer[] boundLayers;
      private int[] visibleLayers;
      private int selectedTool;
      /**
       * Hold the painter's scale as read in the paintable constructor, before the ratio
       * multiplication applied in writeXML.
       */
      private double scaleX, scaleY;
      private Rectangle2D mapBounds;
      private int labelPadding;
   }

   // supported op codes
   private static final String[] opCodes = new String[] {
      "map_change",
      "map_control",
      "map_image",
      "map_info",
      "map_links",
   };

   /**
    * Set once in the constructor; rids is shared by all requests to this service and holds weak
    * references to replet ids for which restoring a saved view was already attempted.
    */
   private AnalyticRepository engine = null;
   private RepletService service = null;
   private List rids = new ArrayList();
   /**
    * Stretch factors from the constructor, used by the private getMapImage and by
    * JSMapInfo.writeXML.
    */
   private double xratio;
   private double yratio;
}
