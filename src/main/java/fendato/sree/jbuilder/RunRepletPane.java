/*
 * Builds a Swing panel with a "Debug or Run" check box that gates two mutually exclusive radio
 * buttons, and writes the matching launch settings into the active JBuilder project. Ticking the
 * check box enables the radios. While it is ticked, a change on the report-server radio rewrites
 * the project's runtime.0 entries through setRuntimeTags. Callers read the choice back through the
 * boolean accessors, or take the components themselves through the getters.
 */
package fendato.sree.jbuilder;

import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.ide.Browser;

import fendato.util.Catalog;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * RunRepletPane, enhanced creates a panel that allows the user to select 'debug or run'
 * and also run the template either in jbuilder's run-time environment or in sree's web run-time env.
 */
public class RunRepletPane extends JPanel 
{
  public RunRepletPane() 
    {
        try 
        {
            jbInit();
        }
        catch(Exception e) 
        {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception 
    {
        setLayout(borderLayout1);
        select.setBorder(BorderFactory.createEtchedBorder());
        select.setLayout(borderLayout2);
        debugrunCB.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // The radios follow the check box both ways: unticking disables them again but
                // leaves whichever radio is selected as it was.
                runtimeRB.setEnabled(debugrunCB.isSelected());
                appserverRB.setEnabled(debugrunCB.isSelected());
            }
        });
        // Both radios start disabled to match the unticked check box, because the listener above
        // only runs on a later state change.
        runtimeRB.setEnabled(false);
        appserverRB.setEnabled(false);
        appserverRB.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // itemStateChanged fires on both select and deselect, so this guard limits the
                // rewrite to the moment the report-server radio becomes selected while debug/run
                // is on. The runtime radio has no listener of its own, so picking it writes
                // nothing from this pane.
                if(debugrunCB.isSelected() && appserverRB.isSelected())
                {
                    // No template is passed. The two radios share a group, so radio2 is false
                    // whenever appserverRB is selected: only the report-server branch runs, and
                    // jpx is never read.
                    setRuntimeTags(null, runtimeRB.isSelected(), appserverRB.isSelected());
                }
            }
        });
        // The group makes the radios exclusive, which is why setRuntimeTags can test them with a
        // plain if/else.
        ButtonGroup btnGr = new ButtonGroup();
        btnGr.add(runtimeRB);
        btnGr.add(appserverRB);
        add(select, BorderLayout.CENTER);
        select.add(debugrunCB, BorderLayout.NORTH);
        select.add(runtimeRB, BorderLayout.CENTER);
        select.add(appserverRB, BorderLayout.SOUTH);
    }

    public boolean isRuntimeSelected()
    {
        return runtimeRB.isSelected();
    }

    public boolean isLaunchAppServer()
    {
        return appserverRB.isSelected();
    }

    public boolean isDebugRun()
    {
        return debugrunCB.isSelected();
    }

    public void enableDebugrunCB(boolean b)
    {
        debugrunCB.setEnabled(b);
    }

    public JCheckBox getDebugRunCB()
    {
         return debugrunCB;
    }

    public JRadioButton getRuntimeRB()
    {
        return runtimeRB;
    }

    public JRadioButton getAppServerRB()
    {
        return appserverRB;
    }
   /**
    * Setups jbuilder project properties to start either the template with report runtime
    * or by default starts the report server
    */
    public static void setRuntimeTags(String jpx , boolean radio2,  boolean radio3)
    {
        // Requires an active browser whose active user project is a JBProject; otherwise the cast
        // or the calls below throw.
        JBProject prj = (JBProject)Browser.getActiveBrowser().getActiveUserProject();
        // The path is quoted so that a project path containing spaces stays a single argument on
        // the launch command line.
        String newproj = "\"" + prj.getProjectPath().getFileObject().getAbsolutePath()+ "\"";
        String classname = "fendato.sree.web.ServletRepository";
        // radio2 wins if both flags are true, and if both are false no property is written and
        // only refresh and check run. Example: jpx "a.srt" gives application.parameters "-nologin
        // -replet a.srt".
        if (radio2) //staright runtime
        {
          prj.setProperty("runtime.0","RunnableType","com.borland.jbuilder.runtime.ApplicationRunner");
          prj.setProperty("runtime.0", "application.vmparameters", "-Dsree.home=" + newproj);
          prj.setProperty("runtime.0", "application.parameters", "-nologin -replet " + jpx);
          prj.setProperty("runtime.0", "application.class", "fendato.sree.viewer.Viewer");
        }
        else if (radio3) //appserver runtime
        {
          // This branch sets no vmparameters, so a value left there by the runtime branch stays in
          // place.
          prj.setProperty("runtime.0","RunnableType","com.borland.jbuilder.runtime.ApplicationRunner");
          prj.setProperty("runtime.0", "application.parameters", "-home " + newproj);
          prj.setProperty("runtime.0", "application.class", "fendato.sree.design.ide.TomcatAdapter");
        }
      prj.refresh();
      prj.check();
    }

    private BorderLayout borderLayout1 = new BorderLayout();
    private JPanel select = new JPanel();
    private JCheckBox debugrunCB = new JCheckBox(Catalog.getString("Debug or Run"),false);
    private JRadioButton runtimeRB =
        new JRadioButton(Catalog.getString("Launch in JBuilder's Runtime Environment"),false);
    /**
     * Selected from the start, so the report-server choice is the group's default before the user
     * touches anything.
     */
    private JRadioButton appserverRB =
        new JRadioButton(Catalog.getString("Launch Report Server"),true);
    private BorderLayout borderLayout2 = new BorderLayout();
}
