package fendato.widget;

import fendato.widget.util.EventMgr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A number field with up and down arrows that step the number within a
 * range.
 */
public class Spinner extends JPanel {
   /**
    * Create a spinner.
    * @param low the smallest number.
    * @param high the largest number.
    */
   public Spinner(int low, int high) {
      super(new BorderLayout());
      this.low = low;
      this.high = high;

      JPanel arrows = new JPanel(new GridLayout(2, 1));
      BasicArrowButton upB = new BasicArrowButton(SwingConstants.NORTH);
      BasicArrowButton downB = new BasicArrowButton(SwingConstants.SOUTH);

      arrows.add(upB);
      arrows.add(downB);
      add(textF, BorderLayout.CENTER);
      add(arrows, BorderLayout.EAST);
      setCurrent(low);

      upB.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            step(1);
         }
      });
      downB.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            step(-1);
         }
      });
      textF.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            verifyData();
            fireAction();
         }
      });
      textF.getDocument().addDocumentListener(new DocumentListener() {
         @Override
         public void insertUpdate(DocumentEvent e) {
            fireText();
         }

         @Override
         public void removeUpdate(DocumentEvent e) {
            fireText();
         }

         @Override
         public void changedUpdate(DocumentEvent e) {
         }
      });
   }

   /**
    * Set the number shown.
    */
   public void setCurrent(int value) {
      textF.setText(Integer.toString(value));
      current = value;
   }

   /**
    * Get the number shown; the last valid number if the text is not a number.
    */
   public int getCurrent() {
      try {
         current = Integer.parseInt(textF.getText().trim());
      }
      catch(NumberFormatException ex) {
         // keep the last number
      }

      return current;
   }

   /**
    * Get the smallest number.
    */
   public int getRangeLow() {
      return low;
   }

   /**
    * Get the largest number.
    */
   public int getRangeHigh() {
      return high;
   }

   /**
    * Check if the number typed is out of the range.
    */
   public boolean isOutOfRange() {
      int value = getCurrent();

      return value < low || value > high;
   }

   /**
    * Bring the number shown into the range.
    */
   public void verifyData() {
      setCurrent(Math.max(low, Math.min(high, getCurrent())));
   }

   /**
    * Set whether the number can be typed in.
    */
   public void setEditable(boolean editable) {
      textF.setEditable(editable);
   }

   /**
    * Add a listener to the number stepped or entered.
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
    * Add a listener to the changes of the text.
    */
   public void addTextListener(TextListener l) {
      textListeners.addElement(l);
   }

   /**
    * Remove a text listener.
    */
   public void removeTextListener(TextListener l) {
      textListeners.removeElement(l);
   }

   @Override
   public void setForeground(Color c) {
      super.setForeground(c);

      if(textF != null) {
         textF.setForeground(c);
      }
   }

   @Override
   public void setBackground(Color c) {
      super.setBackground(c);

      if(textF != null) {
         textF.setBackground(c);
      }
   }

   @Override
   public void setFont(Font f) {
      super.setFont(f);

      if(textF != null) {
         textF.setFont(f);
      }
   }

   private void step(int delta) {
      int value = getCurrent() + delta;

      if(value >= low && value <= high) {
         setCurrent(value);
         fireAction();
      }
   }

   private void fireAction() {
      eventMgr.postEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                                         textF.getText()));
   }

   private void fireText() {
      TextEvent evt = new TextEvent(this, TextEvent.TEXT_VALUE_CHANGED);
      Vector list = (Vector) textListeners.clone();

      for(int i = 0; i < list.size(); i++) {
         ((TextListener) list.elementAt(i)).textValueChanged(evt);
      }
   }

   private JTextField textF = new JTextField(5);
   private EventMgr eventMgr = new EventMgr();
   private Vector textListeners = new Vector();
   private int low, high;
   private int current;
}
