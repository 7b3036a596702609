package fendato.util.gui;

import fendato.util.Catalog;
import fendato.util.script.ScriptEnv;
import fendato.util.script.ScriptEnvRepository;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;

/** 
 * A dialog to edit a script or sql expression in a single script panel.
 *
 * @see ScriptDialog
 * @see ScriptPanel
 */
public class SimpleScriptDialog extends ScriptDialog {
	/**
	 * Constructor.
	 * @param component parent component.
	 * @param sql to indicate if it is a sql expression or normal script.
	 */
	public SimpleScriptDialog(Component component, boolean sql) {
		// listOnly defaults to true, which adds the SQL function tree.
		this(component, sql, true);
	}

	/**
	 * Constructor.
	 * @param component parent component.
	 * @param sql to indicate if it is a sql expression or normal script.
	 */
	public SimpleScriptDialog(Component component, boolean sql, boolean listOnly) {
		super(component);
		this.sql = sql;
		init(listOnly, true);
	}
	
	/**
	 * Initialize the elements.
	 */
	private void init(boolean listOnly, boolean iconScripts) {
		// script panel
		script = new ScriptPanel(true, iconScripts, true);
		// This replaces the panel from the field initializer. setOptions and setScriptTrees below
		// both use it, so it must be created first.
		getContentPane().add(script, BorderLayout.CENTER);

		bar.add(new JSeparator(JSeparator.VERTICAL) {
			public Dimension getMaximumSize() {
				return new Dimension(7, 25);
			}
		});

		cancelB = new JButton(Catalog.getCatalog().getString("Cancel"));
		cancelB.setToolTipText(Catalog.getCatalog().getString("Cancel"));
		cancelB.addMouseListener(Common2D.armListener);
		bar.add(new JLabel("  "));
		bar.add(cancelB);
		cancelB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});

		getContentPane().add(bar, BorderLayout.NORTH);

		// read global options
		setOptions();

		// key event (ctrl+f; ctrl+s)
		Common2D.addKeyListener(getContentPane(), new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				if(evt.isControlDown()) {
					if(evt.getKeyCode() == KeyEvent.VK_F) {
						// Both shortcuts invoke listeners from ScriptDialog with a null event.
						// Only Ctrl+S is consumed.
						searchOptionListener.actionPerformed(null);
					}
					else if(evt.getKeyCode() == KeyEvent.VK_S) {
						saveListener.actionPerformed(null);
						evt.consume();
					}
				}
			}
		});

		setScriptTrees(sql, listOnly);

		// create script environment
		scriptenv = ScriptEnvRepository.getScriptEnv();
		// The environment is created after the trees are set, so the field-array constructors can
		// only fill it once init returns.
		scriptenv.setSQL(sql);
		script.setScriptEnv(scriptenv);

		if(sql) {
			setDialogType(ScriptDialog.SQL);
			// SQL expressions are never validated, and update skips check for them as well.
			checkB.setEnabled(false);
		}

		// The size saved by dispose is restored here. It falls back to 750x580.
		psize = DesignEnv.getDimension("simplescript.dialog.size");

		if(psize == null) {
			psize = new Dimension(750, 580);
		}

		setTitle(Catalog.getCatalog().getString("Script: Field"));
	}

	/**
	 * Constructor.
	 * @param component parent component.
	 * @param sql to indicate if it is a sql expression or normal script.
	 */
	public SimpleScriptDialog(Component component, String[] flds, boolean sql) {
		this(component, flds, sql, true);
	}

	/**
	 * Constructor.
	 * @param component parent component.
	 * @param sql to indicate if it is a sql expression or normal script.
	 */
	public SimpleScriptDialog(Component component, String[] flds, boolean sql, boolean listOnly) {
		this(component, sql, listOnly);

		scriptenv.put("field", flds);
		script.setPropertyTree(flds);
	}

	/**
	 * Constructor.
	 * @param component parent component.
	 * @param sql to indicate if it is a sql expression or normal script.
	 */
	public SimpleScriptDialog(Component component, String[] flds,
							  boolean sql, boolean listOnly, boolean iconScripts) {
		// Repeats the work of the other constructors so that iconScripts can be passed to init.
		super(component);
		this.sql = sql;
		init(listOnly, iconScripts);

		scriptenv.put("field", flds);
		script.setPropertyTree(flds);
	}

	/**
	 * Get the preferred size.
	 */
	public Dimension getPreferredSize() {
		return psize;
	}

	/**
	 * Add a script object.
	 * @param name object name.
	 * @param obj object instance.
	 */
	public void addScriptObject(String name, Object obj) {
		scriptenv.put(name, obj);
	}

	/**
	 * Overridable method to validate the script.
	 */
	public boolean update() {
		return update(true);
	}

	/**
	 * Overridable method to validate the script.
	 */
	public boolean update(boolean check) {
		if((!sql && !check(script))) {
			return false;
		}

		// Clearing the changed flag keeps close from asking to save again.
		ok = true;
		script.setChanged(false);
		return true;
	}
	
	protected void setScriptTrees(boolean sql) {
		setScriptTrees(sql, true);
	}

	/**
	 * Config the built-in scripting trees.
	 */
	protected void setScriptTrees(boolean sql, boolean listOnly) {

		// Only SQL dialogs get built-in trees. Non-SQL dialogs get none.
		if (sql) {
			String[][] types = null;

			if (listOnly) {
				String[] desc = { "/fendato/report/design/sqlFunctions.tree" };
				script.setFunctionTree(desc);
			}

			String[] desc = { "/fendato/report/design/sqlOperators.tree" };
			script.setOperatorTree(desc);
		}
	}

	/**
	 * Get the current script panel.
	 */
	public ScriptPanel getCurrentScriptPanel() {
		return script;
	}

	/**
	 * Overrideable method to set options.
	 */
	public void setOptions() {
		if(DesignEnv.getProperty("script.line.numbers", "false").equals("true")) {
			script.setShowLineNumbers(true);
		}
		else {
			script.setShowLineNumbers(false);
		}
	}

	/**
	 * Get the script text.
	 */
	public String getScript() {
		return script.getText();
	}

	/**
	 * Set the script text.
	 */
	public void setScript(String value) {
		script.setText(value);
	}

	/**
	 * Close this dialog.
	 */
	public boolean close() {
		if(script.isChanged()) {
			int option = GuiTool.showConfirmDialog(this, 
				Catalog.getCatalog().getString("common.saveChange"));

			// 0 saves through okListener. 2 aborts and leaves the dialog open. Any other answer
			// discards the changes. cancel runs in every case that does not abort.
			switch(option) {
			case JOptionPane.YES_OPTION:
				okListener.actionPerformed(null);  
				break;
			case JOptionPane.CANCEL_OPTION:
				return false;
			default:
				break;
			}
		}

		cancel();

		return true;
	}
	
	/**
	 * Dispose the dialog.
	 */
	public void dispose() {
		script.dispose();

		// Saved as "WxH" for the next dialog to read.
		Dimension psize = getSize();
		DesignEnv.setProperty("simplescript.dialog.size", 
							   psize.width + "x" + psize.height);

		super.dispose();
	}
	
	protected ScriptEnv scriptenv = null;
	protected ScriptPanel script = new ScriptPanel();
	protected JButton cancelB = null;
	private Dimension psize;
	private boolean sql;
}
