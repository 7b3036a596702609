package fendato.report.composition;

/**
 * The undo and redo history of a worksheet client (WSContext.getRedoUndoManager).
 */
public interface RedoUndoManager {
}
