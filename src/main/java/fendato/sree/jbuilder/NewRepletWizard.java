/*
 * Adds a "New Replet" wizard. The wizard asks for a package, a replet name and a type, then writes
 * the generated replet source into the active JBuilder project. The file goes under the package
 * folder of the project's first source path, or of its working directory when there is no source
 * path. A numeric suffix keeps an existing file from being overwritten. After writing, it shows a
 * registration dialog, can record run tags, and opens the new file as a node through
 * NewTemplateWizard2. The modal dialog passes its run options back by setting the wizard's
 * runtime, appserver and debugrun fields in its Finish handler, so they are valid only once show()
 * has returned.
 */
package fendato.sree.jbuilder;

import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.paths.PathSet;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserIcons;
import com.borland.primetime.node.Project;
import com.borland.primetime.ui.DefaultDialog;
import com.borland.primetime.vfs.Url;
import com.borland.primetime.wizard.BasicWizard;
import com.borland.primetime.wizard.Wizard;
import com.borland.primetime.wizard.WizardAction;
import com.borland.primetime.wizard.WizardHost;
import com.borland.primetime.wizard.WizardPage;

import fendato.report.ReportLog;
import fendato.sree.design.ide.NewRepletAction;
import fendato.sree.design.ide.SRProject2;
import fendato.sree.internal.SUtil;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class NewRepletWizard extends BasicWizard
{
	/**
	 * The icon's resource class is loaded lazily through classForName and cached in
	 * designViewClass. A missing class becomes a NoClassDefFoundError while this static field is
	 * initialized.
	 */
	public static final WizardAction WIZARD_Replet = new WizardAction(Catalog.getString("StyleReport Replet"), 'R', 
		Catalog.getString("Create a New \"StyleReport\" Replet"), BrowserIcons.ICON_BLANK, 
		new ImageIcon(((NewRepletWizard.designViewClass == null) ? 
			(NewRepletWizard.designViewClass = classForName("fendato.report.design.DesignView")) : NewRepletWizard.designViewClass)
			.getResource("images/report32.gif")), true) 
	{
		// The IDE calls this to refresh the action: it is enabled only while the browser that owns
		// the object has an active project.
		public void update(Object object)
		{
			Browser browser = Browser.findBrowser(object);
			setEnabled(browser.getProjectView().getActiveProject() != null);
		}

		protected Wizard createWizard()
		{
			return new NewRepletWizard();
		}
	};

	/**
	 * Captured when the wizard is constructed; invokeWizard takes the active project from this
	 * browser's project view.
	 */
	private Browser browser = Browser.getActiveBrowser();
	private NewRepletAction newReplet = null;	
	private String repName = "";
	/**
	 * These three flags are written by the dialog's Finish handler and stay false unless a run
	 * pane exists.
	 */
	boolean runtime = false;
	boolean appserver = false;
	boolean debugrun = false;
	public NewRepletWizard()
	{
		super();
	}

	/**
	 * Every path returns null, so the host never gets a wizard page; the whole job runs
	 * synchronously inside this call.
	 */
	public WizardPage invokeWizard(WizardHost host)
	{
		setWizardTitle(Catalog.getString("Create a New \"StyleReport\" Replet"));		
		RepletWizardDialog nrwd = new RepletWizardDialog(this);
		nrwd.show();
		
		// True means the dialog ended without Finish (Cancel or window close), so nothing is
		// created.
		if(nrwd.isDisposed()) return null;
		String packageName = nrwd.getPackageName();
		String fileName = nrwd.getFileName();
		// A typed "Report1" becomes "Report1.java"; the extension is removed again below, so the
		// user may type it or not.
		if( !fileName.endsWith(".java") )
			fileName = fileName + ".java";			
		
		Project project = browser.getProjectView().getActiveProject();
		// Only JBuilder projects get a file; for any other project type the method just returns
		// null.
		if (project instanceof JBProject)
		{
			JBProject jBProject = (JBProject)project;
			PathSet p = jBProject.getPaths();
			Url[] sourcePaths = p.getSourcePath();	
			String pkg = "/" + Tool.replaceAll(packageName, ".", "/");		
			String dir;
			// The first source path wins when there are several.
			if(sourcePaths.length >= 1)
				dir = sourcePaths[0].getFullName() + pkg;
			else
				dir = jBProject.getPaths().
					getWorkingDirectory().getFile() + pkg;
			dir = SUtil.verifyDirectory(dir, ".");
			// Removes the five characters of ".java" to leave the bare class name.
			String fn = fileName.substring(0,fileName.length()-5);
			int i = 0;
			File file = new File(dir + "/" + fn + ".java");
			// This loop picks a free name. If Report1.java and Report1_1.java both exist, i ends
			// at 2 and the file becomes Report1_2.java.
			while(file.exists())
			{
				i++;
				file = new File(dir + "/" + fn + "_" + i + ".java");
			}
			if(i > 0)
			{
				// The suffix is carried into fn so that the generated source and the registered
				// class name match the file actually written.
				fn = fn + "_" + i;
			}
			String className = null;
			// With an empty package the class name is unqualified, e.g. "Report1_2"; otherwise it
			// is "pkg.Report1_2".
			if(packageName == null || packageName.equals(""))
				className = fn;
			else
				className = packageName + "." + fn;

			try
			{	
				// getType_2 yields "BasicReplet" or "TemplateReplet", and fn already includes any
				// collision suffix.
				String source = new NewRepletAction(
					nrwd.getType_2(), packageName, fn).createReplet();
				FileOutputStream fout = new FileOutputStream(file);
				// getBytes() encodes with the platform default charset.
				fout.write(source.getBytes());
				fout.close();
				String cdir = project.getProjectPath().getFileObject().getAbsolutePath();
				// The environment is set up from the project file's path before the registration
				// dialog uses that same directory.
				SRProject2.initEnv(cdir);
				JBRegistrationDialog jdlg = new JBRegistrationDialog(className, 
					1, cdir);
				jdlg.show();
				// repName holds the name chosen in the registration dialog and is used only for
				// the run tags below.
				repName = jdlg.getRepletName();
			}
			catch (IOException exc)
			{
				// An I/O failure is only logged; the method still sets run tags and creates the
				// node for the file.
				ReportLog.print(exc);
			}
			// Run tags are set only when the user chose Debug Run in the dialog's run pane.
			if(debugrun)
			{
				RunRepletPane.setRuntimeTags(repName, runtime, appserver);
			}
			// The written file is opened in the IDE by passing its Url to the template wizard's
			// createNode.
			NewTemplateWizard2 wizard = new NewTemplateWizard2();	
			wizard.createNode(new Url(file));
		}
		return null;
	}

/**
 * Dialog that collects the package, name and type of the new replet.
 */
static class RepletWizardDialog extends DefaultDialog
{
	/**
	 * Attached to the Finish button; it is the only place that clears disposed.
	 */
	ActionListener okListener;
	/**
	 * Starts true in the constructor, so any way of closing other than Finish reads as cancelled.
	 */
	boolean disposed;
	private GridBagConstraints gbc;

	private JLabel title;
	private JLabel des;
	private JLabel des2;
	
	private JTextField packageTF;
	private JTextField nameTF;
	
	private JRadioButton basicR, templateR;
	RunRepletPane runPane;
	private JButton cancelB, okB, helpB;
	
	final NewRepletWizard wizard;
	
	public RepletWizardDialog(NewRepletWizard wizard)
	{
		super(Browser.getActiveBrowser(), Catalog.getString("Replet Wizard"), true, false);
		this.wizard = wizard;
		okListener = new ActionListener() 
			{
				public void actionPerformed(final ActionEvent evt)
				{
					if(runPane != null)
					{
						wizard.runtime = runPane.isRuntimeSelected();
						wizard.appserver = runPane.isLaunchAppServer();
						wizard.debugrun = runPane.isDebugRun();
					}
					disposed = false;
					dispose();
				}
			};
		disposed = true;
		title 	= new JLabel(Catalog.getString("Enter Replet Details: "));
		des 	= new JLabel(Catalog.getString("Fill in the following fields to quickly define and create a new"));
		des2 	= new JLabel(Catalog.getString("\"StyleReport\" Replet"));
		packageTF = new JTextField(20);
		nameTF	= new JTextField(20);
		basicR 	= new JRadioButton(Catalog.getString("Basic Replet"));
		templateR = new JRadioButton(Catalog.getString("Template Replet"));
       runPane = new RunRepletPane();
		cancelB = new JButton(Catalog.getString("Cancel"));
		okB 	= new JButton(Catalog.getString("Finish"));
		helpB 	= new JButton(Catalog.getString("Help"));
		
		getContentPane().setLayout(new BorderLayout());
		
		// The dialog opens at a fixed 580x400 size, centered.
		setSize(new Dimension(580, 400));
		setAutoCenter(true);
		
		// The side image's resource class is cached in designerClass, in the same way as the
		// wizard's icon.
		ImageIcon ico = new ImageIcon(((designerClass == null) ? 
			(designerClass = classForName("fendato.report.design.Designer")) : designerClass)
			.getResource("images/reportLarge.gif"));
		final JLabel label = new JLabel(ico);
		
		// p sits inside a plain JPanel, whose default FlowLayout keeps the grid at its preferred
		// size instead of stretching it across the center area.
		Container cp = new JPanel();
		final JPanel p = new JPanel();
		cp.add(p);

		p.setLayout(new GridBagLayout());
		gbc = new GridBagConstraints();
		
		// Basic is selected by default, and the ButtonGroup keeps exactly one type selected, so
		// getType_2 always has an answer.
		basicR.setSelected(true);
		ButtonGroup bg = new ButtonGroup();
		bg.add(basicR);
		bg.add(templateR);
		
	// ---- first row ----
		title.setFont(new Font("Serif", Font.BOLD, 14));		
		// gbc is shared by every add call; weights, fill, anchor and insets set here stay in
		// effect for later rows until they are reassigned.
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		
		add(p, title, 0, 0, 3, 1);
		
	// ---- second & third row ------
		des.setFont(new Font("Serif", Font.PLAIN, 12));
		des2.setFont(new Font("Serif", Font.PLAIN, 12));
		gbc.insets = new Insets(5, 5, 2, 5);
		add(p, des, 0, 1, 3, 1);
		
		gbc.insets = new Insets(2, 5, 5, 5);
		add(p, des2, 0, 2, 3, 1);

	// ---- fourth & fifth row ---------
		gbc.insets = new Insets(5, 5, 5, 5);
		
		add(p, new JLabel(Catalog.getString("Package") + ":"), 0, 3, 1, 1);
		add(p, packageTF, 1, 3, 2, 1);
		
		add(p, new JLabel(Catalog.getString("Replet Name") + ":"), 0, 4, 1, 1);
		// The name field starts with NewRepletAction's default file name.
		nameTF.setText(NewRepletAction.UNTITLED_FILE);
		add(p, nameTF, 1, 4, 2, 1);
		
		add(p, basicR, 0, 5, 1, 1);
		add(p, templateR, 1, 5, 1, 1);

      gbc.insets = new Insets(1, 6, 6, 6);
      // The run pane spans six grid columns on row 6, with the narrower insets set just above.
      add(p, runPane, 0, 6, 6, 1);
		
	// bottom
		final JPanel bottomPanel = new JPanel();
		bottomPanel.add(cancelB);
		bottomPanel.add(okB);
		bottomPanel.setBorder(BorderFactory.createEtchedBorder());
		getContentPane().add(label, BorderLayout.WEST);
		getContentPane().add(cp, BorderLayout.CENTER);
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		
		okB.addActionListener(okListener);
		cancelB.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(final ActionEvent evt)
				{
					// The flag is read by invokeWizard after the modal show() returns. Only Finish
					// clears it, so closing the window cancels too.
					dispose();
					disposed = true;
				}
			});
	}
	
	/**
	 * Sets only the grid cell and span; every other constraint comes from whatever gbc currently
	 * holds.
	 */
	private void add(final JPanel p, final JComponent comp, final int x, 
		final int y, final int width, final int height)
	{
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
		gbc.gridheight = height;
		p.add(comp, gbc);
	}
	
	public String getPackageName()
	{
		// Trimmed text; an empty result means the default package in invokeWizard.
		return packageTF.getText().trim();
	}
	
	public String getFileName()
	{
		return nameTF.getText().trim();
	}

	public boolean isDisposed()
	{
		return disposed;
	}	
	
	public String getType_2()
	{
		// The template choice overrides the "BasicReplet" default.
		String t = "BasicReplet";
		if(templateR.isSelected())
			t = "TemplateReplet";			
		return t;
	}

	static Class designerClass;
	/**
	 * Converts the checked ClassNotFoundException into an unchecked error, so this can be called
	 * from field initializers.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException cnfe)
		{
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}

	/**
	 * Lazily filled cache for the class whose resources supply the wizard action's icon.
	 */
	static Class designViewClass;
	
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException cnfe)
		{
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
