/*
 * Extends the base report-type dialog with a "Register as a Replet" checkbox and, only when
 * Designer.isSree() is true, a run-options pane. The pane's state is mirrored into static flags on
 * NewTemplateWizard2 by item listeners, so the choices outlive the dialog. Debug run may be chosen
 * only while register is checked. The last three getters read those static flags, so they report
 * the last values written by any instance.
 */
package fendato.sree.jbuilder;

import fendato.report.ReportSheet;
import fendato.report.design.Designer;
import fendato.report.jbuilder.JBReportTypeDialog;
import fendato.util.Catalog;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * This dialog is used to select which type of report to create.
 * 
 */

public class JBReportTypeDialog2 extends JBReportTypeDialog {
	/**
	 * Create a new report type dialog.
	 */
	public JBReportTypeDialog2() {
		super();

		// Outside Sree mode the register checkbox is never placed on screen, so isRegisterSelected
		// keeps returning its initial false.
		if (Designer.isSree()) {
			final RunRepletPane runpane = new RunRepletPane();
			// Register starts unchecked, so debug run starts disabled and false; the runtime and
			// app-server flags are seeded from the pane's initial radio state.
			runpane.enableDebugrunCB(false);
			NewTemplateWizard2.isDebugrun = false;
			NewTemplateWizard2.isRuntimeSelected = runpane.getRuntimeRB().isSelected();
			NewTemplateWizard2.isLaunchAppServer = runpane.getAppServerRB().isSelected();

			register.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					runpane.enableDebugrunCB(register.isSelected());
					// Unchecking register clears a checked debug run so the flag cannot stay true
					// while its checkbox is disabled; the flag is then re-read below.
					if (!register.isSelected() && runpane.getDebugRunCB().isSelected())
						runpane.getDebugRunCB().setSelected(false);
					NewTemplateWizard2.isDebugrun = runpane.getDebugRunCB().isSelected();
					// Runtime and app-server choices are copied only while debug run is on;
					// otherwise the flags keep their earlier values.
					if (NewTemplateWizard2.isDebugrun) {
						NewTemplateWizard2.isRuntimeSelected = runpane.getRuntimeRB().isSelected();
						NewTemplateWizard2.isLaunchAppServer = runpane.getAppServerRB().isSelected();
					}
				}
			});

			runpane.getDebugRunCB().addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					NewTemplateWizard2.isDebugrun = runpane.getDebugRunCB().isSelected();
					if (NewTemplateWizard2.isDebugrun) {
						NewTemplateWizard2.isRuntimeSelected = runpane.getRuntimeRB().isSelected();
						NewTemplateWizard2.isLaunchAppServer = runpane.getAppServerRB().isSelected();
					}
				}
			});

			// Each radio listener copies both flags whichever button fired, and does so whether or
			// not debug run is on.
			runpane.getRuntimeRB().addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					NewTemplateWizard2.isRuntimeSelected = runpane.getRuntimeRB().isSelected();
					NewTemplateWizard2.isLaunchAppServer = runpane.getAppServerRB().isSelected();
				}
			});

			runpane.getAppServerRB().addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					NewTemplateWizard2.isRuntimeSelected = runpane.getRuntimeRB().isSelected();
					NewTemplateWizard2.isLaunchAppServer = runpane.getAppServerRB().isSelected();
				}
			});

			// Register sits above the run pane, and both go below the base dialog's content.
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(register, BorderLayout.NORTH);
			panel.add(runpane, BorderLayout.WEST);
			getContentPane().add(panel, BorderLayout.SOUTH);
		}
	}

	/**
	 * Get the report.
	 */
	public ReportSheet getReport() {
		return super.getReport();
	}

	/**
	 * Get the register selected state.
	 */
	public boolean isRegisterSelected() {
		return register.isSelected();
	}

	/**
	 * Static, so this is shared by every dialog instance and by NewTemplateWizard2.
	 */
	public boolean isDebugRunSelected() {
		return NewTemplateWizard2.isDebugrun;
	}

	public boolean isRuntimeSelected() {
		return NewTemplateWizard2.isRuntimeSelected;
	}

	public boolean isLaunchAppServer() {
		return NewTemplateWizard2.isLaunchAppServer;
	}

	JCheckBox register = new JCheckBox(
		Catalog.getString("Register as a Replet"), false);
}
