package fendato.sree.composer;

import fendato.report.internal.binding.AbstractSummaryAttr;
import fendato.report.internal.binding.ModelSourceInfo;
import fendato.report.internal.binding.OrderInfo;
import fendato.sree.AnalyticRepository;
import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.composer.info.GroupableInfo;
import fendato.sree.composer.info.TableGroupableInfo;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SRPrincipal;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.XQuery;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.XAttribute;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XEntity;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.ModelDataTypeHelper;
import fendato.uql.util.XUtil;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * <code>GroupableHandler</code> provides common functionalities for subclasses.
 * It can be subclassed and tailored for each element type.
 */
public abstract class GroupableHandler extends ComposerHandler {
   /**
    * Constant identifier for table element.
    */
   public static final int TABLEHANDLER = 1;

   /**
    * Constant identifier for section element.
    */
   public static final int SECTIONHANDLER = 2;

   /**
    * Constant identifier for chart element.
    */
   public static final int CHARTHANDLER = 3;

   protected ConditionList getConditionList(GroupableInfo info) {
      if(info.getSourceAttr() != null && info.getSourceAttr().getSourceInfo() != null
            && info.getSourceAttr().getSourceInfo() instanceof ModelSourceInfo) {
         return ((ModelSourceInfo) info.getSourceAttr().getSourceInfo()).getConditionList();
      }
      else {
         return info.getConditionAttr().getConditionList();
      }
   }

   /**
    * Sets the condition list of this grouble info.
    *
    * @param cl ConditionList to be set.
    */
   protected void setConditionList(GroupableInfo info, ConditionList cl) {
      info.getConditionAttr().setConditionList(cl);
   }

   /**
    * Adds all condition from the current <code>GroupableInfo</code> object
    * to a given <code>Hashtable</code> object.
    *
    * @param table a <code>Hashtable</code> object where data is stored.
    * @param info selected GroupableInfo of request.
    */
   protected void getConditionData(Hashtable table, GroupableInfo info)
      throws Exception
   {
      table.put("clstr", Tool.byteEncode(toStringCL(getConditionList(info)), true));
   }

   protected String toStringCL(ConditionList cl) {
      if(cl == null) {
         return "";
      }

      StringBuffer control = new StringBuffer();

      for(int i = 0; i < cl.getSize(); i++) {
         // put separator as delimiter
         if(i != 0) {
            control.append("!@#$%");
         }

         if(i % 2 == 0) {
            AttributeRef attr = cl.getConditionItem(i).getAttribute();
            int level = cl.getConditionItem(i).getLevel();
            Condition cond = cl.getConditionItem(i).getCondition();
            String entityName = (attr.getEntity() != null && !attr.getEntity().equals("")) ?
               attr.getEntity() + "::" : "";

            control.append(entityName + attr.getAttribute());
            control.append("~");
            control.append(cond.isNegated());
            control.append("~");

            switch(cond.getOperation()) {
            case 1:
               control.append("equal to");
               break;
            case 2:
               control.append("one of");
               break;
            case 3:
               control.append("less than");
               break;
            case 4:
               control.append("greater than");
               break;
            case 5:
               control.append("between");
               break;
            case 6:
               control.append("starting with");
               break;
            default:
               control.append("contains");
            }

            control.append("~");
            control.append(cond.isEqual());
            control.append("~");

            for(int j = 0; j < cond.getValueCount(); j++) {
               if(j != 0) {
                  control.append(",");
               }

               control.append(Condition.getValueString(cond.getValue(j)));
            }

            control.append("~");
            control.append(level);
         }
         else {
            JunctionOperator oper = cl.getJunctionOperator(i);
            int level = oper.getLevel();

            control.append(oper.getJunction() == 0 ? "and" : "or");
            control.append("~");
            control.append(level);
         }
      }

      return control.toString();
   }

   protected ConditionList parseStringCL(String cstr) {
      if(cstr == null || cstr.equals("")) {
         return new ConditionList();
      }

      ConditionList cl = new ConditionList();
      String[] cols = Tool.split(cstr, "!@#$%");

      for(int i = 0; i < cols.length; i++) {
         if(i % 2 == 0) {
            String[] subcols = Tool.split(cols[i], '~');
            String entityAndAttr = subcols[0];
            String isNagative = subcols[1];
            String operation = subcols[2];
            String equal = subcols[3];
            String value = subcols[4];
            int level = Integer.parseInt(subcols[5]);

            String entityName = null;
            String attributeName = entityAndAttr;
            int separatorIndex = entityAndAttr.indexOf("::");

            if(separatorIndex != -1) {
               entityName = entityAndAttr.substring(0, separatorIndex);
               attributeName =
                  entityAndAttr.substring(separatorIndex + "::".length());
            }

            AttributeRef attribute = new AttributeRef(entityName, attributeName);
            Condition condition = new Condition();

            condition.setNegated(isNagative.equals("true"));

            if(operation.equals("equal to")) {
               condition.setOperation(1);
            }
            else if(operation.equals("one of")) {
               condition.setOperation(2);
            }
            else if(operation.equals("less than")) {
               condition.setOperation(3);
            }
            else if(operation.equals("greater than")) {
               condition.setOperation(4);
            }
            else if(operation.equals("between")) {
               condition.setOperation(5);
            }
            else if(operation.equals("starting with")) {
               condition.setOperation(6);
            }
            else {
               condition.setOperation(7);
            }

            condition.setEqual(equal.equals("true"));

            String[] values = Tool.split(value, ',');

            for(int j = 0; j < values.length; j++) {
               condition.addValue(values[j]);
            }

            if(values.length > 0 && values[0].startsWith("{d '")) {
               condition.setType("date");
            }

            cl.append(new ConditionItem(attribute, condition, level));
         }
         else {
            String[] subcols = Tool.split(cols[i], '~');
            String junction = subcols[0];
            int level = Integer.parseInt(subcols[1]);
            int conditionsJunction = junction.equals("and") ? 0 : 1;
            cl.append(new JunctionOperator(conditionsJunction, level));
         }
      }

      return cl;
   }

   /**
    * Generates the necessary javascript for the query and column list.
    *
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param selected the current selected query.
    * @param ar the specified <tt>AnalyticRepository</tt> object.
    * @return the script for the query and column list.
    */
   protected String getEmbedChartQueryListStr(ServiceRequest req,
                                              String selected,
                                              Object principal,
                                              AnalyticRepository ar)
      throws Exception
   {
      String queryStr = "";
      Principal user = req.getPrincipal();
      String[] enames = ar.getEmbedChartQuerys(principal);
      String[] onames = ar.getQueryNames(user, principal);
      int count = onames == null ? 0 : onames.length;

      if(enames != null) {
         for(int i = 0; i < enames.length; i++) {
            queryStr += "writeQueryList(" + (i + 1 + count) + ",\"" + enames[i] + "\");\n";

            String[] columns = null;

            if(enames[i].indexOf("::") != -1) {
               String entity = enames[i].substring(0, enames[i].indexOf("::"));

               columns = ar.getChartColumnNames(
                  enames[i].substring(enames[i].indexOf("::") + 2), principal, entity);
            }
            else {
               XTypeNode[] nodes = ar.getTypeNodes(enames[i], principal);

               if(nodes != null) {
                  columns = new String[nodes.length];

                  for(int j = 0; j < nodes.length; j++) {
                     columns[j] = (String) nodes[j].getAttribute("alias");

                     if(columns[j] == null) {
                        columns[j] = nodes[j].getName();
                     }
                  }
               }
            }

            if(columns != null) {
               if(selected != null && enames[i].equals(selected)) {
                  queryStr += "writeColumnListHeader(" + (i + 1 + count) +
                     ",\"" + "true" + "\");\n";
               }
               else {
                  queryStr += "writeColumnListHeader(" + (i + 1 + count) +
                     ",\"" + "false" + "\");\n";
               }

               for(int j = 0; j < columns.length; j++) {
                  queryStr += "writeColumnListItem(" + (i + 1 + count) + ","
                     + (j + 1) + ",\"" + columns[j] + "\");\n";
               }

               queryStr += "writeColumnListFooter();\n";
            }
         }
      }

      return queryStr;
   }

   /**
    * Generates the necessary javascript for the query and column list.
    *
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param selected the current selected query.
    * @param ar the specified <tt>AnalyticRepository</tt> object.
    * @return the script for the query and column list.
    */
   protected String getQueryListStr(ServiceRequest req, String selected,
                                    AnalyticRepository ar,
                                    Object principal)
      throws Exception
   {
      String queryStr = "";
      Principal user = req.getPrincipal();
      String[] names = ar.getQueryNames(user, principal);

      if(names != null) {
         int count = 0;

         for(int i = 0; i < names.length; i++) {
            XQuery query = findQuery(ar, (SRPrincipal) user, names[i], principal);

            if(query.isVisible()) { // only visible queries are listed
               StringBuffer variables = new StringBuffer();
               Enumeration enu2 = query.getVariableNames();

               while(enu2.hasMoreElements()) {
                  variables.append("" + enu2.nextElement() + ",");
               }

               // cut the last ','.
               if(variables.length() > 0) {
                  variables.deleteCharAt(variables.length() - 1);
               }

               String desc = query.getDescription();
               desc = (desc == null) ? "" : desc;

               queryStr += "writeQueryList(" + (count + 1) + ",\"" + names[i] +
                  "\",\"" + Tool.byteEncode(desc, true) + "\",\"" + variables.toString() + "\");\n";

               XTypeNode[] nodes = ar.getTypeNodes(names[i], principal);

               if(nodes != null) {
                  if(selected != null && names[i].equals(selected)) {
                     queryStr += "writeColumnListHeader(" + (count + 1) +
                        ",\"" + "true" + "\");\n";
                  }
                  else {
                     queryStr += "writeColumnListHeader(" + (count + 1) +
                        ",\"" + "false" + "\");\n";
                  }

                  for(int j = 0; j < nodes.length; j++) {
                     String alias = (String) nodes[j].getAttribute("alias");

                     if(alias == null) {
                        alias = nodes[j].getName();
                     }

                     queryStr += "writeColumnListItem(" + (count + 1) + ","
                        + (j + 1) + ",\"" + alias + "\",\"" + names[i] + "\");\n";
                  }

                  queryStr += "writeColumnListFooter();\n";
               }

               count++;
            }
         }
      }

      return queryStr;
   }

   /**
    * Gets the necessary javascript for the data model list.
    * @param ar the specified <tt>AnalyticRepository</tt> object.
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param selected the current selected query.
    * @return the script for the data model list.
    */
   protected String getDataModelList(AnalyticRepository ar, ServiceRequest req,
                                     String selected) throws Exception {
      StringBuffer script = new StringBuffer();
      int index = 1;
      Vector folderModels = new Vector();

      String[] folders = ComposerConfigManager.getComposerConfigManager().
         getDataModelFolders();

      for(int i = 0; i < folders.length; i++) {
         String folder1 = folders[i];

         if(folder1 != null && folder1.length() > 3) {
            int idx = folder1.indexOf("(");
            String name = folder1.substring(0, idx);
            String models1 = folder1.substring(idx + 1, folder1.length() - 1);
            String[] models = Tool.split(models1, "..,..");

            if(models.length > 0) {
               script.append("writeFolderList(\"" + name + "\", " +
                  models.length + ");\n");
            }

            for(int j = 0; j < models.length; j++) {
               folderModels.add(models[j]);
               String islist = selected == null || !selected.equals(models[j]) ?
                  "false" : "true";
               script.append("writeModeListHeader(" + (j + 1) + ", \"" + name +
                  "\", " + islist + ");\n");
               script.append(getDataModelScript(ar,req, selected, index++,
                  models[j], "&nbsp;&nbsp;&nbsp;&nbsp;"));

               script.append("writeModeListFooter();\n");
            }
         }
      }

      String[] names = ar.getDataModelNames();

      for(int i = 0; i < names.length; i++) {
         // if this model is inside a folder, skip it.
         if(folderModels.contains(names[i])) {
            continue;
         }

         script.append(getDataModelScript(ar, req, selected, index++, names[i], ""));
      }

      return script.toString();
   }

   private String getDataModelScript(AnalyticRepository ar, ServiceRequest req,
                                     String selected, int index, String name,
                                     String indent)
      throws Exception
   {
      StringBuffer script = new StringBuffer();
      XDataModel model = findDataModel(ar, (SRPrincipal) req.getPrincipal(),
         name);

      if(model != null) {
         String isSelected = (selected == null || !selected.equals(model.getName())) ?
            "false" : "true";
         String desc = model.getDescription();
         desc = (desc == null) ? "" : desc;

         script.append("writeModelList(" + (index + 1) +",\"" + model.getName() +
            "\",\"" + Tool.byteEncode(desc, true) + "\"," + model.getEntityCount() +
            ", \"" + indent + "\");\n");

         Iterator it = model.getEntities();
         int j = 0;

         while(it.hasNext()) {
            XEntity entity = (XEntity) it.next();

            script.append("writeAttributeListHeader(" + (index + 1) + "," + (j + 1) +
               ",\"" + entity.getName() + "\"," + isSelected + ", \"" +
               indent + "\");\n");

            Iterator it2 = entity.getAttributes();
            int k = 0;

            while(it2.hasNext()) {
               XAttribute attribute = (XAttribute) it2.next();

               script.append("writeAttributeListItem(" + (index + 1) + "," + (j + 1) +
                  "," + (k + 1) + ",\"" + entity.getName() + "::" +
                  attribute.getName() + "\",\"" + name + "\", \"" + indent + "\");\n");
               k++;
            }

            script.append("writeAttributeListFooter();\n");
            j++;
         }
      }

      return script.toString();
   }

   protected XDataModel findDataModel(RepletRepository ar,
         SRPrincipal user, String name)
      throws Exception
   {
      String[] roles = null;

      if(!SreeEnv.getProperty("security.provider", "").equals("")) {
         roles =
            (user != null) ? user.getRoles() : null;

         if(roles == null || roles.length == 0) {
            roles = new String[] {"{DEFAULT_ROLE}"};
         }
         else {
            String[] nroles = new String[roles.length + 1];

            for(int i = 0; i < roles.length; i++) {
               nroles[i] = roles[i];
            }

            nroles[roles.length] = "{DEFAULT_ROLE}";
            roles = nroles;
         }
      }

      return ar.getDataModel(name, roles);
   }

   protected XQuery findQuery(RepletRepository ar,
         SRPrincipal principal, String name, Object owner)
      throws Exception
   {
      return ar.getQuery(name, owner);
   }

   /**
    * Gets data columns list which are not contained in a group column list.
    *
    * @param query query name of data source.
    * @param groupList a string array of group column names.
    * @param ar an <code>AnalyticRepository</code> instance.
    *
    * @return a string array of column names.
    */
   protected String[] getInvisibleColumns(String query, String[] groupList,
                                          AnalyticRepository ar,
                                          Object principal)
      throws Exception
   {
      String[] columnNames = new String[0];

      if(groupList == null) {
         return columnNames;
      }

      if(query != null && query.length() > 0) {
         XTypeNode[] nodes = ar.getTypeNodes(query, principal);
         ArrayList alist = new ArrayList();

         for(int i = 0; nodes != null && i < nodes.length; i++) {
            String alias = (String) nodes[i].getAttribute("alias");

            if(alias == null) {
               alias = nodes[i].getName();
            }

            boolean in = false;

            for(int j = 0; j < groupList.length; j++) {
               if(alias.equals(groupList[j])) {
                  in = true;
                  break;
               }
            }

            if(!in) {
               alist.add(alias);
            }
         }

         return (String[]) alist.toArray(new String[0]);
      }

      return columnNames;
   }

   /**
    * Gets an string array consisting of all formula names.
    *
    * @param formulaList a string pair array of all formulas.
    *
    * @return a string array of formula names.
    */
   protected String[] getFormulaNames(String[][] formulaList) throws Exception {
      if(formulaList == null) {
         return null;
      }

      String[] names = new String[formulaList.length];

      for(int i = 0; i < formulaList.length; i++) {
         names[i] = formulaList[i][0];
      }

      return names;
   }

   /**
    * Gets an string array consisting of all formula scripts.
    *
    * @param formulaList a string pair array of all formulas.
    *
    * @return a string array of formula scripts.
    */
   protected String[] getFormulaScripts(String[][] formulaList) throws Exception {
      if(formulaList == null) {
         return null;
      }

      String[] scripts = new String[formulaList.length];

      for(int i = 0; i < formulaList.length; i++) {
         scripts[i] = formulaList[i][1];
      }

      return scripts;
   }

   /**
    * Looks for an order of a formula by inputing its formula name.
    *
    * @param formulaList a formula name array of all formulas.
    * @param formulaName the given formula name.
    *
    * @return index of the input formula name.
    */
   protected int getFormulaId(String[][] formulaList, String formulaName) throws Exception {
      String[] names = getFormulaNames(formulaList);

      if(names != null) {
         for(int i = 0; i < names.length; i++) {
            if(names[i].equals(formulaName)) {
               return i;
            }
         }

         return -1;
      }
      else {
         return -1;
      }
   }

   /**
    * Gets group information from a given column name.
    *
    * @param info a groupable information instance.
    * @param columnName a column name.
    *
    * @return an array of int storing (a) the group order,
    *         (b) group level.
    */
   protected int[] getGroupOrder(GroupableInfo info, String columnName)
      throws Exception
   {
      int[] ret = new int[] {-1, 0};
      String[][] colList = info.getGroupCols();

      if(colList == null) {
         return ret;
      }

      OrderInfo[] colOrders = info.getGroupOrders();

      for(int i = 0; i < colList.length; i++) {
         for(int j = 0; j < colList[i].length; j++) {
            if(colList[i][j].equals(columnName)) {
               OrderInfo orderInfo = colOrders[i];

               ret[1] = i;

               switch(orderInfo.getOrder()) {
                  case 0:
                     ret[0] = -1;
                     break;
                  case 1:
                     ret[0] = 1;
                     break;
                  case 2:
                     ret[0] = 2;
                     break;
                  case 4:
                     ret[0] = 0;
                     break;
                  default:
                     break;
               }
            }
         }
      }

      return ret;
   }

   /**
    * Checks if a column is summary column.
    *
    * @param info a groupable information instance.
    * @param columnName a column name.
    *
    * @return summary info.
    */
   protected boolean isSummaryColumn(GroupableInfo info, String columnName)
      throws Exception
   {
      if(columnName == null) {
         return false;
      }

      String[] sumList = info.getSummaryCols();

      if(sumList == null) {
         return false;
      }

      for(int i = 0; i < sumList.length; i++) {
         if(columnName.equals(sumList[i])) {
            return true;
         }
      }

      return false;
   }

   /**
    * Gets summary information of a column.
    *
    * @param info a groupable information instance.
    * @param columnName a column name.
    *
    * @return summary info.
    */
   protected String getSummaryFormula(GroupableInfo info, String columnName)
      throws Exception
   {
      if(columnName == null) {
         return null;
      }

      String[] sumList = info.getSummaryCols();

      if(sumList == null) {
         return null;
      }

      String[] formulas = info.getSummaryColFormulas();

      if(formulas == null) {
         return null;
      }

      for(int i = 0; i < sumList.length; i++) {
         if(columnName.equals(sumList[i])) {
            if(formulas.length > i) {
               return formulas[i];
            }
            else {
               return "none";
            }
         }
      }

      return "none";
   }

   /**
    * Process 'condition' command to get condition setting on a query.
    *
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param res the specified <tt>ServiceResponse</tt> object.
    * @param ar the specified <tt>AnalyticRepository</tt> object.
    * @param table a <code>Hashtable</code> instance that contains the data.
    */
   public void getCondition(ServiceRequest req, ServiceResponse res,
                            AnalyticRepository ar, Object principal,
                            Hashtable table) throws Exception {
      String query = Tool.byteDecode(req.getParameter("query"));
      boolean ismodel = true;

      try {
         String[] sa = ar.getQueryNames(req.getPrincipal(), principal);

         for(int i = 0; sa != null && i < sa.length; i++) {
            if(sa[i].equals(query)) {
               ismodel = false;
               break;
            }
         }
      }
      catch(Exception e) {
         SreeLog.print(e);
      }

      if(ismodel) {
         XDataModel model = findDataModel(ar, (SRPrincipal) req.getPrincipal(), query);

         if(model != null) {
            ModelDataTypeHelper helper = new ModelDataTypeHelper(model);
            Iterator it = model.getEntities();
            ArrayList list = new ArrayList();
            StringBuffer dateStr = new StringBuffer();

            while(it.hasNext()) {
               XEntity entity = (XEntity) it.next();
               Iterator it2 = entity.getAttributes();

               while(it2.hasNext()) {
                  XAttribute attr = (XAttribute) it2.next();

                  list.add(entity.getName() + "::" + attr.getName());

                  String str = helper.getDataType(new AttributeRef(entity.getName(),
                                                                   attr.getName())).getType();

                  if(str.equals("timeInstant") || str.equals("date") ||
                     str.equals("time")) {
                     dateStr.append("'");
                     dateStr.append(entity.getName() +
                                    "::" + attr.getName());
                     dateStr.append("',");
                  }
               }
            }

            table.put("conname", list.toArray(new String[0]));

            if(dateStr.length() > 0) {
               table.put("dateColumns",
                            dateStr.substring(0, dateStr.length() - 1));
            }
         }

         table.put("ismodel", "true");
      }
      else {
         XTypeNode[] nodes = ar.getTypeNodes(query, principal);

         if(nodes != null) {
            String[] columns = new String[nodes.length];
            StringBuffer dateStr = new StringBuffer();

            for(int i = 0; i < nodes.length; i++) {
               columns[i] = (String) nodes[i].getAttribute("alias");

               if(columns[i] == null) {
                  columns[i] = nodes[i].getName();
               }

               String str = nodes[i].getType();

               if(str.equals("timeInstant") || str.equals("date") ||
                  str.equals("time")) {
                  dateStr.append("'");
                  dateStr.append(columns[i]);
                  dateStr.append("',");
               }
            }

            table.put("conname", columns);

            if(dateStr.length() > 0) {
               table.put("dateColumns",
                            dateStr.substring(0, dateStr.length() - 1));
            }
         }
         else {
            table.put("conname", new String[0]);
         }

         table.put("ismodel", "false");
      }

      table.put("query", query);
      showPage("/fendato/sree/composer/markup/condition.html", res, table,
         getPageNumber(req));
   }

   /**
    * Process 'savecondition' command to save condition list.
    *
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param res the specified <tt>ServiceResponse</tt> object.
    * @param ar the specified <tt>AnalyticRepository</tt> object.
    * @param info given <tt>GroupableInfo</tt>object.
    */
   public void saveCondition(ServiceRequest req, ServiceResponse res,
                             RepletRepository ar,
                             GroupableInfo info) throws Exception {
      getID(req, "elementID");
      getID(req, "reportID");
      String cstr = Tool.byteDecode(req.getParameter("clstr"));
      ConditionList cl = parseStringCL(cstr);

      if(info.getSourceAttr() != null && info.getSourceAttr().getSourceInfo() != null
         && info.getSourceAttr().getSourceInfo() instanceof ModelSourceInfo) {
         ((ModelSourceInfo) info.getSourceAttr().getSourceInfo()).setConditionList(cl);
      }
      else {
         setConditionList(info, cl);
      }
   }

   /**
    * Process 'getFormula' command to show a input dialog for formula.
    *
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param res the specified <tt>ServiceResponse</tt> object.
    * @param ar the specified <tt>AnalyticRepository</tt> object.
    * @param table a <code>Hashtable</code> instance that contains the data.
    */
   public void getFormula(ServiceRequest req, ServiceResponse res,
                          AnalyticRepository ar, Object principal,
                          Hashtable table) throws Exception {
      String col = Tool.byteDecode(req.getParameter("columnName"));
      table.put("columnName", col);

      String query = Tool.byteDecode(req.getParameter("query"));
      boolean ismodel = true;

      try {
         String[] sa = ar.getQueryNames(req.getPrincipal(), principal);

         for(int i = 0; sa != null && i < sa.length; i++) {
            if(sa[i].equals(query)) {
               ismodel = false;
               break;
            }
         }
      }
      catch(Exception e) {
         SreeLog.print(e);
      }

      String queryStr = "";

      if(query != null) {
         if(ismodel) {
            queryStr += "writeQueryList(\"" + escapeScriptString(query) + "\");\n";
            XDataModel model = findDataModel(ar, (SRPrincipal) req.getPrincipal(), query);

            if(model != null) {
               if(model.getEntityCount() > 0) {
                  Iterator it = model.getEntities();
                  int i = 0;

                  queryStr += "writeColumnListHeader();\n";

                  while(it.hasNext()) {
                     XEntity entity = (XEntity) it.next();
                     queryStr += "writeEntityListBody(\"" + entity.getName() +
                        "\");\n";

                     Iterator it2 = entity.getAttributes();
                     int j = 0;

                     while(it2.hasNext()) {
                        XAttribute attr = (XAttribute) it2.next();

                        queryStr += "writeAttributeListBody(\"" + entity.getName() +
                           "::" + attr.getName() + "\", \"" + i + "_" + j++ + "\");\n";
                     }

                     i++;
                  }

                  queryStr += "writeColumnListFooter();\n";
               }
            }
         }
         else {
            queryStr += "writeQueryList(\"" + escapeScriptString(query) + "\");\n";
            XTypeNode[] nodes = ar.getTypeNodes(query, principal);

            if(nodes != null) {
               queryStr += "writeColumnListHeader();\n";

               for(int i = 0; i < nodes.length; i++) {
                  String alias = (String) nodes[i].getAttribute("alias");

                  if(alias == null) {
                     alias = nodes[i].getName();
                  }

                  queryStr += "writeColumnListBody(\"" + alias + "\");\n";
               }

               queryStr += "writeColumnListFooter();\n";
            }
         }
      }

      table.put("queryList", queryStr);
      showPage("/fendato/sree/composer/markup/formula.html", res, table,
         getPageNumber(req));
   }

   /**
    * Escapes a value for use inside a double-quoted javascript string literal.
    */
   private static String escapeScriptString(String value) {
      StringBuffer buf = new StringBuffer(value.length());

      for(int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);

         if(c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' ||
            c == '>' || c == '&' || c == '/' || c == '\u2028' || c == '\u2029')
         {
            buf.append(String.format("\\u%04x", new Object[] {new Integer(c)}));
         }
         else {
            buf.append(c);
         }
      }

      return buf.toString();
   }

   /**
    * Process 'saveFormula' command to save formula.
    *
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param res the specified <tt>ServiceResponse</tt> object.
    * @param info given <tt>GroupableInfo</tt> object.
    */
   public void saveFormula(ServiceRequest req, ServiceResponse res,
      GroupableInfo info)
      throws Exception
   {
      String formulaList =
         Tool.byteDecode(req.getParameter("formulaNameList"));
      String scriptList =
         Tool.byteDecode(req.getParameter("formulaScriptList"));
      String[] arr1 = Tool.split(formulaList, ",,.,,", false);
      String[] arr2 = Tool.split(scriptList, ",,.,,", false);
      String[][] formulaList2 = new String[arr1.length][2];

      for(int i = 0; i < arr1.length; i++) {
         formulaList2[i][0] = arr1[i];
         formulaList2[i][1] = arr2[i];
      }

      info.setFormula(formulaList2);
   }

   /**
    * Process 'getGroup' command to show a input dialog for group.
    *
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param res the specified <tt>ServiceResponse</tt> object.
    * @param ar the specified <tt>RepletRepository</tt> object.
    * @param table a <code>Hashtable</code> instance that contains the data.
    */
   public void getGroup(ServiceRequest req, ServiceResponse res,
                          RepletRepository ar, Hashtable table)
      throws Exception
   {
      String col = Tool.byteDecode(req.getParameter("columnName"));
      table.put("columnName", col);

      showPage("/fendato/sree/composer/markup/group.html", res, table,
         getPageNumber(req));
   }

   /**
    * Process 'saveGroup' command to save group.
    *
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param res the specified <tt>ServiceResponse</tt> object.
    * @param ar the specified <tt>AnalyticRepository</tt> object.
    */
   public void saveGroup(ServiceRequest req, ServiceResponse res,
                         AnalyticRepository ar)
      throws Exception
   {
      String elementID = getID(req, "elementID");
      String reportID = getID(req, "reportID");
      saveGroup(req, res, ar,
         (GroupableInfo) ar.getElementInfo(elementID, reportID));
   }

   /**
    * Process 'saveGroup' command to save group.
    *
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param res the specified <tt>ServiceResponse</tt> object.
    * @param ar the specified <tt>RepletRepository</tt> object.
    * @param info given <tt>GroupableInfo</tt> object.
    */
   public void saveGroup(ServiceRequest req, ServiceResponse res, RepletRepository ar,
                         GroupableInfo info)
      throws Exception
   {
      getID(req, "elementID");
      getID(req, "reportID");
      String groupList = Tool.byteDecode(req.getParameter("groupColumnList"));
      String groupOrderList = Tool.byteDecode(req.getParameter("groupOrderList"));
      String[] columnNames = Tool.split(groupList, ",");
      String[] orderIDs = Tool.split(groupOrderList, ",");
      String[][] colList = new String[columnNames.length][1];

      for(int i = 0; i < colList.length; i++) {
         colList[i] = new String[] {columnNames[i]};
      }

      OrderInfo[] colOrders = new OrderInfo[orderIDs.length];

      try {
         // map the order ids sent by the page to order info types
         for(int i = 0; i < orderIDs.length; i++) {
            switch(Integer.parseInt(orderIDs[i])) {
            case 0:
               colOrders[i] = new OrderInfo(4);
               break;
            case 1:
               colOrders[i] = new OrderInfo(1);
               break;
            case 2:
               colOrders[i] = new OrderInfo(2);
               break;
            default:
               colOrders[i] = new OrderInfo(0);
            }
         }
      }
      catch(NumberFormatException e) {
         SreeLog.print(Catalog.getString("Error parsing operation to int."));
      }

      info.setGroup(colList, colOrders);
   }

   /**
    * Process 'getSummary' command to show a input dialog for summary.
    *
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param res the specified <tt>ServiceResponse</tt> object.
    * @param ar the specified <tt>RepletRepository</tt> object.
    * @param table a <code>Hashtable</code> instance that contains the data.
    */
   public void getSummary(ServiceRequest req, ServiceResponse res, RepletRepository ar,
      Hashtable table)
      throws Exception
   {
      String col = Tool.byteDecode(req.getParameter("columnName"));
      table.put("columnName", col);
      table.put("formulaList", AbstractSummaryAttr.NUMBER_FORMULAS);

      showPage("/fendato/sree/composer/markup/summary.html", res, table,
         getPageNumber(req));
   }

   /**
    * Process 'saveSummary' command to save summary.
    *
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param res the specified <tt>ServiceResponse</tt> object.
    * @param ar the specified <tt>AnalyticRepository</tt> object.
    */
   public void saveSummary(ServiceRequest req, ServiceResponse res,
                           AnalyticRepository ar)
      throws Exception
   {
      String elementID = getID(req, "elementID");
      String reportID = getID(req, "reportID");
      saveSummary(req, res, ar,
         (GroupableInfo) ar.getElementInfo(elementID, reportID));
   }

   /**
    * Process 'saveSummary' command to save summary.
    *
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param res the specified <tt>ServiceResponse</tt> object.
    * @param ar the specified <tt>RepletRepository</tt> object.
    * @param info given <tt>GroupableInfo</tt> object.
    */
   public void saveSummary(ServiceRequest req, ServiceResponse res, RepletRepository ar,
                           GroupableInfo info)
      throws Exception
   {
      getID(req, "elementID");
      getID(req, "reportID");
      String summaryList = Tool.byteDecode(req.getParameter("summaryColumnList"));
      String summaryFormulaList = Tool.byteDecode(req.getParameter("summaryFormulaList"));
      String[] columnNames = Tool.split(summaryList, ",");
      String[] columnFormulas = Tool.split(summaryFormulaList, ",");

      info.setSummary(columnNames, columnFormulas);
   }

   /**
    * Process 'getTopN' command to show a input dialog for Top N spec.
    *
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param res the specified <tt>ServiceResponse</tt> object.
    * @param ar the specified <tt>AnalyticRepository</tt> object.
    * @param table a <code>Hashtable</code> instance that contains the data.
    */
   public void getTopN(ServiceRequest req, ServiceResponse res, AnalyticRepository ar,
      Hashtable table)
      throws Exception
   {
      table.put("topNTypeList", GroupableInfo.topNTypeList);
      showPage("/fendato/sree/composer/markup/topN.html", res, table,
         getPageNumber(req));
   }

   /**
    * Process 'saveTopN' command to save top N spec.
    *
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param res the specified <tt>ServiceResponse</tt> object.
    * @param ar the specified <tt>AnalyticRepository</tt> object.
    */
   public void saveTopN(ServiceRequest req, ServiceResponse res, AnalyticRepository ar)
      throws Exception
   {
      String elementID = getID(req, "elementID");
      String reportID = getID(req, "reportID");
      TableGroupableInfo info =
         (TableGroupableInfo)ar.getElementInfo(elementID, reportID);

      saveTopN(req, res, ar, info);

      ar.setElementInfo(info, elementID, reportID);
   }

   /**
    * Process 'saveTopN' command to save top N spec.
    *
    * @param req the specified <tt>ServiceRequest</tt> object.
    * @param res the specified <tt>ServiceResponse</tt> object.
    * @param ar the specified <tt>AnalyticRepository</tt> object.
    * @param info given <tt>TableGroupableInfo</tt> object.
    */
   public void saveTopN(ServiceRequest req, ServiceResponse res,
                        AnalyticRepository ar, TableGroupableInfo info)
      throws Exception
   {
      String groupCol =
         Tool.byteDecode(req.getParameter("topNGroupCol"));
      String summaryCol =
         Tool.byteDecode(req.getParameter("topNSummaryCol"));

      if(groupCol == null || groupCol.length() == 0) {
         return;
      }

      try {
         info.setTopN(Integer.parseInt(req.getParameter("topNType")),
            Integer.parseInt(req.getParameter("topNNValue")), groupCol,
            summaryCol);
      }
      catch(NumberFormatException e) {
         SreeLog.print(Catalog.getString("error parsing operation to int."));
      }
   }

   /**
    * Populates the top N spec to UI script.
    *
    * @param out the output buffer.
    * @param info current TableGroupableInfo.
    */
   protected void populateTopN(StringBuffer out, TableGroupableInfo info) {
      out.append("\nvar topnobj = new topn();");
      out.append("topnobj.groupColumn = \"" + info.getTopNGroupCol() + "\";");
      out.append("topnobj.summaryColumn = \"" + info.getTopNSummaryCol() + "\";");
      out.append("topnobj.type = \"" + info.getTopNType() + "\";");
      out.append("topnobj.value = \"" + info.getTopNNValue() + "\";");
      out.append("\ngetObject().topN = topnobj;");
   }
   /**
    * Gets the type of a concrete <code>GroupableHandler</code> instance.
    * <p>The constant numbers are defined in this class.
    *
    * @return the handler type of the concrete class.
    *
    * @see #TABLEHANDLER
    * @see #SECTIONHANDLER
    * @see #CHARTHANDLER
    */
   public abstract int getGroupableHandlerType();

   /**
    * Processes 'saveasrepletdatabinding' command to show dialog which serves
    * for getting replet data binding from parent and assigning the binding
    * setting to current table/chart.
    * @param out current output PrintWriter.
    * @param reportID reportID.
    */
   public void processRepletDataBinding(PrintWriter out, String reportID, String uri) {
      String reportCmd;

      if(reportID.startsWith("My Reports")) {
         reportCmd = "save";
      }
      else {
         reportCmd = "saveas";
      }

      out.println("<script>\n");
      out.println("function retry() {\n");
      out.println("window.location = '" + uri + SUtil.getConcat(uri) +
         "op=" + reportCmd + "&reportID=" + Tool.byteEncode(reportID) +
         "&isRepletDataBinding=true';");
      out.println("}\n");
      out.println("window.setTimeout('retry()', " + retryInterval + ");\n");
      out.println("</script>\n");
      out.println("<I>" + Catalog.getString("Saving Report") + "...");
      out.println("</I>");
      out.flush();
   }

   /**
    * Check if the current user has permission on the selected columns.
    * @param model the input XDataModel.
    * @param columns the columns to be checked.
    */
   public static boolean checkSelection(XDataModel model, String[] columns) {
      AttributeRef[] attributes = new AttributeRef[columns.length];

      for(int i = 0; i < columns.length; i++) {
         int idx = columns[i].indexOf("::");

         if(idx >= 0) {
            String entity = columns[i].substring(0, idx);
            String attr = columns[i].substring(idx + 2);

            attributes[i] = new AttributeRef(entity, attr);
         }
         else {
            attributes[i] = new AttributeRef(null, columns[i]);
         }
      }

      return XUtil.checkSelection(model, attributes);
   }
}
