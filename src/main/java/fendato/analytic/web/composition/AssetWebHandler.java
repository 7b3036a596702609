/*
 * Serves a web handler's image, export, upload and cleanup requests for viewsheets and worksheets,
 * choosing the action from the "operation" parameter. Each action looks up its runtime viewsheet
 * or worksheet through the shared engine, using the "vid" or "wid" parameter and the request
 * principal. Image actions render or load a picture and write it to the response as PNG bytes.
 * Export actions stream a spreadsheet, presentation or CSV file. Upload actions read the multipart
 * "Filedata" part through a request-backed FileUpload subclass.
 */
package fendato.analytic.web.composition;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.analytic.composition.ViewsheetService;
import fendato.analytic.composition.event.VSEventUtil;
import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.composition.graph.VGraphPair;
import fendato.report.design.viewsheet.VSFaceUtil;
import fendato.report.design.viewsheet.VSImageable;
import fendato.report.design.viewsheet.cylinder.VSCylinder;
import fendato.report.design.viewsheet.gauge.VSGauge;
import fendato.report.design.viewsheet.slidingscale.VSSlidingScale;
import fendato.report.design.viewsheet.thermometer.VSThermometer;
import fendato.report.io.viewsheet.AbstractVSExporter;
import fendato.report.io.viewsheet.VSExporter;
import fendato.report.io.viewsheet.excel.CSVWSExporter;
import fendato.report.io.viewsheet.excel.ExcelWSExporter;
import fendato.report.io.viewsheet.excel.WSExporter;
import fendato.sree.AnalyticRepository;
import fendato.sree.SreeLog;
import fendato.sree.internal.FileUpload;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.WebHandler;
import fendato.sree.internal.XMLContainer;
import fendato.sree.web.HttpServiceRequest;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.Worksheet;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.CylinderVSAssembly;
import fendato.uql.viewsheet.GaugeVSAssembly;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.SlidingScaleVSAssembly;
import fendato.uql.viewsheet.ThermometerVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.CylinderVSAssemblyInfo;
import fendato.uql.viewsheet.internal.FloatableVSAssemblyInfo;
import fendato.uql.viewsheet.internal.GaugeVSAssemblyInfo;
import fendato.uql.viewsheet.internal.ImageVSAssemblyInfo;
import fendato.uql.viewsheet.internal.SlidingScaleVSAssemblyInfo;
import fendato.uql.viewsheet.internal.ThermometerVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.util.Catalog;
import fendato.util.ItemList;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.Principal;

import javax.servlet.ServletInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This web handler is used to handler requests regard image of viewsheet,
 * assembly, composer face.
 *
 */
public class AssetWebHandler extends WebHandler {
   /**
    * Binds this handler to the engine returned by ViewsheetEngine.getViewsheetEngine(); every
    * runtime viewsheet and worksheet lookup and every close call below goes through this one
    * engine.
    */
   public AssetWebHandler() {
      vengine = ViewsheetEngine.getViewsheetEngine();
   }

   /**
    * Entry point for every request to this handler: it dispatches on the "operation" parameter and
    * passes the same arguments to the matching private method.
    */
   public void process(ServiceRequest request, ServiceResponse response,
                       PrintWriter out, AnalyticRepository repository, String reqURI)
      throws Exception
   {
      String operation = request.getParameter("operation");

      // An operation that matches none of these names, or a missing one, falls through every
      // branch, so nothing is written to the response.
      if("uploadImage".equals(operation)) {
	 processUploadImage(request, response, out, repository, reqURI);
      }
      else if("getImage".equals(operation)) {
	 processGetImage(request, response, out, repository, reqURI);
      }
      else if("getAssemblyImage".equals(operation)) {
	 processGetAssemblyImage(request, response, out, repository, reqURI);
      }
      else if("getFaceImage".equals(operation)) {
	 processGetFaceImage(request, response, out, repository, reqURI);
      }
      else if("exportViewsheet".equals(operation)) {
         processExportViewsheet(request, response, out, repository, reqURI);
      }
      else if("exportWorksheet".equals(operation)) {
         processExportWorksheet(request, response, out, repository, reqURI);
      }
      else if("uploadCSV".equals(operation)) {
	 processUploadCSV(request, response, out, repository, reqURI);
      }
      else if("closeVSS".equals(operation)) {
	 processCloseVSS(request, response, out, repository, reqURI);
      }
   }

   /**
    * Process upload image request.
    */
   private void processUploadImage(ServiceRequest request, ServiceResponse response,
      PrintWriter out, AnalyticRepository repository, String reqURI)
      throws Exception {
      // FileUpload2 parses the multipart body in its constructor, so the file data is ready by the
      // time getFileData is called.
      FileUpload fu = new FileUpload2((HttpServiceRequest) request);
      Object error = null;
      byte[] bytes;
      String imageName = Tool.byteDecode(request.getParameter("imageName"));
      // Resolved through getViewsheet, so with an "absolutePath" parameter the image is stored on
      // the embedded viewsheet, not on the top-level one.
      Viewsheet vs = getViewsheet(request);

      try {
         bytes = fu.getFileData("Filedata");
         vs.addUploadedImage(imageName, bytes);
      }
      catch(Exception ex) {
         // Failures are logged at debug level and then rethrown, so the caller still sees the
         // original exception.
         SreeLog.print(ex, SreeLog.DEBUG);
         error = ex.getMessage();
         throw ex;
      }

   }

   /**
    * Process upload csv request.
    */
   private void processUploadCSV(ServiceRequest request, ServiceResponse response,
      PrintWriter out, AnalyticRepository repository, String reqURI)
      throws Exception
   {
      FileUpload fu = new FileUpload2((HttpServiceRequest) request);
      Object error = null;
      byte[] bytes;

      try {
         bytes = fu.getFileData("Filedata");
         String vid = Tool.byteDecode(request.getParameter("vid"));
         // Slashes become underscores so the id forms a single file name; for example, the id
         // "a/b" is written to "a_b_csv" in the cache directory.
         vid = vid.replace('/', '_');

         String XML_DIR = Tool.getCacheDirectory();
         File csvFile = new File(XML_DIR, vid + "_csv");
         // Compares canonical paths: the upload is rejected with an IOException unless the
         // resolved file sits directly in the cache directory.
         File baseDir = new File(XML_DIR).getCanonicalFile();
         File parentDir = csvFile.getCanonicalFile().getParentFile();

         if(!baseDir.equals(parentDir)) {
            throw new IOException("Invalid viewsheet id: " + vid);
         }

         // The uploaded copy is removed when the JVM exits; until then it stays in the cache
         // directory and is overwritten by a later upload with the same id.
         csvFile.deleteOnExit();

         FileOutputStream fop = new FileOutputStream(csvFile);

         // The stream is closed in the finally block, so it is released even when the write fails.
         try {
            fop.write(bytes);
            fop.flush();
         }
         finally {
            fop.close();
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.DEBUG);
         error = ex.getMessage();
         throw ex;
      }
   }

   /**
    * Process getting image request.
    */
   private void processGetImage(ServiceRequest request, ServiceResponse response,
      PrintWriter out, AnalyticRepository repository, String reqURI)
      throws Exception {
      byte[] bytes = null;
      String imageName =
         Tool.byteDecode(request.getParameter("imageName"));
      Viewsheet vs = getViewsheet(request);
      String ws = request.getParameter("width");
      String hs = request.getParameter("height");
      // A missing width or height becomes -1 and is passed on that way to VSUtil.getVSImageBytes;
      // a value that is present but not numeric throws NumberFormatException.
      int width = (ws == null) ? -1 : Integer.parseInt(ws);
      int height = (hs == null) ? -1 : Integer.parseInt(hs);

      VSFormat fmt = null;
      Color highlight = null;
      String aid = request.getParameter("aid");

      if(aid != null) {
         aid = Tool.byteDecode(aid);
         // Only the part after the last dot names the assembly: for example, "outer.img1" looks up
         // "img1". A leading dot, as in ".x", gives indexOf 0, so the whole string is used.
         VSAssembly assembly = (VSAssembly) vs.getAssembly(aid.indexOf(".") > 0
            ? aid.substring(aid.lastIndexOf(".") + 1) : aid);
         VSAssemblyInfo info = null;

         if(assembly != null) {
            info = assembly.getVSAssemblyInfo();
            fmt = info.getFormat();
            // The assembly found here is expected to be an image assembly, because its info is
            // cast to ImageVSAssemblyInfo.
            highlight =
               ((ImageVSAssemblyInfo) info).getHighlightForeground();

            // An explicit highlight color wins; otherwise the format's foreground becomes the
            // tint, unless it is black.
            if(highlight == null &&
               !Color.BLACK.equals(fmt.getForeground())) {
               highlight = fmt.getForeground();
            }
         }
      }

      bytes = VSUtil.getVSImageBytes(imageName, vs, width, height, fmt);

      boolean empty = bytes == null || bytes.length == 0;

      // When no image bytes are found, the bundled empty-image GIF is sent in their place.
      // waitForImage lets the image finish loading before it is encoded.
      if(empty) {
         getRuntimeViewsheet(request);
         Image img = Tool.getImage(this,
                                   "/fendato/report/images/emptyimage.gif");

         Tool.waitForImage(img);

         bytes = VSUtil.getImageBytes(img);

         if(bytes == null) {
            // Last fallback when the GIF cannot be encoded: a 20 by 20 white square with a gray
            // border and both diagonals, drawn as an X.
            int emptyImgW = 20, emptyImgH = 20;
            img = new BufferedImage(emptyImgW, emptyImgH,
                                         BufferedImage.TYPE_INT_ARGB);
            Graphics g = img.getGraphics();

            g.setColor(Color.white);
            g.fillRect(0, 0, emptyImgW, emptyImgH);
            g.setColor(Color.gray);
            g.drawRect(0, 0, emptyImgW - 1, emptyImgH - 1);
            g.drawLine(0, 0, emptyImgW, emptyImgH);
            g.drawLine(emptyImgW, 0, 0, emptyImgH);
            g.dispose();

            bytes = VSUtil.getImageBytes(img);
         }
      }
      else if(highlight != null) {
         // tint the image with the highlight/foreground color
         bytes = VSUtil.getImageBytes(VSUtil.changeHue(
            Tool.getToolkit().createImage(bytes), highlight));
      }

      // The PNG is written only when there is a response to write to and some bytes were produced.
      if(response != null && bytes != null) {
         response.setContentType("image/png");
         OutputStream output = response.getOutputStream();
         output.write(bytes);
      }
   }

   /**
    * Process getting assembly image.
    */
   private void processGetAssemblyImage(ServiceRequest request, ServiceResponse response,
      PrintWriter out, AnalyticRepository repository, String reqURI)
      throws Exception {
      // The "aid" parameter is required here: its last dotted segment names the assembly, while
      // the full id is still passed to the chart and map rendering calls.
      String aid = Tool.byteDecode(request.getParameter("aid"));
      String name = aid.indexOf(".") > 0 ?
         aid.substring(aid.lastIndexOf(".") + 1) : aid;
      Assembly assembly = getViewsheet(request).getAssembly(name);

      byte[] bytes = null;

      BufferedImage image = null;
      if(assembly instanceof ChartVSAssembly) {
         // Charts are drawn from the sandbox's cached graph pair, so the width and height
         // parameters are read only for the other assembly types.
         image = getChartImage(request, aid);
      }
      else {
         // For every type except charts, width and height must be numeric; a missing value makes
         // parseInt throw.
         int imageWidth =
            Integer.parseInt(request.getParameter("width"));
         int imageHeight =
            Integer.parseInt(request.getParameter("height"));

         if(assembly instanceof GaugeVSAssembly) {
            image = getGaugeImage(assembly, imageWidth, imageHeight);
         } else if(assembly instanceof ThermometerVSAssembly) {
            image = getThermometerImage(assembly, imageWidth, imageHeight);
         } else if(assembly instanceof SlidingScaleVSAssembly) {
            image = getSlidingScaleImage(assembly, imageWidth, imageHeight);
         } else if(assembly instanceof CylinderVSAssembly) {
            image = getCylinderImage(assembly, imageWidth, imageHeight);
         } else if(assembly instanceof MapVSAssembly) {
            RuntimeViewsheet rvs = getRuntimeViewsheet(request);
            ViewsheetSandbox sandbox = rvs.getViewsheetSandbox();
            String es = request.getParameter("outer");
            // When the "outer" parameter is absent, 0 is passed to the sandbox.
            int outer = es == null ? 0 : Integer.parseInt(es);
            image = (BufferedImage) sandbox.getImage(aid, imageWidth, imageHeight, outer);
         }
         else if(assembly == null) {
            // A missing or unsupported assembly is logged and the request returns without writing
            // anything.
            ReportLog.print("Assembly missing: " + aid);
            return;
         }
         else {
            ReportLog.print("Wrong assembly type for image: " + aid + " " + assembly);
            return;
         }
      }

      bytes = VSUtil.getImageBytes(image);

      // When no bytes are produced, for example for a chart whose graph is not ready, nothing is
      // written.
      if(bytes == null) {
         return;
      }

      if(response != null) {
         response.setContentType("image/png");
         OutputStream output = response.getOutputStream();
         output.write(bytes);
      }
   }

   /**
    * Returns one region of a chart's rendered graph, or null when the graph pair is missing, empty
    * or cancelled.
    */
   private BufferedImage getChartImage(ServiceRequest request, String aid) throws Exception {
      RuntimeViewsheet rvs = getRuntimeViewsheet(request);
      ViewsheetSandbox box = rvs.getViewsheetSandbox();
      VGraphPair gpair = box.getVGraphPair(aid, null, false);
      if(gpair == null  || gpair.isEmpty() || gpair.isCancelled()) {
         return null;
      }

      String aname = Tool.byteDecode(request.getParameter("aname"));
      String atype = Tool.byteDecode(request.getParameter("atype"));
      String index = Tool.byteDecode(request.getParameter("index"));

      int r, c;

      // The "index" parameter gives the row and column of a sub-graph as "RxC"; for example, "2x3"
      // gives r=2 and c=3. When it is absent, the first cell (0,0) is used.
      if(index == null) {
         r = 0;
         c = 0;
      }
      else {
         String idx[] = index.split("x");

         r = Integer.parseInt(idx[0]);
         c = Integer.parseInt(idx[1]);
      }

      BufferedImage img = null;

      // "aname" must be supplied and picks the chart region; a name not listed here leaves img
      // null. "atype" matters only for the two legend regions.
      if(aname.equals("plot_area")) {
         img = gpair.getPlotImage(r, c);
      }
      else if(aname.equals("x_title")) {
         img = gpair.getXTitleImage(r, c);
      }
      else if(aname.equals("y_title")) {
         img = gpair.getYTitleImage(r, c);
      }
      else if(aname.equals("top_x_axis")) {
         img = gpair.getTopXImage(r, c);
      }
      else if(aname.equals("bottom_x_axis")) {
         img = gpair.getBottomXImage(r, c);
      }
      else if(aname.equals("left_y_axis")) {
         img = gpair.getLeftYImage(r, c);
      }
      else if(aname.equals("right_y_axis")) {
         img = gpair.getRightYImage(r, c);
      }
      else if(aname.equals("legend_title")) {
         img = gpair.getLegendTitleImage(atype, r, c);
      }
      else if(aname.equals("legend_content")) {
         img = gpair.getLegendContentImage(atype, r, c);
      }

      return img;
   }

   /**
    * Process getting face image.
    */
   private void processGetFaceImage(ServiceRequest request, ServiceResponse response,
      PrintWriter out, AnalyticRepository repository, String reqURI)
      throws Exception {
      byte[] bytes = null;
      // The "type" parameter must be one of the four values handled below; otherwise ji stays null
      // and the call that reads its default size throws.
      int type = Integer.parseInt(request.getParameter("type"));
      int face = Integer.parseInt(request.getParameter("id"));
      VSImageable ji = null;

      // 113: gauge, 114: thermometer, 115: sliding scale, 116: cylinder
      if(type == 113) {
	 ji = VSGauge.getGauge(face);
         // A new, empty assembly info gives the preview the default settings of the selected face.
         ji.setAssemblyInfo(new GaugeVSAssemblyInfo());
      }
      else if(type == 114) {
	 ji = VSThermometer.getThermometer(face);
         ji.setAssemblyInfo(new ThermometerVSAssemblyInfo());
      }
      else if(type == 115) {
	 ji = VSSlidingScale.getSlidingScale(face);
         ji.setAssemblyInfo(new SlidingScaleVSAssemblyInfo());
      }
      else if(type == 116) {
         ji = VSCylinder.getCylinder(face);
         ji.setAssemblyInfo(new CylinderVSAssemblyInfo());
      }

      // The preview is always 100 by 100. The face's default size is scaled with its aspect ratio
      // kept, then centered with margins. For example, a scaled size of 100 by 60 gives hmargin 0
      // and vmargin 20.
      Dimension srcSize = ji.getDefaultSize(), tgtSize=new Dimension(100, 100);
      Dimension scale = VSFaceUtil.getEqualScaleSize(srcSize, tgtSize);
      int hmargin = (tgtSize.width - scale.width) / 2;
      int vmargin = (tgtSize.height - scale.height) / 2;
      ((FloatableVSAssemblyInfo) ji.getAssemblyInfo()).setMargin(
         new Insets(vmargin, hmargin, vmargin, hmargin));
      ji.setPixelSize(tgtSize);

      Image img = ji.getContentImage();
      bytes = VSUtil.getImageBytes(img);

      if(bytes == null) {
         return;
      }

      if(response != null) {
         response.setContentType("image/png");
         OutputStream output = response.getOutputStream();
         output.write(bytes);
      }
   }

   /**
    * Process exporting viewsheet request.
    */
   private void processExportViewsheet(ServiceRequest request, ServiceResponse response,
      PrintWriter out, AnalyticRepository repository, String uri)
      throws Exception
   {
      // "format" must be numeric. It picks the exporter and the file type: 0 produces an Excel
      // file, and every other value produces a PowerPoint file.
      int format = Integer.parseInt(request.getParameter("format"));
      boolean matchLayout = "true".equals(request.getParameter("match"));
      String extension, type = "application/octet-stream";
      String name = "";
      String defaultName = "ExportedViewsheet";

      // format 0 is excel, anything else powerpoint
      if(format == 0) {
         extension = "xls";
         type = "application/vnd.ms-excel";
      }
      else {
         extension = "ppt";
         type = "application/vnd.ms-powerpoint";
      }

      RuntimeViewsheet rvs = getRuntimeViewsheet(request);
      AssetEntry entry = rvs == null ? null : rvs.getEntry();
      // The download is named after the viewsheet's asset entry, falling back to
      // "ExportedViewsheet" when there is no runtime viewsheet or entry.
      name = entry == null ? defaultName : entry.getName();

      response.setHeader("extension", extension);

      // Internet Explorer gets a plain URL-encoded filename; other browsers get the extended
      // filename* form, which declares UTF-8 so non-ASCII names survive.
      if(HTMLUtil.isIE(request)) {
         response.setHeader("Content-disposition", "attachment; filename=" +
            SUtil.encodeURL(name + "." + extension, "utf-8"));
      }
      else {
         response.setHeader("Content-disposition", "attachment; filename*=utf-8'en-us'" +
            SUtil.encodeURL(name + "." + extension, "utf-8"));
      }
      response.setHeader("Cache-Control", "");
      response.setHeader("Pragma", "");
      response.setContentType(type);

      boolean exportCurrent = "true".equals(request.getParameter("current"));
      String amsIdStr = Tool.byteDecode(request.getParameter("bookmarks"));
      String[] bookmarks = Tool.split(amsIdStr, ",");

      VSExporter exporter = AbstractVSExporter.getVSExporter(format,
         VSEventUtil.getColorScheme());
      exporter.setMatchLayout(matchLayout);
      Viewsheet vs = rvs == null ? null : rvs.getViewsheet();

      // The headers above are already set by this point, but without a viewsheet the request ends
      // in this exception and no file body is written.
      if(vs == null) {
         throw new RuntimeException("Can not find viewsheet: " +
                                 request.getParameter("vid"));
      }

      exporter.setAssetEntry(rvs.getEntry());
      // The "Current View" sheet is exported from a clone of the live viewsheet, so exporting
      // works on that copy.
      ViewsheetSandbox box = new ViewsheetSandbox(
         (Viewsheet) vs.clone(), 2, request.getPrincipal());
      OutputStream output = response.getOutputStream();
      
      // With "current" set to true, the current view is exported first, under the localized title
      // "Current View".
      if(exportCurrent) {
         Catalog catalog = Catalog.getCatalog(request.getPrincipal());
         exporter.export(box, catalog.getString("Current View"));
      }
      
      exporter.setLogExecution(true);
      
      // Each bookmark named in the comma-separated "bookmarks" list is exported next, in list
      // order and numbered from 1, with execution logging switched on only during this loop.
      for(int i = 0; bookmarks != null && i < bookmarks.length; i++) {
        exporter.export(
            new ViewsheetSandbox(rvs.getBookmark(bookmarks[i]), 2, request.getPrincipal()),
            bookmarks[i], i + 1);
        
      }
      
      exporter.setLogExecution(false);  
      // All sheets are gathered first and written to the response in one step, after which the
      // stream is closed.
      exporter.write(output);
      output.flush();
      output.close();
   }

   /**
    * Process exporting worksheet request.
    */
   private void processExportWorksheet(ServiceRequest request, ServiceResponse response,
      PrintWriter out, AnalyticRepository repository, String uri)
      throws Exception
   {
      String type = "application/vnd.ms-excel";
      String extension = "xls";
      String name = "ExportedWorksheet";
      String tname = request.getParameter("tname");
      RuntimeWorksheet rws = getRuntimeWorksheet(request);
      Worksheet ws = rws.getWorksheet();
      AssetQuerySandbox box = rws.getAssetQuerySandbox();
      // Column infos and the table lens come from the sandbox for the table named by "tname"; the
      // worksheet is found from the raw "wid" parameter.
      ItemList columns = box.getColumnInfos(tname, 4);
      TableLens table = box.getTableLens(tname, 4);
      OutputStream output = response.getOutputStream();
      WSExporter exporter = null;

      // large tables are exported as csv
      if(table != null && table.moreRows(5000)) {
         exporter = new CSVWSExporter();
         extension = "csv";
      }
      else {
         exporter = new ExcelWSExporter();
      }

      response.setHeader("extension", extension);
      response.setHeader("Content-disposition", "attachment; filename=" +
         name + "." + extension);
      response.setHeader("Cache-Control", "");
      response.setHeader("Pragma", "");
      response.setContentType(type);
      // The sheet is always prepared; when the table lens is null, it is written without table
      // rows.
      exporter.prepareSheet(tname, ws);

      if(table != null) {
         exporter.writeTable(table, columns);
      }

      exporter.write(output);
      output.flush();
      output.close();
   }

   /**
    * Get gauge image for the specified gauge assembly and size.
    */
   private BufferedImage getGaugeImage(Assembly assembly, int width, int height)
      throws Exception {
      // Same pattern in all four face helpers: take the face id from the assembly info, grow the
      // requested size by the info's margin, then attach the info and render.
      GaugeVSAssemblyInfo info =
         (GaugeVSAssemblyInfo) assembly.getInfo();
      VSGauge gauge = VSGauge.getGauge(info.getFace());
      Insets margin = info.getMargin();

      if(margin != null) {
         // The margin is added on top of the requested size; for example, a width of 200 with left
         // and right margins of 5 renders at 210.
         width += margin.left + margin.right;
         height += margin.top + margin.bottom;
      }

      // The pixel size is set before the assembly info is attached, and both are in place before
      // getContentImage is called.
      gauge.setPixelSize(new Dimension(width, height));
      gauge.setAssemblyInfo(info);

      return gauge.getContentImage();
   }

   /**
    * Get thermometer image for the specified thermometer assembly and size.
    */
   private BufferedImage getThermometerImage(Assembly assembly, int width, int height)
      throws Exception {
      // Mirrors getGaugeImage, but for a thermometer face.
      ThermometerVSAssemblyInfo info = (ThermometerVSAssemblyInfo)
         assembly.getInfo();
      VSThermometer thermometer =
         VSThermometer.getThermometer(info.getFace());
      Insets margin = info.getMargin();

      if(margin != null) {
	 width += margin.left + margin.right;
	 height += margin.top + margin.bottom;
      }

      thermometer.setPixelSize(new Dimension(width, height));
      thermometer.setAssemblyInfo(info);

      return thermometer.getContentImage();
   }

   /**
    * Get sliding scale image for the specified sliding scale assembly and size.
    */
   private BufferedImage getSlidingScaleImage(Assembly assembly, int width, int height)
      throws Exception {
      // Mirrors getGaugeImage, but for a sliding scale face.
      SlidingScaleVSAssemblyInfo info =
         (SlidingScaleVSAssemblyInfo) assembly.getInfo();
      VSSlidingScale scale =
         VSSlidingScale.getSlidingScale(info.getFace());
      Insets margin = info.getMargin();

      if(margin != null) {
         width += margin.left + margin.right;
         height += margin.top + margin.bottom;
      }

      scale.setPixelSize(new Dimension(width, height));
      scale.setAssemblyInfo(info);

      return scale.getContentImage();
   }

   /**
    * Get cylinder image for the specified cylinder assembly and size.
    */
   private BufferedImage getCylinderImage(Assembly assembly, int width, int height)
      throws Exception {
      // Mirrors getGaugeImage, but for a cylinder face.
      CylinderVSAssemblyInfo info =
         (CylinderVSAssemblyInfo) assembly.getInfo();
      VSCylinder cylinder = VSCylinder.getCylinder(info.getFace());
      Insets margin = info.getMargin();

      if(margin != null) {
         width += margin.left + margin.right;
         height += margin.top + margin.bottom;
      }

      cylinder.setPixelSize(new Dimension(width, height));
      cylinder.setAssemblyInfo(info);

      return cylinder.getContentImage();
   }

   /**
    * Get the viewsheet from requst.
    */
   private Viewsheet getViewsheet(ServiceRequest request) throws Exception {
      // Returns null when the request has no "vid" parameter.
      RuntimeViewsheet rvs = getRuntimeViewsheet(request);

      if(rvs == null) {
         return null;
      }

      String name = Tool.byteDecode(request.getParameter("absolutePath"));
      Viewsheet vs = rvs.getViewsheet();

      if(name != null) {
         // "absolutePath" is a dotted chain of embedded viewsheets; for example, "outer.inner"
         // first takes assembly "outer" from the top sheet, then "inner" from that sheet. Each
         // step is cast to Viewsheet.
         String[] tree = Tool.split(name, '.');

         for(int i = 0; i < tree.length; i++) {
            vs = (Viewsheet) vs.getAssembly(tree[i]);
         }
      }

      return vs;
   }

   /**
    * Get the runtime viewsheet from requst.
    */
   private RuntimeViewsheet getRuntimeViewsheet(ServiceRequest request) throws Exception {
      // "vid" is byte-decoded before the lookup; a missing value yields null instead of a lookup.
      String vid = Tool.byteDecode(request.getParameter("vid"));

      if(vid == null) {
         return null;
      }

      Principal principal = request.getPrincipal();

      return vengine.getViewsheet(vid, principal);
   }

   /**
    * Get the runtime worksheet from request.
    */
   private RuntimeWorksheet getRuntimeWorksheet(ServiceRequest request) throws Exception {
      // Unlike "vid", "wid" is passed to the engine as it arrives, with no byte decoding.
      String wsid = request.getParameter("wid");

      if(wsid == null) {
         return null;
      }

      Principal principal = request.getPrincipal();

      return vengine.getWorksheet(wsid, principal);
   }

   /**
    * Process closing view sheet sandboxes.
    */
   private void processCloseVSS(ServiceRequest request, ServiceResponse response,
                                    PrintWriter out, AnalyticRepository repository,
                                    String uri) throws Exception
   {
      // The body must be XML whose first node has a "body" child holding an "xmlContainer"
      // element. Its "vss" entry lists the viewsheet ids separated by semicolons.
      Document doc = Tool.parseXML(request.getInputStream());
      Node root = doc.getFirstChild();
      root = Tool.getChildNodeByTagName(root, "body");
      XMLContainer xmlContainer =
         XMLContainer.createXMLContainer(Tool.getChildNodeByTagName(root, "xmlContainer"));
      String vssIds = (String) xmlContainer.get("vss");
      String[] vss = Tool.split(vssIds, ";");

      Principal principal = request.getPrincipal();

      // Ids are closed in list order; for example, "v1;v2" closes v1 and then v2. Each id is also
      // stored as the request's "vid" parameter before it is closed.
      for(int i = 0; i < vss.length; i++) {
         request.setParameter("vid", vss[i]);
         vengine.closeViewsheet(vss[i], principal);
      }
   }

   /**
    * Reads the multipart upload through the service request's content length, type, headers and
    * input stream, instead of through the wrapped servlet request.
    */
   static class FileUpload2 extends FileUpload {
      public FileUpload2(HttpServiceRequest req) throws IOException {
         super(req.getRequest());
         this.req = req;
         // Parsing happens only here, after req is assigned, because the accessor overrides below
         // read req.
         super.parseRequest();
      }

      protected int getContentLength() {
         return req.getContentLength();
      }

      protected String getContentType() {
         return req.getContentType();
      }

      protected String getHeader(String key) {
         return req.getHeader(key);
      }

      protected ServletInputStream getInputStream() throws IOException {
         return (ServletInputStream) req.getInputStream();
      }

      /**
       * Left empty so that the explicit super.parseRequest() call in the constructor is the only
       * route into the parent's parsing.
       */
      protected void parseRequest() throws IOException {
      }

      private HttpServiceRequest req;
   }

   private final String SERVER_IMAGE = "^SERVER^";
   private final String UPLOADED_IMAGE = "^UPLOADED^";
   private final String EMPTY_IMAGE =
      "/fendato/report/images/emptyimage.gif";
   /**
    * Assigned in the constructor and used by every runtime viewsheet and worksheet lookup and by
    * the close action.
    */
   private ViewsheetService vengine = null;
}
