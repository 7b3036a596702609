/*
 * Serves the composer's editing pages for a report table element, both a plain table and a
 * crosstab. process first stores any page the user just submitted (named by saveop). It then
 * splits op into an element part and a page part. For action "get" it fills the result Hashtable
 * with markup variables and renders the matching page; for action "save" it stores conditions
 * only. Every save reads the element's TableInfo from the AnalyticRepository by elementID and
 * reportID, changes it, and writes it back with setElementInfo. The crosstab page receives
 * generated JavaScript statements whose literals are passed through escapeJS. The style preview
 * renders a shared static sample table through the chosen TableStyle into HTML, using
 * writeModelTable, writeCell, writeCellContent and writeText.
 */
package fendato.sree.composer;

import fendato.report.LibManager;
import fendato.report.Painter;
import fendato.report.TableLens;
import fendato.report.internal.StyleTreeModel;
import fendato.report.internal.binding.ModelSourceInfo;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SourceInfo;
import fendato.report.lens.DefaultTableLens;
import fendato.report.style.TableStyle;
import fendato.sree.AnalyticRepository;
import fendato.sree.composer.info.GroupableInfo;
import fendato.sree.composer.info.TableGroupableInfo;
import fendato.sree.composer.info.TableInfo;
import fendato.sree.internal.SUtil;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.uql.XDataSelection;
import fendato.uql.erm.AttributeRef;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * Handler for table element.
 */
public class TableHandler extends TableGroupableHandler {
	/**
     * Handle a table request: save the submitted page first (saveop), then
     * dispatch the "op" of the form "<element>_<operation>".
     */
    @Override
	public void process(ServiceRequest req, ServiceResponse res, PrintWriter out,
			AnalyticRepository arep, String uri) throws Exception 
    {
        // The result table is created before any save so that a failing save can put its error
        // into it, and the page rendered afterwards can show that error.
        Hashtable result = createDict(req, uri);
		String op = req.getParameter("op");
        String action = req.getParameter("action");
        String elemName = getID(req, "elementID");
        String parName = getID(req, "reportID");
		String reviewOp = req.getParameter("reviewop");
		String saveOp = req.getParameter("saveop");
        
        // Saving runs before dispatch, so the page rendered next shows the stored values. When
        // saveData or saveCrosstabData returns false, op becomes the save page and action becomes
        // "get", so the same page is shown again with its error. Example: saveop "table_data"
        // fails, so op becomes "table_data", part2 becomes "data", and getData runs.
        if (saveOp != null) {
			if (saveOp.equals("table_data")) {
				if (!saveData(req, res, arep, result)) {
					op = saveOp;
					action = "get";
				}
			}
			else if (saveOp.equals("table_crosstab_data")) {
				if(!saveCrosstabData(req, res, arep, result)) {
					op = saveOp;
					action = "get";
				}
			}
			else if (saveOp.equals("table_format")) {
				// The format, advanced and column-header saves return nothing, so the op and
				// action sent with the request are kept.
				saveFormat(req, res, arep);
			}
			else if (saveOp.equals("table_advance")) {
				saveAdvance(req, res, arep);
            }
            else if (saveOp.equals("table_columnHeader")) {
                saveColumnHeader(req, res, arep);
            }
		}
            
        // Splits op at its first underscore only. Example: "table_crosstab_data" gives part1
        // "table" and part2 "crosstab_data". An op with no underscore, or a null op, leaves both
        // parts null and leads to the error entry below.
        int idxOfUnderline = (op == null) ? -1 : op.indexOf('_');
        String part1 = (idxOfUnderline < 0) ? null : op.substring(0, idxOfUnderline);
        String part2 = (idxOfUnderline < 0) ? null : op.substring(idxOfUnderline + 1);

        if (part1 == null || part2 == null) {
			result.put("error", Catalog.getString("Action or op in the URL is wrong ") + "!!");
		}
        else {
            // With action "save", only the "condition" page is handled, and no page is rendered
            // afterwards. Any other part2 with "save" does nothing.
            if ((action) != null && action.equals("save")) {
				if (part2.equals("condition")) {
					saveCondition(req, res, arep, (GroupableInfo)arep.getElementInfo(elemName, parName));
				}
            }
			else if ("get".equals(action)) {
                // The element info is fetched here only to tell a crosstab from a plain table, so
                // that a "data" request can be redirected.
                TableInfo info = (TableInfo)arep.getElementInfo(elemName, parName);

				// A table already marked as a crosstab is sent to the crosstab data editor even
				// when plain "data" was requested.
				if (part2.equals("data") && info.isCrosstab()) {
					part2 = "crosstab_data";
					op = part1 + "_" + part2;
				}
				
				if (part2.equals("data")) {
					getData(req, res, arep, result);
				}
				else if (part2.equals("condition") || part2.equals("crosstab_condition")) {
					getCondition(req, res, arep, parName, result);
				}
                else if (part2.equals("option")) {
					getOption(req, res, arep, result);
				}
				else if (part2.equals("crosstab_option")) {
					getCrosstabOption(req, res, arep, result);
				}
				else if (part2.equals("formula") || part2.equals("crosstab_formula")) {
					getFormula(req, res, arep, parName, result);
				}
				else if (part2.equals("group")) {
					getGroup(req, res, arep, result);
				}
				else if (part2.equals("summary") || part2.equals("crosstab_summary")) {
					getSummary(req, res, arep, result);
				}
				else if (part2.equals("topN")) {
					getTopN(req, res, arep, result);
				}
                else if (part2.equals("crosstab_data")) {
					getCrosstabData(req, res, arep, result);
				}
				else if (part2.equals("format")) {
					getFormat(req, res, arep, result);
				}
				else if (part2.equals("advance")) {
					getAdvance(req, res, arep, result);
				}
				else if (part2.equals("property")) {
					getColumnProperty(req, res, arep, result);
				}
				else if (part2.equals("finish")) {
                    // The finish and replet-binding steps write to the PrintWriter passed in, not
                    // through showPage. An unrecognised part2 renders nothing.
                    int number = getPageNumber(req);
					processFinish(out, parName, uri, number); 
				}
                else if (part2.equals("repletDataBinding")) {
					processRepletDataBinding(out, parName, uri);
				}
				// table styles
				else if (part2.equals("openStyle")) {
					processStyles(req, res, arep, result);
				}
				else if(part2.equals("columnHeader")) {
                    getColumnHeader(req, res, arep, result);
                }
            }
        }
    }
    
    /**
     * Process column header(with user defined style).
     */
    public void getColumnHeader(ServiceRequest req, ServiceResponse res,
        AnalyticRepository arep, Hashtable result) throws Exception
    {
        // row and col come from Integer.parseInt. A missing or non-numeric parameter throws
        // NumberFormatException, which reaches the caller.
        String elemName = getID(req, "elementID"); 
        String parName = getID(req, "reportID");
        int r1 = 0;
        int c1 = 0;
        int row = Integer.parseInt(req.getParameter("row"));
        int col = Integer.parseInt(req.getParameter("col"));
        result.put("row", new Integer(row));
        result.put("col", new Integer(col));
        String column = ((TableInfo)arep.getElementInfo(elemName, parName)).getColumnHeader(row, col);
        // A null header is stored as an empty string, so the markup gets a blank field rather than
        // the text "null".
        result.put("header", column == null ? "" : column);     
           
        try {
            showPage("/fendato/sree/composer/markup/table_columnHeader.html", res, result, getPageNumber(req));
        }
        catch (IOException ex) {
            throw ex;
        }
    }   
    
    /**
     * Process column header(save user defined style).
     */
    public void saveColumnHeader(ServiceRequest req, ServiceResponse res, 
        AnalyticRepository arep) throws Exception
    {        
        String elemName = getID(req, "elementID");
        String parName = getID(req, "reportID");
        // The header text arrives encoded and is decoded with Tool.byteDecode before it is stored.
        String column = Tool.byteDecode(req.getParameter("header"));
        int r1 = 0;
        int c1 = 0;
        int row = Integer.parseInt(req.getParameter("row"));
        int col = Integer.parseInt(req.getParameter("col"));
        
        TableInfo info = (TableInfo) arep.getElementInfo(elemName, parName);
        // Changing the fetched info has effect only after setElementInfo writes it back. Each save
        // method in this class follows this read-change-write order.
        info.setColumnHeader(column, row, col); 
        arep.setElementInfo(info, elemName, parName); 
    }
    
    /**
     * Save data, model and the columns.
     * @param result the variables used in the markup.
	 */
	@Override
	public boolean saveData(ServiceRequest req, ServiceResponse res, 
        AnalyticRepository arep, Hashtable result) throws Exception 
    {
        // The superclass stores the shared data settings first. Column properties are added only
        // when that save succeeds, and the info is read again afterwards. A false result travels
        // back to process, which shows the data page again.
        if (super.saveData(req, res, arep, result)) {
            String elemName = getID(req, "elementID");
            String parName = getID(req, "reportID");
            TableInfo info = (TableInfo) arep.getElementInfo(elemName, parName);    
            
            //table columns property     
            saveColumnProperty(req, info);
            arep.setElementInfo(info, elemName, parName);
            return true;
        }
        return false;
    }
    
	/**
	 * Get crosstab data.
	 */
	public void getCrosstabData(ServiceRequest req, ServiceResponse res, 
		AnalyticRepository arep, Hashtable result) throws Exception
    {
		// Builds the crosstab editor page. Header lists, formulas, summaries and options are
		// emitted as JavaScript in populateData, which the page runs to rebuild its column
		// objects.
		String deName = getID(req, "elementID");
		String parName = getID(req, "reportID");
        String linkURI = req.getLinkURI();
        
		TableInfo binfo = (TableInfo) arep.getElementInfo(deName, parName);
        SourceInfo sinfo = null;
		SourceAttr sattr;
		String elementSource = null;
		String[] formulaNames;
        String[][] formulaCols;
        String[] formulaScripts;

        // Condition data goes into the result before the page-specific entries are added.
        getConditionData(result, binfo);

		// In replet data binding mode, the finish, format and advanced buttons all point to the
		// table_repletDataBinding op. The preview link sets the preview flag and then submits
		// through finish().
		if (req.getParameter("isRepletDataBinding") != null &&
                req.getParameter("isRepletDataBinding").equals("true")) {
            result.put("finishop", "table_repletDataBinding");
            result.put("formatop", "table_repletDataBinding");
            result.put("advanceop", "table_repletDataBinding");
            result.put("isRepletDataBinding", "true");
			result.put("previewButton", "<a style=\"cursor:hand\" onclick=\"" + 
				"javascript:document.form1.isRepletDataBindingPreview.value='true';" + 
				"document.form1.op.value='table_crosstab_data';" + 
				"document.form1.action.value='get'" +  
				";finish();\">" + Catalog.getString("Preview") + 
				"</a>");
		}
		else {
            result.put("finishop", "table_finish");
            result.put("formatop", "table_format");
            result.put("advanceop", "table_advance");
        }	
	
		// When the preview flag was submitted, previewPage holds a script that opens the preview
		// window for this report, with reportID encoded by Tool.byteEncode.
		if (req.getParameter("isRepletDataBindingPreview") != null &&
                        req.getParameter("isRepletDataBindingPreview").equals("true")) {
			result.put("previewPage", "window.open(\"" + SUtil.getConcat(linkURI) + "op=preview&reportID=" + Tool.byteEncode(parName) + 
				"\", \"preview_replet\", \"" +
				"resizable,status,width=625,height=400,scrollbars," +
				"screenX=200,screenY=50\");");
		}
		
		// The source attribute and its source info are used without a null check, so both must
		// exist for any table info shown here.
		sattr = binfo.getSourceAttr();
        sinfo = sattr.getSourceInfo();
        elementSource = sinfo.getSource();
        // Names and scripts are taken from the same formulaCols, so one index from getFormulaId
        // selects the matching name and script.
        formulaCols = binfo.getFormulaCols();
        formulaNames = getFormulaNames(formulaCols);
        formulaScripts = getFormulaScripts(formulaCols);
		// The model and query lists are always filled, even when no source is set yet.
		result.put("modelList", getDataModelList(arep, req, elementSource));
		result.put("queryList", getQueryListStr(req, elementSource, arep, parName));

        // populateData is built only for a non-empty source. Otherwise the page is shown without
        // it.
        if (elementSource != null && !elementSource.equals("")) {
			// attribute name -> entity name
			Hashtable colTables = new Hashtable();

			// For a model source, each attribute name is mapped to its entity so that columns
			// appear as "entity::attribute". Example: attribute State of entity Customer is shown
			// as "Customer::State", and saveCrosstabData strips the prefix again. If two entities
			// share an attribute name, the later one replaces the earlier one in the map.
			if (sattr.getType() == SourceAttr.MODEL) {
				ModelSourceInfo minfo = (ModelSourceInfo)sattr.getSourceInfo();

				if (minfo != null) {
					XDataSelection selection = minfo.getSelection();

					if (selection != null) {
						for (int i = 0; i < selection.getAttributeCount(); i++) {
							AttributeRef ent = (AttributeRef)selection.getAttribute(i);
							colTables.put(ent.getAttribute(), ent.getEntity());
						}
					}
				}
			}

            // populateData is JavaScript source. Every string literal goes through escapeJS.
            // Formula scripts go through Tool.byteEncode and are decoded in the page by
            // byteDecode.
            StringBuffer populateData = new StringBuffer();
			result.put("query", elementSource == null ? "" : elementSource);
			populateData.append("getObject().queryName = \"" + 
				(elementSource == null ? "" : escapeJS(elementSource)) + "\";");
			populateData.append("var colObj = \"\";");
			
            // Column headers become column objects in colHeaderColumnList, in the stored order.
            String[] colNames = binfo.getColHeaders();
			if (elementSource != null && colNames != null) {
				for (int i = 0; i < colNames.length; i++) {
					// cname will be 'table::cname' for model
					String table = (String)colTables.get(colNames[i]);
					String cname = (table == null) ? "" : table + "::";
					// The leading newline starts each column's statements on a fresh line of the
					// generated script.
					populateData.append("\ncolObj = new column();");
					populateData.append("colObj.name = \"" + escapeJS(cname + colNames[i]) + "\";");
					// getFormulaId gives -1 when no formula belongs to this column. The script
					// then sets formula to null explicitly, so the column object never has an
					// unset formula.
					int index = getFormulaId(formulaCols, colNames[i]);
					if (index != -1) {
						populateData.append("colObj.formula = " + 
                            "new formula(\"" + escapeJS(formulaNames[index]) + "\",\"" +
                            Tool.byteEncode(formulaScripts[index], true) + "\");");
                        populateData.append("colObj.formula.scripts = byteDecode(colObj.formula.scripts);");
                    }
					else {
                        populateData.append("colObj.formula = null;");
                    }
                    populateData.append("pushItemToArray(getObject().colHeaderColumnList, colObj);");
				}
			}
		
            // Row headers follow the same pattern as column headers and go into
            // rowHeaderColumnList.
            String[] rowNames = binfo.getRowHeaders();  
			if (elementSource != null && !elementSource.equals("") && rowNames != null) {
                for (int i = 0; i < rowNames.length; i++) {
					// cname will be 'table::cname' for model
					String table = (String)colTables.get(rowNames[i]);
					String cname = (table == null) ? "" : table + "::";
                    populateData.append("\ncolObj = new column();");
					populateData.append("colObj.name = \"" + escapeJS(cname + rowNames[i]) + "\";");
                    int index = getFormulaId(formulaCols, rowNames[i]);
                    if (index != -1) {
						populateData.append("colObj.formula = " +
                            "new formula(\"" + escapeJS(formulaNames[index]) + "\",\"" + Tool.byteEncode(formulaScripts[index], true) + "\");");
                        populateData.append("colObj.formula.scripts = byteDecode(colObj.formula.scripts);");
					}
					else {
                        populateData.append("colObj.formula = null;");
                    }
                    populateData.append("pushItemToArray(getObject().rowHeaderColumnList, colObj);");
				}
			}
		
            // Summary columns also carry their summary function, split into a name and an option
            // string.
            String[] sumNames = binfo.getSummaryCol();
			if (elementSource != null && sumNames != null) {               
                for (int i = 0; i < sumNames.length; i++) {
					// cname will be 'table::cname' for model
					String table = (String)colTables.get(sumNames[i]);
					String cname = (table == null) ? "" : table + "::";
                    populateData.append("\ncolObj = new column();");
					populateData.append("colObj.name = \"" + escapeJS(cname + sumNames[i]) + "\";");

                    if (isSummaryColumn(binfo, sumNames[i])) {
                        String summary = getSummaryFormula(binfo, sumNames[i]);

                        if (summary != null && !summary.equals("none")) {
                            // A summary written as "name(options)" is split at the first '(' and
                            // the last ')'. Example: "avg(1)" gives summary "avg" and options "1".
                            // With no '(' or with '(' at position 0, the whole text is the name
                            // and the options are empty. A null or "none" summary adds no summary
                            // object.
                            int idx = summary.indexOf('(');
                            String summaryOpts = "";

                            if (idx > 0) {
                                int end = summary.lastIndexOf(')');

                                summaryOpts = summary.substring(idx + 1, end);
                                summary = summary.substring(0, idx);
                            }

                            populateData.append("colObj.summary = new summary(\"" + escapeJS(summary) + "\",\"" + escapeJS(summaryOpts) + "\");");
                        }
                    }

                    int index = getFormulaId(formulaCols, sumNames[i]);
                    if (index != -1) {
						populateData.append("colObj.formula = " + 
                            "new formula(\"" + escapeJS(formulaNames[index]) + "\",\"" +
                            Tool.byteEncode(formulaScripts[index], true) + "\");");
                        populateData.append("colObj.formula.scripts = byteDecode(colObj.formula.scripts);");
                    }
					else{
                        populateData.append("colObj.formula = null;");
                    }
                    populateData.append("pushItemToArray(getObject().summaryColumnList, colObj);");
				}

                // Crosstab options are appended only when summary columns exist.
                populateCrosstabOptions(populateData, binfo);
			}

            // formula objects
            populateData.append("\nvar formObj = null;");
            // Every formula is also emitted into formulaObjects, whether or not a column uses it.
            // This expects getFormulaNames never to return null.
            for (int i = 0; i < formulaNames.length; i++) {
                populateData.append("\nformObj = new formula(\"" +
                    escapeJS(formulaNames[i]) + "\",\"" +
                    Tool.byteEncode(formulaScripts[i], true) + "\");");
                populateData.append("formObj.scripts = byteDecode(formObj.scripts);");
                populateData.append("pushItemToArray(formulaObjects, formObj);");
            }
            // The StringBuffer itself is stored, not its text.
            result.put("populateData", populateData);            
        }
        // The crosstab page is rendered whether or not a source is set.
        showPage("/fendato/sree/composer/markup/crosstab.html", res, result, getPageNumber(req));
    }

	/**
	 * Save crosstab data.
	 */
	public boolean saveCrosstabData(ServiceRequest req, ServiceResponse res, 
		AnalyticRepository arep, Hashtable result) throws Exception
    {
		// Saves the crosstab editor page. Returns false only when a model query fails the
		// relationship check. In that case the error script is left in result and nothing is
		// written back to the repository.
		String elemName = getID(req, "elementID");
		String parName = getID(req, "reportID");
		TableInfo binfo = (TableInfo) arep.getElementInfo(elemName, parName);
		SourceInfo sinfo;
		SourceAttr sattr;
		String elementSource = null, query = null;
		String[] rowHeaderCols = null, summaryCols = null;
		String rowHeaders, colHeaders, summaryCol;

        // The element is marked as a crosstab first, so even a save with an empty query keeps it
        // as a crosstab.
        binfo.setCrosstab(true);
		sattr = binfo.getSourceAttr();
        sinfo = sattr.getSourceInfo();
        query = Tool.byteDecode(req.getParameter("query"));
        
		// An empty query clears the source on the existing source info and skips formulas,
		// conditions, headers and options. The info is still stored, and the method returns true.
		if ((query != null) && query.equals("")) {
			elementSource = null;
			sinfo.setSource(null);
		}
		else {
			// The source info type depends on whether a data model with this name exists. A fresh
			// object replaces the old one, so any previous model selection is dropped.
			if (arep.getDataModel(query, null) != null) {
				sinfo = new ModelSourceInfo();
			}
			else {
				sinfo = new SourceInfo();
			}

			sattr.setSourceInfo(sinfo);
			elementSource = query;
			sinfo.setSource(elementSource);

			// store formulas
			saveFormula(req, res, binfo);

			// save expression condion fields
			saveCondition(req, res, arep, binfo);

			// The header and summary lists arrive as byte-encoded, comma-separated names. Model
			// columns may carry a "table::" prefix.
			rowHeaders = Tool.byteDecode(req.getParameter("rowHeaders"));
			rowHeaderCols = Tool.split(rowHeaders, ",");
			colHeaders = Tool.byteDecode(req.getParameter("colHeaders"));
			String[] colHeaderCols = Tool.split(colHeaders, ",");
			summaryCol = Tool.byteDecode(req.getParameter("summaryCol"));
			summaryCols = Tool.split(summaryCol, ",");
			String summaryColumnList = Tool.byteDecode(req.getParameter("summaryColumnList"));
			String[] colsList = Tool.split(summaryColumnList, ",");
            String summaryFormulaList = Tool.byteDecode(req.getParameter("summaryFormulaList"));
            String[] summaryFormulas = Tool.split(summaryFormulaList, ",");

			// For a model source, all row, column and summary names are joined and checked
			// together. Example: rowHeaders "A::x", colHeaders "B::y" and summaryCol "A::z" give
			// [A::x, B::y, A::z].
			if (sattr.getType() == SourceAttr.MODEL) {
                StringBuffer sb = new StringBuffer();
                sb.append(rowHeaders);
                sb.append(",");
                sb.append(colHeaders);
                sb.append(",");
                sb.append(summaryCol);
                String[] array = Tool.split(sb.toString(), ",");

				if (!GroupableHandler.checkSelection(arep.getDataModel(query, null), array)) {
					result.put("error", "<SCRIPT>alert(\"" + Catalog.getString("The query is not valid: relationships are required between all attributes.") + "\");</" + "SCRIPT>");
					return false;
				}

				ModelSourceInfo minfo = (ModelSourceInfo)sattr.getSourceInfo();

				if (minfo != null) {
					XDataSelection selection = minfo.getSelection();

					// The selection is rebuilt from scratch, by emptying an existing one or
					// creating a new one, so it holds exactly the submitted attributes.
					if (selection == null) {
						selection = new XDataSelection(true);
						minfo.setSelection(selection);
					}
					else {
						selection.removeAllAttributes();
					}

					// Only names with a "::" prefix are added to the selection. Names without a
					// prefix are skipped.
					for (int i = 0; i < array.length; i++) {
						String attr = array[i];
						int idx = attr.indexOf("::");
						String tname = null;

						if (idx >= 0) {
							// Splits at the first "::". Example: "Customer::State" gives table
							// "Customer" and attribute "State".
							String table = attr.substring(0, idx);
							String cname = attr.substring(idx + 2);
							selection.addAttribute(new AttributeRef(table, cname));
						}
					}
				}
			}

			// strip off "<table>::" prefix
			stripPrefix(rowHeaderCols, "::");
			// Prefixes are stripped only after the selection is built, because the selection needs
			// the table names. The header lists are stored with bare names. summaryFormulas is not
			// stripped.
			stripPrefix(colHeaderCols, "::");
			stripPrefix(summaryCols, "::");
			stripPrefix(colsList, "::");
            
            binfo.setCrosstabSummary(rowHeaderCols, colHeaderCols, summaryCols, colsList, summaryFormulas);
            
            // set the crosstab options back to the table info
            saveOption(req, res, arep, binfo);
		}
		// The info is written back in both branches, the empty query and the full save.
		arep.setElementInfo(binfo, elemName, parName);
		return true;
	}
	
    private void getOption(ServiceRequest req, ServiceResponse res, 
        AnalyticRepository arep, Hashtable result) throws Exception
    {
        // Renders the option page from the result as it is. Nothing is read from the element here.
        showPage("/fendato/sree/composer/markup/table_option.html", res, result, getPageNumber(req));
    }
    
    private void getCrosstabOption(ServiceRequest req, ServiceResponse res, 
        AnalyticRepository arep, Hashtable result) throws Exception
    {
        showPage("/fendato/sree/composer/markup/crosstab_option.html", res, result, getPageNumber(req));
    }
    
//  table styles
    /**
     * Process styles(normal table, crosstab.).
     */
    public void processStyles(ServiceRequest req, ServiceResponse res, 
        AnalyticRepository arep, Hashtable result) throws Exception
    {
        // name is the style chosen in the style tree. When it is absent, the page shows the list
        // and no preview.
        String treeSelectedItem = req.getParameter("name");
        result.put("style.list", arep.getTableStyles(null));           
        result.put("tree.selected", treeSelectedItem);
        // Provides the CSS size classes that the class=sizeN attributes in the preview cells refer
        // to.
        result.put("TD.SIZE", tdsize.toString());
        TableStyle style = null;
            
        // A style is looked up in this order: style tree, then library, then by reflection as
        // class fendato.report.style.<name>. A failed instantiation leaves style null, and the
        // preview body is then empty.
        if (treeSelectedItem != null) {                  
            style = StyleTreeModel.get(treeSelectedItem);
            
            if (style == null) {
                style = LibManager.getManager().getTableStyle(treeSelectedItem);
            }
            
            if (style == null) {
                try {
                    style = (TableStyle)Class.forName("fendato.report.style." + treeSelectedItem).newInstance();
                }
                catch (Exception ex) {
                }
            }
        }
        
        StringBuffer sb = new StringBuffer();
        
        if (style != null) {
            // The one static sample model is given to the chosen style on every request, so the
            // preview always shows the same figures.
            style.setTable(model);
            writeModelTable(style, sb);
        }
        
        // Concatenating with "" stores a String, not the StringBuffer.
        result.put("sree.body", "" + sb.toString());
        showPage("/fendato/sree/composer/markup/table_styles.html", res, result, getPageNumber(req));
    }
    
    /**
     * Get table format.
     */
	public void getFormat(ServiceRequest req, ServiceResponse res, 
		AnalyticRepository arep, Hashtable result) throws Exception 
    {
        TableInfo info = (TableInfo)arep.getElementInfo(getID(req, "elementID"), getID(req, "reportID"));
                        
        ComposerUtil.setDisplay(info.isVisible(), result);
        ComposerUtil.setLayout(info.getLayout(), result);
        TableStyle style =  info.getStyle();

        // With no style set, the page gets an empty style name.
        String tablestyle = "";
        
        if (style != null) {
            tablestyle = style.getName();
        }
        
        ComposerUtil.setStyle(tablestyle, result);

        // data.op tells the format page which data editor to link back to, the crosstab one or the
        // plain one.
        if (info.isCrosstab()) {
            result.put("data.op", "table_crosstab_data");
        }
        else {
            result.put("data.op", "table_data");
        }
        
        showPage("/fendato/sree/composer/markup/table_format.html", res, result, getPageNumber(req));
	}

    /**
     * Save format.
     */
	public void saveFormat(ServiceRequest req, ServiceResponse res, 
		AnalyticRepository arep) throws Exception
    {
        String elemName = getID(req, "elementID");
        String parName = getID(req, "reportID");
        // display must be present, because equals is called on it. Only "show" makes the table
        // visible.
        String displayStr = req.getParameter("display");
        String layoutStr = req.getParameter("tableLayout");
        String styleStr = req.getParameter("tableStyle");
        //get current table
        TableInfo info = (TableInfo) arep.getElementInfo(elemName, parName);
        
        //save table format
        info.setVisible(displayStr.equals("show"));
        info.setLayout(Tool.getStyleConstantsFromString(layoutStr));
        
        TableStyle style = null;
        
        if (styleStr != null) {
            // look up the style in the style tree, then the library, then by class name
            style = StyleTreeModel.get(styleStr); 
            
            if (style == null) {
                style = LibManager.getManager().getTableStyle(styleStr);
            }
            
            // The same three-step lookup as in processStyles. An unknown name or a failed
            // instantiation gives null.
            if (style == null) {
                try {
                    style = (TableStyle)Class.forName("fendato.report.style." + styleStr).newInstance();
                }
                catch (Exception ex) {
                }                    
            }
        }
     
        // A null style is stored too, so saving with no style name, or with one that cannot be
        // resolved, clears the previous style.
        info.setStyle(style);
        arep.setElementInfo(info, elemName, parName);
    }

    /**
     * Get advanced format option.
     */
	public void getAdvance(ServiceRequest req, ServiceResponse res, 
		AnalyticRepository arep, Hashtable result) throws Exception 
    {
        String elemName = getID(req, "elementID");
        String parName = getID(req, "reportID");
        String topStr = req.getParameter("top");
		String rightStr = req.getParameter("right");
		String bottomStr = req.getParameter("bottom");
		String leftStr = req.getParameter("left");
        //get current table
        TableInfo info = (TableInfo)arep.getElementInfo(elemName, parName);

		// orphanChecked is set only when orphan control is on. Otherwise the key is absent and the
		// checkbox stays unchecked.
		if (info.isOrphanControl()) {
			result.put("orphanChecked", "checked");
        }
		//get table padding
        ComposerUtil.setPadding(info.getPadding(), result);
        
        // data.op chooses the data editor to link back to, as on the format page.
        if (info.isCrosstab()) {
            result.put("data.op", "table_crosstab_data");
        }
        else {
            result.put("data.op", "table_data");
        }
        
    	showPage("/fendato/sree/composer/markup/table_advanced.html", res, result, getPageNumber(req));		
	}

    /**
     * Save advance format.
     */
	public void saveAdvance(ServiceRequest req, ServiceResponse res, 
		AnalyticRepository arep) throws Exception 
    {
        String elemName = getID(req, "elementID");
        String parName = getID(req, "reportID");
        // The top padding is read from parameter cTop, while the other three use plain side names.
        String topStr = req.getParameter("cTop");
		String rightStr = req.getParameter("right");
		String bottomStr = req.getParameter("bottom");
		String leftStr = req.getParameter("left");
		// The orphan flag comes from parameter "oraphan", which must be present. Only "checked"
		// turns orphan control on.
		String orphanStr = req.getParameter("oraphan");
        //get current table
        TableInfo info = (TableInfo)arep.getElementInfo(elemName, parName);

		info.setOrphanControl(orphanStr.equals("checked"));
		// Insets takes (top, left, bottom, right), so the parameters are reordered here. All four
		// must parse as integers, or NumberFormatException is thrown before anything is stored.
		info.setPadding(new Insets(Integer.parseInt(topStr), Integer.parseInt(leftStr), 
                                   Integer.parseInt(bottomStr), Integer.parseInt(rightStr)));
		arep.setElementInfo(info, elemName, parName);
	}
    
    /**
     * Get column property.
     */
    public void getColumnProperty(ServiceRequest req, ServiceResponse res, 
        AnalyticRepository arep, Hashtable result) throws Exception
    {
        String colName = req.getParameter("columnName");
        
        // The column name is passed to the property page as it arrived, without decoding.
        result.put("columnName", colName);
        showPage("/fendato/sree/composer/markup/column_property.html", res, result, getPageNumber(req));
    }
    
    /**
     * Save column property.
     */
    public void saveColumnProperty(ServiceRequest req, TableInfo info) throws Exception
    {        
        // The four lists are split on the ",,.,," separator, and their entries line up by index
        // with getColNames. Example: propertySuppressDuplicateList "false,,.,,true" with columns
        // [Name, Date] sets Name to false and Date to true.
        Object[] cols = info.getColNames();            
        String dateFormats = Tool.byteDecode(req.getParameter("propertyDateFormatList"));
        String[] result = Tool.split(dateFormats, ",,.,,", false);
        String formats = Tool.byteDecode(req.getParameter("propertyFormatStringList"));
        String[] result1 = Tool.split(formats, ",,.,,", false);
        String suppresses = Tool.byteDecode(req.getParameter("propertySuppressIfBlankList"));
        String[] result2 = Tool.split(suppresses, ",,.,,", false);
        String dup = Tool.byteDecode(req.getParameter("propertySuppressDuplicateList"));
        String[] result3 = Tool.split(dup, ",,.,,", false);

        for (int i = 0; i < cols.length; i++) {        
            String col = (String) cols[i];
            
            // A list shorter than the column list leaves the later columns unchanged for that
            // property.
            if (i < result.length) {
                info.setColFormat(col, result[i]);
            }
            
            if (i < result1.length) {
                info.setSpecifiedFormat(col, result1[i]);
            }
               
            if (i < result2.length) {
                // new Boolean(String) is true only for "true", ignoring case. Any other text gives
                // false.
                info.setColSuppressIfZero(col, new Boolean(result2[i]));
            }
            
            if (i < result3.length) {
                info.setColSuppressIfDuplicate(col, new Boolean(result3[i]));
            }            
		}
	}

	@Override
    public int getGroupableHandlerType() {
		// The same constant is returned for plain tables and crosstabs.
		return 1;
	}
    
    // table model lens
	static DefaultTableLens model = new DefaultTableLens();

	/**
	 * A 5 by 4 sample grid used only for the style preview. The static block below marks its first
	 * and last rows and columns as header and trailer, so a style can format each differently.
	 */
	static Object[][] table_data = new Object[][] {
		new Object[] {"Region", "1st Qtr", "2nd Qtr", "Total"},
		new Object[] {"East", "$200", "$300", "$500"},
		new Object[] {"Central", "$60", "$50", "$110"},
		new Object[] {"West", "$180", "$400", "$580"},
		new Object[] {"Total", "$440", "$750", "$1190"}	
	};

	static {
        // Runs at class loading, after table_data is assigned, so the model is filled before any
        // processStyles call uses it.
        model.setData(table_data);
		model.setHeaderRowCount(1);
		model.setHeaderColCount(1);
		model.setTrailerRowCount(1);
		model.setTrailerColCount(1);
	}

	protected void writeModelTable(TableLens table, StringBuffer sb) {
		sb.append("<TABLE CELLSPACING=0 CELLPADDING=0 WIDTH=100%>");

		// Rows are read until moreRows is false, so the lens need not report a row count up front.
		// The column count is read again on each pass.
		for (int row = 0; table.moreRows(row); row++) {
			sb.append("<TR>");

			for (int col = 0; col < table.getColCount(); col++) {
				writeCell(sb, table, row, col);
			}

			sb.append("</TR>");
		}

		sb.append("</TABLE>");
	}
	
	protected void writeCell(StringBuffer sb, TableLens table, int row, int col) {
		// Only row 0 draws a top border and only column 0 a left border, read from row -1 and
		// column -1 as the outer edge. Every other cell draws just its bottom and right edges, so
		// each shared edge is written once.
		String rtop="", rbottom="", left="", right="";

		Font font = table.getFont(row, col);

		if (row == 0) {
			rtop = "border-top:" + getBorderStyle(table.getRowBorder(-1, col)) + 
				"#" + toString(table.getRowBorderColor(-1, col)) + ";";
		}

		if (col == 0) {
			left = "border-left:" + getBorderStyle(table.getColBorder(row, -1)) + 
				"#" + toString(table.getColBorderColor(row, -1)) + ";";
		}

		rbottom = "border-bottom:" + getBorderStyle(table.getRowBorder(row, col)) + 
			"#" + toString(table.getRowBorderColor(row, col)) + ";";

		right = "border-right:" + getBorderStyle(table.getColBorder(row, col)) + 
			"#" + toString(table.getColBorderColor(row, col)) + ";";

		sb.append("<TD Style=\"");
		sb.append(rtop);
		sb.append(left);
		sb.append(rbottom);
		sb.append(right);
		// The font size becomes a CSS class. Example: a 12-point font gives class=size12, which
		// matches the tdsize rule for 12pt.
		sb.append("\" " + getCellFontSpec(font, defaultFont));

		Color back = table.getBackground(row, col);

		// The check compares by reference, so only the Color.white constant itself is skipped. Any
		// other background is written as a hex BGCOLOR.
		if (back != null && back != Color.white) {
			sb.append(" BGCOLOR=\"#" + toString(back) + "\"");
		}

		int align = table.getAlignment(row, col);

		// vertical alignment bits: 8 top, 0x10 middle, 0x20 bottom
		if ((align & 8) != 0) {
			sb.append(" VALIGN=TOP");
		}
		else if ((align & 0x10) != 0) {
			sb.append(" VALIGN=MIDDLE");
		}
		else if ((align & 0x20) != 0) {
			sb.append(" VALIGN=BOTTOM");
		}

		// horizontal alignment bits: 2 center, 4 right
		if ((align & 2) != 0) {
			sb.append(" align=center");
		}
		else if ((align & 4) != 0) {
			sb.append(" align=right");
		}

		sb.append(">");

		writeCellContent(sb, table, row, col);

		sb.append("</TD>");
	}

	// a table cell may contain a component, image or
	// painter as the value
	protected void writeCellContent(StringBuffer sb, TableLens table, int row, int col) {
		Object obj = table.getObject(row, col);
		Color cfc = table.getForeground(row, col);
		Color cbc = table.getBackground(row, col);
		int align = table.getAlignment(row, col);
		Font font = table.getFont(row, col);

		// A cell without a font falls back to defaultFont, so writeText always writes a FONT FACE
		// tag for table cells.
		if (font == null) {
            font = defaultFont;
        }

		// horizontal alignment as span class: 1 left, 2 center, 4 right
		if ((align & 1) != 0) {
			// A span class is chosen from the first matching horizontal bit: left, then center,
			// then right. A plain span is used when none is set.
			sb.append("<span class=left>");
        }
		else if ((align & 2) != 0) {
			sb.append("<span class=center>");
        }
		else if ((align & 4) != 0) {
			sb.append("<span class=right>");
        }
		else {
			sb.append("<span>");
        }

        // Components, images and painters cannot be written as HTML, so the word "Image" is shown
        // in their place.
        if (obj instanceof Component || 
            obj instanceof Image || 
            obj instanceof Painter) {
            obj = "Image";
            writeText(sb, obj.toString(), font, cfc);
        }
        else if (obj != null) {
            writeText(sb, obj.toString(), font, cfc);
        }
        else {
            // A null value writes a non-breaking space, so the cell keeps its height.
            sb.append("&nbsp;");
        }

        sb.append("</span>");
	}

	/**
	 * Write text, support rudimentary markups.
	 */
	protected void writeText(StringBuffer sb, String str, 
		Font font, Color color) 
    {
		// Closing tags are gathered by prepending, so they close in reverse order of opening.
		// Example: bold and italic open <FONT ...><B><I>, and rclose becomes </I></B></FONT>.
		String rclose = "";

		if (str == null) {
            return;
        }

		// With neither a font nor a color, the text is written with no FONT tag.
		if ((font == null) && (color == null)) {
            // nothing
		}
		else {
			sb.append("<FONT ");

			// The COLOR attribute is written first. The FONT tag is then closed either by the FACE
			// attribute or by the bare ">" in the else branch.
			if (color != null) {
                sb.append("COLOR=\"#" + toString(color) + "\" ");
            }

			if (font != null) {
                sb.append("FACE=\"" + getFontName(font) + "\">");
                rclose = "</FONT>" + rclose;	

				if ((font.getStyle() & Font.BOLD) != 0) {
					sb.append("<B>");
					rclose = "</B>" + rclose;
				}

				if ((font.getStyle() & Font.ITALIC) != 0) {
					sb.append("<I>");
					rclose = "</I>" + rclose;
				}

				// underline
				if ((font.getStyle() & 0x10) != 0) {
					sb.append("<U>");
					rclose = "</U>" + rclose;
				}

				// strikethrough
				if ((font.getStyle() & 0x20) != 0) {
					sb.append("<STRIKE>");
					rclose = "</STRIKE>" + rclose;
				}

				// superscript
				if ((font.getStyle() & 0x40) != 0) {
					sb.append("<SUP>");
					rclose = "</SUP>" + rclose;
				}

				// subscript
				if ((font.getStyle() & 0x80) != 0) {
					sb.append("<SUB>");
					rclose = "</SUB>" + rclose;
                }

				// small caps or all caps
				if (((font.getStyle() & 0x200) != 0) || 
                    ((font.getStyle() & 0x400) != 0)) {
					// The caps flags upper-case the text itself instead of adding a tag.
					str = str.toUpperCase();
                }
			}
			else {
				sb.append(">");
				rclose = "</FONT>" + rclose;
			}
        }

		// An empty string writes a non-breaking space. Any other text is HTML-encoded before it is
		// written.
		sb.append((str.length() == 0) ? "&nbsp;" : Tool.encodeHTML(str));
		sb.append(rclose);
    }

	protected void populateOptions(StringBuffer sb, TableGroupableInfo ginfo) {
        TableInfo binfo = (TableInfo)ginfo;
        // Emits one JavaScript statement with the plain-table options in a fixed argument order.
        // Booleans become true and false literals. A null label becomes the text "null" through
        // escapeJS.
        sb.append("getObject().options = new TableOptions(" + 
			binfo.isGrandTotal() + "," +
			binfo.isShowGroupHeader() + "," +
			binfo.isInPlaceHeader() + "," +
			binfo.isShowGroupCols() + "," +
			binfo.isBreakAfter() + "," +
			"\"" + escapeJS(binfo.getGrandLabel()) + "\"," +
			"\"" + escapeJS(binfo.getSummaryLabel()) + "\"," +
			binfo.isSortOnly() + "," + 
			binfo.isSummaryOnly() + ");");
	}

    /**
     * Emits crosstab options as JavaScript. The last two arguments list the row and column headers
     * whose group totals are not suppressed.
     */
    protected void populateCrosstabOptions(StringBuffer sb, TableGroupableInfo ginfo) {
        TableInfo binfo = (TableInfo)ginfo;
        
        StringBuffer sbRowOptions = new StringBuffer();
        String[] arrRowHeaders = binfo.getRowHeaders();
        for (int i = 0; i < arrRowHeaders.length; i++) {
            if (!binfo.isSuppressRowGroupTotal(arrRowHeaders[i])) {
                // The list is one quoted string with comma-separated names, or the literal null
                // when all totals are suppressed. Example: rows [Region, State] with State
                // suppressed give "Region". The header arrays must not be null.
                sbRowOptions.append(sbRowOptions.length() == 0 ? "\"" : ",");
                sbRowOptions.append(escapeJS(arrRowHeaders[i]));
            }
        }
        sbRowOptions.append(sbRowOptions.length() > 0 ? "\"" : "null");

        StringBuffer sbColOptions = new StringBuffer();
        String[] arrColHeaders = binfo.getColHeaders();
        for (int i = 0; i < arrColHeaders.length; i++) {
            if (!binfo.isSuppressColumnGroupTotal(arrColHeaders[i])) {
                sbColOptions.append(sbColOptions.length() == 0 ? "\"" : ",");
                sbColOptions.append(escapeJS(arrColHeaders[i]));
            }
        }
        sbColOptions.append(sbColOptions.length() > 0 ? "\"" : "null");
       
        sb.append("getObject().options = new CrosstabOptions(" + 
            binfo.getRowOrder() + "," +
            binfo.getColOrder() + "," +
            binfo.isKeepColHeader() + "," +
            binfo.isRepeatRowLabels() + "," + 
            binfo.isFillBlankWithZero() + "," + 
            binfo.isSuppressRowGrandTotal() + "," + 
            binfo.isSuppressColumnGrandTotal() + "," +            
            binfo.isRowTotalOnTop() + "," + 
            binfo.isColumnTotalOnFirst() + "," +       
            binfo.getPercentageDirection() + "," +               
            sbRowOptions.toString() + "," + 
            sbColOptions.toString() + 
            ");");        
    }
    
    // table options
    protected void saveOption(ServiceRequest req, ServiceResponse res, 
        AnalyticRepository arep, TableGroupableInfo ginfo) 
    {
        // The fields read depend on isCrosstab. saveCrosstabData sets the crosstab flag before it
        // calls here, so it always takes the crosstab branch.
        TableInfo binfo = (TableInfo)ginfo;    

        if (binfo.isCrosstab()) {
            String rowOrderStr = req.getParameter("rowOrder");
            String colOrderStr = req.getParameter("colOrder");
            String keepColHeaderStr = req.getParameter("keepColHeader");
            String repeatRowLabelsStr = req.getParameter("repeatRowLabels");
            String fillBlankWithZeroStr = req.getParameter("fillBlankWithZero");
            String suppressRowGrandTotalStr = req.getParameter("suppressRowGrandTotal");
            String suppressColumnGrandTotalStr = req.getParameter("suppressColumnGrandTotal");
            String rowTotalOnTopStr = req.getParameter("rowTotalOnTop");
            String columnTotalOnFirstStr = req.getParameter("columnTotalOnFirst");
            String percentageDir = req.getParameter("percentageDir");
            String showRowGroupTotalListStr = Tool.byteDecode(req.getParameter("showRowGroupTotalList"));
            String showColumnGroupTotalListStr = Tool.byteDecode(req.getParameter("showColumnGroupTotalList"));
            int rowOrder, colOrder;     

            // A missing or non-numeric order falls back to 0. Integer.parseInt(null) also throws
            // NumberFormatException, which this catch handles.
            try {
                rowOrder = Integer.parseInt(rowOrderStr);
                binfo.setRowOrder(rowOrder);
            }
            catch (Exception ex) {
                binfo.setRowOrder(0);
            }

            try {
                colOrder = Integer.parseInt(colOrderStr);
                binfo.setColOrder(colOrder);
            }
            catch (Exception ex) {
                binfo.setColOrder(0);
            }
            
            // Each flag is true only when its parameter is exactly "true". An absent parameter
            // counts as false.
            binfo.setKeepColHeader(keepColHeaderStr != null && keepColHeaderStr.equals("true"));
            binfo.setRepeatRowLabels(repeatRowLabelsStr != null && repeatRowLabelsStr.equals("true"));
            binfo.setFillBlankWithZero(fillBlankWithZeroStr != null && fillBlankWithZeroStr.equals("true"));
            binfo.setSuppressRowGrandTotal(suppressRowGrandTotalStr != null && suppressRowGrandTotalStr.equals("true"));
            binfo.setSuppressColumnGrandTotal(suppressColumnGrandTotalStr != null && suppressColumnGrandTotalStr.equals("true"));
            binfo.setRowTotalOnTop(rowTotalOnTopStr != null && rowTotalOnTopStr.equals("true"));
            binfo.setColumnTotalOnFirst(columnTotalOnFirstStr != null && columnTotalOnFirstStr.equals("true"));
            
            // A missing or non-numeric percentage direction falls back to 1.
            try {
                int index = Integer.parseInt(percentageDir);
                binfo.setPercentageDirection(index);                
            }
            catch (Exception ex) {
                binfo.setPercentageDirection(1);
            }
            
            // row, column group total to show
            binfo.removeAllSuppressRowGroupTotal();
            // The stored settings are cleared first, then each listed group name is explicitly
            // marked as not suppressed, so the result matches only the latest submission.
            String[] result = Tool.split(showRowGroupTotalListStr, ","); 
            for (int i = 0; i < result.length; i++) {                
                binfo.setSuppressRowGroupTotal(result[i], false);
            }
            
            binfo.removeAllSuppressColumnGroupTotal();
            String[] result2 = Tool.split(showColumnGroupTotalListStr, ","); 
            for (int i = 0; i < result2.length; i++) {                
                binfo.setSuppressColumnGroupTotal(result2[i], false);
            }
        }
        else {
            String showGroupHeader = req.getParameter("showGroupHeader");
            String inPlaceHeader = req.getParameter("inPlaceHeader");
            String showGroupCols = req.getParameter("showGroupCols");
            String breakAfter = req.getParameter("breakAfter");
            String grandTotal = req.getParameter("grandTotal");
            String grandLabel = req.getParameter("grandLabel");
            String summaryLabel = req.getParameter("summaryLabel");
            String sortOnly = req.getParameter("sortOnly");
            String summaryOnly = req.getParameter("summaryOnly");

            binfo.setShowGroupHeader(showGroupHeader != null && showGroupHeader.equals("true"));
            binfo.setInPlaceHeader(inPlaceHeader != null && inPlaceHeader.equals("true"));
            binfo.setShowGroupCols(showGroupCols != null && showGroupCols.equals("true"));
            binfo.setBreakAfter(breakAfter != null && breakAfter.equals("true"));
            binfo.setGrandTotal(grandTotal != null && grandTotal.equals("true"));
            // The labels are byte-decoded as they are, with no check for a missing parameter.
            binfo.setGrandLabel(Tool.byteDecode(grandLabel));
            binfo.setSummaryLabel(Tool.byteDecode(summaryLabel));
            binfo.setSortOnly(sortOnly != null && sortOnly.equals("true"));
            binfo.setSummaryOnly(summaryOnly != null && summaryOnly.equals("true"));
        }
        
        // Called once after either branch has updated the individual fields.
        binfo.setOptions();               
    }
	
	static String getFontName(Font f) {
        // Looks up the lower-cased name. Example: "SansSerif" maps to "Helvetica". Names not in
        // the map are returned unchanged.
        String name = f.getName();
		Object fackName = fontnames.get(name.toLowerCase());
		name = (fackName == null) ? name : fackName.toString();
        return name;
    }

	// map a border style constant to a CSS border value
	static String getBorderStyle(int border) {
        // Maps the table's numeric border codes to a CSS fragment with spaces on both sides, so it
        // fits between "border-bottom:" and "#rrggbb". Example: 4098 gives "border-bottom: thin
        // solid #000000;". Unlisted codes give " 1 solid ", and the initial "none" is always
        // overwritten.
        String styleStr = new String("none");
		switch(border) {
        case 0:
            styleStr = " none ";
            break;
        case 4097:
            styleStr = " 1 solid ";
            break;
        case 4098:
            styleStr = " thin solid ";
            break;
        case 4099:
            styleStr = " medium solid ";
            break;
        case 4113:
            styleStr = " 1 dotted ";
            break;
        case 4145:
            styleStr = " 1 dashed ";
            break;
        case 4193:
            styleStr = " thin dashed ";
            break;
        case 4241:
            styleStr = " medium dashed ";
            break;
        case 8195:
            styleStr = " double ";
            break;
        case 24578:
            styleStr = " ridge "; 
            break;
        case 24579:
            styleStr = " outset ";
            break;
        case 40962:
            styleStr = " groove ";
            break;
        case 40963:
            styleStr = " inset ";
            break;
        default: 
            styleStr = " 1 solid ";
		}
		return styleStr;
	}

	// strip off header cells with prefix of the given subString
	static void stripPrefix(String[] array, String subString) {
		// Changes the array in place and removes everything up to the first match. The skip of idx
		// + 2 assumes a two-character separator such as "::". Example: "A::x" becomes "x". Entries
		// without the separator stay as they are.
		for (int i = 0; i < array.length; i++) {
			int idx = array[i].indexOf(subString);

			if (idx >= 0) {
                array[i] = array[i].substring(idx + 2);
            }
        }
    }

	// escape a value for use inside a JavaScript string literal
	private static String escapeJS(String s) {
		// A null argument becomes the text "null" through String.valueOf.
		String str = String.valueOf(s);
		StringBuilder buf = new StringBuilder(str.length());

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' ||
				c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029')
			{
				String hex = Integer.toHexString(c);
				buf.append("\\u");
				buf.append("0000".substring(hex.length()));
				buf.append(hex);
			}
			else {
				buf.append(c);
			}
		}

		return buf.toString();
	}

	/**
	 * Used when a cell has no font. Its 10-point size gives the class size10.
	 */
	static Font defaultFont = new Font("Serif", Font.PLAIN, 10);
	/**
	 * Keys are lower case, because getFontName lower-cases the name before the lookup.
	 */
	static Hashtable fontnames = new Hashtable();

	static {
		fontnames.put("dialog", "Helvetica");
		fontnames.put("dialoginput", "Courier");
		fontnames.put("serif", "Times");
		fontnames.put("sansserif", "Helvetica");
		fontnames.put("monospaced", "Courier");
		fontnames.put("timesroman", "Times");
		fontnames.put("courier", "Courier");
		fontnames.put("helvetica", "Helvetica");
	}

	// get font class list
	static StringBuffer tdsize = new StringBuffer();

	static {
		// Rules exist for sizes 1 through 59 only. Fonts outside that range get a class with no
		// matching rule.
		for(int i = 1; i < 60; ++i) {
			tdsize.append("TD.size" + i + " { Font-Size: " + i + "pt}\n");
		}
    }

	static String toString(Color color) {
		// The alpha channel is masked off, and the value is padded to six hex digits. Example:
		// Color(0, 0, 255) gives "ff", then "000000ff", and the last six characters are "0000ff".
		String str = "000000" + Integer.toString(color.getRGB() & 0xffffff, 16);
		return str.substring(str.length() - 6);
	}

	static String getCellFontSpec(Font font, Font defFont) {
		// The cell's own size is used first, then the default font's size, and size10 when both
		// fonts are null.
		if (font != null) {
			return "class=size" + font.getSize();
        }
		else if (defFont != null) {
			return "class=size" + defFont.getSize();
        }
		
		return "class=size10";
	}
}
