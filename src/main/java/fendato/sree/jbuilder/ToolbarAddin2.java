/*
 * JBuilder OpenTool entry point. For major version 4 with a valid install key and a SREE designer,
 * it swaps the IDE's Run Project toolbar button for this package's RunProjectAction. It also
 * appends a second action labelled for launching Enterprise Manager.
 */
package fendato.sree.jbuilder;

import com.borland.jbuilder.JBuilderToolBar;
import com.borland.jbuilder.runtime.RuntimeActionPool;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserIcons;

import fendato.report.design.Designer;
import fendato.report.jbuilder.SRInstallKey;
import fendato.util.Catalog;

import javax.swing.ImageIcon;

public class ToolbarAddin2
{
   public static void initOpenTool(byte major, byte minor) 
    {
           // Each early return leaves the toolbar untouched.
           if (major != 4)
          return;
        if (!SRInstallKey.getSRInstallKey(Browser.getActiveBrowser()).isValidKey())
         return;
        if (Designer.isSree())
        {
          // The stock button is removed first and the replacement is inserted at index 1, so it
          // takes a fixed place in the run bar rather than the end.
          JBuilderToolBar.GROUP_RunBar.remove(RuntimeActionPool.ACTION_RunProjectButton);
          JBuilderToolBar.GROUP_RunBar.add(
             1,
             new RunProjectAction(
                Catalog.getString("Run Project"),
                'n',
                Catalog.getString("Run Project"),
                BrowserIcons.ICON_RUN));
          // Added without an index, so it goes after the actions already in the run bar.
          JBuilderToolBar.GROUP_RunBar.add(
             new RunProjectAction(
                Catalog.getString("Launch Enterprise Manager"),
                'e',
                Catalog.getString("Launch Enterprise Manager"),
                new ImageIcon(fendato.sree.adm.Activator.class.getResource("images/adm16.gif"))
                , true));
         }
     }
}
