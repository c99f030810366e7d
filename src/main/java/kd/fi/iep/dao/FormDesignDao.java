/*
 * Display names from entity metadata for the fail log: the form name of an entity, and the name of
 * an operation as the entity declares it, or as the voucher template ai_vchtemplate declares it
 * (the entity buildvoucher runs on), or else the operation key itself.
 */
package kd.fi.iep.dao;

import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/**
 * 表单设计元数据查询
 */
public class FormDesignDao {

    /** 凭证模板实体（生成凭证操作所在实体） */
    private static final String VCH_TEMPLATE = "ai_vchtemplate";

    private FormDesignDao() {
    }

    /**
     * 获取实体显示名称
     */
    public static String getFormName(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().toString();
    }

    /**
     * 获取操作显示名称：先取实体自身声明的操作，再取凭证模板的操作，都没有时返回操作编码
     */
    public static String getOperationNameWithVoucher(String entityNumber, String operationKey) {
        String name = getOperationName(entityNumber, operationKey);
        if (name == null) {
            name = getOperationName(VCH_TEMPLATE, operationKey);
        }
        return name != null ? name : operationKey;
    }

    private static String getOperationName(String entityNumber, String operationKey) {
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);
        for (Map<String, Object> op : ops) {
            if (operationKey != null && operationKey.equals(op.get("key"))) {
                return String.valueOf(op.get("name"));
            }
        }
        return null;
    }
}
