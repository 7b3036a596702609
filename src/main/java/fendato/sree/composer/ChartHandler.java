/*
 * Serves the chart pages of a report composer. process first applies any pending save named by
 * saveop. It then splits op into a handler prefix and a page name, and either renders a template
 * page or writes finish or data-binding output. Most get and save methods load the ChartInfo for
 * the request's elementID and reportID from the AnalyticRepository. Get methods copy its settings
 * into the shared template dictionary; save methods copy request parameters into it and store it
 * back with setElementInfo. getData also builds a JavaScript fragment describing the label,
 * series, summary and formula columns, and jsString escapes every value placed in that script.
 */
package fendato.sree.composer;

import fendato.report.StyleConstants;
import fendato.report.StyleFont;
import fendato.report.internal.binding.ModelSourceInfo;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SourceInfo;
import fendato.sree.AnalyticRepository;
import fendato.sree.composer.info.ChartInfo;
import fendato.sree.composer.info.GroupableInfo;
import fendato.sree.internal.SUtil;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.uql.XDataSelection;
import fendato.uql.erm.AttributeRef;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * Chart-specific handler built on GroupableHandler, which supplies the shared dictionary, page
 * rendering, ID lookup and the condition, group, summary, topN and formula helpers used here.
 */
public class ChartHandler extends GroupableHandler implements StyleConstants {
	public ChartHandler() {
		}
	/**
	 * Handles one request in a fixed order: build the dictionary, run the saveop save, then
	 * dispatch on op and action. Because the save runs first, one form submission can store the
	 * page being left and open the next page.
	 */
	public void process(ServiceRequest service_request, ServiceResponse service_response,
				    PrintWriter pw, AnalyticRepository aRepository,
				    String context) throws Exception {

        // The dictionary is created before any save so that saveData can put its error message in
        // it for the page that is shown next.
        Hashtable dict = createDict(service_request, context);

		String op = service_request.getParameter("op");
		String action = service_request.getParameter("action");
		String elementID = getID(service_request, "elementID");
		String reportID = getID(service_request, "reportID");

        String saveop = service_request.getParameter("saveop");
        // Only chart_data reports failure. When saveData returns false, op becomes "chart_data"
        // and action becomes "get", so the data page is shown again with the error. The page the
        // user asked for is not shown. Failures from the other saves surface as exceptions.
        if(saveop != null) {
	    	boolean result = true;
	        if(saveop.equals("chart_data")) {
	        	result = saveData(service_request, service_response, aRepository, dict);
	        	if (!result) {
	        		op = saveop;
	        		action = "get";
	        	}
	        }
	        else if(saveop.equals("chart_format"))
	        	saveFormat(service_request, service_response, aRepository);
	        else if(saveop.equals("chart_advance"))
	           	saveAdvance(service_request, service_response, aRepository);
	        else if(saveop.equals("chart_YAxis"))
	        	saveYAxis(service_request, service_response, aRepository);
	        else if(saveop.equals("chart_2YAxis"))
	        	save2YAxis(service_request, service_response, aRepository);
	        }

		// The op must look like "handler_name" and is split at the first underscore: "chart_data"
		// gives handler "chart" and name "data", and "chart_2YAxis" gives name "2YAxis". An op
		// with no underscore gets the error below, and a missing op throws NullPointerException.
		int ind = op.indexOf('_');
		String handlerType = ind < 0 ? null : op.substring(0, ind);
		String opName = ind < 0 ? null : op.substring(ind + 1);

        // This is checked before the handler and action checks, so "chart_openFont" shows the font
        // page whatever the action is.
        if("openFont".equals(opName)) {
            showPage("/fendato/sree/composer/markup/font.html", service_response, dict);
            return;
        }

		// Only the error entry is set here; this method renders no page for this case.
		if(handlerType == null || opName == null) {
			dict.put("error", Catalog.getString("Action or op in the URL is wrong ") + "!!");
		}
		else if(action.equals("save")) {
			// With action "save", only the condition page is handled. saveCondition receives the
			// repository's element info cast to GroupableInfo, and any other page name does
			// nothing.
			if(opName.equals("condition"))
                saveCondition(service_request, service_response, aRepository,
                    (GroupableInfo) aRepository.getElementInfo(elementID,
				    reportID));
			}
		else if(action.equals("get")) {
           // Each page name maps to one renderer. An unknown name with action "get" produces no
           // output from this method.
           if(opName.equals("data"))
               getData(service_request, service_response, aRepository, dict);
           else if(opName.equals("condition"))
               getCondition(service_request, service_response, aRepository,
				   reportID, dict);
           else if( opName.equals("option") )
               getOption(service_request, service_response, aRepository, dict);
           else if( opName.equals("formula") ) {
               getFormula(service_request, service_response, aRepository,
				   reportID, dict);
				}
           else if(opName.equals("group"))
               getGroup(service_request, service_response, aRepository, dict);
           else if(opName.equals("topN"))
               getTopN(service_request, service_response, aRepository, dict);
           else if(opName.equals("summary"))
               getSummary(service_request, service_response, aRepository,
				   dict);
           else if(opName.equals("format"))
               getFormat(service_request, service_response, aRepository, dict);
           else if(opName.equals("YAxis"))
               getYAxis(service_request, service_response, aRepository, dict);
           else if(opName.equals("2YAxis"))
               get2YAxis(service_request, service_response, aRepository, dict);
           else if(opName.equals("advance"))
               getAdvance(service_request, service_response, aRepository, dict);
           else if(opName.equals("finish")) {
               // Unlike the template pages, finish and data binding write straight to the response
               // writer, given the report ID, the context and, for finish, the page number.
               processFinish(pw, reportID, context, getPageNumber(service_request));
				}
           else if(opName.equals("repletDataBinding")) {
               processRepletDataBinding(pw, reportID, context);
				}
			}
		}

	/**
	 * Renders the chart data page. It fills condition data, navigation op names, the data-model
	 * and query lists, and a "populateData" JavaScript fragment that the page runs to rebuild its
	 * column objects: label, series, summary columns, options, formulas and topN.
	 */
	public void getData(ServiceRequest service_request, ServiceResponse service_response,
			    AnalyticRepository aRepository, Hashtable dict) throws Exception {
		String elementID = getID(service_request, "elementID");
		String reportID = getID(service_request, "reportID");
	    String uri = service_request.getLinkURI();
		String queryDataSource = null;
		ChartInfo aElementInfo = (ChartInfo) aRepository.getElementInfo(elementID, reportID);
		// Condition settings of the element go into the dictionary before any of the data-page
		// values.
		getConditionData(dict, aElementInfo);
		// In data-binding mode, every navigation op points to chart_repletDataBinding, so leaving
		// the page goes through processRepletDataBinding. The preview link sets the preview flag
		// and resubmits the form as a chart_data get.
		if(service_request.getParameter("isRepletDataBinding") != null) {
		   dict.put("finishop", "chart_repletDataBinding");
		   dict.put("formatop", "chart_repletDataBinding");
		   dict.put("yAxisop", "chart_repletDataBinding");
		   dict.put("2yAxisop", "chart_repletDataBinding");
		   dict.put("advanceop", "chart_repletDataBinding");

           dict.put("previewButton",
                    "<a style=\"cursor:hand\" onclick=\"javascript:document.form1.isRepletDataBindingPreview.value='true';" +
                    "document.form1.op.value='chart_data';" +
                    "document.form1.action.value='get';" +
                    "finish();\">" +
                    Catalog.getString("Preview") + "</a>");
		}
		else {
		   // In normal mode, these are the op names for the finish, format, Y-axis, secondary
		   // Y-axis and advanced pages that process dispatches on.
		   dict.put("finishop", "chart_finish");
		   dict.put("formatop", "chart_format");
		   dict.put("yAxisop", "chart_YAxis");
		   dict.put("2yAxisop", "chart_2YAxis");
		   dict.put("advanceop", "chart_advance");
		}
        // The preview window is opened only when the flag is exactly "true". Its URL is the link
        // URI joined by SUtil.getConcat with op=preview and the byte-encoded reportID.
        if(service_request.getParameter("isRepletDataBindingPreview") != null &&
           service_request.getParameter("isRepletDataBindingPreview").equals("true")) {
           dict.put("previewPage", "window.open(\"" + SUtil.getConcat(uri) +
		                                              "op=preview&reportID=" + Tool.byteEncode(reportID) +
                                                         "\", \"preview_replet\", \"" +
                                                         "resizable,status,width=625,height=400,scrollbars," +
                                                         "screenX=200,screenY=50\");");
    }
		// Without a source attribute, queryDataSource stays null, and the model and query lists
		// below are built with null as the current source.
		SourceAttr sourceAttr = aElementInfo.getSourceAttr();

        // A source attribute is expected to carry a source info, because getSourceInfo() is
        // dereferenced directly.
        if(sourceAttr != null)
        queryDataSource = sourceAttr.getSourceInfo().getSource();

		// getFormulaNames and getFormulaScripts give parallel arrays. getFormulaId returns an
		// index into both, or -1 when a column has no formula.
		String [][] f = aElementInfo.getFormulaCols();
        String [] formulaName = getFormulaNames(f);
        String [] formulaScript = getFormulaScripts(f);
		dict.put("modelList", getDataModelList(aRepository, service_request, queryDataSource ));
        dict.put("queryList", getQueryListStr(service_request, queryDataSource, aRepository, reportID));

		// From here on queryDataSource is non-null. The template gets "" for no source, and the
		// later null checks always pass. The label section also requires a non-empty source, but
		// the series and data sections do not.
		if(queryDataSource == null) queryDataSource = "";
    	StringBuffer pdata = new StringBuffer();
		dict.put("query", queryDataSource );
    	pdata.append("getObject().queryName = \"" + jsString(queryDataSource) + "\";");
		pdata.append("var colObj = \"\";");

        // xaxis
        String labelCol = aElementInfo.getLabelColumn();
        // The label column is emitted only when a source is chosen and the element has a label
        // column.
        if(queryDataSource != null && !queryDataSource.equals("") && labelCol != null ) {
        	pdata.append("colObj = new column();");
        	pdata.append("colObj.name = \"" + jsString(labelCol)  + "\";");
        	// getGroupOrder returns an array. When order[0] is -1 the column is written as
        	// group(-1); otherwise both order[0] and order[1] are passed to the group constructor.
        	int order[] = getGroupOrder(aElementInfo, labelCol);
        	if(order[0] != -1)
        		pdata.append("colObj.group = new group(" + order[0] + "," + order[1]+ ");");
        	else
        		pdata.append("colObj.group = new group(-1);");

        	// Formula scripts are byte-encoded with Tool.byteEncode(…, true) on the server. The
        	// page reverses this with byteDecode, so script text travels inside the JavaScript
        	// string literal intact.
        	int index = getFormulaId(f, labelCol);
        	if(index != -1 && formulaName != null) {
        		pdata.append("colObj.formula = new formula(\"" + jsString(formulaName[index]) + "\",\"" +
        			     Tool.byteEncode(formulaScript[index], true) + "\");");
        		pdata.append(
        			"colObj.formula.scripts = byteDecode(colObj.formula.scripts);");
            }
        	else {
        		pdata.append("colObj.formula = null;");
        	}
        	pdata.append("getObject().labelColumn = colObj;");
        }

        // series
        String seriesCol = aElementInfo.getDatasetLabelColumn();
        if(queryDataSource != null && seriesCol != null ) {
        	pdata.append("colObj = new column();");
        	pdata.append("colObj.name = \"" + jsString(seriesCol)  + "\";");
        	int order[] = getGroupOrder(aElementInfo, seriesCol);
        	if(order[0] != -1)
        		pdata.append("colObj.group = new group(" + order[0] + "," + order[1]+ ");");
        	else
        		pdata.append("colObj.group = new group(-1);");

        	int index = getFormulaId(f, seriesCol);
        	if(index != -1 && formulaName != null) {
        		pdata.append("colObj.formula = new formula(\"" + jsString(formulaName[index]) + "\",\"" +
        			     Tool.byteEncode(formulaScript[index], true)+ "\");");
        		pdata.append(
        			"colObj.formula.scripts = byteDecode(colObj.formula.scripts);");
            }
        	else {
        		pdata.append("colObj.formula = null;");
        	}
        	pdata.append("getObject().datasetColumn = colObj;");
        }

		// With both label and series columns set, exactly one data column is sent. It is the
		// summary column if set, else the first summary column, else the first visible column,
		// else none. Example: summary column null and getSummaryCols {"Sales","Cost"} gives
		// {"Sales"}.
		String [] summarysCol = null;
		if(labelCol != null && seriesCol != null) {
			summarysCol = new String[1];
			String summaryCol = aElementInfo.getSummaryColumn();
			String[] arr = aElementInfo.getSummaryCols();
			if(summaryCol != null)
				summarysCol[0] = summaryCol;
			else if(arr != null && arr.length > 0)
				summarysCol[0] = arr[0];
			else  {
				String[] vcols = aElementInfo.getVisibleColumns();
				// If there are no visible columns either, summarysCol becomes null and the data
				// section below is skipped.
				if(vcols != null)
					summarysCol[0] = vcols[0];
				else  // no data col, set summarysCol to null
					summarysCol = null;

  			}
		}
		else  {
			// Without both label and series columns, every summary column is sent. A null result
			// skips the data section.
			summarysCol = aElementInfo.getSummaryCols();
		}

        // data
        if(queryDataSource != null && summarysCol != null)  {
            for(int i = 0; i < summarysCol.length; i++)  {
                pdata.append("\ncolObj = new column();");
            	pdata.append("colObj.name = \"" + jsString(summarysCol[i]) + "\";");
            	// The summary formula string is split at its first '(' and last ')'. "f(2)"
            	// becomes name "f" with argument "2". "Sum" keeps the whole text with an empty
            	// argument. "none" or null emits no summary object. A column that is not a summary
            	// column gets an empty summary().
            	if(isSummaryColumn(aElementInfo, summarysCol[i])) {
                    String formulaStr = getSummaryFormula(aElementInfo, summarysCol[i]);
                    if(formulaStr != null && !formulaStr.equals("none")) {
                		String arg = "";
                        int leftIndex = formulaStr.indexOf('(');
                        if (leftIndex > 0) {
                			arg = formulaStr.substring(leftIndex + 1, formulaStr.lastIndexOf(')'));
                			formulaStr = formulaStr.substring(0, leftIndex);
                		}
                        pdata.append("colObj.summary = new summary(\""  + jsString(formulaStr) + "\",\"" + jsString(arg) + "\");");
		    		}
				}
        	else {
        		pdata.append("colObj.summary = new summary();");
        	}


           	int index = getFormulaId(f, summarysCol[i]);
        	if(index != -1 && formulaName != null) {
        		pdata.append("colObj.formula = new formula(\"" + jsString(formulaName[index]) + "\",\"" +
        			     Tool.byteEncode(formulaScript[index], true) + "\");");
        		pdata.append(
        			"colObj.formula.scripts = byteDecode(colObj.formula.scripts);");
            }
        	else {
        		pdata.append("colObj.formula = null;");
        	}
        	// Columns are appended to summaryColumnList in the same order as summarysCol.
        	pdata.append("pushItemToArray(getObject().summaryColumnList, colObj);");
        }

		}
        // options
        populateOptions(pdata, aElementInfo);

        // formula
		if(queryDataSource != null && formulaName != null) {
           	pdata.append("\nvar formObj = null;");
           	for(int i = 0; i < formulaName.length; i++) {
           		pdata.append("\nformObj = new formula(\"" + jsString(formulaName[i]) + "\", \"" +
           		Tool.byteEncode(formulaScript[i], true) + "\");");
           		pdata.append("formObj.scripts = byteDecode(formObj.scripts);");
           		pdata.append("pushItemToArray(formulaObjects, formObj);");
           		}
		}
        // The topN settings are appended after the formulas, at the end of the script.
        populateTopN(pdata, aElementInfo);

        // The buffer itself is stored in the dictionary; the page receives the script through the
        // "populateData" entry.
        dict.put("populateData", pdata);
        showPage("/fendato/sree/composer/markup/chart.html", service_response, dict, getPageNumber(service_request));
	}


	/**
	 * Applies the data page to the element. It returns false only when a model selection fails the
	 * relationship check; then it puts an alert script in dict and stores nothing. It returns true
	 * otherwise, including when the query is empty and only the source is cleared.
	 */
	public boolean saveData(ServiceRequest service_request, ServiceResponse service_response,
				AnalyticRepository aRepository, Hashtable dict) throws Exception {
		String elementID = getID(service_request, "elementID");
		String reportID = getID(service_request, "reportID");

    	ChartInfo aElementInfo = (ChartInfo) aRepository.getElementInfo(elementID, reportID);
        // The element must already have a source attribute, since it is dereferenced without a
        // check.
        SourceAttr sourceAttr = aElementInfo.getSourceAttr();

		SourceInfo sourceInfo = sourceAttr.getSourceInfo();
		String query = Tool.byteDecode(service_request.getParameter("query"));
		// An empty query clears the source and skips every sub-save, but the element is still
		// stored at the end. A query that is missing entirely (null) takes the else branch
		// instead.
		if(query != null && query.equals(""))  {
			sourceInfo.setSource( null );
		}
		else {
			// A name that resolves to a data model gets a fresh ModelSourceInfo; any other name
			// gets a plain SourceInfo. In both cases the new object replaces the previous source
			// info.
			if( aRepository.getDataModel(query, null) != null )
		     	sourceInfo = new ModelSourceInfo();
			else {
				sourceInfo = new SourceInfo();
				}

			sourceAttr.setSourceInfo( sourceInfo );
			sourceInfo.setSource(query);

			// The byte-decoded columns are split on commas. An empty or missing value leaves
			// columns null.
			String cols = Tool.byteDecode(service_request.getParameter("columns"));

			String columns[] = null;
			if( cols != null && cols.length() > 0 ) {
				columns = Tool.split( cols, ',' );
			}

			// For a model source, the selected attributes must pass checkSelection against the
			// model. Otherwise the save stops before anything is changed beyond the new source
			// info on the attribute.
			if( sourceAttr.getType() == SourceAttr.MODEL ) {
				if( !GroupableHandler.checkSelection(aRepository.getDataModel(query, null), columns ) ) {
					dict.put("error", "<SCRIPT>alert(\"" +
	                          Catalog.getString("The query is not valid: relationships are required between all attributes.") +
	                          "\");</" + "SCRIPT>");
					return false;
				}
		    	// The cast relies on a MODEL-type attribute holding the ModelSourceInfo created
		    	// above.
		    	ModelSourceInfo modelSourceInfo = (ModelSourceInfo) sourceAttr.getSourceInfo();
		    	if(modelSourceInfo != null) {
		    		XDataSelection selection = modelSourceInfo.getSelection();
		    		if(selection == null) {
		    			selection = new XDataSelection(true);
		    			modelSourceInfo.setSelection(selection);

                        }
                    else {
                        // An existing selection is emptied first, so afterward it holds exactly
                        // the submitted columns.
                        selection.removeAllAttributes();
                    }
                    for(int i = 0; i < columns.length; i++)
	        			{
                            String col = columns[i];
        		        // A "::" in a column name separates entity from attribute.
        		        // "Customer::Name" gives AttributeRef("Customer","Name"), while "Name"
        		        // gives AttributeRef(null,"Name").
        		        int dot = col.indexOf("::");
        		        AttributeRef att = null;

        		        if(dot >= 0)
    				        att = new AttributeRef(col.substring(0, dot), col.substring(dot + 2));
    		            else
    				        att = new AttributeRef(null, col);

        		        selection.addAttribute(att);
                        }
                    }
                }
			else {
				// For a query source, the submitted columns become visible and getInvisibleColumns
				// supplies the rest for the same query.
				aElementInfo.setVisibleColumns(columns, getInvisibleColumns(query, columns, aRepository, reportID));
				}

			// All sub-saves write into the same aElementInfo instance, which is stored once at the
			// end of the method.
			saveFormula(service_request, service_response, aElementInfo);
			saveCondition(service_request, service_response, aRepository, aElementInfo);

			saveGroup(service_request, service_response, aRepository, aElementInfo);
			saveSummary(service_request, service_response, aRepository, aElementInfo);
	        saveTopN(service_request, service_response, aRepository, aElementInfo);

	        saveDataset(service_request, service_response, aElementInfo);
	        saveOption( service_request, service_response, aRepository, aElementInfo );
			}

    	// Reached on both branches of the query check, so clearing the source is also persisted.
    	aRepository.setElementInfo(aElementInfo, elementID, reportID);
    	return true;
		}

    /**
     * Stores the label and series columns. An empty parameter counts as no column. The data column
     * is passed to setDatasetColumns only when both label and series are set.
     */
    public void saveDataset(ServiceRequest service_request, ServiceResponse service_response,
        ChartInfo info) throws Exception {
		String elementID = getID(service_request, "elementID");
		String reportID = getID(service_request, "reportID");
		String labelCol = Tool.byteDecode(service_request.getParameter("labelCol"));
		String datasetLabelCol = Tool.byteDecode(service_request.getParameter("datasetLabelCol"));
		if(labelCol != null && labelCol.equals(""))
			labelCol = null;
		if(datasetLabelCol != null && datasetLabelCol.equals(""))
			datasetLabelCol = null;
	  	ChartInfo aElementInfo = (ChartInfo) info;

		// Only the first comma-separated summary column is used. With label "Region", series
		// "Year" and summaryCol "Sales,Cost", the call is
		// setDatasetColumns("Region","Year","Sales").
		String[] summaryColls = Tool.split(Tool.byteDecode(service_request.getParameter("summaryCol")), ",");
		if(summaryColls != null && summaryColls.length > 0) {
	        if(labelCol != null && datasetLabelCol != null)
                aElementInfo.setDatasetColumns(labelCol, datasetLabelCol, summaryColls[0]);
       	 	else
                aElementInfo.setDatasetColumns(labelCol, datasetLabelCol, null);
			}
		else {
            aElementInfo.setDatasetColumns(labelCol, datasetLabelCol, null);
        }
		}


	/**
	 * Renders the format page from the element's visibility, value display flags, style, legend,
	 * grid lines, X title, title font and label rotation.
	 */
	public void getFormat(ServiceRequest service_request, ServiceResponse service_response,
						  AnalyticRepository aRepository, Hashtable dict) throws Exception {
		String elementID = getID(service_request, "elementID");
		String reportID = getID(service_request, "reportID");

		String saveop = service_request.getParameter("saveop");
		String lFont = null;
		String data = null;

		dict.put("action", "get");

		ChartInfo aElementInfo = (ChartInfo) aRepository.getElementInfo(elementID, reportID);
		dict.put("fontScript", ComposerUtil.getFontScript(dict));

		ComposerUtil.setDisplay(aElementInfo.isVisible(), dict);

		// The value format is put in the dictionary only when percentages or values are shown.
		boolean[] chartShowValues = new boolean[]{aElementInfo.isShowPercentage(), aElementInfo.isShowValue()};
		ComposerUtil.setChartShowValues(chartShowValues[0], chartShowValues[1], dict);
   		if(chartShowValues[0] ||  chartShowValues[1]) {
            ComposerUtil.setChartValueFormat(aElementInfo.getValueFormat(), dict);
        }


		ComposerUtil.setChartStyle(aElementInfo.getStyle(), "", dict);
		ComposerUtil.setChartLegendposition(aElementInfo.getLegendPosition(), dict);
		// The Insets are built as (top, left, bottom, right) = (legend border, vertical grid, 0,
		// horizontal grid). Example: legend 1, horizontal 2, vertical 3 gives Insets(1, 3, 0, 2).
		int[] borders = new int[]{ aElementInfo.getLegendBorder(),
			aElementInfo.getHorizontalGridStyle(), aElementInfo.getVerticalGridStyle(), 0};
   		ComposerUtil.setBorders(new Insets(borders[0], borders[2], borders[3], borders[1]), dict);

   		String[] xAxis = new String[3];
   		xAxis[0] = aElementInfo.getXTitle();
   		if(xAxis[0] == null)
   			xAxis[0] = "";
   		// With a title font, setFont fills the dictionary and the "xAxisFont" entry is read back
   		// from it; without one, an empty string is passed.
   		Font font = aElementInfo.getTitleFont();
   		if(font != null) {
   			ComposerUtil.setFont(new StyleFont(font), dict);
   			xAxis[1] = (String)dict.get("xAxisFont");
   		}
   		else {
   			xAxis[1] = "";
   		}
   		// The rotation is stored in radians and shown in whole degrees: 0.7854 becomes
   		// Math.rint(45.0) = "45.0".
   		xAxis[2] = Double.toString(Math.rint(aElementInfo.getXLabelRotation() * 180 / Math.PI));
   		if(xAxis[2] == null)
   			xAxis[2] = "";
   		ComposerUtil.setXAxis(xAxis[0], xAxis[1], xAxis[2], dict);


	    showPage("/fendato/sree/composer/markup/chart_format.html", service_response, dict, getPageNumber(service_request) );

		}

	/**
	 * Applies the format page. The parameters display, fName, isShowPercentage and isShowValue are
	 * dereferenced directly, so they must be present. An empty value format, empty font name or
	 * empty rotation leaves the existing value unchanged.
	 */
	public void saveFormat(ServiceRequest service_request, ServiceResponse service_response,
				AnalyticRepository aRepository) throws Exception {
		String elementID = getID(service_request, "elementID");
		String reportID = getID(service_request, "reportID");

		String  lDisplay = service_request.getParameter("display");
		String  lFont = service_request.getParameter("font");
		String  lChartShowValues = service_request.getParameter("isShowPercentage");
		String  gChartShowValues = service_request.getParameter("isShowValue");
		String  chartXAxis = service_request.getParameter("xAxisTitle");
		String  chartXAxisRot = service_request.getParameter("xAxisRotation");
		String  chartHGrid = service_request.getParameter("horizontalGridLine");
		String  chartVGrid = service_request.getParameter("verticalGridLine");
		String  chartLegendBorder = service_request.getParameter("legendBorder");
		String  chartLegendPosition = service_request.getParameter("legendPosition");
		String  chartStyle = service_request.getParameter("chartStyle");
		String  chartStyleChange = service_request.getParameter("styleChange");
		String  chartValueFormat = Tool.byteDecode(service_request.getParameter("chartValueFormat"));

		String  lFName = service_request.getParameter("fName");
		String  lFSize = service_request.getParameter("fSize");
		String  lFStyle = service_request.getParameter("fStyle");
		String  lULine = service_request.getParameter("uLine");
		String  lSThrough = service_request.getParameter("sThrough");
		String  lSC = service_request.getParameter("smallCaps");
		String  lAC = service_request.getParameter("allCaps");
		String  lSub = service_request.getParameter("subscript");
		String  lSuper = service_request.getParameter("superscript");
		String  lShadow = service_request.getParameter("shadow");

    	ChartInfo aElementInfo = (ChartInfo) aRepository.getElementInfo( elementID, reportID );

		// The decoded text is used as a DecimalFormat pattern; a malformed pattern makes the
		// constructor throw IllegalArgumentException.
		if(chartValueFormat != null && chartValueFormat.length() > 0) {
			aElementInfo.setValueFormat(new DecimalFormat(chartValueFormat));
		}

		if(lFName.length() > 0){
		   aElementInfo.setTitleFont(ComposerUtil.toStyleFont(Tool.byteDecode(lFName), lFSize, lFStyle,
				 lULine, lSThrough, lSC, lAC, lSub, lSuper, lShadow));
		   }

    	// The flags are true only for the exact strings "true", "true" and "show"; anything else
    	// stores false.
    	aElementInfo.setShowPercentage(lChartShowValues.equals("true"));
    	aElementInfo.setShowValue(gChartShowValues.equals("true"));
    	aElementInfo.setVisible(lDisplay.equals("show"));
    	aElementInfo.setStyle(Tool.getStyleConstantsFromString(chartStyle));

    	// styleChange carries a second style value. When it converts to a different style constant
    	// than chartStyle, all six per-dataset styles (indices 0 to 5) are reset to the new style.
    	// Otherwise the per-dataset styles from the advanced page are kept.
    	if(Tool.getStyleConstantsFromString(chartStyleChange) != Tool.getStyleConstantsFromString(chartStyle)){
    		for(int y = 0; 5 >= y; y++) {
    			aElementInfo.setStyle(y,  Tool.getStyleConstantsFromString(chartStyle) );
    			}
    		}
    	aElementInfo.setLegendPosition(Tool.getStyleConstantsFromString(chartLegendPosition));
        aElementInfo.setLegendBorder(Tool.getStyleConstantsFromString(chartLegendBorder));
    	aElementInfo.setHorizontalGridStyle(Tool.getStyleConstantsFromString(chartHGrid));
        aElementInfo.setVerticalGridStyle(Tool.getStyleConstantsFromString(chartVGrid));

        aElementInfo.setXTitle(Tool.byteDecode(chartXAxis));
        // Degrees from the form are stored as radians: "90" becomes 90 × π / 180 ≈ 1.5708.
        if(chartXAxisRot != null && chartXAxisRot.length() > 0) {
        	aElementInfo.setXLabelRotation(Double.parseDouble(chartXAxisRot) * Math.PI/ 180);
        }

		aRepository.setElementInfo(aElementInfo, elementID, reportID);
		}

	/**
	 * Renders the advanced page with six per-dataset styles and ten colors. The Integer keys 1 to
	 * 10 map to the suffixes "1st" to "10th", which name each style and color entry in the
	 * dictionary.
	 */
	public void getAdvance(ServiceRequest service_request, ServiceResponse service_response,
				   AnalyticRepository aRepository, Hashtable dict) throws Exception {
		String elementID = getID(service_request, "elementID");
		String reportID = getID(service_request, "reportID");
		String datastyle = "";

		ChartInfo aElementInfo = (ChartInfo) aRepository.getElementInfo( elementID, reportID );
		dict.put(new Integer(1), "1st");
		dict.put(new Integer(2), "2nd");
		dict.put(new Integer(3), "3rd");
		dict.put(new Integer(4), "4th");
		dict.put(new Integer(5), "5th");
		dict.put(new Integer(6), "6th");
		dict.put(new Integer(7), "7th");
		dict.put(new Integer(8), "8th");
		dict.put(new Integer(9), "9th");
		dict.put(new Integer(10), "10th");
	    boolean sameStyle = false;
	   	// sameStyle ends true only if every one of the six dataset styles equals the main style;
	   	// the loop stops at the first mismatch.
	   	for(int i = 0; 5 >= i; i++){
		   	if (aElementInfo.getStyle(i) == aElementInfo.getStyle())
		   		sameStyle = true;
		   	else {
		   		sameStyle = false;
		   		break;
		   	}
	   	}
	   	// If the styles differ, each one is published under its suffix. If they are all the same,
	   	// a single call passes style 0 with an empty suffix.
	   	if (sameStyle == false) {
		   	for(int i = 0; 5 >= i; i++){
		   		ComposerUtil.setChartStyle(
		   		   aElementInfo.getStyle(i), dict.get(new Integer(i+1)).toString(), dict);
		   	}
		}
	   	else {
		   	ComposerUtil.setChartStyle(0, "", dict);
	   	}
		// Colors 0 to 9 pair with suffixes "1st" to "10th". A null HTML color string is replaced
		// by "".
		for(int i = 0; 9 >= i; i++){
			String cColor = Tool.colorToHTMLString((Color) aElementInfo.getColor(i));
			if(cColor == null) cColor = "";
			ComposerUtil.setStyleColor(cColor, dict.get(new Integer(i+1)).toString(), dict);
		}

		showPage("/fendato/sree/composer/markup/chart_advanced.html", service_response, dict, getPageNumber(service_request) );
	}


	/**
	 * Applies the advanced page. Every one of the ten color slots and six style slots is
	 * overwritten from parameters whose names use the same ordinal suffixes as getAdvance.
	 */
	public void saveAdvance(ServiceRequest service_request, ServiceResponse service_response,
				   AnalyticRepository aRepository ) throws Exception {
		String elementID = getID(service_request, "elementID");
		String reportID = getID(service_request, "reportID");

        String  chartStyle1st = service_request.getParameter("chartStyle1st");
        String  chartStyle2nd = service_request.getParameter("chartStyle2nd");
		String  chartStyle3rd = service_request.getParameter("chartStyle3rd");
        String  chartStyle4th = service_request.getParameter("chartStyle4th");
		String  chartStyle5th = service_request.getParameter("chartStyle5th");
        String  chartStyle6th = service_request.getParameter("chartStyle6th");

		String  color1st =  service_request.getParameter("color1st");
		String  color2nd =  service_request.getParameter("color2nd");
		String  color3rd =  service_request.getParameter("color3rd");
		String  color4th =  service_request.getParameter("color4th");
		String  color5th =  service_request.getParameter("color5th");
		String  color6th =  service_request.getParameter("color6th");
		String  color7th =  service_request.getParameter("color7th");
		String  color8th =  service_request.getParameter("color8th");
		String  color9th =  service_request.getParameter("color9th");
		String  color10th =  service_request.getParameter("color10th");

        ChartInfo aElementInfo = (ChartInfo) aRepository.getElementInfo( elementID, reportID );
		aElementInfo.setColor(0, Tool.getColorFromHexString(color1st));
		aElementInfo.setColor(1, Tool.getColorFromHexString(color2nd));
		aElementInfo.setColor(2, Tool.getColorFromHexString(color3rd));
		aElementInfo.setColor(3, Tool.getColorFromHexString(color4th));
		aElementInfo.setColor(4, Tool.getColorFromHexString(color5th));
		aElementInfo.setColor(5, Tool.getColorFromHexString(color6th));
		aElementInfo.setColor(6, Tool.getColorFromHexString(color7th));
		aElementInfo.setColor(7, Tool.getColorFromHexString(color8th));
		aElementInfo.setColor(8, Tool.getColorFromHexString(color9th));
		aElementInfo.setColor(9, Tool.getColorFromHexString(color10th));
        aElementInfo.setStyle(0, Tool.getStyleConstantsFromString(chartStyle1st));
		aElementInfo.setStyle(1, Tool.getStyleConstantsFromString(chartStyle2nd));
		aElementInfo.setStyle(2, Tool.getStyleConstantsFromString(chartStyle3rd));
		aElementInfo.setStyle(3, Tool.getStyleConstantsFromString(chartStyle4th));
		aElementInfo.setStyle(4, Tool.getStyleConstantsFromString(chartStyle5th));
		aElementInfo.setStyle(5, Tool.getStyleConstantsFromString(chartStyle6th));
		aRepository.setElementInfo(aElementInfo, elementID, reportID);
		}


	/**
	 * Renders the primary Y-axis page. labelFormat is always passed as an empty string, and empty
	 * tick fields appear wherever the element has no value.
	 */
	public void getYAxis(ServiceRequest service_request, ServiceResponse service_response,
				 AnalyticRepository aRepository, Hashtable dict) throws Exception {
	    String elementID = getID(service_request, "elementID");
	    String reportID = getID(service_request, "reportID");

		String lFont = "";
		String data = "";

    	ChartInfo aElementInfo = (ChartInfo) aRepository.getElementInfo( elementID, reportID );

    	String[] yTick = new String[4];
		String labelFormat = "";
		String labelRotation = "";
		String titleRotation = "";
		String[] yAxisTitle = new String[2];

		ComposerUtil.setChartValueFormat(aElementInfo.getYAxisFormat(), dict);

		// Radians become rounded degrees: -π/2 is shown as "-90.0".
		labelRotation = Double.toString(Math.rint(aElementInfo.getYLabelRotation() * 180 / Math.PI));
		if(labelRotation == null)
			labelRotation = "";
		titleRotation = Double.toString(Math.rint(aElementInfo.getYTitleRotation() * 180 / Math.PI));
		if(titleRotation == null)
			titleRotation = "";
		yAxisTitle[0] = aElementInfo.getYTitle();
		if(yAxisTitle[0] == null)
			yAxisTitle[0] = "";

		// Arguments go in this order: title, title rotation, label format, label rotation.
		ComposerUtil.setChartYtitleLabel(yAxisTitle[0], titleRotation, labelFormat, labelRotation, dict);

		Number min = aElementInfo.getMinimum();
		Number max = aElementInfo.getMaximum();
		Number incr = aElementInfo.getIncrement();
		Number mincr = aElementInfo.getMinorIncrement();

		// Each unset tick value (null) is sent as "", so the form field starts blank.
		if(min != null)
			yTick[0] = min.toString();
		else
			yTick[0] = "";
		if(max != null)
			yTick[1] = max.toString();
		else
			yTick[1] = "";
		if(incr != null)
			yTick[2] = incr.toString();
		else
			yTick[2] = "";
		if(mincr != null)
			yTick[3] = mincr.toString();
		else
			yTick[3] = "";
		ComposerUtil.setChartYTicks(yTick[0], yTick[1], yTick[2], yTick[3], dict);
		ComposerUtil.setYLogarithmicScale(aElementInfo.isLogarithmicYScale(), dict);

		showPage("/fendato/sree/composer/markup/chart_y_axis.html", service_response, dict, getPageNumber(service_request) );

		}

	/**
	 * Applies the Y-axis page. Every parameter is dereferenced, so all must be present. Going by
	 * the calls, "rotation" sets the title rotation and "labelRotation" sets the label rotation,
	 * whatever the local variable names suggest.
	 */
	public void saveYAxis(
		ServiceRequest service_request, ServiceResponse service_response,
		AnalyticRepository aRepository ) throws Exception {
	    String elementID = getID(service_request, "elementID");
	    String reportID = getID(service_request, "reportID");

		String  yAxisTitle = service_request.getParameter("title");
	    String  yAxisLabel = service_request.getParameter("rotation");
	    String  yTick = service_request.getParameter("labelFormat");
	    String  yTitleLabel = service_request.getParameter("labelRotation");
		String  min = service_request.getParameter("minimum");
		String  max = service_request.getParameter("maximum");
		String  increament = service_request.getParameter("increment");
		String  minIncrement = service_request.getParameter("minorIncrement");
		String  logarithmicYScale = service_request.getParameter("tLogarithmicScale");
		String  chartValueFormat = Tool.byteDecode(service_request.getParameter("chartValueFormat"));

		ChartInfo aElementInfo = (ChartInfo) aRepository.getElementInfo(elementID, reportID);

		// An empty format keeps the previous Y-axis format.
		if(chartValueFormat.length() > 0) {
			aElementInfo.setYAxisFormat(new DecimalFormat(chartValueFormat));
		}

		aElementInfo.setYTitle(Tool.byteDecode(yAxisTitle));
		if(yTitleLabel.length() > 0) {
			aElementInfo.setYLabelRotation(Double.parseDouble(yTitleLabel) * Math.PI/ 180);
			}
		if(yAxisLabel.length() > 0) {
			aElementInfo.setYTitleRotation(Double.parseDouble(yAxisLabel) * Math.PI/ 180);
			}
		// Blank fields leave the stored minimum, maximum and increments unchanged, so this page
		// cannot reset them to unset. Non-numeric text makes Double.valueOf throw
		// NumberFormatException.
		if(min.length() > 0) {
			aElementInfo.setMinimum((Double.valueOf(min)));
			}
		if(max.length() > 0) {
			aElementInfo.setMaximum((Double.valueOf(max)));
			}
		if(increament.length() > 0) {
			aElementInfo.setIncrement((Double.valueOf(increament)));
			}
		if(minIncrement.length() > 0) {
			aElementInfo.setMinorIncrement((Double.valueOf(minIncrement)));
			}
		// The checkbox value must be the literal "checked" to turn on the logarithmic scale.
		aElementInfo.setLogarithmicYScale(logarithmicYScale.equals("checked"));
		aRepository.setElementInfo(aElementInfo, elementID, reportID);
		}


	/**
	 * Renders the secondary Y-axis page. The first dataset on the secondary axis marks its radio
	 * key "secondary"+index as checked; index 2 gives "secondary2". isEnable is "true" only when
	 * the index is -1.
	 */
	public void get2YAxis(ServiceRequest service_request, ServiceResponse service_response,
				 AnalyticRepository aRepository, Hashtable dict) throws Exception {
	    String elementID = getID(service_request, "elementID");
	    String reportID = getID(service_request, "reportID");
		String isEnable = "";

		String lFont = "";
		String data = "";

    	ChartInfo aElementInfo = (ChartInfo) aRepository.getElementInfo( elementID, reportID );

    	String[] yTick = new String[4];
		String labelFormat = "";
		String labelRotation = "";
		String titleRotation = "";
		String[] yAxisTitle = new String[2];
		int textDatasetOfSecondaryAxis = aElementInfo.getFirstDatasetOfSecondaryAxis();
    	dict.put("secondary"+textDatasetOfSecondaryAxis, "checked");
		dict.put("textDataset", new Integer(textDatasetOfSecondaryAxis));
		if(textDatasetOfSecondaryAxis == -1){
			isEnable = "true";
	    }
	    else
	    	isEnable = "false";
	    dict.put("isEnable", isEnable);

	    yAxisTitle[0] = aElementInfo.getSecondaryYTitle();
		if(yAxisTitle[0] == null)
			yAxisTitle[0] = "";

		ComposerUtil.setChartValueFormat(aElementInfo.getSecondaryYAxisFormat(), dict);
		// Empty strings go in both rotation slots, so no rotation values are shown on this page.
		ComposerUtil.setChartYtitleLabel(yAxisTitle[0], labelRotation, labelFormat, titleRotation, dict);

		Number min = aElementInfo.getSecondaryMinimum();
		Number max = aElementInfo.getSecondaryMaximum();
		Number incr = aElementInfo.getSecondaryIncrement();
		Number mincr = aElementInfo.getSecondaryMinorIncrement();

		if(min != null)
			yTick[0] = min.toString();
		else
			yTick[0] = "";
		if(max != null)
			yTick[1] = max.toString();
		else
			yTick[1] = "";
		if(incr != null)
			yTick[2] = incr.toString();
		else
			yTick[2] = "";
		if(mincr != null)
			yTick[3] = mincr.toString();
		else
			yTick[3] = "";
		ComposerUtil.setChartYTicks(yTick[0], yTick[1], yTick[2], yTick[3], dict);
		ComposerUtil.setYLogarithmicScale(aElementInfo.isSecondaryLogarithmicYScale(), dict);


		showPage("/fendato/sree/composer/markup/chart_2nd_y_axis.html", service_response, dict, getPageNumber(service_request) );
		}

	/**
	 * Applies the secondary Y-axis page. textDataset must parse as an int and is stored first.
	 * When it is -1, the other fields are ignored and the previously stored secondary settings
	 * stay as they were.
	 */
	public void save2YAxis(ServiceRequest service_request, ServiceResponse service_response,
	    AnalyticRepository aRepository ) throws Exception {
	    String elementID = getID(service_request, "elementID");
	    String reportID = getID(service_request, "reportID");

		String  yAxisTitle = service_request.getParameter("title");
	    String  yAxisLabel = service_request.getParameter("labelFormat");
	    String  min = service_request.getParameter("minimum");
		String  max = service_request.getParameter("maximum");
		String  increament = service_request.getParameter("increment");
		String  minIncrement = service_request.getParameter("minorIncrement");
		String  logarithmicYScale = service_request.getParameter("tLogarithmicScale");
		String  chartValueFormat = Tool.byteDecode(service_request.getParameter("chartValueFormat"));
	    String  textDataset = service_request.getParameter("textDataset");

		ChartInfo aElementInfo = (ChartInfo) aRepository.getElementInfo(elementID, reportID);

		aElementInfo.setFirstDatasetOfSecondaryAxis(Integer.parseInt(textDataset));
		if(Integer.parseInt(textDataset) != -1) {
			// Here chartValueFormat, title, the four tick fields and tLogarithmicScale must all be
			// present, since each is dereferenced; blank tick fields keep the stored values.
			if( chartValueFormat.length() > 0 ) {
				aElementInfo.setSecondaryYAxisFormat(new DecimalFormat(chartValueFormat));
			}

			aElementInfo.setSecondaryYTitle(Tool.byteDecode(yAxisTitle));

			if(min.length() > 0) {
				aElementInfo.setSecondaryMinimum((Double.valueOf(min)));
			}
			if(max.length() > 0) {
				aElementInfo.setSecondaryMaximum((Double.valueOf(max)));
			}
			if(increament.length() > 0) {
				aElementInfo.setSecondaryIncrement((Double.valueOf(increament)));
			}
			if(minIncrement.length() > 0) {
				aElementInfo.setSecondaryMinorIncrement((Double.valueOf(minIncrement)));
			}
			aElementInfo.setSecondaryLogarithmicYScale((logarithmicYScale.equals("checked")));
		}
		aRepository.setElementInfo(aElementInfo, elementID, reportID);
		}

	/**
	 * Returns the fixed type code of this handler.
	 */
	public int getGroupableHandlerType() {
		return 3;
		}

    /**
     * Shows the option page with the dictionary as built so far; no element info is read here.
     */
    public void getOption(ServiceRequest service_request,
                          ServiceResponse service_response,
                          AnalyticRepository aRepository, Hashtable dict) throws Exception {
        showPage("/fendato/sree/composer/markup/chart_option.html",
                 service_response, dict);
        }

    protected void populateOptions(StringBuffer pdata, ChartInfo eInfo) {
        pdata.append("getObject().options = new ChartOptions(" +
            (eInfo.getLabelDateFormat() == null ? "false,\"\"" :
                "true,\"" + jsString(eInfo.getLabelDateFormat()) + "\"") + "," +
            (eInfo.getDatasetLabelDateFormat() == null ? "false,\"\"" :
                "true,\"" + jsString(eInfo.getDatasetLabelDateFormat()) + "\"") + "," +
            eInfo.isRowMajor() + ");");
        }

    private static String jsString(String s) {
        String str = String.valueOf(s);
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
               (c >= '0' && c <= '9') || c == ' ' || c == '_' || c == '.') {
                buf.append(c);
            }
            else {
                String hex = Integer.toHexString(c);
                buf.append("\\u");
                for(int k = hex.length(); k < 4; k++) {
                    buf.append('0');
                }
                buf.append(hex);
            }
        }
        return buf.toString();
        }

    /**
     * Stores the date formats for label and dataset values. xAsDate and datasetAsDate must be
     * present. A format is kept only when its flag is exactly "true"; otherwise null is stored,
     * which populateOptions sends as false,"".
     */
    protected void saveOption(ServiceRequest service_request,
                              ServiceResponse service_response,
                              AnalyticRepository aRepository, ChartInfo info) {
        String xAsDate = service_request.getParameter("xAsDate");
        String xformat = service_request.getParameter("xFormat");
        String datasetAsDate = service_request.getParameter("datasetAsDate");
        String datasetFormat = service_request.getParameter("datasetFormat");

        info.setLabelDateFormat(xAsDate.equals("true") ? xformat : null);
        info.setDatasetLabelDateFormat(
            datasetAsDate.equals("true") ? datasetFormat : null);
        }
	}
