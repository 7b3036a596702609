package fendato.report.internal;

import fendato.report.CheckBoxElement;
import fendato.report.ChoiceElement;
import fendato.report.CompositeLens;
import fendato.report.Context;
import fendato.report.DateComboElement;
import fendato.report.FieldElement;
import fendato.report.ListElement;
import fendato.report.Painter;
import fendato.report.ParameterElement;
import fendato.report.ParameterSheet;
import fendato.report.RadioButtonElement;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.TableLens;
import fendato.report.TextFieldElement;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.ParameterElementInfo;
import fendato.uql.schema.XTypeNode;
import fendato.util.IteratorEnumeration;
import fendato.util.OrderedMap;
import fendato.util.Tool;

import java.util.Date;
import java.util.Enumeration;

/**
 * Parameter element provides parameterization. Depending on the style and
 * the parameter type, it is composed of text fields, date combos, choices,
 * lists, radio buttons or check boxes.
 *
 * @see ParameterSheet
 */
public class ParameterElementDef extends CompositeElementDef
	implements ParameterElement {
	/**
	 * Creates a parameter element.
	 */
	public ParameterElementDef(ReportSheet report) {
		// All table binding, filtering and embedding calls are forwarded to this helper, which
		// also holds the binding attribute between setElementInfo and getElementInfo.
		super(report, null);

		bindable = new BindableTabularElementDef(report);
	}

	/**
	 * Sets the parameter name.
	 */
	public void setName(String name) {
		getInfo().setName(name);
	}

	/**
	 * Gets the parameter name.
	 */
	public String getName() {
		return getInfo().getName();
	}

	/**
	 * Gets the form name.
	 */
	public String getForm() {
		return form;
	}

	/**
	 * Sets the form name.
	 * @param form the specified form.
	 */
	public void setForm(String form) {
		this.form = form;
	}

	/**
	 * Sets the label description.
	 */
	public void setLabel(String label) {
		getInfo().setLabel(label);
	}

	/**
	 * Gets the label description.
	 */
	public String getLabel() {
		return getInfo().getLabel();
	}

	/**
	 * Checks if optional.
	 */
	public boolean isOptional() {
		return getInfo().isOptional();
	}

	/**
	 * Sets whether this is optional.
	 */
	public void setOptional(boolean optional) {
		getInfo().setOptional(optional);
	}

	/**
	 * Sets the type information.
	 */
	public void setTypeNode(XTypeNode typeNode) {
		getInfo().setTypeNode(typeNode);
	}

	/**
	 * Gets the type information.
	 */
	public XTypeNode getTypeNode() {
		return getInfo().getTypeNode();
	}

	/**
	 * Sets the default value
	 */
	public void setDefaultValue(String value) {
		getInfo().setDefaultValue(value);
	}

	/**
	 * Return the default value
	 */
	public String getDefaultValue() {
		return getInfo().getDefaultValue();
	}

	/**
	 * Sets the dependence.
	 */
	public void setDependence(String dependence) {
		getInfo().setDependence(dependence);
	}

	/**
	 * Gets the dependence.
	 */
	public String getDependence() {
		return getInfo().getDependence();
	}

	/**
	 * Sets the style.
	 */
	public void setStyle(int style) {
		getInfo().setStyle(style);
	}

	/**
	 * Gets the style.
	 */
	public int getStyle() {
		return getInfo().getStyle();
	}

	public void setSize(Size size) {
		getInfo().setSize(size);
	}

	public Size getSize() {
		return getInfo().getSize();
	}

	/**
	 * Sets the available choices.
	 */
	public void setChoices(Object[] obj) {
		getInfo().setChoices(obj);
	}

	/**
	 * Gets the available choices.
	 */
	public Object[] getChoices() {
		return getInfo().getChoices();
	}

	/**
	 * Sets the available values.
	 */
	public void setValues(Object[] obj) {
		getInfo().setValues(obj);
	}

	/**
	 * Gets the available values.
	 */
	public Object[] getValues() {
		return getInfo().getValues();
	}

	/**
	 * Set initial selected items. If values are provided, initial selected
	 * items are processed as values:
	 *   set ('Seattle', 'Portland')
	 * Otherwise, they are displayed labels.
	 *   set ('AWT', 'ACA')
	 * Initial selected items can be retrieved by getSelectedItems().
	 */
	public void setSelectedItems(Object[] selected) {
		// The array is kept as given, not copied, and is read each time the composite lens builds
		// sub-elements. Only the first entry is used, except by lists and check boxes.
		this.selected = selected;
	}

	/**
	 * Get the initial selected items.
	 */
	public Object[] getSelectedItems() {
		return selected;
	}

	/**
	 * Sets parameter elements data.
	 */
	public void setData(TableLens lens) {
		bindable.setData(lens);
	}

	/**
	 * Check if data is embedded in binding attribute.
	 */
	public boolean isEmbedded() {
		return bindable.isEmbedded();
	}

	/**
	 * Set embedded flag.
	 */
	public void setEmbedded(boolean embedded) {
		bindable.setEmbedded(embedded);
	}

	/**
	 * Sets the table lens (a binding element).
	 * @param lens the specified table lens.
	 */
	public void setTable(TableLens lens) {
		bindable.setTable(lens);
	}

	/**
	 * Creates the element info.
	 */
	protected ElementInfo createElementInfo() {
		return new ParameterElementInfo();
	}

	/**
	 * If not enabled on the current stage, disable the painter and clear
	 * its data.
	 */
	protected void processPainter(Painter painter) {
		// Only a ParameterSheet knows stages. With no report, or any other report type, the
		// painter is left as is.
		ReportSheet rep = getReport();

		if(rep == null) {
			return;
		}
		else {
			if(rep instanceof ParameterSheet) {
				ParameterSheet params = (ParameterSheet) rep;
				boolean enabled = params.isEnabledOnStage(this);

				if(enabled == false) {
					// Every painter routed here is cast to FieldPainter. A disabled field also
					// drops its data, so it keeps no earlier value.
					FieldPainter fpainter = (FieldPainter) painter;

					fpainter.setEnabled(enabled);
					fpainter.clearData();
				}
			}
		}
	}

	/**
	 * Get the element info.
	 */
	public ParameterElementInfo getInfo() {
		return (ParameterElementInfo) getElementInfo();
	}

	/**
	 * Sets the element information.
	 */
	public void setElementInfo(ElementInfo einfo) {
		// The info must be a ParameterElementInfo. The base info is stored before the binding is
		// pushed into the helper, so getInfo() already returns the new object.
		ParameterElementInfo info = (ParameterElementInfo) einfo;

		super.setElementInfo(info);
		setBindingAttr(info.getBindingAttr());
	}

	/**
	 * Gets the element information.
	 */
	public ElementInfo getElementInfo() {
		// The binding lives in the helper, so it is copied into the info on every read to keep the
		// returned info current.
		ParameterElementInfo info =
			(ParameterElementInfo) super.getElementInfo();

		info.setBindingAttr(getBindingAttr());
		return info;
	}

	/**
	 * Gets the tabular data table.
	 */
	public TableLens getBaseTable() {
		return bindable.getBaseTable();
	}

	/**
	 * Reset the filter.
	 */
	public void resetFilter() {
		bindable.resetFilter();
	}

	/**
	 * Get the top data table.
	 */
	public TableLens getTopTable() {
		return bindable.getTopTable();
	}

	/**
	 * Gets the filtered table.
	 */
	public TableLens getTable() {
		return bindable.getTable();
	}

	/**
	 * Gets the visible table.
	 */
	public TableLens getVisibleTable() {
		return bindable.getVisibleTable();
	}

	/**
	 * Apply visible selection.
	 */
	public TableLens applyVisible(TableLens table) {
		return bindable.applyVisible(table);
	}

	/**
	 * Gets the filter table.
	 */
	public TableLens getFilterTable() {
		return bindable.getFilterTable();
	}

	/**
	 * Apply filter selection.
	 */
	public TableLens applyFilters(TableLens table, int surpress) {
		return bindable.applyFilters(table, surpress);
	}

	/**
	 * Get the base data table for condition dialog.
	 */
	public TableLens getFilterBaseTable() {
		return bindable.getFilterBaseTable();
	}

	/**
	 * Check if there is a data source.
	 */
	public boolean isSourceBlank() {
		return bindable.isSourceBlank();
	}

	/**
	 * Get source attribute.
	 */
	public SourceAttr getSourceAttr() {
		return bindable.getSourceAttr();
	}

	/**
	 * Sets data binding information.
	 */
	public void setBindingAttr(BindingAttr info) {
		bindable.setBindingAttr(info);
	}

	/**
	 * Gets data binding information.
	 */
	public BindingAttr getBindingAttr() {
		return bindable.getBindingAttr();
	}

	/**
	 * Get element type.
	 */
	public String getType() {
		return "Parameter";
	}

	/**
	 * Should submit when value changed.
	 */
	public boolean isSubmitOnChange() {
		return getInfo().isSubmitOnChange();
	}

	/**
	 * Sets whether to submit when value changed.
	 */
	public void setSubmitOnChange(boolean
		 submitOnChange) {
		getInfo().setSubmitOnChange(submitOnChange);
	}

	/**
	 * Set a hidden field.
	 */
	public void setHiddenField(String name, Object value) {
		// The map is created on first use, and the getters below treat a missing map as having no
		// hidden fields. Setting an existing name replaces its value.
		if(hiddenFields == null) {
			hiddenFields = new OrderedMap();
		}

		hiddenFields.put(name, value);
	}

	/**
	 * Get a hidden field.
	 */
	public Object getHiddenField(String name) {
		return (hiddenFields != null) ? hiddenFields.get(name) : null;
	}

	/**
	 * Check if contains a hidden field.
	 */
	public boolean containsHiddenField(String name) {
		return (hiddenFields != null) ? hiddenFields.containsKey(name) : false;
	}

	/**
	 * Get hidden field names.
	 */
	public Enumeration getHiddenFieldNames() {
		return (hiddenFields != null) ?
			new IteratorEnumeration(hiddenFields.keySet().iterator()) :
			Tool.emptyEnumeration();
	}

	/**
	 * Gets a composite lens of the element.
	 */
	public CompositeLens getComposite() {
		// Each call returns a fresh lens with its own index, so separate enumerations do not
		// interfere. nextElement returns one sub-element per call and null once the group is
		// exhausted; reset() restarts it.
		return new CompositeLens() {
			public Object nextElement(Context ctx) {
				int style = getStyle();
				Object[] values = getValues();
				Object[] choices = getChoices();
				String defval = getDefaultValue();
				String name = getName();
				boolean submitOnChange = isSubmitOnChange();
				boolean optional = isOptional();
				XTypeNode type = getTypeNode();

				// Without values or choices, the element is built from the type alone. A boolean
				// gives a true/false radio pair; any other type gives one text field or date
				// combo.
				if(values == null && choices == null) {
					if(Tool.equals(type.getType(), "boolean")) {
						// Items come out in order: index 0 gives "true", index 1 gives "false",
						// and index 2 ends the group.
						String item = (index == 0) ? "true" : "false";
						String value = defval;

						// A selected item overrides the default. A null first entry leaves neither
						// button checked.
						if(selected != null && selected.length > 0)
						value = selected[0] != null ?
							selected[0].toString() : null;

						boolean checked = Tool.equals(value, item);

						if(index < 2) {
							index++;
						}
						else {
							return null;
						}

						RadioButtonElement radio = new RadioButtonElementDef(
							getReport(), form, item, item, checked, name) {
							// Routes stage enabling through the parameter element, so a disabled
							// parameter also disables these buttons.
							protected void processPainter(Painter painter) {
								ParameterElementDef.this.processPainter(painter);
							}
						};

						radio.setSubmitOnChange(submitOnChange);
						radio.setParameterized(true);
						setElementSize(radio);

						// The index was already incremented, so 1 means the first button. Hidden
						// fields are attached once per group.
						if(index == 1) {
							initHiddenField(radio);
						}

						return radio;
					}
					else if(index == 0) {
						++index;

						if(Tool.equals(type.getType(), "date") ||
						   Tool.equals(type.getType(), "time") ||
						   Tool.equals(type.getType(), "timeInstant"))
						{
							Date fvalue = null;

							// A selected Date is used directly, while a selected String replaces
							// the default text to parse.
							if(selected != null && selected.length > 0 &&
								selected[0] != null)
							{
								if(selected[0] instanceof Date) {
									fvalue = (Date) (selected[0]);
								}

								if(selected[0] instanceof String) {
									defval = (String) selected[0];
								}
							}

							// Text that cannot be parsed falls back to the current date and time.
							if(fvalue == null) {
								try {
									fvalue = (Date) Tool.getData(type.getType(),
										defval);
								}
								catch(Exception e) {
									fvalue = new Date();
								}
							}

							DateComboElement date = new DateComboElementDef(
								getReport(), form, name, fvalue);

							if(Tool.equals(type.getType(), "date")) {
								date.setPromptTime(false);
								date.setPromptDate(true);
							}
							else if(Tool.equals(type.getType(), "time")) {
								date.setPromptTime(true);
								date.setPromptDate(false);
							}
							else if(Tool.equals(type.getType(), "timeInstant")) {
								date.setPromptTime(true);
								date.setPromptDate(true);
							}

							date.setSubmitOnChange(submitOnChange);
							date.setOptional(optional);
							initHiddenField(date);
							setElementSize(date);
							return date;
						}

						// Only a String selection replaces the default here; other selected
						// objects are ignored.
						if(selected != null && selected.length > 0 &&
							selected[0] != null && selected[0] instanceof String)
						{
							defval = (String) selected[0];
						}

						TextFieldElement text = new TextFieldElementDef(
							getReport(), form, name, defval);
						text.setSubmitOnChange(submitOnChange);
						text.setOptional(optional);
						initHiddenField(text);
						setElementSize(text);
						return text;
					}

					return null;
				}

				// 1: choice, 2: list, 3: radio buttons, 4: check boxes,
				// 5: date combo
				if(style == 1) {
					// Choice, list and date styles produce a single element on the first call. Any
					// style outside 1 to 5 produces none.
					if(index == 0) {
						Object choose = null;

						index++;

						if(selected != null && selected.length > 0 &&
							selected[0] != null)
						{
							choose = selected[0];
						}
						else {
							choose = defval;
						}

						ChoiceElement choice = new ChoiceElementDef(
							getReport(), form, name, choose, choices);
						choice.setSubmitOnChange(submitOnChange);
						choice.setOptional(optional);
						choice.setValues(values);
						initHiddenField(choice);
						setElementSize(choice);
						return choice;
					}
				}
				else if(style == 2) {
					if(index == 0) {
						Object[] choose = null;

						index++;

						// When the first selection is non-null, the whole array is preselected;
						// otherwise only the default value is.
						if(selected != null && selected.length > 0 &&
							selected[0] != null)
						{
							choose = selected;
						}
						else {
							choose = new Object[] { defval };
						}

						ListElement list = new ListElementDef(getReport(), form,
							name, choose, choices);
						list.setSubmitOnChange(submitOnChange);
						list.setOptional(optional);
						list.setValues(values);
						initHiddenField(list);
						setElementSize(list);
						return list;
					}
				}
				else if(style == 3) {
					// One button is emitted per choice. Values must be at least as long as
					// choices, since each button submits values[i] and shows choices[i].
					if(index < choices.length) {
						String item = values[index] + "";
						boolean checked = false;

						if(selected != null && selected.length > 0 &&
							selected[0] != null)
						{
							checked = item.equals(selected[0].toString());
						}
						else {
							checked = item.equals(defval);
						}

						index++;

						RadioButtonElement radio = new RadioButtonElementDef(
							getReport(), form, item, choices[index - 1] + "",
							checked, name) {
							protected void processPainter(Painter painter) {
								ParameterElementDef.this.processPainter(painter);
							}
						};

						radio.setSubmitOnChange(submitOnChange);
						radio.setParameterized(true);
						setElementSize(radio);

						if(index == 1) {
							initHiddenField(radio);
						}

						return radio;
					}
				}
				else if(style == 4) {
					// This uses the same pairing as radio buttons, but a box is checked if any
					// selected entry matches its value. For example, selected {"A","C"} checks the
					// boxes for A and C.
					if(index < choices.length) {
						String item = values[index].toString();
						boolean checked = false;

						if(selected != null && selected.length > 0 &&
							selected[0] != null)
						{
							checked = false;

							for(int i = 0; i < selected.length; i++) {
								if(selected[i] != null &&
									item.equals(selected[i].toString())) {
									checked = true;
									break;
								}
							}
						}
						else {
							checked = item.equals(defval);
						}

						++index;

						CheckBoxElement checkbox = new CheckBoxElementDef(
							getReport(), form, name, choices[index - 1].toString(),
							item, checked);
						checkbox.setSubmitOnChange(submitOnChange);
						checkbox.setParameterized(true);
						setElementSize(checkbox);

						if(index == 1) {
							initHiddenField(checkbox);
							// The marker field, named after the parameter and holding an empty
							// value, is added to the first box only.
							checkbox.setHiddenField("__PARAMETER_CHECKBOX__" +
								name, "");
						}

						return checkbox;
					}
				}
				else if(style == 5) {
					if(index == 0) {
						index++;

						Date fvalue = null;
						String value = null;

						// Any non-Date selection is parsed from its text form. With no selection,
						// the default value is parsed.
						if(selected != null && selected.length > 0 &&
							selected[0] != null)
						{
							if(selected[0] instanceof Date) {
								fvalue = (Date) (selected[0]);
							}
							else if(selected[0] != null) {
								value = selected[0].toString();
							}
						}
						else {
							value = defval;
						}

						try {
							if(fvalue == null) {
								fvalue = (Date) Tool.getData(type.getType(), value);
							}
						}
						catch(Exception e) {
							// A parse failure falls back to the current date and time.
							fvalue = new Date();
						}

						DateComboElement date = new DateComboElementDef(
							getReport(), form, name, fvalue);

						// The type decides which parts the combo prompts for; other types keep the
						// combo's own settings.
						if(Tool.equals(type.getType(), "date")) {
							date.setPromptTime(false);
							date.setPromptDate(true);
						}
						else if(Tool.equals(type.getType(), "time")) {
							date.setPromptTime(true);
							date.setPromptDate(false);
						}
						else if(Tool.equals(type.getType(), "timeInstant")) {
							date.setPromptTime(true);
							date.setPromptDate(true);
						}

						date.setSubmitOnChange(submitOnChange);
						date.setOptional(optional);
						initHiddenField(date);
						setElementSize(date);
						return date;
					}
				}

				return null;
			}

			public void reset() {
				index = 0;
			}

			int index = 0;
		};
	}

	/**
	 * Initialize hidden fields in sub elements.
	 */
	private void initHiddenField(FieldElement elem) {
		// Copies every hidden field of the parameter into the sub-element, in the map's key order.
		Enumeration names = getHiddenFieldNames();

		while(names.hasMoreElements()) {
			String name = (String) names.nextElement();

			elem.setHiddenField(name, getHiddenField(name));
		}
	}

	private void setElementSize(FieldElement elem) {
		// Without a size, the sub-element keeps its own. Otherwise the size is truncated to whole
		// units, e.g. a width of 120.6 becomes 120.
		if(getInfo() != null && getInfo().getSize() != null) {
			Size size = getInfo().getSize();
			elem.setSize(new Size((int) size.width, (int) size.height, 72));
		}
	}

	/**
	 * Default form name passed to every sub-element.
	 */
	private String form = "Form";
	private Object[] selected = null;
	private BindableTabularElementDef bindable;
	private OrderedMap hiddenFields;
}
