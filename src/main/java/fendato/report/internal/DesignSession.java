package fendato.report.internal;

import fendato.report.ChartElement;
import fendato.report.CubeElement;
import fendato.report.FormElement;
import fendato.report.MapElement;
import fendato.report.ReportElement;
import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.RunningTotal;
import fendato.report.SectionElement;
import fendato.report.TableDataDescriptor;
import fendato.report.TableElement;
import fendato.report.TableLens;
import fendato.report.XSessionManager;
import fendato.report.chart.CoordDescriptor;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.report.filter.DefaultTableFilter;
import fendato.report.internal.binding.AggregateField;
import fendato.report.internal.binding.BaseField;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.FormulaField;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SummaryAttr;
import fendato.report.lens.DefaultTableDataDescriptor;
import fendato.report.lens.DefaultTableLens;
import fendato.report.lens.TableChartLens;
import fendato.uql.ColumnSelection;
import fendato.uql.VariableTable;
import fendato.uql.XDataService;
import fendato.uql.XDataSource;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.XQueryRepository;
import fendato.uql.XRepository;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.schema.DoubleType;
import fendato.uql.schema.StringType;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XTypeNode;
import fendato.uql.schema.XValueNode;
import fendato.uql.service.QueryRegistry;
import fendato.uql.util.XUtil;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.util.gui.DesignEnv;
import fendato.util.gui.GuiTool;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * This class extends the XSessionManager class to benefit from the binding
 * data services and add support for design specific functionality for column
 * selection.
 */
public class DesignSession extends XSessionManager {
	/**
	 * Static convenience factory method for getting the shared design session.
	 * @return the design session.
	**/
	public static DesignSession getDesignSession() throws RemoteException {
		// Design sessions are cached per administrative key, so every caller that shares that key
		// gets the same instance.
		ReportKey key = KeyRing.getAdministrativeKey();

		DesignSession session = (DesignSession) sessionmap.get(key);

		if(session == null) {
			session = new DesignSession();
			session.setVariableNameUnique(ReportEnv
				.getProperty("query.variable.unique", "true")
				.equalsIgnoreCase("true"));
			// The session is stored in the map before bind() and before the listener is added, and
			// all of this runs only when no session exists yet. Each created session therefore
			// registers exactly one refresh listener.
			sessionmap.put(key, session);
			session.bind(System.getProperty("user.name"));

			// notify the design runtime when underlying data sources are refreshed
			QueryRegistry.getRegistry().addRefreshedListener(
			new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					try {
						DesignRuntime rt = DesignRuntime.getRuntime();

						if(rt != null) {
							// Refreshed data sources are reported to the design runtime as the
							// "__data_changed__" event. Any failure is logged at level 4 and never
							// reaches the registry that fired the refresh.
							rt.fireEvent("__data_changed__");
						}
					}
					catch(Exception ex) {
						ReportLog.print(ex, ReportLog.ERROR);
					}
				}
			});
		}

		return session;
	}

	public DesignSession() throws RemoteException {
		super();
	}

	public DesignSession(XDataService ds, Object session) {
		super(ds, session);
	}

	/**
	 * Get the binding attribute of an element. In Design mode it
	 * will fix the attribute if none are available.
	 * @param elem the element to get the binding attribute for.
	 * @return the binding attribute of the element.
	 * @exception Exception if error occurs during retrieving.
	 */
	public BindingAttr fixBindingAttr(ReportElement elem) throws Exception {
		// Elements that are not bindable have no binding attribute.
		if(!(elem instanceof BindableElement)) {
			return null;
		}

		BindableElement binde = (BindableElement) elem;
		BindingAttr attr = binde.getBindingAttr();
		boolean newattr = false;

		// if we do not already have an attr then get it from super
		if(attr == null) {
			attr = super.getBindingAttr(elem);
			newattr = true;
		}

		if(attr == null) {
			return null;
		}

		// An attribute the element already holds is returned untouched. Only an attribute freshly
		// obtained from the superclass gets its column selection rebuilt.
		if(!newattr) {
			return attr;
		}

		// check and fix column selection attribute
		ReportSheet baseReport = ((BaseElement) elem).getReport();
		Principal user = KeyRing.getContextPrincipal();
		SourceAttr objAttr = attr.getSourceAttr();
		ColumnSelection ars =
			createQueryColumnSelection(objAttr, baseReport, user);
		ColumnSelectionAttr csAttr = new ColumnSelectionAttr();
		csAttr.setColumnSelection(ars);
		// The same ColumnSelection instance is used as both the current selection and the query
		// selection.
		csAttr.setQueryColumnSelection(ars);
		attr.setColumnSelectionAttr(csAttr);

		return attr;
	}

  /**
   * Execute the specified element against the specified table.
   * @param label the element to execute.
   * @param attr the attribute to use.
   * @param table the table to execute against.
   * @param principal the user to execute as.
   * @param ignoredCols the columns to ignore.
	 * @exception Exception if one occurs.
   */
	@Override
	public void execute(BindableElement label, BindingAttr attr,
		VariableTable table, Principal principal, Hashtable ignoredCols)
		throws Exception
	{
		super.execute(label, attr, table, principal, ignoredCols);
	}

  public void populateMetaData(ReportSheet elem) throws Exception {
	  populateMetaData(elem, null);
  }

  public void populateMetaData(ReportSheet elem, Principal user) throws Exception {
	  populateMetaData(elem, user, true);
  }

  /**
   * This method is used instead of the populateMetaData method for
   * components. If no data is available then the MetaTable is populated.
   * @param elem the sheet to update the table model for.
   * @param user the user to execute as.
   * @param nonScalar true if to include nonScalar data.
   */
	public void populateMetaData(ReportSheet elem, Principal user,
		boolean nonScalar) throws Exception {
		populateMetaData(elem, user, nonScalar, false);
	}

  /**
   * This method is used instead of the populateMetaData method for
   * components. If no data is available then the MetaTable is populated.
   * @param elem the sheet to update the table model for.
   * @param user the user to execute as.
   * @param nonScalar true if to include nonScalar data.
	 * @param override to override metadata.
   */
	public void populateMetaData(ReportSheet elem, Principal user,
		boolean nonScalar, boolean override) throws Exception {
		populateMetaData(elem, user, nonScalar, override, false);
	}

  /**
   * This method is used instead of the populateMetaData method for
   * components. If no data is available then the MetaTable is populated.
   * @param elem the sheet to update the table model for.
   * @param user the user to execute as.
   * @param nonScalar true if to include nonScalar data.
	 * @param override to override metadata.
	 * @param initDesign true if this is called from DesignRuntime.initDesign.
   */
	public void populateMetaData(ReportSheet elem, Principal user,
		boolean nonScalar, boolean override, boolean initDesign) throws Exception {
		// At run time, the variable table is used only if there is at least one query parameter
		// and every one has a value that parses as its declared type. An empty parameter list, a
		// missing table, a null value or a parse failure all fall back to super.execute(elem,
		// true).
		if(elem.isRunTime() && !override) {
			boolean valid = true;
			UserVariable vars[] = getQueryParameters(elem, true);
			VariableTable vtable = elem.getVariableTable();

			if(vars == null || vars.length <= 0 || vtable == null) {
				valid = false;
			}
			else {
				for(int i = 0; i < vars.length; i++) {
					Object val = vtable.get(vars[i].getName());

					if(val == null) {
						valid = false;
						break;
					}
					else {
						// check that the value can be parsed as the variable type
						try {
							if(vars[i].getTypeNode() != null) {
								XValueNode xtype = (XValueNode)
									vars[i].getTypeNode().newInstance();
								// The parsed value is discarded. The parse only checks that the
								// value fits the type.
								xtype.parse(val.toString());
							}
						}
						catch(Exception ex1) {
							ReportLog.print(ex1, ReportLog.TRACE);
							valid = false;
							break;
						}
					}
				}
			}

			if(valid) {
				// all query parameters are set, execute with the variable table
				super.execute(elem, vtable);
			}
			else {
				super.execute(elem, true);
			}

			return;
		}

		Vector nonScalars = new Vector();

		// for design mode, set up parameter and request in the sheet's script
		UserVariable[] params = getQueryParameters(elem, false);
		VariableTable table = new VariableTable();

		if(params != null) {
			for(int i = 0; i < params.length; i++) {
				// A parameter with no value node or a null value is stored as "", so every
				// parameter name is always present in the table.
				Object obj = "";

				if(params[i].getValueNode() != null) {
					obj = params[i].getValueNode().getValue();
				}

				if(obj == null) {
					obj = "";
				}

				table.put(params[i].getName(), obj);
			}
		}

		// The same table serves as "request" only when the sheet has none yet. An existing request
		// object is kept.
		elem.addScriptObject("parameter", table);

		if(elem.getScriptObject("request") == null) {
			elem.addScriptObject("request", table);
		}

		// clear the binding cache so the latest values are used
		clearCache();

		// Elements with source type 2 read their data from another element. They are collected
		// here and populated after the loop, once their sources have been populated. Source type 3
		// is skipped entirely.
		for(Enumeration e = ElementIterator.elements(elem); e.hasMoreElements();)
		{
			ReportElement obj = (ReportElement) e.nextElement();
			BindingAttr attr = getBindingAttr(obj);

			// if an error occured
			if(attr == null) {
				continue;
			}

			SourceAttr sourceAttr = attr.getSourceAttr();

			// Add the non scalar component to the list that will be processed
			// last after all the others.
			if(sourceAttr.getType() == 2) {
				if(nonScalar && obj instanceof NonScalar) {
					nonScalars.addElement(obj);
				}
			}
			else if(sourceAttr.getType() != 3) {
				populateMetaData(obj, user, initDesign);
			}
		}

		// Then process the elements bound to other elements.
		for(int i = 0; i < nonScalars.size(); i++) {
			// This must run after the loop above so the source elements already hold their meta
			// tables.
			populateMetaDataFromElement(elem, (NonScalar) nonScalars.elementAt(i), user);
		}
	}

	/**
	 * This method is used instead of the populateMetaData method for
	 * components. If no data is available then the MetaTable is populated.
	 * @param elem the element to get the data for (could be a trap or chart).
	 */
	public void populateMetaData(ReportElement elem) throws Exception {
		populateMetaData(elem, null);
	}

	/**
	 * This method is used instead of the populateMetaData method for
	 * components. If no data is available then the MetaTable is populated.
	 * @param elem the element to get the data for (could be a trap or chart).
	 */
	public void populateMetaData(ReportElement elem, Principal user)
	   throws Exception
	{
		populateMetaData(elem, user, false);
	}

	/**
	 * This method is used instead of the populateMetaData method for
	 * components. If no data is available then the MetaTable is populated.
	 * @param elem the element to get the data for (could be a trap or chart).
	 */
	public void populateMetaData(ReportElement elem, Principal user,
		boolean initDesign) throws Exception
	{
		//  treatment for cube element
		if(elem instanceof CubeElement) {
			// A cube element is populated through its current element.
			elem = ((CubeElement) elem).getCurrentElement();
		}

		BindingAttr bindingAttr = getBindingAttr(elem);

		if(bindingAttr == null) {
			return;
		}

		SourceAttr sourceAttr = bindingAttr.getSourceAttr();
		int type = sourceAttr.getType();

		// unless initializing the design, these source types only get their
		// filter reset
		if(!initDesign && (type == 6 || type == 2)) {
			if(elem instanceof NonScalar) {
				((NonScalar) elem).resetFilter();
			}

			return;
		}

		XTypeNode xtype = getOutputType(elem, user);

		// When there is no output type or it has no columns, the element is left unchanged.
		if(xtype == null || xtype.getChildCount() <= 0) {
			return;
		}

		TableLens table = null;

		// construct the table lens from the output type
		if(elem instanceof SectionElement) {
			String fldname =
				((SectionElementDef)elem).getProperty("field.name");

			// The per-section "field.name" property wins. Otherwise "section.field.name" is read
			// from DesignEnv at design time and from ReportEnv otherwise, with "false" as the
			// default.
			if(fldname == null) {
				fldname = ReportEnv.isDesignTime() ?
					DesignEnv.getProperty("section.field.name", "false") :
					ReportEnv.getProperty("section.field.name", "false");
			}

			boolean fldname2 = fldname.equalsIgnoreCase("true");

			table = new XNodeMetaTable(isMultiRowMeta(elem, bindingAttr),
				xtype, fldname2);
		}
		else {
			table = new XNodeMetaTable(isMultiRowMeta(elem, bindingAttr),
				xtype);
		}

		if(elem instanceof ChartElement) {
			// load all rows, then cap values at the chart's maximum
			table.moreRows(Integer.MAX_VALUE);
			CoordDescriptor coord =
				((ChartElement) elem).getChartDescriptor().getCoordDescriptor();

			Number max = coord.getMaximum();
			Number max2 = coord.getSecondaryMaximum();
			if(max != null || max2 != null) {
				// The cap is the larger of the two maxima, and a missing one counts as negative
				// infinity. For example, maximum 100 with no secondary maximum turns a value of
				// 150 into 100.0. Header rows are never capped.
				double maxV = Math.max(max == null ? Double.NEGATIVE_INFINITY :
									   max.doubleValue(),
									   max2 == null ? Double.NEGATIVE_INFINITY :
									   max2.doubleValue());
				int headerCnt = table.getHeaderRowCount();
				int rcnt = table.getRowCount();
				int ccnt = table.getColCount();

				for(int r = headerCnt; r < rcnt; r++) {
					for(int c = 0; c < ccnt; c++) {
						Object val = table.getObject(r, c);

						if(val instanceof Number &&
						   ((Number) val).doubleValue() > maxV) {
							   table.setObject(r, c, new Double(maxV));
						}
					}
				}
			}

			// ChartElementDef takes the table directly. Other chart elements get it wrapped in a
			// TableChartLens.
			if(elem instanceof ChartElementDef) {
				((ChartElementDef)elem).setTable(table);
			}
			else {
				((ChartElement) elem).setChart(new TableChartLens(table));
			}
		}
		else if(elem instanceof FormElement) {
			((FormElement) elem).setForm(new XNodeMetaForm(xtype));
		}
		else if(elem instanceof TableElement) {
			// there is no need to adjust the table elment since a table
			// element is already a table with a header
			((TableElementDef) elem).setTable(table);
		}
		else if(elem instanceof SectionElement) {
			((SectionElement) elem).setTable(table);
		}
		else if(elem instanceof MapElement) {
			// use null table's until we have real data
			((MapElement) elem).setTable(null);
		}
		else if(elem instanceof BindableFieldElementDef) {
			((BindableFieldElementDef) elem).setTable(table);

			// reset the value to force the report to pick up the new table
			TableLens tbl2 = ((BindableFieldElementDef) elem).getTable();
			((BaseElement) elem).getReport().setValue(elem, new DefaultTableLens());
			((BaseElement) elem).getReport().setValue(elem, tbl2);
		}
	}

	/**
	 * Create the base column selection to use.
	 * @param src the table source info in format type:file:query.
	 * @param sheet the report sheet to use.
	 * @param user the user to get the column selection as.
	 * @return the table source column selection.
	 */
	public ColumnSelection createQueryColumnSelection(SourceAttr src,
		ReportSheet sheet, Principal user) throws Exception {
		// Main source columns are added first, then each join source in join order.
		ColumnSelection ars = new ColumnSelection();

		// add columns of the main source
		createQueryColumnSelection0(src, ars, sheet, false, user);

		// add columns of the join sources
		if(src != null) {
			for(int i = 0; i < src.getJoinSourceCount(); i++) {
				createQueryColumnSelection0(src.getJoinSource(i), ars, sheet,
					true, user);
			}
		}

		return ars;
	}

	/**
	 * Create the base column selection to use.
	 * @param objAttr the table source info in format type:file:query.
	 * @param ars the column selection to add to.
	 * @param sheet the report sheet to use.
	 * @param joinEntity whether the objAttr is a join source.
	 */
	private void createQueryColumnSelection0(SourceAttr objAttr,
		ColumnSelection ars, ReportSheet sheet, boolean joinEntity,
		Principal user) throws Exception {
		if(objAttr == null) {
			return;
		}

		TableLens metadata = getQueryMetaData(objAttr.getSource(), sheet,
			objAttr.getType(), user);

		if(metadata != null && metadata.getRowCount() > 0) {
			for(int i = 0; i < metadata.getColCount(); i++) {
				Object val = metadata.getObject(0, i);
				// A null or empty header becomes "Column [i]", so column 3 is named "Column [3]".
				// Row 0 is read as the header, so a metadata table with no rows adds no columns.
				String col = val == null || val.equals("") ? "Column [" + i + "]" :
					val.toString();
				BaseField field = new BaseField(col);

				// Only join-source fields record their source, type and prefix. Main-source fields
				// leave them unset.
				if(joinEntity) {
					field.setSource(objAttr.getSource());
					field.setSourceType(objAttr.getType());
					field.setSourcePrefix(objAttr.getPrefix());
				}

				XTypeNode type = Util.createTypeNode(metadata, field.getName());
				field.setDataType(type.getType());
				ars.addAttribute(field);
			}
		}
	}

	/**
	 * Create the base column selection to use.
	 * @param objAttr the table source info in format type:file:query.
	 * @param sheet the report sheet to use.
	 * @return the table source column selection.
	 */
	public ColumnSelection createQueryColumnSelection(BindingAttr objAttr,
		ReportSheet sheet, Principal user) throws Exception {
		// A null binding attribute passes a null source, which yields an empty selection.
		return createQueryColumnSelection(objAttr == null ? null :
										  objAttr.getSourceAttr(), sheet, user);
	}

	/**
	 * Check if is multi row meta data.
	 */
	private boolean isMultiRowMeta(ReportElement elem, BindingAttr bindingAttr) {
		return false;
	}

	/**
	 * Populate metadata from element binding table element.
	 * @param obj the element to get the data for (could be a trap or chart).
	 * @param user the user to execute as.
	 */
	private void populateMetaDataFromElement(ReportSheet sheet, NonScalar obj,
		Principal user) throws Exception
	{
		BindingAttr bindingAttr = getBindingAttr(obj);

		if(bindingAttr == null) {
			return;
		}

		boolean fldname2 = false;

		if(obj instanceof SectionElement) {
			String fldname = ((SectionElementDef)obj).getProperty("field.name");

			if(fldname == null) {
				fldname = ReportEnv.getProperty("section.field.name", "false");
			}

			fldname2 = fldname.equalsIgnoreCase("true");
		}

		TableLens table = null;
		SourceAttr src = bindingAttr.getSourceAttr();
		String cmpname = src.getSource();
		int index = 0;
		boolean rotate = false;

		// A "[rotated]" suffix marks a rotated source. For example, "table1[rotated]" reads
		// element "table1" with rotate set to true. A name that begins with the marker (index 0)
		// is not stripped.
		if((index = cmpname.indexOf("[rotated]")) > 0) {
			rotate = true;
			cmpname = cmpname.substring(0, index);
		}

		NonScalar data = (NonScalar) sheet.getElement(cmpname);

		if(data != null) {
			// When the source element yields no table, the bound element is left unchanged.
			table = Util.getTableFromElement(data, rotate);

			if(table == null) {
				return;
			}

			BindingAttr battr = this.getBindingAttr(data);

			// bind to element without data
			if(battr == null || battr.isBlank() || fldname2) {
				// The source table is copied here. With field names on, the copy is cut to two
				// rows: the header and a row showing each header in brackets, so "Name" becomes
				// "[Name]".
				table = new DefaultTableLens(table, true);

				if(fldname2) {
					DefaultTableLens ntable = (DefaultTableLens) table;
					ntable.setRowCount(2);

					for(int i = 0; i < table.getColCount(); i++) {
						table.setObject(1, i, "[" + table.getObject(0, i) + "]");
					}
				}
			}

			if(obj instanceof TableElementDef) {
				// moreRows(0) is true when at least the header row exists.
				if(table.moreRows(0)) {
					// get the header name
					ColumnSelection list = new ColumnSelection();

					for(int j = 0; j < table.getColCount(); j++) {
						Object val = table.getObject(0, j);
						String col = val == null || val.equals("") ?
							"Column [" + j + "]" : val.toString();
						BaseField field = new BaseField(col);
						XTypeNode type = Util.createTypeNode(table,
							field.getName());
						field.setDataType(type.getType());
						list.addAttribute(field);
					}

					// join source, must get name header from scratch
					if(src.getJoinRelationCount() > 0) {
						// With join relations, the column types are rebuilt from the source
						// element's output type. A copy is used so the source's own type is not
						// modified.
						XTypeNode xtype = getOutputType(data, user);
						// work on a copy of the type
						xtype = xtype == null ? new XTypeNode("table") :
							(XTypeNode) xtype.clone();

						for(Enumeration cols = bindingAttr.getColumnSelectionAttr()
							.getFields(); cols.hasMoreElements();)
						{
							Field field = (Field) cols.nextElement();

							if(!(field instanceof BaseField)) {
								continue;
							}

							BaseField base = (BaseField) field;
							boolean found = false;

							// fields from a join source, update type
							if(base.getSource() != null) {
								list.addAttribute(field);
								XTypeNode matched = null;

								try {
									matched = getOutputType(base.getSource(), sheet);
								}
								catch(Exception ex) {
									// ignore it, use default column name
								}

								// A join field takes its column type from its source query,
								// renamed to the field header. If that lookup fails or has no
								// matching column, a string column with the field name is used
								// instead.
								if(matched != null) {
									XNode matchCol =
										matched.getChild(field.getAttribute());

									if(matchCol != null) {
										matchCol.setName(Util.getFieldHeader(field));
										xtype.addChild(matchCol);
										found = true;
									}
								}
							}

							if(!found) {
								xtype
									.addChild(new StringType(field.getName()));
							}
						}

						table = new XNodeMetaTable(
							isMultiRowMeta((TableElementDef) obj, bindingAttr),
							xtype, fldname2);
					}
				}

				// Every TableElementDef ends with a meta table whose column types come from the
				// current header row, whether or not the steps above ran.
				XTypeNode type = new XTypeNode();

				for(int j = 0; j < table.getColCount(); j++) {
					Object val = table.getObject(0, j);
					String col = val == null || val.equals("") ? "Column [" + j + "]" :
						val.toString();
					BaseField field = new BaseField(col);
					XTypeNode node = Util.createTypeNode(table, field.getName());
					type.addChild(node);
				}

				table = new XNodeMetaTable(
					isMultiRowMeta((TableElementDef) obj, bindingAttr), type,
					fldname2);
			}

			if(obj instanceof TableGroupable) {
				table = new DefaultTableFilter(table) {
					// create descriptor so formula reader will treat this
					// lens the same as processed bound table
					@Override
					public TableDataDescriptor getDescriptor() {
						return new DefaultTableDataDescriptor(this);
					}
				};
			}

			Util.setTableToElement(obj, table, true);
		}
	}

	/**
	 * Create the meta data from the source info.
	 * @param entity the table source info in format type:file:query.
	 * @param sheet the report sheet to use.
	 * @param type the table source type.
	 * @return the table lens used to represent the meta data.
	 */
	public TableLens getQueryMetaData(String entity, ReportSheet sheet, int type,
		Principal user) throws Exception {
		// The source type selects the lookup. Types 0 and 4 are queries, with 4 resolving the
		// report's own queries first. Type 1 gives an empty 0x0 lens, 2 reads a report element, 6
		// reads embedded data and 7 reads an asset. Any other type returns null.
		switch(type) {
		case 0:
		case 4:
			return getQueryMetaData(entity, sheet,
				type == 4, user);
		case 1:
			return new DefaultTableLens(0, 0);
		case 2:
			return getReportDataMetaData(entity, sheet);
		case 6:
			return getEmbeddedDataMetaData(entity, sheet);
		case 7:
			return getAssetMetaData(entity, sheet, user);
		}

		return null;
	}

	private TableLens getAssetMetaData(String entity, ReportSheet sheet,
									   Principal user)
		throws Exception
	{
		AssetEntry entry = AssetEntry.createAssetEntry(entity);
		AssetRepository repository =
			AssetUtil.getAssetRepository(ReportEnv.isDesignTime());

		if(repository == null) {
			ReportLog.print("Asset repository not available", ReportLog.WARNING);
			return null;
		}

		RuntimeAssetEngine engine = new RuntimeAssetEngine(repository, sheet);
		// The asset entry must resolve to a Worksheet, because the result is cast without a check.
		Worksheet ws = (Worksheet) engine.getSheet(entry, user, false, false);
		AssetQuerySandbox box = new AssetQuerySandbox(ws);
		box.setUser(user);
		String primary = ws.getPrimaryAssemblyName();

		try {
			// A failed column refresh is only logged. The primary table lens is still returned.
			box.refreshColumnSelection(primary, true);
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
		}

		return box.getTableLens(primary, 9);
	}

	// get the meta data for embedded data report
	private TableLens getEmbeddedDataMetaData(String entity, ReportSheet sheet) {
		NonScalar elem = (NonScalar) sheet.getElement(entity);

		return elem == null ? null : elem.getBaseTable();
	}

	// get the meta data for report data source
	private TableLens getReportDataMetaData(String entity, ReportSheet sheet) {
		NonScalar elem = null;
		int index = entity.indexOf("[rotated]");

		if(index > 0) {
			entity = entity.substring(0, index);
		}

		elem = (NonScalar) sheet.getElement(entity);

		if(elem != null) {
			// The element name without "[rotated]" is looked up, and the rotation flag is passed
			// on.
			return Util.getTableFromElement(elem, index > 0);
		}

		return null;
	}

	/**
	 * Create the meta data from the source info.
	 * @param entity the table source info in format type:file:query.
	 * @param sheet the report sheet to use.
	 * @return the table lens used to represent the meta data.
	 */
	public TableLens getQueryMetaData(String entity, ReportSheet sheet,
		boolean mixed, Principal user) throws Exception {
		XTypeNode xtype = getOutputType(entity, sheet, mixed, user);
		XNodeMetaTable table = null;

		if(xtype != null) {
			table = new XNodeMetaTable(xtype);
		}

		return table;
	}

	/**
	 * Create the meta data from the source info.
	 * @param xquery the xquery to use.
	 * @return the table lens used to represent the meta data.
	 */
	public TableLens getQueryMetaData(XQuery xquery, Principal user)
		throws Exception
	{
		XTypeNode xtype = getOutputType(xquery, user);
		XNodeMetaTable table = null;

		if(xtype != null) {
			table = new XNodeMetaTable(xtype);
		}

		return table;
	}

	/**
	 * Create the meta data from the source info.
	 * @param elem the element to get the data for (could be a trap or chart).
	 * @return the table lens used to represent the meta data.
	 */
	private XTypeNode getOutputType(ReportElement elem, Principal user)
		throws Exception
	{
		if(elem instanceof BindableElement) {
			BindableElement binde = (BindableElement) elem;

			// text based elements and elements without a source have no
			// output type
			boolean stext =
				binde instanceof TextBased ||
				binde.isSourceBlank();

			if(stext) {
				return null;
			}

			BindingAttr bindingAttr = binde.getBindingAttr();

			// if the columns of this element are not known yet, try to use the
			// output type of the bound query
			if(!bindingAttr.getSourceAttr().isBlank() &&
			   bindingAttr.getColumnSelectionAttr().isNullSelection() &&
			   elem instanceof BaseElement)
			{
				SourceAttr sattr = bindingAttr.getSourceAttr();
				int stype = sattr.getType();

				if(stype == 0 || stype == 4) {
					String sname = bindingAttr.getSourceAttr().getSource();
					ReportSheet sheet = ((BaseElement) elem).getReport();
					XTypeNode ntype = null;

					if(sheet != null) {
						ntype = getOutputType(sname, sheet, stype == 4);
					}

					if(ntype != null) {
						return ntype;
					}
				}
			}

			// Duplicate checking is disabled because bound fields can share a header name.
			XTypeNode xtype = new XTypeNode("table") {
				/**
				 * Check for duplicate children. Do nothing since we know there
				 * are duplicate column names.
				 */
				@Override
				protected XNode checkDuplicate(XNode node) {
					return node;
				}
			};
			xtype.setMinOccurs(0);
			xtype.setMaxOccurs(Integer.MAX_VALUE);
			ColumnSelection ars = null;
			int type = bindingAttr.getSourceAttr().getType();

			// If this element is based on a query, get the query column
			// selection to check the fields against.
			if(type == 0 || type == 4) {
				// The query column selection is only built when the element belongs to a report.
				// Otherwise ars stays null and every field is kept.
				ReportSheet baseReport = ((BaseElement) elem).getReport();

				// only get column selection when report is available
				if(baseReport != null) {
					ars = createQueryColumnSelection(bindingAttr.getSourceAttr(),
						baseReport, user);
				}
			}

			SummaryAttr summaryAttr = bindingAttr.getSummaryAttr();
			Set aggs = new HashSet();

			// aggregates with a numeric formula get a numeric type so alignment
			// and sorting work correctly
			if(summaryAttr != null) {
				for(int i = 0; i < summaryAttr.getAggregateCount(); i++) {
					AggregateField agg = summaryAttr.getAggregate(i);

					if(isNumericFormula(agg.getFormula())) {
						aggs.add(agg.getAttribute());
					}
				}
			}

			// if no fields are bound yet, use the query fields instead of
			// the bound fields
			Enumeration fields = null;

			// The query fields are used only when no field is bound and the selection is not a
			// null selection. Otherwise the bound fields are used.
			if(bindingAttr.getColumnSelectionAttr().getFieldCount() == 0 &&
			   !bindingAttr.getColumnSelectionAttr().isNullSelection())
			{
				fields = bindingAttr.getColumnSelectionAttr().getQueryFields();
			}					// else we should use the currently bound fields
			else {
				fields = bindingAttr.getColumnSelectionAttr().getFields();
			}

			for(; fields.hasMoreElements();) {
				Field field = (Field) fields.nextElement();
				XTypeNode type2 = aggs.contains(field.getAttribute()) ?
					new DoubleType(field.getAttribute()) : field.getTypeNode();

				if(type2 == null) {
					type2 = new XTypeNode();
				}

				// make sure header of this column matches the name
				// used in Util.getFieldHeader so the column selection can be
				// matched up with this header name
				type2.setName(Util.getFieldHeader(field));

				// With a query selection, a plain field is kept only if the query still has it.
				// Formula fields and fields with an entity are kept regardless.
				if(ars == null) {
					xtype.addChild(type2);
				}
				// formula fields and fields with an entity are always included
				else if(field instanceof FormulaField ||
						field.getEntity() != null) {
					xtype.addChild(type2);
				}
				else if(ars.containsAttribute(field)) {
					xtype.addChild(type2);
				}
			}

			return xtype;
		}

		return null;
	}

	/**
	 * Create the meta data from the source info.
	 * @param entity the table source info in format type:file:query.
	 * @param sheet the report sheet to use.
	 * @return the xtype node used to represent the meta data.
	 */
	public XTypeNode getOutputType(String entity, ReportSheet sheet)
		throws Exception
	{
		return getOutputType(entity, sheet, true);
	}

	/**
	 * Create the meta data from a query.
	 * @param entity the name of the query to use.
	 * @param repository the XQuery repository to use.
	 * @param mixed true if should first resolve query from report.
	 * @return the xtype node used to represent the meta data.
	 */
	public XTypeNode getOutputType(String entity, XQueryRepository repository,
		boolean mixed) throws Exception {
		return getOutputType(entity, repository, mixed, null);
	}

	/**
	 * Create the meta data from a query.
	 * @param entity the name of the query to use.
	 * @param repository the XQuery repository to use.
	 * @param mixed true if should first resolve query from report.
	 * @param user the user to execute as.
	 * @return the xtype node used to represent the meta data.
	 */
	public XTypeNode getOutputType(String entity, XQueryRepository repository,
		boolean mixed, Principal user) throws Exception {
		XQuery xquery = null;
		XRepository xrepository = (XRepository) getDataService();

		// In mixed mode with a repository, the repository is searched first, otherwise the data
		// service. Each falls back to the other, and the fallback is logged at level 2.
		if(mixed && repository != null) {
			xquery = repository.getQuery(entity);
		}
		else {
			xquery = xrepository.getQuery(entity);
		}

		if(xquery == null && repository != null) {
			xquery = repository.getQuery(entity);

			if(xquery != null) {
				ReportLog.print("use local query instead: " + entity, ReportLog.INFO);
			}
		}

		if(xquery == null) {
			xquery = xrepository.getQuery(entity);

			if(xquery != null) {
				ReportLog.print("use normal query instead: " + entity, ReportLog.INFO);
			}
		}

		// An undefined query is logged as a warning and then raised as a RuntimeException, never
		// returned as null.
		if(xquery == null) {
			ReportLog.print("Warning: Query not defined: " + entity, ReportLog.WARNING);
			throw new RuntimeException("Query not found: " + entity);
		}

		return getOutputType(xquery, user);
	}

	/**
	 * Create the meta data from a query.
	 * @param xquery the query object.
	 * @return the xtype node used to represent the meta data.
	 */
	public XTypeNode getOutputType(XQuery xquery, Principal user) throws Exception {
		// A null user means the context principal.
		if(user == null) {
			user = KeyRing.getContextPrincipal();
		}

		// Hidden columns are removed for the user only outside design time.
		if(!ReportEnv.isDesignTime()) {
			xquery = XUtil.applyHiddenColumns(xquery, null, user);
		}

		XRepository xrepository = (XRepository) getDataService();
		XTypeNode xtype = xquery.getOutputType(getSession());

		// expand the columns names if needed
		if(xquery.getType().equals(XDataSource.JDBC)) {
			XUtil.expandSQLColumns(xrepository, xtype, xquery,
				xquery.getDataSource(), getSession());
		}

		return xtype;
	}

	/**
	 * Clear the cache.
	 */
	@Override
	public void clearCache() {
		super.clearCache();
	}

	/**
	 * Synchronize the report with the design session.
	 */
	public static void syncReport(ReportSheet sheet) {
		// sync runtime binding
		try {
			// If the binding sync fails, it is logged and the running totals are left unchecked.
			DesignSession session = DesignSession.getDesignSession();

			if(session != null) {
				session.populateMetaData(sheet, null, true);
			}
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.WARNING);
			return;
		}

		// sync running total bindings
		for(int i = 0; i < sheet.getRunningTotalCount(); i++) {
			RunningTotal rt = sheet.getRunningTotal(i);
			ReportElement elem = sheet.getElement(rt.getDataElement());
			// A running total is valid only if its data element is Groupable and that element's
			// table contains the summary column.
			boolean needRemove = !(elem instanceof Groupable);

			if(!needRemove) {
				needRemove = Util.findColumn(((Groupable) elem).getTable(),
					rt.getSummaryColumn()) < 0;
			}

			// not valid, ask for remove
			if(needRemove) {
				if(GuiTool.showConfirmDialog(null,
					Catalog.getCatalog().getString("Running total data element does not exist, delete running total")
					+ ": " + rt.getName() + "?",
					"Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				{
					// The index is decremented after a removal so the total that shifts into this
					// slot is checked next. A return value of 0 from the dialog means the user
					// confirmed.
					sheet.removeRunningTotal(i--);
				}
			}
		}
	}

	/**
	 * Check if formula is numeric. Number type is needed for the field in output
	 * type so the alignment and sorting work properly under MetaTable.
	 */
	private static boolean isNumericFormula(String name) {
		// A null formula name counts as non-numeric.
		if(name == null) {
			return false;
		}

		int idx = name.indexOf("<");

		// Any "<...>" suffix is stripped first, then any "(...)" suffix, so "NthLargestFormula(2)"
		// is matched as "NthLargestFormula". A marker at index 0 is not stripped.
		if(idx > 0) {
			name = name.substring(0, idx);
		}

		idx = name.indexOf("(");

		if(idx > 0) {
			name = name.substring(0, idx);
		}

		return !nonNumFormulas.contains(name);
	}

	private static Hashtable sessionmap = new Hashtable();
	/**
	 * Names of formulas that isNumericFormula reports as non-numeric. All other formula names
	 * count as numeric.
	 */
	private static Set nonNumFormulas = new HashSet();

	static {
		nonNumFormulas.add("ConcatFormula");
		nonNumFormulas.add("CountFormula");
		nonNumFormulas.add("DistinctCountFormula");
		nonNumFormulas.add("NthLargestFormula");
		nonNumFormulas.add("NthMostFrequentFormula");
		nonNumFormulas.add("NthSmallestFormula");
	};
}
