/*
 * Wizard page that shows the model's replet files one per line in an editable text area and packs
 * them into a jar. updateFile rebuilds the model's replet list from the edited text and then
 * builds "replets.jar" through JarHandler. On success the jar is recorded as the model's replet
 * name and added to its jar files.
 */
package fendato.sree.wizard;

import fendato.report.ReportLog;
import fendato.util.Catalog;

import java.awt.Frame;
import java.awt.Insets;
import java.util.StringTokenizer;

import javax.swing.JLabel;

/**
 * Wizard page listing the replets and their data files, which are
 * packed into a replet jar.
 */
class HandleRepletWin extends WizardCore{

	public HandleRepletWin (Frame frame, WizardModel m) {
		super(frame, m);

		addFileChoosePanel();
		addDescPanel();
		addButtonPanel();  
	}

	private void addFileChoosePanel() {
		addFileChoosePanel(false);
		// The wide insets apply only to the label. They are narrowed again afterwards because gb
		// is shared with the components added later.
		gb.insets = new Insets(5, 10, 5, 10);
		WUtil.add (pane, new JLabel(Catalog.getString(
			"The replets and their data files:"),
			JLabel.LEFT), gb, 0, 0, 1, 1);
		gb.insets = new Insets(0, 10, 0, 10);
	}

	protected void addText() {
		String str = "";
			
		// An empty replet list leaves the text area blank.
		if(model.getRepletFiles().size() > 0) {
			str = WUtil.filesToStr(model.getRepletFiles());
		}

		text.setText(str);
	}

	private void addDescPanel(){
		addDescPanel (this, Catalog.getString("You can edit the file " +
                        "list to add or remove files.") );    
	}

	protected boolean updateFile (String str) {
		try {
			// StringTokenizer skips empty lines, so blank lines in the edited text add no entry.
			StringTokenizer st = new StringTokenizer (str, "\n");
			
			// The list is cleared first so that lines deleted in the text also drop out of the
			// model.
			model.removeRepletFiles();
			
			while (st.hasMoreTokens()) {
				model.addRepletFile(st.nextToken());				
			}

			error =  false;
			
			makeRepletJar();
		}
		catch (Exception ex) {
			ReportLog.print(ex);
			error = true;
		}

		// Returns true on failure, either from an exception or from makeRepletJar setting error.
		return error;
	}		

	private void makeRepletJar() {
		String str = "replets.jar";

		if (str == null) {
			error =  true;
		}
		else {
			str = str.trim();
			
			if (str.length() == 0) {
				str = "replets.jar";
			}
			else if (!str.endsWith (".jar")) {
				str = str + ".jar";
			}

			JarHandler jhand = new JarHandler(model);
						
			// On failure the user sees an error message and the model keeps its old replet name
			// and jar list.
			if (!jhand.makeJar (str, model.getRepletFiles(), null)) {
				WUtil.error(this, Catalog.getString("Failed to make a jar, try it again!"));
				error = true;
			}
			else {
				model.setRepletName (str);
				model.addJarFile (str);
				error = false;
			}
		} 
	}

	private boolean error = false;
}
