/*
 * Builds a modal dialog that shows one input component per report parameter and turns the user's
 * entries into a RepletRequest. The static showDialog either builds this dialog or, through
 * reflection, a custom dialog class named by the parameters, then shows it and asks it for the
 * request. The constructor fills the shared fields array (one slot per parameter index) through
 * the inner Pane, and getRepletRequest later reads the same slots back, converting each
 * component's state to a parameter value by component type. The OK button first runs verify so
 * that unparsable text keeps the dialog open, while Cancel and closing the window clear the ok
 * flag so that no request is returned.
 */
package fendato.sree.viewer;

import fendato.sree.AnalyticRepository;
import fendato.sree.RepletParameters;
import fendato.sree.RepletParameters.BooleanParameter;
import fendato.sree.RepletParameters.ChoiceParameter;
import fendato.sree.RepletParameters.DateParameter;
import fendato.sree.RepletParameters.DateTimeParameter;
import fendato.sree.RepletParameters.ListParameter;
import fendato.sree.RepletParameters.OptionParameter;
import fendato.sree.RepletParameters.Parameter;
import fendato.sree.RepletParameters.PasswordParameter;
import fendato.sree.RepletParameters.RadioParameter;
import fendato.sree.RepletParameters.SimpleParameter;
import fendato.sree.RepletParameters.TextAreaParameter;
import fendato.sree.RepletParameters.TimeParameter;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeLog;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.gui.Common2D;
import fendato.util.gui.GuiTool;
import fendato.util.internal.JTextField2;
import fendato.widget.DateCombo;
import fendato.widget.DateTimeCombo;
import fendato.widget.OptionBox;
import fendato.widget.RadioBox;
import fendato.widget.TimeSpinner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Format;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The default report execute request parameters dialog for an analytic
 * report.
 */
public class DefaultRequestDialog extends JDialog implements RequestDialog
{
	/**
	 * Show the request dialog.
	 * @param window <tt>Window</tt> context in which the dialog will be shown.
	 * @param params the report parameters.
	 */
	public static RepletRequest showDialog(Window window, RepletParameters params) {
		return showDialog(window, params, null, null);
	}
  /**
   * Show the request dialog.
   @param window <tt>Window</tt> context in which the dialog will be shown.
   @param engine <tt>RepletEngine</tt> used by the calling viewer.
   @param report the report name.
   @param params the report parameters.
   */
	public static RepletRequest showDialog(Window window, 
		RepletParameters params, RepletRepository engine, Object report)
	{
		// Stays null until a dialog is built; each failure path below falls back to the default
		// dialog, so it is never null at the cast.
		RequestDialog srcDialog = null;

		if(params.getRequestDialogClass() == null) {
			srcDialog = new DefaultRequestDialog(window, params, engine, report);
		}
		else {
			try {
				// Any failure to load the named class lands in the outer catch, which logs the
				// error and uses the default dialog.
				Class dialogClass = Class.forName(params.getRequestDialogClass());
				// Constructor signatures are tried from richest to simplest, and args holds the
				// matching argument lists at the same indexes.
				Class[][] ctypes = {
					{ Window.class, RepletParameters.class },
					{ Window.class },
					{}
				};
				Object[][] args = {
					{ window, params },
					{ window },
					{}
				};

				// The first constructor that exists and yields a RequestDialog wins; a class with
				// both a (Window) and a no-argument constructor gets the Window one.
				for(int i = 0; i < ctypes.length; i++) {
					try {
						Constructor constructor = dialogClass.getConstructor(ctypes[i]);
						srcDialog = (RequestDialog) constructor.newInstance(args[i]);
						break;
					}
					catch(ClassCastException e) {
						// A class whose instance is not a RequestDialog is logged here, and the
						// loop moves on to the next signature.
						SreeLog.print(e, SreeLog.ERROR);
					}
					catch(Exception e) {
						// ignore
					}
				}

				if(srcDialog == null) {
					SreeLog.print("Request dialog does not have an appropriate " +
						"constructor: " + params.getRequestDialogClass(), SreeLog.ERROR);
					srcDialog = new DefaultRequestDialog(window, params, engine, report);
				}
			}
			catch(Exception e) {
				SreeLog.print(e.toString(), SreeLog.ERROR);
				srcDialog = new DefaultRequestDialog(window, params, engine, report);
			}
		}

		// A custom dialog class must also extend Dialog, since the result is cast here to make it
		// modal and show it.
		Dialog dialog = (Dialog) srcDialog;

		dialog.setModal(true);
		Tool.show(dialog);

		// Reads the request only after showing the dialog; it is null when the user cancelled or
		// closed the window.
		return srcDialog.getRepletRequest();
	}

	/**
	 * Create a request dialog.
	 * @param window <tt>Window</tt> context in which the dialog will be shown.
	 * @param params the report parameters.
	 */
	public DefaultRequestDialog(Window window, RepletParameters params) {
		this(window, params, null, null);
	}

	/**
	 * Create a request dialog.
	 * @param window <tt>Window</tt> context in which the dialog will be shown.
	 * @param engine <tt>RepletEngine</tt> used by the calling viewer.
	 * @param report the report name.
	 * @param params the report parameters.
	 */
	public DefaultRequestDialog(Window window, RepletParameters params,
		RepletRepository engine, Object report)
	{
		// The dialog is parented to the frame that holds the given window.
		super(Common2D.findFrame(window));
		
		setTitle(Catalog.getCatalog().getString("Report Parameters"));

		// These must be set before the Pane is built below, because Pane reads params, fields,
		// engine and report while creating its components.
		this.params = params;
		this.report = report;
		this.engine = engine;
		// Holds the input component for each parameter at that parameter's index, including hidden
		// ones, so later reads can index it in parallel with params.
		fields = new Component[params.getParameterCount()];
		setModal(true);

		getContentPane().setLayout(new BorderLayout());
		// The window's size caps the scroll pane's preferred height, so a long parameter list
		// scrolls instead of outgrowing its window.
		getContentPane().add(new ScrollPane(new Pane(), window.getSize()),
							 BorderLayout.CENTER);

		JPanel box = new JPanel();
		box.add(okButton);
		// okListener and the buttons are field initializers, which run before this body, so they
		// already exist here and inside Pane.
		okButton.addActionListener(okListener);
		box.add(cancelButton);
		cancelButton.addActionListener(cancelListener);
		getContentPane().add(box, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window counts as a cancel, so getRepletRequest returns null.
				ok = false;
				dispose();
			}
		});

		addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent ke) {
				if(ke.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter activates Cancel only while Cancel has focus; otherwise it acts as OK.
					JButton button = cancelButton.hasFocus() ? cancelButton : okButton;
					button.doClick();
				}
			}
	
			public void keyReleased(KeyEvent ke) {}
			public void keyTyped(KeyEvent ke) {}
		});
	}
  
  /**
   * Checks only visible simple parameters that have a format, parsing their trimmed text; the
   * first failure throws ParseException and empty text is skipped.
   */
  public void verify() throws ParseException {
	new RepletRequest(params.getRequestName());
    
    for(int i = 0; i < params.getParameterCount(); i++) {
			Parameter param = params.getParameter(i);
      if(param instanceof SimpleParameter){
        if(!param.isVisible()) continue;
        Format format = ((SimpleParameter) param).format;
         // A simple parameter's slot always holds the text field Pane created for it, so this cast
         // holds.
         String val = ((JTextField)fields[i]).getText().trim();
        if(format != null){
          if(val.length() > 0){
            format.parseObject(val);
          }
        }
      }
    }      
  }

  /**
   * Get the report name and parameters.
   */
  public RepletRequest getRepletRequest() {
    // ok is true unless Cancel or window closing cleared it, so OK leaves it true.
    if(!ok){
      return null;
    }

	RepletRequest rep = new RepletRequest(params.getRequestName());
    
    for(int i = 0; i < params.getParameterCount(); i++) {
			Parameter param = params.getParameter(i);
			String name = param.name;

			// hiddenFields only holds defaults of simple parameters, so a hidden parameter of any
			// other kind finds null here and is not set.
			Object value = hiddenFields.get(name);
			// hidden
			if(!param.isVisible()) {
				// value may be explicitly set to null
				if(value != null){
				  rep.setParameter(name, value);
        }
			}
			else if(fields[i] instanceof JPasswordField) {
				// Password fields must be tested before plain text fields because JPasswordField
				// extends JTextField.
				value = ((JPasswordField) fields[i]).getText();
				rep.setParameter(name, value);
			}
			else if(fields[i] instanceof JTextArea) {
				// text area
				value = ((JTextArea) fields[i]).getText();
				rep.setParameter(name, value);
			}
			else if(fields[i] instanceof JTextField) {
				// text field
				JTextField field = (JTextField) fields[i];
				Format format = ((SimpleParameter)
					params.getParameter(i)).format;

        String val = field.getText().trim();
        
        if(format == null){
          // Empty text becomes null rather than an empty string.
          value = val.length() == 0 ? null : val;
          rep.setParameter(name, value);
        }
        else{
          try{
            // On a parse error the message is shown and this parameter is left unset, but the
            // request is still built and returned.
            value = val.length() == 0 ? null : format.parseObject(val);
            rep.setParameter(name, value);            
          }
          catch(Throwable ex){
            showMessage(ex.toString());
          }
        }
			}
			else if(fields[i] instanceof JCheckBox) {
				// check box
				JCheckBox box = (JCheckBox) fields[i];
				value = new Boolean(box.isSelected());
        rep.setParameter(name, value);
			}
			else if(fields[i] instanceof VComboBox) {
				// combo box
				VComboBox list = (VComboBox) fields[i];
				// Returns the value at the selected index, not the shown label.
				value = list.getSelectedValue();
        rep.setParameter(name, value);
			}
			else if(fields[i] instanceof JList) {
				// list
				JList list = (JList) fields[i];
				// VList maps indexes to values and returns an empty array for no selection, which
				// is stored as null.
				Object[] sel = list.getSelectedValues();
				value = (sel == null || sel.length == 0) ? null : sel;
        rep.setParameter(name, value);
			}
			else if(fields[i] instanceof RadioBox) {
				// radio
				RadioBox radio = (RadioBox) fields[i];
				value = radio.getSelectedItem();
        rep.setParameter(name, value);
			}
			else if(fields[i] instanceof OptionBox) {
				OptionBox opt = (OptionBox) fields[i];
				Object[] sel = opt.getSelectedObjects();
				// A selection holding just one null entry is also treated as no selection.
				value = sel == null || sel.length == 0 ||
					(sel.length == 1 && sel[0] == null) ? null : sel;
        rep.setParameter(name, value);
			}
			else if(fields[i] instanceof DateTimeCombo) {
				// date time combo
				Date date = ((DateTimeCombo) fields[i]).getDate();
				// The date components differ from the ones above: with no date the parameter is
				// left unset rather than set to null.
				value = date == null ? null : new Timestamp(date.getTime());

        if(value != null)
          rep.setParameter(name, value);
			}
			else if(fields[i] instanceof DateCombo) {
				// date combo
				Date date = ((DateCombo) fields[i]).getDate();
				value = date == null ? null :
					new java.sql.Date(date.getTime());
			
        if(value != null)
          rep.setParameter(name, value);
			}
			else if(fields[i] instanceof TimeSpinner) {
				// time spinner
				Date date = ((TimeSpinner) fields[i]).getDate();
				value = date == null ? null :
					new Time(date.getTime());
			
        if(value != null)
          rep.setParameter(name, value);
			}
    }

    return rep;
  }

	/**
	 * Scroll pane whose width follows its content (no horizontal bar) and whose height is capped
	 * by the window.
	 */
	private class ScrollPane extends JScrollPane {
		public ScrollPane(Component comp, Dimension max) {
			super(comp);
			this.comp = comp;
			this.max = max;
			setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
		}

		public Dimension getPreferredSize() {
			Dimension size = comp.getPreferredSize();

			// The 15 pixels leave room for borders and a scroll bar; e.g. content of 300x800 in a
			// 600-high window gives 315x550.
			return new Dimension(size.width + 15,
				Math.min(size.height + 15, max.height - 50));
		}

		Component comp;
		Dimension max;
	}

	/**
	 * Pane to display request parameters
	 */
	private class Pane extends JPanel {
		/**
		 * Create a request parameters pane.
		 */
		public Pane() {
			setLayout(new GridBagLayout());

			for(int i = 0; i < params.getParameterCount(); i++) {
				Parameter param = params.getParameter(i);
				// The alias, when present, replaces the parameter name as the shown label.
				String label = param.getAlias() == null ? param.name : param.getAlias();
				JLabel comp1 = null;
				JScrollPane comp = null;
				// constraints1 places the label right-aligned in the left column; constraints2
				// places the input left-aligned and ends the grid row with REMAINDER.
				GridBagConstraints constraints1 = new GridBagConstraints();
				GridBagConstraints constraints2 = new GridBagConstraints();
				constraints2.weighty = 1.0;
				constraints2.weightx = 1.0;
				constraints1.weighty = 1.0;
				constraints1.weightx = 1.0;
				constraints1.insets = new Insets(2, 10, 2, 5);
				constraints1.anchor = GridBagConstraints.EAST;
				constraints2.insets = new Insets(2, 5, 2, 10);
				constraints2.anchor = GridBagConstraints.WEST;
				constraints2.gridwidth = GridBagConstraints.REMAINDER;
				Object value = null;
				Format format = null;

				if(param instanceof SimpleParameter) {
					// simple (text)
					value = ((SimpleParameter) param).defaultValue;
					format = ((SimpleParameter) param).format;
					comp1 = new JLabel(label);
					JTextField field = new JTextField2(20);
					field.addActionListener(okListener);

					if(value != null) {
						// Array values and unformatted values are shown with toString; everything
						// else goes through the parameter's format, so verify can parse it back.
						field.setText(format == null || value instanceof Object[] ?
							value.toString() : format.format(value));
					}

					fields[i] = field;
					// The default is kept so a hidden simple parameter still sends it in
					// getRepletRequest.
					hiddenFields.put(param.name, value);
				}
				else if(param instanceof TextAreaParameter) {
					// text area
					comp1 = new JLabel(label);
					TextAreaParameter p = (TextAreaParameter) param;
					JTextArea area = new JTextArea(p.defaultValue, p.rows, p.cols);

					fields[i] = area;
				}
				else if(param instanceof PasswordParameter) {
					// password
					comp1 = new JLabel(label);
					JPasswordField field = new JPasswordField(20);

					// The default value must be a String or null, given this cast.
					field.setText((String) param.getDefaultValue());
					field.addActionListener(okListener);
					fields[i] = field;
				}
				else if(param instanceof BooleanParameter) {
					// boolean
					comp1 = new JLabel("");
					JCheckBox field = new JCheckBox(label);

					field.setSelected(((BooleanParameter) param).defaultValue);
					fields[i] = field;
				}
				else if(param instanceof ChoiceParameter) {
					// combo box (choices)
					ChoiceParameter p = (ChoiceParameter) param;
					// choices holds the shown labels and values the real values; the local names
					// are the other way round.
					Object[] valueList = p.choices;
					Object[] choiceList = p.values;

					// Missing arrays become empty so the components below get no items rather than
					// null.
					valueList = valueList == null ? new Object[0] : valueList;
					choiceList = choiceList == null ? new Object[0] : choiceList;
					value = p.defaultValue;
					comp1 = new JLabel(label);

					VComboBox box = new VComboBox(valueList, choiceList);

					fields[i] = box;

					if(value != null) {
						box.setSelectedValue(value);
					}
				}
				else if(param instanceof RadioParameter) {
					// radio
					RadioParameter p = (RadioParameter) param;
					Object[] valueList = p.choices;
					Object[] choiceList = p.values;

					valueList = valueList == null ? new Object[0] : valueList;
					choiceList = choiceList == null ? new Object[0] : choiceList;
					value = p.defaultValue;
					// The radio box carries the label as its title, so no separate JLabel is made
					// and comp1 stays null.
					RadioBox radio = new RadioBox(0, calcPerRow(valueList));
					radio.setTitle(label);

					for(int k = 0; k < valueList.length; k++) {
						// The values array needs at least as many entries as the choices array,
						// since it is indexed with the same k.
						radio.add(k, getChoiceString(valueList[k]),choiceList[k]);
					}

					if(value != null) {
						radio.setSelectedItem(value);
					}

					constraints2.fill = GridBagConstraints.BOTH;
					fields[i] = radio;
				}
				else if(param instanceof ListParameter) {
					// list (multiple choice)
					ListParameter p = (ListParameter) param;
					Object[] valueList = p.choices;
					Object[] choiceList = p.values;

					valueList = valueList == null ? new Object[0] : valueList;
					choiceList = choiceList == null ? new Object[0] : choiceList;
					Object[] values = p.defaultValue;
					comp1 = new JLabel(label);
					JList list = new VList(valueList, choiceList);

					fields[i] = list;

					// Only the list is wrapped in a fixed 180x60 scroll pane; comp is added to the
					// grid in place of the bare field.
					JScrollPane lscroll = new JScrollPane(fields[i]);
					lscroll.setPreferredSize(new Dimension(180, 60));
					comp = lscroll;

					if(values != null) {
						// A default with no match leaves its index at -1, which selects nothing.
						int[] indices = new int[values.length];

						// Each default entry must be non-null, since equals is called on it.
						for(int j = 0; j < values.length; j++) {
							indices[j] = -1;

							for(int k = 0; k < choiceList.length; k++) {
								// match on the real value first, then on the
								// string form of the values
								if(values[j].equals(choiceList[k]) || 
									Tool.equals(Tool.toString(values[j]),
									            Tool.toString(choiceList[k]))) {
									indices[j] = k;
									break;
								}
							}
						}

						list.setSelectedIndices(indices);
					}
				}
				else if(param instanceof OptionParameter) {
					// checkbox (multiple choice)
					OptionParameter p = (OptionParameter) param;
					Object[] valueList = p.choices;
					Object[] choiceList = p.values;

					valueList = valueList == null ? new Object[0] : valueList;
					choiceList = choiceList == null ? new Object[0] : choiceList;
					Object[] values = p.defaultValue;
					OptionBox opt = new OptionBox(0, calcPerRow(valueList));
					opt.setTitle(label);

					for(int k = 0; k < valueList.length; k++) {
						opt.add(k, getChoiceString(valueList[k]),choiceList[k]);
					}

					if(values != null) {
						// Each default is selected one at a time, so several can be checked
						// together.
						for(int k = 0; k < values.length; k++) {
							opt.setSelectedItem(values[k]);
						}
					}

					constraints2.fill = GridBagConstraints.BOTH;
					fields[i] = opt;
				}
				else if(param instanceof DateParameter) {
					// date combo
					value = ((DateParameter) param).defaultValue;
					comp1 = new JLabel(label);
					DateCombo field = new DateCombo();
					String datefmt = null;

					if(engine != null) {
						try {
							// The report's own date.format wins; when it is null or empty the
							// engine's format.date is used, and any error is logged and leaves the
							// component's default format.
							datefmt = ((AnalyticRepository) engine).
								getReportProperty(report, "date.format");
							datefmt = (datefmt == null || "".equals(datefmt)) ?
								engine.getProperty("format.date") : datefmt;
						}
						catch(Exception e) {
							SreeLog.print(e, SreeLog.ERROR);
						}
					}
					
					if(datefmt != null && !datefmt.equals("")) {
						field.setFormat(Tool.createDateFormat(datefmt, getReportLocale()));
					}
                    
					if(value != null) {
						field.setDate((Date) value);
					}

					fields[i] = field;
				}
				else if(param instanceof DateTimeParameter) {
					// date time combo
					value = ((DateTimeParameter) param).defaultValue;
					comp1 = new JLabel(label);
					DateTimeCombo field = new DateTimeCombo();
					String datefmt = null;

					if(engine != null) {
						try {
							// Same lookup as for dates, using date.time.format for the report and
							// format.date.time for the engine.
							datefmt = ((AnalyticRepository) engine).
								getReportProperty(report, "date.time.format");
							datefmt = (datefmt == null || "".equals(datefmt)) ?
								engine.getProperty("format.date.time") : datefmt;
						}
						catch(Exception e) {
							SreeLog.print(e, SreeLog.ERROR);
						}
					}
					
					if(datefmt != null && !datefmt.equals("")) {
						field.setFormat(Tool.createDateFormat(datefmt, getReportLocale()));
					}
                    
					if(value != null) {
						field.setDate((Date) value);
					}

					fields[i] = field;
				}
				else if(param instanceof TimeParameter) {
					// time spinner
					value = ((TimeParameter) param).defaultValue;
					comp1 = new JLabel(label);
					TimeSpinner field = new TimeSpinner();

					if(value != null) {
						field.setDate((Date) value);
					}

					fields[i] = field;
				}

				// Hidden parameters still get a component in fields but none is added to the pane,
				// so getRepletRequest reads their values from hiddenFields.
				if(!param.isVisible()) {
					continue;
				}

				if(comp1 != null) {
					add(comp1, constraints1);
				}

				add((comp == null) ? fields[i] : comp, constraints2);
			}
		}
	}
	
	/**
	 * Expects "language_country_variant", so "en_US_WIN" gives en, US and WIN. A value with a
	 * single underscore, such as "en_US", or just a language gives an empty variant or country.
	 * A missing property throws. The exception is logged and null is returned.
	 */
	private Locale getReportLocale() {
		// Without an engine there is no report property to read, so no locale is set and the date
		// format uses its default.
		if (engine == null) return null;
		try {
			String locale = ((AnalyticRepository)engine).getReportProperty(report, "Locale");
			int first = locale.indexOf("_");
			int last = locale.lastIndexOf("_");
			String language = first < 0 ? locale : locale.substring(0, first);
			String country = first < 0 ? "" :
				locale.substring(first + 1, last > first ? last : locale.length());
			String variant = last > first ? locale.substring(last + 1) : "";
	
			// An empty language, as in "_US", also yields null.
			return ("".equals(language)) ? null : new Locale(language, country, variant);
		} 
		catch (Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
			return null;
		}
	}
  	
	/**
	 * Calculate the items per row in an radio or option list.
	 */
	private int calcPerRow(Object[] list) {
		// Picks how many choices fit on a row from the longest label: every 10 characters drop one
		// column from 4, never below 1 nor above the number of choices.
		int maxlength = 0;

		for(int k = 0; k < list.length; k++) {
			maxlength = Math.max(maxlength, getChoiceString(list[k]).length());
		}

		// E.g. a longest label of 25 characters gives 4 - 2 = 2 per row; three labels under 10
		// characters give min(3, 4) = 3; an empty list gives 0.
		return Math.min(list.length, Math.max(1, 4 - maxlength / 10));
	}

	private void showMessage(String mess){
		GuiTool.showMessageDialog(this,
			mess, Catalog.getCatalog().getString("Warning"),
					JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Get the rendering string for a choice.
	 */
	private String getChoiceString(Object choice) {
		return (choice == null) ? "" : Tool.toString(choice);
	}

	/**
	 * Combo box to handle value list.
	 */
	private static class VComboBox extends JComboBox {
		/**
		 * Shows labels while keeping a parallel values array, so the selected index maps to a real
		 * value.
		 */
		public VComboBox(Object[] labels, Object[] values) {
			super(labels);
			this.values = values;
		}

		/**
		 * Set the selected value.
		 */
		public void setSelectedValue(Object value) {
			// Matches the first value equal by equals or by string form; with no match the current
			// selection is kept. value must not be null.
			for(int i = 0; i < values.length; i++) {
				// match on the real value first, then on the string form
				// of the values
				if(value.equals(values[i]) || Tool.equals(Tool.toString(value),
				  Tool.toString(values[i]))) {
					setSelectedIndex(i);
					break;
				}
			}
		}

		/**
		 * Get the selected value.
		 */
		public Object getSelectedValue() {
			int idx = getSelectedIndex();
			// No selection, index -1, gives null.
			return (idx < 0) ? null : values[idx];
		}

		private Object[] values;
	}

	/**
	 * List to handle value list.
	 */
	private static class VList extends JList {
		public VList(Object[] labels, Object[] values) {
			super(labels);
			this.values = values;
		}

		/**
		 * Get the selected values.
		 */
		public Object[] getSelectedValues() {
			// Returns the real values for the selected indexes in index order, or an empty array
			// when nothing is selected.
			int[] indices = getSelectedIndices();
			Object[] vals = new Object[indices.length];

			for(int i = 0; i < vals.length; i++) {
				vals[i] = values[indices[i]];
			}

			return vals;
		}

		private Object[] values;
	}

	ActionListener okListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
      try{
        // A parse failure skips dispose, so the dialog stays open with a warning and ok stays true
        // for a later try.
        verify();
				dispose();
      }
      catch(ParseException ex){
        showMessage(Catalog.getCatalog().getString(
			"common.dataFormatErrorParam", ex.getMessage()));
      }
		}
	};

	ActionListener cancelListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Clearing ok before dispose makes getRepletRequest return null.
			ok = false;
			dispose();
		}
	};

	private static final long DAY = 86400000L;
	private RepletParameters params;
	private RepletRepository engine;
	private Object report;
	private Component[] fields;
	/**
	 * Maps parameter name to the default of each simple parameter, filled while Pane is built.
	 */
	private Map hiddenFields = new HashMap();
	/**
	 * Starts true so that closing through OK yields a request; only Cancel and window closing set
	 * it false.
	 */
	private boolean ok = true;
	private JButton okButton = 
		new JButton(Catalog.getCatalog().getString("OK"));
	private JButton cancelButton = 
		new JButton(Catalog.getCatalog().getString("Cancel"));
}
