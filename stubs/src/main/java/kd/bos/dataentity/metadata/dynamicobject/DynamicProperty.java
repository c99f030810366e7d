// Stand-in for the host's entity property: name, display name, value kind (text, long, int, decimal, boolean, date),
// the row type of an entry or multi-basedata collection, and the entity a reference points to.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final LocaleString displayName;
    private final DynamicObjectType itemType;
    private final String refEntity;

    public DynamicProperty(String name, String kind, LocaleString displayName, DynamicObjectType itemType, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.displayName = displayName;
        this.itemType = itemType;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getKind() {
        return kind;
    }

    /** Row type of an entry or multi-basedata collection; null for a single value. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** Entity number a reference points to; null for other properties. */
    public String getRefEntity() {
        return refEntity;
    }
}
