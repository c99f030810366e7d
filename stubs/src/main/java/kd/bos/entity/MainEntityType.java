// Stand-in for the host's main entity type: display name, main org field, operations, all fields (entries included)
// and, for a view entity, the route of its SQL view.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    private final LocaleString displayName;
    private final String mainOrg;
    private final String route;
    final List<Map<String, Object>> operations = new ArrayList<>();

    public MainEntityType(String name, LocaleString displayName, String mainOrg, String route) {
        super(name);
        this.displayName = displayName;
        this.mainOrg = mainOrg;
        this.route = route;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    /** Route of the SQL view a view entity reads from; null for a stored entity. */
    public String getRoute() {
        return route;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>(getProperties());
        for (IDataEntityProperty p : getProperties().values()) {
            DynamicObjectType itemType = ((DynamicProperty) p).getItemType();
            if (itemType != null) {
                for (Map.Entry<String, IDataEntityProperty> e : itemType.getProperties().entrySet()) {
                    fields.putIfAbsent(e.getKey(), e.getValue());
                }
            }
        }
        return fields;
    }
}
