package fendato.report.composition;

/**
 * GridEvent is an event processed against an open runtime sheet, the one its
 * id names.
 */
public abstract class GridEvent extends AssetEvent {
   /**
    * Process the event.
    * @param rs the runtime sheet the event is sent to.
    * @param command the command that receives the replies.
    */
   public abstract void process(RuntimeSheet rs, AssetCommand command)
      throws Exception;
}
