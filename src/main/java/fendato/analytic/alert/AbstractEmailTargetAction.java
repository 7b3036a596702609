package fendato.analytic.alert;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SecurityEngine;
import fendato.sree.security.SecurityProvider;

import java.text.MessageFormat;
import java.util.Enumeration;

/**
 * The implementation of the interface that has some default implementation
 * of some methods for email notification purpose.
 */
public abstract class AbstractEmailTargetAction extends AbstractTargetAction {
   /**
    * When a target should trigger action, this method is invoked to return
    * the list of email recipients. The emails are concatenated with comma (,)
    * @param target the target object that triggered this action.
    * @return a list of emails separated by coma.
    */
   protected String getRecipients(Target target) throws Exception  {
      // Subscribers are checked one by one and dropped unless they can see this target. Their
      // addresses are joined with commas, with no separator before the first.
      Enumeration subscribers = target.getSubscribers();
      StringBuffer recipients = new StringBuffer();

      while(subscribers.hasMoreElements()) {
         String user = (String) subscribers.nextElement();

         if(!checkTargetPermission(user, target)) {
            continue;
         }

         String[] emails = SUtil.getEmails(user);

         // A null address array for a user adds nothing. A user with several addresses adds each
         // of them.
         for(int i = 0; emails != null && i < emails.length; i++) {
            if(recipients.length() > 0) {
               recipients.append(',');
            }
            recipients.append(emails[i]);
         }
      }

      // The owner's addresses are appended last and are not checked for permission. An address
      // held by both the owner and a subscriber appears twice. If no one has an address, the
      // result is null.
      String[] emails = SUtil.getEmails(target.getOwner());

      for(int i = 0; emails != null && i < emails.length; i++) {
         if(recipients.length() > 0) {
            recipients.append(',');
         }
         recipients.append(emails[i]);
      }

      return recipients.length() == 0 ? null : recipients.toString();
   }

   /**
    * Get sender.
    * @return a string containing sender address.
    */
   protected String getSender(Target target) throws Exception  {
      // When the property is unset, the built-in default is used. Only a property explicitly set
      // to empty falls through to the owner's first address.
      String from = SreeEnv.getProperty("mail.from.address",
                                        "reports@mail.example");

      if(from.length() > 0) {
         return from;
      }

      SecurityEngine engine = SecurityEngine.getSecurity();
      SecurityProvider security = engine.getSecurityProvider();

      if(security == null) {
         throw new IllegalStateException(
            "No security provider is set, cannot send emails."
         );
      }

      // If the owner has no addresses, the empty configured value is returned unchanged.
      String[] emails = security.getUser(target.getOwner()).getEmails();

      if(emails != null && emails.length > 0) {
         from = emails[0];
      }

      return from;
   }

   /**
    * Format the text content with the parameters.
    *
    * @param target the target object to use. Variables that represents
    * the target's properties are:
    * <ol>
    * <li>{0} Target Name</li>
    * <li>{1} Threshold</li>
    * <li>{2} Current Value</li>
    * <li>{3} Change Variance</li>
    * <li>{4} Change Percentage</li>
    * <li>{5} Initial Start Date</li>
    * <li>{6} Initial End Date</li>
    * <li>{7} Previous Start Date</li>
    * <li>{8} Previous End Date</li>
    * <li>{9} Current Start Date</li>
    * <li>{10} Current End Date</li>
    * </ol>
    *
    * @param pattern the pattern to use to construct the value. Sample
    * "{1} and {2}".
    * @return a string value with all variables resolved.
    */
   protected String formatContent(Target target, String pattern)
      throws Exception
   {
      TargetValue tval = target.getTargetValue();
      TargetTrend trend = target.getTrend();
      // Indices must match the placeholder list in the method comment. Slots 3 and 5 to 10 are
      // filled below.
      Object[] arr = new Object[] {
         target.getName(), new Double(tval.getTargetValue()),
         new Double(tval.getActualValue()),
         null, new Double(tval.getActualChange()),
         null, null, null, null, null, null
      };

      // Slot 3: NaN without a trend, 0 for option type 0, and the option value negated for trend
      // type 2. For example, option value 5 gives -5.
      if(trend == null) {
         arr[3] = new Double(Double.NaN);
      }
      else {
         if(trend.getTrendOptionType() == TargetTrend.ANY_OPTION) {
            arr[3] = new Double(0);
         }
         else if(trend.getTrendType() == TargetTrend.DECREASING_TREND) {
            arr[3] = new Double(trend.getTrendOptionValue() * -1);
         }
         else {
            arr[3] = new Double(trend.getTrendOptionValue());
         }
      }

      if(target.getStartPeriod() == null) {
         // A missing period puts NaN into both of its date slots, so the pattern shows a number
         // rather than failing.
         arr[5] = arr[6] = new Double(Double.NaN);
      }
      else {
         arr[5] = target.getStartPeriod().getStartDate();
         arr[6] = target.getStartPeriod().getEndDate();
      }

      if(target.getEndPeriod() == null) {
         arr[7] = arr[8] = new Double(Double.NaN);
      }
      else {
         arr[7] = target.getEndPeriod().getStartDate();
         arr[8] = target.getEndPeriod().getEndDate();
      }

      if(target.getCurrentPeriod() == null) {
         arr[9] = arr[10] = new Double(Double.NaN);
      }
      else {
         arr[9] = target.getCurrentPeriod().getStartDate();
         arr[10] = target.getCurrentPeriod().getEndDate();
      }

      pattern = (pattern == null) ? "" : pattern;
      // A null pattern yields "". MessageFormat treats single quotes as escapes, and placeholders
      // above {10} are output literally.
      return MessageFormat.format(pattern, arr);
   }

   /**
    * Check if the subscriber has permission to manage the target.
    * @param subscriber the email subscriber.
    * @param target the specified target.
    */
   private boolean checkTargetPermission(String subscriber, Target target) {
      SecurityProvider security = null;

      try {
         // A failure here is only logged and is treated like having no provider.
         security = SecurityEngine.getSecurity().getSecurityProvider();
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }

      if(security == null) {
         // Without a security provider every subscriber is accepted.
         return true;
      }

      // check permission
      SRPrincipal user = SUtil.getPrincipal(subscriber, null);
      ScorecardManager mgr = ScorecardManager.getScorecardManager();

      Enumeration enx = mgr.getAllTargets(user);
      boolean found = false;

      while(enx.hasMoreElements()) {
         String tname = ((Target) enx.nextElement()).getName();

         // Access is decided by matching the target name only, against the targets visible to that
         // user.
         if(tname != null && tname.equals(target.getName())) {
            found = true;
            break;
         }
      }

      if(found) {
         return true;
      }

      return false;
   }
}
