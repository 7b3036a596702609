/*
 * Either changes one user's subscription to a named scorecard target or lists the targets the user
 * can see, depending on the action parameter. The listing is built by getAlerts as string rows,
 * one per target, and isSubscriber marks each row by scanning that target's subscriber names for
 * the user's name. The subscription change, the listing and any exception raised inside the try
 * block all answer through HTMLUtil.writeAJAXResult.
 */
package fendato.analytic.web.alert;

import fendato.analytic.alert.ScorecardManager;
import fendato.analytic.alert.Target;
import fendato.analytic.alert.TargetValue;
import fendato.sree.AnalyticRepository;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.WebHandler;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * AlertHandler answers the viewer's alert requests (op=alert), "My Alerts":
 * the targets of the scorecard a user may see, with their status (the
 * TargetValue status StatusPresenter paints) and whether the user subscribes
 * to them; action=subscribe and action=unsubscribe (target=name) change the
 * user's subscription.
 */
public class AlertHandler extends WebHandler {
   /**
    * Process an alert request.
    */
   public void process(ServiceRequest req, ServiceResponse res, PrintWriter out,
                       AnalyticRepository engine, String servlet) throws Exception
   {
      res.setContentType("text/xml");
      Principal user = req.getPrincipal();
      String action = req.getParameter("action");
      ScorecardManager manager = ScorecardManager.getScorecardManager();

      try {
         // Only these two actions change a subscription; any other action, or none at all, falls
         // through to the listing.
         if("subscribe".equals(action) || "unsubscribe".equals(action)) {
            // The target parameter is decoded with Tool.byteDecode before lookup, so the decoded
            // name is the one matched and stored.
            String name = Tool.byteDecode(req.getParameter("target"));

            // An unknown target and an anonymous user fail the same way; the exception is caught
            // below and written back as the result.
            if(manager.getTarget(name) == null || user == null) {
               throw new Exception(Catalog.getCatalog(user).getString(
                  "Target not found") + ": " + name);
            }

            if("subscribe".equals(action)) {
               manager.addSubscription(name, user.getName());
            }
            else {
               manager.removeSubscription(name, user.getName());
            }

            // A null result marks success with no data, and the return skips the listing.
            HTMLUtil.writeAJAXResult(null, res);
            return;
         }

         HTMLUtil.writeAJAXResult(getGridModel(getAlerts(manager, user)), res);
      }
      catch(Exception ex) {
         // Failures are logged as errors and the exception itself becomes the response, so the
         // client gets an answer instead of an empty reply.
         SreeLog.print(ex, SreeLog.ERROR);
         HTMLUtil.writeAJAXResult(ex, res);
      }
   }

   /**
    * Get the rows of the targets a user may see: name, description, status
    * and subscription, after a header row.
    */
   private String[][] getAlerts(ScorecardManager manager, Principal user) {
      Catalog catalog = Catalog.getCatalog(user);
      Vector rows = new Vector();
      // An anonymous user gets every target; otherwise the manager's per-user overload chooses the
      // targets.
      Enumeration targets = user == null ? manager.getAllTargets() :
         manager.getAllTargets(user);

      // Row 0 is always the header, translated through the user's catalog, so the data rows start
      // at index 1.
      rows.add(new String[] {catalog.getString("Target"),
         catalog.getString("Description"), catalog.getString("Status"),
         catalog.getString("Subscribed")});

      while(targets.hasMoreElements()) {
         Target target = (Target) targets.nextElement();
         int status;

         // One failing target does not stop the listing: its row gets ERROR_STATUS and a warning
         // is logged, while a null value gives NO_STATUS.
         try {
            TargetValue value = target.getTargetValue();
            status = value == null ? TargetValue.NO_STATUS : value.getStatus();
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.WARNING);
            status = TargetValue.ERROR_STATUS;
         }

         String desc = target.getDescription();
         // Status and subscription go out as text, for example "2" and "true", and a null
         // description becomes an empty string.
         rows.add(new String[] {target.getName(), desc == null ? "" : desc,
            status + "", isSubscriber(target, user) + ""});
      }

      // With no visible targets the grid still has one row, the header.
      return (String[][]) rows.toArray(new String[rows.size()][]);
   }

   private boolean isSubscriber(Target target, Principal user) {
      Enumeration subscribers = target.getSubscribers();

      // A null user is never a subscriber; otherwise names are compared with equals until one
      // matches or the subscribers run out.
      while(user != null && subscribers.hasMoreElements()) {
         if(user.getName().equals(subscribers.nextElement())) {
            return true;
         }
      }

      return false;
   }
}
