package fendato.sree.web.dashboard;

import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;

/**
 * Interface for dash creator.
 */
public interface DashboardLayoutService {
   /**
    * Process client http request.
    * @param req client http request.
    * @param sres client http response.
    * @param principal principal name.
    * @param oid resource folder id.
    * @param op the operation name.
    * @param createFlag true to create dash if it does not exist.
    */
   public void processRequest(ServiceRequest req, ServiceResponse sres,
                              String principal, String oid, String op,
                              boolean createFlag) throws Exception;

   /**
    * Whether the user dash is defined.
    * @param principal principal name.
    * @return <tt>true</tt> if exists, <tt>false</tt> otherwise.
    */
   public boolean isUserDashboardDefined(String principal) throws Exception;

   /**
    * Whether the role dash is defined.
    * @param role role name.
    * @return <tt>true</tt> if exists, <tt>false</tt> otherwise.
    */
   public boolean isRoleDashboardDefined(String role) throws Exception;

   /**
    * Whether the service is available.
    */
   public boolean isServiceAvailable();
}
