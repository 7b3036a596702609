/*
 * Routes ad hoc report editing requests from a web client to the AnalyticAssistant engine and
 * writes each answer back as an XML message. process reads the operation name, report ID and
 * element ID from the parameter map and checks that the report has not expired. It then picks one
 * branch per operation, which reads or updates element properties, bindings, formats, highlights,
 * layouts and data sources. Most branches finish through writeResult, which wraps the output in an
 * xmlMessage with a head carrying a success flag and a body holding either text or serialized
 * objects. Getters usually also return a localized catalog from getCatalogMap. getScriptFunctions
 * and getScriptOperators turn tab-indented resource files into maps keyed by section.
 */
package fendato.analytic.web.adhoc;

import fendato.analytic.AnalyticAssistant;
import fendato.analytic.ElementProperties;
import fendato.analytic.HLFieldItemList;
import fendato.analytic.adhoc.AdhocActionMap;
import fendato.analytic.adhoc.info.ImageTreeModel;
import fendato.analytic.web.AnalyticHandler;
import fendato.analytic.web.XMLWebHandler;
import fendato.report.LibManager;
import fendato.report.composition.DateRangeProvider;
import fendato.report.filter.HighlightGroup;
import fendato.report.internal.Common;
import fendato.report.internal.binding.BaseField;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.dataview.DataViewAttr;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.FieldElementInfo;
import fendato.report.internal.info.PageSetupInfo;
import fendato.report.internal.info.ParameterElementInfo;
import fendato.report.internal.info.SectionLensInfo;
import fendato.report.internal.info.TableLayoutOperationInfo;
import fendato.report.internal.info.TabularSheetInfo;
import fendato.report.internal.table.TableFormat;
import fendato.report.internal.table.TableFormatAttr;
import fendato.report.internal.table.TableHighlightAttr;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.ElementIdentity;
import fendato.sree.internal.FieldItemList;
import fendato.sree.internal.SourceEntry;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SRSecurityException;
import fendato.sree.web.RepletService;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.uql.VariableTable;
import fendato.uql.XDataSource;
import fendato.uql.XFactory;
import fendato.uql.XRepository;
import fendato.uql.asset.SourceInfo;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.jdbc.SQLHelper;
import fendato.uql.schema.XTypeNode;
import fendato.uql.schema.XValueNode;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.util.XSourceInfo;
import fendato.util.Catalog;
import fendato.util.ItemList;
import fendato.util.ItemMap;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parse parameters and pass request to related analytic engine
 *
 */
public class AdHocQueryHandler extends XMLWebHandler implements AnalyticHandler {
   /**
    * Handles one request. The __operation__ parameter selects a branch, and every branch writes to
    * the single writer taken from the response, which is flushed once at the end. The reportID,
    * the decoded elementID and the regen flag are shared by the branches, and any branch may
    * ignore them.
    */
   @Override
   public void process(ServiceRequest request, ServiceResponse response, 
      Map param, Element xml) throws Exception 
   {
      String op = (String)param.get("__operation__");
      
      // This check runs before the try block, so a missing operation is not turned into a failure
      // message by the catch below; the exception goes straight to the caller.
      if(op == null) {
         throw new Exception("Invalid operation found: " + op);
      }

      String rid = (String)param.get("reportID");
      // The element ID arrives byte-encoded and is decoded here, while the report ID is used
      // exactly as sent.
      String eid = Tool.byteDecode((String) param.get("elementID"));
      // Only the exact string "true" sets regen, and only setBindingAttr reads it.
      boolean regen = "true".equals(param.get("regen"));

      PrintWriter writer = getWriter(response);
      AnalyticAssistant assistant = getEngine();
      
      SreeLog.print("operation:" + op, SreeLog.DEBUG);

      SreeLog.print("reportID:" + rid, SreeLog.DEBUG);
      SreeLog.print("elementID:" + eid, SreeLog.DEBUG);

      // Any exception thrown inside this block, including the expiry and unsupported-operation
      // exceptions, is logged and written as a failure message of the form "Fail to
      // <op>:<message>".
      try {
         // check expiration
         if(RepletService.getRepletService().isExpired(rid)) {
            SreeLog.print("Report expired: " + rid, SreeLog.INFO);
            throw new Exception(Catalog.getCatalog().getString(
               "viewer.adhocQueryHandler.sessionTimeout"));
         }
         
         // get currently supported functions and operators
         if(op.equals("getFuncsAndOps")) {
            // The functions map goes first and the operators map second, and both are rebuilt from
            // their resource files on every call.
            XMLSerializable[] result = new XMLSerializable[2];
            result[0] = getScriptFunctions();
            result[1] = getScriptOperators();
            writeResult(result, writer);
         }
         // get action map
         else if(op.equals("getActionMap")) {
            XMLSerializable[] result = new XMLSerializable[2];
            // The action map depends on the request principal. The element list below is sent
            // unfiltered, which differs from getAllElements.
            result[0] = AdhocActionMap.getActionMap(request.getPrincipal());
            
            ItemList list = new ItemList();
            ElementIdentity[] elements = assistant.getAllElements(eid, rid);

            // A null element array gives an empty list, not an error.
            if(elements != null) {
               for(int i = 0; i < elements.length; i++) {
                  list.addItem(elements[i]);
               }
            }

            result[1] = list;
            writeResult(result, writer);
         }
         // get localized strings
         else if(op.equals("getLocalizedStrings")) {
            XMLSerializable[] result = new XMLSerializable[1];
            result[0] = getModelCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // get elements of report represented by rid
         else if(op.equals("getAllElements")) {
            XMLSerializable[] result = null;
            // for report and table elements
            result = new XMLSerializable[2];
            ItemList list = new ItemList();
            ElementIdentity[] elements = assistant.getAllElements(eid, rid);

            if(elements != null) {
               for(int i = 0; i < elements.length; i++) {
                  // only find named and editable elements
                  if(elements[i].getID().indexOf("MetaTemplate_") <= -1 ||
                     "EditableRegion".equalsIgnoreCase(elements[i].getParentType()))
                  {
                     list.addItem(elements[i]);
                  }
               }
            }

            result[0] = list;
            result[1] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // get all fonts of jvm
         else if(op.equals("getAllFonts")) {
            XMLSerializable[] result = null;
            // This list comes from Common.getAllFonts and is named "font". getAvailableFonts asks
            // the assistant for its own list instead.
            String[] fonts = Common.getAllFonts();
            ItemList catalog = new ItemList("font");

            for(int i = 0; i < fonts.length; i++) {
               catalog.addItem(fonts[i]);
            }

            result = new XMLSerializable[2];
            result[0] = catalog;
            result[1] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // get available fields
         else if(op.equals("getAvailableFields")) {
            SourceAttr attr = new SourceAttr();
            // getElementsByTagName searches all descendants, so the first filter element anywhere
            // in the request is used. If none exists, item(0) returns null and that null is handed
            // to parseXML.
            NodeList nodeList = xml.getElementsByTagName("filter");
            Element elem = (Element)nodeList.item(0);
            attr.parseXML(elem);

            // For source type 6, the source name is replaced by the element ID before fields are
            // looked up. Other types keep the parsed source.
            if(attr.getType() == 6) {
               attr.setSource(eid);
               attr.setType(6);
            }

            XMLSerializable[] result = new XMLSerializable[2];
            SRPrincipal principal = (SRPrincipal) request.getPrincipal();
            result[0] = assistant.getAvailableFields(attr, rid, principal);

            // add catalog into result if necesssary
            result[1] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // debug utility
         else if(op.equals("debug")) {
            Element dataRef = Tool.getChildNodeByTagName(xml, "msg");

            if(dataRef != null) {
               String msg = Tool.getValue(dataRef);
               SreeLog.print("Flash: " + msg, SreeLog.DEBUG);
            }
         }
         //check datasource is supported by FullOutJoin
         else if(op.equals("getSupportFullOutJoin")) {
            //check is the datasource supported by FullOutJoin
            SourceAttr attr = new SourceAttr();
            NodeList nodeList = xml.getElementsByTagName("filter");
            Element elem = (Element)nodeList.item(0);
            attr.parseXML(elem);

            // Full outer join is reported as supported by default. The answer turns false only
            // when a data source named by the prefix exists and its SQLHelper denies the
            // operation. A failed lookup is logged and leaves the answer true.
            boolean isSupport = true;

            try {
               String dsName = attr.getPrefix();
               XDataSource ds = DataSourceRegistry.getRegistry().getDataSource(dsName);

               if(ds != null) {
                  SQLHelper sqlHelper = SQLHelper.getSQLHelper(ds);

                  if(!sqlHelper.supportsOperation(SQLHelper.FULL_OUTERJOIN)) {
                     isSupport = false;
                  }
               }
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.WARNING);
            }

            // The reply is built by hand as <xml><isSupport>true</isSupport></xml> or with false.
            // It is wrapped in an anonymous XMLSerializable so that writeResult treats it as an
            // array and marks the message successful.
            StringBuffer result = new StringBuffer();
            result.append("<xml>");
            result.append("<isSupport>");
            result.append(isSupport);
            result.append("</isSupport>");
            result.append("</xml>");

            // The anonymous class can read result because that local is never reassigned. Its
            // parseXML does nothing, because the object is only written.
            XMLSerializable serr = new XMLSerializable() {
               public void writeXML(PrintWriter writer) {
                  writer.write(result.toString());
               }

               public void parseXML(Element elem) throws Exception {
                  // do nothing!
               }
            };

            XMLSerializable[] res = new XMLSerializable[1];
            res[0] = serr;

            writeResult(res, writer);
         }
         // get available sources 
         else if(op.equals("getAvailableSources")) {
            SourceAttr sourceAttr = null;
            SourceEntry entry = null;

            // get source attribute of data source/data set if available
            Element filterElem = Tool.getChildNodeByTagName(xml, "filter");

            if(filterElem != null) {
               sourceAttr = new SourceAttr();
               sourceAttr.parseXML(filterElem);
            }

            // get source entry of the specified data source folder if available
            Element entryElem = Tool.getChildNodeByTagName(xml, 
               "sourceEntry");

            if(entryElem != null) {
               entry = new SourceEntry();
               entry.parseXML(entryElem);
            }

            // The source tree comes first and the catalog second. The tree depends on the report,
            // the element, the principal and the optional folder entry and source attribute.
            XMLSerializable[] result = new XMLSerializable[2];
            
            result[0] = assistant.getSourceTreeModel(
               rid, eid, request.getPrincipal(), entry, sourceAttr);
            result[1] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // get available fonts
         else if(op.equals("getAvailableFonts")) {
            XMLSerializable[] result = new XMLSerializable[2];
            ItemList realFonts = assistant.getAvailableFonts();

            result[0] = realFonts;
            result[1] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // get available images
         else if(op.equals("getAvailableImages")) {
            XMLSerializable[] result = new XMLSerializable[2];
            // The catalog is built before the image tree, but it is placed second in the result.
            ItemMap catalog = getCatalogMap(xml, request, assistant);
            result[0] = new ImageTreeModel();
            result[1] = catalog;
            writeResult(result, writer);
         }
         // get predefined date range list
         else if(op.equals("getDateRange")) {
            // The date range provider is looked up by report ID only.
            DateRangeProvider drp = assistant.getDateRange(rid);
            XMLSerializable[] result = new XMLSerializable[2];
            result[0] = drp;
            result[1] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // get predefined named group list
         else if(op.equals("getPredefinedNamedGroup")) {
            // get data ref
            Element dataRefElem = Tool.getChildNodeByTagName(xml, "dataRef");
            // The dataRef element must describe a Field. Any other data ref type fails the cast
            // and ends in the outer catch as a failure message.
            Field ref = (Field) AbstractDataRef.createDataRef(dataRefElem);

            ItemList list = assistant.getPredefinedNamedGroup(ref, rid);

            XMLSerializable[] result = new XMLSerializable[2];
            result[0] = list;
            result[1] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // get available values
         else if(op.equals("getAvailableValues")) {
            // get source info
            NodeList nodeList = xml.getElementsByTagName("filter");
            // The source info is read from the first filter element as a SourceAttr when one
            // exists. Otherwise it is read from the first sourceInfo element as a plain
            // SourceInfo.
            XSourceInfo info;

            if(nodeList.item(0) != null) {
               SourceAttr attr = new SourceAttr();
               NodeList nodeLs = xml.getElementsByTagName("filter");
               Element elem = (Element)nodeLs.item(0);
               attr.parseXML(elem);
               info = attr;
            }
            else {
               info = new SourceInfo();
               NodeList nodeLs = xml.getElementsByTagName("sourceInfo");
               Element elem = (Element)nodeLs.item(0);
               info.parseXML(elem);
            }

            // parse data ref
            ItemList list = null;
            // Values are looked up only when a dataRef element is present and the source info is
            // not empty. Otherwise list stays null and the localized "No available values" text is
            // sent as a failure.
            Element dataRefElem = Tool.getChildNodeByTagName(xml, "dataRef");

            try {
               if(dataRefElem != null && !info.isEmpty()) {
                  Field field = (Field) AbstractDataRef.createDataRef(dataRefElem);

                  // A field without an attribute gets an empty "Values" list. Source type 6 reads
                  // embedded values by field name from the element. All other types run a lookup
                  // that uses the field's data type and the request's variables.
                  if(field.getAttribute() == null) {
                     list = new ItemList("Values");
                  }
                  else if(info.getType() == 6) {
                     list = assistant.getEmbeddedValues(eid, rid,
                        field.getName());
                  }
                  else {
                     VariableTable vars = new VariableTable();
                     Enumeration keys = request.getAttributeNames();

                     // Every request attribute is copied into the variable table under its own
                     // name, so the value lookup can resolve query variables. Each attribute name
                     // is cast to String.
                     while(keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        Object value = request.getAttribute(key);
                        vars.put(key, value);
                     }
                     
                     list = assistant.getAvailableValues(info, 
                        field, request.getPrincipal(), field.getDataType(), rid, vars);
                  }
               }
            }
            catch(Exception ex) {
               // don't popup any error message
               list = new ItemList("Values");
            }

            // Any failure during the lookup above has already been replaced by an empty "Values"
            // list, so the client sees a successful, empty answer rather than an error. A null
            // list can only come from the preconditions that were not met.
            if(list != null) {
               XMLSerializable[] result = new XMLSerializable[1];
               result[0] = list;
               writeResult(result, writer);
            }
            else {
               writeResult(Catalog.getCatalog().getString("No available values"), 
                  writer);
            }
         }
         // get binding info(BindingAttr)
         else if(op.equals("getBindingAttr")) {
            // reset is passed to getBindingAttr as a boolean and is true only for the exact string
            // "true".
            String reset = (String)param.get("reset");
            boolean resetFlag = "true".equals(reset);
            BindingAttr bindingAttr = assistant.getBindingAttr(eid, rid, 
               resetFlag, request.getPrincipal());
            // The data source type comes from a chain: binding, then source attribute, then
            // prefix, then the repository's data source, then its type. A null at any step gives a
            // DataSourceType with an empty type.
            SourceAttr sourceAttr = bindingAttr == null ? null : 
               bindingAttr.getSourceAttr();
            String source = sourceAttr == null ? null : 
               sourceAttr.getPrefix();
            XRepository repository = XFactory.getRepository();
            XDataSource ds = repository == null ? null :
               repository.getDataSource(source);
            String dsType = ds == null ? null : ds.getType();
            DataSourceType dst = dsType == null ? 
               new DataSourceType() : new DataSourceType(dsType);

            // The four slots are the binding, the source list, the data source type and the
            // catalog. A null binding is left out of the body by writeBody.
            XMLSerializable[] result = new XMLSerializable[4];
            result[0] = bindingAttr;
            result[1] = assistant.getAllSource(eid, rid,
               (SRPrincipal)request.getPrincipal(), 15);
            result[2] = dst;
            result[3] = getCatalogMap(xml, request, assistant);

            // An empty table prints no property entries, so this header matches what the
            // two-argument writeResult produces.
            Hashtable props = new Hashtable();
            writeResult(result, writer, props);
         }
         // set binding info
         else if(op.equals("setBindingAttr")) {
            String msg = null;

            try {
               // apply the request's changes to a copy of the current binding attr
               BindingAttr attr = (BindingAttr) assistant.getBindingAttr(
                  eid, rid, false, request.getPrincipal()).clone();
               attr.parseXML((Element) xml.getFirstChild());
               assistant.setBindingAttr(
                  eid, rid, attr, request.getPrincipal(), regen);
            }
            catch(RemoteException ex) {
               if(ex.getCause() instanceof SRSecurityException) {
                  msg = ex.getCause().getMessage();
               }
               else {
                  throw ex;
               }
            }

            // msg stays null on success, which reports success. A RemoteException caused by
            // SRSecurityException sends its message as a failure. Any other exception reaches the
            // outer catch.
            writeResult(msg, writer);
         }
         // get cell binding targets
         else if(op.equals("getCellBindingColumns")) {
            XMLSerializable[] result = new XMLSerializable[1];
            result[0] = assistant.getCellBindingColumns(eid, rid);
            writeResult(result, writer);
         }
         // get DataViewAttr(get col index,available entries of a selected col,
         // available dataviews)
         else if(op.equals("getDataViewAttr")) {
            XMLSerializable[] result = new XMLSerializable[3];
            // The data view attribute depends on the principal, while the list of available data
            // views depends only on the report.
            result[0] = assistant.getDataViewAttr(eid, rid,
               request.getPrincipal());
            result[1] = assistant.getAvailableDataViews(rid);
            result[2] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // set DataViewAttr
         else if(op.equals("setDataViewAttr")) {
            // A fresh DataViewAttr is parsed from the first dataViewAttr element and replaces the
            // element's current one. The null result reports success with an empty body.
            DataViewAttr attribute = new DataViewAttr();
            NodeList nodeList = xml.getElementsByTagName("dataViewAttr");
            Element elem = (Element)nodeList.item(0);
            attribute.parseXML(elem);
            assistant.setDataViewAttr(eid, rid, attribute,
               request.getPrincipal());
            writeResult(null, writer);
         }
         // get element properties
         else if(op.equals("getElementProperties")) {
            XMLSerializable[] result = new XMLSerializable[2];
            result[0] = assistant.getElementProperties(eid, rid,
               request.getPrincipal());
            result[1] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // set element properties
         else if(op.equals("setElementProperties")) {
            // The current properties object supplies the tag name to look for in the request. The
            // request is then parsed onto that same object, which is stored back.
            ElementProperties ep = assistant.getElementProperties(
               eid, rid, request.getPrincipal());
            NodeList nodeList = xml.getElementsByTagName(ep.getTagName());
            Element elem = (Element)nodeList.item(0);
            ep.parseXML(elem);
            assistant.setElementProperties(eid, rid, ep);
            writeResult(null, writer);
         }
         // get general element info (ElementInfo)
         else if(op.equals("getElementInfo")) {
            XMLSerializable[] result = new XMLSerializable[2];
            result[0] = assistant.getElementInfo(eid, rid,
               request.getPrincipal());
            result[1] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // set element info
         else if(op.equals("setElementInfo")) {
            ElementInfo einfo = assistant.getElementInfo(eid, rid,
               request.getPrincipal());
            // Both format properties are nulled before the request is parsed onto the same object,
            // so their final values come only from what parsing sets.
            einfo.setProperty("__format__", null);
            einfo.setProperty("__format_spec__", null);
            NodeList nodeList = xml.getElementsByTagName(einfo.getTagName());
            Element elem = (Element)nodeList.item(0);
            einfo.parseXML(elem);
            assistant.setElementInfo(eid, rid, einfo);
            writeResult(null, writer);
         }
         // get element info specific of ChartElementInfo
         else if(op.equals("getChartConfigInfo")) {
            XMLSerializable[] result = new XMLSerializable[1];
            // Only the chart configuration is returned, with no catalog.
            result[0] = assistant.getChartConfigInfo(eid, rid);
            writeResult(result, writer);
         }
         // get element info specific of table field element(FieldElementInfo)
         else if(op.equals("getFieldElement")) {
            XMLSerializable[] result = new XMLSerializable[3];
            // The source list is requested with a null element ID and the number 2, unlike the
            // element-scoped calls with 15 elsewhere.
            result[0] = assistant.getAllSource(null, rid,
               (SRPrincipal)request.getPrincipal(), 2);
            ElementInfo einfo = assistant.getElementInfo(eid, rid,
               request.getPrincipal());
            result[1] = einfo;
            result[2] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // set field element
         else if(op.equals("setFieldElement")) {
            // The element info must be a FieldElementInfo; any other type fails the cast and ends
            // in the outer catch. It is cleared before parsing, so the stored result reflects only
            // the request.
            FieldElementInfo ei = (FieldElementInfo) assistant.getElementInfo(
               eid, rid, request.getPrincipal());
            ei.clear();
            NodeList nodeList = xml.getElementsByTagName(ei.getTagName());
            Element elem = (Element)nodeList.item(0);
            ei.parseXML(elem);
            assistant.setElementInfo(eid, rid, ei);
            writeResult(null, writer);
         }
         // get table format structure (TableFormat)
         else if(op.equals("getFormat")) {
            // A null table format is reported as the localized getFormatAttrFail message instead
            // of data.
            TableFormat format = assistant.getFormat(eid, rid);

            if(format != null) {
               XMLSerializable[] result = new XMLSerializable[2];
               result[0] = format;
               result[1] = getCatalogMap(xml, request, assistant);
               writeResult(result, writer);
            }
            else {
               writeResult(Catalog.getCatalog().getString(
                  "viewer.adhocQueryHandler.getFormatAttrFail"), writer);
            }
         }
         // set table format structure
         else if(op.equals("setFormat")) {
            // The new format is built from scratch from the tableFormat child, replaces the
            // element's format, and is acknowledged with an empty successful message.
            TableFormat format = new TableFormat();
            Element tf = Tool.getChildNodeByTagName(xml, "tableFormat");
            format.parseXML(tf);
            assistant.setFormat(eid, rid, format);
            writeResult(null, writer);
         }
         // get table format attribute(fonts, colors, etc...)
         else if(op.equals("getFormatAttr")) {
            TableFormatAttr format = assistant.getFormatAttr(eid, rid);
            ItemList catalog = assistant.getAvailableFonts();
            // Data paths are requested under the "format" key. They sit in slot 1 between the
            // format attributes and the fonts.
            ItemList paths = assistant.getAllTableDataPaths(eid, rid, "format");

            // catalog maybe null
            if(format != null || catalog != null) {
               XMLSerializable[] result = new XMLSerializable[4];
               result[0] = format;
               result[1] = paths;
               result[2] = catalog;
               result[3] = getCatalogMap(xml, request, assistant);
               writeResult(result, writer);
            }
            else {
               writeResult(Catalog.getCatalog().getString(
                  "viewer.adhocQueryHandler.getFormatAttrFail"), writer);
            }
         }
         // set table format attribute
         else if(op.equals("setFormatAttr")) {
            TableFormatAttr format = new TableFormatAttr();
            Element tf = Tool.getChildNodeByTagName(xml, "tableFormatAttr");
            format.parseXML(tf);
            assistant.setFormatAttr(eid, rid, format);
            writeResult(null, writer);
         }
         // get highlight structure
         else if(op.equals("getHighlight")) {
            // Text binding decides two things: whether the section's real fields are kept, and
            // whether a binding and its data source type are looked up for the section.
            boolean isBindText = assistant.isBindingText("getTextBinding", rid, eid);
            String shid = assistant.getSectionID(eid, rid);
            HighlightGroup hg = assistant.getHighlight(eid, rid);
            FieldItemList fields = assistant.getAvailableFields(shid, rid);

            // if text binding type is none, AvailableFields should be not
            // empty, therefore a dummy item is generated.
            if(shid == null || (!isBindText) && shid != null) {
               fields = new FieldItemList("AvailableFields");
               fields.addItem(new BaseField(
                  Catalog.getCatalog().getString("node")));
            }

            ItemList fonts = assistant.getAvailableFonts();
            // The binding is looked up by section ID, not element ID, and only when text binding
            // is on. Otherwise it stays null and is left out of the body.
            BindingAttr bindingAttr = isBindText ? 
               assistant.getBindingAttr(shid, rid, false,
               request.getPrincipal()) : null;
            SourceAttr sourceAttr = bindingAttr == null ? null : 
               bindingAttr.getSourceAttr();
            String source = sourceAttr == null ? null : 
               sourceAttr.getPrefix();
            XRepository repository = XFactory.getRepository();
            XDataSource ds = repository == null ? 
               null : repository.getDataSource(source);
            String dsType = ds == null ? null : ds.getType();
            DataSourceType dst = dsType == null ? 
               new DataSourceType() : new DataSourceType(dsType);

            if(hg != null && fonts != null) {
               // The seven slots hold, in order, the highlight group, fields, fonts, binding, data
               // source type, source list and catalog.
               XMLSerializable[] result = new XMLSerializable[7];
               result[0] = hg;
               result[1] = fields;
               result[2] = fonts;
               result[3] = bindingAttr;
               result[4] = dst;
               result[5] = assistant.getAllSource(eid, rid,
                  (SRPrincipal)request.getPrincipal(), 15);
               // send back catalog of localized strings
               result[6] = getCatalogMap(xml, request, assistant);
               writeResult(result, writer);
            }
         }
         // set highlight structure
         else if(op.equals("setHighlight")) {
            HighlightGroup hg = new HighlightGroup();
            Element hge = Tool.getChildNodeByTagName(xml, "HighlightGroup");

            // When the request has no HighlightGroup element, an empty group is stored for the
            // element.
            if(hge != null) {
               hg.parseXML(hge);
            }

            assistant.setHighlight(eid, rid, hg);
            writeResult(null, writer);
         }
         // get table highlight structure
         else if(op.equals("getHighlightAttr")) {
            TableHighlightAttr attribute = assistant.getHighlightAttr(eid, rid);
            HLFieldItemList entities = assistant.getAllHLFields(eid, rid);
            ItemList fonts = assistant.getAvailableFonts();
            BindingAttr bindingAttr = assistant.getBindingAttr(eid, rid, 
               false, request.getPrincipal());
            SourceAttr sourceAttr = bindingAttr == null ? null : 
               bindingAttr.getSourceAttr();
            String source = sourceAttr == null ? null : 
               sourceAttr.getPrefix();
            XRepository repository = XFactory.getRepository();
            XDataSource ds = repository == null ? 
               null : repository.getDataSource(source);
            String datasourceType = ds == null ? null : ds.getType();
            DataSourceType dst = datasourceType == null ? 
               new DataSourceType() : new DataSourceType(datasourceType);
            // Data paths are requested under the "highlight" key and go in the last slot of the
            // result.
            ItemList paths = assistant.getAllTableDataPaths(
               eid, rid, "highlight");

            // A result is sent only when the highlight attribute, a non-empty field list and fonts
            // all exist.
            if(attribute != null && entities != null && !entities.isNull() &&
               fonts != null) 
            {
               XMLSerializable[] result = new XMLSerializable[8];
               result[0] = attribute;
               result[1] = entities;
               result[2] = fonts;
               result[3] = bindingAttr;
               result[4] = dst;
               result[5] = assistant.getAllSource(eid, rid,
                  (SRPrincipal)request.getPrincipal(), 15);
               result[6] = getCatalogMap(xml, request, assistant);
               result[7] = paths;
               writeResult(result, writer);
            }
            else {
               // A field list that reports isNull picks the message asking the user to bind data
               // before defining highlights. Any other missing piece picks the generic
               // getHighlightAttrFail message.
               String msg = entities != null && entities.isNull() ? Catalog.getCatalog().
                  getString("viewer.adhocQueryHandler.bindDataBeforeDefHighlight")
                  : Catalog.getCatalog().
                  getString("viewer.adhocQueryHandler.getHighlightAttrFail");
               writeResult(msg, writer);
            }
         }
         // set table highlight structure
         else if(op.equals("setHighlightAttr")) {
            TableHighlightAttr attribute = new TableHighlightAttr();
            Element th = Tool.getChildNodeByTagName(xml, "tableHighlightAttr");
            attribute.parseXML(th);
            assistant.setHighlightAttr(eid, rid, attribute);
            writeResult(null, writer);
         }
         // get page setup
         else if(op.equals("getPageSetup")) {
            XMLSerializable[] result = new XMLSerializable[2];
            // The page setup comes first and the catalog second.
            result[0] = assistant.getPageSetupInfo(eid, rid);
            result[1] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // set page setup
         else if(op.equals("setPageSetup")) {
            PageSetupInfo info = new PageSetupInfo();
            // The page setup is parsed from the request root itself, not from a named child.
            info.parseXML(xml);
            assistant.setPageSetupInfo(info, eid, rid);
            writeResult(null, writer);
         }
         // get parameter sheet layout
         else if(op.equals("getParameterSheetLayout")) {
            SectionLensInfo slinfo = assistant.getParameterSheetInfo(eid, rid);
            XMLSerializable[] result = new XMLSerializable[3];
            result[0] = slinfo;
            result[1] = assistant.getAllSource(null, rid,
               (SRPrincipal)request.getPrincipal(), 3,
               false);
            result[2] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // set parameterSheet
         else if(op.equals("setParameterSheetLayout")) {
            // When clearParameterSheet is "true", no layout is parsed and null is passed to
            // setParameterSheetInfo. Any other value, including none, parses the SectionLensInfo
            // child.
            String clearParameterSheet = (String) 
               param.get("clearParameterSheet");
            SectionLensInfo info = null;

            // if command is to clear parameter sheet
            if(!"true".equals(clearParameterSheet)) {
               info = new SectionLensInfo();
               Element actualInfo = Tool.getChildNodeByTagName(xml,
                  "SectionLensInfo");
               info.parseXML(actualInfo);
            }
            
            assistant.setParameterSheetInfo(eid, rid, info);
            writeResult(null, writer);
         }
         // check query parameter values
         else if(op.equals("checkVarListValid")) {
            // The check result is an empty string when every value parses, or a localized error
            // message otherwise. It travels as the checkResult header property, while the null
            // body marks the message successful in both cases.
            String checkResult = checkVarListValid(xml);
            Hashtable props = new Hashtable();
            props.put("checkResult", checkResult);
            writeResult(null, writer, props);
         }
         // get SectionLensInfo
         else if(op.equals("getSectionLensLayout")) {
            XMLSerializable[] result = new XMLSerializable[5];
            result[0] = assistant.getSectionLensInfo(eid, rid);
            result[1] = getCatalogMap(xml, request, assistant);
            result[2] = assistant.getCellBindingColumns(eid, rid);

            ItemList autoSizeSettingList = new ItemList("autoSizeSetting");
            // The autosize setting is read from the section.text.autosize server property, which
            // defaults to the string "true". It is sent as a one-item list.
            String autoSize = SreeEnv.getProperty("section.text.autosize",
               "true");
            autoSizeSettingList.addItem(autoSize);
            result[3] = autoSizeSettingList;

            // The field.name property of the element info is sent as a one-item list in the last
            // slot.
            ElementInfo sinfo = assistant.getElementInfo(eid, rid,
               request.getPrincipal());
            ItemList fieldNameSettingList = new ItemList("fieldNameSetting");
            fieldNameSettingList.addItem(sinfo.getProperty("field.name"));
            result[4] = fieldNameSettingList;

            writeResult(result, writer);
         }
         // set sectionLensLayout
         else if(op.equals("setSectionLensLayout")) {
            SectionLensInfo info = new SectionLensInfo();
            Element actualInfo = Tool.getChildNodeByTagName(xml, 
               "SectionLensInfo");
            info.parseXML(actualInfo);
            assistant.setSectionLensInfo(info, eid, rid);
            writeResult(null, writer);
         }
         // get table layout
         else if(op.equals("getTableLayout")) {
            String reset = (String) param.get("reset");
            XMLSerializable[] result = new XMLSerializable[2];
            // The table layout is read for the element, and the catalog goes second.
            result[0] = assistant.getTableLayoutInfo(eid, rid);
            result[1] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // modify table layout
         else if(op.equals("modifyTableLayout")) {
            TableLayoutOperationInfo operationInfo =
               new TableLayoutOperationInfo();
            // The layout operation is parsed from the request root. The result is the layout as
            // modifyTableLayoutInfo returns it after the change.
            operationInfo.parseXML(xml);
            XMLSerializable[] result = new XMLSerializable[2];
            result[0] = assistant.modifyTableLayoutInfo(eid, rid, operationInfo);
            result[1] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // get TabularSheetInfo
         else if(op.equals("getTabularSheetLayout")) {
            XMLSerializable[] result = new XMLSerializable[3];

            ItemList ratio = new ItemList("ratio");
            // The HTML ratios are sent as strings from the server properties html.ratio.x and
            // html.ratio.y, which default to "1.3" and "1.2".
            String x = SreeEnv.getProperty("html.ratio.x", "1.3");
            String y = SreeEnv.getProperty("html.ratio.y", "1.2");
            ratio.addItem(x);
            ratio.addItem(y);

            result[0] = assistant.getTabularSheetInfo(eid, rid);
            result[1] = ratio;
            result[2] = getCatalogMap(xml, request, assistant);
            writeResult(result, writer);
         }
         // set tabularSheetLayout
         else if(op.equals("setTabularSheetLayout")) {
            TabularSheetInfo info = new TabularSheetInfo();
            Element actualInfo = Tool.getChildNodeByTagName(xml,
               "TabularSheetInfo");
            info.parseXML(actualInfo);
            // After storing, the layout is read back, so the client receives what the assistant
            // holds rather than an echo of its request.
            assistant.setTabularSheetInfo(info, eid, rid);
            XMLSerializable[] result = new XMLSerializable[1];
            result[0] = assistant.getTabularSheetInfo(eid, rid);
            writeResult(result, writer);
         }
         //get table styles
         else if(op.equals("getTableStyles")) {
            XMLSerializable[] result = new XMLSerializable[1];
            // Null styles give an empty "styles" list.
            String[] styles = assistant.getTableStyles(rid);
            ItemList list = new ItemList("styles");

            if(styles != null) {
               for(int i = 0; i < styles.length; i++) {
                  list.addItem(styles[i]);
               }
            }

            result[0] = list;
            writeResult(result, writer);
         }
         else {
            // Unknown operations are thrown here and turned into a failure message by the catch
            // below.
            throw new Exception("Unsupported operation found: " +
               op);
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         // The text is escaped with Tool.escape because writeBody prints strings raw inside the
         // body. Example: op "setFormat" with message "bad" gives "Fail to setFormat:bad", and a
         // null message gives "Fail to setFormat:null".
         writeResult(Tool.escape("Fail to " + op + ":" + ex.getMessage()), writer);
      }

      // The writer is flushed after both successful and caught-failure paths.
      writer.flush();
   }

   // check param properties: values, defaultValue
   private String checkVarListValid(Element xml) throws Exception {
      // The parameterElementInfo child is parsed outside the inner try, so a failure there
      // propagates to process and becomes a "Fail to" message. It does not produce the data-format
      // text.
      Element parameterInfoEle = Tool.getChildNodeByTagName(xml,
         "parameterElementInfo");
      ParameterElementInfo inputInfo = new ParameterElementInfo();
      inputInfo.parseXML(parameterInfoEle);
      

      try{
         Object[] values = inputInfo.getValues();
         String defaultValue = inputInfo.getDefaultValue();
         XTypeNode typeNode = inputInfo.getTypeNode();
         
         // Without a type node nothing is checked and the method returns an empty string, which
         // means valid.
         if (typeNode != null) {
            // One value node of the declared type is reused for every parse. Only whether parsing
            // succeeds matters, and the parsed values are discarded.
            XValueNode valueNode = (XValueNode) typeNode.newInstance();
            // 1. check default value
            if(defaultValue != null && !defaultValue.equals("")) {
               valueNode.parse(defaultValue);
            }

            if(values != null && values.length != 0) {
               // 2. check each value
               for (int i=0; i<values.length; i++) {
                  // Null and empty entries are skipped. Each remaining value is cast to String, so
                  // a non-String value throws and is reported like a format error.
                  if(values[i] != null && !"".equals(values[i])) {
                     valueNode.parse((String)values[i]);
                  }
               }
            }
         }
      } catch(Exception e) {
         // The first value that fails to parse stops the check. Its exception message is inserted
         // into the localized common.dataFormatErrorParam text.
         return Catalog.getCatalog().getString("common.dataFormatErrorParam",
            e.getMessage());
      }

      return "";
   }

   /**
    * Prints a time-of-day stamp from java.sql.Time and then the object's XML to standard error.
    */
   private void debug(XMLSerializable obj) {
      PrintWriter writer = new PrintWriter(System.err);

      writer.println("______debug at " + new Time(
         System.currentTimeMillis()));
      obj.writeXML(writer);
      writer.flush();
   }

   /**
    * Write result.
    * @param result <tt>String</tt> or <tt>XMLSerializable[]</tt>
    */
   private void writeResult(Object result, PrintWriter writer) {
      // Delegates with no header properties.
      writeResult(result, writer, null);
   }

   private void writeResult(Object result, PrintWriter writer, Map values) {
      // pause briefly before writing
      try {
         // Any exception from the sleep, including interruption, is swallowed, and writing goes
         // ahead.
         Thread.sleep(1L);
      }
      catch(Exception ex) {
         // ignore it
      }

      writer.print("<xmlMessage>");
      // Success is false only when the result is a String. A null result or an XMLSerializable
      // array counts as success. Example: writeResult(null) gives true with an empty body, and a
      // localized error text gives false with that text as the body.
      writeHeader(writer, !(result instanceof String) || result == null, values);
      writeBody(writer, result);
      writer.print("</xmlMessage>");
   }

   // head
   private void writeHeader(PrintWriter writer, boolean success, Map values) {
      // The head always carries the __successful__ flag. Each map entry follows as a property with
      // its name and value in CDATA sections, printed with their string forms.
      writer.print("<head>");
      writer.print("<__successful__>");
      writer.print(success);
      writer.print("</__successful__>");

      if(values != null) {
         for(Object key : values.keySet()) {
            Object value = values.get(key);
            writer.print("<property>");
            writer.print("<name><![CDATA[" + key + "]]></name>");
            writer.print("<value><![CDATA[" + value + "]]></value>");
            writer.print("</property>");
         }
      }

      writer.print("</head>");
   }

   // body
   private void writeBody(PrintWriter writer, Object result) {
      writer.print("<body>");

      // A String is printed as is. Otherwise the result must be an XMLSerializable array, and each
      // non-null entry writes its XML in array order, so empty optional slots simply disappear
      // from the body.
      if(result != null) {
         if(result instanceof String) {
            writer.print((String) result);
         }
         else {
            XMLSerializable[] data = 
               (XMLSerializable[]) result;

            for(int i = 0; i < data.length; i++) {
               if(data[i] != null) data[i].writeXML(writer);
            }
         }
      }

      writer.print("</body>");
   }
   /**
    * Works the same way as getCatalogMap but asks the assistant for the model catalog. Any
    * exception, such as a missing catalog element, gives null, which writeBody then leaves out.
    */
   private ItemMap getModelCatalogMap(Element xml, ServiceRequest request, AnalyticAssistant assistant)
      throws Exception
   {
      try {
         ItemList catalog = new ItemList("catalog");
         Element catregsistryEle = Tool.getChildNodeByTagName(xml, "catalog");
         catalog.parseXML(catregsistryEle);
         ItemMap catalogMap = assistant.getModelCatalogMap(catalog, request.getPrincipal());
         catalogMap.setName("catalog");
         return catalogMap;
      }
      catch(Exception ex) {
         return null;
      }
   }
   
   /**
    * Gets catalog if necessary.
    */
   private ItemMap getCatalogMap(Element xml, ServiceRequest request, AnalyticAssistant assistant)
      throws Exception
   {
      // Parses the client's catalog list from the catalog child and asks the assistant for the
      // viewer catalog for the principal. The map is renamed "catalog". Any failure returns null,
      // so the catalog slot is dropped silently.
      try {
         ItemList catalog = new ItemList("catalog");
         Element catregsistryEle = Tool.getChildNodeByTagName(xml, "catalog");
         catalog.parseXML(catregsistryEle);
         ItemMap catalogMap = assistant.getViewerCatalogMap(catalog, 
            request.getPrincipal());
         catalogMap.setName("catalog");
         return catalogMap;
      }
      catch(Exception ex) {
         return null;
      }
   }

   // get currently supported functions
   private ItemMap getScriptFunctions() {
      // A single resource path is listed. Each path in the array is parsed in turn into the same
      // map.
      String[] files = new String[] {
         "/fendato/report/design/jsFunctions.tree"
      };

      ItemMap funcs = new ItemMap();
      funcs.setName("Functions");

      for(int kk = 0; kk < files.length; kk++) {
         try(InputStream fi = getClass().getResourceAsStream(files[kk]);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fi)))
         {

            String line;
            String section = "";
            StringBuffer template = new StringBuffer();

            // Lines that do not start with a tab are section headings, and tab-started lines are
            // entries of the current section. Example: "\tfoo(a)\tFoo;" is trimmed to
            // "foo(a)\tFoo;", loses the ";", has its tab turned into ";" giving "foo(a);Foo", and
            // gets "^" appended.
            while((line = reader.readLine()) != null) {
               // skip empty lines and lines referring to ENV_REPORT
               if(line != null && line.length() != 0 &&
                  line.indexOf("ENV_REPORT") <= 0) {
                  if(line.charAt(0) == '\t') {
                     line = Tool.replace(line.trim(), ";", "");
                     template.append(Tool.replace(line, "\t", ";"));
                     template.append("^");
                  }
                  else {
                     // A section's entries are stored when the next heading line is read, or
                     // after the loop for the last section if it has entries.
                     // Every entry ends with "^", so the final character is removed.
                     if(!section.equals("")) {
                        String functions = template.toString();

                        if(functions.lastIndexOf("^") >= 0) {
                           functions = functions.substring(0,
                              functions.length() - 1);
                        }

                        // A heading followed directly by another heading stores an empty string
                        // for the first one, since its template is empty.
                        funcs.putItem(section, functions);
                     }

                     section = line.trim();
                     template.delete(0, template.length());
                  }
               }
            }

            if(!section.equals("") && template.length() > 0) {
               String functions = template.toString();

               if(functions.lastIndexOf("^") >= 0) {
                  functions = functions.substring(0, functions.length() - 1);
               }

               funcs.putItem(section, functions);
            }
         }
         catch(Exception exc) {
            // The warning logs a catalog key, not the exception. Sections stored before the
            // failure stay in the map, and a missing resource also ends up here.
            SreeLog.print("viewer.adhocQueryHandler.errloadingfuncs", SreeLog.WARNING);
         }
      }

      // add user defined function
      if(Tool.isComponentAvailable("Report")) {
         LibManager mgr = LibManager.getManager();
         Enumeration keys = mgr.getScripts();
         List<String> fnames = new ArrayList<>();

         while(keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String fname = mgr.getScript(key);

            if (fname == null || fname.length() <= 0) {
               continue;
            }

            fnames.add(key);
         }

         // Each name becomes "name();name()", and the entries are joined with "^". Example: keys
         // f1 and f2 give "f1();f1()^f2();f2()" under the localized "User Defined" group.
         if(fnames.size() > 0) {
            // add group "User Defined"
            String group = Catalog.getCatalog().getString("User Defined");
            StringBuffer functions = new StringBuffer();

            for(int i = 0; i < fnames.size(); i++) {
               String key = fnames.get(i) + "()";
               functions.append(key + ";" + key);

               if(i != fnames.size() - 1) {
                  functions.append("^");
               }
            }

            funcs.putItem(group, functions);
         }
      }

      return funcs;
   }

   // get currently supported operators
   private ItemMap getScriptOperators() {
      ItemMap ops = new ItemMap();
      ops.setName("Operators");

      // Operator entries are parsed into symbol;first part;last part and joined with "$" within a
      // section. Each entry line needs a tab after its symbol; otherwise substring throws and the
      // catch ends parsing, keeping the sections read so far.
      try(InputStream fi = getClass().getResourceAsStream("/fendato/report/design/jsOperators.tree");
          BufferedReader reader = new BufferedReader(new InputStreamReader(fi)))
      {

         String line;
         String section = "";
         StringBuffer template = new StringBuffer();

         while((line = reader.readLine()) != null) {
            if(line != null && line.length() != 0 &&
               template.toString() != null)
            {
               if(line.charAt(0) == '\t') {
                  // first is symbol, second is name
                  // format data
                  line = line.trim();

                  // Example: "\t&&\tlogical\tand" is trimmed to "&&\tlogical\tand". The first tab
                  // is at 2, giving "&&;". The rest "logical\tand" splits at its last tab into
                  // "&&;logical;and".
                  int pos = line.indexOf("\t");
                  StringBuffer temStr = new StringBuffer();
                  temStr.append(line.substring(0, pos));
                  temStr.append(";");

                  line = line.substring(pos + 1);
                  int strLen = line.length();
                  pos = line.lastIndexOf("\t");

                  // When the rest has no tab, the last space is used as the split point instead.
                  if(pos >= strLen || pos < 0) {
                     pos = line.lastIndexOf(" ");

                  }

                  // A rest of exactly "in", or a rest with no tab or space in section "Misc", is
                  // kept whole after a blank middle part. Example: "\tin\tin" gives "in; ;in".
                  if(line.equals("in") ||
                     (section.equals("Misc") && pos < 0))
                  {
                     temStr.append(" ;");
                     temStr.append(line);
                  }
                  else {
                     temStr.append(line.substring(0, pos));
                     temStr.append(";");
                     temStr.append(line.substring(pos + 1));
                  }

                  template.append(temStr.toString());
                  template.append("$");
               }
               else {
                  if(!section.equals("")) {
                     String oper = template.toString();
                     if(oper.lastIndexOf("$") >= 0) {
                        oper = oper.substring(0, oper.length() - 1);
                     }

                     ops.putItem(section, oper);
                  }

                  section = line.trim();
                  template.delete(0, template.length());
               }
            }
         }

         // The last section is stored even when it has no entries, unlike the function parser,
         // which needs a non-empty template.
         if(!section.equals("")) {
            String oper = template.toString();

            if(oper.lastIndexOf("$") >= 0) {
               oper = oper.substring(0, oper.length() - 1);
            }

            ops.putItem(section, oper);
         }
      }
      catch(Exception exc) {
         // Logs a catalog key, and the map returned holds whatever sections were stored before the
         // failure.
         SreeLog.print("viewer.adhocQueryHandler.errloadingops", SreeLog.WARNING);
      }

      return ops;
   }

   /**
    * Data source type sent to the client.
    */
   class DataSourceType implements XMLSerializable {
      /**
       * The default constructor gives an empty type, used when no data source could be resolved
       * for a binding.
       */
      public DataSourceType() {
         type = "";
      }

      public DataSourceType(String type) {
         this.type = type;
      }

      @Override
      public void parseXML(Element proots) throws Exception {
         // Reads the type from the element's type attribute.
         type = Tool.getAttribute(proots, "type");
      }

      @Override
      public void writeXML(PrintWriter writer) {
         // Writes a datasource element whose type attribute holds the type string as is, followed
         // by a line break.
         writer.print("<datasource type=\"" + type + "\">");
         writer.println("</datasource>");
      }

      /**
       * Set by the constructors and replaced by parseXML.
       */
      private String type;
   }
}
