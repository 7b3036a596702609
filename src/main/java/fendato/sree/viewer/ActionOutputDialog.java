/*
 * Modal dialog that edits a replet action's output settings: notification and report emails,
 * sender, attachment format, message, PDF save path and printers. The constructor fills the fields
 * from the action. OK validates the addresses, writes the values back through the action's mailTo,
 * savePDF, notify and setPrinters, then calls the listener and closes. Cancel and the window's
 * close button only dispose, leaving the action and listener untouched.
 */
package fendato.sree.viewer;

import fendato.report.io.Builder;
import fendato.sree.schedule.RepletAction;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.gui.Common2D;
import fendato.util.gui.GuiTool;
import fendato.util.gui.PropertyPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class ActionOutputDialog extends JDialog {
   /**
    * Show dialog to the user input.
    */
   public static void showDialog(Component parent, 
      RepletAction act, ActionListener listener) 
   {              
      Tool.show(new ActionOutputDialog(parent, act, listener));
   }

   public ActionOutputDialog (Component parent, RepletAction act, ActionListener listener){
      super(Common2D.findFrame(parent));
      
      setTitle(catalog.getString("Output Options"));

      this.act = act;
      this.listener = listener;

      // Being modal, the dialog blocks input to other windows of its owner while it is open.
      this.setModal(true);
      getContentPane().setLayout(new BorderLayout());
      // The combo box takes a text field's preferred size, so it is sized like the other inputs.
      formatCB.setPreferredSize(fromTF.getPreferredSize());
      PropertyPanel propertyPanel = new PropertyPanel(new Insets(3, 5, 1, 5));
      // Each row is a label followed by one or two components; the PDF row carries the Browse
      // button as a third element.
      propertyPanel.setFields(
            new Object[][] { 
                  { catalog.getString("Notification Emails") + ":", notifyTF }, 
                  { catalog.getString("Save PDF") + ":", pdfTF , browseB },
                  { catalog.getString("Printers") + ":", printerTF },
                  { catalog.getString("Email To") + ":", emailTF }, 
                  { catalog.getString("From") + ":", fromTF }, 
                  { catalog.getString("Attachment") + ":", formatCB },
                  { catalog.getString("Message") + ":", new JScrollPane(messageTA) } 
            });
      
      getContentPane().add(propertyPanel, BorderLayout.CENTER);
      
      // add command button to dialog
      JPanel cmdpan = new JPanel();
      JButton cbutton;
      
      cmdpan.add(okB);
      okB.addActionListener(okListener);
      
      cmdpan.add(cbutton=new JButton(catalog.getString("Cancel")));
      cbutton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            ActionOutputDialog.this.dispose();
         }
      });
      
      getContentPane().add(cmdpan, BorderLayout.SOUTH);

      // close -> close
      addWindowListener(new WindowAdapter() {
         // Closing the window acts like Cancel.
         public void windowClosing(WindowEvent e) {
            ActionOutputDialog.this.dispose();
         }
      });
      
      // put the output data into the dialog
      pdfTF.setText((act.getPDF() != null) ? act.getPDF() : "");
      emailTF.setText(act.getEmails());
      fromTF.setText(act.getFrom());
      messageTA.setText(act.getMessage());
      formatCB.setSelectedItem(act.getFileFormat());
      notifyTF.setText(act.getNotifications());
      String[] printers = act.getPrinters();
      StringBuffer buf = new StringBuffer();

      // Printers are joined with commas to match the comma split done on OK; an empty array gives
      // an empty field.
      for(int i = 0; i < printers.length; i++) {
         buf.append(i > 0 ? "," : "");
         buf.append(printers[i]);
      }

      printerTF.setText(buf.toString());
      browseB.addActionListener(browseListener);
   }

   /**
    * Opens the file chooser. It is attached to the Browse button at the end of the constructor.
    */
   ActionListener browseListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         chooseFile();
      }
   };

   /**
    * Order matters: an invalid report email or notification address stops before anything is
    * written to the action.
    * Either way the listener is not called and the dialog stays open.
    */
   ActionListener okListener = new ActionListener(){
      public void actionPerformed(ActionEvent e) {
         // test the email address here
         String emailAddr = emailTF.getText().trim();

         // need to check validation of input
         if(emailAddr.length() > 0  && !verifyMailAddress(emailAddr))  {
            showMessage(catalog.getString("viewer.actionOutputDialog.invalidReportEmailAdd"));
            return;
         }

         if(notifyTF.getText().trim().length() > 0 && !verifyMailAddress(notifyTF.getText().trim())) {
            showMessage(catalog.getString("viewer.actionOutputDialog.invalidNotificationEmail"));
            return;
         }

         // The mail settings are written even when the report email field is empty.
         act.mailTo(emailAddr, fromTF.getText().trim(), (String)formatCB.getSelectedItem(), messageTA.getText());

         String pdfAddr = pdfTF.getText().trim();

         // A path with no dot anywhere gets ".pdf" added: "report" becomes "report.pdf". "out.v1",
         // or a path with a dotted directory, is kept as typed.
         if(pdfAddr.length() > 0 && pdfAddr.indexOf('.') == -1){
            pdfAddr += ".pdf";
         }

         // An empty field passes null rather than an empty string.
         if(pdfAddr .length() > 0){
            act.savePDF(pdfAddr);
         }
         else{
            act.savePDF(null);
         }

         String notify = notifyTF.getText().trim();

         if(notify.length() > 0){
            if(!verifyMailAddress(notify)){
               showMessage(catalog.getString("viewer.actionOutputDialog.invalidNotificationEmail"));
               return;
            }

            act.notify(notify);
         }

         // The field is split on commas, so "lp1,lp2" gives two printer names.
         String[] printerName = Tool.split(printerTF.getText().trim(), ',');
         act.setPrinters(printerName);

         // The listener receives the OK button's own event before the dialog closes.
         listener.actionPerformed(e);
         ActionOutputDialog.this.dispose();
      }
   };

   protected void chooseFile(){
      JFileChooser fc = new JFileChooser();
      // The chooser starts in the working directory and allows directories. The chosen path goes
      // into the PDF field as is; the ".pdf" suffix is added only on OK.
      fc.setCurrentDirectory(new File("."));
      fc.setFileFilter(new WFileFilter());
      fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      int returnVal = fc.showOpenDialog(ActionOutputDialog.this);

      if(returnVal == JFileChooser.APPROVE_OPTION) {
         File file = fc.getSelectedFile();
         String selectedDir = file.toString();

         if(selectedDir != null) {
            pdfTF.setText(selectedDir);
         }
      }
   }

   private class WFileFilter extends FileFilter {
      public boolean accept(File f) {
         // Directories are accepted so the user can move through folders; files must end in
         // ".pdf", in any case.
         if (f.getName().toLowerCase().endsWith(".pdf") || f.isDirectory()) {
            return true;
         }

         return false;
      }

      public String getDescription() {
         return "PDF File";
      }
   }


   private boolean verifyMailAddress(String strMail) {
      if(strMail == null || strMail.length() == 0) {
         return false;
      }

      int i = strMail.indexOf('@');

      if(i <= 0) {
         return false;
      }

      String strUserName = strMail.substring(0, i).trim();
      String strDomain = strMail.substring(i+1).trim();
      i = strDomain.indexOf('.');

      if(i <= 0) {
         return false;
      }

      return (isValid(strUserName) && isValid(strDomain.substring(0, i)) &&
         isValid(strDomain.substring(i+1)));
   }

   /**
    * Accepts only letters, digits, '-', '_' and '.'. Null, empty and blank strings fail, and so do
    * inner spaces.
    */
   private boolean isValid(String s) {
      if  (s == null || s.trim().length() == 0) {
         return false;
      }

      for(int i=0; i < s.length(); i++) {
         char c = s.charAt(i);

         if(c != '-' && c != '_' && c != '.' && !Character.isLetterOrDigit(c)) {
            return false;
         }
      }

      return true;
   }
   
   private void showMessage(String msg) {
      GuiTool.showMessageDialog(this, msg, 
         catalog.getString("Error"), JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Declared before the buttons because their labels read it during field initialization, which
    * runs in declaration order.
    */
   private Catalog catalog = Catalog.getCatalog();
   private JTextField printerTF = new JTextField(20);
   private JTextField pdfTF = new JTextField(20);
   private JTextField emailTF = new JTextField(20);
   private JTextField fromTF = new JTextField(20);
   private JTextArea messageTA = new JTextArea(4, 20);
   private JTextField notifyTF = new JTextField(20);
   private JButton browseB = new JButton(catalog.getString("Browse") + "...");
   /**
    * Options come from Builder.getFormatOption. The constructor selects the action's file format,
    * and OK passes the selected item to mailTo cast to String.
    */
   private JComboBox formatCB = new JComboBox(new Object[] {
      Builder.getFormatOption(9), 
      Builder.getFormatOption(1003), 
      Builder.getFormatOption(1004), 
      Builder.getFormatOption(3),
      Builder.getFormatOption(4), 
      Builder.getFormatOption(6), 
      Builder.getFormatOption(5), 
      Builder.getFormatOption(7),
      Builder.getFormatOption(12)
   });
   private JButton okB = new JButton(catalog.getString("OK"));
   private RepletAction act;
   private ActionListener listener;
}
