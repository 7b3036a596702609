/*
 * JBuilder OpenTool that, at activation phase 4 and with a valid install key, adds project actions
 * for registering report templates, making a war file and deploying. In Sree mode it also replaces
 * Run Project and adds control-insert menu items. The registration and deploy actions first gather
 * the project's StyleReport file nodes as root-relative template paths through setTemplates. They
 * then pass an SRProject2 to the registration dialog, or a WizardModel filled by
 * JBSRProject.configDeploy to the WUtil dialogs. Action classes are resolved lazily into static
 * fields through loadClass.
 */
package fendato.sree.jbuilder;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.runtime.RuntimeActionPool;
import com.borland.primetime.actions.ActionGroup;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserAction;
import com.borland.primetime.ide.BrowserIcons;
import com.borland.primetime.ide.ContextActionProvider;
import com.borland.primetime.ide.ProjectView;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import fendato.report.design.Designer;
import fendato.report.design.action.DesignAction;
import fendato.report.jbuilder.BrowserActionWrapper;
import fendato.report.jbuilder.JBuilderError;
import fendato.report.jbuilder.MenuAddin;
import fendato.report.jbuilder.SRInstallKey;
import fendato.report.jbuilder.StyleReportFileNode;
import fendato.sree.design.ide.SRProject2;
import fendato.sree.wizard.WUtil;
import fendato.sree.wizard.WizardModel;
import fendato.util.Catalog;

import java.io.File;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;

/**
 * This class adds the StyleReport registration and deployment menu items.
 */
public class MenuAddin2 implements ContextActionProvider {
    /**
     * Module activation handler.
     * @param phase activation phase.
     * @param minorVersion minor version number.
     */
    public static void initOpenTool(byte phase, byte minorVersion) {
	// Every other phase is ignored, so menus are registered once, at phase 4.
	if(phase == 4) {
	    SRInstallKey key = SRInstallKey.getSRInstallKey(Browser.getActiveBrowser());
	    
  	    // With an invalid key nothing is registered, including the context action provider.
  	    if(!key.isValidKey()) {
  	    	return;
  	    }
	    // register project context action
	    ProjectView.registerContextActionProvider(new MenuAddin2());

            if (Designer.isSree()) {
                // The stock Run Project action is swapped for this module's own, inserted at index
                // 0 so it stays first in the group.
                JBuilderMenu.GROUP_RunLaunch.remove(RuntimeActionPool.
			    ACTION_RunProject);
                JBuilderMenu.GROUP_RunLaunch.add(0, new RunProjectAction(Catalog.getString("Run Project"), 'n', Catalog.getString("Run Project"), BrowserIcons.ICON_RUN));
                // The icon is loaded as a resource relative to the Activator class, so that class
                // must be on the class path or loadClass throws NoClassDefFoundError.
                JBuilderMenu.GROUP_RunLaunch.add(
                new RunProjectAction(Catalog.getString("Launch Enterprise Manager"), 'e', 
                
                Catalog.getString(
                "Launch Enterprise Manager"), 
                                     new ImageIcon(
				                     ((activatorClass == null) ? (activatorClass = loadClass("fendato.sree.adm.Activator")) : activatorClass).getResource("images/adm16.gif")),true));
                // Each menu item wraps the DesignAction found for the class; the class object is
                // cached in its static field on first use.
                MenuAddin.GROUP_SR_Insert_Control.add(new BrowserActionWrapper(DesignAction.findAction(((buttonActionClass == null) ? (buttonActionClass = loadClass("fendato.report.design.action.ButtonAction")) : buttonActionClass)), BrowserActionWrapper.MENU_ITEM));
                MenuAddin.GROUP_SR_Insert_Control.add(new BrowserActionWrapper(DesignAction.findAction(((imageButtonActionClass == null) ? (imageButtonActionClass = loadClass("fendato.report.design.action.ImageButtonAction")) : imageButtonActionClass)), BrowserActionWrapper.MENU_ITEM));
                MenuAddin.GROUP_SR_Insert_Control.add(new BrowserActionWrapper(DesignAction.findAction(((checkBoxActionClass == null) ? (checkBoxActionClass = loadClass("fendato.report.design.action.CheckBoxAction")) : checkBoxActionClass)), BrowserActionWrapper.MENU_ITEM));
                MenuAddin.GROUP_SR_Insert_Control.add(new BrowserActionWrapper(DesignAction.findAction(((radioActionClass == null) ? (radioActionClass = loadClass("fendato.report.design.action.RadioAction")) : radioActionClass)), BrowserActionWrapper.MENU_ITEM));
                MenuAddin.GROUP_SR_Insert_Control.add(new BrowserActionWrapper(DesignAction.findAction(((choiceActionClass == null) ? (choiceActionClass = loadClass("fendato.report.design.action.ChoiceAction")) : choiceActionClass)), BrowserActionWrapper.MENU_ITEM));
                MenuAddin.GROUP_SR_Insert_Control.add(new BrowserActionWrapper(DesignAction.findAction(((textFieldActionClass == null) ? (textFieldActionClass = loadClass("fendato.report.design.action.TextFieldAction")) : textFieldActionClass)), BrowserActionWrapper.MENU_ITEM));
                MenuAddin.GROUP_SR_Insert_Control.add(new BrowserActionWrapper(DesignAction.findAction(((textAreaActionClass == null) ? (textAreaActionClass = loadClass("fendato.report.design.action.TextAreaAction")) : textAreaActionClass)), BrowserActionWrapper.MENU_ITEM));
                // The control group is nested only after it is filled; the section groups below
                // are chained the same way, innermost first.
                MenuAddin.GROUP_SR_Insert2.add(MenuAddin.GROUP_SR_Insert_Control);
                MenuAddin.GROUP_SR_Section_Insert1.add(new BrowserActionWrapper(DesignAction.findAction(((sectionButtonActionClass == null) ? (sectionButtonActionClass = loadClass("fendato.report.design.action.SectionButtonAction")) : sectionButtonActionClass)), BrowserActionWrapper.MENU_ITEM));
                MenuAddin.GROUP_SR_Section_Insert1.add(new BrowserActionWrapper(DesignAction.findAction(((sectionImageButtonActionClass == null) ? (sectionImageButtonActionClass = loadClass("fendato.report.design.action.SectionImageButtonAction")) : sectionImageButtonActionClass)), BrowserActionWrapper.MENU_ITEM));
                MenuAddin.GROUP_SR_Section_Insert1.add(new BrowserActionWrapper(DesignAction.findAction(((sectionCheckBoxActionClass == null) ? (sectionCheckBoxActionClass = loadClass("fendato.report.design.action.SectionCheckBoxAction")) : sectionCheckBoxActionClass)), BrowserActionWrapper.MENU_ITEM));
                MenuAddin.GROUP_SR_Section_Insert1.add(new BrowserActionWrapper(DesignAction.findAction(((sectionRadioActionClass == null) ? (sectionRadioActionClass = loadClass("fendato.report.design.action.SectionRadioAction")) : sectionRadioActionClass)), BrowserActionWrapper.MENU_ITEM));
                MenuAddin.GROUP_SR_Section_Insert1.add(new BrowserActionWrapper(DesignAction.findAction(((sectionChoiceActionClass == null) ? (sectionChoiceActionClass = loadClass("fendato.report.design.action.SectionChoiceAction")) : sectionChoiceActionClass)), BrowserActionWrapper.MENU_ITEM));
                MenuAddin.GROUP_SR_Section_Insert1.add(new BrowserActionWrapper(DesignAction.findAction(((sectionTextFieldActionClass == null) ? (sectionTextFieldActionClass = loadClass("fendato.report.design.action.SectionTextFieldAction")) : sectionTextFieldActionClass)), BrowserActionWrapper.MENU_ITEM));
                MenuAddin.GROUP_SR_Section_Insert1.add(new BrowserActionWrapper(DesignAction.findAction(((sectionTextAreaActionClass == null) ? (sectionTextAreaActionClass = loadClass("fendato.report.design.action.SectionTextAreaAction")) : sectionTextAreaActionClass)), BrowserActionWrapper.MENU_ITEM));
                MenuAddin.GROUP_SR_Section_Insert.add(MenuAddin.GROUP_SR_Section_Insert1);
                MenuAddin.GROUP_SR_Section1.add(MenuAddin.GROUP_SR_Section_Insert);
            }

	    // register menus
	    GROUP_SREE_Project.add(ACTION_SR_Register);
	    // Menu order is register, then war, then deploy.
	    GROUP_SREE_Project.add(ACTION_SR_Project_War);
	    GROUP_SREE_Project.add(ACTION_SR_Project_Deploy);

	    JBuilderMenu.GROUP_ProjectManage.add(GROUP_SREE_Project);
	}
    }

    /**
     * Return the project context action.
     * @param context the browser context.
     * @param selection the current selection.
     * @return the action for the current context and selection.
     */
    public Action getContextAction(Browser context, Node[] selection) {
	// The same register action is offered for any selection, including an empty one.
	return ACTION_SR_Register;
    }

    /**
     * Show the registration dialog.
     */
    private static void showRegistryDialog() {
	// Uses the active user project, while the deploy path uses the active project; either cast
	// throws ClassCastException for a non-JBuilder project.
	Project project = 
	    (JBProject) Browser.getActiveBrowser().getActiveUserProject();
	SRProject2 prj = 
	    new SRProject2(((JBProject) project).getProjectPath().getFileObject().getAbsolutePath());
	// Templates must be set before the dialog reads the project.
	setTemplates(project, prj);
	JBRegistrationDialog2.showDialog(prj);
    }

    /**
     * Show the deployment dialog.
     * @param browser the jbuilder ui context.
     * @param jar <tt>true</tt> to deploy the project, <tt>false</tt> to make a war.
     */
    private static void showDeployDialog(Browser browser, boolean jar) {
	// Same root and template gathering as registration, but with JBSRProject so configDeploy can
	// add class paths.
	Project project = (JBProject) browser.getActiveProject();
	String root = ((JBProject) project).getProjectPath().getFileObject().
				getAbsolutePath();
	JBSRProject prj = new JBSRProject(root);
	setTemplates(project, prj);
	WizardModel model = new WizardModel();
	model.setProject(prj);

	// configDeploy reads getTemplates, so setTemplates above must run first.
	prj.configDeploy(model);

	// true opens the deploy dialog, false the war dialog.
	if(jar) {
	    WUtil.setDeployDialog(browser, model); // deploy
	}
	else {
	    WUtil.setDialog(browser, model); // make war
	}

	// The dialog is read back from WUtil after the set call rather than returned by it.
	JDialog dg = WUtil.getCurrentDialog();

	// show the dialog
	dg.pack();
	dg.show();
    }

    /**
     * Set the template names to the project.
     * @param project the jbuilder project.
     * @param prj the SRProject model.
     */
    private static void setTemplates(Project project, SRProject2 prj) {
	// Only the project's direct display children are checked; nested nodes are not visited.
	Node[] nodes = project.getDisplayChildren();
	Vector names = new Vector();
	// Names are cut at the raw root length: root "C:/proj/" (8 chars) and file "C:/proj/rep/a.srt"
	// give "rep/a.srt"; root "C:/proj" gives "/rep/a.srt".
	int start = prj.getProjectRoot().length();

	for(int i = 0; i < nodes.length; i++) {
	    if(nodes[i] instanceof StyleReportFileNode) {
		FileNode node = (FileNode) nodes[i];
		String file = node.getUrl().getFile();

		try {
		    // A path that is not under the root throws. That file is skipped with a warning, and
		    // the remaining files are still collected.
		    if(!isUnderRoot(file, prj.getProjectRoot())) {
			// Thrown on purpose so a file outside the root reaches the same warning as a failing
			// substring, and the loop goes on.
			throw new StringIndexOutOfBoundsException(file);
		    }
		    names.addElement(file.substring(start));
		}
		catch(StringIndexOutOfBoundsException exc) {
		    JBuilderError.showErrorMessage(Catalog.getString("WARNING: Template file is not in project home directory"));
		}
	    }
	}

	// Sized to the accepted names only, so skipped files leave no empty slots.
	String[] templates = new String[names.size()];

	names.copyInto(templates);
	prj.setTemplates(templates);
    }

    /**
     * Check whether a file path lies under the root path.
     */
    private static boolean isUnderRoot(String file, String root) {
	// Backslashes become slashes so mixed separators compare equal; lengths do not change, so the
	// substring offset in the caller still matches.
	file = file.replace('\\', '/');
	root = root.replace('\\', '/');

	if(!file.startsWith(root)) {
	    return false;
	}

	// Guards the boundary: root "/a/proj" and file "/a/project/x" share the prefix but char 7 is
	// 'e', so it is rejected. A file equal to the root is rejected unless the root ends with '/'.
	return root.endsWith("/") ||
	    (file.length() > root.length() && file.charAt(root.length()) == '/');
    }

    /** Group to include stylereports in the project context menu */
    public static final ActionGroup GROUP_SREE_Project =
	new ActionGroup(Catalog.getString("StyleReport Deployment Options")) {
	    /** Perform the action */
	    public void actionPerformed(Browser context) {
	    }

	    /** Update the status of the action. */
	    public void update(Browser context) {
		// The group itself does nothing when invoked; its enabled state is left to
		// MenuAddin.disableGroup.
		MenuAddin.disableGroup(context, this);
	    }
	};

    /** Action to Deploy the report project. */
    public static final BrowserAction ACTION_SR_Project_Deploy =
	new BrowserAction(Catalog.getString("Deploy StyleReport Project") + "...", 'l') {
	    /** Perform the action */
	    public void actionPerformed(Browser context) {
		// true selects the deploy dialog.
		showDeployDialog(context, true);
	    }
	};

    /** Action to make war file for report project. */
    public static final BrowserAction ACTION_SR_Project_War =
	new BrowserAction(Catalog.getString("Make StyleReport War File") + "...", 'W') {
	    /** Perform the action */
	    public void actionPerformed(Browser context) {
		// false selects the war dialog.
		showDeployDialog(context, false);
	    }
	};

    /** Action to register a report. */
    public static final BrowserAction ACTION_SR_Register =
	new BrowserAction(Catalog.getString("Register StyleReport Template") + "...", 'm') {
	    /** Perform the action */
	    public void actionPerformed(Browser context) {
		showRegistryDialog();
	    }
	};

    /**
     * Project model for deployment that adds the replet class files found on the active project's
     * class path.
     */
    static class JBSRProject extends SRProject2 {
	public JBSRProject(String root) {
	    super(root);
	}

	/**
	 * Fill the deployment model with the project's replet classes and
	 * templates. The replet classes are taken from the first class path
	 * entry under the project root.
	 */
	public void configDeploy(WizardModel model) {
	    // Both the sree home and the replet root are the project root, so template paths below
	    // become absolute under it.
	    String root = getProjectRoot();
	    
	    model.setSreeHome(root);
	    model.setRepletRoot(root);
            
        Vector repfiles = new Vector();
	    String[] classes = getReplets();
	    
	    // The class path comes from the browser's active project, not from the root given to this
	    // object.
	    Url classPathArray[] = ((JBProject) Browser.getActiveBrowser().getActiveProject()).getPaths().getFullClassPath();
	    // Falls back to the root when no class path entry lies under it; otherwise the first
	    // matching entry wins.
	    String classPath = this.root;
	    for(int i=0;i<classPathArray.length;i++){
	    	if(classPathArray[i].getFileObject().getAbsolutePath().startsWith(new File(this.root).getAbsolutePath())){
	    		classPath = classPathArray[i].getFullName();	    		
	    		break;
	    	}
	    }

	    for(int i = 0; i < classes.length; i++) {
		String clz = classes[i];
		
		// The TemplateReplet class is left out of the deployed files.
		if(clz.endsWith("/fendato/sree/TemplateReplet.class")) {
		    continue;
		}

		// Joined without a separator, so any slash must come from the class path string or the
		// class entry.
		repfiles.addElement(classPath + clz);
	    }

	    String[] names = getTemplates();

	    for(int i = 0; i < names.length; i++) {
		// Root-relative names from setTemplates are appended to the sree home; with root
		// "C:/proj/" and "rep/a.srt" this gives "C:/proj/rep/a.srt".
		repfiles.addElement(model.getSreeHome() + names[i]);				
	    }

	    model.setRepletFiles(repfiles);
	}
    }

    // load a class with exception handling
    static Class loadClass(String name) {
	// A missing class surfaces as NoClassDefFoundError, an Error, so callers need no
	// checked-exception handling.
	try {
	    return Class.forName(name);
	}
	catch(ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }

    // static variable holding loaded class object
    static Class activatorClass; 
    /**
     * Each field starts null and is filled by its first use in initOpenTool.
     */
    static Class buttonActionClass;
    static Class imageButtonActionClass;
    static Class checkBoxActionClass;
    static Class radioActionClass;
    static Class choiceActionClass;
    static Class textFieldActionClass;
    static Class textAreaActionClass;
    static Class sectionButtonActionClass;
    static Class sectionImageButtonActionClass;
    static Class sectionCheckBoxActionClass;
    static Class sectionRadioActionClass;
    static Class sectionChoiceActionClass;
    static Class sectionTextFieldActionClass;
    static Class sectionTextAreaActionClass;

}
