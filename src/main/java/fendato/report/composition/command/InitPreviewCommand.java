/*
 * Fires a LoadPreviewDataEvent built from the stored name and id, after copying the "vid" and
 * "assembly" values onto the event, and hands it to the context.
 */
package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.report.composition.event.LoadPreviewDataEvent;

/**
 * Initialize the Preview Command
 */
public class InitPreviewCommand extends WorksheetCommand {
	public InitPreviewCommand() {
	}

   /**
	 * Constructor.
	 */
   public InitPreviewCommand(String name, String vid) {
      this();
		put("name", name);
		put("id", vid);
	}

   public void execute(WSContext context) {
      String name = (String)get("name");
		String vid = (String)get("id");
		LoadPreviewDataEvent event = new LoadPreviewDataEvent(name, vid);
		// The constructor stores its vid argument under "id", so "vid" and "assembly" here hold
		// values only if they were put separately.
		event.put("vid", (String)get("vid"));
		event.put("assembly", (String)get("assembly"));
		context.fireAssetEvent(event);
	}
}
