package fendato.sree.schedule;

import fendato.sree.ClientInfo;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SRPrincipal;

import java.net.InetAddress;
import java.security.Principal;

/**
 * The default schedule action, which schedules a replet generation. The replet parameters
 * are retrieved by searching the user properties, if not provided by the replet request
 * of this action, using the key of
 * <tt>__SCHEDULER_<i>replet_name</i>.<i>parameter_name</i></tt>. This allows "scheduler"
 * specific properties to be provided.
 *
 * The <tt>scheduler.pregenerated.replet</tt> hint will be set during the schedule.
 *
 */
public class ReportGenAction implements ScheduleAction,RepletSupport, Cloneable {
   /**
    * Constructor.
    */
   public ReportGenAction() {
   }

   /**
    * Constructor.
    */
   public ReportGenAction(String name, RepletRequest request) {
      this.replet =name;
      // A null request becomes a new "create" request.
      setRepletRequest(request == null ? new RepletRequest("create") : request);
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      try {
         return super.clone();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      // On clone failure this returns an empty action with no replet or request, not null.
      return new ReportGenAction();
   }

   /**
    * Get the locale of this schedule action.
    */
   public String getLocale() {
      return locale;
   }

   /**
    * Set the locale of this schedule action.
    */
   public void setLocale(String locale) {
      this.locale = locale;
   }

   public RepletRequest getRepletRequest() {
      return request;
   }

   public void setRepletRequest(RepletRequest request) {
      this.request = request;
   }

   /**
    * Get a string representation of this object.
    */
   public String toString() {
      return "ReportGenAction: " + replet;
   }


   /**
    * Get the name of the replet to generate.
    */
   public String getRepletName() {
      return replet;
   }

   /**
    * Set the name of the replet to generate.
    */
   public void setRepletName(String replet) {
      this.replet = replet;
   }


   /**
    * Run schedule action.
    * @param principal the owner principal which creates the scheduler.
    * @exception Throwable if failed to run the action.
    *
    */
   public void run(Principal principal) throws Throwable {

      // Without an owner, the replet runs as "anonymous" at the local host address. If that lookup
      // fails, the principal stays null and the run continues.
      if(principal == null) {
         try {
            InetAddress address = InetAddress.getLocalHost();
            String ip = address.getHostAddress();
            principal = new SRPrincipal(new ClientInfo("anonymous", ip),
                                        new String[0], new String[0], 0L);
         }
         catch(Throwable e) {
         }
      }

      // The default "" means no locale override. The locale is applied only to an SRPrincipal.
      if(locale != null && !locale.equals("") && principal instanceof SRPrincipal) {
         ((SRPrincipal) principal).setProperty("locale", locale);
      }

      Object rep = null;
      RepletRepository engine = null;

      try {
         engine = SUtil.getRepletRepository();
         rep = engine.createReplet(replet, principal, 2002);
         engine.disableParameterSheet(rep);

         // A null request becomes a new "create" request, as in the constructor.
         if(request == null) {
            request = new RepletRequest("create");
         }

         // Parameters are looked up only when the request carries none. For replet "sales" and
         // parameter "year", "__SCHEDULER_sales.year" is tried first, then "sales.year". A
         // parameter with neither property stays unset.
         if(request != null && request.getParameterCount() == 0) {
            RepletParameters params = engine.getRepletParameters(rep, "create");

            if(params != null && params.getParameterCount() > 0) {
               for(int i = 0; i < params.getParameterCount(); i++) {
                  String pname = params.getParameter(i).getName();
                  // use __SCHEDULER_<replet>.<param> name
                  Object value =
                     UserEnv.getProperty(principal, "__SCHEDULER_" + replet + "." + pname);

                  if(value == null) {
                     // fall back to the <replet>.<param> name
                     value = UserEnv.getProperty(principal, replet + "." + pname);
                  }

                  if(value != null) {
                     request.setParameter(pname, value);
                  }
               }
            }
         }

         // Set on every run, so the generation is marked as scheduler-driven.
         request.setHint("scheduler.pregenerated.replet", Boolean.TRUE);
         engine.generateReplet(rep, request);
      }
      catch(RepletException ex) {
         // Only RepletException is logged here before it is rethrown. Other failures propagate
         // without logging.
         SreeLog.print(ex, SreeLog.ERROR);
         throw ex;
      }
      finally {
         // The replet is destroyed whether or not generation succeeded. An exception from destroy
         // is logged and thrown, replacing any exception already propagating from the try block.
         if(rep != null) {
            try {
               engine.destroy(rep, 2000);
            }
            catch(Exception exc) {
               SreeLog.print(exc, SreeLog.ERROR);
               throw exc;
            }
         }
      }
   }

   private String locale = "";
   private String replet;
   private RepletRequest request;
}
