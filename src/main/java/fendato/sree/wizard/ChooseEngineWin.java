package fendato.sree.wizard;

import fendato.sree.SreeEnv;
import fendato.util.Catalog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Chooser window for choosing the ServletEngine name.
 */
class ChooseEngineWin extends WizardCore {
   /**
    * Constructor.
    *
    * @param model the specified wizard model.
    */
   public ChooseEngineWin(WizardModel model) {
      this(null, model);
   }

   /**
    * Constructor.
    *
    * @param owner the specified window object.
    * @param model the specified wizard model.
    */
   public ChooseEngineWin(Frame owner, WizardModel model) {
      super(owner, model);

      addChooseContextUrlPanel();
      addDescPanel();
      addButtonPanel();

      // This default is set after the description panel is built, but that panel falls back to
      // "/reports" on its own, so both show the same value.
      if(model.getURL() == null) {
         model.setURL("/reports");
      }
   }

   /**
    * Add an input textarea for the contextpath of this web application.
    */
   private void addChooseContextUrlPanel() {
      addFileChoosePanel(true);

      if(model.getContextURL() != null) {
         text.setText(model.getContextURL());
      }

      gb.insets = new Insets(5, 10, 5, 10);

      WUtil.add(pane, new JLabel(
        Catalog.getString("Please enter context path of your web application (e.g." +
          " /sree)") + ":",
         SwingConstants.LEFT), gb, 0, 0, 1, 1);

      gb.insets = new Insets(5, 10, 5, 10);

      JButton btn = new JButton(Catalog.getString("Servlet URL"));
      btn.setMaximumSize(new Dimension(1, 0));
      btn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            updateURL();
         }
      });

      gb.fill = GridBagConstraints.NONE;
      gb.insets = new Insets(0, 10, 0, 10);
      gb.weightx = 0;
      WUtil.add(pane, btn, gb, 3, 1, 1, 1);

      gb = new GridBagConstraints();
      gb.fill = GridBagConstraints.BOTH;
      gb.insets = new Insets(5, 10, 5, 10);

      WUtil.add(this, pane, gb, 0, 0, 1, 2);
   }

   /**
    * Update servlet URL.
    */
   private void updateURL() {
      String url = model.getURL();

      if(url == null) {
         url = "/reports";
      }

      // The default and the leading slash are applied before the prompt, so the user edits
      // "/reports" rather than "reports". Whatever the prompt returns is stored unchanged.
      if(!url.startsWith("/")) {
         url = "/" + url;
      }

      String msg = Catalog.getString("Please enter the URL you are going to use to map " +
         "the ServletRepository:");
      url = WUtil.input(this, msg, url);
      model.setURL(url);
   }

   /**
    * Add a panel with a brief description of these steps.
    */
   private void addDescPanel() {
      // With nothing set, the shown URL is "/sree" + "/reports" = "/sree/reports".
      String url = model.getURL() == null ? "/reports" : model.getURL();
      String aurl = model.getContextURL() == null ? "/sree" : model.getContextURL();

      addDescPanel(this, Catalog.getString(
         "The context path is part of the request URL that identifies the" +
         "\nservlet context for this Web Application. The servlet URL" +
         "\nis used to map StyleReport/EE Repository Servlet. " +
         "\nOtherwise the default url :") + "\n        "
         + aurl + url + "\n"
         + Catalog.getString("will be used..."));
   }

   /**
    * Add buttons; without an owner there is no previous page.
    */
   protected void addButtonPanel() {
      super.addButtonPanel();

      if(owner == null) {
         backB.setEnabled(false);
      }
   }

   /**
    * Update model and setting file.
    * @return true if the input was rejected.
    */
   protected boolean updateFile(String path) {
      // The context path must be in the model before informURL, which reads it back from there.
      model.setContextURL(path);
      SreeEnv.setProperty("application.url", path);

      informURL();

      // The model is configured only once a project is set. The path and application.url are
      // stored either way.
      if(model.getProject() != null) {
         model.config();
      }

      // The step is never rejected; any path, including an empty one, is accepted.
      return false;
   }

   /**
    * Inform user the complete url of Repository Servlet.
    */
   private void informURL() {
      String str = model.getURL();
      str = str.startsWith("/") ? str : "/" + str;
      String str1 = model.getContextURL();
      str1 = str1.startsWith("/") ? str1 : "/" + str1;
      WUtil.message(this,
         Catalog.getString(
            "Remember! " +
            "\nThe complete URL of the Repository Servlet is" +
            ":" + "\n      http://myserver:port") + str1 + str, Catalog.getString("Remember"));
   }
}
