/*
 * Sets unit test data, rules and Diamond maps, then checks which unit a user id falls in, the
 * forbidden-rule pushes, the TDDL sequence helpers, the VIPServer tag map, and the parsers for
 * user and ip rules.
 */
package com.ali.unit.rule;

import com.ali.unit.rule.bean.UnitUserBO;
import com.ali.unit.rule.external.TddlRouterExternal;
import com.ali.unit.rule.help.RouterVipserverEnvHelp;
import com.ali.unit.rule.util.ApacheSubnetUtils;
import com.ali.unit.rule.util.UnitUtil;

import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Unit routing, its TDDL and VIPServer helpers, and the rule parsers. */
public class UnitRouterTest {

    private static final Set<String> UNITS = new LinkedHashSet<>(Arrays.asList("UNSH", "CENTER"));

    @BeforeClass
    public static void publishMaps() {
        // Maps VIPServer tag names to unit names; the value "null" for x is checked in
        // testVipserverTags.
        Diamond.publish("com.ali.unit.router_vip_env", "UNITROUTER_GROUP", "unsh<=>unshyun;x<=>null");
    }

    @Test
    public void testUsersToUnitsAndForbiddenRule() {
        RouterTestHelper.setTestData(UNITS, "UNSH");
        assertEquals(UNITS, Router.getUnits());
        assertEquals("UNSH", Router.getCurrentUnit());
        assertTrue(Router.isInCurrentUnit(1));
        assertFalse(Router.isInCurrentUnit(55555));
        assertEquals("CENTER", Router.getUnitByUserId(55555));
        assertEquals("CENTER", Router.getUnitByUserId(777));

        // Replaces the user rules: userId mod 10000, then mod 100, picks UNSH for 0..49 and CENTER
        // for 50..99.
        RouterTestHelper.setRouteRule("UNSH{(userId % 10000) % 100 in (0..49)}{10.1.0.0/23};"
                + "CENTER{(userId % 10000) % 100 in (50..99)}{127.0.0.1/32};unitdb:true", null);
        // 10049 % 10000 = 49, and 49 % 100 = 49, which is inside 0..49.
        assertEquals("UNSH", Router.getUnitByUserId(10049));
        // 123456 % 10000 = 3456, and 3456 % 100 = 56, which is inside 50..99.
        assertEquals("CENTER", Router.getUnitByUserId(123456));

        List<String> pushed = new ArrayList<>();
        Router.registerForbiddenListener(pushed::add);
        RouterTestHelper.setListenerStatus(UNITS, "UNSH", RouterUnitsListener.STATUS.BEGIN);
        RouterTestHelper.setListenerStatus(UNITS, "UNSH", RouterUnitsListener.STATUS.END);
        // Across the two status changes the listener is expected to receive these three pushes, in
        // this order.
        assertEquals(Arrays.asList(null, "11111,2222;2", null), pushed);
    }

    @Test
    public void testTddlSequences() throws Exception {
        RouterTestHelper.setTestData(UNITS, "UNSH");
        assertEquals(2, TddlRouterExternal.getSequenceCounts());
        assertEquals(1, TddlRouterExternal.getSequenceIndex());
        // an entry without "<=>" is left out, not the whole map
        Diamond.publish("com.ali.unit.one_db_unit_map", "UNITROUTER_GROUP", "unsh<=>center;broken");
        long deadline = System.currentTimeMillis() + 10_000;
        // Diamond pushes asynchronously, so this polls for up to ten seconds until the map
        // arrives.
        while (TddlRouterExternal.getCurrentUnitInSameDbMap().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Key and value are upper-cased, and the entry "broken" is skipped.
        assertEquals(Collections.singletonMap("UNSH", "CENTER"), TddlRouterExternal.getCurrentUnitInSameDbMap());
        assertEquals(0, TddlRouterExternal.getSequenceIndex("unsh"));
    }

    @Test
    public void testVipserverTags() {
        // Surrounding spaces are ignored, and the unit comes back upper-cased.
        assertEquals("UNSHYUN", RouterVipserverEnvHelp.getRouterUnitNameByVipTagName(" unsh "));
        // The mapped value "null" yields null, not the text.
        assertNull(RouterVipserverEnvHelp.getRouterUnitNameByVipTagName("x"));
        // A tag with no entry falls back to CENTER.
        assertEquals("CENTER", RouterVipserverEnvHelp.getRouterUnitNameByVipTagName("zz"));
        assertNull(RouterVipserverEnvHelp.getRouterUnitNameByVipTagName(null));
    }

    @Test
    public void testRuleParsers() {
        UnitUserBO users = new UnitUserBO();
        assertTrue(UnitUtil.parseUnitUserRules(users, "U", "42,(userId % 10000) % 400 in (0..103&254..303)"));
        // 123456 % 10000 = 3456, and 3456 % 400 = 256, which is inside 254..303.
        assertTrue(UnitUtil.isUserIdInUnitUserBO(123456L, users, "U"));
        // 42 is listed on its own, ahead of the range rule.
        assertTrue(UnitUtil.isUserIdInUnitUserBO(42L, users, "U"));
        // 123450 % 10000 = 3450, and 3450 % 400 = 250, which is in neither range.
        assertFalse(UnitUtil.isUserIdInUnitUserBO(123450L, users, "U"));
        // The rules were parsed under unit U only.
        assertFalse(UnitUtil.isUserIdInUnitUserBO(42L, users, "V"));

        // A /23 spans two third-octet prefixes, a /16 is kept as two octets, and a /31 lists both
        // of its addresses.
        assertEquals(Arrays.asList("10.1.0", "10.1.1", "10.2", "10.3.0.4", "10.3.0.5"),
                UnitUtil.parseUnitIPRule("10.1.0.0/23, 10.2.0.0/16, 10.3.0.4/31"));
        // An address without a mask stands for itself.
        assertEquals(Collections.singleton("10.3.0.4"), new ApacheSubnetUtils("10.3.0.4").getIPPrefixs());
        Map<String, Object> tree = UnitUtil.parseUnitIPRulesToMap(Arrays.asList("10.1", "10.2.3"));
        // Each dotted prefix becomes a path of nested maps keyed by octet, so both prefixes share
        // the "10" node.
        assertEquals("{10={1={}, 2={3={}}}}", tree.toString());
    }
}
