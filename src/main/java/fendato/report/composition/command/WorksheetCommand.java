package fendato.report.composition.command;

/**
 * Base class of worksheet commands.
 *
 */
public class WorksheetCommand extends GridCommand {
}
