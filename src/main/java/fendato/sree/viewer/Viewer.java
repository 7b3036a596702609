/*
 * Builds a Swing report viewer window. Its central ViewerPane (mdi) holds one internal frame per
 * opened replet, and the toolbar and the File, View, Tools and Window menus have listeners that
 * mostly act on the pane's current frame. setRepletRepository attaches a repository and loads its
 * server printers, archive option and pluggable ViewerAction buttons. setEnabled works out which
 * controls can be used from the current frame, the security provider and the logged-in principal;
 * the pane calls it again whenever a frame opens, closes, activates or deactivates. Saving PDF,
 * exporting, printing, mailing and server printing run on GroupedThreads that report progress in
 * the status label, and the zoom combo sends a scale factor to the frames registered as zoom
 * listeners.
 */
package fendato.sree.viewer;

import fendato.report.internal.PagesMenu;
import fendato.report.internal.PagesMenuFactory;
import fendato.report.io.Builder;
import fendato.report.pdf.PDF3Generator;
import fendato.report.pdf.PDF3Printer;
import fendato.sree.AnalyticRepository;
import fendato.sree.ClientInfo;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SearchCondition;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.ViewerAction;
import fendato.sree.corba.CorbaRepository;
import fendato.sree.event.RequestEvent;
import fendato.sree.internal.AnalyticEngine;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SearchInfo;
import fendato.sree.internal.SmartRepository;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SecurityModule;
import fendato.util.Catalog;
import fendato.util.GroupedThread;
import fendato.util.KeyRing;
import fendato.util.Tool;
import fendato.util.gui.Common2D;
import fendato.util.gui.GuiTool;
import fendato.util.gui.ReportFileFilter;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.rmi.Naming;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameEvent;

import org.omg.CORBA.ORB;

/**
 * Viewer is the standard viewer of generated replets.
 *
 * @see ViewFrame
 */
public class Viewer extends JFrame {

    /**
     * Builds the whole window through the other constructor with no repository, then connects one
     * chosen by protocol, compared case-insensitively. For "rmi", repAddr must be a String that
     * Naming.lookup can resolve. For "corba", it must be an ORB. Any other protocol creates and
     * initializes a local AnalyticEngine. protocol must not be null, and a repAddr of the wrong
     * type fails with a ClassCastException. The chosen repository is wrapped in a SmartRepository
     * before it is installed.
     */
    public Viewer(String protocol, Object repAddr) throws Exception
    {
	// During this call setRepletRepository receives null, so printers, the archive option and the
	// viewer action buttons keep their defaults until the repository below is installed.
	this(null);

	// Replaces the catalog that the delegated constructor took for the pane's principal with the
	// default catalog; labels that were already built keep their earlier text.
	this.catalog = Catalog.getCatalog();

	AnalyticRepository repository = null;
	if(protocol.equalsIgnoreCase("rmi")) {
	    repository = (AnalyticRepository) Naming.lookup((String) repAddr);
	}
	else if(protocol.equalsIgnoreCase("corba")) {
	    repository = CorbaRepository.bind((org.omg.CORBA.ORB) repAddr);
	}
	else {
	    repository = new AnalyticEngine();

            ((AnalyticEngine)repository).init();
	}

	// This second setRepletRepository call is the one that reads printers, the archive option and
	// the viewer actions, because the one made inside this(null) got a null engine.
	setRepletRepository(new SmartRepository(repository));
	// Runs the enable pass again now that a repository, and so perhaps a security provider, is
	// known.
	setEnabled();

    }

    /**
     * Field initializers (the pane, toolbar, status label and every listener field) run after
     * super() and before this body, so mdi and all the listeners attached below already exist. The
     * body lays out the toolbar and menus, computes the enable state, installs the repository and
     * finally adds a close handler.
     */
    public Viewer(RepletRepository repository) {
	super();
	// The strings come from the catalog for whatever principal the pane holds at this point.
	this.catalog = Catalog.getCatalog(mdi.getPrincipal());

	setTitle(catalog.getString("Style Intelligence"));
	setIconImage(new ImageIcon(getClass().getResource(
	    "/fendato/report/images/ide.gif")).getImage());
	getContentPane().setLayout(new BorderLayout());
	getContentPane().add(mdi, BorderLayout.CENTER);
	getContentPane().add(status, BorderLayout.SOUTH);

	JButton b = null;
  	
 	b = Common2D.createToolButton(null, openrep_gif);
 	toolbar.add(b);
 	b.setToolTipText(catalog.getString("Open Report"));
 	b.addActionListener(openRepositoryListener);

	savePDFB = Common2D.createToolButton(null, save_gif);
	toolbar.add(savePDFB);
	savePDFB.setToolTipText(catalog.getString("Save PDF"));
	savePDFB.addActionListener(savePDFListener);

	saveArchiveB = Common2D.createToolButton(null, saveA_gif);
	toolbar.add(saveArchiveB);
	saveArchiveB.setToolTipText(catalog.getString("Save in Archive"));
	saveArchiveB.addActionListener(saveArchiveListener);

	scheduleB = Common2D.createToolButton(null, schedule_gif);
	toolbar.add(scheduleB);
	scheduleB.setToolTipText(catalog.getString("Schedule Tasks"));
	scheduleB.addActionListener(scheduledTasksListener);

	exportB = Common2D.createToolButton(null, export_gif);
	toolbar.add(exportB);
	exportB.setToolTipText(catalog.getString("Export Report"));
	exportB.addActionListener(exportListener);

	toolbar.addSeparator();

	printerB = Common2D.createToolButton(null, printer_gif);
	toolbar.add(printerB);
	printerB.setToolTipText(catalog.getString("Print"));
	printerB.addActionListener(printListener);

	mailB = Common2D.createToolButton(null, mail_gif);
	toolbar.add(mailB);
	mailB.setToolTipText(catalog.getString("Send To"));
	mailB.addActionListener(sendListener);

	sprintB = Common2D.createToolButton(null, sprinter_gif);
	toolbar.add(sprintB);
	sprintB.setToolTipText(catalog.getString("Server Print"));
	sprintB.addActionListener(sprintListener);

	toolbar.addSeparator();

	pageonlyB = Common2D.createToolButton(null, page_gif, true);
	toolbar.add(pageonlyB);
	pageonlyB.setToolTipText(catalog.getString("Page Only"));
	// Each of the two view-mode listeners only tells the current frame whether to show the TOC;
	// the two buttons are made exclusive by the ButtonGroup below.
	pageonlyB.addActionListener(new TocPageListener(false));

	tocB = Common2D.createToolButton(null, toc_gif, false);
	toolbar.add(tocB);
	tocB.setToolTipText(catalog.getString("TOC and Page"));
	tocB.addActionListener(new TocPageListener(true));

	ButtonGroup bgroup = new ButtonGroup();
	bgroup.add(pageonlyB);
	bgroup.add(tocB);

	toolbar.addSeparator();

	firstB = Common2D.createToolButton(null, firstpage_gif);
	toolbar.add(firstB);
	firstB.setToolTipText(catalog.getString("First Page"));
	firstB.addActionListener(firstListener);

	prevB = Common2D.createToolButton(null, prevpage_gif);
	toolbar.add(prevB);
	prevB.setToolTipText(catalog.getString("Previous Page"));
	prevB.addActionListener(prevListener);

	nextB = Common2D.createToolButton(null, nextpage_gif);
	toolbar.add(nextB);
	nextB.setToolTipText(catalog.getString("Next Page"));
	nextB.addActionListener(nextListener);

	lastB = Common2D.createToolButton(null, lastpage_gif);
	toolbar.add(lastB);
	lastB.setToolTipText(catalog.getString("Last Page"));
	lastB.addActionListener(lastListener);

	toolbar.addSeparator();

	customB = Common2D.createToolButton(null, custom_gif);
	toolbar.add(customB);
	customB.setToolTipText(catalog.getString("Customize"));
	customB.addActionListener(customListener);

	toolbar.addSeparator();

	findB = Common2D.createToolButton(null, find_gif);
	toolbar.add(findB);
	findB.setToolTipText(catalog.getString("Find"));
	findB.addActionListener(findListener);

	refreshB = Common2D.createToolButton(null, refresh_gif);
	toolbar.add(refreshB);
	refreshB.setToolTipText(catalog.getString("Refresh"));
	refreshB.addActionListener(refreshListener);

	onepageB = Common2D.createToolButton(null, onepage_gif);
	toolbar.add(onepageB);
	onepageB.setToolTipText(catalog.getString("One Page"));
	onepageB.addActionListener(new SizingListener("Whole Page"));

	pgcombo = Common2D.createToolButton(null, npage_gif, false);

	toolbar.addSeparator();

	zoomChoice = new JComboBox();
	toolbar.add(zoomChoice);

	// The combo entries come from zoomname in order, so a selected index also indexes the matching
	// factor in zoomperc inside zoomListener.
	for(int i = 0; i < zoomname.length; i++) {
	    zoomChoice.addItem(zoomname[i]);
	}

	zoomChoice.setName("Zoom");
	// The starting selection is set before the item listener is added, so it fires no zoom event.
	zoomChoice.setSelectedItem("100%");
	zoomChoice.setMaximumSize(new Dimension(100, 25));
	zoomChoice.setToolTipText(catalog.getString("Zoom"));
	zoomChoice.addItemListener(zoomListener);
	toolbar.addSeparator();
	getContentPane().add(toolbar, BorderLayout.NORTH);
	status.setBorder(new CompoundBorder(new EmptyBorder(1, 0, 0, 0), 
	    new BevelBorder(BevelBorder.LOWERED)));

	// build menu

	JMenu fileM = new JMenu(catalog.getString("File"));
	fileM.setMnemonic('F');
	menubar.add(fileM);

	ImageIcon icon = new ImageIcon(
	    Tool.getImage(this, openrep_gif));
	JMenuItem openM;
	fileM.add(
	    openM = new JMenuItem(catalog.getString("Open Report"),
				  icon));
	openM.setMnemonic('R');
	openM.addActionListener(openRepositoryListener);

	fileM.addSeparator();

 	icon = new ImageIcon(
 	    Tool.getImage(this, schedule_gif));
 	fileM.add(
 	    scheduleM = new JMenuItem(catalog.getString("Schedule Tasks"), 
				      icon));
 	scheduleM.setMnemonic('T');
 	scheduleM.addActionListener(scheduledTasksListener);

	icon = new ImageIcon(Tool.getImage(this, save_gif));
	fileM.add(pdfM = new JMenuItem(catalog.getString("Save PDF") + "...",
				       icon));
	pdfM.setMnemonic('D');
	pdfM.addActionListener(savePDFListener);

	icon = new ImageIcon(Tool.getImage(this, saveA_gif));
	fileM.add(saveArchiveM = 
	    new JMenuItem(catalog.getString("Save in Archive") + "...", icon));
	saveArchiveM.setMnemonic('a');
	saveArchiveM.addActionListener(saveArchiveListener);

	icon = new ImageIcon(Tool.getImage(this, export_gif));
	fileM.add(
	    exportM = new JMenuItem(catalog.getString("Export") + "...", icon));
	exportM.setMnemonic('x');
	exportM.addActionListener(exportListener);
	fileM.addSeparator();

	icon = new ImageIcon(Tool.getImage(this, printer_gif));
	fileM.add(printM = new JMenuItem(catalog.getString("Print"), icon));
	printM.setMnemonic('P');
	printM.addActionListener(printListener);
	
	icon = new ImageIcon(Tool.getImage(this, sprinter_gif));
	fileM.add(sprintM = new JMenuItem(catalog.getString("Server Print"), 
					  icon));
	sprintM.setMnemonic('v');
	sprintM.addActionListener(sprintListener);

	fileM.addSeparator();

	icon = new ImageIcon(Tool.getImage(this, mail_gif));
	fileM.add(sendM = new JMenuItem(catalog.getString("Send To") + "...", 
					icon));
	sendM.setMnemonic('T');
	sendM.addActionListener(sendListener);
	fileM.addSeparator();

	// Logout
	fileM.add(logoutM = new JMenuItem(catalog.getString("Logout")));
	logoutM.setMnemonic('g');
	logoutM.addActionListener(logoutListener);

	// Login
	fileM.add(loginM = new JMenuItem(catalog.getString("Login")));
	loginM.setMnemonic('i');
	loginM.addActionListener(loginListener);

 	// Change password
 	fileM.add(
	    changePasswdM = new JMenuItem(catalog.getString("Change Password")));
 	changePasswdM.setMnemonic('s');
 	changePasswdM.addActionListener(changePasswdListener);

 	fileM.addSeparator();

	// Close
	JMenuItem closeM;
	fileM.add(closeM = new JMenuItem(catalog.getString("Close")));
	closeM.setMnemonic('C');
	closeM.addActionListener(
	    new ActionListener() {
		public void actionPerformed(ActionEvent e) { 
		    dispose(); 
		}
	    }
	);

	// View
	
	JMenu viewM = new JMenu(catalog.getString("View"));
	viewM.setMnemonic('V');
	menubar.add(viewM);

	viewM.add(tocM = new JCheckBoxMenuItem(catalog.getString("TOC/Page")));
	// Sharing the toolbar buttons' models keeps the check state of these menu items identical to
	// the toggle buttons, and the ButtonGroup's one-selected rule applies to them too.
	tocM.setModel(tocB.getModel());
	tocM.setMnemonic('T');
	tocM.addActionListener(new TocPageListener(true));

	viewM.add(pageonlyM = new JCheckBoxMenuItem(catalog.getString("Page Only")));
	pageonlyM.setModel(pageonlyB.getModel());
	pageonlyM.setMnemonic('O');
	pageonlyM.addActionListener(new TocPageListener(false));
	
	// refresh
	viewM.add(refreshM = new JMenuItem(catalog.getString("Refresh")));
	refreshM.setMnemonic('R');
	refreshM.addActionListener(refreshListener);

	viewM.addSeparator();

	viewM.add(actualM = new JMenuItem(catalog.getString("Actual Size")));
	actualM.setMnemonic('A');
	// Each SizingListener option string is looked up in the catalog and selected in zoomChoice, so
	// its translation must match one of the combo entries to take effect.
	actualM.addActionListener(new SizingListener("100%"));

	viewM.add(onepageM = new JMenuItem(catalog.getString("Fit Page")));
	onepageM.setMnemonic('P');
	onepageM.addActionListener(new SizingListener("Whole Page"));

	viewM.add(fitwidthM = new JMenuItem(catalog.getString("Fit Width")));
	fitwidthM.setMnemonic('W');
	fitwidthM.addActionListener(new SizingListener("Page Width"));

	viewM.addSeparator();

	viewM.add(firstM = new JMenuItem(catalog.getString("First Page")));
	firstM.setMnemonic('F');
	firstM.addActionListener(firstListener);

	viewM.add(prevM = new JMenuItem(catalog.getString("Previous Page")));
	prevM.setMnemonic('r');
	prevM.addActionListener(prevListener);

	viewM.add(nextM = new JMenuItem(catalog.getString("Next Page")));
	nextM.setMnemonic('N');
	nextM.addActionListener(nextListener);

	viewM.add(lastM = new JMenuItem(catalog.getString("Last Page")));
	lastM.setMnemonic('L');
	lastM.addActionListener(lastListener);
	
	viewM.add(gotoM = new JMenuItem(catalog.getString("Go To Page") + "..."));
	gotoM.setMnemonic('G');
	gotoM.addActionListener(
	    new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // Assumes there is a current frame; setEnabled disables this item when there is none.
		    mdi.getCurrentFrame().gotoPage();
		}
	    }
	);

	JMenu toolsM = new JMenu(catalog.getString("Tools"));
	toolsM.setMnemonic('T');
	menubar.add(toolsM);

	icon = new ImageIcon(Tool.getImage(this, find_gif));
	toolsM.add(findM = new JMenuItem(catalog.getString("Find"), icon));
	findM.addActionListener(findListener);
	findM.setMnemonic('F');
 	// Because of the true argument, the accelerator fires on key release rather than key press;
 	// the same holds for F3 below.
 	findM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK, true));
	toolsM.add(findNextM = new JMenuItem(catalog.getString("Find Next")));
	findNextM.addActionListener(findNextListener);
	findNextM.setMnemonic('N');
 	findNextM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true));
	toolsM.addSeparator();
	toolsM.add(customM = new JMenuItem(catalog.getString("Customize") + "..."));
	customM.addActionListener(customListener);
	customM.setMnemonic('C');

	// window
	
	windowM = new JMenu(catalog.getString("Window"));
	windowM.setMnemonic('W');
	menubar.add(windowM);
	
	windowM.add(cascadeM = new JMenuItem(catalog.getString("Cascade")));
	cascadeM.setMnemonic('C');
	cascadeM.addActionListener(cascadeListener);
	
	windowM.add(closeAllM = new JMenuItem(catalog.getString("Close All")));
	closeAllM.setMnemonic('A');
	closeAllM.addActionListener(closeAllListener);
	windowM.addSeparator();

	// setEnabled calls setEnabled on every button and menu field, so it has to run only after all
	// of them have been assigned above.
	setJMenuBar(menubar);
	// At this point the pane may hold no repository yet; getSecurityProvider then returns null, so
	// no security is assumed until the next enable pass.
	setEnabled();
	setRepletRepository(repository);

	// Closing the window goes through dispose, which saves settings and ends the process when
	// exit-on-close is set.
	addWindowListener(
	    new WindowAdapter() {
		public void windowClosing(WindowEvent e) { 
		    dispose(); 
		}
	    }
	);
    }

    /**
     * Registers the new frame as a zoom listener so that later zoom choices reach it.
     */
    public ViewFrame createViewFrame(String title, RepletRepository engine) {
	ViewFrame g = mdi.createViewFrame(title, engine);
	addZoomListener(g);
	return g;
    }

    public void setPrincipal(Principal user) {
	mdi.setPrincipal(user);
    }

    /**
     * The scheduling menu item and button are enabled only when the repository grants prin the 'r'
     * permission on "__fendato_schedule". Any failure propagates as a Throwable, and both callers
     * shown here only log it.
     */
    void checkSchedulePermission(Principal prin) throws Throwable {
	// check if login user have the privilege to schedule a report
	boolean enable = 
	    getRepletRepository().checkPermission(prin, 
		    "__fendato_schedule", 'r');
	scheduleM.setEnabled(enable);
	scheduleB.setEnabled(enable);
    }

    public void setAppletContext(AppletContext context) {
	mdi.setAppletContext(context);
    }

    /**
     * Set root replet engine.
     * @param engine root replet engine.
     */
    public void setRepletRepository(RepletRepository engine) {
        // The pane receives the engine even when it is null; only the printer, archive and action
        // setup below needs a non-null engine.
        mdi.setRepletRepository(engine);

	// populate printers for server side print
	if(engine != null) {
	    // If getPrinters throws, both printers and archive keep their previous values; if only
	    // getArchiveOption throws, printers is already updated. Either failure is shown and
	    // logged.
	    try {
		printers = engine.getPrinters();
		archive = engine.getArchiveOption();
	    }
	    catch(Exception ex) {
		showMessage(ex.toString());
		SreeLog.print(ex, SreeLog.ERROR);
	    }

	    // hookup viewer actions
	    String vactions = "";

	    try {
		// "replet.viewer.actions" is read as a comma-separated list of ViewerAction class names; a
		// null value counts as an empty list.
		vactions = engine.getProperty("replet.viewer.actions");
	    }
	    catch(Exception ex) {
		SreeLog.print(ex, SreeLog.ERROR);
	    }

	    String[] vaction = Tool.split(vactions == null ? "" : vactions, 
		',');

	    // Both arrays are rebuilt with one slot per listed name. A class that fails to load or
	    // instantiate leaves its slot null in both arrays, which is why setEnabled checks for
	    // null.
	    buttons = new JButton[vaction.length];
	    actions = new ViewerAction[buttons.length];
	    for(int i = 0; i < vaction.length; i++) {
		try {
		    // Each action class needs a no-argument constructor, because newInstance is used to
		    // create it.
		    Class aclass = Class.forName(vaction[i]);
		    ViewerAction action = (ViewerAction) aclass.newInstance();

		    buttons[i] =
			Common2D.createToolButton(null, 
			    action.getIconResource());

		    String tip = action.getLabel();
		    buttons[i].setToolTipText(tip);
		    buttons[i].addActionListener(new ButtonListener(action));
		    actions[i] = action;
		    // Each action button that is created is appended to the end of the toolbar, after the
		    // zoom box.
		    toolbar.add(buttons[i]);
		}
		catch(Exception ex) {
		    showMessage(ex.toString());
		    SreeLog.print(ex, SreeLog.ERROR);
		}
	    }
	}
    }

    public RepletRepository getRepletRepository() {
        return mdi.getRepletRepository();
    }

    public ViewFrame getCurrentFrame() {
	return mdi.getCurrentFrame();
    }

    public ViewFrame showReplet (String repletPath, RepletRequest rreq) {
	ViewFrame g = mdi.showReplet(repletPath, rreq);
	addZoomListener(g);
	// Calling the zoom listener directly sends the current combo selection to every registered
	// frame, including the one just shown.
	zoomListener.itemStateChanged(null);
        return g;
    }

    public ViewFrame showReplet(Object repletID) {
	ViewFrame g = mdi.showReplet(repletID);
	addZoomListener(g);
	zoomListener.itemStateChanged(null);
        return g;
    }

    public void showURL(String frame, String url) {
	mdi.showURL(frame, url);
    }

    public Principal getPrincipal() {
	return mdi.getPrincipal();
    }

    public void setPreferredFrameSize(Dimension size) {
	mdi.setPreferredFrameSize(size);
    }

    /**
     * Set this viewer to exit the application on close.
     */
    public void setExitOnClose(boolean exit) {
	this.exitit = exit;
    }

    public Dimension getPreferredSize() {
	// With no explicit size, the preferred size is the full screen size, so pack() in main sizes
	// the window to the screen.
	return (psize != null)?psize : new Dimension(getToolkit().getScreenSize());
    }

    public void setPreferredSize(Dimension dim) {
	// Stores a copy, so later changes to the caller's Dimension don't change the viewer's
	// preferred size.
	psize = new Dimension(dim);
    }

    /**
     * The pane is disposed first, then the window, then ViewerEnv settings are written; exiting
     * comes last so the settings are saved before the process ends.
     */
    public void dispose() {
	mdi.dispose();
	super.dispose();
	ViewerEnv.save();

	// if standalone we must exit
	if(exitit) {
	    // Only set through setExitOnClose; main sets it, so in the standalone viewer closing the
	    // window or cancelling login ends the JVM.
	    System.exit(0);
	}
    }
    
    public void showStatus(String status) {
	// An empty status becomes a single space so the label keeps the height of a text line; a null
	// status is not accepted.
	this.status.setText(status.length() == 0 ? " " : status);
    }

    /**
     * Get security provider for top level repository.
     * @param root root narrow handle.
     */
    private static String getSecurityProvider(RepletRepository root) {
	// Returns null both when the property is unset and when reading it throws, including when root
	// is null, so a repository that cannot be reached counts as having no provider.
	String securityProvider = null;

	try {
	    securityProvider = root.getProperty("security.provider");
	}
	catch (Exception exc) {
	    // ignore
	}

	return securityProvider;
    }

    public void openRepository() {
	RepletRepository root = getRepletRepository();

	try{
	    // An empty provider string counts as configured here, unlike in setEnabled, so it also
	    // leads to a login prompt when no one is logged in.
	    if(getSecurityProvider(root) != null && getPrincipal() == null) {
		setPrincipal(login());
		setEnabled();
	    }

	    // The report tree dialog opens only when no provider is configured or a principal now
	    // exists, so a failed login skips it.
	    if(getSecurityProvider(root) == null || getPrincipal() != null) {
		TreeDialog.showDialog(this, catalog.getString("Open Report"), this);
	    }
	    setEnabled();
	}
	catch(Exception ex) {
	    SreeLog.print(ex, SreeLog.ERROR);
	}
    }

    /**
     * Opens in filedir when that is set. Returns null when the dialog is not approved; otherwise
     * it returns the chosen file passed through rf.forceExtension, so rf must not be null once the
     * user approves.
     */
    protected File promptFile(String title, boolean open, ReportFileFilter rf){
	JFileChooser chooser = new JFileChooser();

	if(rf != null) {
	    chooser.addChoosableFileFilter(rf);
	}

	chooser.setDialogTitle(catalog.getString(title));

	if(filedir != null) {
	    chooser.setCurrentDirectory(new File(filedir));
	}

	int rc = open ? chooser.showOpenDialog(this) :
	    chooser.showSaveDialog(this);

	return (rc != JFileChooser.APPROVE_OPTION) ? null :
	    rf.forceExtension(chooser.getSelectedFile());
    }

    /**
     * enabled starts as "there is a current frame". With a non-empty security provider it also
     * requires a logged-in principal. Nearly every frame action, in both the toolbar and the
     * menus, follows enabled.
     */
    protected void setEnabled() {
	boolean enabled = getCurrentFrame() != null;
	Principal user = null;

	try {
	    String provider = getSecurityProvider(getRepletRepository());
	    user = getPrincipal();
	    // A null or empty provider means no security, so frame actions then depend only on there
	    // being a current frame.
	    if(provider != null && !provider.equals("")) {
		enabled = user != null && enabled;
	    }

	    logoutM.setEnabled(provider != null && !provider.equals("") && user != null);
	    // Change Password is offered only to a logged-in user of the provider class named here,
	    // compared as an exact string.
	    changePasswdM.setEnabled(provider != null && !provider.equals("")
		&& user != null
		&& provider.equals("fendato.sree.security.FileSecurityProvider"));
	    loginM.setEnabled(provider != null && !provider.equals("") && user == null);
	}
	catch(Exception ex) {
	    // ignore
	}

	// noWindow is true when the pane has at least one child, so Cascade and Close All are enabled
	// only when there is something to arrange or close.
	boolean noWindow = mdi.getComponentCount() > 0;

	firstB.setEnabled(enabled);
	prevB.setEnabled(enabled);
	nextB.setEnabled(enabled);
	lastB.setEnabled(enabled);
	pageonlyB.setEnabled(enabled);
	tocB.setEnabled(enabled);
	printerB.setEnabled(enabled);
	mailB.setEnabled(enabled);
	sprintB.setEnabled(enabled);
	findB.setEnabled(enabled);
	refreshB.setEnabled(enabled);
	// getCurrentFrame() is reached only when enabled is true, which implies a current frame exists.
	customB.setEnabled(enabled && getCurrentFrame().isCustomizable());
	onepageB.setEnabled(enabled);
	
	pageonlyM.setEnabled(enabled);
	tocM.setEnabled(enabled);
	firstM.setEnabled(enabled);
	prevM.setEnabled(enabled);
	nextM.setEnabled(enabled);
	lastM.setEnabled(enabled);
	findM.setEnabled(enabled);
	refreshM.setEnabled(enabled);
	findNextM.setEnabled(enabled);
	customM.setEnabled(enabled && getCurrentFrame().isCustomizable());
	pdfM.setEnabled(enabled);
	exportM.setEnabled(enabled);
	exportB.setEnabled(enabled);
	sendM.setEnabled(enabled);
	actualM.setEnabled(enabled);

	onepageM.setEnabled(enabled);
	fitwidthM.setEnabled(enabled);
	gotoM.setEnabled(enabled);
	zoomChoice.setEnabled(enabled);
	pgcombo.setEnabled(enabled);
	savePDFB.setEnabled(enabled);
	printM.setEnabled(enabled);
	sprintM.setEnabled(enabled);
	cascadeM.setEnabled(noWindow);
	closeAllM.setEnabled(noWindow);
	// Saving in the archive needs a current frame as well as an archive option other than
	// NO_ARCHIVE.
	saveArchiveM.setEnabled(enabled && archive != RepletRepository.NO_ARCHIVE);
	saveArchiveB.setEnabled(enabled && archive != RepletRepository.NO_ARCHIVE);
	// Server print is hidden rather than grayed out when the repository lists no printers or
	// returned null.
	sprintB.setVisible(printers != null && printers.length > 0);
	sprintM.setVisible(printers != null && printers.length > 0);

	// check if buttons are visible, if not then gray the icon instead
	// of hiding it so the layout won't change
	for(int i = 0; i < buttons.length; i++) {
	    if(buttons[i] != null) {
		// Each action decides for itself whether it applies, from the current replet ID, the user
		// and the repository; short-circuit evaluation keeps getCurrentFrame() from being
		// dereferenced when enabled is false.
		buttons[i].setEnabled(
		    enabled && actions[i].isVisible(getCurrentFrame().getRepletID(), 
		    user, getRepletRepository()));
	    }
	}
    }

    public void showMessage(String message) {
	mdi.showMessage(message);
    }

    private void showInfoMessage(String message, String title) {
        GuiTool.showMessageDialog(this, message, title,
				  JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The pane's overridden addWindow also adds a numbered entry to the Window menu; this method
     * then registers the frame for zoom changes.
     */
    public void addWindow(String id, ViewFrame jif) {
	mdi.addWindow(id, jif);
	addZoomListener(jif);
    }
    
    /**
     * Called from the pane when a frame closes. The menu item, the map entry and the zoom listener
     * are removed only when a menu item was recorded for that frame.
     */
    public void removeWindow (ViewFrame jif)
    {
        JMenuItem jmi = (JMenuItem) winmap.get(jif);
        if (jmi != null)
        {
            windowM.remove(jmi);
            winmap.remove(jif);
            removeZoomListener(jif);
        }
    }

    /**
     * Prompt user to login
     */
    public Principal login() throws Exception {
	// Makes one login attempt, then up to two retries, each preceded by an OK/Cancel warning: the
	// loop runs for i = 1 and 2 and stops early once p is set, so the module's login runs at most
	// three times. Cancel in the warning, or a cancelled module dialog, calls dispose, which ends
	// the process in standalone mode.
	Principal p = null;
	SecurityModule mod =
	    SecurityModule.getSecurityModule(this, getRepletRepository(),
		"fendato.sree.viewer.SecurityDialog");

	if(mod.login()) {
	    p = mod.getPrincipal();
	}
	else if(mod.isCancelled()) {
	    dispose();
	}

	for(int i = 1; p == null && i < 3; i++) {
	    int op = GuiTool.showConfirmDialog(this, login_msg, 
						    catalog.getString("Invalid user"),
	    	JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

	    if(op == JOptionPane.OK_OPTION) {
		if(mod.login()) {
		    p = mod.getPrincipal();
		}
		else if(mod.isCancelled()) {
		    dispose();
		}
	    }
	    else {
		dispose();
	    }
	}

	// The failure message appears only after every attempt has failed; null is still returned to
	// the caller.
	if(p == null) {
	    showMessage(login_err);
	}

	// The locale is looked up under "locale." plus the principal's name and stored on the
	// principal even when no value was saved.
	if(p != null && p instanceof SRPrincipal) {
	    // load user locale from ViewerEnv
	    String locale = ViewerEnv.getProperty("locale." + p.getName());
	    ((SRPrincipal)p).setProperty("locale", locale);
	}

	try {
	    // Updates the scheduling controls for the outcome, with p possibly null; failures are only
	    // logged.
	    checkSchedulePermission(p);
	}
	catch (Throwable exc) {
	    SreeLog.print(exc, SreeLog.ERROR);
	}

	if (p != null) {
	    // After a successful login the Logout item shows the user's name through the
	    // "viewer.common.logoutParam" message.
	    logoutM.setText(
	    catalog.getString("viewer.common.logoutParam", p.getName()));
	}
	return p;
    }

    private void logout() {
	// Saves ViewerEnv first, tells the security module, clears the principal, resets the Logout
	// label, disables scheduling and disposes the report frames, then recomputes the enable state.
	// Any exception stops the remaining steps and is shown and logged.
	try {
	    ViewerEnv.save();
	    SecurityModule mod =
		SecurityModule.getSecurityModule(this, getRepletRepository(),
		    "fendato.sree.viewer.SecurityDialog");
	    mod.logout(getPrincipal());
	    setPrincipal(null);
	    logoutM.setText(catalog.getString("Logout"));
	    scheduleM.setEnabled(false);
	    scheduleB.setEnabled(false);
	    // close all report frames
	    for(int i = mdi.getComponentCount() - 1; i >= 0; i--) {
		// The children are walked from last to first so that removals during disposal cannot shift
		// an index not yet visited; a child that is not a JInternalFrame fails its cast and is
		// skipped.
		try {
		    ((JInternalFrame) mdi.getComponent(i)).dispose();
		}
		catch(Throwable ex) {
		    // ignore
		}
	    }
	    
	    setEnabled();
	}
	catch(Exception ex) {
	    showMessage(ex.toString());
	    SreeLog.print(ex, SreeLog.ERROR);
	}
    }
    
    /**
     * Maps the combo index to zoomperc and sends every registered frame an ItemEvent whose item is
     * that factor as a Double, with the combo as source. The incoming event is ignored, so callers
     * pass null to send the current setting again. For example, index 4 ("75%") sends 0.75, and
     * the Page Width and Whole Page entries send -1 and -2.
     */
    ItemListener zoomListener = new ItemListener() {
	public void itemStateChanged(ItemEvent e) {
	    int i = zoomChoice.getSelectedIndex();
	    
	    // getSelectedIndex returns -1 when nothing is selected, and then no event is sent.
	    if(i >= 0) {
		fireZoomChangedEvent(
		    new ItemEvent(zoomChoice, 0, 
			new Double(zoomperc[i]), 0));
	    }
	}
    };
    
    ActionListener pgcomboListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    if(pgcombo.isSelected()) {
		pagesmenu = PagesMenuFactory.createPagesMenu(Viewer.this);
		Point p = pgcombo.getLocationOnScreen();
		p.y += pgcombo.getSize().height;
		((Window)pagesmenu).pack();
		((Window)pagesmenu).setLocation(p);
		((Window)pagesmenu).setVisible(true);
		// it's necessary to set location again if the menu
		// moved to the left side of the screen
		((Window)pagesmenu).setLocation(p);
		((Window)pagesmenu).addWindowListener(
		    new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
			    pagesmenu = null;
			    pgcombo.setSelected(false);
			}
		    }
		);
		pagesmenu.addActionListener(
		    new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    if(getCurrentFrame() != null) {
				getCurrentFrame().setPages(
				    pagesmenu.getRows(), pagesmenu.getCols());
			    }
			    ((Window)pagesmenu).dispose();
			    pagesmenu = null;
			}
		    }
		);
	    }
	    else if(pagesmenu != null) {
		((Window)pagesmenu).dispose();
		pagesmenu = null;
	    }
	}
    };
    
    ActionListener openRepositoryListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) { openRepository(); }
    };
    
    /**
     * Runs on the event thread: picks the file with a page-range accessory, asks before
     * overwriting, and turns the chosen range into 0-based page indexes. Only PDF generation
     * itself runs on a background thread.
     */
    ActionListener savePDFListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    ReportFileFilter rf = new ReportFileFilter("pdf",
		catalog.getString("PDF File"));
	    JFileChooser chooser = new JFileChooser();

	    chooser.addChoosableFileFilter(rf);
	    chooser.setDialogTitle(catalog.getString("Save PDF"));

	    // add an accessory now
	    final PageRangeChooser rangeChooser = new PageRangeChooser(); 
	    // The accessory's radio choice and range text are read after the file dialog closes.
	    chooser.setAccessory(rangeChooser);
	    
	    if(filedir != null) {
		chooser.setCurrentDirectory(new File(filedir));
	    }

	    File fs = (chooser.showSaveDialog(Viewer.this)
		       != JFileChooser.APPROVE_OPTION) ? null :
			   rf.forceExtension(chooser.getSelectedFile());

	    if(fs == null) {
		return;
	    }

	    // An existing file triggers the overwrite question, and only an explicit No cancels; a new
	    // file skips the question.
	    int opt = JOptionPane.YES_OPTION;
	    String mg = catalog.getString("common.fileOverride");

	    if(fs.exists()) {
		opt = GuiTool.showConfirmDialog(Viewer.this, mg,
		    catalog.getString("Save as"), JOptionPane.YES_NO_OPTION);
	    }
	    if(opt == JOptionPane.NO_OPTION) {
		return;
	    }

	    final File fs0 = fs;
	    final String mesg = catalog.getString("viewer.report.saveAsPdf", 
		fs0.getName());

	    // determine if only selected pages should be printed
	    Vector pageIndexesV = null;
	    String selected = rangeChooser.getSelection();

	    // Page numbers typed by the user are 1-based and stored as 0-based indexes; "current" uses
	    // the frame's current page minus one.
	    if(selected != null && !selected.equals("all")) {
		if(selected.equals("current")) {
		    pageIndexesV = new Vector(1);
		    pageIndexesV.add(
			new Integer(getCurrentFrame().getCurrentPage() - 1));
		}
		else if(selected.equals("selection")) {
		    String range = rangeChooser.getRange();
		    pageIndexesV = new Vector();
		    
		    // For example, "1-3, 6" splits into "1-3" and " 6", giving indexes 0, 1, 2 and 5.
		    // "3-1" adds nothing, and a non-numeric part throws NumberFormatException out of this
		    // listener before any file is opened.
		    String[] s = Tool.split(range, ',');
		    for(int i = 0; i < s.length; i++) {
			// a dash means a range: x-y is from page x to page y
			int idx = s[i].indexOf('-');
			if(idx < 0) {
			    s[i] = s[i].trim();
			    pageIndexesV.add(new Integer(Integer.parseInt(s[i]) - 1));
			}
			else {
			    String s1 = s[i].substring(0, idx);
			    String s2 = s[i].substring(idx + 1);
			    s1 = s1.trim();
			    s2 = s2.trim();
			    int min = Integer.parseInt(s1) - 1;
			    int max = Integer.parseInt(s2) - 1;
			    for(int pageNum = min; pageNum <= max; pageNum++) {
				pageIndexesV.add(new Integer(pageNum)); 
			    }
			}
		    }

		    // A selection that yields no pages is reported, but saving is not stopped, and an
		    // empty index array is passed on.
		    if(pageIndexesV.size() == 0) {
			showMessage(catalog.getString("viewer.selectPageRange"));
		    }
		}
	    }
	    
	    // A final array is needed so the anonymous thread can capture it; null means every page.
	    final int[] pageIndexes;
	    if(pageIndexesV==null) {
		pageIndexes = null;
	    }
	    else {
		pageIndexes = new int[pageIndexesV.size()];
		for(int i = 0; i < pageIndexesV.size(); i++) {
		    pageIndexes[i] = ((Integer)pageIndexesV.get(i)).intValue();
		}
	    }

	    // The status is set while the thread runs and cleared in the outer finally even on error.
	    // The inner finally closes the stream, so a failed generation still releases the file.
	    new GroupedThread() {
		public void run() {
		    try {
			// show status message
			showStatus(mesg);

			FileOutputStream out = new FileOutputStream(fs0);
			try {
			PDF3Generator gen = PDF3Generator.getPDFGenerator(out);
			PDF3Printer pdfp = gen.getPrinter();
			mdi.getRepletRepository();
			// Each PDF option reads a repository property through isPropertyTrue, with the given
			// default; for example, an unset "pdf.output.ascii" gives false and an unset
			// "pdf.compress.text" gives true.
			pdfp.setCompressText(isPropertyTrue("pdf.compress.text", "true"));
			pdfp.setCompressImage(isPropertyTrue("pdf.compress.image", "true"));
			pdfp.setAsciiOnly(isPropertyTrue("pdf.output.ascii", "false"));
			pdfp.setMapSymbols(isPropertyTrue("pdf.map.symbols", "true"));
			pdfp.setOpenBookmark(isPropertyTrue("pdf.open.bookmark", "false"));
			pdfp.setOpenThumbnail(isPropertyTrue("pdf.open.thumbnail", "false"));
			pdfp.setPrintScaling(isPropertyTrue("pdf.print.scaling", "true"));

			// The current frame is looked up when the thread runs, not when the dialog closed;
			// null indexes render every page.
			if(pageIndexes==null) {
			    gen.generate(getCurrentFrame().getStylePages());
			}
			else {
			    gen.generate(getCurrentFrame().getStylePages(pageIndexes));
			}
			}
			finally {
			    out.close();
			}
		    }
		    catch(Throwable e) {
			SreeLog.print(e, SreeLog.ERROR);
			showMessage(e.toString());
		    }
		    finally {
			showStatus("");
		    }
		}
	    }.start();
	}
    };
    
    /**
     * Exports the current replet in the format picked in ExportDialog: the repository returns an
     * export handle, and the background thread copies block after block from nextBlock into the
     * file until it returns null.
     */
    ActionListener exportListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    ExportDialog dlg = new ExportDialog(Viewer.this);
	    File fs = dlg.showDialog(catalog.getString("Export File"));

	    if(fs == null) {
		return;
	    }

	    // Final copies of the format and the file are kept for capture by the thread below.
	    final int fmt = dlg.getSelectedFormat();
	    final File fs0 = fs;
	    final String mesg = catalog.getString("viewer.viwer.export", 
		fs0.getName());

	    new GroupedThread() {
		public void run() {
		    try {
			// show status message
			showStatus(mesg);

			FileOutputStream out = new FileOutputStream(fs0);
			try {
			Object rid = getCurrentFrame().getRepletID();
			RepletRepository engine = mdi.getRepletRepository();
			Object exportID = engine.export(rid, fmt);

			byte[] b = new byte[4096];

			// Each block is written whole, in the order the repository returns them.
			while((b = engine.nextBlock(exportID)) != null) {
			    out.write(b);
			}
			}
			finally {
			    out.close();
			}
		    }
		    catch(Throwable e) {
			SreeLog.print(e, SreeLog.ERROR);
			showMessage(e.toString());
		    }
		    finally {
			showStatus("");
		    }
		}
	    }.start();
	}
    };
    
    ActionListener firstListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    // Pages are 1-based here: first is 1 and last is getPageCount().
	    getCurrentFrame().setCurrentPage(1);
	}
    };
    
    ActionListener lastListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    getCurrentFrame().setCurrentPage(getCurrentFrame().getPageCount());
	}
    };

    /**
     * Moves the current page by inc and clamps the result to 1..page count. For example, with 10
     * pages and page 10 showing, next gives max(1, 11) = 11, then min(10, 11) = 10; on page 1,
     * previous gives max(1, 0) = 1.
     */
    private class PagingListener implements ActionListener {
	int inc;

	public PagingListener(int inc){
	    this.inc = inc;
	}

	public void actionPerformed(ActionEvent e) {
	    int newcpg = Math.max(1, getCurrentFrame().getCurrentPage() + inc);
	    getCurrentFrame().setCurrentPage(
		Math.min(getCurrentFrame().getPageCount(), newcpg));
	}
    }
    
    ActionListener nextListener = new PagingListener(1);

    ActionListener prevListener = new PagingListener(-1);
    
    ActionListener closeAllListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    // Walks the children from last to first, as logout does; children that fail the cast or
	    // the dispose are skipped.
	    for(int i = mdi.getComponentCount() - 1; i >= 0; i--) {
		try {
		    ((JInternalFrame) mdi.getComponent(i)).dispose();
		}
		catch(Throwable ex) {
		    // ignore
		}
	    }
	
	}
    };

    ActionListener logoutListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    logout();
	}
    };

    ActionListener loginListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    Principal p = null;

	    try {
		// The result is installed even when it is null, and the enable state is then recomputed;
		// exceptions from login are shown and logged.
		p = login();
		setPrincipal(p);
		setEnabled();
	    }
	    catch (Exception exc) {
		showMessage(exc.toString());
		SreeLog.print(exc, SreeLog.ERROR);
	    }
	}
    };

    ActionListener changePasswdListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    changePassword();
	}
    };
    
    /**
     * Un-maximizes each frame, gives them all the same size, and places each 25 pixels right and
     * down from the previous one, starting at (1,1). The size shrinks as the frame count grows but
     * never below 400x350. For example, a 1000x800 pane with 4 frames gives 900x700 frames at
     * (1,1), (26,26), (51,51) and (76,76).
     */
    ActionListener cascadeListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    Rectangle r = new Rectangle(1, 1, 0, 0);
	    r.width = Math.max(400, 
		mdi.getSize().width - 25 * mdi.getComponentCount());
	    r.height = Math.max(350, 
		mdi.getSize().height - 25 * mdi.getComponentCount());
	    
	    for(int i = 0; i < mdi.getComponentCount(); i++) {
		try {
		    JInternalFrame jif = (JInternalFrame) mdi.getComponent(i);
		    // A frame that refuses to un-maximize throws; that frame is logged and skipped, and
		    // the loop goes on with the next one.
		    jif.setMaximum(false);
		    jif.reshape(r.x, r.y, r.width, r.height);
		    r.x += 25;
		    r.y += 25;
		}
		catch(Throwable ex) {
		    SreeLog.print(ex, SreeLog.ERROR);
		}
	    }
	}
    };
    
    ActionListener findListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    if(getCurrentFrame() != null) {
		// The SearchInfo returned by the dialog is kept and passed to the next dialog, and the
		// condition is kept for Find Next; a null condition searches nothing.
		condition = 
		    SearchDialog.showDialog(Viewer.this, searchInfo);
		searchInfo = SearchDialog.getSearchInfo();

		if(condition != null) {
		    getCurrentFrame().find(condition);
		}
	    }
	}
    };    

    ActionListener findNextListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    // Until a condition exists, Find Next falls back to the full Find dialog; after that it
	    // repeats the stored condition on the current frame.
	    if(condition == null) {
		findListener.actionPerformed(e);
	    }
	    else {
		getCurrentFrame().findNext(condition);
	    }
	}
    };
    
    ActionListener refreshListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    if(getCurrentFrame() != null) {
		getCurrentFrame().refresh();
	    }
	}
    };
    
    ActionListener customListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    getCurrentFrame().customize();
	}
    };
    
    ActionListener printListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    if(getCurrentFrame() != null) {
		// Client-side printing runs on a minimum-priority thread, with a "Printing" status before
		// it and an empty status after it.
		new GroupedThread() {
		    { setPriority(Thread.MIN_PRIORITY); }

		    public void run() {
			showStatus(catalog.getString("Printing") + "...");
			getCurrentFrame().print();
			showStatus("");
		    }
		}.start();
	    }
	}
    };

    /**
     * The three format choices offered by Send To, taken from Builder by numeric format code.
     */
    static final String[] fmtstrs = new String[] {
	Builder.getFormatOption(9),
	Builder.getFormatOption(1003),
	Builder.getFormatOption(4)	
    };
    
    ActionListener sendListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    if(getCurrentFrame() != null) {
		// The mail form builds its fields under localized label strings and reads the answers back
		// by those same strings, so the names used in addParameter and getParameter must match.
		RepletParameters params = new RepletParameters("mailto");
		String to = catalog.getString("Mail To");
		String email = catalog.getString("From Email Address");
		String subject = catalog.getString("Subject");
		String format = catalog.getString("Format");
		String msg = catalog.getString("Message");
		params.addParameter(to, null, null); // EMAIL
		params.addParameter(email, null, null); // EMAIL
		params.addParameter(subject, null, null);
		// The format choice defaults to "PDF" and offers the fmtstrs entries.
		params.addChoice(format, "PDF", fmtstrs);
		params.addTextArea(msg, "", 8, 30);
		RepletRequest req = 
		    DefaultRequestDialog.showDialog(Viewer.this, params, 
			getRepletRepository(), getCurrentFrame().getRepletID());

		// null indicates cancelled
		if(req == null) {
		    return;
		}

		// The form values are copied into finals so the background thread can use them; the from
		// address, subject and body go to mailTo as given.
		final String toaddr = (String) req.getParameter(to);
		final String from = (String) req.getParameter(email);
		final String subj = (String) req.getParameter(subject);
		final String fmt = (String) req.getParameter(format);
		final String body = (String) req.getParameter(msg);

		if(req != null) {
		    // get parameters and send actual request
		    final Object id = getCurrentFrame().getRepletID();
		    new GroupedThread() {
			public void run() {
			    try {
				showStatus(catalog.getString("Sending report") + "...");
				getRepletRepository().mailTo(id, toaddr, null, null, 
				    from, subj, body, fmt);
				// "Report sent" stays visible for one second before the status is cleared; a
				// failure is logged and shown instead.
				showStatus(catalog.getString("Report sent"));
				Thread.sleep(1000);
				showStatus("");
			    }
			    catch(Throwable e) {
				SreeLog.print(e, SreeLog.ERROR);
				showMessage(e.toString());
			    }
			}
		    }.start();
		}
	    }
	}
    };
    
    ActionListener sprintListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    if(getCurrentFrame() != null) {
		try {
		    // Builds the server print form under the fixed names "Printer", "Select" and "Range",
		    // each with a localized alias, so the answers are read back by those fixed names.
		    RepletParameters params = new RepletParameters("Print");

		    params.addChoice("Printer", null, printers);
		    params.setAlias("Printer", catalog.getString("Printer"));

		    // add page range chooser
		    String chosen0 = catalog.getString("All Pages");
		    String chosen1 = catalog.getString("Current Page");
		    String chosen2 = catalog.getString("Selection");
		    // The page choice defaults to the translated "All Pages", and the range field is
		    // prefilled with an example.
		    params.addRadio("Select", chosen0, 
			new Object[] { chosen0, chosen1, chosen2  } );
		    params.setAlias("Select", catalog.getString("Select Pages"));
		    params.addTextArea("Range", "e.g. 1-3, 6", 1, 20);
		    params.setAlias("Range", catalog.getString("Enter Page Range") + ":");
	    
		    RepletRequest req = 
			DefaultRequestDialog.showDialog(Viewer.this, params, 
			getRepletRepository(), getCurrentFrame().getRepletID());
		 
		    // null indicates cancelled
		    if(req == null) {
			return;
		    }

		    if(req != null) {
			final String printer = req.getString("Printer");
			final Object id = getCurrentFrame().getRepletID();

			// determine if only selected pages should be printed
			Vector pageIndexesV = null;
			String selected = req.getString("Select");

			// Uses the same 1-based range syntax as Save PDF; for example, "2-4" gives indexes 1,
			// 2 and 3. An empty result is not checked here.
			if(selected != null && !selected.equals("All Pages")) {
			    if(selected.equals("Current Page")) {
				pageIndexesV = new Vector(1);
				pageIndexesV.add(
				    new Integer(getCurrentFrame().getCurrentPage() - 1));
			    }
			    else if(selected.equals("Selection")) {
				String range = (String) req.getParameter("Range");
				pageIndexesV = new Vector();
		    
				String[] s = Tool.split(range, ',');
				for(int i = 0; i < s.length; i++) {
				    // a dash means a range: x-y is from page x to page y
				    int idx = s[i].indexOf('-');
				    if(idx < 0) {
					s[i] = s[i].trim();
					pageIndexesV.add(new Integer(Integer.parseInt(s[i]) - 1));
				    }
				    else {
					String s1 = s[i].substring(0, idx);
					String s2 = s[i].substring(idx + 1);
					s1 = s1.trim();
					s2 = s2.trim();
					int min = Integer.parseInt(s1) - 1;
					int max = Integer.parseInt(s2) - 1;
					for(int pageNum = min; pageNum <= max; pageNum++) {
					    pageIndexesV.add(new Integer(pageNum)); 
					}
				    }
				}
			    }
			}
	
			final int[] pageIndexes;
			if(pageIndexesV==null) {
			    pageIndexes = null;
			}
			else {
			    pageIndexes = new int[pageIndexesV.size()];
			    for(int i = 0; i < pageIndexesV.size(); i++) {
				pageIndexes[i] = ((Integer)pageIndexesV.get(i)).intValue();
			    }
			}

			new GroupedThread() {
			    public void run() {
				try {
				    showStatus(catalog.getString("Printing report") + "...");
				    // A null pageIndexes asks the repository to print every page on the chosen
				    // printer.
				    getRepletRepository().print(id, printer, pageIndexes);
				    showStatus(catalog.getString("Report printed"));
				    Thread.sleep(1000);
				    showStatus("");
				}
				catch(Throwable e) {
				    SreeLog.print(e, SreeLog.ERROR);
				    showMessage(e.toString());
				}
			    }
			}.start();
		    }
		}
		catch(Exception ex) {
		    SreeLog.print(ex, SreeLog.ERROR);
		    showMessage(ex.toString());
		}
	    }
	}
    };

    ActionListener saveArchiveListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    // Opens the save wizard for the current replet with the archive option read from the
	    // repository.
	    SaveWizard.showDialog(getCurrentFrame().getRepletID(), Viewer.this, 
		archive);
	}
    };

    ActionListener scheduledTasksListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    showScheduleDialog();
	}
    };

    /**
     * Runs one pluggable ViewerAction against the current frame. The request is named
     * "__user_action__" plus the ID that SUtil derives for the action, and it is sent to the frame
     * as a RequestEvent.
     */
    private class ButtonListener implements ActionListener {
	ViewerAction action;

	public ButtonListener(ViewerAction action) {
	    this.action = action;
	}

	public void actionPerformed(ActionEvent e) {
	    String reqname = SUtil.getViewerActionID(action);
	    RepletRequest req = new RepletRequest("__user_action__" + reqname);
	    RepletParameters params = action.getParameters();

	    // A parameter form is shown only when the action declares at least one parameter;
	    // otherwise the bare request is sent.
	    if(params == null || params.getParameterCount() <= 0) {
		// no params
	    }
	    else {
		req = DefaultRequestDialog.showDialog(
			    Common2D.findWindow(Viewer.this), 
			    params, getRepletRepository(), 
			    getCurrentFrame().getRepletID());

		// null indicates cancelled
		if(req == null) {
		    return;
		}

		// The dialog builds a new request, so the name is set again to keep the "__user_action__"
		// prefix the no-parameter path uses.
		req.setRequestName("__user_action__" + reqname);
	    }

	    getCurrentFrame().handleRepletEvent(
		new RequestEvent(reqname, req));
	}
    }

    private class TocPageListener implements ActionListener {
	boolean toc;

	public TocPageListener(boolean toc){
	    this.toc = toc;
	}

	public void actionPerformed(ActionEvent e) {
	    getCurrentFrame().setShowTOC(toc);
	}
    }

    /**
     * Selects a named zoom option in the combo and then sends the zoom event directly. JComboBox
     * sends no item event when the item is already selected, so choosing the same size twice still
     * applies it.
     */
    private class SizingListener implements ActionListener {
	String opt;

	public SizingListener(String s){
	    opt = s;
	}

	public void actionPerformed(ActionEvent e) {
	    zoomChoice.setSelectedItem(catalog.getString(opt));
	    zoomListener.itemStateChanged(null);
	}
    }

    /**
     * Accessory panel for the PDF save dialog: three exclusive radio buttons, with All Pages
     * selected first, and a text field prefilled with an example range.
     */
    private class PageRangeChooser extends JPanel {
	JRadioButton all;
	JRadioButton current;
	JRadioButton select;
	JTextField range;

	public PageRangeChooser(){
	    super();
	  
	    JLabel title = new JLabel("Select Pages");
	    all = new JRadioButton("All Pages");
	    current = new JRadioButton("Current Page");
	    select = new JRadioButton("Selection");
	    all.setSelected(true);
	    
	    JPanel pframe = new JPanel();
	    pframe.setLayout(new GridLayout(0, 1));
	    pframe.add(all);
	    pframe.add(current);
	    pframe.add(select);
	    ButtonGroup bgrp = new ButtonGroup();
	    bgrp.add(all);
	    bgrp.add(current);
	    bgrp.add(select);

	    JLabel sub1 = new JLabel("Enter Page Range:");
	    range = new JTextField("e.g. 1-3, 6");
	    JPanel rframe = new JPanel();
	    rframe.setLayout(new GridLayout(0, 1));
	    rframe.add(sub1);
	    rframe.add(range);
	    setLayout(new BorderLayout());
	    add(title, BorderLayout.NORTH);
	    add(pframe, BorderLayout.CENTER);
	    add(rframe, BorderLayout.SOUTH);
	}

	/**
	 * Get selected pages information.
	 * @return "all" if all pages are selected; "current" if the current
	 * page is selected; "selection" if range should be used.
	 */
	public String getSelection() {
	    // Returns the codes that savePDFListener tests for: "selection", "current" or "all".
	    return select.isSelected() ? "selection" : 
		(current.isSelected() ? "current" : "all");
	}

	/**
	 * Get the selected page range.
	 */
	public String getRange() {
	    return range.getText();
	}
    }

    /**
     * Localized once, at class load, with the default catalog. It must stay index-aligned with
     * zoomperc, and both hold ten entries.
     */
    private static final String[] zoomname = {
        "500%",
        "200%",
        "150%",
        "100%",
        "75%",
        "50%",
        "25%",
        "10%",
        Catalog.getCatalog().getString("Page Width"),
        Catalog.getCatalog().getString("Whole Page")
    };

    /**
     * Factor for each zoomname entry at the same index; the last two are sent as-is for the Page
     * Width and Whole Page entries.
     */
    private static final double[] zoomperc =
	new double[] { 5, 2, 1.5, 1, 0.75, 0.5, 0.25, 0.1, -1, -2 };

    private static final String open_gif = "/fendato/sree/viewer/images/open.gif";
    private static final String save_gif = "/fendato/sree/viewer/images/save.gif";
    private static final String saveA_gif = "/fendato/sree/viewer/images/saveA.gif";
    private static final String export_gif = "/fendato/sree/viewer/images/export.gif";
    private static final String schedule_gif = "/fendato/sree/viewer/images/schedule.gif";
    private static final String openrep_gif = "/fendato/sree/viewer/images/openrep.gif";
    private static final String printer_gif = "/fendato/sree/viewer/images/printer.gif";
    private static final String mail_gif = "/fendato/sree/viewer/images/mailbutton.gif";
    private static final String sprinter_gif = "/fendato/sree/viewer/images/sprinter.gif";
    private static final String firstpage_gif = "/fendato/sree/viewer/images/firstpage.gif";
    private static final String prevpage_gif = "/fendato/sree/viewer/images/prevpage.gif";
    private static final String nextpage_gif ="/fendato/sree/viewer/images/nextpage.gif";
    private static final String lastpage_gif = "/fendato/sree/viewer/images/lastpage.gif";
    private static final String page_gif = "/fendato/sree/viewer/images/page.gif";
    private static final String custom_gif = "/fendato/sree/viewer/images/custom.gif";
    private static final String toc_gif = "/fendato/sree/viewer/images/toc.gif";
    private static final String find_gif = "/fendato/sree/viewer/images/find.gif";
    private static final String refresh_gif = "/fendato/sree/viewer/images/refresh.gif";
    private static final String onepage_gif = "/fendato/report/images/onepage.gif";
    private static final String npage_gif =  "/fendato/report/images/npage.gif";
    
    // gui components
    private JMenuBar menubar = new JMenuBar();
    private JToolBar toolbar = new JToolBar();
    private JLabel status = new JLabel(" ");
    private PagesMenu pagesmenu = null;
    /**
     * Pane subclass that adds a numbered Window-menu entry for each added frame and runs
     * Viewer.setEnabled after each frame lifecycle event, once the pane's own handling is done.
     */
    private ViewerPane mdi = new ViewerPane(status) {
	public void addWindow(String id, final ViewFrame jif) {
	    super.addWindow(id, jif);

	    synchronized (getTreeLock()) {
		String idNum;
		int num = 1;
		// use the last item index + 1
		JMenuItem item;

		// Only the last Window-menu item is read. For the first frame that item is the separator,
		// for which getItem returns null, so num stays 1; after "1 Sales" the next frame gets 2.
		// Closing a middle frame does not free its number.
		if (windowM.getItemCount() > 0 &&
		    (item = windowM.getItem (windowM.getItemCount()-1)) != null)
		{
		    String t = item.getText();
		    int position = t.indexOf(' ');
		    if (position > 0) {
			num = Integer.parseInt(t.substring(0, position)) + 1;
		    }
		}

		idNum = num + " " + id;
		final JMenuItem jmi = new JMenuItem(idNum);
		// The mnemonic is the first character, so frames 1 and 12 both get '1'.
		jmi.setMnemonic(idNum.charAt(0));

		jmi.addActionListener(
		    new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    jif.toFront();
			}
		    }
		);
		
		windowM.add(jmi);
		// winmap remembers the item so that removeWindow can find and remove it when the frame
		// closes.
		winmap.put (jif, jmi);
	    }
	}

	// After the pane's own handling, each of these four events recomputes the toolbar and menu
	// state, since the current frame may have changed.
	public void internalFrameOpened(InternalFrameEvent e) {
            super.internalFrameOpened(e);
            Viewer.this.setEnabled();
	}

	public void internalFrameClosed(InternalFrameEvent e) {
	    super.internalFrameClosed(e);
	    removeWindow ((ViewFrame) e.getSource());
	    Viewer.this.setEnabled();
	}

	public void internalFrameActivated(InternalFrameEvent e) {
            super.internalFrameActivated(e);
            Viewer.this.setEnabled();
	}

	public void internalFrameDeactivated(InternalFrameEvent e) {
            super.internalFrameDeactivated(e);
            Viewer.this.setEnabled();
	}
    };
    
    private JMenu windowM;
    
    // buttons
    private JButton firstB;
    private JButton prevB;
    private JButton nextB;
    private JButton lastB;
    private JButton printerB;
    private JButton mailB;
    private JButton sprintB;
    private JButton findB;
    private JButton refreshB;
    private JButton customB;
    private JButton onepageB;
    
    // extra function buttons
    private JButton savePDFB;
    private JButton exportB;
    private JButton saveArchiveB;
    private JButton scheduleB;
    
    // menus
    private JMenuItem firstM;
    private JMenuItem prevM;
    private JMenuItem nextM;
    private JMenuItem lastM;
    private JMenuItem findM;
    private JMenuItem refreshM;
    private JMenuItem findNextM;
    private JMenuItem customM;
    
    // extra function menu items
    private JMenuItem pdfM;
    private JMenuItem exportM;
    private JMenuItem saveArchiveM;
    private JMenuItem sendM;
    private JMenuItem actualM;
    private JMenuItem onepageM;
    private JMenuItem fitwidthM;
    private JMenuItem zoomM;
    private JMenuItem gotoM;  
    private JMenuItem cascadeM;    
    private JMenuItem closeAllM;
    private JMenuItem printM;
    private JMenuItem sprintM;
    private JMenuItem logoutM;
    private JMenuItem loginM;
    private JMenuItem changePasswdM;
    private JMenuItem scheduleM;
    
    // zoom
    private JComboBox zoomChoice;
    private JToggleButton pgcombo;
    private JToggleButton pageonlyB, tocB;
    private JCheckBoxMenuItem tocM;
    private JCheckBoxMenuItem pageonlyM;
    
    // for hookup to other functionalities
    private JButton[] buttons = new JButton[0]; // viewer actions
    /**
     * Parallel to buttons: the same index holds an action and its button, and both are null for an
     * action that failed to load.
     */
    private ViewerAction[] actions = new ViewerAction[0]; // viewer actions
    
    // preferred size
    private Dimension psize = null;
    
    // last file directory
    private String filedir;
    
    // for repeat finds
    private SearchCondition condition;
    private SearchInfo searchInfo;
    /**
     * Maps each ViewFrame to its Window-menu item; entries are added in the pane's addWindow and
     * removed in removeWindow.
     */
    private Hashtable winmap = new Hashtable();
    
    // set to exit on close
    private boolean exitit = false;
    
    // set to the archive option
    private int archive = RepletRepository.NO_ARCHIVE;
    
    // printers in the system, to support server print
    private String printers[] = new String[0];
    
    /**
     * Holds the frames that receive zoom events, in registration order.
     */
    private Vector zoomlisteners = new Vector();
    
    /**
     * Login messages are taken from the default catalog when the viewer is constructed.
     */
    private final String login_msg = 
        Catalog.getCatalog().getString("viewer.userID.invalid");
    private final String login_err = 
        Catalog.getCatalog().getString("viewer.userID.loginFail");

    /**
     * The null initializer runs before the constructor body, so the catalog assigned in the
     * constructor is the one that is kept.
     */
    private Catalog catalog = null;
     
    /**
     * Listeners are called in registration order, and each receives the same event object.
     */
    private void fireZoomChangedEvent(ItemEvent e) {
	for(int i = 0; i < zoomlisteners.size(); i++) {
	    ((ItemListener)zoomlisteners.get(i)).itemStateChanged(e);
	}
    }
    
    private void addZoomListener(ItemListener listener) {
	zoomlisteners.add(listener);
    }
    
    private void removeZoomListener(ItemListener listener) {
	zoomlisteners.remove(listener);
    }

    /**
     * A success message appears only when the module reports true; false gives no feedback, and
     * exceptions are shown and logged.
     */
    private void changePassword() {
	try {
	    if(SecurityModule.getSecurityModule(this, getRepletRepository(),
		"fendato.sree.viewer.SecurityDialog").changePassword(getPrincipal())) {

		showInfoMessage(catalog.getString("viewer.pwd.changeSuccess"),
		    catalog.getString("Password Changed"));
	    }
	}
	catch(Exception ex) {
	    showMessage(ex.toString());
	    SreeLog.print(ex, SreeLog.ERROR);
	}
    }

    private void showScheduleDialog() {
	ScheduleDialog.showDialog(this);
    }

    // usage:
    //	java fendato.sree.viewer.Viewer [-rmi url] [-corba] [-replet id]
    //	    [-u user] [-p passwd] [-home dir]
    //	    [-ORBInitialHost host] [-ORBInitialPort port]

    public static void main (String[] args) {
	// KeyRing took its default home from sree.home when it loaded, before
	// -home is read: set it first, as the other options' settings go under it
	for(int j = 0; j < args.length - 1; j++) {
	    // The loop stops one short of the end so that args[j + 1] always exists. Each "-home" is
	    // applied in turn, so the last one wins.
	    if(args[j].equals("-home")) {
		KeyRing.setDefaultKey(args[j + 1]);
	    }
	}

	// initialize resources
	Catalog.setCatalogGetter(UserEnv.getCatalogGetter());

	int i = 0;
	String repletID = null;
	String user = null;
	String passwd = null;
	String orbHost = null;
	String orbPort = null;
	boolean corba = false;

	for (int j = 0; j < args.length; j++) {
	    // -rmi and -replet take the next argument as their value when one exists, even if it
	    // starts with '-'. -u, -p, -home and the two ORB options need a following value, or main
	    // fails here with an index error. -corba takes no value, and unrecognized arguments are
	    // ignored.
	    if (args[j].charAt(0) == '-') {
		if (args[j].equals ("-rmi")) {
		    // java ... -rmi url
		    // java ... -rmi
		    j++;
		    SreeEnv.setProperty ("server.type", "rmi");
		    SreeEnv.setProperty ("replet.repository.protocol", "RMI");

		    // A trailing "-rmi" with no value defaults the URL to "//localhost".
		    if(j < args.length) {
			SreeEnv.setProperty("replet.repository.url", args[j]);
		    }
		    else {
			SreeEnv.setProperty("replet.repository.url", "//localhost");
		    }
		}
		else if (args[j].equals ("-corba")) {
		    corba = true;
		    SreeEnv.setProperty ("server.type", "corba");
		    SreeEnv.setProperty ("replet.repository.protocol", "CORBA");
		}
		else if (args[j].equals ("-replet")) {
		    j++;
		    // A trailing "-replet" with no ID leaves repletID null, so the repository browser
		    // opens instead.
		    repletID = j >= args.length ? null : args[j];
		}
		else if (args[j].equals("-u")) {
		    j++;
		    user = args[j];
		}
		else if (args[j].equals("-p")) {
		    j++;
		    passwd = args[j];
		}
		else if (args[j].equals("-home")) {
		    j++;
		    // -home also sets the sree.home system property here, after the KeyRing step above has
		    // already run.
		    System.setProperty ("sree.home", args[j]);
		}
		else if (args[j].equals("-ORBInitialPort")) {
		    j++;
		    orbPort = args[j];
		    SreeEnv.setProperty("ORBInitialPort", args[j]);
		}
		else if (args[j].equals("-ORBInitialHost")) {
		    j++;
		    orbHost = args[j];
		    SreeEnv.setProperty("ORBInitialHost", args[j]);
		}
	    }
	}

	// Built after the loop, so the ORB options may come before or after -corba. For example,
	// "-corba -ORBInitialHost srv" gives "//srv:900/", and plain "-corba" gives
	// "//localhost:900/".
	if(corba) {
	    SreeEnv.setProperty("replet.repository.url", "//" + 
		(orbHost != null ? orbHost : "localhost") + ":" +
		(orbPort != null ? orbPort : "900") + "/");
	}

	try {
	    // The viewer is shown before authentication, so a login dialog, if any, appears over it.
	    RepletRepository repository = 
                new SmartRepository(SUtil.getRepletRepository());
	    Viewer dlg = new Viewer(repository);
	    dlg.setExitOnClose (true);
	    dlg.pack();
	    dlg.setVisible(true);
	    Principal prin = null;
	    RepletRepository engine = dlg.getRepletRepository();
	    String addr = InetAddress.getLocalHost().getHostAddress();
	    ClientInfo info = null;

	    // Only when both -u and -p are given is the repository asked to authenticate directly,
	    // without a dialog; giving just one of them goes to the provider branch.
	    if(user != null && passwd != null) {
		info = new ClientInfo(user, addr);
		DefaultTicket ticket = new DefaultTicket(user, passwd);
		prin = engine.authenticate(info, ticket);
	    }
	    else {
		try {
		    String provider = getSecurityProvider(engine);

		    // With a non-empty provider the interactive login runs, with up to three attempts.
		    // With no provider, or when anything throws, the user becomes an anonymous SRPrincipal
		    // with empty string arrays.
		    if(provider != null && provider.length() != 0) {
			prin = dlg.login();
		    }
		    else {
			info = new ClientInfo("anonymous", addr);
			prin = new SRPrincipal(info, new String[0], new String[0], 0L);
		    }
		}
		catch (Throwable exc) {
		    info = new ClientInfo("anonymous", addr);
		    prin = new SRPrincipal(info, new String[0], new String[0], 0L);
		}
	    }

	    // make sure we get you one way or another
	    if(getSecurityProvider(engine) != null && prin == null) {
		// Reached when a provider exists, even an empty one, but no principal was obtained, for
		// example when authenticate returns null; the process exits with status 1.
		SreeLog.print("login fails, tried 3 times ...", SreeLog.ERROR);
		System.exit(1);
	    }

	    // The principal is bound to the main thread in KeyRing and to the viewer before the
	    // schedule check and before any report opens.
	    KeyRing.setPrincipal(Thread.currentThread(), prin);
	    dlg.setPrincipal(prin);

	    // check if login user have the privilege to schedule a report
	    dlg.checkSchedulePermission(prin);

	    // A -replet ID is shown directly with no request; otherwise the report tree dialog opens,
	    // with its own login check.
	    if(repletID != null) {
		dlg.showReplet(repletID, null);
	    }
	    else {
		dlg.openRepository();
	    }
	}
	catch (Throwable ex) {
	    SreeLog.print(ex, SreeLog.ERROR);
	}
    }

    /**
     * Check if the property is true.
     */
    private boolean isPropertyTrue(String name, String defVal) {
	// A missing (null) property counts as defVal. defVal also decides when reading the property
	// throws.
	try {
	    // The comparison ignores case, so "TRUE" counts as true; the fallback below compares
	    // defVal case-sensitively.
	    RepletRepository engine = mdi.getRepletRepository();
	    String val = engine.getProperty(name);
	    val = (val == null) ? defVal : val;
	    return val.equalsIgnoreCase("true");
	}
	catch(Exception ex) {
	}

	// fall back to the given default if the property can't be read
	return defVal.equals("true");
    }
}
