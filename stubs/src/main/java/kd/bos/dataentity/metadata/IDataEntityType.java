// Stand-in for the host's entity-type interface: a name and its top-level properties.
package kd.bos.dataentity.metadata;

import java.util.Map;

public interface IDataEntityType {

    String getName();

    Map<String, IDataEntityProperty> getProperties();
}
