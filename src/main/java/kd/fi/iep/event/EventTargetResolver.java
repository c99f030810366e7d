/*
 * Maps the ids of the documents that triggered an event to the ids of the documents an operation
 * should act on. The mapping depends on the step's relation type. Self uses the triggering ids
 * directly. Up and downstream use the document conversion tracker. The two custom types match a
 * configured field on one side against keys or values on the other. Every path then narrows its
 * candidates with one combined filter, made from the step's data filter and an optional
 * organisation restriction. Failures inside a path are logged and turned into an empty list,
 * except the final filtering step, which falls back to the unfiltered ids.
 */
package kd.fi.iep.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 目标单据解析工具类
 * <p>
 * 根据操作分录的 relationtype 和配置字段，
 * 将接收到的业务单据 ID 映射为目标单据 ID。
 * <p>
 * relationtype 类型：
 * <ul>
 * <li>upStream：BOTP 上游查询沿袭</li>
 * <li>downStream：BOTP 下游查询转换记录</li>
 * <li>customUp：自定义源字段（srcfield）→ 目标实体 PK</li>
 * <li>customDown：自定义源实体 PK ← 目标字段（targetfield）</li>
 * <li>self：直接使用触发单据</li>
 * </ul>
 */
public class EventTargetResolver {

    private static final Log LOGGER = LogFactory.getLog(EventTargetResolver.class);

    /** relationtype 常量 */
    private static final String RELATION_SELF = "self";
    private static final String RELATION_UPSTREAM = "upStream";
    private static final String RELATION_DOWNSTREAM = "downStream";
    private static final String RELATION_CUSTOM_UP = "customUp";
    private static final String RELATION_CUSTOM_DOWN = "customDown";

    private EventTargetResolver() {
    }

    /**
     * 解析目标单据 ID 列表
     *
     * @param operInfo         操作分录信息
     * @param srcEntityNumber  触发业务实体编码
     * @param srcIds           触发单据 ID 列表
     * @param targetOrgList    目标组织列表（可为 null）
     * @return 目标单据 ID 列表
     */
    public static List<Long> resolve(EventOperInfo operInfo,
                                      String srcEntityNumber, List<Long> srcIds,
                                      List<Long> targetOrgList) {
        String relationtype = operInfo.getRelationtype();
        String targetEntity = operInfo.getBussiness();

        // 构建组合过滤：dataFilter + targetOrgList
        QFilter combinedFilter = buildCombinedFilter(targetEntity, operInfo.getDatafilter(),
                targetOrgList);

        if (StringUtils.isEmpty(relationtype) || RELATION_SELF.equals(relationtype)) {
            // A copy of the source ids is filtered, so the caller's list is not returned or
            // changed by this path.
            return filterByCondition(new ArrayList<>(srcIds), targetEntity, combinedFilter);
        }

        List<Long> targetIds;
        switch (relationtype) {
            case RELATION_UPSTREAM:
                targetIds = resolveByBotp(srcEntityNumber, srcIds, targetEntity, true, combinedFilter);
                break;
            case RELATION_DOWNSTREAM:
                targetIds = resolveByBotp(srcEntityNumber, srcIds, targetEntity, false, combinedFilter);
                break;
            case RELATION_CUSTOM_UP:
                targetIds = resolveByCustomUp(operInfo, srcEntityNumber, srcIds, targetEntity, combinedFilter);
                break;
            case RELATION_CUSTOM_DOWN:
                targetIds = resolveByCustomDown(operInfo, srcEntityNumber, srcIds, targetEntity, combinedFilter);
                break;
            default:
                LOGGER.warn("EventTargetResolver: 未知关系类型 {}，使用前序结果集", relationtype);
                // Any unrecognised relation type behaves like self: the triggering ids, filtered
                // against the target entity, apart from the warning.
                targetIds = filterByCondition(new ArrayList<>(srcIds), targetEntity, combinedFilter);
                break;
        }
        return targetIds;
    }

    /**
     * 构建组合过滤：dataFilter + targetOrgList 组织过滤
     */
    private static QFilter buildCombinedFilter(String targetEntity, QFilter dataFilter,
                                                List<Long> targetOrgList) {
        QFilter combined = null;

        // 1. dataFilter
        if (dataFilter != null) {
            combined = dataFilter;
        }

        // 2. targetOrgList 组织过滤
        if (targetOrgList != null && !targetOrgList.isEmpty()) {
            try {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetEntity);
                String mainOrgField = entityType.getMainOrg();
                // Entities without a main organisation field get no organisation restriction. The
                // organisation list is then ignored without any warning.
                if (StringUtils.isNotEmpty(mainOrgField)) {
                    QFilter orgFilter = new QFilter(mainOrgField, "in", targetOrgList);
                    combined = combined != null ? combined.and(orgFilter) : orgFilter;
                }
            } catch (Exception e) {
                // A metadata failure only drops the organisation part. The data filter, if any, is
                // still returned.
                LOGGER.error("EventTargetResolver: 构建组织过滤条件异常: {}", e.getMessage(), e);
            }
        }

        return combined;
    }

    /**
     * 通过 BOTP 关联转换查询目标单据
     * <p>
     * upStream（上游）使用 findSourceBills：从触发单据向上游追溯源单据
     * <p>
     * downStream（下游）使用 findTargetBills：从触发单据向下游查找转换生成的目标单据
     *
     * @param srcEntityNumber  触发单据实体编码
     * @param srcIds           触发单据 ID 列表
     * @param targetEntityNumber 目标单据实体编码
     * @param isUpStream       true=上游（findSourceBills），false=下游（findTargetBills）
     * @param combinedFilter   组合过滤条件（dataFilter + 组织过滤，可为 null）
     * @return 目标单据 ID 列表
     */
    private static List<Long> resolveByBotp(String srcEntityNumber,
                                             List<Long> srcIds,
                                             String targetEntityNumber,
                                             boolean isUpStream,
                                             QFilter combinedFilter) {
        try {
            Long[] idArray = srcIds.toArray(new Long[0]);
            Map<String, HashSet<Long>> botpResult;
            if (isUpStream) {
                botpResult = BFTrackerServiceHelper.findSourceBills(srcEntityNumber, idArray);
            } else {
                botpResult = BFTrackerServiceHelper.findTargetBills(srcEntityNumber, idArray);
            }
            // The tracker result groups linked ids by entity number. Only the group for the target
            // entity is used, so links to any other entity are ignored.
            HashSet<Long> targetPks = botpResult != null ? botpResult.get(targetEntityNumber) : null;
            if (targetPks == null || targetPks.isEmpty()) {
                return Collections.emptyList();
            }

            // 按组合过滤条件校验目标单据
            if (combinedFilter != null) {
                QFilter combined = new QFilter("id", "in", targetPks);
                combined.and(combinedFilter);
                DynamicObjectCollection rows = QueryServiceHelper.query(
                        targetEntityNumber, "id", new QFilter[]{combined});
                List<Long> filtered = new ArrayList<>();
                if (rows != null) {
                    for (DynamicObject row : rows) {
                        filtered.add(row.getLong("id"));
                    }
                }
                return filtered;
            }
            return new ArrayList<>(targetPks);
        } catch (Exception e) {
            LOGGER.error("EventTargetResolver: BOTP 关联转换异常: {}", e.getMessage(), e);
            // Any failure in the tracker call or the query gives an empty result, so the step sees
            // no target documents rather than an exception.
            return Collections.emptyList();
        }
    }

    /**
     * 自定义上游：源单据字段 → 目标单据 PK
     * <p>
     * 根据 srcfield 路径从源单据取字段 PK 值，
     * 查询目标单据 targetfield（为空时取 id）在这些值范围内的单据
     *
     * @param operInfo         操作分录
     * @param srcEntityNumber  触发单据实体编码
     * @param srcIds           触发单据 ID 列表
     * @param targetEntityNumber 目标单据实体编码
     * @param combinedFilter   组合过滤条件（dataFilter + 组织过滤，可为 null）
     * @return 目标单据 ID 列表
     */
    private static List<Long> resolveByCustomUp(EventOperInfo operInfo,
                                                 String srcEntityNumber,
                                                 List<Long> srcIds,
                                                 String targetEntityNumber,
                                                 QFilter combinedFilter) {
        String srcField = operInfo.getSrcfield();
        String targetField = operInfo.getTargetfield();

        // customUp cannot run without a source field path, while an empty target field is allowed
        // and falls back to matching on id.
        if (StringUtils.isEmpty(srcField)) {
            LOGGER.warn("EventTargetResolver: customUp 缺少 srcfield 配置");
            return Collections.emptyList();
        }

        try {
            // 根据 srcfield 从源单据取字段值
            DynamicObject[] srcEntities = BusinessDataServiceHelper.load(
                    srcIds.toArray(new Long[0]),
                    EntityMetadataCache.getDataEntityType(srcEntityNumber));

            List<Object> pkValues = new ArrayList<>();
            // A dotted path is split into segments. For example, "entry.material" becomes
            // ["entry", "material"].
            List<String> fieldPath = Arrays.asList(srcField.split("\\."));
            for (DynamicObject d : srcEntities) {
                getPksFromEntity(pkValues, d, fieldPath, 0);
            }

            if (pkValues.isEmpty()) {
                return Collections.emptyList();
            }

            // 根据 targetfield 查询目标单据
            String matchField = StringUtils.isNotEmpty(targetField) ? targetField : "id";
            // The target documents are matched on the chosen field, or on id when no target field
            // is set, against every collected value. Duplicate values simply repeat inside the in
            // list.
            QFilter filter = new QFilter(matchField, "in", pkValues);
            if (combinedFilter != null) {
                filter.and(combinedFilter);
            }

            DynamicObjectCollection targetRows = QueryServiceHelper.query(
                    targetEntityNumber, "id", new QFilter[]{filter});

            Set<Long> targetIdSet = new HashSet<>();
            List<Long> targetIds = new ArrayList<>();
            if (targetRows != null) {
                for (DynamicObject row : targetRows) {
                    long id = row.getLong("id");
                    // The set drops a target id that several rows return. The list keeps
                    // first-seen order, so the result has no duplicates and is stable.
                    if (targetIdSet.add(id)) {
                        targetIds.add(id);
                    }
                }
            }
            return targetIds;
        } catch (Exception e) {
            LOGGER.error("EventTargetResolver: customUp 关联转换异常: {}", e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * 自定义下游：目标单据字段 ← 源单据 PK
     * <p>
     * 从源单据取 srcfield（为空时取 id）的值，按目标字段类型转换，
     * 查询目标单据 targetfield 在这些值范围内的单据，目标单据 ID 去重
     *
     * @param operInfo         操作分录
     * @param srcEntityNumber  触发单据实体编码
     * @param srcIds           触发单据 ID 列表
     * @param targetEntityNumber 目标单据实体编码
     * @param combinedFilter   组合过滤条件（dataFilter + 组织过滤，可为 null）
     * @return 目标单据 ID 列表
     */
    private static List<Long> resolveByCustomDown(EventOperInfo operInfo,
                                                   String srcEntityNumber,
                                                   List<Long> srcIds,
                                                   String targetEntityNumber,
                                                   QFilter combinedFilter) {
        String srcField = operInfo.getSrcfield();
        String targetField = operInfo.getTargetfield();

        // customDown needs the target field, because it is the column matched against the source
        // values. The source field is optional and defaults to id.
        if (StringUtils.isEmpty(targetField)) {
            LOGGER.warn("EventTargetResolver: customDown 缺少 targetfield 配置");
            return Collections.emptyList();
        }

        try {
            MainEntityType targetType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
            Map<String, IDataEntityProperty> allFields = targetType.getAllFields();

            // 字段含 . 时只取最后一段的字段名
            String fieldForProp = targetField;
            // Only the last segment is looked up in the target's field map. For example,
            // "entry.srcbillid" is looked up as "srcbillid". If no field has that name, prop is
            // null and every value stays a string.
            if (fieldForProp.contains(".")) {
                String[] parts = fieldForProp.split("\\.");
                fieldForProp = parts[parts.length - 1];
            }

            IDataEntityProperty prop = allFields.get(fieldForProp);

            String actualSrcField = StringUtils.isNotEmpty(srcField) ? srcField : "id";

            // 查源单据字段值
            QFilter srcIdFilter = new QFilter("id", "in", srcIds);
            DynamicObjectCollection srcRows = QueryServiceHelper.query(
                    srcEntityNumber, actualSrcField, new QFilter[]{srcIdFilter});

            List<Object> pkValues = new ArrayList<>();
            if (srcRows != null) {
                for (DynamicObject d : srcRows) {
                    // The value is turned into text first. A source bill whose field is empty has
                    // nothing to link, so it is skipped instead of failing the whole batch.
                    Object srcValue = d.get(actualSrcField);
                    String val = String.valueOf(srcValue);
                    if (srcValue == null || StringUtils.isEmpty(val)) {
                        continue;
                    }
                    // Values are converted to match the target column: Long for long and big-int
                    // fields, and for basedata fields whose reference id is a long. Any other
                    // field type keeps the text form.
                    if (prop instanceof LongProp || prop instanceof BigIntProp) {
                        pkValues.add(Long.valueOf(val));
                    } else if (prop instanceof BasedataProp && ((BasedataProp) prop).getRefIdProp() instanceof LongProp) {
                        pkValues.add(Long.valueOf(val));
                    } else {
                        pkValues.add(val);
                    }
                }
            }

            if (pkValues.isEmpty()) {
                return Collections.emptyList();
            }

            // 查目标单据：targetfield in (源字段值)
            QFilter filter = new QFilter(targetField, "in", pkValues);
            if (combinedFilter != null) {
                filter.and(combinedFilter);
            }

            DynamicObjectCollection targetRows = QueryServiceHelper.query(
                    targetEntityNumber, "id", new QFilter[]{filter});

            Set<Long> targetIdSet = new HashSet<>();
            List<Long> targetIds = new ArrayList<>();
            if (targetRows != null) {
                for (DynamicObject row : targetRows) {
                    long id = row.getLong("id");
                    if (targetIdSet.add(id)) {
                        targetIds.add(id);
                    }
                }
            }
            return targetIds;
        } catch (Exception e) {
            LOGGER.error("EventTargetResolver: customDown 关联转换异常: {}", e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * 递归解析 DynamicObject 的字段路径，提取 PK 值
     *
     * @param pks    输出的 PK 值列表
     * @param base   当前 DynamicObject
     * @param fields 字段路径
     * @param index  当前字段路径索引
     */
    private static void getPksFromEntity(List<Object> pks, DynamicObject base,
                                          List<String> fields, int index) {
        // When every path segment has been consumed, the current object's primary key is
        // collected. For example, the path ["entry", "material"] on a document ends at each entry
        // row's material object and adds that object's key.
        if (fields.size() == index) {
            pks.add(base.getPkValue());
            return;
        }

        Object result = base.get(fields.get(index));

        // A collection fans out: each row continues with the next segment, so one document can add
        // several keys.
        if (result instanceof DynamicObjectCollection) {
            for (DynamicObject dynObj : (DynamicObjectCollection) result) {
                // 多选基础资料取 fbasedataid 对应的基础资料继续递归
                if (isMulBasedata(dynObj)) {
                    // A row of a multi-select basedata collection is a link row, so the referenced
                    // basedata object under "fbasedataid" is used before descending.
                    dynObj = (DynamicObject) dynObj.get("fbasedataid");
                }
                getPksFromEntity(pks, dynObj, fields, index + 1);
            }
        } else if (result instanceof DynamicObject) {
            // A single referenced object moves on to the next segment without fanning out.
            getPksFromEntity(pks, (DynamicObject) result, fields, ++index);
        } else {
            // A plain value ends the walk early and is added as it is, including null. Any
            // remaining path segments are ignored.
            pks.add(result);
        }
    }

    /**
     * 判断当前 DynamicObject 是否是多选基础资料
     */
    private static boolean isMulBasedata(DynamicObject dynObj) {
        // The row type's name is treated as the name of the property that holds it in the parent.
        // It counts as multi-select basedata only when that parent property is a MulBasedataProp.
        String fieldName = dynObj.getDynamicObjectType().getName();
        // A row with no DynamicObject parent is never treated as multi-select basedata.
        if (dynObj.getParent() instanceof DynamicObject) {
            IDataEntityType dataParentEntityType = ((DynamicObject) dynObj.getParent()).getDataEntityType();
            if (dataParentEntityType.getProperties().get(fieldName) instanceof MulBasedataProp) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按组合过滤条件过滤目标单据 ID
     *
     * @param targetIds     目标单据 ID 列表
     * @param targetEntity  目标实体编码
     * @param combinedFilter 组合过滤条件
     * @return 过滤后的目标单据 ID 列表
     */
    private static List<Long> filterByCondition(List<Long> targetIds,
                                                 String targetEntity,
                                                 QFilter combinedFilter) {
        if (targetIds.isEmpty() || combinedFilter == null) {
            // Without ids or without a filter, the input list itself is returned unchanged, with
            // no query.
            return targetIds;
        }

        try {
            QFilter idFilter = new QFilter("id", "in", targetIds);
            idFilter.and(combinedFilter);
            DynamicObjectCollection rows = QueryServiceHelper.query(
                    targetEntity, "id", new QFilter[]{idFilter});
            // When the query returns nothing, no id passed the filter, so the result is empty.
            if (rows == null || rows.isEmpty()) {
                return Collections.emptyList();
            }
            List<Long> filtered = new ArrayList<>();
            for (DynamicObject row : rows) {
                filtered.add(row.getLong("id"));
            }
            return filtered;
        } catch (Exception e) {
            LOGGER.error("EventTargetResolver: 过滤异常: {}", e.getMessage(), e);
            // On a query failure the unfiltered ids are returned, so the step still runs on every
            // candidate. The BOTP and custom paths return an empty list in the same situation.
            return targetIds;
        }
    }

}
