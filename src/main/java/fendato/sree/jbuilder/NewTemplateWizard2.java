/*
 * Extends the report template wizard so that, after the parent wizard has run in the Sree edition,
 * a non-bean report is saved and can be registered as a replet. The user's choices are read from
 * the inherited dialog field. Any run tags are passed to RunRepletPane. createNode and getReport
 * only delegate to the parent, giving NewRepletWizard a way to open its generated source file.
 */
package fendato.sree.jbuilder;

import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.Node;
import com.borland.primetime.vfs.Url;
import com.borland.primetime.wizard.WizardAction;
import com.borland.primetime.wizard.WizardHost;
import com.borland.primetime.wizard.WizardPage;

import fendato.report.BeanSheet;
import fendato.report.ReportSheet;
import fendato.report.design.Designer;
import fendato.report.jbuilder.NewTemplateWizard;
import fendato.sree.design.ide.SRProject2;
import fendato.util.Catalog;

import java.io.File;

import javax.swing.JOptionPane;

public class NewTemplateWizard2 extends NewTemplateWizard
{
	public static final WizardAction WIZARD_StyleReport = NewTemplateWizard.WIZARD_StyleReport;

	public NewTemplateWizard2()
	{
		super();
	}

	/**
	 * Runs the template wizard, then saves and optionally registers the template as a replet.
	 */
	public WizardPage invokeWizard(WizardHost host)
	{
		super.invokeWizard(host);
		// Outside the Sree edition the parent wizard's result stands and nothing is saved or
		// registered here.
		if(!Designer.isSree()) return null;
		// if runtime is selected but the template is not registered,
		// warn that it can't be viewed as a replet
		if(!dialog.isRegisterSelected() && dialog.isRuntimeSelected())
		{
			// This warning is informational; saving still continues below.
			JOptionPane.showMessageDialog(dialog, 
				Catalog.getString("You cannot Execute/Debug and View a Report as a Replet if it is not Registered !"),
				Catalog.getString("Warning"), JOptionPane.WARNING_MESSAGE);
		}
		
		ReportSheet report = getReport();
		// Nothing is saved when the wizard produced no report or produced a BeanSheet.
		if(report != null && !(report instanceof BeanSheet))
		{
			Browser activeBrowser = Browser.getActiveBrowser();
			// The cast assumes the active user project is a JBuilder project.
			JBProject activeProject = (JBProject) activeBrowser.getActiveUserProject();
			
			String cdir = activeProject.getProjectPath().getFileObject().getAbsolutePath();
            // The environment is initialized from the project path before the save and
            // registration dialogs run.
            SRProject2.initEnv(cdir);
			SaveRepletFileDialog fdlg = new SaveRepletFileDialog(
				Browser.getActiveBrowser(),
				Catalog.getString("Save Template File"), true, getReport());
			fdlg.show();
			// The file name from the save dialog is what gets registered.
			String filename = fdlg.getFileName();

			if(dialog.isRegisterSelected())
			{
				JBRegistrationDialog jdlg = new JBRegistrationDialog(filename, 
					16, cdir);
				jdlg.show();
				repName = jdlg.getRepletName();
				// Run tags are set only for a registered report with Debug Run selected.
				if (dialog.isDebugRunSelected())
					RunRepletPane.setRuntimeTags(repName,
						dialog.isRuntimeSelected(),
						dialog.isLaunchAppServer());
			}
		}
		
		return null;
	}

	protected static boolean isDebugrun = false;
	protected static boolean isRuntimeSelected = false;
	protected static boolean isLaunchAppServer = false;
	private static String UNTITLED_FILE = "untitled.srt";

	private Browser browser = Browser.getActiveBrowser();
	private File file;
	private String repName = "";

	public Node createNode(Url podUrl)
	{
		return super.createNode(podUrl);
	}

	public void createNode(String argStr)
	{
		super.createNode(argStr);
	}

	public ReportSheet getReport()
	{
		return super.getReport();
	}
}
