/*
 * Shows a modal list of the scheduled task names for the viewer's principal, loaded once in the
 * constructor from the repository, in a four-column table of name, last run status, next run time
 * and condition type. New and Edit open TaskDialog, and Delete removes a task after confirmation.
 * Each of them then disposes this dialog and opens a fresh one so the list is reloaded. A
 * selection listener enables Edit and Delete only while a row inside the tasks array is selected.
 * Cell values are looked up again from the repository and schedule manager each time the table
 * asks for them.
 */
package fendato.sree.viewer;

import fendato.sree.RepletRepository;
import fendato.sree.SreeLog;
import fendato.sree.schedule.CompletionCondition;
import fendato.sree.schedule.ScheduleCondition;
import fendato.sree.schedule.ScheduleManager;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.schedule.TaskActivity;
import fendato.sree.schedule.TimeCondition;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.gui.Common2D;
import fendato.util.gui.GuiTool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Show scheduled tasks list.
 */
class ScheduleDialog extends JDialog
{
	/**
	 * Show Schedule Dialog
	 */
	public static void showDialog(Viewer parent) {
		// Builds a new dialog on each call, which the button listeners rely on to show a reloaded
		// list.
		Tool.show(new ScheduleDialog(parent));
	}

	/**
	 * Constructor.
	 */
	public ScheduleDialog(Viewer parent)
	{
		super(Common2D.findFrame(parent));

		this.viewer = parent;

		engine = parent.getRepletRepository();
		catalog = Catalog.getCatalog(parent.getPrincipal());

		// Get a list of scheduled tasks
		try {
			// If loading fails, tasks keeps its empty initial array, so the table shows no rows
			// and Edit and Delete stay disabled.
			tasks = engine.getScheduleTasks(parent.getPrincipal());
		}
		catch(IOException e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
		
		// notask is the message shown when Edit or Delete find no valid selected row.
		notask = catalog.getString("Schedule Tasks");
		
		setTitle(catalog.getString("Schedule Tasks"));
		setModal(true);

		getContentPane().setLayout(new BorderLayout());

		newB = new JButton(catalog.getString("New"));
		editB = new JButton(catalog.getString("Edit"));
		deleteB = new JButton(catalog.getString("Delete"));
		closeB = new JButton(catalog.getString("Close"));

		taskslist = new JTable(new ScheduleModel());
		// prevent multiple selection.
		taskslist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane p = new JScrollPane(taskslist);
		p.setPreferredSize(new Dimension(600, 380));
		// Column indexes 0 to 3 match the four columns reported by ScheduleModel.
		taskslist.getColumnModel().getColumn(0).setPreferredWidth(180);
		taskslist.getColumnModel().getColumn(1).setPreferredWidth(90);
		taskslist.getColumnModel().getColumn(2).setPreferredWidth(200);
		taskslist.getColumnModel().getColumn(3).setPreferredWidth(140);

		JPanel pm0 = new JPanel();
		pm0.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));
		pm0.add(new JLabel(catalog.getString("Scheduled Tasks") + ": "));

		getContentPane().add(pm0,BorderLayout.NORTH);
		getContentPane().add(p,BorderLayout.CENTER);

		JPanel pm = new JPanel();
		pm.add(newB);
		newB.addActionListener(newListener);
		pm.add(editB);
		editB.addActionListener(editListener);
		pm.add(deleteB);
		deleteB.addActionListener(deleteListener);
		JButton close = new JButton(catalog.getString("Close"));
		pm.add(close);
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		});
		getContentPane().add(pm,BorderLayout.SOUTH);

		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				dispose();
			}
		});

		taskslist.getSelectionModel().addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					setEnabled();
				}
			}
		);
		// Called once here so Edit and Delete start disabled, since no row is selected yet.
		setEnabled();
	}

	ActionListener newListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			// Passes null as the task; once the call returns, this dialog is replaced by a new one
			// so the table reflects any change.
			TaskDialog.showDialog(ScheduleDialog.this, null, viewer);
			dispose();
			ScheduleDialog.showDialog(viewer);
		}
	};

	ActionListener editListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			int sel = taskslist.getSelectedRow();
			try {
				// getSelectedRow returns -1 with no selection, so this bound check guards the
				// tasks[sel] lookup below.
				if(sel < 0 || sel >= tasks.length) {
					showMessage(notask);
					return;
				}
				TaskDialog.showDialog(ScheduleDialog.this, 
						engine.getScheduleTask(tasks[sel]), viewer);
				dispose();
				ScheduleDialog.showDialog(viewer);
			}
			catch(Exception e) {
				// Any failure loading the task or opening the dialog is reported by its text, and
				// this dialog stays open.
				showMessage(e.toString());
			}
		}
	};

	ActionListener deleteListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			int sel = taskslist.getSelectedRow();
			String smsg = catalog.getString("viewer.scheduleDialog.removeTask");
			if(sel < 0 || sel >= tasks.length) {
				showMessage(notask);
				return;
			}
			// The task is removed only if the user answers Yes; on failure the error is logged and
			// shown, and the old list stays on screen.
			if(confirmMessage(smsg)) {
				try {
					engine.removeScheduleTask(viewer.getPrincipal(), tasks[sel]);
					dispose();
					ScheduleDialog.showDialog(viewer);
				}
				catch(Exception e) {
					SreeLog.print(e, SreeLog.ERROR);
					showMessage(e.toString());
				}
			}
		}
	};

	public void setEnabled() {
		int sel = taskslist.getSelectedRow();
		// With three tasks, row 2 enables the buttons while -1 (nothing selected) disables them.
		boolean enabled = sel >= 0 && sel < tasks.length;

		editB.setEnabled(enabled);
		deleteB.setEnabled(enabled);
	}

	private class ScheduleModel extends AbstractTableModel {
		public int getColumnCount() {
			return 4;
		}
		public int getRowCount() {
			return tasks.length;
		}
		public Object getValueAt(int r, int c) {
			switch (c)
			{
			case 0:
				return tasks[r];
			case 1: {
					// The activity is looked up by task name; a task with no recorded activity
					// shows an empty status.
					ScheduleManager sm = ScheduleManager.getScheduleManager();
					TaskActivity ta = (TaskActivity)
						sm.getScheduleActivities().get(tasks[r]);
					return ta == null ? "" : ta.getLastRunStatus();
				}
			case 2:
				try {
					ScheduleTask task = engine.getScheduleTask(tasks[r]);
					// The next time is computed from the current millisecond clock; a negative
					// result is shown as an empty cell, as is any lookup failure.
					long time = task.getRetryTime(System.currentTimeMillis());
					return time < 0 ? "" : new Date(time).toString();
				}
				catch(Exception e) {
					SreeLog.print(e, SreeLog.ERROR);
				} 
				return "";
			case 3:
				return getType(r);
			}
			return "";
		}

		public String getColumnName(int c)
		{
			switch(c) {
			case 0:
				return catalog.getString("Name");
			case 1:
				return catalog.getString("Last Run Status");
			case 2:
				return catalog.getString("Next Run Time");
			case 3:
				return catalog.getString("Type");
			}
			return null;
		}

		private String getType(int r) {
			ScheduleTask task = null;
			ScheduleCondition cond = null;

			try {
				task = engine.getScheduleTask(tasks[r]);
			}
			catch(IOException e) {
				SreeLog.print(e, SreeLog.ERROR);
				return "";
			}

			// A task with several conditions gets a fixed label; otherwise only its first
			// condition decides the type.
			if(task.getConditionCount() > 1) {
				return "More than one condition";
			}

			cond = task.getCondition(0);
			if(cond instanceof TimeCondition) {
				TimeCondition timeCond = (TimeCondition) cond;

				// Checks run in order, so a fixed date wins over everything; e.g. no date, day of
				// month 0, week of month -1, week of year -1 and day of week 3 falls through to
				// Weekly, and all of them unset gives Daily.
				if(timeCond.getDate() != null) {
					return "At specific date";
				}
				else if(timeCond.getDayOfMonth() != 0 || 
					timeCond.getWeekOfMonth() >= 0) 
				{
					return "Monthly";
				}
				else if(timeCond.getWeekOfYear() >= 0) {
					return "Yearly";
				}
				else if(timeCond.getDayOfWeek() >= 0) {
					return "Weekly";
				}
				else {
					return "Daily";
				}
			}
			else if(cond instanceof CompletionCondition) {
				// The label names the task whose completion triggers this one.
				return "Completion of: " +
					((CompletionCondition) cond).getTaskName();
			}

			// Any other condition kind is labelled Unknown.
			return "Unknown";
		}
	}

	// display a message dialog with the specific msg.
	private void showMessage(String msg) {
		// Used for both validation messages and exception text, always with the catalog's Error
		// title.
		GuiTool.showMessageDialog(this, msg, catalog.getString("Error"),
			JOptionPane.ERROR_MESSAGE);
	}

	// display a confirm message dialog with the specific msg (yes/no), and
	// return true if user click Yes button.
	private boolean confirmMessage(String msg) {
		return GuiTool.showConfirmDialog(this, msg, catalog.getString(
			"Confirmation"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	// GUI
	private JButton newB = null;
	private JButton editB = null;
	private JButton deleteB = null;
	private JButton closeB = null;
	private JTable taskslist;

	private RepletRepository engine = null;	
	private Viewer viewer = null;
	private Catalog catalog = null;
	/**
	 * Starts as an empty array so the row count and bound checks work even when loading fails.
	 */
	private String[] tasks = new String[0];
	private String notask = null;
}
