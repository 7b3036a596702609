/*
 * Callback that receives a report selection event and answers with a RepletCommand.
 */
package fendato.sree.event;

import fendato.report.event.SelectionEvent;
import fendato.sree.RepletCommand;

import java.util.EventListener;

public interface RepletSelectionListener extends EventListener {
    public RepletCommand valueChanged(SelectionEvent evt);
}
