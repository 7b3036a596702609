package fendato.widget;

import fendato.widget.util.EventMgr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JWindow;

/**
 * The base of the combo boxes with a custom drop down: a text field with an
 * arrow button that pops the panel made by createMenu() down under it.
 * Subclasses build their panel in createMenu() and post action events
 * through eventMgr when a value is chosen.
 */
public abstract class ComboBase extends JPanel implements Popdownable {
   /**
    * Create a combo box.
    * @param cols the width of the text field in columns.
    */
   public ComboBase(int cols) {
      this("", cols);
   }

   /**
    * Create a combo box.
    * @param text the initial text.
    */
   public ComboBase(String text) {
      this(text, 10);
   }

   /**
    * Create a combo box.
    * @param text the initial text.
    * @param cols the width of the text field in columns.
    */
   public ComboBase(String text, int cols) {
      super(new BorderLayout());

      textF = new JTextField(text, cols);
      URL url = getClass().getResource("/fendato/widget/images/menuarrow.gif");
      arrow = url != null ? new JButton(new ImageIcon(url)) : new JButton("v");
      arrow.setPreferredSize(new Dimension(16, 18));
      add(textF, BorderLayout.CENTER);
      add(arrow, BorderLayout.EAST);

      arrow.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            if(popwin != null) {
               popdown();
            }
            else {
               popup();
            }
         }
      });

      // a typed value is committed with enter
      textF.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            eventMgr.postEvent(new ActionEvent(ComboBase.this,
               ActionEvent.ACTION_PERFORMED, getText()));
         }
      });

      init();
   }

   /**
    * Initialize the component. Called at the end of the constructor, before
    * the fields of a subclass are initialized.
    */
   protected void init() {
   }

   /**
    * Create the panel shown in the drop down.
    */
   protected abstract JPanel createMenu();

   /**
    * Set whether the text can be typed in.
    */
   public void setEditable(boolean editable) {
      textF.setEditable(editable);
   }

   /**
    * Check whether the text can be typed in.
    */
   public boolean isEditable() {
      return textF.isEditable();
   }

   /**
    * Set the text shown.
    */
   public void setText(String text) {
      textF.setText(text);
   }

   /**
    * Get the text shown.
    */
   public String getText() {
      return textF.getText();
   }

   /**
    * Get the text field of the combo box.
    */
   protected JTextField getTextField() {
      return textF;
   }

   /**
    * Set the font of the text.
    */
   @Override
   public void setFont(Font font) {
      super.setFont(font);

      if(textF != null) {
         textF.setFont(font);
      }
   }

   /**
    * Enable or disable the combo box.
    */
   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      textF.setEnabled(enabled);
      arrow.setEnabled(enabled);
   }

   /**
    * Add a listener to the values chosen.
    */
   public void addActionListener(ActionListener l) {
      eventMgr.addActionListener(l);
   }

   /**
    * Remove an action listener.
    */
   public void removeActionListener(ActionListener l) {
      eventMgr.removeActionListener(l);
   }

   /**
    * Show the drop down under the text field.
    */
   public void popup() {
      Window owner = fendato.widget.util.Tool.findWindow(this);

      popwin = new JWindow(owner);
      popwin.getContentPane().add(createMenu(), BorderLayout.CENTER);
      popwin.pack();

      Point loc = getLocationOnScreen();

      popwin.setLocation(loc.x, loc.y + getSize().height);
      popwin.setVisible(true);
      grabber = new MouseGrabber(this);
   }

   /**
    * Close the drop down.
    */
   @Override
   public void popdown() {
      if(grabber != null) {
         grabber.clear();
         grabber = null;
      }

      if(popwin != null) {
         popwin.dispose();
         popwin = null;
      }
   }

   /**
    * The listeners of this combo box.
    */
   protected EventMgr eventMgr = new EventMgr();
   private JTextField textF;
   private JButton arrow;
   private JWindow popwin;
   private MouseGrabber grabber;
}
