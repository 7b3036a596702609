package fendato.report.chart;

import fendato.report.ReportLog;
import fendato.report.chart.coord.Coord2D;
import fendato.report.chart.coord.Coord3D;
import fendato.report.chart.coord.GanttCoord;
import fendato.report.chart.coord.InvertedCoord;
import fendato.report.internal.Region;
import fendato.util.Catalog;
import fendato.util.ItemList;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ChartConfig manages the renderer and the coordinate system classes for
 * the available chart styles.
 */
public final class ChartConfig implements XMLSerializable {
	/**
	 * Get all the chart types.
	 * @return an array of all available chart type constants.
	 */
	public static int[] getChartTypes() {
		// Returns the shared array, not a copy; changing its elements changes what every caller
		// sees.
		init();
		return types;
	}

	/**
	 * Add a new chart style.
	 * @param style integer chart style constant.
	 * @param displayname display name for the chart style.
	 * @param renderer renderer class.
	 * @param coord the coord system class to be used with the renderer.
	 * @param colorOnly <tt>true</tt> if the renderer supports only one
	 * data set (the X vs Y is represented by point colors).
	 * @param drawPoints <tt>true</tt> if the plot is a line chart and points
	 * should be drawn on the plot.
	 * @param effect3D <tt>true</tt> if the chart is a 3D style.
	 * @param stack <tt>true</tt> if the measure is stacked.
	 */
	public static void addChartType(int style, String displayname,
									Class renderer, Class coord, boolean colorOnly,
									boolean drawPoints, boolean effect3D, boolean stack)
	{
		// Only the maps passed in here are filled. An added style has no xyAxis, secondaryYAxis,
		// group or region entries, so hasXYAxis and hasSecondaryYAxis return false and getGroup
		// returns 0 for it.
		init();
		Integer key = new Integer(style);
		displayNames.put(key, displayname);
		renderers.put(key, renderer);
		coords.put(key, coord);
		ChartConfig.colorOnly.put(key, new Boolean(colorOnly));
		ChartConfig.drawPoints.put(key, new Boolean(drawPoints));
		ChartConfig.effect3d.put(key, new Boolean(effect3D));
		ChartConfig.stack.put(key, new Boolean(stack));

		// The array is replaced, not grown in place, so an array returned earlier by getChartTypes
		// keeps its old contents. The new style goes at the end without re-sorting. Adding a style
		// that already exists overwrites its map entries but lists it in types twice.
		synchronized(ChartConfig.class) {
			int[] temp = new int[types.length + 1];
			System.arraycopy(types, 0, temp, 0, types.length);
			temp[types.length] = style;
			types = temp;
		}
	}

	/**
	 * Get the chart renderer class to use with a chart style.
	 * @param style the style constant.
	 * @return the renderer class, null if not found.
	 */
	public static Class getRenderer(int style) {
		init();
		Object obj = renderers.get(new Integer(style));

		// Style 0 and negative values mean no style, so a missing entry for them is not logged.
		if(style > 0 && obj == null) {
			ReportLog.print("Renderer not found for style: " + style, ReportLog.WARNING);
		}

		// The config stores class names as strings. The first lookup resolves the name and
		// replaces the map entry with the Class, so later lookups skip Class.forName. On failure
		// the entry is removed, so later calls return null and log the missing style instead of
		// retrying.
		if(obj instanceof String) {
			try {
				obj = Class.forName((String) obj);
				renderers.put(new Integer(style), obj);
			}
			catch(ClassNotFoundException e) {
				ReportLog.print("Unable to find renderer class", ReportLog.ERROR);
				obj = null;
				renderers.remove(new Integer(style));
			}
		}

		return (Class) obj;
	}
	
	/**
	 * Get the dataset dimension for given chart type.
	 */
	public static int getCoordDatasetDimension(int style) {
		Class coord = getCoord(style);
		
		// isAssignableFrom is called on the coord class, so this is true when the coord class is
		// Coord2D or one of its supertypes. Coord2D is tested first, so a common supertype of
		// Coord2D and Coord3D yields 2.
		if(coord.isAssignableFrom(Coord2D.class)) {
			return 2;
		}
		else if(coord.isAssignableFrom(Coord3D.class)) {
			return 3;
		}
		
		return 1;
	}

	/**
	 * Get the chart coord class to use with a chart style.
	 * @param style the style constant.
	 * @return the coord class, null if not found.
	 */
	public static Class getCoord(int style) {
		init();
		Object obj = coords.get(new Integer(style));

		if(style > 0 && obj == null) {
			ReportLog.print("Coord not found for style: " + style, ReportLog.WARNING);
		}

		// Same lazy resolution as getRenderer: a String entry is turned into a Class once, or
		// removed if the class cannot be loaded.
		if(obj instanceof String) {
			try {
				obj = Class.forName((String) obj);
				coords.put(new Integer(style), obj);
			}
			catch(ClassNotFoundException e) {
				ReportLog.print("Unable to find coord class", ReportLog.ERROR);
				obj = null;
				coords.remove(new Integer(style));
			}
		}

		return (Class) obj;
	}

	/**
	 * Get the display name for a chart style.
	 */
	public static String getDisplayName(int style) {
		init();
		String str = (String) displayNames.get(new Integer(style));

		if(str != null) {
			str = Catalog.getCatalog().getString(str);
		}
		else if(style > 0) {
			ReportLog.print("Display name not found for style: " + style, ReportLog.WARNING);
		}

		return str;
	}

	/**
	 * Get chart type for a chart display name.
	 */
	public static int getChartType(String name) {
		init();
		Iterator keys = displayNames.keySet().iterator();

		while(keys.hasNext()) {
			Integer key = (Integer) keys.next();

			// This compares against the untranslated config names, not the catalog text returned
			// by getDisplayName. If two styles share a name, which one is returned depends on
			// HashMap order.
			if(name.equals((String) displayNames.get(key))) {
				return key.intValue();
			}
		}

		ReportLog.print("Chart type not found for name: " + name);
		return -1;
	}

	/**
	 * Check if a chart style supports only one data set and represents
	 * the X vs Y by different point colors.
	 */
	public static boolean isColorOnly(int style) {
		init();
		boolean color = false;
		Boolean obj = (Boolean) colorOnly.get(new Integer(style));

		if(obj != null) {
			color = obj.booleanValue();
		}
		else if(style > 0) {
			ReportLog.print("Color only not found for style: " + style, ReportLog.WARNING);
		}

		return color;
	}

	/**
	 * Check if the points should be drawn on the plot for a line type chart
	 * style.
	 */
	public static boolean isDrawPoints(int style) {
		init();
		boolean pts = false;
		Boolean obj = (Boolean) drawPoints.get(new Integer(style));

		if(obj != null) {
			pts = obj.booleanValue();
		}
		else if(style > 0) {
			ReportLog.print("Draw points not found for style: " + style, ReportLog.WARNING);
		}

		return pts;
	}

	/**
	 * Check if the coordinate system is inverted for the provided style.
	 */
	public static boolean isInverted(int style) {
		// As in getCoordDatasetDimension, this is true when the style's coord class is
		// InvertedCoord or GanttCoord, or a supertype of either.
		return getCoord(style).isAssignableFrom(InvertedCoord.class) ||
			getCoord(style).isAssignableFrom(GanttCoord.class);
	}

	/**
	 * Check if the primary Y axis is on top for the provided chart style.
	 */
	public static boolean isPrimaryYOnTop(int style) {
		return getCoord(style).isAssignableFrom(GanttCoord.class);
	}

	/**
	 * Check if the chart style is a 3D style.
	 */
	public static boolean isEffect3D(int style) {
		init();
		boolean effect3D = false;
		Boolean obj = (Boolean) effect3d.get(new Integer(style));

		if(obj != null) {
			effect3D = obj.booleanValue();
		}
		else if(style > 0) {
			ReportLog.print("Effect 3D not found for style: " + style, ReportLog.WARNING);
		}

		return effect3D;
	}

	/**
	 * Check if the chart measure is stacked.
	 */
	public static boolean isStack(int style) {
		init();
		boolean effect3D = false;
		Boolean obj = (Boolean) stack.get(new Integer(style));

		if(obj != null) {
			effect3D = obj.booleanValue();
		}
		else if(style > 0) {
			ReportLog.print("Stack not found for style: " + style, ReportLog.WARNING);
		}

		return effect3D;
	}

	/**
	 * Check if the chart has x y axis.
	 */
	public static boolean hasXYAxis(int style) {
		init();
		boolean xy = false;
		Boolean obj = (Boolean) xyAxis.get(new Integer(style));

		if(obj != null) {
			xy = obj.booleanValue();
		}
		else if(style > 0) {
			ReportLog.print("XYAxis not found for style: " + style, ReportLog.WARNING);
		}

		return xy;
	}

	/**
	 * Check if the chart has secondary y axis.
	 */
	public static boolean hasSecondaryYAxis(int style) {
		init();
		boolean sy = false;
		Boolean obj = (Boolean) secondaryYAxis.get(new Integer(style));

		if(obj != null) {
			sy = obj.booleanValue();
		}
		else if(style > 0) {
			ReportLog.print("SecondaryYAxis not found for style: " + style, ReportLog.WARNING);
		}

		return sy;
	}

	/**
	 * Get group.
	 */
	public static int getGroup(int style) {
		init();
		String group = (String)groups.get(new Integer(style));
		// Groups are kept as the raw attribute strings and parsed on each call. A style without a
		// group returns 0, and a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		Integer p = group == null ? null : Integer.valueOf(group);
		if(p != null) {
			return p.intValue();
		}
		return 0;
	}

	/**
	 * Check if two chart styles are compatible (so they can be applied to
	 * the same chart model).
	 */
	public static boolean areStylesCompatible(int style1, int style2) {
		// 0 stands for no style and is compatible with anything.
		if(style1 == style2 || style1 == 0 || style2 == 0) {
			return true;
		}

		// styles with different coords
		if(getCoord(style1) != getCoord(style2)) {
			return false;
		}

		// 3D styles have separated models
		if(isEffect3D(style1) || isEffect3D(style2)) {
			return false;
		}

		// pairs of styles that can't share a model
		if((style1 == 16) &&
			(style2 == 1 || style2 == 3 || style2 == 15) ||
		   (style2 == 16) &&
			(style1 == 1 || style1 == 3 || style1 == 15))
		{
			return false;
		}

		if((style1 == 3) && (style2 == 1) ||
		   (style2 == 3) && (style1 == 1))
		{
			return false;
		}

		if((style1 == 4) && (style2 == 2) ||
		   (style2 == 4) && (style1 == 2))
		{
			return false;
		}

		// these styles can't mix with any other style
		if((style1 == 29 || style1 == 30) ||
		   (style2 == 29 || style2 == 30))
		{
			return false;
		}

		return true;
	}

	/**
	 * Get all the trendline types defined in the configuration file.
	 * @return an array of trendline types.
	 */
	public static int[] getTrendlineTypes() {
		init();
		return trendlineTypes;
	}

	/**
	 * Get the trendline class for a trendline type.
	 * @param type the trendline type.
	 * @return the trendline class, null if not found.
	 */
	public static Class getTrendline(int type) {
		init();
		Object obj = trendlines.get(new Integer(type));

		if(type > 0 && obj == null) {
			ReportLog.print("Trendline not found for type: " + type, ReportLog.WARNING);
		}

		// Same lazy resolution as getRenderer, applied to trendline classes.
		if(obj instanceof String) {
			try {
				obj = Class.forName((String) obj);
				trendlines.put(new Integer(type), obj);
			}
			catch(ClassNotFoundException e) {
				ReportLog.print("Unable to find trendline class", ReportLog.ERROR);
				obj = null;
				trendlines.remove(new Integer(type));
			}
		}

		return (Class)obj;
	}

	/**
	 * Get the trendline display name for a trendline type.
	 * @param type the trendline type.
	 * @return the trendline display name.
	 */
	public static String getTrendlineName(int type) {
		init();
		String str = (String) trendlineNames.get(new Integer(type));

		if(str != null) {
			str = Catalog.getCatalog().getString(str);
		}
		else if(type > 0) {
			ReportLog.print("Trendline name not found for type: " + type, ReportLog.WARNING);
		}

		return str;
	}

	/**
	 * Get required data sets for this chart style.
	 */
	public static int getRequiredDatasets(int style) {
		init();
		Integer p = (Integer)requiredDatasets.get(new Integer(style));
		if(p != null) {
			return p.intValue();
		}

		// Styles without a reqSets attribute need one data set.
		return 1;
	}

	/**
	 * Get default labels for this chart style.
	 */
	public static String[] getDefaultLabels(int style) {
		init();
		String[] ps = (String[])defaultLabels.get(new Integer(style));
		String[] ret = null;

		if(ps != null) {
			ret = new String[ps.length];
			for(int i=0; i<ps.length; i++) {
				// Builds a new array on each call, translated through the catalog. The result is
				// null when the style has no labels.
				ret[i] = Catalog.getCatalog().getString(ps[i]);
			}
		}

		return ret;
	}

	/**
	 * Get chart type default thumbnail image.
	 */
	public static String getThumbnail(int ctype) {
		init();
		return (String)thumbnails.get(new Integer(ctype));
	}

	/**
	 * Get chart type default regions.
	 */
	public static Region[] getRegions(int ctype) {
		init();
		return (Region[])regions.get(new Integer(ctype));
	}

	/**
	 * Get chart type default region by name.
	 */
	public static Region getRegion(int ctype, String name) {
		init();
		Region[] regiones = (Region[])regions.get(new Integer(ctype));

		for(int i = 0; regiones != null && i < regiones.length; i++) {
			Region region = regiones[i];

			// The first region whose name matches wins. The result is null when the style has no
			// regions or none match.
			if(Tool.equals(name, region.getName())) {
				return region;
			}
		}

		return null;
	}

	/**
	 * Get all available groups.
	 */
	public static String[] getAllGroups() {
		init();
		String[] groupArr = new String[allgroups.size()];

		// Group names are looked up by index 0 to size-1, so the group types in the config are
		// expected to run contiguously from 0. Example: group types 0 and 2 give size 2, so index
		// 1 is looked up and has no entry, and group 2 is never returned.
		for(int i = 0; i < allgroups.size(); i++) {
			String str = (String)allgroups.get(new Integer(i));
			groupArr[i] = Catalog.getCatalog().getString(str);
		}

		return groupArr;
	}

	/**
	 * Get chart option name.
	 */
	public static synchronized String getChartOptionName(int chartType) {
		// The name table is built once and cached. Styles added later through addChartType are not
		// in it and return null.
		if(styleNamesMap != null) {
			return (String) styleNamesMap.get(new Integer(chartType));
		}

		try {
			Class StyleConstants = Class.forName(
								  "fendato.report.StyleConstants");
			Field[] fields = StyleConstants.getFields();
			HashMap nameMap = new HashMap();

			// Maps each Integer value of a public CHART field of StyleConstants to the field name,
			// skipping fields that cannot be read. If two such fields share a value, the later one
			// in getFields order wins, and getFields gives no fixed order.
			for(int i=0; i<fields.length; i++) {
				Field field = fields[i];
				try {
					if(!field.getName().startsWith("CHART"))
						continue;

					Object val = field.get(null);

					if(val instanceof Integer) {
						nameMap.put(val, field.getName());
					}
				} catch(Exception ex) {
				}
			}

			int[] types = getChartTypes();
			Vector chartTypeNameList = new Vector();
			styleNamesMap = new HashMap();

			for(int i=0; i<types.length; i++) {
				Integer chartTypeInt = new Integer(types[i]);
				String name = (String) nameMap.get(chartTypeInt);
				// Example: a field named CHARTX holding 5 yields "StyleReport.CHARTX" for style 5.
				// A style with no matching field gets "StyleReport.null".
				styleNamesMap.put(chartTypeInt, "StyleReport." + name);
			}
		}
		catch(Exception e) {
			// A failure before styleNamesMap is created leaves it null, so the next call tries
			// again.
			ReportLog.print(e.getMessage(), ReportLog.ERROR);
			return null;
		}

		return (String) styleNamesMap.get(new Integer(chartType));
	}

	/**
	 * Load config data.
	 */
	private static synchronized void init() {
		if(renderers != null) {
			return;
		}

		InputStream configFile = null;

		try {
			configFile = ChartConfig.class.getResourceAsStream(
				"/fendato/report/chart/config.xml");

			if(configFile == null) {
				ReportLog.print("Chart configuration file not found", ReportLog.ERROR);
				return;
			}

			ConfigHandler handler = new ConfigHandler(configFile);
			// The handler reads the whole stream in its constructor, so the stream can be closed
			// before the maps are taken from it.
			configFile.close();

			renderers = handler.getRenderers();
			coords = handler.getCoords();
			displayNames = handler.getDisplayNames();
			colorOnly = handler.getColorOnly();
			drawPoints = handler.getDrawPoints();
			effect3d = handler.getEffect3D();
			stack = handler.getStack();
			xyAxis = handler.getXYAxis();
			secondaryYAxis = handler.getSecondaryYAxis();
			groups = handler.getGroups();

			types = new int[renderers.size()];
			Iterator keys = renderers.keySet().iterator();
			int i = 0;

			while(keys.hasNext()) {
				types[i] = ((Integer) keys.next()).intValue();
				i++;
			}

			// types and trendlineTypes are built from HashMap key order, so they are sorted to
			// give callers ascending type numbers.
			Arrays.sort(types);

			trendlines = handler.getTrendlines();
			trendlineNames = handler.getTrendlineNames();
			trendlineTypes = new int[trendlines.size()];
			Iterator ttKeys = trendlines.keySet().iterator();
			i = 0;

			while(ttKeys.hasNext()) {
				trendlineTypes[i] = ((Integer) ttKeys.next()).intValue();
				i++;
			}

			requiredDatasets = handler.getRequiredDatasets();
			defaultLabels = handler.getDefaultLabels();
			thumbnails = handler.getThumbnails();
			regions = handler.getRegions();
			allgroups = handler.getAllGroups();

			Arrays.sort(trendlineTypes);
		}
		catch(IOException e2) {
			ReportLog.print("Error reading chart configuration file", ReportLog.ERROR);
			ReportLog.print(e2, ReportLog.ERROR);
		}
		catch(org.w3c.dom.DOMException dome) {
			ReportLog.print("Error parsing chart configuration file", ReportLog.ERROR);
			ReportLog.print(dome, ReportLog.ERROR);
		}
	}

	/**
	 * Get color only table.
	 */
	public static HashMap getColorOnly() {
		// Returns the live table, so changes to it change what isColorOnly answers.
		init();
		return colorOnly;
	}

	/**
	 * Get draw points table.
	 */
	public static HashMap getDrawPoints() {
		init();
		return drawPoints;
	}

	/**
	 * Get table of 3d style charts.
	 */
	public static HashMap getEffect3d() {
		init();
		return effect3d;
	}

	public String getTagName() {
		return "chartConfig";
	}

	/**
	 * Write the chart configuration as XML.
	 */
	public void writeXML(PrintWriter writer) {
		writer.print("<" + getTagName());
		writeAttributes(writer);
		writer.println(">");
		writeContents(writer);
		writer.println("</" + getTagName() + ">");
	}

	private void writeAttributes(PrintWriter writer) {
		writer.print(" class=\"" + getClass().getName() + '\"' + " ");
	}

	protected void writeContents(PrintWriter writer) {
		// This method does not call init, so before the configuration is loaded the maps are null
		// and no style lists are written.
		if(coords != null && coords.size() > 0) {
			ItemList styles = new ItemList("styles");
			ItemList coord = new ItemList("coords");
			ItemList _colorOnly = new ItemList("colorOnlys");
			ItemList _drawPoints = new ItemList("drawPoints");
			ItemList _effect3d = new ItemList("effect3Ds");
			ItemList _displayNames = new ItemList("displayNames");
			ItemList _stack = new ItemList("stacks");

			// Each list is filled in types order, so the item at position i in every list belongs
			// to the same style. Coord entries may be class-name strings or Class objects,
			// depending on whether getCoord has already resolved them.
			for(int i = 0; i < types.length; i++) {
				styles.addItem(new Integer(types[i]));
			}

			if(coords != null) {
				for(int i = 0; i < types.length; i++) {
					coord.addItem(coords.get(new Integer(types[i])));
				}
			}

			if(colorOnly != null) {
				for(int i = 0; i < types.length; i++) {
					_colorOnly.addItem(colorOnly.get(new Integer(types[i])));
				}
			}

			if(drawPoints != null) {
				for(int i = 0; i < types.length; i++) {
					_drawPoints.addItem(drawPoints.get(new Integer(types[i])));
				}
			}

			if(effect3d != null) {
				for(int i = 0; i < types.length; i++) {
					_effect3d.addItem(effect3d.get(new Integer(types[i])));
				}
			}

			if(displayNames != null) {
				for(int i = 0; i < types.length; i++) {
					_displayNames.addItem(displayNames.get(
						 new Integer(types[i])));
				}
			}

			if(stack != null) {
				for(int i = 0; i < types.length; i++) {
					_stack.addItem(stack.get(new Integer(types[i])));
				}
			}

			styles.writeXML(writer);
			coord.writeXML(writer);
			_colorOnly.writeXML(writer);
			_drawPoints.writeXML(writer);
			_effect3d.writeXML(writer);
			_displayNames.writeXML(writer);
			_stack.writeXML(writer);
		}

		// trendlines
		if(trendlineTypes != null && trendlineTypes.length > 0) {
			writer.print("<trendlines>");

			for(int i = 0; trendlineNames != null && i < trendlineTypes.length;
				i++) {
				int type = trendlineTypes[i];
				writer.print("<trendline type=\"" + type + "\">");
				// The display name is wrapped in CDATA so that characters such as < and & need no
				// escaping.
				writer.print("<![CDATA[" + trendlineNames.get(new Integer(type)) + "]]>");
				writer.print("</trendline>");
			}

			writer.print("</trendlines>");
		}
	}

	public void writeTreeXMLNode(PrintWriter writer) {
		String[] gps = getAllGroups();
		int[] types = getChartTypes();
		writer.println("<chartTree>");
		writer.println("<node label=\"Charts\">");

		for(int i = 0; i < gps.length; i++) {
			writer.println("<node label=\"" + gps[i] + "\">");

			for(int j = 0; j < types.length; j++) {
				// A chart is placed under the group whose index equals its getGroup value, the
				// same index getAllGroups uses for the group label.
				if(getGroup(types[j]) == i) {
					writer.println("<node label=\"" + getDisplayName(types[j]) +
									"\" data=\"" + types[j] +
									"\" isBranch=\"true\"/>");
				}
			}

			writer.println("</node>");
		}

		writer.println("</node>");
		writer.println("</chartTree>");
	}

	public void writeThumbnail(PrintWriter writer, int type) {
		String image = getThumbnail(type);
		if(image != null) {
			writer.println("<thumbnail type=\"" + type + "\" url=\"" + image + "\"/>");
		}
	}

	public void writeRegionNodes(PrintWriter writer, int type) {
		Region[] rs = getRegions(type);
		if(rs != null) {
			writer.println("<regions type=\"" + type + "\">");
			for(int i = 0; i < rs.length; i++) {
				rs[i].writeXML(writer);
			}
			writer.println("</regions>");
		}
	}

	public void parseXML(Element elem) throws Exception {
		// ChartConfig is only written as XML; reading it back always throws.
		throw new Exception("ChartConfig doesn't support parseXML.");
	}

	// chart configuration file handler
	static class ConfigHandler {
		/**
		 * Parses config.xml in the constructor into plain maps keyed by Integer type. Any
		 * exception stops parsing, but entries already put stay in the maps, so init installs
		 * whatever was read up to that point.
		 */
		public ConfigHandler(InputStream configFile) {
			try {
				Document doc = Tool.parseXML(configFile);

				Element root = doc.getDocumentElement();
				Element coordsNode = Tool.getChildNodeByTagName(root, "coords");

				NodeList coords = Tool.getChildNodesByTagName(coordsNode, "coord");

				for(int i = 0; coords != null && i < coords.getLength(); i++) {
					Element coord = (Element) coords.item(i);
					String name = Tool.getAttribute(coord, "name");
					String clsname = Tool.getAttribute(coord, "class");
					// Coord elements define named coord classes, and charts refer to them by name
					// below, so this section has to be read before the charts.
					coordDefs.put(name, clsname);
				}

				Element groupNode = Tool.getChildNodeByTagName(root, "groups");
				NodeList grops = Tool.getChildNodesByTagName(groupNode,"group");

				for(int i =0; grops != null && i < grops.getLength(); i++) {
					Element grop = (Element) grops.item(i);
					int type = Integer.valueOf(Tool.getAttribute(grop, "type")).intValue();
					String group = Tool.getAttribute(grop, "name");
					// allgroups is keyed by the group's type attribute, which is the index used by
					// getGroup and getAllGroups.
					allgroups.put(new Integer(type), group);
				}

				Element chartsNode = Tool.getChildNodeByTagName(root, "charts");
				NodeList charts = Tool.getChildNodesByTagName(chartsNode,
															  "chart");

				for(int i = 0; charts != null && i < charts.getLength(); i++) {
					Element chart = (Element) charts.item(i);

					int type = Integer.valueOf(Tool.getAttribute(chart,
						 "type")).intValue();
					String displayName = Tool.getAttribute(chart,
						 "displayName");
					displayNames.put(new Integer(type), displayName);
					String group = Tool.getAttribute(chart, "group");
					groups.put(new Integer(type), group);
					String renderer = Tool.getAttribute(chart, "renderer");
					renderers.put(new Integer(type), renderer);
					String coordName = Tool.getAttribute(chart, "coord");
					// An unknown coord name stores null, which getCoord then reports as not found.
					String coord = (String) coordDefs.get(coordName);
					this.coords.put(new Integer(type), coord);
					// Only the exact string "true" turns a flag on; any other value is false.
					Boolean colorOnly = "true".equals(Tool.getAttribute(chart,
						 "colorOnly")) ?
						 Boolean.TRUE : Boolean.FALSE;
					this.colorOnly.put(new Integer(type), colorOnly);
					Boolean drawPoint = "true".equals(Tool.getAttribute(chart,
						 "drawPoint")) ?
						 Boolean.TRUE : Boolean.FALSE;
					drawPoints.put(new Integer(type), drawPoint);
					Boolean effect3d = "true".equals(Tool.getAttribute(chart,
						 "effect3d")) ?
						 Boolean.TRUE : Boolean.FALSE;
					this.effect3d.put(new Integer(type), effect3d);
					Boolean stack = "true".equals(Tool.getAttribute(chart,
						 "stack")) ?
						 Boolean.TRUE : Boolean.FALSE;
					this.stack.put(new Integer(type), stack);
					Boolean xyAxis = "true".equals(Tool.getAttribute(chart,
						 "xyAxis")) ?
						 Boolean.TRUE : Boolean.FALSE;
					this.xyAxis.put(new Integer(type), xyAxis);
					Boolean secondaryYAxis = "true".equals(Tool.getAttribute(chart,
						 "secondaryYAxis")) ?
						 Boolean.TRUE : Boolean.FALSE;
					this.secondaryYAxis.put(new Integer(type), secondaryYAxis);

					// reqSets and setLabels are optional. Without them, getRequiredDatasets
					// returns 1 and getDefaultLabels returns null.
					String _reqds = Tool.getAttribute(chart, "reqSets");

					if(_reqds != null) {
						Integer reqds = Integer.valueOf(_reqds);
						requiredDatasets.put(new Integer(type), reqds);
					}

					String _labels;

					if((_labels = Tool.getAttribute(chart, "setLabels")) != null) {
						// Example: setLabels "Low,High" becomes two labels, each translated later
						// by getDefaultLabels.
						String[] labels = Tool.split(_labels, ',');
						defaultLabels.put(new Integer(type), labels);
					}

					Element thumbnail = Tool.getChildNodeByTagName(chart,"thumbnail");
					NodeList regNodes = Tool.getChildNodesByTagName(thumbnail, "region");

					thumbnails.put(new Integer(type), Tool.getAttribute(thumbnail, "image"));

					// There is one slot per region element. A region whose class cannot be created
					// or parsed leaves its slot null.
					Region[] rs = new Region[regNodes == null ? 0 : regNodes.getLength()];

					for(int jj = 0; regNodes != null && jj < regNodes.getLength(); jj++) 
					{
						Element regNode = (Element) regNodes.item(jj);
						try {
							Region r = (Region) Class.forName(Tool.getAttribute(
								regNode, "class")).newInstance();
							r.parseXML(regNode);
							rs[jj] = r;
						}catch (Exception ex) {
							ReportLog.print("Fail to create thumbnail region.", ReportLog.ERROR);
						}
					}

					regions.put(new Integer(type), rs);

					ReportLog.print("Adding chart type " + type + " (" +
									displayNames.get(new Integer(type)) +
									")", ReportLog.TRACE);
				}

				Element tlsNode = Tool.getChildNodeByTagName(root, "trendlines");
				NodeList tls = Tool.getChildNodesByTagName(tlsNode,
														   "trendline");

				for(int i = 0; tls != null && i < tls.getLength(); i++) {
					Element tl = (Element) tls.item(i);

					Integer type = Integer.valueOf(Tool.getAttribute(tl, "type"));
					String displayName = Tool.getAttribute(tl, "displayName");
					String clszz = Tool.getAttribute(tl, "class");

					trendlineNames.put(type, displayName);
					trendlines.put(type, clszz);

					ReportLog.print("Adding trendline type " + type + " (" +
									trendlineNames.get(type) + ")",
									ReportLog.TRACE);
				}
			}
			catch(Exception e) {
				ReportLog.print("Fail to load config file for unsupported encoding", ReportLog.ERROR);
			}
		}

		/**
		 * Get renderers.
		 */
		public HashMap getRenderers() {
			return renderers;
		}

		/**
		 * Get coords.
		 */
		public HashMap getCoords() {
			return coords;
		}

		/**
		 * Get display names.
		 */
		public HashMap getDisplayNames() {
			return displayNames;
		}

		/**
		 * Get color only.
		 */
		public HashMap getColorOnly() {
			return colorOnly;
		}

		/**
		 * Get draw points.
		 */
		public HashMap getDrawPoints() {
			return drawPoints;
		}

		/**
		 * Get effect 3D.
		 */
		public HashMap getEffect3D() {
			return effect3d;
		}

		/**
		 * Get stack.
		 */
		public HashMap getStack() {
			return stack;
		}

		/**
		 * Get x y axis.
		 */
		public HashMap getXYAxis() {
			return xyAxis;
		}

		/**
		 * Get secondary y axis.
		 */
		public HashMap getSecondaryYAxis() {
			return secondaryYAxis;
		}

		/**
		 * Get group.
		 */
		public HashMap getGroups() {
			return groups;
		}

		/**
		 * Get trendlines.
		 */
		public HashMap getTrendlines() {
			return trendlines;
		}

		/**
		 * Get trendline names.
		 */
		public HashMap getTrendlineNames() {
			return trendlineNames;
		}

		/**
		 * Get required datasets.
		 */
		public HashMap getRequiredDatasets() {
			return requiredDatasets;
		}

		/**
		 * Get default labels.
		 */
		public HashMap getDefaultLabels() {
			return defaultLabels;
		}

		/**
		 * Get thumbnails.
		 */
		public HashMap getThumbnails() {
			return thumbnails;
		}

		/**
		 * Get thumbnail regions.
		 */
		public HashMap getRegions() {
			return regions;
		}

		/**
		 * Get all groups.
		 */
		public HashMap getAllGroups() {
			return allgroups;
		}

		private HashMap renderers = new HashMap();
		private HashMap coords = new HashMap();
		private HashMap displayNames = new HashMap();
		private HashMap colorOnly = new HashMap();
		private HashMap drawPoints = new HashMap();
		private HashMap effect3d = new HashMap();
		private HashMap stack = new HashMap();
		private HashMap xyAxis = new HashMap();
		private HashMap secondaryYAxis = new HashMap();
		private HashMap groups = new HashMap();
		private HashMap trendlines = new HashMap();
		private HashMap trendlineNames = new HashMap();
		private HashMap coordDefs = new HashMap();
		private HashMap requiredDatasets = new HashMap();
		private HashMap defaultLabels = new HashMap();
		private HashMap thumbnails = new HashMap();
		private HashMap regions = new HashMap();
		private HashMap allgroups = new HashMap();
	}

	private static HashMap renderers = null;
	private static HashMap coords = null;
	private static HashMap displayNames = null;
	private static HashMap colorOnly = null;
	private static HashMap drawPoints = null;
	private static HashMap effect3d = null;
	private static HashMap stack = null;
	private static HashMap xyAxis = null;
	private static HashMap secondaryYAxis = null;
	private static HashMap groups = null;
	private static HashMap trendlines = null;
	private static HashMap trendlineNames = null;
	private static HashMap requiredDatasets = null;
	private static HashMap defaultLabels = null;
	private static HashMap thumbnails = null;
	private static HashMap regions = null;
	private static HashMap allgroups = null;
	private static int[] types = null;
	private static int[] trendlineTypes = null;
	private static HashMap styleNamesMap = null;
}
