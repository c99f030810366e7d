// Stand-in for the host's entity cache manager: the stand-in caches no entity data, so there is nothing to remove.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {

    public DataEntityCacheManager(String tableName) {
    }

    public void removeByDt() {
    }
}
