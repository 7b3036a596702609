package fendato.analytic.web.olap;

import fendato.analytic.AnalyticAssistant;
import fendato.analytic.web.AnalyticHandler;
import fendato.analytic.web.XMLWebHandler;
import fendato.report.ReportSheet;
import fendato.report.TableDataPath;
import fendato.report.internal.binding.BindingOption;
import fendato.report.internal.binding.ChartOption;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.binding.CrosstabOption;
import fendato.report.internal.binding.CubeBindingAttr;
import fendato.report.internal.binding.DerivedMeasureRef;
import fendato.report.internal.binding.DimensionRef;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.MeasureRef;
import fendato.report.internal.info.ChartElementInfo;
import fendato.report.internal.info.CubeElementInfo;
import fendato.report.internal.olap.InvalidDrillOperationException;
import fendato.report.internal.olap.OlapBindingState;
import fendato.report.internal.olap.OlapModelController;
import fendato.report.internal.olap.OlapRenderController;
import fendato.report.io.Builder;
import fendato.sree.AnalyticRepository;
import fendato.sree.BasicReplet;
import fendato.sree.SreeLog;
import fendato.sree.internal.AnalyticEngine;
import fendato.sree.internal.AnalyticRegistry;
import fendato.sree.internal.RuntimeReplet;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SecurityEngine;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.uql.ConditionList;
import fendato.uql.VariableTable;
import fendato.uql.XCube;
import fendato.uql.XDataService;
import fendato.uql.XDimension;
import fendato.uql.XDomain;
import fendato.uql.XFactory;
import fendato.uql.XRepository;
import fendato.uql.erm.DataRef;
import fendato.uql.erm.XDataModel;
import fendato.uql.util.OlapMessage;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * OlapHandler handles HTTP requests for cube table analytic element editing.
 */
public class OlapHandler extends XMLWebHandler implements AnalyticHandler  {
   /**
    * Constructor.
    */
   public OlapHandler() {
      // create a controllers and an element table
      controllers = new HashMap();
      renderControllers = new HashMap();
      bindingAttrs = new HashMap();
      infos = new HashMap();

      engine = getEngine();

      // If the lookup throws, xengine and conn stay null. Cube changes and cube filtering then
      // fail per request.
      try {
         // initialize the connection
         xengine = XFactory.getRepository();
         conn = XFactory.getDataService();
      }
      catch(RemoteException e) {
         SreeLog.print(e, SreeLog.ERROR);
      }
   }

   // page level requests are not handled
   public void process(ServiceRequest req, ServiceResponse res)
      throws Exception
   {
   }

   /**
    * Process the action.
    */
   public void process(ServiceRequest req, ServiceResponse res,
                       Map parms, Element element)
      throws Exception
   {
      // get the operation string from the cmd string
      String operation = (String) parms.get("__operation__");
      // get the table element info data
      String reportID = (String) parms.get("reportID");
      String elementID = (String) parms.get("elementID");
      String sessionID = req.getRequestedSessionId();
      // concatenate the sessionID and elementID to generate the hashkey
      String hashKey = sessionID.toString() + reportID + elementID;

      // log what operation we think we're doing
      SreeLog.print("operation:" + operation, SreeLog.DEBUG);
      SreeLog.print("reportID:" + reportID, SreeLog.DEBUG);
      SreeLog.print("elementID:" + elementID, SreeLog.DEBUG);
      SreeLog.print("sessionID:" + sessionID, SreeLog.DEBUG);

      PrintWriter writer = getWriter(res);
      boolean success = true;
      String message = null;
      Principal user = req.getPrincipal();
      // Create objects and set them to null as placeholders for objects
      // we need later on but the compiler says may not be set with certainty
      // this not true in this case, but it's easier to do this than to fool the
      // compiler
      OlapModelController controller = null;
      OlapRenderController renderer = null;
      CubeBindingAttr model = null;
      CubeElementInfo info = null;
      OlapBindingState newState = null;
      DataRef dataRef = null;
      // if a user is clearing the table element we need to clear out the data
      // for that session id; it is assumed that the table heading forms page
      // is the page where this happens.
      if(operation.equals("getCurrentState")) {
         // Dropping the session state here makes the block below reload the saved binding from the
         // engine. Reopening the editor therefore starts from the stored settings, not from
         // unsaved edits.
         clearSession(hashKey);
      }

      // get the appropriate controller
      controller = (OlapModelController) controllers.get(hashKey);
      renderer = (OlapRenderController) renderControllers.get(hashKey);
      // get the table binding attributes
      model = (CubeBindingAttr) bindingAttrs.get(hashKey);

      try {
         // No stored binding means this session has not edited this element yet. The binding and
         // info are cloned once for editing, and a second clone of each is kept as the revert
         // point.
         if(model == null) {
            // clone the model and the info attributes so that the user can
            // revert back to the initial settings
            model = (CubeBindingAttr) engine.getBindingAttr(elementID,
                                                            reportID, false, true, user).clone();
            info = (CubeElementInfo) engine.getAnalyticRepository().
               getElementInfo(elementID, reportID, user).clone();
            // keep a reference to binding attrs so the user can revert
            bindingAttrs.put(hashKey, model.clone());
            // keep a reference to info so the user can revert
            infos.put(hashKey, info.clone());
            // set tableBindingAttributes to be the model that is associated
            // and create a model state
            controller = new OlapModelController(model, info, catalog, sessionID,
                                                 user);
            controller.getBindingState();
            // add a controller to the controller collection to the controller set
            controllers.put(hashKey, controller);
            // add a rendercontroller to the controller collection to the controller set
            renderer = new OlapRenderController();
            // tempFiles must hold a Vector for this key before createNewReport appends
            // drill-through report files to it.
            renderControllers.put(hashKey, renderer);
            // add a reference for temp files
            tempFiles.put(hashKey, new Vector());
         }
      }
      catch(Exception exc) {
         success = false;
         SreeLog.print(exc, SreeLog.ERROR);
         message = exc.getMessage();
      }
      // Loading failed, so only the error message is sent and no controller state is touched.
      if(!success) {
         writeStartingTag(writer, success);
         writer.print(message);
         writeClosingTag(writer);
         return;
      }

      try {
         // if the user is clearing a tableelementsession, clear the requested id
         if(operation.equals("clearSession")) {
            clearSession(hashKey);
            writeStartingTag(writer, true);
            writeClosingTag(writer);
            return;
         }
         // else they are getting the current binding state
         else if(operation.equals("getCurrentState")) {
            sendCurrentBindingState(controller, writer, reportID, elementID,
                                    hashKey, user, success, message, req);
            return;
         }
         // handle the "All Done" case when the user hit reset
         else if(operation.equals("resetBinding")) {
            // get a clone of the original bindings
            try {
               // The stored originals are cloned again, so they stay unchanged and a later reset
               // can still return to them. Variables and user variables are cleared as well.
               model = (CubeBindingAttr) ((CubeBindingAttr) bindingAttrs.get(hashKey)).clone();
               // get a clone of the original info attributes
               info = (CubeElementInfo) ((CubeElementInfo) infos.get(hashKey)).clone();
               // reset to the initial settings
               controller.setModel(model);
               controller.setInfo(info);
               controller.setVariableTable(null);
               controller.setUserVariables(new ArrayList());
            }
            catch(Exception exc) {
               success = false;
               SreeLog.print(exc, SreeLog.ERROR);
               message = exc.getMessage();
            }
            // send the current binding state
            sendCurrentBindingState(controller, writer, reportID, elementID,
                                    hashKey, user, success, message, req);
            return;
         }
         // handle the "All Done" case
         else if(operation.equals("setBindingAttr")) {
            String bindingType = "Table";
            int chartStyle = -1;

            try {
               // A missing or non-numeric chartStyle leaves -1, which keeps the binding type
               // "Table". Integer.parseInt(null) also throws NumberFormatException.
               chartStyle = Integer.parseInt(Tool.getAttribute(element, "chartStyle"));
            }
            catch (NumberFormatException exc) { }

            if (chartStyle >= 0) {
               bindingType = "Chart";
            }

            model = controller.getModel();
            CrosstabAttr crosstab = model.getCrosstabAttr();
            BindingOption option = model.getBindingOption();

            // for a OLAP table, setting table binding info means to reset
            // the binding option
            if (bindingType.equals("Table")) {
               // An existing crosstab option is kept with its settings. Any other option is
               // replaced by a new one.
               if (!(option instanceof CrosstabOption)) {
                  option = new CrosstabOption();
               }

               ((CrosstabOption) option).setKeepColHeader(true);
            }
            else if (bindingType.equals("Chart")) {
               // An existing chart option is kept. Any other option is replaced.
               if (!(option instanceof ChartOption)) {
                  option = new ChartOption();
               }
            }

            model.setBindingOption(option);

            // update analytic elements.
            engine.getAnalyticRepository().
               setElementInfo(controller.getInfo(), elementID, reportID);
            // The info is written before the binding attributes, and both take the controller's
            // current edits as the new saved settings.
            engine.setBindingAttr(elementID, reportID, model, user);

            String cl = Tool.getAttribute(element, "doneClose");

            // After a successful save, the session state is dropped only when the client asks to
            // close. Otherwise editing continues on the same controller.
            if ("true".equals(cl)) {
               clearSession(hashKey);
            }

            // send back a message that the operation was successful
            writeStartingTag(writer, true);
            writeClosingTag(writer);
            return;
         }

         // Resolved for every remaining operation. It can be null, in which case operations that
         // need it fail and are reported as failed.
         dataRef = getDataRef(controller, element);

         if (operation.equals("swapHeaders")) {
            newState = controller.swapHeaders();
         }
         else if (operation.equals("changeChartStyle")) {
            int chartStyle = Integer.parseInt(Tool.getAttribute(element, "chartStyle"));
            // show the crosstab by default, the chart if a chart style is set
            int displayType = 1;

            if (chartStyle >= 0) {
               ChartElementInfo cinfo = (ChartElementInfo) controller.getInfo().getChartInfo();

               if (cinfo != null && cinfo.getChartDescriptor() != null) {
                  // The chart is shown only when chart info and a chart descriptor exist.
                  // Otherwise the crosstab stays shown even for a valid chart style.
                  displayType = 2;
                  cinfo.getChartDescriptor().setChartStyle(chartStyle);
               }
            }

            controller.getInfo().setDisplayType(displayType);
            newState = controller.getBindingState();
         }
         // handle editing of a measure's conditions
         else if(operation.equals("editMeasureConditions")) {
            ConditionList conditionList = new ConditionList();
            conditionList.parseXML(Tool.getChildNodeByTagName(element, "conditions"));

            VariableTable vars = controller.getVariableTable();
            // Values sent in the request replace same-named entries. Variables already set on the
            // controller that are not in the request are kept.
            VariableTable vars2 = mergeVariableTables(vars, Tool.getChildNodeByTagName(element, "Variables"));
            controller.setVariableTable(vars2);
            newState = controller.setMeasureConditions((MeasureRef) dataRef, conditionList);
         }
         else if(operation.equals("refreshParameters")) {
            // Unlike editMeasureConditions, this starts from an empty table, so variables not sent
            // with the request are dropped.
            VariableTable vars = new VariableTable();
            vars = mergeVariableTables(vars, Tool.getChildNodeByTagName(element, "Variables"));
            controller.setVariableTable(vars);
            newState = controller.refreshParameters(controller.getVariableTable());

            // refresh report table parameters
            AnalyticRepository repository = SUtil.getRepletRepository();

            // The report's own replet is refreshed with the same variables and re-executed only
            // when the repository is an AnalyticEngine and the report is loaded.
            if(repository instanceof AnalyticEngine) {
               RuntimeReplet runtimeReplet = ((AnalyticEngine) repository).getReplet(reportID);

               if(runtimeReplet != null) {
                  BasicReplet replet = (BasicReplet) runtimeReplet.getMainReplet();
                  replet.refreshVariableTable(vars);
                  replet.reexecute();
               }
            }
         }
         // handle clearing of a measure's conditions
         else if(operation.equals("clearMeasureConditions")) {
            newState = controller.clearMeasureConditions((MeasureRef) dataRef);
         }
         // handle deletion of a derived measure
         else if(operation.equals("deleteDerivedMeasure")) {
            newState = controller.deleteDerivedMeasure((DerivedMeasureRef) dataRef);
         }
         // handle creation of a derived measure
         else if(operation.equals("createDerivedMeasure")) {
            newState = controller.createDerivedMeasure((DerivedMeasureRef) dataRef);
         }
         // handle editing/renaming of a derived measure
         else if(operation.equals("updateDerivedMeasure")) {
            String oldName = Tool.getAttribute(element, "oldName");
            newState = controller.updateDerivedMeasure((DerivedMeasureRef) dataRef,
                                                       oldName);
         }
         // handle adding of a measure
         else if(operation.equals("addMeasure")) {
            String itemIndex = Tool.getAttribute(element, "index");

            // With an index the measure is inserted at that position. Without one it is appended.
            if(itemIndex != null) {
               int index = Integer.parseInt(itemIndex);
               newState = controller.insertMeasure((MeasureRef) dataRef, index);
            }
            else {
               newState = controller.addMeasure((MeasureRef) dataRef);
            }
         }
         // handle removing of a measure
         else if(operation.equals("removeMeasure")) {
            newState = controller.removeMeasure((MeasureRef) dataRef);
         }
         // handle adding of a row header
         else if(operation.equals("addRowHeader")) {
            int index = Integer.parseInt(Tool.getAttribute(element, "index"));
            newState = controller.addRowHeader((DimensionRef) dataRef, index);
         }
         // handle removing of a row header
         else if(operation.equals("removeRowHeader")) {
            newState = controller.removeRowHeader((DimensionRef) dataRef);
         }
         // handle adding of a col header
         else if(operation.equals("addColHeader")) {
            int index = Integer.parseInt(Tool.getAttribute(element, "index"));
            newState = controller.addColumnHeader((DimensionRef) dataRef, index);
         }
         // handle removing of a col header
         else if(operation.equals("removeColHeader")) {
            newState = controller.removeColumnHeader((DimensionRef) dataRef);
         }
         // handle drilling down
         else if(operation.equals("drillDown")) {
            // Looked up by name, so the drill works on the model's existing header when there is
            // one, not on the parsed copy.
            DimensionRef dim = getDimensionByName(controller.getModel(),
                                                  dataRef.getName());
            // the value holds the row and column of the cell, separated by "_"
            String[] cell = Tool.getAttribute(element, "value").split("_");
            newState = controller.drillDown(dim,
               controller.getData(Integer.parseInt(cell[0]), Integer.parseInt(cell[1])));
         }
         // handle drilling up
         else if(operation.equals("drillUp")) {
            newState = controller.drillUp((DimensionRef) dataRef);
         }
         else if(operation.equals("drillAcross")) {
            String value = Tool.getAttribute(element, "value");
            newState = controller.drillAcross((DimensionRef) dataRef, value);
         }
         else if(operation.equals("drillBy")) {
            String dimName = Tool.getAttribute(element, "newDimension");
            DimensionRef newDim = getDimensionByName(controller.getModel(),
                                                     dimName);
            newState = controller.drillBy((DimensionRef) dataRef, newDim);
         }
         // handle drilling through
         else if(operation.equals("drillThrough")) {
            String value;
            String name;
            Hashtable headerValues = new Hashtable();
            Element dimensionsEle = Tool.getChildNodeByTagName(element,
                                                               "dimensions");
            NodeList dimList = Tool.getChildNodesByTagName(dimensionsEle,
                                                           "Dimension");
            // One header slot for each Dimension child, filled in document order.
            DimensionRef[] headers = new DimensionRef[dimList.getLength()];
            CubeBindingAttr attr = controller.getModel();

            for(int i = 0; i < dimList.getLength(); i++) {
               Element dimensionEle = (Element) dimList.item(i);
               name = Tool.getValue(Tool.getChildNodeByTagName(dimensionEle,
                                                               "name"));
               value = Tool.getValue(Tool.getChildNodeByTagName(dimensionEle,
                                                                "value"));
               // the value holds the row and column of the cell, separated by "_"
               String[] cell = value.split("_");
               Object data = controller.getData(Integer.parseInt(cell[0]),
                                                Integer.parseInt(cell[1]));

               // put the name/value pair in the headers Hashtable
               headerValues.put(name, data == null ? "" : data);
               DimensionRef header = getDimensionByName(attr, name);
               // When the dimension is already a row or column header, the filter is set on a copy
               // of the model's header, so the model itself stays unfiltered after the drill-through.
               header = (DimensionRef) header.clone();
               header.setFilter(data);
               headers[i] = header;
            }

            ReportSheet newReportSheet =
               controller.drillThrough((MeasureRef) dataRef, headers);
            Object replet = createNewReport(newReportSheet, user, hashKey,
                                            dataRef.getName());
            // write starting tag
            writeStartingTag(writer, success);

            if(success) {
               writer.print("<report id=\"");
               writer.print(replet);
               writer.print("\">");
            }
            else {
               writer.print(message);
            }

            // write closing tag
            writeClosingTag(writer);
            return;
         }
         else if(operation.equals("applyEightyTwenty")) {
            int type;
            type = Integer.parseInt(Tool.getAttribute(element, "type"));
            newState = controller.applyEightyTwenty((MeasureRef) dataRef, type);
         }
         else if(operation.equals("sortOn")) {
            // parse data information from XML
            int sortOrder = Integer.parseInt(Tool.getAttribute(element, "type"));
            // send a message to the controller
            newState = controller.sortOn(dataRef, sortOrder);
         }
         // handle setting the cube
         else if(operation.equals("setCube")) {
            String cubeString = Tool.getAttribute(element, "cube");
            // The cube attribute is "domain - cube", so "Sales - Orders" gives domain "Sales" and
            // cube "Orders" after trimming. Without " - " the index is -1, substring throws, and
            // the request is answered as failed.
            int index = cubeString.indexOf(" - ");
            String domainName = cubeString.substring(0, index).trim();
            String cubeName = cubeString.substring(index + 2).trim();
            XDomain domain = xengine.getDomain(domainName);

            // Only data-model domains are permission-checked here. The check runs before the model
            // is replaced, so a denied request leaves the session's binding unchanged.
            if(domain instanceof XDataModel &&
               !SecurityEngine.getSecurity().checkPermission(
                  user, "_datasource_" + domainName, 'r'))
            {
               throw new SecurityException("Permission denied: " + domainName);
            }

            model = new CubeBindingAttr(domainName, null);
            controller.setModel(model);
            newState = controller.setDataSource(domainName);
            controller.setCube(cubeName);
         }
         // handle setting the format of a measure data cell
         else if(operation.equals("applyFormat")) {
            String formatString = Tool.getAttribute(element, "value");
            Element tableDataPathElement = Tool.getChildNodeByTagName(element,
                                                                      "tableDataPath");
            TableDataPath dpt = new TableDataPath();
            dpt.parseXML(tableDataPathElement);
            newState = controller.setMeasureFormat((MeasureRef) dataRef,
                                                   formatString, dpt);
         }
         // handle applying or removing the calculation of % of total
         else if(operation.equals("setPercentOfTotal")) {
            String valString = Tool.getAttribute(element, "apply");
            boolean apply = "true".equals(valString);
            String itemDirection = Tool.getAttribute(element, "type");
            int direction = Integer.parseInt(itemDirection);
            newState = controller.setPercentOfTotal((MeasureRef) dataRef,
                                                    direction, apply);
         }
         // handle setting of formula,
         // setting % of total calculation direction, suppressing grand totals
         else if(operation.equals("setSummarizationFormula")) {
            String formulaString = Tool.getAttribute(element, "formula");
            // new Boolean(String) is true only for "true" in any letter case. A missing or other
            // value gives false.
            boolean suppressRowGT =
               new Boolean(Tool.getAttribute(element, "suppressRowGT")).booleanValue();
            boolean suppressColGT =
               new Boolean(Tool.getAttribute(element, "suppressColGT")).booleanValue();
            String itemDirection = Tool.getAttribute(element, "direction");
            // The direction is required. A missing or non-numeric value throws, and the request
            // fails.
            int direction = new Integer(itemDirection).intValue();
            controller.setPercentageDirection(direction);
            controller.setSummarizationFormula(formulaString);
            controller.setSuppressRowGrandTotal(suppressRowGT);
            // Only the state from this last setter is returned, so it has to stay the final call.
            newState = controller.setSuppressColumnGrandTotal(suppressColGT);
         }
         // handle allowing showing of row grand totals
         else if(operation.equals("applyShowRowGrandTotal")) {
            String valString = Tool.getAttribute(element, "apply");
            newState = controller.setSuppressRowGrandTotal(new Boolean(valString).booleanValue());
         }
         // handle allowing showing of column grand totals
         else if(operation.equals("applyShowColumnGrandTotal")) {
            String valString = Tool.getAttribute(element, "apply");
            newState = controller.setSuppressColumnGrandTotal(new Boolean(valString).booleanValue());
         }
         // handle allowing showing of row group totals
         else if(operation.equals("applyShowRowGroupTotal")) {
            String valString = Tool.getAttribute(element, "apply");
            boolean apply = new Boolean(valString).booleanValue();
            newState = controller.setShowRowGroupTotal((DimensionRef) dataRef, apply);
         }
         // handle allowing showing of column group totals
         else if(operation.equals("applyShowColumnGroupTotal")) {
            String valString = Tool.getAttribute(element, "apply");
            boolean apply = new Boolean(valString).booleanValue();
            newState = controller.setShowColumnGroupTotal((DimensionRef) dataRef,
                                                          apply);
         }
      }
      catch(InvalidDrillOperationException exc) {
         success = false;
         message = exc.getMessage();
      }
      catch(OlapMessage exc) {
         success = false;
         message = exc.getMessage();
      }
      catch(Exception exc) {
         success = false;
         SreeLog.print(exc, SreeLog.ERROR);
         message = exc.getMessage();
      }

      completeTransaction(writer, newState, hashKey, user, message, success, req);
   }

   /**
    * Clear out the information that corresponds with a sessionID.
    */
   private void clearSession(Object hashKey) {
      // Every per-key map is cleared, so the next request for this key rebuilds its state from the
      // engine.
      controllers.remove(hashKey);
      renderControllers.remove(hashKey);
      bindingAttrs.remove(hashKey);
      infos.remove(hashKey);

      Vector files = (Vector) tempFiles.get(hashKey);

      // remove temp report files
      for(int i = 0; files != null && i < files.size(); i++) {
         ((File) files.get(i)).delete();
      }

      tempFiles.remove(hashKey);
   }

   /**
    * Using the current model and the xml element representing this request,
    * create a dataRef.  Return a null value if unable to create the dataref.
    */
   private DataRef getDataRef(OlapModelController controller, Element element)
      throws Exception {
      DataRef dataRef = null;
      CubeBindingAttr model = controller.getModel();

      // look the data ref up by its dimension or measure name
      try {
         // When both attributes are present, the measure lookup runs last and wins if it finds a
         // match.
         if(Tool.getAttribute(element, "dimension") != null) {
            dataRef = getDimensionByName(model, Tool.getAttribute(element, "dimension"));
         }

         if(Tool.getAttribute(element, "measure") != null) {
            dataRef = getMeasureByName(controller,
                                       Tool.getAttribute(element, "measure"));
         }
      }
      catch(Exception exc) {
         SreeLog.print(exc, SreeLog.WARNING);
      }

      // if a dataref could not be found by name,
      // get the dataReference passed in the post action
      if(dataRef != null) {
         return dataRef;
      }

      Element dataRefElement = Tool.getChildNodeByTagName(element, "dataRef");

      if(dataRefElement != null) {
         // create a data ref of the class named in the element and parse it
         Class refClass = Class.forName(Tool.getAttribute(dataRefElement, "class"),
                                        false, OlapHandler.class.getClassLoader());

         if(!DataRef.class.isAssignableFrom(refClass)) {
            throw new ClassCastException(refClass.getName() + " is not a DataRef");
         }

         dataRef = (DataRef) refClass.newInstance();
         dataRef.parseXML(dataRefElement);
      }

      return dataRef;
   }

   /**
    * Write the report sheet to a temporary file, register it as a hidden
    * report and create a replet for it.
    */
   private Object createNewReport(ReportSheet reportSheet, Principal user,
                                  Object sessionKey, String measureName)
      throws Exception {
      AnalyticEngine rep = (AnalyticEngine) SUtil.getRepletRepository();
      // The timestamp keeps ids distinct. A measure "Sales" gives "__ANALYTIC_REPORT__Sales"
      // followed by the current millisecond count.
      String reportID = "__ANALYTIC_REPORT__" + measureName +
         System.currentTimeMillis();
      // write the report into the a temp file
      File tempFile = File.createTempFile("report", ".srt");
      // This only applies at JVM exit. clearSession deletes the file earlier when the session
      // state is dropped.
      tempFile.deleteOnExit();
      writeReport(tempFile, reportSheet);
      // remember the temp file so it is removed with the session
      ((Vector) tempFiles.get(sessionKey)).add(tempFile);

      // register the temporary report
      AnalyticRegistry newReportRegistry = (AnalyticRegistry) rep.getRegistry(reportID, user);
      newReportRegistry.register(reportID, SUtil.getRepletClass(), "", "", "default", null, null);
      // The report is registered as hidden and file based, with the temp file as its template. It
      // is not listed to users.
      newReportRegistry.setVisible(reportID, false);
      newReportRegistry.setFile(reportID, true);
      newReportRegistry.setTemplate(reportID, tempFile.getAbsolutePath());

      // create the replet
      return rep.createReplet(reportID, user, AnalyticRepository.REPLET);
   }

   /**
    * Get the current binding state and write it to the io stream.
    */
   private void sendCurrentBindingState(
      OlapModelController controller, PrintWriter writer, String reportID,
      String elementID, Object sessionKey, Principal user, boolean success,
      String message, ServiceRequest req)
   {
      // generate a message that includes the current state
      OlapBindingState newState = controller.getBindingState();
      filterBindingState(newState, user);
      CubeTableRenderer renderer = new CubeTableRenderer(req);

      if(success) {
         OlapRenderController render = (OlapRenderController)
            renderControllers.get(sessionKey);

         // If rendering fails, the last change is undone and rendering is tried once more. The
         // state written below is the one read before the undo. The response is marked failed only
         // if the retry also fails.
         try {
            render.updateRenderer(controller, renderer, newState, user);
         }
         catch(Exception exc) {
            // undo the last change and try again
            controller.undo();

            try {
               render.updateRenderer(controller, renderer, newState, user);
            }
            catch(Exception exc2) {
               success = false;
               message = exc2.getMessage();
            }

            // The first exception is logged, and its message is kept even when the retry
            // succeeded.
            SreeLog.print(exc, SreeLog.ERROR);
            message = exc.getMessage();
         }
      }

      // write starting tag
      writeStartingTag(writer, success);
      // write body message element
      renderer.writeXML(writer);
      newState.writeXML(writer);
      // write closing tag
      writeClosingTag(writer);
   }

   /**
    * Remove the cubes the user may not access from the binding state.
    */
   private void filterBindingState(OlapBindingState state, Principal user) {
      Enumeration iter = state.getAvailableCubes();
      // Cubes to drop are collected first and removed after the loop, so the enumeration is never
      // read while the state is being changed.
      Vector removeCube = new Vector();

      while(iter.hasMoreElements()) {
         String cubeName = (String) iter.nextElement();
         // Entries have the form "domain - model". "Sales - Orders" gives domain "Sales" and model
         // "Orders", which is looked up as "Orders::Sales".
         int index = cubeName.indexOf(" - ");
         String domainName = cubeName.substring(0, index);
         String dataModelName = cubeName.substring(index + 3);

         try {
            XDomain domain = xengine.getDomain(domainName);
            SecurityEngine security = SecurityEngine.getSecurity();

            // Only data-model domains are filtered. A cube from any other domain, or one whose
            // check throws, stays in the list.
            if(domain instanceof XDataModel) {
               Object lm = engine.getAnalyticRepository().
                  getLogicalModel(dataModelName + "::" + domainName, user);

               // make sure the view is still available
               if(lm == null) {
                  removeCube.add(cubeName);
               }
               else if(!security.checkPermission(user, "_datasource_" + domainName,
                                                 'r'))
               {
                  removeCube.add(cubeName);
               }
            }
         }
         catch(Exception exc) {
            SreeLog.print(exc, SreeLog.TRACE);
         }
      }

      for(int i = 0; i < removeCube.size(); i++) {
         state.removeAvailableCube((String) removeCube.get(i));
      }
   }

   /**
    * Completes the current state transaction by updating the renderer and
    * writing the message to the individual.
    */
   private void completeTransaction(PrintWriter writer, OlapBindingState state,
                                    Object sessionKey, Principal user, String message,
                                    boolean success, ServiceRequest req) {
      // create the table renderer
      CubeTableRenderer renderer = new CubeTableRenderer(req);

      // The state is null when no operation produced one, so it is filtered only when present.
      if(state != null) {
         filterBindingState(state, user);
      }

      if(success) {
         OlapRenderController render = (OlapRenderController) renderControllers.get(sessionKey);
         OlapModelController controller = (OlapModelController) controllers.get(sessionKey);
         CubeBindingAttr model = controller.getModel();

         try {
            render.updateRenderer(controller, renderer, state, user);
         }
         catch(Exception exc) {
            controller.undo();

            try {
               render.updateRenderer(controller, renderer, state, user);
            }
            catch(Exception exc2) { }

            success = false;
            SreeLog.print(exc, SreeLog.ERROR);
            message = exc.getMessage();
         }
      }

      writeStartingTag(writer, success);

      // write the content
      if(success) {
         renderer.writeXML(writer);
         state.writeXML(writer);
      }
      else {
         writer.print(message);
      }

      // write closing tag
      writeClosingTag(writer);
   }

   /**
    * Find a dimension by name in the row and column headers, or else create
    * one from the cube's dimensions. Returns null if the cube is not found.
    */
   private DimensionRef getDimensionByName(CubeBindingAttr model, String name)
      throws Exception {
      DimensionRef dimension = null;
      CrosstabAttr ct = model.getCrosstabAttr();
      // search row headers
      Field[] rowHeaders = ct.getRowHeaders();

      // Row headers are searched before column headers, and the first name match is returned.
      // Every header is assumed to be a DimensionRef.
      for(int i = 0; i < rowHeaders.length; i++) {
         if(((DimensionRef) rowHeaders[i]).getName().equals(name)) {
            return (DimensionRef) rowHeaders[i];
         }
      }

      // search column headers
      Field[] colHeaders = ct.getColHeaders();

      for(int i = 0; i < colHeaders.length; i++) {
         if(((DimensionRef) colHeaders[i]).getName().equals(name)) {
            return (DimensionRef) colHeaders[i];
         }
      }

      // extract the value from all the available dimensions
      XDomain domain =
         XFactory.getRepository().getDomain(model.getDataSource());
      XCube cube = domain.getCube(model.getCube());

      // Returns null when the cube is missing, and also when no cube dimension has this name.
      if(cube == null) {
         return null;
      }

      for(Enumeration iter = cube.getDimensions(); iter.hasMoreElements(); ) {
         XDimension dim = (XDimension) iter.nextElement();

         if(!dim.getName().equals(name)) {
            continue;
         }

         // A new reference points at the dimension's first level, with scope 0.
         dimension = new DimensionRef();

         dimension.setDataSource(model.getDataSource());
         dimension.setCube(cube.getName());
         dimension.setName(dim.getName());
         dimension.setLevel(dim.getLevelAt(0).getName());
         dimension.setScope(0);
         break;
      }

      return dimension;
   }

   /**
    * Find an available measure by name, or null if there is none.
    */
   private MeasureRef getMeasureByName(OlapModelController controller,
                                       String name) throws Exception {
      OlapBindingState state = controller.getBindingState();
      // extract the value from all the available measures
      MeasureRef measure = null;

      Enumeration iter = state.getAvailableMeasures();

      while(iter.hasMoreElements()) {
         MeasureRef tempMeasure = (MeasureRef) iter.nextElement();

         // The first available measure with this name is used.
         if(tempMeasure.getName().equals(name)) {
            measure = tempMeasure;
            break;
         }
      }

      return measure;
   }

   /**
    * Write the Starting XML response tag.
    */
   private void writeResponseStartingTag(PrintWriter writer) {
      writer.print("<xmlMessage>");
   }

   /**
    * Write the Starting XML body tag.
    */
   private void writeBodyStartingTag(PrintWriter writer) {
      writer.print("<body>");
   }

   /**
    * Write the head element with the success flag.
    */
   private void writeHeadElement(PrintWriter writer, boolean success) {
      writer.print("<head>");
      writer.print("<__successful__>");

      if(success) {
         writer.print("true");
      }
      else {
         writer.print("false");
      }

      writer.print("</__successful__>");
      writer.print("</head>");
   }

   /**
    * Write the XML response Closing Tag.
    */
   private void writeResponseClosingTag(PrintWriter writer) {
      writer.print("</xmlMessage>");
   }

   /**
    * Write the Closing XML body tag.
    */
   private void writeBodyClosingTag(PrintWriter writer) {
      writer.print("</body>");
   }

   /**
    * Write the Closing Tag.
    */
   private void writeClosingTag(PrintWriter writer) {
      // The writer is flushed after closing, so every response ends with the tags complete.
      writeBodyClosingTag(writer);
      writeResponseClosingTag(writer);
      // always flush the out output stream
      writer.flush();
   }

   /**
    * Write the Starting Tag.
    */
   private void writeStartingTag(PrintWriter writer, boolean success) {
      // Opens xmlMessage, then head, then body. writeClosingTag closes body and then xmlMessage,
      // so the two must be used as a pair.
      writeResponseStartingTag(writer);
      writeHeadElement(writer, success);
      writeBodyStartingTag(writer);
   }

   /**
    * Write the report sheet to the given file.
    */
   private void writeReport(File outputFile, ReportSheet reportSheet)
      throws Exception {
      FileOutputStream fs = new FileOutputStream(outputFile);

      try {
         Builder builder = Builder.getBuilder(1, fs);
         builder.write(reportSheet);
         fs.flush();
      }
      finally {
         fs.close();
      }
   }

   /**
    * For each variable in the scope, add or update its mapping in table with variable values
    * in the element tree.
    * @param table Table to merge into, created if null.
    * @param scope Element containing new values of variables.
    */
   private VariableTable mergeVariableTables(VariableTable table, Element scope) {
      if(table == null) {
         table = new VariableTable();
      }

      // Every child node must be an element, because a text node would fail the cast below.
      NodeList list = scope.getChildNodes();

      for(int j = 0; j < list.getLength(); j++) {
         Element elem = (Element) list.item(j);

         String name = Tool.getAttribute(elem, "name");
         String strvalue = Tool.getAttribute(elem, "value");

         // Entries missing a name or a value are skipped.
         if(name != null && strvalue != null) {
            // The strings "null" and "undefined" are stored as a null value.
            if("null".equals(strvalue) || "undefined".equals(strvalue)) {
               strvalue = null;
            }

            table.put(name, strvalue);
         }
      }

      return table;
   }

   // A catalog to figure out the display names for drill link options
   private Catalog catalog = Catalog.getCatalog();
   // Connection to the xengine
   private XRepository xengine;
   // Connection to the analytic engine
   private AnalyticAssistant engine;
   // A collection to the table controllers currently being use
   // The underlying collection is a to a hash table, thus keyed on the sessionid
   private HashMap controllers;
   // Controller to map the underlying table visualization model into an
   // html document.
   private HashMap renderControllers;
   // Collection of binding attributes
   // The underlying collection is a to a hash table, thus keyed on the sessionid
   private HashMap bindingAttrs;
   // Collection of infos
   // The underlying collection is a to a hash table, thus keyed on the sessionid
   private HashMap infos;
   // the list of temporary report files
   private HashMap tempFiles = new HashMap();
   // connection to the XDataService
   private XDataService conn;
}
