/*
 * Provides the shared modal dialog for the script value editors: a titled center panel that
 * subclasses fill through addEditorComponent, above a row of OK and Cancel buttons. A subclass
 * calls this constructor, adds its widgets, sets the border title with setTypeName and implements
 * getText. After show, OK inserts getText's result at the caret of the text component given to the
 * constructor and hides the dialog. Cancel and the window's close button only hide it.
 */
package fendato.report.design.script;

import fendato.report.ReportLog;
import fendato.util.Catalog;
import fendato.util.internal.Common2D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * JSValueEditor, base class for script editor.
 */
public abstract class JSValueEditor extends JDialog {
   /**
    * Create a value editor.
    */
   public JSValueEditor(JTextComponent comp) {
      super(Common2D.findFrame(comp));

      setTitle(Catalog.getString("Property Value"));
      // Being modal, the setVisible(true) call in show blocks until OK, Cancel or closing hides
      // the dialog.
      setModal(true);
      this.comp = comp;
      getContentPane().setLayout(new BorderLayout(5, 5));
      mainPane = new JPanel();
      mainPane.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
      mainPane.setBorder(new TitledBorder(Catalog.getString("Property Value")));
      getContentPane().add(mainPane, BorderLayout.CENTER);

      JPanel bpane = new JPanel();
      JButton okB = new JButton(Catalog.getString("OK")),
         cancelB = new JButton(Catalog.getString("Cancel"));

      bpane.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 5));
      bpane.add(okB);
      bpane.add(cancelB);

      getContentPane().add(bpane, BorderLayout.SOUTH);
      okB.addActionListener(okListener);
      cancelB.addActionListener(cancelListener);

      addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
	       setVisible(false);
	    }
      });
   }

   /**
    * Set the type name.
    */
   public void setTypeName(String typeName) {
      // Replaces the initial Property Value border title with the translated type name.
      mainPane.setBorder(new TitledBorder(Catalog.getString(typeName)));
   }

   /**
    * Enforces a minimum of 300 by 250 while keeping any larger dimension; for example, a preferred
    * size of 200 by 400 becomes 300 by 400.
    */
   public Dimension getPreferredSize() {
      Dimension psize = super.getPreferredSize();

      psize.width = Math.max(psize.width, 300);
      psize.height = Math.max(psize.height, 250);

      return psize;
   }

   /**
    * Show the editor beside the text it inserts into, until it is closed.
    * @param comp the text component being edited.
    */
   public void show(Component comp) {
      // pack sizes the dialog from getPreferredSize, so the minimum applies before the dialog is
      // placed relative to comp.
      pack();
      setLocationRelativeTo(comp);
      setVisible(true);
   }

   /**
    * Return the script text.
    */
   protected abstract String getText();

   /**
    * Add a component to this editor.
    */
   protected void addEditorComponent(Component comp) {
      mainPane.add(comp);
   }

   ActionListener okListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	 // Inserts at the current caret without replacing any selected text; a failed insertion, such
	 // as one at an invalid position, is logged and the dialog still closes.
	 Document doc = comp.getDocument();
	 int pos = comp.getCaretPosition();

	 try {
	    doc.insertString(pos, getText(), null);
	 }
	 catch(Exception exc) {
	    ReportLog.print(exc);
	 }

	 setVisible(false);
      }
   };

   ActionListener cancelListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	 setVisible(false);
      }
   };

   JPanel mainPane;
   JTextComponent comp;
}
