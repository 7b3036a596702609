package fendato.sree.web.jsp;

import fendato.sree.SreeLog;
import fendato.sree.web.DHTMLPage;
import fendato.util.Tool;

import java.io.IOException;
import java.net.SocketException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * A button tag will emit the button specified by the type attribute.
 * <p>The Report tag must appears before the Button tag. </p>
 *
 */
public class ButtonTag extends BaseTag {
   /**
    * Process the start tag.
    * @return SKIP_BODY to skip the body if the report is available;
    *    EVAL_BODY_INCLUDE to evaluate the body if the report is not available.
    */
   public int doStartTag() throws JspException {
      // One-element arrays let the Runnable hand back its return code and exception. Both are read
      // after invokeThread returns.
      final int[] rc = new int[] {SKIP_BODY};
      final JspException[] jex = new JspException[] {null};

      Tool.invokeThread(getThreadGroup(), new Runnable() {
         public void run() {
            // "available" is set by the report tag. If the report tag is missing, this throws on
            // null.
            Boolean available =
               (Boolean) pageContext.findAttribute(getReportId() + ".available");

            // report is ready to display
            if(available.booleanValue()) {
               DHTMLPage page = (DHTMLPage) pageContext.findAttribute(
                  getReportId() + ".page");
               String buf = null;
               // Zero means no numbered button. page-box and user fill buf directly, and unknown
               // types leave it null.
               int buttonType = 0;

               // Matching ignores case. A null type throws here, since the type attribute is
               // required.
               if(type.equalsIgnoreCase("first-page")) {
                  buttonType = 1;
               }
               else if(type.equalsIgnoreCase("previous-page")) {
                  buttonType = 2;
               }
               else if(type.equalsIgnoreCase("next-page")) {
                  buttonType = 3;
               }
               else if(type.equalsIgnoreCase("last-page")) {
                  buttonType = 4;
               }
               else if(type.equalsIgnoreCase("page-box")) {
                  buf = page.getPageBox();
               }
               else if(type.equalsIgnoreCase("find")) {
                  buttonType = 6;
               }
               else if(type.equalsIgnoreCase("find-next")) {
                  buttonType = 7;
               }
               else if(type.equalsIgnoreCase("pdf")) {
                  buttonType = 8;
               }
               else if(type.equalsIgnoreCase("refresh")) {
                  buttonType = 9;
               }
               else if(type.equalsIgnoreCase("archive")) {
                  buttonType = 10;
               }
               else if(type.equalsIgnoreCase("export")) {
                  buttonType = 11;
               }
               else if(type.equalsIgnoreCase("mail")) {
                  buttonType = 12;
               }
               else if(type.equalsIgnoreCase("browser-print")) {
                  // The numeric codes are passed as they stand to page.getButton and are not
                  // sequential, so keep each one paired with its name.
                  buttonType = 22;
               }
               else if(type.equalsIgnoreCase("print")) {
                  buttonType = 13;
               }
               else if(type.equalsIgnoreCase("customize")) {
                  buttonType = 14;
               }
               else if(type.equalsIgnoreCase("toc")) {
                  buttonType = 15;
               }
               else if(type.equalsIgnoreCase("menu")) {
                  buttonType = 16;
               }
               else if(type.equalsIgnoreCase("composer")) {
                  // "composer" is accepted as a name but produces no button and is logged as
                  // unknown.
                  SreeLog.print("Unknown button type: " + type, SreeLog.WARNING);
               }
               else if(type.equalsIgnoreCase("alert")) {
                  buttonType = 19;
               }
               else if(type.equalsIgnoreCase("user")) {
                  if(useImage) {
                     buf = page.getUserButton(actionClass, image);
                  }
                  else {
                     buf = page.getTextUserButton(actionClass, text);
                  }
               }
               else {
                  // An unknown type leaves buf null, and nothing is written for it.
                  SreeLog.print("Unknown button type: " + type, SreeLog.WARNING);
               }

               // Image buttons use the image attribute and text buttons use the text attribute.
               // The other attribute is ignored.
               if(buttonType > 0) {
                  if(useImage) {
                     buf = page.getButton(buttonType, image);
                  }
                  else {
                     buf = page.getTextButton(buttonType, text);
                  }
               }

               // output button
               try {
                  JspWriter out = pageContext.getOut();
                  if(buf != null) {
                     out.print(buf);
                  }
                  out.flush();
               }
               catch(SocketException e) {
                  // cannot write to client due to client socket is closed.
                  SreeLog.print("SocketException: connection reset by peer", SreeLog.WARNING);
               }
               catch(IOException e) {
                  SreeLog.print(e, SreeLog.ERROR);
                  jex[0] = new JspException(e.getMessage());
               }

            }
            else {
               // The report is not ready, so the tag body is evaluated instead of a button.
               rc[0] = EVAL_BODY_INCLUDE;
            }
         }
      });

      if(jex[0] != null) {
         throw jex[0];
      }

      return rc[0];
   }

   /**
    * Process the end tag.
    * @return EVAL_PAGE to continue the execution of the rest page.
    */
   public int doEndTag() throws JspException {
      return EVAL_PAGE;
   }

   /**
    * Release all allocated resources.
    */
   public void release() {
      // Resets every attribute to its field default. useImage returns to true.
      actionClass = null;
      image = null;
      type = null;
      useImage = true;
      text = null;

      super.release();
   }

   /**
    * Get the action class for this user button.
    * @return the name of action class.
    */
   public String getActionClass() {
      return actionClass;
   }

   /**
    * Set the action class when creating a user button.
    * <br>This attribute is required when creating a user button.
    * @param actionClass the name of a concrete action class.
    */
   public void setActionClass(String actionClass) {
      this.actionClass = actionClass;
   }

   /**
    * Get the button image. This attribute is ignored if the useImage
    * attribute is false.
    * @return the image file name of a button.
    */
   public String getImage() {
      return image;
   }

   /**
    * Set the button image.
    * <br>This attribute is required if the useImage is true.
    * @param image the image file name of a button.
    */
   public void setImage(String image) {
      this.image = image;
   }

   /**
    * Get the button type.
    * @return the button type.
    */
   public String getType() {
      return type;
   }

   /**
    * Set the type of a button. The default button types are:
    * <ul>
    * <li><tt>first-page</tt>: Navigate to the first page.<br></li>
    * <li><tt>previous-page</tt>: Navigate to the previous page.<br></li>
    * <li><tt>next-page</tt>: Navigate to the next page.<br></li>
    * <li><tt>last-page</tt>: Navigate to the last page.<br></li>
    * <li><tt>page-box</tt>: A page position box.<br></li>
    * <li><tt>find</tt>: Search text on all pages.<br></li>
    * <li><tt>find-next</tt>: Search next instance of previous text.
    *		on all pages.<br></li>
    * <li><tt>pdf</tt>: Export to PDF.<br></li>
    * <li><tt>refresh</tt>: Refresh report.<br></li>
    * <li><tt>archive</tt>: Archive report.<br></li>
    * <li><tt>export</tt>: Export report.<br></li>
    * <li><tt>mail</tt>: Mail report to file.<br></li>
    * <li><tt>browser-print</tt>: Print report with browser print command.<br></li>
    * <li><tt>print</tt>: Print report with print button.<br></li>
    * <li><tt>customize</tt>: Customize report.<br></li>
    * <li><tt>toc</tt>: Hide/show tree of chapter.<br></li>
    * <li><tt>menu</tt>: Hide/show menu bar.<br></li>
    * <li><tt>alert</tt>: Alert button.<br></li>
    * <li><tt>user</tt>: User button.<br></li>
    * </ul>
    * <br>This attribute is required.
    * @param type the button type.
    */
   public void setType(String type) {
      this.type = type;
   }

   /**
    * Get a boolean value indicating if to use image button.
    * @return <tt>true</tt> to use image button; <tt>false</tt> to use text
    *    button.
    */
   public boolean getUseImage() {
      return useImage;
   }

   /**
    * Set a boolean value indicating if to use image button.
    * @param useImage <tt>true</tt> to use image button; <tt>false</tt> to use
    *    text button ignoring the image attribute.
    */
   public void setUseImage(boolean useImage) {
      this.useImage = useImage;
   }

   /**
    * Get the button text. This attribute is ignored if the useImage
    * attribute is true.
    * @return the button text.
    */
   public String getText() {
      return text;
   }

   /**
    * Set the button text.
    * <br>This attribute is required if the useImage attribute is false.
    * @param text the button text.
    */
   public void setText(String text) {
      this.text = text;
   }

   private String actionClass = null;
   private String image = null;
   private String type = null;
   /**
    * Image buttons are the default.
    */
   private boolean useImage = true;
   private String text = null;
}
