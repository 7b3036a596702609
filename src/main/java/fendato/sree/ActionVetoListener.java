package fendato.sree;

/**
 * ActionVetoListener is an interface for vetoing action on server.
 *
 */
public interface ActionVetoListener {
   /**
    * Veto an action being performed upon a server object.
    * @param obj the server object where action is performed.
    * @param action the action to be performed.
    * @exception throw an exception to veto the action.
    */
   public void vetoAction(Object obj, String action) throws Exception;
}
