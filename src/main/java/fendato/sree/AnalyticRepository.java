package fendato.sree;

import fendato.report.internal.binding.Field;
import fendato.report.internal.dataview.DataView;
import fendato.report.internal.info.ElementInfo;
import fendato.sree.internal.ElementIdentity;
import fendato.uql.XQuery;
import fendato.uql.erm.XLogicalModel;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.Principal;

/**
 * AnalyticRepository is an extension of RepletRepository for doing
 * analytic functionality. This interface contains APIs to query data model,
 * query tables, and edit elements.
 *
 */
public interface AnalyticRepository extends RepletRepository {
   /**
    * Type: text element.
    */
   public static final int TEXT_ELEMENT = 1;
   /**
    * Type: textbox element.
    */
   public static final int TEXTBOX_ELEMENT = 2;
   /**
    * Type: table element.
    */
   public static final int TABLE_ELEMENT = 3;
   /**
    * Type: chart element.
    */
   public static final int CHART_ELEMENT = 4;
   /**
    * Type: section element.
    */
   public static final int SECTION_ELEMENT = 5;
   /**
    * Type: separator element.
    */
   public static final int SEPARATOR_ELEMENT = 6;
   /**
    * Type: newline element.
    */
   public static final int NEWLINE_ELEMENT = 7;
   /**
    * Type: image element.
    */
   public static final int IMAGE_ELEMENT = 8;
   /**
    * Cube element.
    */
   public static final int CUBE_ELEMENT = 9;
   /**
    * Change action: add element to the template.
    */
   public static final String ADD_ACTION = "add";
   /**
    * Change action: delete element from the template.
    */
   public static final String DELETE_ACTION = "delete";
   /**
    * Change action: move up element in the template.
    */
   public static final String MOVEUP_ACTION = "moveup";
   /**
    * Change action: move down element in the template.
    */
   public static final String MOVEDOWN_ACTION = "movedown";
   /**
    * Change action: insert section to the template.
    */
   public static final String INSERT_ACTION = "insert";
   /**
    * Prefix of local query name.
    */
   public static final String LOCAL_QUERY = "localQuery::";
   /**
    * Save mode: save as a new replet.
    */
   public static final int SAVE_NEW_TEMPLATE = 1;
   /**
    * Save mode: overwrite replet.
    */
   public static final int SAVE_OVERWRITE_REPLET = 2;
   /**
    * Save mode: overwrite replet template.
    */
   public static final int SAVE_OVERWRITE_TEMPLATE = 3;
   /**
    * Save mode: save parameter and dependents only.
    */
   public static final int SAVE_PARAMETER_ONLY = 4;
   /**
    * Save mode: save portlet.
    */
   public static final int SAVE_PORTLET = 8;

   /**
    * Generate a replet with the RepletRequest.
    *
    * @param id correspond to APPLET_PARAMETER, SERVLET_PARAMETER,
    * BOOK_PARAMETER or CACHE_PARAMETER.
    *
    * @param req replet request.
    * @param typ replet type.
    * @exception RepletException if error occurs.
    * @exception RemoteException on network error.
    */
   public void generateReplet2(Object id, RepletRequest req, int typ)
      throws RepletException, RemoteException;

   /**
    * Get templates.
    *
    * @return template descriptors.
    * @exception RemoteException on network error.
    */
   public RepositoryEntry[] getPrototypes()
      throws RemoteException;

   /**
    * Get all named queries visible to the replet template.
    *
    * @param id correspond to APPLET_PARAMETER, SERVLET_PARAMETER,
    * BOOK_PARAMETER or CACHE_PARAMETER.
    * @return query names.
    * @exception RemoteException on network error.
    */
   public String[] getElementQueries(Object id)
      throws RemoteException;

   /**
    * Get all named queries visible to the replet template and security
    * environment. The query names are sorted in folders hierarchically.
    *
    * @param entry the Principal corresponding to the user who is requesting.
    * @param id correspond to APPLET_PARAMETER, SERVLET_PARAMETER,
    * BOOK_PARAMETER or CACHE_PARAMETER.
    * @return query names.
    * @exception RemoteException on network error.
    */
   public String[] getQueryNames(Principal entry, Object id)
      throws RemoteException;

   /**
    * Get the meta data of the specified query.
    *
    * @param qry the name of query.
    * @param typ DISCRETE_DIM, TIME_DIM, RUNTIME_XQUERY, DEFAULT_FIELD.
    * @param id correspond to APPLET_PARAMETER, SERVLET_PARAMETER,
    * BOOK_PARAMETER or CACHE_PARAMETER.
    * @param principal the Principal corresponding to the user who is requesting.
    * @return query meta data.
    * @exception RemoteException on network error.
    */
   public Field[] getQueryMetaData(String qry, int typ, Object id,
                                   Principal principal)
      throws RemoteException;

   /**
    * Get the list of data model names.
    *
    * @return the list of data model names.
    * @exception RemoteException on network error.
    */
   public String[] getDataModelNames()
      throws RemoteException;

   /**
    * Get the query of a given name.
    *
    * @param name the specified query name.
    * @param id correspond to APPLET_PARAMETER, SERVLET_PARAMETER,
    * BOOK_PARAMETER or CACHE_PARAMETER.
    * @return the specified query.
    * @exception RemoteException on network error.
    */
   public XQuery getQuery(String name, Object id)
      throws RemoteException;

   /**
    * Get the logical model of a given name.
    *
    * @param name query or data model name.
    * @param principal the Principal corresponding to the user who is requesting.
    * @return the specified logical model.
    * @exception RemoteException on network error.
    */
   public XLogicalModel getLogicalModel(String name, Principal principal)
      throws RemoteException;

   /**
    * Get table styles.
    *
    * @param id correspond to APPLET_PARAMETER, SERVLET_PARAMETER,
    * BOOK_PARAMETER or CACHE_PARAMETER.
    * @return table style names, exclusing the zone ones.
    * @exception RemoteException on network error.
    */
   public String[] getTableStyles(Object id)
      throws RemoteException;

   /**
    * Get element list in the template. This contains the _this_ object and
    * object referenced in groups.
    *
    * @param id correspond to APPLET_PARAMETER, SERVLET_PARAMETER,
    * BOOK_PARAMETER or CACHE_PARAMETER.
    * @param includesCubeElements true to return cube elements.
    * @return all element names.
    * @exception RemoteException on network error.
    */
   public ElementIdentity[] getElementList(Object id, boolean includesCubeElements)
      throws RemoteException;

   /*
    * Get information about the given element.
    *
    * @param name element name.
    * @param id correspond to APPLET_PARAMETER, SERVLET_PARAMETER,, or
    * CACHE_PARAMETER.
    * @param principal the Principal corresponding to the user who is requesting.
    * @return element information.
    * @exception RemoteException on network error.
    */
   public ElementInfo getElementInfo(String name, Object id,
                                     Principal principal) throws RemoteException;

   /**
    * Get a tree structure model of a worksheet/table that be displayed in a tree.
    *
    * @param worksheet the table/worksheet name.
    * @param id correspond to APPLET_PARAMETER, SERVLET_PARAMETER,
    * BOOK_PARAMETER or CACHE_PARAMETER.
    * @param principal the Principal corresponding to the user who is requesting.
    * @param options Serializable tree structure options.
    * @param state tree state variable decided by the client, such as expanded,
    * collapsed condition and etc.
    * @return a Serializable object representating a tree model.
    * @exception RemoteException on network error.
    */
   public Serializable getSourceTreeModel(Object id, String worksheet,
      Principal principal, Serializable options, Serializable state)
      throws RemoteException;

   /**
    * Get an object to display in the client.
    *
    * @param name the object name.
    * @param id correspond to APPLET_PARAMETER, SERVLET_PARAMETER, BOOK_PARAMETER
    * or CACHE_PARAMETER.
    * @param type the object type.
    * @return the serializable object.
    * @exception RemoteException on network error.
    */
   public Serializable getObject(String name, Object id, String type)
      throws RemoteException;

   /**
    * Set element information.
    *
    * @param info info the new information for an element.
    * @param name name the element name.
    * @param id correspond to APPLET_PARAMETER, SERVLET_PARAMETER, BOOK_PARAMETER
    * or CACHE_PARAMETER.
    * @exception RemoteException on network error.
    */
   public void setElementInfo(ElementInfo info, String name, Object id)
      throws RemoteException;

   /**
    * Set an object from client side.
    *
    * @param name the object name (table/worksheet).
    * @param id correspond to APPLET_PARAMETER, SERVLET_PARAMETER, BOOK_PARAMETER
    * or CACHE_PARAMETER.
    * @param type the object type (viewinfo/formatinfo).
    * @param obj the Serializable object.
    * @exception RemoteException on network error.
    */
   public void setObject(String name, Object id, String type, Serializable obj)
      throws RemoteException;

   /**
    * Change an element in the template.
    * @param name the specified element name. SectionLens element is in the
    * form of SECTION_NAME::_@@_::ELEMENT_NAME. Sort element is in the form of
    * SORT_ITEM::_@@_::ELEMENT_NAME.
    * @param type type of change action.
    * @param elem name of the target element.
    * @param id correspond to APPLET_PARAMETER, SERVLET_PARAMETER, BOOK_PARAMETER
    * or CACHE_PARAMETER.
    * @exception RemoteException on network error.
    */
   public void changeElement(String name, int type, String elem, Object id)
      throws RemoteException;

   /**
    * Save report to file.
    *
    * @param principal the Principal corresponding to the user who is requesting
    * to save.
    * @param obj the identifier of the Replet.
    * @param label the specified replet name.
    * @param desc the replet description.
    * @param folder the parent folder.
    * @param pkg the specified replet package name.
    * @param mode the save mode.
    * @param replace on true, replace the existing file without prompting.
    * @return true if succeed.
    * @exception RemoteException on network error.
    */
   public boolean save(Principal principal, Object obj, String label,
                       String desc, String folder, String pkg, int mode, boolean replace)
      throws RemoteException;

   /**
    * Get all available data views.
    *
    * @param id correspond to APPLET_PARAMETER, SERVLET_PARAMETER, BOOK_PARAMETER
    * @return an <tt>DataView</tt> array.
    * @exception RemoteException on network error.
    */
   public DataView[] getAvailableDataViews(Object id)
      throws RemoteException;

   /**
    * Get a user selected property in a report.
    *
    * @param id correspond to APPLET_PARAMETER, SERVLET_PARAMETER, BOOK_PARAMETER
    * @param key the key of a report property.
    * @return the requested property.
    */
   public String getReportProperty(Object id, Object key)
      throws RemoteException;
}
