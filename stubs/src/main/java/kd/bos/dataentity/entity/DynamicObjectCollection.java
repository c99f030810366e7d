// Stand-in for the host's dynamic object collection: a list of rows of one row type, owned by a parent object.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType itemType;
    private final DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        row.setParent(parent);
        super.add(index, row);
    }
}
