/*
 * Describes a click on a report element at an optional cell position, plus whether it was a popup
 * trigger. equals demands exact agreement on every field, while matches treats this event as a
 * pattern in which a null element ID here, a null item on either side, or a -1 coordinate on
 * either side acts as a wildcard.
 */
package fendato.sree.event;

import fendato.report.event.EventPoint;
import fendato.report.event.ReportEvent;

import java.awt.Point;
import java.util.EventObject;

public class MouseClickEvent extends EventObject implements ReportEvent {
    public MouseClickEvent(Object source, String eid, Point item,
                           boolean popupTrigger) {
        super(source);
        this.eid = eid;
        this.popupTrigger = popupTrigger;
        this.item = EventPoint.at(item);
    }

    public String getElementID() {
        return eid;
    }

    public EventPoint getItem() {
        return item;
    }

    /**
     * Row maps to the item's y and column to x, each -1 when no item is held.
     */
    public int getRow() {
        return item == null ? -1 : item.y;
    }

    public int getColumn() {
        return item == null ? -1 : item.x;
    }

    public boolean isPopupTrigger() {
        return popupTrigger;
    }

    @Override
    public String toString() {
        return "MouseClickEvent[" + getSource() + ", " + eid + ", " + item +
            "," + popupTrigger + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof MouseClickEvent) {
            MouseClickEvent evt = (MouseClickEvent) obj;
            return (eid == null ? evt.eid == null : eid.equals(evt.eid)) &&
                popupTrigger == evt.popupTrigger &&
                (item == null && evt.item == null ||
                 (item != null && evt.item != null && item.equals(evt.item)));
        }

        return false;
    }

    /**
     * The popup flag must always agree; only this event's null element ID is a wildcard, so a null
     * ID in evt fails a non-null one here. Example: pattern item (-1, 3) matches a click at (5, 3)
     * but not (5, 4).
     */
    public boolean matches(MouseClickEvent evt) {
        String eid1 = getElementID();
        String eid2 = evt.getElementID();

        if(isPopupTrigger() == evt.isPopupTrigger() &&
            (eid1 == null ||
            eid2 != null && eid1.equals(eid2)) &&
            (getItem() == null ||
            evt.getItem() == null ||
            ((getItem().x == -1 || evt.getItem().x == -1 ||
            getItem().x == evt.getItem().x) &&
            (getItem().y == -1 || evt.getItem().y == -1 ||
            getItem().y == evt.getItem().y)))) {
            return true;
        }

        return false;
    }

    private String eid;
    private EventPoint item;
    private boolean popupTrigger;
}
