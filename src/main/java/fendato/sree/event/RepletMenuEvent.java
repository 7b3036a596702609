/*
 * Describes a menu item chosen on a report element, holding the element ID, an optional cell
 * position and the menu item object. equals demands exact agreement on all three, while matches
 * requires equal menu items and treats a null element ID or item on either side, or a -1
 * coordinate, as a wildcard.
 */
package fendato.sree.event;

import fendato.report.event.EventPoint;
import fendato.report.event.ReportEvent;

import java.awt.Point;
import java.util.EventObject;

public class RepletMenuEvent extends EventObject implements ReportEvent {
    public RepletMenuEvent(Object source, String eid, Point item, Object mitem) {
        super(source);
        this.eid = eid;
        this.item = EventPoint.at(item);
        this.mitem = mitem;
    }

    public String getElementID() {
        return eid;
    }

    public int getRow() {
        return item == null ? -1 : item.y;
    }

    public int getColumn() {
        return item == null ? -1 : item.x;
    }

    public EventPoint getItem() {
        return item;
    }

    public Object getMenuItem() {
        return mitem;
    }

    @Override
    public String toString() {
        return "RepletMenuEvent[" + getSource() + ", " + eid + ", " + item +
            ", " + mitem + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof RepletMenuEvent) {
            RepletMenuEvent evt = (RepletMenuEvent) obj;
            // For each field, both null counts as equal, while a null on one side only makes the
            // events unequal.
            return (eid == null && evt.eid == null ||
                eid != null && evt.eid != null && eid.equals(evt.eid)) &&
                (mitem == null && evt.mitem == null ||
                 (mitem != null && evt.mitem != null && mitem.equals(evt.mitem))) &&
                (item == null && evt.item == null ||
                 (item != null && evt.item != null &&
                  item.equals(evt.item)));
        }

        return false;
    }

    public boolean matches(RepletMenuEvent evt) {
        String eid1 = getElementID();
        String eid2 = evt.getElementID();

        // Menu items compare with equals, two nulls counting as equal. Example: a pattern with
        // menu item "Drill", null element ID and item (-1, 2) matches a "Drill" event on any
        // element in row 2, any column.
        if((getMenuItem() == null ? evt.getMenuItem() == null : getMenuItem().equals(evt.getMenuItem())) &&
           (eid1 == null || eid2 == null || eid1.equals(eid2)) &&
           (getItem() == null || evt.getItem() == null ||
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
    private Object mitem;
}
