// Stand-in for the host's entity-property interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
