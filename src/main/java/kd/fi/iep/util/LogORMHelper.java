/*
 * Writes and deletes log entity rows through the host's ORM: insert saves the rows, delete removes
 * the rows of an entity that match the filters and returns how many went.
 */
package kd.fi.iep.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * 日志实体 ORM 读写工具
 */
public class LogORMHelper {

    private LogORMHelper() {
    }

    /**
     * 批量保存日志
     */
    public static void insert(List<DynamicObject> logs) {
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * 按条件删除日志
     *
     * @return 删除条数
     */
    public static int delete(String entityNumber, QFilter[] filters) {
        return DeleteServiceHelper.delete(entityNumber, filters);
    }
}
