/*
 * Dialog that takes a template file name, saves the given ReportSheet under the active project's
 * directory, and registers the new file as a project node. Save normalises the typed name through
 * getFileName and prefixes the project path. It then asks SaveReport to confirm any overwrite and
 * write the file, and closes the dialog. Browse opens a file chooser rooted at the project path
 * but copies back only the chosen file's name, so the file still lands relative to the project
 * path. Cancel and Save both close through disposeDialog.
 */
package fendato.sree.jbuilder;

import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.Project;
import com.borland.primetime.ui.DefaultDialog;
import com.borland.primetime.vfs.Url;

import fendato.report.ReportSheet;
import fendato.report.jbuilder.SaveReport;
import fendato.util.Catalog;
import fendato.util.internal.ReportFileFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SaveRepletFileDialog extends DefaultDialog
{
    // event listeners
    ActionListener saveListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) 
        {
            // Requires an active project; its path is read before the typed name is checked.
            Browser browser = Browser.getActiveBrowser();
            Project proj = browser.getActiveProject();
            String projhome = 
                proj.getProjectPath().getFileObject().getPath();
            // check to make sure user enter a valid input for file name
            if (getFileName() == null || getFileName().equals(""))
            {
                JOptionPane.showMessageDialog(SaveRepletFileDialog.this, 
                    Catalog.getString("Please Enter a Template File Name"),
                    Catalog.getString("Problem"),
                    JOptionPane.ERROR_MESSAGE);
            }
            else
            {
               
                String inputString = getFileName();                
                String finalpath = inputString;
                // getFileName returns a name with a leading slash, so plain concatenation puts the
                // file inside the project directory. With project path /work/proj and input
                // "report", finalpath is /work/proj/report.srt.
                if (projhome != null) {
                    finalpath = projhome + inputString;
                }
                File file = new File(finalpath);
                
                Url url = new Url(file);
                JDialog res = null;
                // && short-circuits, so a refused overwrite skips both doSave and node creation;
                // the node is made only after a successful write.
                if (SaveReport.checkOverwrite(Browser.getActiveBrowser(),url) &&
                    SaveReport.doSave(report, file))
                {
                    // this creates a node in the project pane for the .srt file
                    new fendato.sree.jbuilder.NewTemplateWizard2().createNode(url);
                    res = null;
                }
                // Runs whether the save succeeded, failed or was refused, so the user has to
                // reopen the dialog to try again.
                disposeDialog();
            } 
        }
    };
    
    ActionListener cancelListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            disposeDialog();    
        }
    };
    
    ActionListener browseFileListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Browser browser = Browser.getActiveBrowser();
            Project proj = browser.getActiveProject();
            String projhome = proj.getProjectPath().getFileObject().getPath();
            ReportFileFilter reportfilter = 
                new ReportFileFilter("srt", Catalog.getString("Style Report File"));
            // The chooser opens in the project directory and filters for .srt files.
            JFileChooser fileChooser = new JFileChooser(projhome); 
            fileChooser.setFileFilter(reportfilter);
            int returnVal = fileChooser.showSaveDialog(Browser.getActiveBrowser());
            if(returnVal == JFileChooser.APPROVE_OPTION) 
            {
                File reportFile = fileChooser.getSelectedFile();
                // Only the bare name is kept. A different folder picked in the chooser is dropped,
                // and Save later joins the name to the project path.
                fileLocationField.setText(reportFile.getName() );
            }
        }
    };


    private JPanel mainPanel = new JPanel();
    private JPanel entryPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private JLabel fieldLabel = new JLabel();
    private JTextField fileLocationField = new JTextField();
    private JButton saveB = new JButton();
    private JButton cancelB = new JButton();
    private JPanel infoPanel = new JPanel();
    private JLabel infoLabel1 = new JLabel();
    private JLabel infoLabel2 = new JLabel();
    private JLabel infoLabel3 = new JLabel();
    private JLabel infoLabel4 = new JLabel();
    private JLabel infoLabel5 = new JLabel();
    private JLabel infoLabel6 = new JLabel();
    private JLabel infoLabel7 = new JLabel();
    private JLabel infoLabel8 = new JLabel();
    private GridBagLayout gridBagLayout2 = new GridBagLayout();
    private JButton browseB = new JButton();
    private BorderLayout borderLayout1 = new BorderLayout();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    /**
     * The sheet handed in by the constructor; it is the object doSave writes.
     */
    private ReportSheet report = null;
    

    public SaveRepletFileDialog(Frame frame, String title, 
        boolean modal, ReportSheet report) 
    {
        super(frame, title, modal);
        this.report = report;
        try 
        {
            jbInit();
            // pack sizes the dialog from the preferred size of 456 by 320 that jbInit gives
            // mainPanel.
            pack();
        }
        catch(Exception ex) 
        {
            ex.printStackTrace();
        }
    }
    
    private void jbInit() throws Exception 
    {
        mainPanel.setLayout(borderLayout1);
        fieldLabel.setText(Catalog.getString("Template File Name"));
        entryPanel.setLayout(gridBagLayout1);
        saveB.setText(Catalog.getString("Save"));
        saveB.addActionListener(saveListener);
        cancelB.setText(Catalog.getString("Cancel"));
        cancelB.addActionListener(cancelListener);
        infoPanel.setLayout(gridBagLayout2);
        // Each info label gets bold 14-point Serif through the private setFont helper.
        setFont(infoLabel1);
        setFont(infoLabel2);
        setFont(infoLabel3);
        setFont(infoLabel4);
        setFont(infoLabel5);
        setFont(infoLabel6);
        setFont(infoLabel7);
        setFont(infoLabel8);

        infoLabel1.setText(Catalog.getString("Save the template."));
        infoLabel2.setText(Catalog.getString(""));
        infoLabel3.setText(Catalog.getString("The project home (default) serves as the"));
        infoLabel4.setText(Catalog.getString("Root directory for your templates and report"));
        infoLabel5.setText(Catalog.getString("server environment."));
        infoLabel6.setText(Catalog.getString("i.e. sree.home is the same location as *.jpx file)"));
        infoLabel7.setText(Catalog.getString(""));
        infoLabel8.setText(Catalog.getString("This simplifies the deployment and packaging process!"));
        // The icon is looked up relative to the Designer class, not this one.
        browseB.setIcon(new ImageIcon(fendato.report.design.Designer.class.getResource("images/open.gif")));
        browseB.setToolTipText(Catalog.getString("Browse Files"));
        browseB.addActionListener(browseFileListener);
        this.getContentPane().add(mainPanel);
        mainPanel.setPreferredSize(new Dimension(456,320));
        mainPanel.add(entryPanel, BorderLayout.CENTER);
        entryPanel.add(fieldLabel,
            new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(52, 19, 19, 0), 0, 0));
        entryPanel.add(fileLocationField,
            new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(48, 24, 19, 0), 212, 0));
        entryPanel.add(browseB,
            new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(41, 22, 19, 44), -29, -2));
        // The info block spans all three columns in row 0, above the label, text field and browse
        // button in row 1.
        entryPanel.add(infoPanel,
            new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(22, 9, 0, 7), 62, 26));
        infoPanel.add(infoLabel6, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 39, 0, 79), 0, 0));
        infoPanel.add(infoLabel7, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 39, 0, 324), 21, 17));
        infoPanel.add(infoLabel8, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 39, 0, 34), 0, 0));
        infoPanel.add(infoLabel2, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 39, 0, 248), 95, 17));
        infoPanel.add(infoLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 39, 0, 240), 0, 0));
        infoPanel.add(infoLabel3, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 39, 0, 103), 13, 0));
        infoPanel.add(infoLabel4, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 39, 0, 73), 23, 0));
        infoPanel.add(infoLabel5, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 39, 0, 224), 7, 0));

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(saveB, null);
        buttonPanel.add(cancelB, null);
    }

    public String getFileName()
    {
        // Blank input returns the empty string, which the Save listener rejects with an error
        // message.
        String newPath = fileLocationField.getText().trim();
        
        if (newPath.equals(""))
            return newPath;

        // A slash is prepended unless the text already starts with one: "a/b" becomes "/a/b",
        // while "/a/b" is kept. Then ".srt" is appended unless the name already ends with it.
        int lastSlash = newPath.indexOf("/");
        if (lastSlash != 0)
        {
            newPath = "/" + newPath;
        }
        // check extenstion
        if (newPath.endsWith(".srt") != true)
            newPath += ".srt";
        // Example: " report " is trimmed to "report", gains "/" and then ".srt", and "/report.srt"
        // is returned.
        return newPath;
    }

    private void setFont(JLabel label)
    {
        // A new Font is built on every call, but each label ends up with the same face, style and
        // size.
        Font fn = new Font("Serif", Font.BOLD, 14);
        label.setFont(fn);
    }
 
    private void disposeDialog()
    {
        // Walks up the parent chain from this component and disposes the first Window found. That
        // is this dialog itself when it is a Window; if none is found, nothing is disposed.
        Component comp = this;

        while (comp != null)
        {
            if (comp instanceof Window)
            {
                ((Window)comp).dispose();
                break;
            }
            comp = comp.getParent();
        }   
    }
}
