/*
 * Rewrites a report template's DOM from the 4.5 layout into the 5.0 layout, one element at a time.
 * processElement is the entry point. For each bindable element it converts highlight conditions
 * and the data source. For groupable elements it also moves formulas, condition filters, the old
 * group or crosstab filter, and chart settings. It then recurses into bindable descendants. The
 * steps share a per-element "filters" child that holds "filter" children keyed by class (source,
 * aggregate, formulas, condition, columns, summaryattr); each step finds or creates that node, so
 * they build it up in turn.
 */
package fendato.report.io.port;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Upgrades templates created in Style Reports 4.5.1 or before to 5.0 format
*/
public class Srt4_5_1Transformer extends TemplateTransformer
{
	/**
	 * Format version this step reads; getNextVersion gives the version it writes.
	 */
	protected String getVersion() {
		return "4.5";
	}

	protected String getNextVersion() {
		return "5.0";
	}

	/**
	 * Processes elements to upgrade format.
	 * @param elem Element to process.
	 * @throws Exception if transformation fails.
	 */
	protected void processElement(Element elem) throws Exception {
		// The element is converted before its descendants. Within it, processFormula must run
		// before processFilter, because processFormula takes formulaColumn entries out of the old
		// filter node that processFilter later deletes.
		if(isBindableElement(elem)) {
			processHighlight(elem);
			processSource(elem);

			if(isGroupableElement(elem)) {
				processFormula(elem);
				processCondition(elem);
				processFilter(elem);

				// getElementType returns null only for tags outside table, chart and section.
				// Every groupable tag maps to one of those, so equals is never called on null
				// here.
				if(getElementType(elem).equals("chart")) {
					processChartElement(elem);
				}
			}
		}

		// Each bindable tag name is searched separately, so a descendant is visited once per
		// matching name.
		for(int i = 0; i < bindable.length; i++) {
			NodeList nodes = elem.getElementsByTagName(bindable[i]);

			for(int j = 0; j < nodes.getLength(); j++) {
				// getElementsByTagName returns descendants at any depth; those inside another
				// bindable element are reached through that element's own recursion.
				if(!isInNestedBindable(nodes.item(j), elem)) {
					processElement((Element) nodes.item(j));
				}
			}
		}
	}

	/**
	 * Processes query, binding, parameters, filters.
	 * @param elem Element to process.
	 * @throws Exception if transformation fails.
	 */
	private void processSource(Element elem) throws Exception {
		// The filters node starts detached and is attached only if some property or data-model
		// selection is moved into it. The source filter's type "0" switches to "1" for a
		// data-model selection, and inherited becomes "true" when a bandlevel property is moved.
		Element filters = createElement("filters");
		Element filter = getFilterByClass(filters, "source", true);
		Element tag;

		filter.setAttribute("type", "0");
		filter.setAttribute("inherited", "false");

		Element source = createElement("source");

		source.setAttribute("prefix", "");
		filter.appendChild(source);

		// props is a Vector snapshot rather than a live NodeList, so removing properties from elem
		// inside the loop does not shift the indexes still to be visited.
		Vector props = getChildElements(elem, "property");

		// Move query, xnodepath, aggregate, bandlevel and max rows
		// properties into the filters node.
		for(int i = 0; i < props.size(); i++) {
			tag = (Element) props.get(i);
			// The property's kind comes from the text of its "name" child, compared ignoring case.
			tag = getElementByTag(tag, "name");

			String name = getValue(tag);

			if(name.equalsIgnoreCase("query")) {
				tag = getElementByTag((Element) props.get(i), "value");
				source.setAttribute("source", getValue(tag));
				elem.removeChild((Node) props.get(i));

				// The filters node is attached at most once, by whichever branch moves a
				// property or data-model selection into it first.
				if(getElementByTag(elem, "filters") == null) {
					elem.appendChild(filters);
				}
			}
			else if(name.equalsIgnoreCase("xnodepath") ||
				name.equalsIgnoreCase("aggregate"))
			{
				// xnodepath and aggregate properties go to a separate aggregate filter as deep
				// copies, and then the original property is removed.
				getFilterByClass(filters, "aggregate", true).appendChild(
					((Node) props.get(i)).cloneNode(true));
		
				elem.removeChild((Node) props.get(i));

				if(getElementByTag(elem, "filters") == null) {
					elem.appendChild(filters);
				}
			}
			else if(name.equalsIgnoreCase("bandlevel")) {
				filter.appendChild(((Node) props.get(i)).cloneNode(true));
				filter.setAttribute("inherited", "true");
				elem.removeChild((Node) props.get(i));

				if(getElementByTag(elem, "filters") == null) {
					elem.appendChild(filters);
				}
			}
			else if(name.equalsIgnoreCase("__HINT_MAX_ROWS__")) {
				// The max-rows property node itself is detached and re-parented under the source
				// filter, rather than copied.
				elem.removeChild((Node) props.get(i));
				filter.appendChild((Node) props.get(i));

				if(getElementByTag(elem, "filters") == null) {
					elem.appendChild(filters);
				}
			}
		}

		// Only the first dataselection child is considered. Unless its frommodel attribute equals
		// "true" ignoring case, the selection is left where it is.
		props = getChildElements(elem, "dataselection");

		// Move a data model selection into the source filter.
		if(props.size() > 0) {
			Element parameters = (Element) props.get(0);
			String frommodel = parameters.getAttribute("frommodel");

			if(frommodel.equalsIgnoreCase("true")) {
				filter.setAttribute("type", "1");
				source.setAttribute("prefix", "Data Model");
				source.setAttribute("source", getValue(getElementByTag(
						parameters, "source")));

				// The copy kept under source is reshaped so that its attributeref elements sit
				// inside a single attributerefs wrapper. The loop always takes item(0) because the
				// live list shrinks with each removal. params.removeChild requires each
				// attributeref to be a direct child of the selection, otherwise the DOM throws.
				Element params = (Element) parameters.cloneNode(true);

				source.appendChild(params);

				Element newRefEl = createElement("attributerefs");
				NodeList attrEls = params.getElementsByTagName("attributeref");

				while(attrEls.getLength() > 0) {
					newRefEl.appendChild(attrEls.item(0).cloneNode(true));
					params.removeChild(attrEls.item(0));
				}

				params.appendChild(newRefEl);

				NodeList condEls = params.getElementsByTagName("condition");

				// Delete unnecessary nodes - [conditions, JUNCTION]
				Node conds = convertConditions(condEls);

				while(condEls.getLength() > 0) {
					params.removeChild(condEls.item(0));
				}

				params.appendChild(conds);
				// Only the original selection is dropped from elem; its reshaped copy survives
				// under the source filter.
				elem.removeChild(parameters);

				if(getElementByTag(elem, "filters") == null) {
					elem.appendChild(filters);
				}
			}
		}
	}

	/**
	 * Processes formulas in filter/[formulas] node.
	 * @param elem Element to process.
	 * @throws Exception if transformation fails.
	 */
	private void processFormula(Element elem) throws Exception {
		// Every formulaColumn at any depth under the first old filter is copied into a new
		// formulas filter and removed. After each removal i-- cancels the increment, so with three
		// formulas the loop reads item(0) three times until the live list is empty.
		Element filters = getElementByTag(elem, "filters");
		Element filter = createElement("filter");
		Element oldFilter;

		filter.setAttribute("class", "formulas");

		oldFilter = getElementByTag(elem, "filter");

		if(oldFilter != null) {
			NodeList nl = oldFilter.getElementsByTagName("formulaColumn");

			for(int i = 0; i < nl.getLength(); i++) {
				filter.appendChild(nl.item(i).cloneNode(true));
				nl.item(i).getParentNode().removeChild(nl.item(i));
				i--;
			}
		}

		// The formulas filter is added only if at least one formulaColumn was moved.
		// getFiltersNode creates the filters node when processSource attached none.
		if(filter.hasChildNodes()) {
			getFiltersNode(elem).appendChild(filter);
		}
	}

	/**
	 * Processes conditions of filters/[source, condition, columns].
	 * @param elem Element to process.
	 * @throws Exception if transformation fails.
	 */
	private void processCondition(Element elem) throws Exception {
		// Only the first conditionFilter child is converted, and it is removed at the end even
		// when it holds no dataselection.
		Vector conditionfilters = getChildElements(elem, "conditionFilter");

		if(conditionfilters.size() > 0) {
			Element conditionfilter = (Element) conditionfilters.get(0);
			Element dataselection = getElementByTag(conditionfilter, "dataselection");

			if(dataselection != null) {
				Element filters = getElementByTag(elem, "filters");

				if(filters == null) {
					filters = createElement("filters");
					elem.appendChild(filters);
				}

				// Set source model
				Element filter = getFilterByClass(filters, "source", true);
				String name = getValue(getElementByTag(dataselection, "source"));
				Element source = getElementByTag(filter, "source");

				if(source == null) {
					source = createElement("source");
					filter.appendChild(source);
				}

				// A source name already set by processSource, from a query or data model, wins;
				// the condition's own source fills it only when it is empty.
				if(source.getAttribute("source").equals("")) {
					source.setAttribute("source", name);
				}

				// Create conditions filter in filters
				filter = getFilterByClass(filters, "condition", true);

				if(filter != null) {
					NodeList nl = dataselection.getElementsByTagName("condition");
					filter.appendChild(convertConditions(nl));
				}
			
				// Create columns filter in filters
				filter = getFilterByClass(filters, "columns", true);

				if(filter != null) {
					Element columnselection = createElement("columnselection");
				
					filter.appendChild(columnselection);

					// Move columns nodes
					NodeList nl = dataselection.getElementsByTagName("attributeref");

					for(int i = 0; i < nl.getLength(); i++) {
						// cloneNode(false) copies each attributeref with its attributes but
						// without its children.
						columnselection.appendChild(nl.item(i).cloneNode(false));
					}
				}

				// The hiddens container goes under the columns filter and collects the column refs
				// from the first hiddenColumn child of the conditionFilter.
				Element hiddencolumn = createElement("hiddens");

				if(filter != null) {
					filter.appendChild(hiddencolumn);
				}

				Vector hiddens = getChildElements(conditionfilter, "hiddenColumn");

				if(hiddens.size() > 0) {
					Element hidden = (Element) hiddens.get(0);
					NodeList nl = hidden.getElementsByTagName("attributeref");

					for(int i = 0; i < nl.getLength(); i++) {
						hiddencolumn.appendChild(nl.item(i).cloneNode(false));
					}					
				}
			}

			elem.removeChild(conditionfilter);
		}
	}

	/**
	 * Processes data filter of TableElement, ChartElement.
	 * @param elem Element to process.
	 * @throws Exception if transformation fails.
	 */
	private void processFilter(Element elem) throws Exception {
		// The old filter's type attribute picks the conversion. Any other type is not converted,
		// but the old node is still deleted.
		Element filter = getElementByTag(elem, "filter");

		if(filter != null) {
			String type = filter.getAttribute("type");

			if(type.equals("group") || type.equals("dataset")) {
				processGroup(elem);
			}
			else if(type.equals("crosstab")) {
				processCrossTab(elem);
			}

			// Delete old node data
			filter.getParentNode().removeChild(filter);
		}
	}

	/**
	 * Processes groups/sort/aggregates in TableElement/ChartElement.
	 * @param elem Element to process.
	 * @throws Exception if transformation fails.
	 */
	private void processGroup(Element elem) throws Exception {
		// The summaryattr filter and its summary are tagged with the element kind, for example
		// "chart" for a ChartElement.
		Element filters = getFiltersNode(elem);
		Element filter = getFilterByClass(filters, "summaryattr", true);
		Element summary = createElement("summary");

		filter.appendChild(summary);

		String type = getElementType(elem);

		filter.setAttribute("type", type);
		summary.setAttribute("type", type);

		Element group = getElementByTag(elem, "filter");

		if(group != null) {
			String group_tag = "group";

			// Create groupCols node
			NodeList nl = group.getElementsByTagName("groupCol");

			for(int i = 0; i < nl.getLength(); i++) {
				Element col = (Element) nl.item(i).cloneNode(true);

				summary.appendChild(col);

				Element sort = getElementByTag(col, "groupSort");
				// groups is a live list over the copied groupCol. convertNamedGroups reads it
				// before the loop below empties it. Removal goes through each node's own parent,
				// so named groups at any depth are removed.
				NodeList groups = sort.getElementsByTagName("namedGroup");
				Node namedgroups = convertNamedGroups(groups);

				// Delete old namedGroups
				while(groups.getLength() > 0) {
					groups.item(0).getParentNode().removeChild(groups.item(0));
				}
				
				sort.appendChild(namedgroups);		
			}

			// Create sumCols node
			nl = group.getElementsByTagName("sumCol");

			for(int i = 0; i < nl.getLength(); i++) {
				summary.appendChild(nl.item(i).cloneNode(true));
			}

			// Create topn node
			if(type.equals("chart")) {
				// The topN settings are read from the old filter's "group" child, or from its
				// "dataset" child for charts.
				group_tag = "dataset";
			}

			Element dataset = getElementByTag(group, group_tag);
			Element topn = createElement("topn");

			summary.appendChild(topn);
			topn.setAttribute("topNGroupCol", dataset.getAttribute("topNGroupCol"));
			topn.setAttribute("topNSummaryCol", dataset.getAttribute("topNSummaryCol"));
			topn.setAttribute("topN", dataset.getAttribute("topN"));
			topn.setAttribute("topNReverse", dataset.getAttribute("topNReverse"));

			// Create options node
			Element options = createElement("option");

			summary.appendChild(options);
			// option receives every attribute of the group or dataset node except the four topN
			// ones and "sorted". For a dataset with topN="5" and sorted="true", topn gets
			// topN="5", summary gets sorted="true" and option gets neither.
			copyAttributes(dataset, options);
			options.removeAttribute("topNGroupCol");
			options.removeAttribute("topNSummaryCol");
			options.removeAttribute("topN");
			options.removeAttribute("topNReverse");

			// Set sorted attribute of summary tag
			summary.setAttribute("sorted", options.getAttribute("sorted"));
			options.removeAttribute("sorted");
		}
	}

	/**
	 * Processes crosstab in TableElement/ChartElement.
	 * @param elem Element to process.
	 * @throws Exception if transformation fails.
	 */
	private void processCrossTab(Element elem) throws Exception {
		// Builds a summaryattr filter of type crosstab, the same way processGroup does for groups.
		Element filters = getFiltersNode(elem);
		Element filter = getFilterByClass(filters, "summaryattr", true);
		
		// Set filter type
		filter.setAttribute("type", "crosstab");

		// Create the summary node
		Element summary = createElement("summary");
		filter.appendChild(summary);
		summary.setAttribute("type", "crosstab");

		// Get the crosstab node
		Element crosstab = getElementByTag(elem, "filter");
		crosstab = getElementByTag(crosstab, "crosstab");

		// Create the new crosstab node under summary node
		Element newCrosstab = createElement("crosstab");

		summary.appendChild(newCrosstab);
		// The grand-total suppression flags move onto the new crosstab node and are stripped from
		// the option copy made below.
		newCrosstab.setAttribute("supRowGrandTotal",
			crosstab.getAttribute("supRowGrandTotal"));
		newCrosstab.setAttribute("supColGrandTotal",
			crosstab.getAttribute("supColGrandTotal"));

		// Copy all the sub nodes
		NodeList nodes =  crosstab.getElementsByTagName("rowHeader");
		
		for(int i = 0; i < nodes.getLength(); i++) {
			newCrosstab.appendChild(nodes.item(i).cloneNode(true));
		}

		nodes =  crosstab.getElementsByTagName("colHeader");

		for(int i = 0; i < nodes.getLength(); i++) {
			newCrosstab.appendChild(nodes.item(i).cloneNode(true));
		}

		nodes =  crosstab.getElementsByTagName("sumCol");

		for(int i = 0; i < nodes.getLength(); i++) {
			newCrosstab.appendChild(nodes.item(i).cloneNode(true));
		}

		nodes =  crosstab.getElementsByTagName("formula");

		for(int i = 0; i < nodes.getLength(); i++) {
			newCrosstab.appendChild(nodes.item(i).cloneNode(true));
		}

		// Create the option node under summary node
		Element option = createElement("option");
		summary.appendChild(option);
		copyAttributes(crosstab, option);
		option.removeAttribute("supRowGrandTotal");
		option.removeAttribute("supColGrandTotal");

		// Create crosstabstyle node
		Element crosstabStyle = createElement("crosstabstyle");
		summary.appendChild(crosstabStyle);

		// Row and column headers are copied a second time into crosstabstyle, so each header
		// appears under both the crosstab and the crosstabstyle.
		nodes =  crosstab.getElementsByTagName("rowHeader");
		
		for(int i = 0; i < nodes.getLength(); i++) {
			Element newHeader = (Element) nodes.item(i).cloneNode(true);
			crosstabStyle.appendChild(newHeader);
		}

		nodes =  crosstab.getElementsByTagName("colHeader");

		for(int i = 0; i < nodes.getLength(); i++) {
			Element newHeader = (Element) nodes.item(i).cloneNode(true);
			crosstabStyle.appendChild(newHeader);
		}
	}

	/**
	 * Converts named groups to namedgroups in sort node of filters.
	 * @param nl  named groups
	 * @return created new node.
	 * @throws Exception if transformation fails.
	 */
	private Node convertNamedGroups(NodeList nl) throws Exception {
		// Each namedGroup is copied without children, and its text is re-added as CDATA. Its first
		// condition is copied and given the condcolumn text as its attribute, level "0" and an
		// empty entity, and is wrapped in a conditions element.
		Element namedGroups = createElement("namedgroups");

		for(int i = 0; i < nl.getLength(); i++) {
			Element namedGroup = (Element) nl.item(i);
			Element newGroup = (Element) namedGroup.cloneNode(false);

			namedGroups.appendChild(newGroup);
			addCDATAValue(newGroup, getValue(namedGroup));

			Element condcolumn = getElementByTag(namedGroup, "condcolumn");
			String attr = getValue(condcolumn);
			Element conditions = createElement("conditions");

			// Create conditions related junctions
			newGroup.appendChild(conditions);

			// Create condition node
			Element condition = getElementByTag(namedGroup, "condition");

			condition = (Element) condition.cloneNode(true);
			conditions.appendChild(condition);
			condition.setAttribute("attribute", attr);
			condition.setAttribute("level", "0");
			condition.setAttribute("entity", "");
		}

		return namedGroups;
	}

	/**
	 * Processes chart element options.
	 * @param elem Element to process.
	 * @throws Exception if transformation fails.
	 */
	private void processChartElement(Element elem) throws Exception {
		// Adds two fixed defaults to the chart's ChartDescriptor.
		Element descriptor = getElementByTag(elem, "ChartDescriptor");
			
		descriptor.setAttribute("LogarithmicXScale", "false");
		descriptor.setAttribute("MaxBarWidth", "50");
	}

	/**
	 * Processes Highlight conditions
	 * @param elem Element to process.
	 * @throws Exception if transformation fails.
	 */
	private void processHighlight(Element elem) throws Exception {
		// Get current highlight groups
		NodeList highlightGroups = elem.getElementsByTagName("HighlightGroup");

		// Create new Highlight Conditions tag and copy to Highlightgroup
		for(int i = 0; i < highlightGroups.getLength(); i++) {
			Element hlGroup = (Element) highlightGroups.item(i);

			// A highlight group inside a nested bindable element is skipped here because that
			// element's own processElement call converts it, so no group is converted twice.
			if(isInNestedBindable(hlGroup, elem)) {
				continue;
			}

			// One column name applies to every condition in the group, and it falls back to "node"
			// when no binding is found.
			String condCol = getHLColumnName(hlGroup);
			NodeList highlightAttr = hlGroup.getElementsByTagName("HighlightAttr");
			
			for(int j = 0; j < highlightAttr.getLength(); j++) {
				Element hight = (Element) highlightAttr.item(j);
				NodeList highlightCond = hight.getElementsByTagName("highlightCond");
				// The converted copy is appended before the old highlightCond nodes are removed.
				// removeChild needs those nodes to be direct children of the HighlightAttr.
				Node cond = convertHLConditions(highlightCond, condCol);
				hight.appendChild(cond);
				
				// Delete old conditions
				while(highlightCond.getLength() > 0) {
					hight.removeChild(highlightCond.item(0));
				}
			}
		}
	}

	/**
	 * Converts condition nodes to a 5.0 conditions node with junctions.
	 * @param nl Condition List.
	 * @return the created conditions node.
	 * @throws Exception if transformation fails.
	 */
	private Node convertConditions(NodeList nl) throws Exception {
		// Produces a flat sequence of condition, junction, condition and so on. The junction
		// placed before condition i is taken from condition i's own junction attribute, so the
		// first condition's junction is dropped. For A, B(junction="and"), C(junction="or"), the
		// result is A, and, B, or, C. An empty list gives an empty conditions node.
		Element conditions = createElement("conditions");

		conditions.setAttribute("version", "5_0");

		for(int i = 0; i < nl.getLength(); i++) {
			Element cond = (Element) nl.item(i);

			cond.setAttribute("level", "0");

			String junction = cond.getAttribute("junction");

			// The variable rewrite and junction removal happen on the original before it is
			// cloned, so the clone carries both changes.
			processVariableCondition(cond);

			if(!junction.equals("")) {
				cond.removeAttribute("junction");
			}

			if(i > 0) {
				Element junctionNode = createElement("junction");

				conditions.appendChild(junctionNode);
				junctionNode.setAttribute("junction", junction);
				junctionNode.setAttribute("level", "0");
			}

			conditions.appendChild(cond.cloneNode(true));
		}

		return conditions;
	}

	/**
	 * Processes old variables like $(names).
	 * @param condition Condition node to process.
	 */
	private void processVariableCondition(Element condition) {
		// condition_data text of the form $(name) is replaced by an empty condition_data element
		// marked as a variable. "$(region)" has length 9, and substring(2, 8) gives the name
		// "region". Other text is left unchanged.
		Element conditionData = getElementByTag(condition, "condition_data");
		String attr = getValue(conditionData);
		Element variable = createElement("condition_data");

		if(attr != null && attr.startsWith("$(") && attr.endsWith(")")) {
			variable.setAttribute("isvariable", "true");
			variable.setAttribute("name", attr.substring(2, attr.length() - 1));
			condition.replaceChild(variable, conditionData);
		}
	}

	/**
	 * Uses the same junction layout as convertConditions. Here the junction comes from each
	 * highlightCond's "relation" attribute, and every condition gets the caller's column and an
	 * empty entity.
	 */
	private Node convertHLConditions(NodeList nl, String attribute) throws Exception {
		Element condition = createElement("conditions");

		for(int i = 0; i < nl.getLength(); i++) {
			Element highlight = (Element) nl.item(i);
			String junction = highlight.getAttribute("relation");
			Element cond = getElementByTag(highlight, "condition"); 

			cond.setAttribute("level", "0");
			cond.setAttribute("attribute", attribute);
			cond.setAttribute("entity", "");
			processVariableCondition(cond);

			if(i > 0) {
				Element junctionNode = createElement("junction");

				condition.appendChild(junctionNode);
				junctionNode.setAttribute("junction", junction);
				junctionNode.setAttribute("level", "0");
			}

			condition.appendChild(cond.cloneNode(true));
		}

		return condition;
	}

	/**
	 * Returns the direct element children whose tag matches ignoring case. The result is a
	 * snapshot Vector, so callers may remove the matches while iterating.
	 */
	private Vector getChildElements(Element elem, String tag) {
		Vector v = new Vector();
		NodeList nl = elem.getChildNodes();

		for(int i = 0; i < nl.getLength(); i++) {
			if(nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) nl.item(i);

				if(child.getTagName().equalsIgnoreCase(tag)) {
					v.add(child);
				}
			}
		}

		return v;
	}

	private String getElementType(Element elem) {
		String tag = elem.getTagName();

		if(tag.equalsIgnoreCase("TableElement")) {
			return "table";
		}
		else if(tag.equalsIgnoreCase("ChartElement")) {
			return "chart";
		}
		else if(tag.equalsIgnoreCase("SectionElement")) {
			return "section";
		}

		return null;
	}

	/**
	 * Returns the element's filters node, appending a new empty one if none is found.
	 */
	private Element getFiltersNode(Element elem) {
		Element filters = getElementByTag(elem, "filters");

		if(filters == null) {
			filters = createElement("filters");
			elem.appendChild(filters);
		}

		return filters;
	}

	/**
	 * Walks the ancestors strictly between node and top and reports whether any of them is
	 * bindable. The node itself and top are not checked.
	 */
	private boolean isInNestedBindable(Node node, Element top) {
		for(Node p = node.getParentNode(); p != null && p != top; p = p.getParentNode()) {
			if(p.getNodeType() == Node.ELEMENT_NODE && isBindableElement((Element) p)) {
				return true;
			}
		}

		return false;
	}

	private boolean isBindableElement(Element elem) {
		String tag = elem.getTagName();

		for(int i = 0; i < bindable.length; i++) {
			if(tag.equalsIgnoreCase(bindable[i])) {
				return true;
			}
		}

		return false;
	}

	private boolean isGroupableElement(Element elem) {
		String tag = elem.getTagName();

		for(int i = 0; i < groupable.length; i++) {
			if(tag.equalsIgnoreCase(groupable[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A parent highlightCol supplies its name attribute. A parent TextElement or TextBoxElement
	 * supplies the Binding attribute of its next element sibling, if that sibling is a non-empty
	 * FieldProperty. Every other case yields "node".
	 */
	private String getHLColumnName(Element highlight) {
		Element parent = (Element) highlight.getParentNode();

		if(parent.getTagName().equals("highlightCol")) {
			return parent.getAttribute("name");
		}
		else if(parent.getTagName().equals("TextElement") ||
			parent.getTagName().equals("TextBoxElement"))
		{
			Node node = parent.getNextSibling();

			while(node != null && node.getNodeType() != Node.ELEMENT_NODE) {
				node = node.getNextSibling();
			}

			if(node != null && ((Element) node).getTagName().equals("FieldProperty")) {
				String attr = ((Element) node).getAttribute("Binding");

				if(!attr.equals("")) {
					return attr;
				}
			}
		}

		return "node";
	}

	/**
	 * Tag names matched ignoring case by isBindableElement, and searched by exact name in
	 * processElement's recursion.
	 */
	private final String[] bindable =
	{
		"SectionElement", "TextBoxElement", "FormElment",
		"TableElement", "ChartElement", "TextElement", 
		"HeadingElement"
	};

	/**
	 * Bindable tags that also receive formula, condition, group/crosstab and chart conversion.
	 */
	private final String[] groupable =
	{
		"SectionElement", "ChartElement", "TableElement"
	};
}
