/*
 * Builds and saves the composer pages for a groupable element, which is a table when
 * getGroupableHandlerType returns 1 and a section when it returns 2. getData loads the element
 * info from the repository and fills dict with the page op names and the query lists. When a query
 * is set, it also puts into "populateData" a JavaScript snippet that rebuilds the columns, groups,
 * summaries, formulas and formats on the client, then shows table.html or section.html. saveData
 * works in reverse: it decodes the query and columns from the request, rebuilds the element's
 * source info, runs the save helpers in a fixed order, and writes the element back with
 * setElementInfo. Subclasses supply populateOptions and saveOption for options specific to the
 * element.
 */
package fendato.sree.composer;

import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.FilterAttrHolder;
import fendato.report.internal.binding.ModelSourceInfo;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SourceInfo;
import fendato.sree.AnalyticRepository;
import fendato.sree.composer.info.TableGroupableInfo;
import fendato.sree.composer.info.TableInfo;
import fendato.sree.internal.SUtil;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.uql.ColumnSelection;
import fendato.uql.XDataSelection;
import fendato.uql.erm.AttributeRef;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.util.Hashtable;

public abstract class TableGroupableHandler extends GroupableHandler {
   /**
    * Execute the URL for getting the data to display in a Table.
    *
    * @param req the HTTP request from the client.
    * @param res the HTTP response to the client.
    * @param engine the style engine.
    * @param dict dictionary used for showing pages.
    */
   public void getData(ServiceRequest req, ServiceResponse res,
        AnalyticRepository engine, Hashtable dict) throws Exception {
      // get the parameters from the incoming URL
      String eid = getID(req, "elementID");
      String wid = getID(req, "reportID");
      // The link URI is used only to build the previewPage window.open call further down.
      String m_URI = req.getLinkURI();

      // get the GroupableInfo object from the StyleEngine
      TableGroupableInfo element =
         (TableGroupableInfo) engine.getElementInfo(eid, wid);

      getConditionData(dict, element);

      // 1 = table, 2 = section
      int type = getGroupableHandlerType();

      String isRepletDataBinding = req.getParameter("isRepletDataBinding");
      boolean repletFlag = false;

      // Only the exact value "true" turns on replet binding; a missing parameter or any other
      // value takes the normal op names.
      if(isRepletDataBinding != null && isRepletDataBinding.equals("true")) {
	 repletFlag = true;
      }

      // In replet binding mode the finish, format and advance ops all name the same binding op.
      // The Preview link sets isRepletDataBindingPreview and resubmits as op table_data with
      // action get through finish().
      if(repletFlag) {
	 if(type == 1) {
	    dict.put("finishop", "table_repletDataBinding");
	    dict.put("formatop", "table_repletDataBinding");
	    dict.put("advanceop", "table_repletDataBinding");
	    dict.put("isRepletDataBinding", "true");
	    String str = "<a style=\"cursor:hand\""
	       + " onclick=\""
	       + "javascript:"
	       + "document.form1.isRepletDataBindingPreview.value='true';"
	       + "document.form1.op.value='table_data';"
	       + "document.form1.action.value='get';"
	       + "finish();"
	       + "\">"
	       + Catalog.getString("Preview") + "</a>";

	    dict.put( "previewButton", str );
	 }
	 else if(type == 2) {
	    dict.put("finishop", "section_repletDataBinding");
	    dict.put("formatop", "section_repletDataBinding");
	    dict.put("advanceop", "section_repletDataBinding");
	    dict.put("isRepletDataBinding", "true");
	    String str = "<a style=\"cursor:hand\""
	       + " onclick=\""
	       + "javascript:"
	       + "document.form1.isRepletDataBindingPreview.value='true';"
	       + "document.form1.op.value='section_data';"
	       + "document.form1.action.value='get';"
	       + "finish();"
	       + "\">"
	       + Catalog.getString("Preview") + "</a>";

	    dict.put( "previewButton", str );
	 }
      }
      else {
	 // If the type is neither 1 nor 2, no op keys are put and no page is shown at the end.
	 if(type == 1) {
	    dict.put("finishop", "table_finish");
	    dict.put("formatop", "table_format");
	    dict.put("advanceop", "table_advance");
	 }
	 else if(type == 2) {
	    dict.put("finishop", "section_finish");
	    dict.put("formatop", "section_format");
	    dict.put("advanceop", "section_advance");
	 }
      }

      // This is true when the request came from the Preview link built above; previewPage then
      // opens op=preview for this report, with the report ID byte-encoded for the URL.
      if(req.getParameter("isRepletDataBindingPreview") != null
	 && req.getParameter("isRepletDataBindingPreview").equals("true") )
      {
	 dict.put("previewPage", "window.open(\"" +
		  SUtil.getConcat(m_URI)+"op=preview&reportID=" +
		  Tool.byteEncode(wid) +
		  "\", \"preview_replet\", \"" +
		  "resizable,status,width=625,height=400,scrollbars,"  +
		  "screenX=200,screenY=50\")" +
		  ";");
      }

      StringBuffer populate = null;
      String query = null;
      String[][] names = null;
      String[] formulaNames = null;
      String[] formulaScripts = null;

      SourceAttr source = element.getSourceAttr();
      SourceInfo src = source.getSourceInfo();
      query = src.getSource();

      // formulaNames and formulaScripts are both derived from names, so a single index from
      // getFormulaId selects the matching name and script.
      names = element.getFormulaCols();
      formulaNames = getFormulaNames(names);
      formulaScripts = getFormulaScripts(names);

      dict.put("modelList", getDataModelList(engine, req, query));
      String repList =
	 getQueryListStr(req, query, engine, wid);

      String queryListStr =
	 getEmbedChartQueryListStr(req, query, wid, engine);

      // The page receives one string holding the report's queries followed by the embedded chart
      // queries.
      repList += queryListStr;

      dict.put("queryList", repList);

      // if a query has been selected, add details of it to the dictionary
      if ((query != null) && !query.equals("")) {
	 // When the query is null or empty this block is skipped, so dict has no populateData and the
	 // page gets no column script.
	 String[] visible = element.getVisibleColumns();

	 // put together the many columns involved with selecting/ordering...
	 populate = new StringBuffer();

	 dict.put("query", query);

	 populate.append("getObject().queryName = \"" +
			 encodeScriptString(query) + "\";");

	 populate.append("var summaryObj = \"\";");
	 populate.append("var colObj = \"\";");

	 // Each visible column becomes one client column object, and its position i is written as
	 // colObj.priority.
	 for (int i = 0;i < visible.length;i++) {
	    populate.append("\ncolObj = new column();");
	    populate.append("colObj.name = \"" +
			    encodeScriptString(visible[i]) + "\";");

	    int[] order = getGroupOrder(element, visible[i]);

	    // getGroupOrder returns two values; -1 in the first slot means the column is not grouped.
	    if(order[0] != -1) {
	       populate.append("colObj.group = new group(" + order[0] + ","
			       + order[1] + ");");
	    }
	    else {
	       populate.append("colObj.group = new group(-1);");
	    }

	    if (isSummaryColumn(element, visible[i])) {
	       String formulaName = getSummaryFormula(element, visible[i]);

	       // A summary column whose formula is null or "none" gets no summary assignment at all,
	       // while a non-summary column gets an empty summary().
	       if(formulaName != null && !formulaName.equals("none")) {
		  String args = "";
		  int ind = formulaName.indexOf('(');

		  // The formula text is split into a name and its arguments. For example, "nthLargest(3)"
		  // has '(' at index 10, which gives the name "nthLargest" and args "3". Without a '(' the
		  // args stay "".
		  if(ind > 0) {
		     args = formulaName.substring(ind + 1,
				      formulaName.lastIndexOf(')'));
		     formulaName = formulaName.substring(0, ind);
		  }

		  populate.append("colObj.summary = new summary(\"" +
				  encodeScriptString(formulaName) + "\",\"" +
				  encodeScriptString(args) + "\");");
	       }
	    } else {
	       populate.append("colObj.summary = new summary();");
	    }

	    populate.append("colObj.priority = " + i + ";");
	    int f = getFormulaId(names, visible[i]);

	    if (f != -1) {
	       // The formula script is byte-encoded instead of escaped, and the generated script
	       // restores it on the client with byteDecode.
	       populate.append("colObj.formula = new formula(\"" +
			       encodeScriptString(formulaNames[f]) + "\",\"" +
			       Tool.byteEncode(formulaScripts[f], true) +
			       "\");");

	       populate.append("colObj.formula.scripts = byteDecode(colObj.formula.scripts);");
	    } else {
	       populate.append("colObj.formula = null;");
	    }

	    // Only tables write per-column format properties; sections skip this block.
	    if(type == 1) {
	       String s = visible[i];
               int index = s.indexOf("::");
	       //if column has '::', only get last element
	       if(index >= 0) {
		  // For example, "Orders::Total" is looked up as "Total". Because indexOf finds the first
		  // "::", "a::b::c" becomes "b::c".
		  s = s.substring(index + 2);
	       }

	       TableInfo info = (TableInfo) element;
	       String format = info.getColFormat(s);

	       if(format != null) {
		  populate.append("colObj.property.dataFormat=\"" + 
				  encodeScriptString(format) + "\";");
	       }

	       String vformat = info.getSpecifiedFormat(s);

	       if(vformat != null) {
		  populate.append("colObj.property.formatString=\"" + 
				  encodeScriptString(vformat) + "\";");
	       }

	       populate.append("colObj.property.suppressIfBlank=" +
			       info.isColSuppressIfZero(s) + ";");
	       populate.append("colObj.property.suppressDuplicate=" +
			       info.isColSuppressIfDuplicate(s) + ";");
	    }

	    populate.append("pushItemToArray(getObject().columnList, colObj);");

	    // The subclass options are appended once per visible column, after that column has been
	    // pushed.
	    populateOptions(populate, element);
	 }

	 populate.append("\nvar formObj = null;");

	 // Every formula goes into formulaObjects, including formulas on columns that are not visible;
	 // the null check covers elements with no formulas.
	 for(int i = 0; formulaNames != null && i < formulaNames.length; i++) {
	    populate.append("\n formObj = new formula(\"" +
			    encodeScriptString(formulaNames[i]) +
			    "\",\"" +
			    Tool.byteEncode(formulaScripts[i], true) +
			    "\");");
	    populate.append("formObj.scripts = byteDecode(formObj.scripts);");
	    populate.append("pushItemToArray(formulaObjects, formObj);");
	 }

	 populateTopN(populate, element);
	 // The StringBuffer itself is stored in dict, with the top-N script appended last.
	 dict.put("populateData", populate);
      }

      if(type == 1) {
	 showPage("/fendato/sree/composer/markup/table.html", res, dict,
		  getPageNumber(req));
      }
      else if(type == 2) {
	 showPage("/fendato/sree/composer/markup/section.html", res, dict,
		  getPageNumber(req));
      }
   }

   /**
    * Save the data taken into the client from the HTTP request.
    *
    * @param req the HTTP request from the client.
    * @param res the HTTP response to the client.
    * @param engine the style engine.
    * @param dict dictionary used for showing pages.
    */
   public boolean saveData(ServiceRequest req, ServiceResponse res,
      AnalyticRepository engine, Hashtable dict) throws Exception {
      // get the parameters from the incoming URL
      String eid = getID(req, "elementID");
      String wid = getID(req, "reportID");

      // get the TableGroupableInfo object from the StyleEngine
      TableGroupableInfo element =
         (TableGroupableInfo) engine.getElementInfo(eid, wid);

      // Every save resets a table to non-crosstab before its query is inspected.
      if(getGroupableHandlerType() == 1) {
	 ((TableInfo)element).setCrosstab(false);
      }

      // get the query and columns from the incoming URL
      SourceAttr source = element.getSourceAttr();
      SourceInfo src = source.getSourceInfo();
      String query = Tool.byteDecode(req.getParameter("query"));

      // An empty query clears the source and skips every column, formula and option save, but the
      // element is still stored below.
      if(query != null && query.equals("")) {
	 src.setSource(null);
      }
      else {
         // A query that names a data model gets a ModelSourceInfo, and any other query gets a
         // plain SourceInfo. Either way the previous source info object is replaced.
         boolean crosstab = engine.getDataModel(query, null) != null;

         // reset the type of source info to match the query
         SourceInfo src2 = crosstab ? new ModelSourceInfo() : new SourceInfo();

	 source.setSourceInfo(src2);
         src2.setSource(query);
	 // the columns selected need to be broken down into their individual dimensions
	 String columnString = Tool.byteDecode(req.getParameter("columns"));
	 String[] columns = null;

	 if(columnString != null) {
	    // For example, "Orders::Total,Region" splits into ["Orders::Total", "Region"]. If the
	    // parameter is absent, columns stays null.
	    columns = Tool.split(columnString, ',');
	 }

	 if(source.getType() == SourceAttr.MODEL) {
            // A failed relationship check puts an alert script under "error" and returns false
            // before any save helper or setElementInfo runs.
            if( !checkSelection(engine.getDataModel(query, null), columns) ) {
               String msg = "<SCRIPT>" + "alert(\"" +
                  Catalog.getString("The query is not valid: " +
                     "relationships are required between all attributes.") +
                     "\");</" + "SCRIPT>";
               dict.put("error", msg);
               return false;
            }

	    ModelSourceInfo msrc = (ModelSourceInfo) source.getSourceInfo();

	    if(msrc != null) {
	       XDataSelection selection = msrc.getSelection();

               // An existing selection is emptied instead of replaced, so afterwards it holds
               // exactly the columns in this request.
               if(selection == null) {
                  selection = new XDataSelection(true);
                  msrc.setSelection(selection);
               }
	       else {
		  selection.removeAllAttributes();
	       }

	       FilterAttrHolder holder = element.getFilterAttrHolder();
	       // The column selection filter is looked up by name on the element's holder and is
	       // created and added if absent. reset() then clears it for the new columns.
	       ColumnSelectionAttr attr = (ColumnSelectionAttr)
		  holder.getFilterAttr(ColumnSelectionAttr.name());

	       if(attr == null) {
		  attr = new ColumnSelectionAttr();
		  holder.add(attr);
	       }

	       attr.reset();
	       ColumnSelection clist = attr.getColumnSelection();

	       for(int i = 0; i < columns.length; i++) {
		  String col = columns[i];
                  int index = col.indexOf("::");
		  AttributeRef aref = null;

                  // "Orders::Total" becomes AttributeRef("Orders", "Total") in both the selection
                  // and the column list. "Region", which has no "::", goes only into the column
                  // list, with a null entity.
                  if(index >= 0) {
                     selection.addAttribute(new AttributeRef(
                           col.substring(0, index),
                           col.substring(index + 2)));
		     clist.addAttribute(new AttributeRef(
                           col.substring(0, index), col.substring(index + 2)));
                  }
                  else {
		     clist.addAttribute(new AttributeRef(null, col));
                  }
	       }
	    }
	 }
	 else {
	    // Non-model sources store the chosen columns together with the invisible columns computed
	    // for this query.
	    element.setVisibleColumns(columns, getInvisibleColumns(
				      query, columns, engine, wid));
	 }

	 // The helpers run in this order: formula, condition, group, summary, subclass options, then
	 // top-N.
	 saveFormula(req, res, element);
	 saveCondition(req, res, engine, element);
	 saveGroup(req, res, engine, element);
	 saveSummary(req, res, engine, element);
	 saveOption(req, res, engine, element);
	 saveTopN(req, res, engine, element);
      }

      // store the changed element information
      engine.setElementInfo(element, eid, wid);
      return true;
   }

   /**
    * Encode a value for use inside a double-quoted JavaScript string literal.
    */
   private static String encodeScriptString(String s) {
      // With a null input, the quoted concatenations in getData write the text null.
      if(s == null) {
         return null;
      }

      StringBuffer buf = new StringBuffer(s.length());

      for(int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);

         if(c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' ||
            c == '>' || c == '&' || c == 0x2028 || c == 0x2029)
         {
            String hex = Integer.toHexString(c);
            buf.append("\\u");

            // Pads the hex to four digits so the escape is always valid.
            for(int j = hex.length(); j < 4; j++) {
               buf.append('0');
            }

            buf.append(hex);
         }
         else {
            buf.append(c);
         }
      }

      return buf.toString();
   }

   /**
    * Called from getData inside the column loop, after each column object is pushed.
    */
   protected abstract void populateOptions(StringBuffer buf,
      TableGroupableInfo element);

   /**
    * Called from saveData after saveSummary and before saveTopN, and only when the query is not
    * empty.
    */
   protected abstract void saveOption(ServiceRequest request,
      ServiceResponse response, AnalyticRepository engine,
      TableGroupableInfo info);
}
