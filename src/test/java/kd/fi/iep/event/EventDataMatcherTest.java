/*
 * The rules matching rests on: each relation type, stored filters, and how the entries of
 * one target group share the target ids.
 */
package kd.fi.iep.event;

import static kd.fi.iep.event.EventTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Each test stores schemes on demo_srcbill.audit and checks the map from scheme id to target ids
 * that the matcher returns.
 */
class EventDataMatcherTest {

    @BeforeEach
    void setUp() {
        reset();
        bills("demo_tarbill", 2001, 2002);
        // 2003 points back to source 1002 through srcbillid and is the only target with billstatus
        // C. 2001 and 2002, made by bills(), have org 100 but no status.
        save("demo_tarbill", 2003L, "billno", "NO-2003", "org", 100L, "srcbillid", 1002L, "billstatus", "C");
        save("demo_srcbill", 1001L, "billno", "NO-1001");
        DynamicObject src = save("demo_srcbill", 1002L, "billno", "NO-1002");
        // Source 1002 reaches 2001 through an entry row and 2002 through a multi-select base-data
        // field. These are the two customUp paths.
        src.getDynamicObjectCollection("entryentity").addNew().set("paybill", 2001L);
        src.getDynamicObjectCollection("paybills").addNew().set("fbasedataid", 2002L);
        SaveServiceHelper.save(new DynamicObject[]{src});
    }

    /**
     * Chains the three matcher calls: the scheme ids for demo_srcbill.audit, their first operation
     * entries, and then the targets of each scheme for the given source ids.
     */
    private static Map<Long, java.util.List<Long>> match(Long... srcIds) {
        return EventDataMatcher.matchData(EventDataMatcher.loadFirstOperEntry(
                EventDataMatcher.findMatchingSchemaIds("demo_srcbill", "audit")), "demo_srcbill", Arrays.asList(srcIds));
    }

    @Test
    void eachRelationTypeResolvesItsTargets() {
        link(1001, 2002);
        // The source and target entities are swapped here, so 2001 is upstream of 1001. The link
        // above makes 2002 downstream of 1001.
        save("botp_billlink", 0L, "sbillentity", "demo_tarbill", "sbillid", 2001L, "tbillentity", "demo_srcbill", "tbillid", 1001L);
        // Columns: relation type, srcfield, targetfield, source id, expected target ids.
        String[][] cases = {
                {"self", null, null, "1001", "[1001]"},
                {"upStream", null, null, "1001", "[2001]"},
                {"downStream", null, null, "1001", "[2002]"},
                {"customUp", "entryentity.paybill", null, "1002", "[2001]"},
                {"customUp", "paybills", null, "1002", "[2002]"},
                {"customDown", null, "srcbillid", "1002", "[2003]"},
        };
        for (String[] c : cases) {
            // Clears the previous case's scheme, so only one scheme matches each case.
            DeleteServiceHelper.delete("iep_eventexecschema", new QFilter[0]);
            DynamicObject schema = schema("T");
            DynamicObject entry = step(schema, 1, "submit", c[0]);
            entry.set("srcfield", c[1]);
            entry.set("targetfield", c[2]);
            long schemaId = store(schema);

            // The third argument names the case that failed.
            assertEquals("{" + schemaId + "=" + c[4] + "}", match(Long.valueOf(c[3])).toString(), c[0] + " " + c[1]);
        }
    }

    @Test
    void customDownSkipsASourceBillWhoseSourceFieldIsEmpty() {
        bills("demo_srcbill", 1003);
        // 2004 carries srcbillid 100, which equals the org of 1003, so the match goes through the
        // org value and not through the bill id.
        save("demo_tarbill", 2004L, "billno", "NO-2004", "srcbillid", 100L);
        DynamicObject schema = schema("C");
        DynamicObject entry = step(schema, 1, "submit", "customDown");
        entry.set("srcfield", "org");
        entry.set("targetfield", "srcbillid");
        long schemaId = store(schema);

        // 1001 has no org, 1003 has org 100
        assertEquals("{" + schemaId + "=[2004]}", match(1001L, 1003L).toString());
    }

    @Test
    void storedFilterNarrowsTargetsAndAnUnparsableOneMatchesNothing() {
        DynamicObject schema = schema("F");
        step(schema, 1, "submit", "self").set("datafilter_tag",
                "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":\"C\"}]}");
        long schemaId = store(schema);
        // Only 2003 has billstatus C, so the filter removes 2001 and 2002.
        assertEquals("{" + schemaId + "=[2003]}", match(2001L, 2002L, 2003L).toString());

        DeleteServiceHelper.delete("iep_eventexecschema", new QFilter[0]);
        schema = schema("G");
        step(schema, 1, "submit", "self").set("datafilter",
                "{\"filterRow\":[{\"fieldName\":\"nosuchfield\",\"compareType\":\"=\",\"value\":\"C\"}]}");
        store(schema);
        // A filter on a field that does not exist leaves the scheme out of the map altogether
        // instead of mapping it to an empty list.
        assertEquals("{}", match(2001L, 2002L, 2003L).toString());
    }

    @Test
    void unconditionalEntryTakesItsGroupElseEachTargetGoesToOneScheme() {
        DynamicObject a = schema("A");
        step(a, 1, "submit", "self").set("datafilter_tag",
                "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"!=\",\"value\":\"C\"}]}");
        long aId = store(a);
        DynamicObject b = schema("B");
        step(b, 1, "audit", "self");
        long bId = store(b);
        // B has no filter and no org rows. It takes all three targets, although A's filter would
        // accept 2001 and 2002, and A gets nothing.
        assertEquals("{" + bId + "=[2001, 2002, 2003]}", match(2001L, 2002L, 2003L).toString());

        b.getDynamicObjectCollection("orgentryentity").addNew().set("orgid", 100L);
        store(b);
        // Once B lists org 100 it is no longer unconditional. Each target then goes to a single
        // scheme: A takes the two that pass its filter and B keeps 2003, although all three carry
        // org 100.
        assertEquals("{" + aId + "=[2001, 2002], " + bId + "=[2003]}", match(2001L, 2002L, 2003L).toString());
    }
}
