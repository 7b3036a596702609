/*
 * Implements SecurityGui with Swing dialogs. login shows a modal dialog that collects a user ID, a
 * password and an optional locale, and returns a DefaultTicket. changePassword shows a modal
 * dialog that collects and confirms a new password. logout asks for OK/Cancel confirmation. Both
 * input dialogs extend CommonDialog, which builds the OK/Cancel/locale row, pre-fills the defaults
 * set through setDefaultUser and setDefaultPassword, and runs the subclass verify on OK. Because
 * the dialogs are modal, setVisible(true) blocks until the dialog is disposed, and only then is
 * the result read back from the dialog's fields.
 */
package fendato.sree.viewer;

import fendato.sree.SreeLog;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.SRSecurityException;
import fendato.sree.security.SecurityGui;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.gui.CommandPanel;
import fendato.util.gui.Common2D;
import fendato.util.gui.GuiTool;
import fendato.util.internal.JTextField2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * RDisplay security dialog.
 *
 */
public class SecurityDialog implements SecurityGui {
   /**
    * Set default user name.
    */
   public void setDefaultUser(String user) {
      // Kept for the next dialog built; CommonDialog copies it into the user ID field only when it
      // is non-null.
      this.defUser = user;
   }

   /**
    * Set default password.
    */
   public void setDefaultPassword(String passwd) {
      // Copied into the first password field of the next login or change-password dialog, only
      // when it is non-null.
      this.defPasswd = passwd;
   }

   /**
    * Prompt for login.
    * @param gobj optional gui object, can be null.
    * @return ticket object if user information is validated.
    */
   public Object login(Object gobj) {
      LoginDialog dialog = new LoginDialog(gobj);
      dialog.pack();

      // Only a Window gets positioned; any other gobj, including null, leaves the packed dialog at
      // its default location.
      if(gobj instanceof Window) {
         centerDialog((Window) gobj, dialog);
      }

      // Modal, so this blocks until OK passes verify, or the user cancels or closes the window; in
      // the last two cases getTicket returns null.
      dialog.setVisible(true);
      return dialog.getTicket();
   }

   /**
    * Prompt to change password.
    * @param gobj optional gui object, can be null.
    */
   public String changePassword(Object gobj) {
      ChangePasswordDialog dialog = new ChangePasswordDialog(gobj);
      dialog.pack();

      if(gobj instanceof Window) {
         centerDialog((Window) gobj, dialog);
      }

      dialog.setVisible(true);
      // Null after Cancel or close; otherwise the trimmed new password that passed the strict
      // checks.
      return dialog.getPassword();
   }

   /**
    * Request logout confirmation.
    * @param gobj optional gui object, can be null.
    * @return true if ok to logout.
    */
   public boolean logout(Object gobj) {
      String msg = catalog.getString("viewer.securityDialog.logout");
      // A gobj that is not a Component gives the confirm dialog no parent, and only the OK button
      // yields true.
      return GuiTool.showConfirmDialog(
         (gobj instanceof Component) ? (Component) gobj : null,
         msg, catalog.getString("Logout"), JOptionPane.OK_CANCEL_OPTION) ==
         JOptionPane.OK_OPTION;
   }

   /**
    * Center the dialog with the window.
    */
   private void centerDialog(Window win, JDialog dialog) {
      // Centers a fixed 300x400 box, not the packed dialog size, and clamps to 0. E.g. a window at
      // (100,50) sized 800x600 gives (100+250, 50+100) = (350,150); a 200-wide window at x 0 would
      // give -50, which clamps to 0.
      Point loc = win.getLocationOnScreen();
      Dimension dim = new Dimension(300, 400);
      Dimension win_size = win.getSize();
      dialog.setLocation(
         Math.max(0, loc.x + (win_size.width - dim.width) / 2),
         Math.max(0, loc.y + (win_size.height - dim.height) / 2));
   }

   /**
    * The CommonDialog class is the common portion in login and
    * change password dialog.
    */
   private abstract class CommonDialog extends JDialog {
      /**
       * Constructor.
       */
      public CommonDialog(Window win, String title) {
         // This class's field initializers (catalog, text fields, buttons, listeners) run before
         // this body, so getCenterPane, called below from inside this constructor, can use them;
         // any subclass fields still hold their defaults at that point.
         super(Common2D.findFrame(win));
         setTitle(title);
         setModal(true);
         getContentPane().setLayout(new BorderLayout(5, 10));

         getContentPane().add(getCenterPane(), BorderLayout.CENTER);

         JPanel south = new JPanel();
         south.setLayout(new BorderLayout(5, 3));
         south.add(new JSeparator(), BorderLayout.NORTH);

         CommandPanel pane = new CommandPanel();
         south.add(pane, BorderLayout.CENTER);

         pane.add(okButton);
         okButton.addActionListener(okListener);
         pane.add(cancelButton);
         cancelButton.addActionListener(cancelListener);

         // An empty array means no locale box is shown; entries come only when the window is a
         // Viewer whose repository lists locale.available ids separated by ':'.
         String[] locales = new String[0];

         try {
            if(win instanceof Viewer) {
               String lprop = ((Viewer) win).getRepletRepository().
                  getProperty("locale.available");
               String[] localeid = Tool.split(lprop, ':');
               // Slot 0 is reserved for the default entry, so e.g. "en_US:de_DE" gives len 3, and
               // len 1 (no ids) leaves the array empty.
               int len = localeid.length + 1;

               if(len > 1) {
                  locales = new String[len];
                  locales[0] = "default locale";
               }

               for(int i = 1; i < len; i++) {
                  // less than 3 means user has specified a partial locale
                  if(localeid[i - 1].length() < 3) {
                     continue;
                  }

                  // The first two characters become the language and everything after the
                  // separator the country. E.g. "en_US" gives language en and country US; the box
                  // shows its display name and localeMap maps that name back to "en_US".
                  Locale locale = new Locale(localeid[i - 1].substring(0, 2),
                                             localeid[i - 1].substring(3));
                  locales[i] = locale.getDisplayName();
                  localeMap.put(locales[i], locale.toString());
               }
            }
         }
         catch(Exception e) {
            // don't stop login if locale isn't correctly defined
            SreeLog.print(e, SreeLog.ERROR);
         }

         localeBox = new JComboBox<String>(locales);

         // The box always exists so ChangePasswordDialog can hide it unconditionally, but it is
         // only added and listened to when there are entries.
         if(locales.length > 0) {
            pane.add(localeBox);
            localeBox.addActionListener(localeListener);
         }

         getContentPane().add(south, BorderLayout.SOUTH);

         addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
               // Closing the window counts as a cancel, so getTicket and getPassword return null.
               ok = false;
               dispose();
            }
         });

         // WHEN_FOCUSED binds Enter to whichever button has focus, so Enter on Cancel cancels
         // instead of submitting.
         okButton.registerKeyboardAction(okListener,
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
            JComponent.WHEN_FOCUSED);
         cancelButton.registerKeyboardAction(cancelListener,
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
            JComponent.WHEN_FOCUSED);

         // Defaults apply in both dialog types; in the change-password dialog the default password
         // lands in the new-password field.
         if(defUser != null) {
            nameTF.setText(defUser);
         }

         if(defPasswd != null) {
            passwdPF.setText(defPasswd);
         }

         // Enter in any text field goes through okListener, the same verify-then-dispose path as
         // the OK button.
         nameTF.addActionListener(okListener);
         passwdPF.addActionListener(okListener);
         passwdPF2.addActionListener(okListener);
      }

      public abstract JPanel getCenterPane();

      public abstract void verify() throws SRSecurityException;

      /**
       * Works on the trimmed password: null or blank always fails. With strict set it must also be
       * at least 8 characters and hold at least one digit and one letter, e.g. "abc123" fails on
       * length, "abcdefgh" for lacking a digit, "abcd1234" passes. Trimming changes only the local
       * copy used for these checks.
       */
      public void verifyPassword(String password, boolean strict)
         throws SRSecurityException
      {
         if(password == null || (password = password.trim()).equals("")) {
            throw new SRSecurityException(catalog.getString("em.login.pwdEmpty"));
         }

         if(!strict) {
            return;
         }

         if(password.length() < 8) {
            throw new SRSecurityException(catalog.getString("viewer.common.pwd.invalid1"));
         }

         boolean digit = false;
         boolean alpha = false;

         // Stops scanning once both kinds are seen; characters that are neither a digit nor a
         // letter are ignored.
         for(int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);

            if(Character.isDigit(c)) {
               digit = true;
            }
            else if(Character.isLetter(c)) {
               alpha = true;
            }

            if(digit && alpha) {
               break;
            }
         }

         if(!digit || !alpha) {
            throw new SRSecurityException(catalog.getString("viewer.common.pwd.invalid2"));
         }
      }

      private void showMessage(String msg) {
         GuiTool.showMessageDialog(
            this, msg, catalog.getString("Warning"), JOptionPane.ERROR_MESSAGE);
      }

      /**
       * Any exception from verify keeps the dialog open and shows its message; ok stays true, so a
       * later successful OK still yields a result.
       */
      ActionListener okListener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            try {
               verify();
               dispose();
            }
            catch(Exception ex) {
               showMessage(ex.getMessage());
            }
         }
      };

      ActionListener cancelListener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            ok = false;
            dispose();
         }
      };

      /**
       * Stores the selected display name; getTicket maps it back to a locale id through localeMap.
       */
      ActionListener localeListener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            JComboBox src = (JComboBox) e.getSource();
            locale = (String) src.getSelectedItem();
         }
      };

      /**
       * Must precede the button fields below, whose initializers read it, because field
       * initializers run in textual order.
       */
      protected Catalog catalog = SecurityDialog.this.catalog;
      protected JTextField nameTF = new JTextField2(20);
      protected JPasswordField passwdPF = new JPasswordField(20);
      protected JPasswordField passwdPF2 = new JPasswordField(20);
      /**
       * Starts true and is cleared only by Cancel or closing, so a dialog disposed through OK
       * reports success.
       */
      protected boolean ok = true;
      /**
       * Stays empty until the user picks from the box; getTicket treats empty like the default
       * entry.
       */
      String locale = "";
      Hashtable localeMap = new Hashtable();
      private JButton okButton =
         new JButton(catalog.getString("OK"));
      private JButton cancelButton =
         new JButton(catalog.getString("Cancel"));
      protected JComboBox localeBox;
   }

   /**
    * Login dialog.
    */
   class LoginDialog extends CommonDialog {
      /**
       * A Window argument is resolved to its frame; anything else, including null, gives the
       * dialog no owner.
       */
      public LoginDialog(Object win) {
         super(
            win instanceof Window ? Common2D.findFrame((Window) win) : null,
            SecurityDialog.this.catalog.getString("User Login"));
      }

      public JPanel getCenterPane() {
         JPanel panel = new JPanel();
         panel.setLayout(new GridBagLayout());

         GridBagConstraints constr = new GridBagConstraints();
         constr.fill = GridBagConstraints.HORIZONTAL;
         constr.weightx = 0;
         constr.weighty = 1;
         constr.insets = new Insets(15, 10, 5, 10);

         SecurityDialog.add(panel, new JLabel(catalog.getString("User ID") + ":"),
            constr, 0, 0, 1, 1);
         SecurityDialog.add(panel, nameTF, constr, 1, 0, 2, 1);
         constr.insets = new Insets(5, 10, 10, 10);

         SecurityDialog.add(panel, new JLabel(catalog.getString("Password") + ":"),
            constr, 0, 1, 1, 1);
         SecurityDialog.add(panel, passwdPF, constr, 1, 1, 2, 1);

         return panel;
      }

      /**
       * The password is checked (non-strictly) before the user ID, so with both blank the password
       * message is shown. The stored user is trimmed, but the password is kept exactly as typed.
       */
      public void verify() throws SRSecurityException {
         verifyPassword(passwdPF.getText(), false);

         user = nameTF.getText();
         passwd = passwdPF.getText();

         if(user == null || (user = user.trim()).equals("")) {
            throw new SRSecurityException(catalog.getString("viewer.common.userID.empty"));
         }
      }

      /**
       * Records the chosen locale under the property locale.<user> before returning the ticket.
       * With no choice or the default entry it writes the platform default only if no value exists
       * yet; otherwise it writes the mapped id, e.g. "en_US".
       */
      public Object getTicket() {
         if(!ok) {
            return null;
         }

         if(locale == null || locale.equals("") || locale.equals("default locale")) {
            if(ViewerEnv.getProperty("locale." + user) == null) {
               ViewerEnv.setProperty("locale." + user, Locale.getDefault().
                  toString());
            }
         }
         else {
            String nlocale = (String) localeMap.get(locale);
            ViewerEnv.setProperty("locale." + user, nlocale);
         }

         return new DefaultTicket(user, passwd);
      }

      String user;
      String passwd;
   }

   /**
    * Change password dialog.
    */
   class ChangePasswordDialog extends CommonDialog {
      public ChangePasswordDialog(Object win) {
         super(
            win instanceof Window ? Common2D.findFrame((Window) win) : null,
            SecurityDialog.this.catalog.getString("Change Password"));
         // The locale choice plays no part in a password change, so the box built by CommonDialog
         // is hidden.
         localeBox.setVisible(false);
      }

      public JPanel getCenterPane() {
         JPanel panel = new JPanel();
         panel.setLayout(new GridBagLayout());

         GridBagConstraints constr = new GridBagConstraints();
         constr.fill = GridBagConstraints.HORIZONTAL;
         constr.weightx = 0;
         constr.weighty = 1;
         constr.insets = new Insets(15, 10, 5, 10);

         SecurityDialog.add(panel, new JLabel(Catalog.getCatalog().getString("New Password") + ": "),
            constr, 0, 0, 1, 1);
         SecurityDialog.add(panel, passwdPF, constr, 1, 0, 2, 1);
         constr.insets = new Insets(5, 10, 10, 10);

         SecurityDialog.add(panel, new JLabel(Catalog.getCatalog().getString("Confirm New Password") + ": "),
            constr, 0, 1, 1, 1);
         SecurityDialog.add(panel, passwdPF2, constr, 1, 1, 2, 1);

         return panel;
      }

      /**
       * The check order decides which message appears: blank new password, blank confirmation,
       * mismatch, then the strict rules. Both values are trimmed before comparing, so " abcd1234"
       * and "abcd1234 " match.
       */
      public void verify() throws SRSecurityException {
         passwd = passwdPF.getText();
         passwd2 = passwdPF2.getText();

         if(passwd == null ||
            (passwd = passwd.trim()).equals("")) {
            throw new SRSecurityException(catalog.getString("viewer.common.pwd.empty"));
         }

         if(passwd2 == null ||
            (passwd2 = passwd2.trim()).equals("")) {
            throw new SRSecurityException(catalog.getString("viewer.common.pwd.conFirmEmpty"));
         }

         if(!passwd.equals(passwd2)) {
            throw new SRSecurityException(catalog.getString("viewer.common.pwd.same"));
         }

         verifyPassword(passwd, true);
      }

      public String getPassword() {
         return ok ? passwd : null;
      }

      String passwd;
      String passwd2;
   }

   /**
    * Util routine to add a component to the dialog.
    */
   protected static void add(JPanel panel, Component comp, GridBagConstraints constr,
      int col, int row, int width, int height)
   {
      // Overwrites the grid position and span on the shared constraints object, while fill,
      // weights and insets carry over from the caller.
      constr.gridx = col;
      constr.gridy = row;
      constr.gridwidth = width;
      constr.gridheight = height;
      panel.add(comp, constr);
   }

   private Catalog catalog = Catalog.getCatalog(); // user catalog
   private String defUser;
   private String defPasswd;
}
