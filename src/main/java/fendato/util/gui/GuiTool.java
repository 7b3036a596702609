package fendato.util.gui;

import fendato.util.Tool;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * This class adds transparent multiple-line string handling in the JOptionPane
 * dialog.
 */
public class GuiTool {
   /**
    * Brings up a confirm dialog. A string message is split into
    * multiple HTML lines.
    *
    * @param parentComponent the parent <code>Component</code> for the dialog
    * @param message   the <code>Object</code> to display
    * @return an int designating the option selected by the user
    * @exception HeadlessException
    *       if GraphicsEnvironment.isHeadless() returns true
    */
   public static int showConfirmDialog(
      Component parentComponent, Object message)
      throws HeadlessException
   {
      return JOptionPane.showConfirmDialog(parentComponent, splitToHTML(message));
   }

   /**
    * Brings up a confirm dialog with a title and option type. A string
    * message is split into multiple HTML lines.
    *
    * @param parentComponent the parent <code>Component</code> for the dialog
    * @param message   the <code>Object</code> to display
    * @param title     the title string for the dialog
    * @param optionType an int designating the options available on the dialog
    * @return an int designating the option selected by the user
    * @exception HeadlessException
    *       if GraphicsEnvironment.isHeadless() returns true
    */
   public static int showConfirmDialog(
      Component parentComponent, Object message,String title,int optionType)
      throws HeadlessException
   {
      return JOptionPane.showConfirmDialog(
         parentComponent, splitToHTML(message), title, optionType);
   }

   /**
    * Brings up a confirm dialog with a title, option type and message
    * type. A string message is split into multiple HTML lines.
    *
    * @param parentComponent the parent <code>Component</code> for the dialog
    * @param message   the <code>Object</code> to display
    * @param title     the title string for the dialog
    * @param optionType an int designating the options available on the dialog
    * @param messageType the type of message to be displayed
    * @return an int designating the option selected by the user
    * @exception HeadlessException
    *       if GraphicsEnvironment.isHeadless() returns true
    */
   public static int showConfirmDialog(
      Component parentComponent, Object message,String title,int optionType, int messageType)
      throws HeadlessException
   {
      return JOptionPane.showConfirmDialog(
         parentComponent, splitToHTML(message), title, optionType, messageType);
   }

   /**
    * Brings up an option dialog with the given options, the option at
    * <code>defaultIndex</code> being the default. The dialog has no parent
    * and the message is shown as given.
    */
   public static int showConfirmDialog(
            Component parentComponent, Object[] options, Object message, String title,
            int optionType, int messageType, int defaultIndex)
            throws HeadlessException{
      // defaultIndex must be a valid index into options, or ArrayIndexOutOfBoundsException is
      // thrown before any dialog appears.
      Object defaultValue = options[defaultIndex];

      // parentComponent is not used here. The dialog gets a null parent, and the message is not
      // split into HTML lines.
      return JOptionPane.showOptionDialog(null, message, title,
            optionType, messageType, null, options, defaultValue);
   }


   /**
    * Brings up an informational message dialog titled "Message".
    *
    * @param parentComponent determines the <code>Frame</code> in which the
    *			dialog is displayed; if <code>null</code>,
    *                  or if the <code>parentComponent</code> has no
    *                  <code>Frame</code>, a default <code>Frame</code> is used
    * @param message   the <code>Object</code> to display in the dialog
    * @exception HeadlessException
    *       if GraphicsEnvironment.isHeadless() returns true
    */
   public static void showMessageDialog(Component parentComponent, Object message)
      throws HeadlessException
   {
      JOptionPane.showMessageDialog(parentComponent, splitToHTML(message));
   }

   /**
    * Brings up a dialog that displays a message using a default
    * icon determined by the <code>messageType</code> parameter.
    *
    * @param parentComponent determines the <code>Frame</code> in which the
    *			dialog is displayed; if <code>null</code>,
    *                  or if the <code>parentComponent</code> has no
    *                  <code>Frame</code>, a
    *                  default <code>Frame</code> is used
    * @param message   the <code>Object</code> to display
    * @param title     the title string for the dialog
    * @param messageType the type of message to be displayed:
    *                  <code>ERROR_MESSAGE</code>, <code>INFORMATION_MESSAGE</code>,
    * 			<code>WARNING_MESSAGE</code>, <code>QUESTION_MESSAGE</code>,
    *                  or <code>PLAIN_MESSAGE</code>
    * @exception HeadlessException
    *       if GraphicsEnvironment.isHeadless() returns true
    */
   public static void showMessageDialog(Component parentComponent,
                                        Object message,
                                        String title, int messageType)
      throws HeadlessException
   {
      JOptionPane.showMessageDialog(parentComponent, splitToHTML(message),
                                    title, messageType);
   }

   /**
    * Shows a question-message dialog requesting input from the user parented
    * to <code>parentComponent</code>.
    *
    * @param parentComponent the parent <code>Component</code> for the dialog
    * @param message the <code>Object</code> to display
    * @return user's input
    * @exception HeadlessException
    *       if GraphicsEnvironment.isHeadless() returns true
    */
   public static String showInputDialog(Component parentComponent,
                                 Object message)
      throws HeadlessException
   {
      // Input dialogs pass the message through as given, without HTML splitting.
      return JOptionPane.showInputDialog(
         parentComponent, message);
   }

   /**
    * Shows a question-message dialog requesting input from the user and
    * parented to <code>parentComponent</code>. The input value will be
    * initialized to <code>initialSelectionValue</code>.
    *
    * @param parentComponent  the parent <code>Component</code> for the dialog
    * @param message the <code>Object</code> to display
    * @param initialSelectionValue the value used to initialize the input field
    * @return user's input
    * @exception HeadlessException
    *       if GraphicsEnvironment.isHeadless() returns true
    */
   public static String showInputDialog(Component parentComponent,
      Object message,Object initialSelectionValue)
      throws HeadlessException
   {
      return JOptionPane.showInputDialog(
         parentComponent, message, initialSelectionValue);
   }

   /**
    * Shows a question-message dialog requesting input from the user.
    * The input value is initialized to the
    * <code>initialSelectionValue</code>.
    *
    * @param message the <code>Object</code> to display
    * @param initialSelectionValue the value initialize the input field
    * @return user's input
    * @exception HeadlessException
    *       if GraphicsEnvironment.isHeadless() returns true
    */            
   public static String showInputDialog(Object message,
      Object initialSelectionValue)
      throws HeadlessException
   {
      return JOptionPane.showInputDialog(message, initialSelectionValue);
   }

   /**
    * Shows a dialog requesting input from the user parented to
    * <code>parentComponent</code> with the dialog having the title
    * <code>title</code>
    * and message type <code>messageType</code>.
    *
    * @param parentComponent the parent <code>Component</code> for the dialog
    * @param message the <code>Object</code> to display
    * @param title the <code>String</code> to display in the dialog
    *		title bar
    * @param messageType the type of message to display to the user;
    *	can be one of <code>ERROR_MESSAGE</code>, <code>INFORMATION_MESSAGE</code>,
    *	<code>WARNING_MESSAGE</code>, <code>QUESTION_MESSAGE</code>,
    *	or <code>PLAIN_MESSAGE</code>
    * @return user's input, or <code>null</code>
    *          meaning the user canceled the input
    * @exception HeadlessException
    *       if GraphicsEnvironment.isHeadless() returns true
    */
   public static String showInputDialog(Component parentComponent,
      Object message,String title,int messageType)
      throws HeadlessException
   {
      return JOptionPane.showInputDialog(
         parentComponent, message, title, messageType);
   }

   /**
    * Prompts the user for input in a blocking dialog where the
    * initial selection, possible selections, and all other options can be
    * specified. The user will able to choose from
    * <code>selectionValues</code>,
    * where <code>null</code> implies the user can input
    * whatever they wish.
    * <code>initialSelectionValue</code> is the initial value to prompt
    * the user with.
    *
    * @param parentComponent  the parent <code>Component</code> for the dialog
    * @param message  the <code>Object</code> to display
    * @param title the <code>String</code> to display in the dialog
    *		title bar
    * @param messageType the type of message to be displayed:
    *               <code>ERROR_MESSAGE</code>,
    *               <code>INFORMATION_MESSAGE</code>,
    * 		<code>WARNING_MESSAGE</code>,
    *               <code>QUESTION_MESSAGE</code>,
    *               or <code>PLAIN_MESSAGE</code>
    * @param icon the <code>Icon</code> image to display
    * @param selectionValues an array of <code>Object</code>s that
    *               gives the possible selections
    * @param initialSelectionValue the value used to initialize the input
    *                      field
    * @return user's input, or null meaning the user 
    *              canceled the input
    * @exception HeadlessException
    *      if GraphicsEnvironment.isHeadless returns
    *      true
    */
   public static Object showInputDialog(Component parentComponent, 
           Object message, String title, int messageType, Icon icon, 
   	   Object[] selectionValues, Object initialSelectionValue)
      throws HeadlessException 
   {	
      // With null selectionValues the user can type any text. Otherwise the user picks one of the
      // given values.
      return JOptionPane.showInputDialog(parentComponent, message, title,
              messageType, icon, selectionValues, initialSelectionValue);
   }

   /**
    * Split a string message to HTML lines of about 60 columns.
    */
   public static Object splitToHTML(Object message) {
      // Sixty columns is the threshold for every dialog that splits its message.
      return splitToHTML(message, 60);
   }

   /**
    * Split a string message to HTML lines, breaking at the first space
    * after the given number of columns. Non-string and HTML messages are
    * returned as is.
    */
   private static Object splitToHTML(Object message, int columns) {
      // Components, icons and other non-string messages pass through untouched.
      if(!(message instanceof String)) {
         return message;
      }

      String messagestr = (String) message;

      // The check is case sensitive. Messages that already start with "<html>" are returned
      // unchanged so they are not wrapped twice.
      if(messagestr.startsWith("<html>")) {
         return messagestr;
      }

      // An empty message gives just "<html>" since the loop below does not run.
      StringBuffer buffer = new StringBuffer("<html>");

      // Text that already has newlines keeps its own breaks. Each newline becomes <br>, and no
      // column wrapping is applied.
      if(messagestr.indexOf('\n') >= 0) {
         buffer.append(Tool.replace(Tool.encodeHTML(messagestr), "\n", "<br>"));
      }
      else {
         for(int i = 0; i < messagestr.length(); ) {
            if(i > 0) {
               buffer.append("<br>");
            }

            // The break falls on the first space at or after i + columns, or at the end if there
            // is none, so each pass advances at least columns characters unless it is the last.
            // For a 130 character message with spaces at 62 and 125, the lines are 0 to 62, 62 to
            // 125 and 125 to 130, each trimmed.
            int end = messagestr.length() > i + columns &&
               messagestr.indexOf(' ', i + columns) != -1 ?
               messagestr.indexOf(' ', i + columns) : messagestr.length();

            buffer.append(Tool.encodeJavaHTMLAttribute(
               messagestr.substring(i, i + (end - i)).trim()));

            // This is the same as i = end.
            i += end - i;
         }
      }

      return buffer.toString();
   }

   static {
      // These mnemonics go into the global UIManager defaults once, when this class is loaded, so
      // every JOptionPane created afterwards uses them, including those not shown through this
      // class.
      UIManager.put("OptionPane.yesButtonMnemonic", "89");
      UIManager.put("OptionPane.noButtonMnemonic", "78");
      UIManager.put("OptionPane.cancelButtonMnemonic", "67");
   }
}
