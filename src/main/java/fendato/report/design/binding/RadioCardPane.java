package fendato.report.design.binding;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeListener;

/**
 * Pane that holds radio buttons and cards.
 */
class RadioCardPane extends JPanel
   implements ActionListener
{
   /**
    * cmps and title are parallel arrays; title[i] is the radio text, its action command and the
    * card name, so titles must be unique and cmps no longer than title.
    */
   public RadioCardPane(Component[] cmps, String[] title) {
      this.trees = cmps;
      this.title = title;

      setLayout(new BorderLayout(0, 0));
      add(getRadioPane(), BorderLayout.NORTH);
      add(getCardPane(), BorderLayout.CENTER);
   }

   /**
    * Get the radio button pane.
    */
   private JPanel getRadioPane() {
      radioPane = new JPanel();
      ButtonGroup group = new ButtonGroup();
      // One row with a column per title.
      radioPane.setLayout(new GridLayout(1, title.length, 10, 5));
      radios = new JRadioButton[title.length];

      for(int i=0; i<title.length; i++) {
	 radios[i] = new JRadioButton(title[i]);
	 radios[i].setActionCommand(title[i]);
	 // This pane listens itself so each click flips the card.
	 radios[i].addActionListener(this);
	 radioPane.add(radios[i]);
	 group.add(radios[i]);
      }

      return radioPane;
   }

   /**
    * Get the card pane.
    */
   private JPanel getCardPane() {
      cardPane = new JPanel();
      cardPane.setLayout(new CardLayout());

      for(int i=0; i<trees.length; i++) {
	 cardPane.add(trees[i], title[i]);
      }

      return cardPane;
   }

   /**
    * Called when a radio button is selected.
    */
   public void actionPerformed(ActionEvent e) {
      ((CardLayout) cardPane.getLayout()).show(cardPane, e.getActionCommand());
   }

   /**
    * Remove action listener.
    */
   public void removeActionListener(ActionListener listener) {
      for(int i=0; i<radios.length; i++) {
	 radios[i].removeActionListener(listener);
      }
   }

   /**
    * Add action listener.
    */
   public void addActionListener(ActionListener listener) {
      // Listeners are attached to every radio, so they hear each selection change.
      for(int i=0; i<radios.length; i++) {
	 radios[i].addActionListener(listener);
      }
   }

   /**
    * Remove change listener.
    */
   public void removeChangeListener(ChangeListener listener) {
      for(int i=0; i<radios.length; i++) {
	 radios[i].removeChangeListener(listener);
      }
   }

   /**
    * Add change listener.
    */
   public void addChangeListener(ChangeListener listener) {
      for(int i=0; i<radios.length; i++) {
	 radios[i].addChangeListener(listener);
      }
   }

   /**
    * Get current selected index.
    */
   public int getSelectedIndex() {
      // With nothing selected yet this returns 0, matching the first card CardLayout shows by
      // default.
      for(int i=0; i<radios.length; i++) {
	 if(radios[i].isSelected()) {
	    return i;
	 }
      }

      return 0;
   }

   /**
    * select tab at index
    * @param index Index of tab to select
    */
   public void setSelectedIndex(int index) {
      // doClick fires the action, so the card switches and added listeners are told; an index out
      // of range throws.
      radios[index].doClick();
   }

   /**
    * Get the title of a radio button.
    */
   public String getTitleAt(int i) {
      return title[i];
   }

   /**
    * Enable a radio button.
    */
   public void setEnabledAt(int i, boolean enabled) {
      radios[i].setEnabled(enabled);
   }

   /**
    * Get the current selected component.
    */
   public Component getSelectedComponent() {
      return trees[getSelectedIndex()];
   }

   String[] title;
   JRadioButton[] radios;
   Component[] trees;
   JPanel cardPane, radioPane;
}
