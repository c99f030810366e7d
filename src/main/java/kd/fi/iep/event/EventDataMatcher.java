/*
 * Finds the enabled event execution schemas for a source entity and operation, loads their
 * operation entries, and works out which target record ids each schema should act on. Callers
 * first get schema ids from findMatchingSchemaIds, then load entries with loadFirstOperEntry or
 * loadAllOperEntries, and pass the first entries to matchData. matchData groups entries by target
 * business type, reads each schema's target org list once, and hands each entry to
 * EventTargetResolver. Stored filter JSON is turned into a QFilter while entries are built. A
 * filter that cannot be parsed becomes a filter that matches nothing.
 */
package kd.fi.iep.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserService;

/**
 * @description: 事件数据匹配器
 */
public class EventDataMatcher {

	private static final Log LOGGER = LogFactory.getLog(EventDataMatcher.class);

	/**
	 * Because operationentry fields are selected, the query returns one row per schema and
	 * operation entry pair. Both load methods share this list so that buildOperInfo can read every
	 * field it needs.
	 */
	private static final String SELECT_FIELDS = "id,number,name,executor,executor.name,"
			+ "operationentry.appid,operationentry.appid.number,operationentry.appid.name,"
			+ "operationentry.bussiness,operationentry.entity,operationentry.oper,"
			+ "operationentry.datafilter,operationentry.datafilter_tag,operationentry.seq,"
			+ "operationentry.param,operationentry.remark,operationentry.relationtype,"
			+ "operationentry.targetfield,operationentry.srcfield";

	private EventDataMatcher() {
	}

	/**
	 * Returns the ids of enabled schemas whose source business number and source operation equal
	 * the arguments. When none match, it returns an immutable empty list.
	 */
	public static List<Long> findMatchingSchemaIds(String entityNumber, String operation) {
		QFilter qBusiness = new QFilter("srcbussiness.number", "=", entityNumber);
		QFilter qOper = new QFilter("srcoper", "=", operation);
		QFilter qEnable = new QFilter("enable", "=", "1");

		DynamicObjectCollection rows = QueryServiceHelper.query("iep_eventexecschema", "id",
				new QFilter[] { qBusiness, qOper, qEnable });
		if (rows == null || rows.isEmpty()) {
			return Collections.emptyList();
		}
		List<Long> ids = new ArrayList<>();
		for (DynamicObject row : rows) {
			ids.add(row.getLong("id"));
		}
		return ids;
	}

	/**
	 * The rows are sorted by operationentry.seq, so the first row seen for a schema is its
	 * lowest-seq entry, and later rows for that schema are ignored. For example, schema 7 with
	 * entries at seq 2 and seq 1 keeps only the seq 1 entry. The LinkedHashMap keeps schemas in
	 * the order they first appear.
	 */
	public static List<EventOperInfo> loadFirstOperEntry(List<Long> schemaIds) {
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter idFilter = new QFilter("id", "in", schemaIds);

		DynamicObjectCollection rows = QueryServiceHelper.query("iep_eventexecschema", SELECT_FIELDS,
				new QFilter[] { enableFilter, idFilter }, "operationentry.seq");
		if (rows == null || rows.isEmpty()) {
			return Collections.emptyList();
		}
		Map<Long, EventOperInfo> firstEntryMap = new LinkedHashMap<>();
		for (DynamicObject r : rows) {
			long schemaId = r.getLong("id");
			if (!firstEntryMap.containsKey(schemaId)) {
				firstEntryMap.put(schemaId, buildOperInfo(r));
			}
		}
		return new ArrayList<>(firstEntryMap.values());
	}

	/**
	 * Returns every entry of every schema, then re-sorts the list with EventOperInfo's own
	 * ordering. The final order is whatever that ordering defines, not the query's seq order.
	 */
	public static List<EventOperInfo> loadAllOperEntries(List<Long> schemaIds) {
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter idFilter = new QFilter("id", "in", schemaIds);

		DynamicObjectCollection rows = QueryServiceHelper.query("iep_eventexecschema", SELECT_FIELDS,
				new QFilter[] { enableFilter, idFilter }, "operationentry.seq");
		if (rows == null || rows.isEmpty()) {
			return Collections.emptyList();
		}
		List<EventOperInfo> operList = new ArrayList<>();
		for (DynamicObject r : rows) {
			operList.add(buildOperInfo(r));
		}
		Collections.sort(operList);
		return operList;
	}

	/**
	 * Returns a map from schema id to the target ids that schema should handle. Org restrictions
	 * for all schemas are loaded in one query before any group is resolved.
	 */
	public static Map<Long, List<Long>> matchData(List<EventOperInfo> firstOperEntries, String srcEntityNumber,
			List<Long> srcIds) {
		Map<String, List<EventOperInfo>> groupMap = new LinkedHashMap<>(firstOperEntries.size());
		Set<Long> schemaIdSet = new HashSet<>(firstOperEntries.size());
		for (EventOperInfo entry : firstOperEntries) {
			String groupKey = entry.getBussiness();
			groupMap.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(entry);
			schemaIdSet.add(entry.getSchemaId());
		}
		Map<Long, List<Long>> schemaOrgMap = loadTargetOrgMap(new ArrayList<>(schemaIdSet));
		Map<Long, List<Long>> result = new LinkedHashMap<>();
		for (Map.Entry<String, List<EventOperInfo>> groupEntry : groupMap.entrySet()) {
			List<EventOperInfo> groupEntries = groupEntry.getValue();
			// If any entry in a group has no filter and no org restriction, that single entry
			// takes the whole group. The other entries in the group are never resolved, and it is
			// resolved with an empty org list.
			EventOperInfo unconditionalEntry = findUnconditionalEntry(groupEntries, schemaOrgMap);
			if (unconditionalEntry != null) {
				List<Long> targetIds = resolveTargetIds(unconditionalEntry, srcEntityNumber, srcIds,
						Collections.emptyList());
				if (!targetIds.isEmpty()) {
					result.put(unconditionalEntry.getSchemaId(), targetIds);
				}
				continue;
			}
			// Within a group, earlier entries take precedence, so each target id goes to only one
			// schema. For example, if A yields [1,2] and B yields [2,3], the result is A→[1,2] and
			// B→[3]. The set is reset for every group.
			Set<Long> assignedTargetIds = new HashSet<>();
			for (EventOperInfo entry : groupEntries) {
				List<Long> targetOrgList = schemaOrgMap.getOrDefault(entry.getSchemaId(), Collections.emptyList());
				List<Long> targetIds = resolveTargetIds(entry, srcEntityNumber, srcIds, targetOrgList);
				List<Long> matchedTargetIds = removeAssigned(targetIds, assignedTargetIds);
				if (!matchedTargetIds.isEmpty()) {
					result.put(entry.getSchemaId(), matchedTargetIds);
					assignedTargetIds.addAll(matchedTargetIds);
				}
			}
		}
		return result;
	}

	/**
	 * Switches the request context language to the executor's language before delegating to the
	 * resolver, and restores the previous language afterwards. Any exception is logged and gives
	 * an empty list, so one failing schema does not stop the remaining entries.
	 */
	private static List<Long> resolveTargetIds(EventOperInfo operInfo, String srcEntityNumber, List<Long> srcIds,
			List<Long> targetOrgList) {
		Lang requestLang = RequestContext.get().getLang();
		try {
			Long executorId = operInfo.getCreatorId();
			// An executor id of null or not positive means the current language is left unchanged.
			if (executorId != null && executorId > 0) {
				EnabledLang userLang = InteServiceHelper.getUserLang(executorId);
				if (userLang != null) {
					RequestContext.get().setLang(Lang.valueOf(userLang.getNumber()));
				}
			}
			return EventTargetResolver.resolve(operInfo, srcEntityNumber, srcIds, targetOrgList);
		} catch (Exception e) {
			LOGGER.error("EventDataMatcher: 关联转换异常, 方案={}, 业务类型={}, 操作={}: {}", operInfo.getSchemaId(),
					operInfo.getBussiness(), operInfo.getOper(), e.getMessage(), e);
			return Collections.emptyList();
		} finally {
			RequestContext.get().setLang(requestLang);
		}
	}

	/**
	 * Keeps the order of targetIds and drops only ids already in the set. Duplicates inside targetIds
	 * itself are kept. It does not change the set; the caller adds the matched ids afterwards.
	 */
	private static List<Long> removeAssigned(List<Long> targetIds, Set<Long> assignedTargetIds) {
		if (targetIds.isEmpty()) {
			return Collections.emptyList();
		}
		List<Long> result = new ArrayList<>();
		for (Long id : targetIds) {
			if (!assignedTargetIds.contains(id)) {
				result.add(id);
			}
		}
		return result;
	}

	/**
	 * Returns the first qualifying entry in group order, or null if there is none. An entry whose
	 * filter failed to parse carries the match-nothing filter, so it is never treated as
	 * unconditional.
	 */
	private static EventOperInfo findUnconditionalEntry(List<EventOperInfo> groupEntries,
			Map<Long, List<Long>> schemaOrgMap) {
		for (EventOperInfo entry : groupEntries) {
			if (entry.getDatafilter() == null && !schemaOrgMap.containsKey(entry.getSchemaId())) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * The query returns one row per org entry. Rows with an org id of 0 are skipped, so a schema
	 * with no org entries has no key in the map. Callers read a missing key as "no org
	 * restriction".
	 */
	private static Map<Long, List<Long>> loadTargetOrgMap(List<Long> schemaIds) {
		Map<Long, List<Long>> result = new HashMap<>();
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter idFilter = new QFilter("id", "in", schemaIds);

		DynamicObjectCollection rows = QueryServiceHelper.query("iep_eventexecschema", "id,orgentryentity.orgid",
				new QFilter[] { enableFilter, idFilter }, null);
		if (rows == null) {
			return result;
		}
		for (DynamicObject r : rows) {
			long schemaId = r.getLong("id");
			long orgId = r.getLong("orgentryentity.orgid");
			if (orgId > 0L) {
				result.computeIfAbsent(schemaId, k -> new ArrayList<>()).add(orgId);
			}
		}
		return result;
	}

	/**
	 * The business value is the entry's entity, or operationentry.bussiness when entity is empty
	 * or whitespace only. That same value is the grouping key in matchData and the entity type
	 * used to parse the filter.
	 */
	private static EventOperInfo buildOperInfo(DynamicObject r) {
		EventOperInfo info = new EventOperInfo();
		String entity = r.getString("operationentry.entity");
		if (StringUtils.isEmpty(entity) || StringUtils.isEmpty(entity.trim())) {
			entity = r.getString("operationentry.bussiness");
		}
		info.setBussiness(entity);
		info.setOper(r.getString("operationentry.oper"));
		info.setAppId(r.getString("operationentry.appid"));
		info.setAppNumber(r.getString("operationentry.appid.number"));
		info.setAppName(r.getString("operationentry.appid.name"));
		info.setSchemaId(r.getLong("id"));
		info.setSchemaNumber(r.getString("number"));
		info.setSchemaName(r.getString("name"));
		info.setCreatorId(r.getLong("executor"));
		info.setCreatorName(r.getString("executor.name"));
		info.setParams(r.getString("operationentry.param"));
		info.setSeq(r.getInt("operationentry.seq"));
		info.setRelationtype(r.getString("operationentry.relationtype"));
		info.setSrcfield(r.getString("operationentry.srcfield"));
		info.setTargetfield(r.getString("operationentry.targetfield"));
		info.setRemark(r.getString("operationentry.remark"));
		// The datafilter_tag value is used when it is non-empty; otherwise datafilter is used. An
		// entry with neither keeps a null filter and can count as unconditional.
		String datafilterTag = r.getString("operationentry.datafilter_tag");
		String datafilter = StringUtils.isEmpty(datafilterTag) ? r.getString("operationentry.datafilter")
				: datafilterTag;
		if (StringUtils.isNotEmpty(datafilter)) {
			QFilter parsedFilter = parseFilter(entity, datafilter);
			if (parsedFilter != null) {
				info.setDatafilter(parsedFilter);
			} else {
				LOGGER.warn("EventDataMatcher: 方案 {} 操作分录 seq={} 过滤条件解析失败，跳过该分录",
						r.getLong("id"), r.getInt("operationentry.seq"));
				// A filter that fails to parse is replaced by an always-false condition, so the
				// entry matches no data instead of matching everything.
				info.setDatafilter(QFilter.of("1 != 1"));
			}
		}
		return info;
	}

	/**
	 * Deserializes the filter JSON into a FilterCondition, using a serializer that knows the
	 * FilterCondition and SimpleFilterRow types. It then builds the condition against the entity's
	 * metadata, with user and time services supplied to the builder. Any failure, including an
	 * unknown entity, is logged and returns null.
	 */
	private static QFilter parseFilter(String entity, String filter) {
		if (StringUtils.isEmpty(filter)) {
			return null;
		}
		try {
			MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
			Map<String, Object> filterConditionMap = SerializationUtils.fromJsonString(filter, Map.class);
			List<IDataEntityType> dts = new ArrayList<>();
			dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
			dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
			DcJsonSerializer ser = new DcJsonSerializer(dts);
			FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
			FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
			filterBuilder.setUserService(new UserService());
			filterBuilder.setTimeService(new TimeService());
			filterBuilder.buildFilter(false);
			return filterBuilder.getFilterObject().getQFilter();
		} catch (Exception e) {
			LOGGER.error("EventDataMatcher: 解析过滤条件异常, entity={}", entity, e);
			return null;
		}
	}
}
