package fendato.report.composition.command;

/**
 * A command that carries data for the client rather than an instruction.
 */
public interface DataCommand {
   /**
    * Get the data the command carries.
    */
   public Object getData();
}
