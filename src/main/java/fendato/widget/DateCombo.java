package fendato.widget;

import fendato.util.Catalog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * A combo box to enter a date: typed in the text field, in the combo's
 * format, or picked from a calendar (DateSelector) in the drop down.
 */
public class DateCombo extends ComboBase {
   /**
    * Create a date combo.
    */
   public DateCombo() {
      this(11);
   }

   /**
    * Create a date combo.
    * @param cols the width of the text field in columns.
    */
   public DateCombo(int cols) {
      super(cols);
   }

   /**
    * Set the format for parsing and printing the date.
    */
   public void setFormat(DateFormat fmt) {
      Date date = getDate();

      this.fmt = fmt;
      setDate(date);
   }

   /**
    * Get the format for parsing and printing the date.
    */
   public DateFormat getFormat() {
      return fmt;
   }

   /**
    * Set the date shown, null for none.
    */
   public void setDate(Date date) {
      this.date = date;
      setText(date == null ? "" : fmt.format(date));
   }

   /**
    * Get the date: the text typed, parsed with the format. An empty text is
    * no date (null); a text the format can't parse gives the date set or
    * chosen last.
    */
   public Date getDate() {
      String text = getText().trim();

      if(text.length() == 0) {
         return null;
      }

      try {
         return fmt.parse(text);
      }
      catch(ParseException ex) {
         return date;
      }
   }

   /**
    * Initialize the component.
    */
   @Override
   protected void init() {
      super.init();
      fmt = createDateFormat();
   }

   /**
    * Create the format of a new combo.
    */
   protected DateFormat createDateFormat() {
      return DateFormat.getDateInstance();
   }

   /**
    * Create the panel with the choosers of the drop down.
    */
   protected JPanel createSelector() {
      selector = new DateSelector(getDate());
      selector.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            // a day was picked (not the year or month changed)
            if("Select".equals(evt.getActionCommand())) {
               choose();
            }
         }
      });

      return selector;
   }

   /**
    * Get the date chosen in the drop down.
    */
   protected Date getSelectedDate() {
      return selector.getSelectedDate();
   }

   /**
    * Create the drop down: the choosers and the Clear, OK and Cancel buttons.
    */
   @Override
   protected JPanel createMenu() {
      Catalog catalog = Catalog.getCatalog();
      JPanel menu = new JPanel(new BorderLayout());
      JPanel buttons = new JPanel();
      JButton clearB = new JButton(catalog.getString("Clear"));
      JButton okB = new JButton(catalog.getString("OK"));
      JButton cancelB = new JButton(catalog.getString("Cancel"));

      menu.setBorder(new CompoundBorder(new EtchedBorder(), new EmptyBorder(5, 9, 5, 9)));
      menu.add(createSelector(), BorderLayout.CENTER);
      buttons.add(clearB);
      buttons.add(okB);
      buttons.add(cancelB);
      menu.add(buttons, BorderLayout.SOUTH);

      clearB.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            setDate(null);
            popdown();
            eventMgr.postEvent(new ActionEvent(DateCombo.this,
               ActionEvent.ACTION_PERFORMED, getText()));
         }
      });
      okB.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            choose();
         }
      });
      cancelB.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            popdown();
         }
      });

      return menu;
   }

   /**
    * Take the date chosen in the drop down and tell the listeners.
    */
   private void choose() {
      setDate(getSelectedDate());
      popdown();
      eventMgr.postEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getText()));
   }

   private DateFormat fmt;
   private Date date;
   private DateSelector selector;
}
