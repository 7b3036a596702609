package fendato.report.map;

import fendato.report.Hyperlink;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.internal.Util;
import fendato.report.internal.binding.BaseField;
import fendato.report.internal.table.XTableLens;
import fendato.report.lens.AbstractTableLens;
import fendato.uql.DrillPath;
import fendato.uql.XDrillInfo;
import fendato.uql.erm.DataRef;
import fendato.uql.util.XEmbeddedTable;
import fendato.uql.util.XMapInfo;
import fendato.util.SparseMatrix;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 * Table lens that presents the data in a layer.
 *
 */
public class LayerTableLens extends AbstractTableLens
		implements TableFilter, XMLSerializable {
	/**
	 * Create a table lens with only the map info set, to be filled by
	 * parseXML.
	 */
	public LayerTableLens(XMapInfo info) {
		this.info = info;
	}

	/**
	 * Create a table lens that represents the data in a layer.
	 * @param base the table with data from all layers.
	 * @param layer the layer associated with this table.
	 * @param info the map info this table is for.
	 */
	public LayerTableLens(TableLens base, MapLayer layer, XMapInfo info) {
		this.base = base;
		this.layer = layer;
		this.info = info;
		this.rowMap = new SparseMatrix();
		loadFeatures();
		initLayerMap();
		loadDataRows();
	}

	/**
	 * Create a LayerTableLens.
	 * @param list the MapFeature list.
	 */
	public LayerTableLens(List list, TableLens base,
			MapLayer layer, XMapInfo info) {
		this.base = base;
		this.layer = layer;
		this.info = info;
		this.rowMap = new SparseMatrix();
		// The list is copied because loadDataRows may remove point features from it.
		features = new ArrayList(list);
		initLayerMap();
		loadDataRows();
	}

	/**
	 * Get the base column index.
	 */
	public int getBaseColIndex(int col) {
		int bcol = -1;

		// Indexes at or past the base column count map to -1, which marks the trailing feature
		// column.
		if(col < base.getColCount()) {
			bcol = col;
		}

		return bcol;
	}

	/**
	 * Get the base row index.
	 */
	public int getBaseRowIndex(int row) {
		int brow = -1;

		// Row 0 is the header and maps to base header row 0. Data row r maps through rowMap entry
		// r - 1, the base row matched to feature r - 1. An unmatched feature gives -1.
		if(row == 0) {
			brow = 0;
		}
		else {
			Object entry = rowMap.get(row - 1, 0);
			brow = entry != SparseMatrix.NULL ? (Integer) entry : -1;
		}

		return brow;
	}

	/**
	 * Get the base table.
	 */
	public TableLens getTable() {
		return base;
	}

	/**
	 * Invalidate the map.
	 */
	public void invalidate() {
		// Neither rowMap nor features is reset here, so features matched earlier keep their base
		// row. Only unmatched features can gain one.
		initLayerMap();
		loadDataRows();
	}

	/**
	 * Set the base table.
	 */
	public void setTable(TableLens base) {
		this.base = base;
	}

	/**
	 * Get the number of columns.
	 */
	public int getColCount() {
		// The lens has every base column followed by one extra feature column, so a base table
		// with 3 columns gives 4 here, and column 3 holds the MapFeature.
		return base.getColCount() + 1;
	}

	/**
	 * Get the row header count.
	 */
	public int getHeaderRowCount() {
		return 1;
	}

	/**
	 * Get the column header count.
	 */
	public int getHeaderColCount() {
		return 0;
	}

	/**
	 * Get the number of trailer rows.
	 */
	public int getTrailerRowCount() {
		return 0;
	}

	/**
	 * Get the number of trailing columns.
	 */
	public int getTrailerColCount() {
		return 0;
	}

	/**
	 * Get the data type of the column at the specified index.
	 */
	public Class getColType(int col) {
		Class type = null;

		if(getBaseColIndex(col) >= 0) {
			type = base.getColType(col);
		}
		else {
			type = MapFeature.class;
		}

		return type;
	}

	/**
	 * Get the column identifier.
	 */
	public String getColumnIdentifier(int col) {
		if(getBaseColIndex(col) >= 0) {
			return base.getColumnIdentifier(col);
		}

		return "Feature";
	}

	/**
	 * Get the hyperlink associated the specified cell.
	 */
	public Hyperlink.Ref getHyperlink(Hyperlink link, int row) {
		HashMap ref = new HashMap();

		for(int i = 0; i < getColCount(); i++) {
			Object val = getObject(row, i);

			if(val != null) {
				ref.put(Util.getHeader(this, i), val);
			}
		}

		return new Hyperlink.Ref(link, ref);
	}

	/**
	 * Get the drill filter associated the specified cell.
	 */
	public Hyperlink.Ref[] getXDrillInfo(int row) {
		List vec = new ArrayList();
		Set links = new HashSet();
		int brow = getBaseRowIndex(row);

		if(brow < 0) {
			return new Hyperlink.Ref[0];
		}

		for(int i = 0; i < base.getColCount(); i++) {
			XDrillInfo sinfo = base.getXDrillInfo(brow, i);

			if(sinfo == null || sinfo.isEmpty()) {
				continue;
			}

			// include all links at this cell.
			for(int j = 0; j < sinfo.getDrillPathCount(); j++) {
				DrillPath path = sinfo.getDrillPath(j);
				String subQuery = path.getQuery();
				Hyperlink.Ref ref = new Hyperlink.Ref(path, base, brow, i);

				if(subQuery != null) {
					ref.setParameter("sub_query_param", base.getObject(brow, i));
				}

				String refName = ref.getName();
				// Names must be unique across all cells of the row, so a repeated drill path name
				// gets a numbered suffix.
				refName = getNextName(refName, links);
				ref.setName(refName);
				vec.add(ref);
				links.add(ref.getName());
			}
		}

		Hyperlink.Ref[] refs = new Hyperlink.Ref[vec.size()];
		vec.toArray(refs);
		return refs;
	}

	/**
	 * Get the next link name that doesn't conflict with an existing name.
	 */
	private String getNextName(String name, Set existing) {
		// Suffixes start at (2). Adding "Drill" twice gives "Drill" and then "Drill(2)".
		if(existing.contains(name)) {
			for(int i = 2; true; i++) {
				String alt = name + "(" + i + ")";

				if(!existing.contains(alt)) {
					name = alt;
					break;
				}
			}
		}

		return name;
	}

	/**
	 * Get the value at the specified cell.
	 */
	public Object getObject(int row, int col) {
		Object value = null;
		int brow = getBaseRowIndex(row);
		int bcol = getBaseColIndex(col);

		// The feature column needs no base row, so unmatched features still return their
		// MapFeature here.
		if(bcol == -1) {
			value = row == 0 ? (Object) "Feature" :
				features.get(row - 1);
		}
		else if(brow == -1 && col == getNameColumn()) {
			MapFeature mapf = (MapFeature) features.get(row - 1);
			value = mapf.getName();
		}
		else if(brow >= 0) {
			value = base.getObject(brow, bcol);
		}

		return value;
	}

	/**
	 * Get the number of rows in the table, including the header and
	 * the trailer.
	 */
	public int getRowCount() {
		// There is one row per feature plus the header, not one per base row, so base rows that
		// match no feature are not shown.
		return features.size() + 1;
	}

	/**
	 * Get the xmap info.
	 */
	public XMapInfo getXMapInfo() {
		return info;
	}

	/**
	 * Get the associated map layer.
	 */
	public MapLayer getLayer() {
		return layer;
	}

	/**
	 * Get the name column index.
	 */
	public int getNameColumn() {
		Object field = null;

		// A parameterized layer is found by a column named after the layer, otherwise by its
		// geography column. initLayerMap uses the same rule.
		if(info.isParameterized(layer)) {
			field = new BaseField(layer.getName());
		}
		else {
			field = info.getGeographyColumn(layer);
		}

		return Util.findColumn(base, (DataRef) field);
	}

	/**
	 * Get the value column index.
	 */
	public int getValueColumn() {
		DataRef field = info.getAggregateColumn();
		return Util.findColumn(base, field);
	}

	/**
	 * Get the feature column index.
	 */
	public int getFeatureColumn() {
		// This is the index for which getBaseColIndex gives -1.
		return getColCount() - 1;
	}

	/**
	 * Load the feature shapes in the view rectangle.
	 */
	private void loadFeatures() {
		features = new ArrayList();
		Enumeration geos = layer.getFeatures(info.getViewRectangle());

		while(geos.hasMoreElements()) {
			MapFeature feature = (MapFeature) geos.nextElement();
			features.add(feature);
		}
	}

	/**
	 * Init layer map.
	 */
	private void initLayerMap() {
		layerMap = new HashMap();
		Enumeration layers = info.getLayers();

		while(layers.hasMoreElements()) {
			MapLayer layer = (MapLayer) layers.nextElement();

			// Only other visible layers with a lower level and a code attribute get an entry. Each
			// entry is keyed by the code attribute and holds that layer's base column index.
			if(layer.equals(this.layer) || layer.getLevel() >=
					this.layer.getLevel() || layer.getCodeAttribute() == null ||
					!info.isLayerVisible(layer)) {
				continue;
			}

			// parameterized field will create a new BaseField based on the
			// variable name and return the field. if the field is not
			// parameterized, get the corresponding field from the geography
			// columns.
			DataRef field = null;

			if(info.isParameterized(layer)) {
				field = new BaseField(layer.getName());
			}
			else {
				field = info.getGeographyColumn(layer);
			}

			if(field != null) {
				int col = Util.findColumn(base, field);
				layerMap.put(layer.getCodeAttribute(), new Integer(col));
			}
		}
	}

	/**
	 * Load data rows into the row map.
	 */
	private void loadDataRows() {
		try {
			MapResolverHelper helper = new MapResolverHelper(info);
			helper.addTable(layer, getTable());
			MapLayer lyr = helper.getParentLayer(layer);

			// Each base data row is resolved to a feature code. Every feature with that code and
			// no row yet takes this row, so the first matching base row wins.
			for(int trow = base.getHeaderRowCount(); base.moreRows(trow); trow++) {
				int ncol = getNameColumn();
				Object nobj = base.getObject(trow, ncol);
				String nameValue = (nobj == null) ? null : Tool.toString(nobj);

				if(nameValue == null) {
					continue;
				}

				// if the parent row is not matched, the child row cannot
				// be matched either
				HashMap attributes = helper.getAttributes(layer, trow);

				// A row is also skipped when the helper gives no attributes for it.
				if(attributes == null || (lyr != null &&
						attributes.get(lyr.getCodeAttribute()) == null))
				{
					continue;
				}

				String fcode = info.getResolver()
					.getFeatureCode(attributes, nameValue, layer);

				if(fcode != null) {
					for(int i = 0; i < features.size(); i++) {
						MapFeature feature = (MapFeature) features.get(i);

						if(rowMap.get(i, 0) == SparseMatrix.NULL &&
								fcode.equals(feature.getCode())) {
							rowMap.set(i, 0, new Integer(trow));
						}
					}
				}
			}
		}
		catch(ArrayIndexOutOfBoundsException ex) {
			// Any out-of-range column lookup during matching is reported as a missing column.
			throw new RuntimeException("Column not found.");
		}

		// data points without assignments are removed
		if(layer.isPointType()) {
			// Walking backward means a removal leaves the indexes still to visit unchanged. Later
			// entries move down one slot to stay aligned with features. For example, rows [5,
			// none, 7] for A, B, C become [5, 7] for A, C.
			for(int i = features.size() - 1; i >= 0; i--) {
				if(rowMap.get(i, 0) == SparseMatrix.NULL) {
					for(int j = i + 1; j < features.size(); j++) {
						Object row = rowMap.get(j, 0);

						if(row != SparseMatrix.NULL) {
							rowMap.set(j, 0, null);
							rowMap.set(j - 1, 0, row);
						}
					}

					features.remove(i);
				}
			}
		}
	}

	/**
	 * Parse from XML element.
	 * @param elem the xml element to be parsed.
	 */
	public void parseXML(Element elem) throws Exception {
		// Sections are read in the order writeXML writes them. info is not read here and must come
		// from the constructor.
		MapLayerManager manager = MapLayerManager.getManager();

		// -- parse layer --
		layer = manager.getLayer(Integer.parseInt(Tool.getAttribute(elem, "layer")));

		// -- parse base table --
		Element tbl = Tool.getChildNodeByTagName(elem, "data");
		Element xtable = Tool.getFirstChildNode(tbl);

		XEmbeddedTable table = new XEmbeddedTable();
		table.parseXML(xtable);
		base = new XTableLens(table);

		// -- parse features --
		Element features = Tool.getChildNodeByTagName(elem, "features");
		NodeList nlist = Tool.getChildNodesByTagName(features, "feature");

		this.features = new ArrayList();

		for(int i = 0; i < nlist.getLength(); i++) {
			Element element = (Element) nlist.item(i);
			int lid = Integer.parseInt(Tool.getAttribute(element, "layer"));
			String code = Tool.getAttribute(element, "code");
			MapLayer layer = manager.getLayer(lid);

			// Each feature is fetched from its own layer by code through the shared layer manager.
			this.features.add(layer.getFeature(code));
		}

		// -- parse layers --
		Element layers = Tool.getChildNodeByTagName(elem, "layers");
		nlist = Tool.getChildNodesByTagName(layers, "layer");
		this.layerMap = new HashMap();

		for(int i = 0; i < nlist.getLength(); i++) {
			Element element = (Element) nlist.item(i);
			String acode = Tool.getAttribute(element, "attribute");
			Integer row = Integer.valueOf(Tool.getAttribute(element, "index"));
			this.layerMap.put(acode, row);
		}

		// -- parse rows --
		Element rnode = Tool.getChildNodeByTagName(elem, "rows");
		nlist = Tool.getChildNodesByTagName(rnode, "row");
		this.rowMap = new SparseMatrix();

		// Features with no row element stay unmatched.
		for(int i = 0; i < nlist.getLength(); i++) {
			Element element = (Element) nlist.item(i);
			int fidx = Integer.parseInt(Tool.getAttribute(element, "featureIndex"));
			Integer row = Integer.valueOf(Tool.getAttribute(element, "rowIndex"));
			this.rowMap.set(fidx, 0, row);
		}
	}

	/**
	 * Write to XML format.
	 * @param writer where the table information will be output to.
	 */
	public void writeXML(PrintWriter writer) {
		writer.println("<layerTable layer=\"" + layer.getId() + "\">");

		// -- write base table --
		XEmbeddedTable table = new XEmbeddedTable(base);
		writer.println("<data>");
		table.writeXML(writer);
		writer.println("</data>");

		// write features
		writer.println("<features>");

		for(Iterator iter = features.iterator(); iter.hasNext(); ) {
			MapFeature feature = (MapFeature) iter.next();
			writer.print("<feature layer=\"");
			writer.print(feature.getLayer().getId());
			writer.print("\" code=\"");
			writer.print(feature.getCode());
			writer.println("\"/>");
		}

		writer.println("</features>");

		// -- write layers --
		writer.println("<layers>");

		for(Iterator iter = layerMap.keySet().iterator(); iter.hasNext(); ) {
			String acode = (String) iter.next();
			int row = ((Integer) layerMap.get(acode)).intValue();

			writer.print("<layer attribute=\"");
			writer.print(acode);
			writer.print("\" index=\"");
			writer.print(row);
			writer.println("\"/>");
		}

		writer.println("</layers>");

		// -- write row map --
		writer.println("<rows>");

		// Only matched features are written, keyed by their position in features, so parseXML must
		// rebuild features in the same order.
		for(int i = 0; i < features.size(); i++) {
			Object row = rowMap.get(i, 0);

			if(row != SparseMatrix.NULL) {
				writer.print("<row featureIndex=\"");
				writer.print(i);
				writer.print("\" rowIndex=\"");
				writer.print(((Integer) row).intValue());
				writer.println("\"/>");
			}
		}

		writer.println("</rows>");
		writer.println("</layerTable>");
	}

	/**
	 * Check if this row is bound.
	 */
	public boolean isBound(int row) {
		// Row 0 is always bound, since it maps to the base header.
		return getBaseRowIndex(row) != -1;
	}

	private TableLens base = null;
	private MapLayer layer = null;
	private XMapInfo info = null;
	private SparseMatrix rowMap = null;
	private ArrayList features = null;
	private HashMap layerMap = null;
}
