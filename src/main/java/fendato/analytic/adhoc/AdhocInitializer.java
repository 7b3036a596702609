/*
 * Registers the ad hoc web extension at once. A low-priority background thread then attaches the
 * "Adhoc" handler to the analytic service and registers that service and the ad hoc wizard service
 * with the DHTML service, so init returns without waiting for them.
 */
package fendato.analytic.adhoc;

import fendato.analytic.web.AnalyticService;
import fendato.analytic.web.adhoc.AdhocWebExt;
import fendato.analytic.web.adhoc.AdhocWizardService;
import fendato.sree.AnalyticRepository;
import fendato.sree.web.DHTMLService;
import fendato.sree.web.WebExtManager;
import fendato.util.ComponentInitializer;
import fendato.util.GroupedThread;

public class AdhocInitializer implements ComponentInitializer {
	@Override
	public void init() throws Exception {
		AdhocWebExt ext = new AdhocWebExt();
		WebExtManager.getWebExtManager().addExtension(ext);

		new GroupedThread() {
			{
				// The instance initializer sets the priority before start is called on the thread.
				setPriority(MIN_PRIORITY);
			}

			@Override
			public void run() {
				DHTMLService service = DHTMLService.getDHTMLService();
				AnalyticRepository engine = service.getEngine();
				AnalyticService analyticService = AnalyticService.getAnalyticService(engine);
				analyticService.addHandler("Adhoc");
				
				service.addService(analyticService);
				service.addService(new AdhocWizardService(engine));
			}
		}.start();
	}
}
