/*
 * Describes the mouse entering or leaving a report element, told apart by MOUSE_ENTERED or
 * MOUSE_EXITED as the id, at an optional cell position. equals demands exact agreement; matches
 * treats this event as a pattern in which id and element ID must be equal and only a null item
 * here, or a -1 coordinate on either side, is a wildcard.
 */
package fendato.sree.event;

import fendato.report.event.EventPoint;
import fendato.report.event.ReportEvent;

import java.awt.Point;
import java.util.EventObject;

public class MouseEntryEvent extends EventObject implements ReportEvent {
    public static final int MOUSE_ENTERED = 504;
    public static final int MOUSE_EXITED = 505;

    public MouseEntryEvent(Object source, int id, String eid, Point item) {
        super(source);
        this.id = id;
        this.eid = eid;
        this.item = EventPoint.at(item);
    }

    public int getID() {
        return id;
    }

    public String getElementID() {
        return eid;
    }

    public EventPoint getItem() {
        return item;
    }

    public int getRow() {
        return item == null ? -1 : item.y;
    }

    public int getColumn() {
        return item == null ? -1 : item.x;
    }

    @Override
    public String toString() {
        return "MouseEntryEvent[" + getSource() + ", " + id +
        ", " + eid + ", " + item + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof MouseEntryEvent) {
            MouseEntryEvent evt = (MouseEntryEvent) obj;
            // The element ID is dereferenced directly, so this event's ID must not be null.
            return eid.equals(evt.eid) && id == evt.id &&
                (item == null && evt.item == null ||
                 (item != null && evt.item != null &&
                  item.equals(evt.item)));
        }

        return false;
    }

    /**
     * A non-null item here against a null item in evt fails, unlike the click event. Example: item
     * (2, -1) matches an event at (2, 7) but not (3, 7); getElementID must be non-null on this
     * side.
     */
    public boolean matches(MouseEntryEvent evt) {
        if(getID() == evt.getID() &&
           getElementID().equals(evt.getElementID())) {
            if(getItem() == null) {
                return true;
            }
            else if(evt.getItem() == null) {
                return false;
            }
            else if(getItem().x == -1 || evt.getItem().x == -1 ||
                    getItem().x == evt.getItem().x) {
                if(getItem().y == -1 || evt.getItem().y == -1 ||
                   getItem().y == evt.getItem().y) {
                    return true;
                }
            }
        }

        return false;
    }

    private int id;
    private String eid;
    private EventPoint item;
}
