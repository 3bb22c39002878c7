/*
 * Publishes global and per-application DPath rules to Diamond for one application on one host. It
 * then checks which environment a host, id or node group maps to, and the Pandora commands that
 * report it. It also checks how routing follows rule pushes, subscriptions and a change of Diamond
 * group. The test names fix the run order, because the second test rewrites the rules that the
 * first one reads.
 */
package com.ali.dpath;

import com.ali.dpath.pandora.DPathCommandProvider;
import com.taobao.pandora.PandoraCommandHost;

import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** DPath routing from the rules published in Diamond, for the application "order" on host 10.0.0.5. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DPathTest {

    /**
     * envA lists this host's ip and carries a MetaQ cid attribute; envB matches by node group g2
     * or by id id9.
     */
    private static final String ORDER_RULE = "{\"envs\":{"
            + "\"envA\":{\"ips\":[\"10.0.0.5\"],\"msgFilterEnable\":true,\"failoverPolicy\":1,"
            + "\"attributes\":{\"metaq\":{\"metaq_cid\":\"X\"}}},"
            + "\"envB\":{\"machineGroups\":[\"g2\"],\"ids\":[\"id9\"],\"failoverPolicy\":2}}}";

    @BeforeClass
    public static void publishRules() {
        // These properties must be set before the rules are read: they give the application name
        // and this machine's ip and node group.
        System.setProperty("project.name", "order");
        System.setProperty("dpath.ip", "10.0.0.5");
        // g1 appears in no rule's machine groups; the test expects the ip to decide, which gives
        // envA.
        System.setProperty("dpath.node.group", "g1");
        Diamond.publish("com.ali.dpath.global", "DEFAULT_GROUP", "{\"enable\":true}");
        Diamond.publish("com.ali.dpath.app.order", "DEFAULT_GROUP", ORDER_RULE);
    }

    @Test
    public void test1RoutingAndCommands() throws Exception {
        assertTrue(DPath.isEnable());
        assertTrue(DPath.isLocalAppConfigExist());
        assertEquals("envA", DPath.getLocalEnv());
        // The id id9 selects envB even though the ip belongs to envA.
        assertEquals(Collections.singleton("envB"), DPath.envsOf(null, "id9", null, "10.0.0.5"));
        assertEquals(Collections.singleton("envB"), DPath.envsOf("g2", "1.2.3.4"));
        // Nothing matches, so the base environments are returned.
        assertEquals(DPathConstants.BASE_ENVS, DPath.envsOf(null, null, "g7", "1.2.3.4"));
        // A null target falls back to the local environment.
        assertEquals("envA", DPath.getTargetEnv(null));
        assertEquals("envB", DPath.getTargetEnv("envB"));
        assertTrue(DPath.getMsgFilterEnable("envA", "order"));
        // envB sets no msgFilterEnable, so it reads as false.
        assertFalse(DPath.getMsgFilterEnable("envB", "order"));
        assertTrue(DPath.envContainsApp("envB", "order"));
        assertEquals(1, DPath.getFailoverPolicy("envA", "order"));
        assertEquals(0, DPath.getFailoverPolicy("envB", "order"));
        // Comes from envA's attributes.metaq.metaq_cid.
        assertEquals("X", DPath.getLocalMetaqCidSuffix());

        DPathCommandProvider commands = new DPathCommandProvider();
        assertEquals("envA", PandoraCommandHost.execute(commands, "getEnvByIp 10.0.0.5"));
        assertEquals("envB", PandoraCommandHost.execute(commands, "getEnvByNodeGroup g2"));
        assertEquals("envA", PandoraCommandHost.execute(commands, "getCurrentEnv"));
        assertEquals("envB", PandoraCommandHost.execute(commands, "getTargetEnv envB"));
        assertEquals("1", PandoraCommandHost.execute(commands, "getFailoverPolicy envA"));
        assertEquals("DPath ok: Dpath is enble.", PandoraCommandHost.execute(commands, "status"));
        assertTrue(PandoraCommandHost.execute(commands, "help").startsWith("getEnvByIp: return ip's env\r\n"));
    }

    @Test
    public void test2RuleChanges() throws Exception {
        BlockingQueue<String> pushes = new LinkedBlockingQueue<>();
        DPath.registerRouterRuleListener(pushes::add);
        // A newly registered listener receives the current rule at once, before any change.
        assertTrue(pushes.poll(10, TimeUnit.SECONDS).contains("envA"));

        Diamond.publish("com.ali.dpath.app.order", "DEFAULT_GROUP",
                "{\"envs\":{\"envC\":{\"ips\":[\"10.0.0.5\"]}}}");
        assertTrue(pushes.poll(10, TimeUnit.SECONDS).contains("envC"));
        assertEquals("envC", DPath.getLocalEnv());
        // envC has no cid attribute, so the suffix is the environment name itself.
        assertEquals("envC", DPath.getLocalMetaqCidSuffix());

        Diamond.publish("com.ali.dpath.app.pay", "DEFAULT_GROUP", "{\"envs\":{\"envP\":{\"ids\":[\"p1\"]}}}");
        DPath.subscribeAppRule("pay");
        assertEquals(Collections.singleton("envP"), DPath.envsOf(null, "p1", null, null));
        DPath.unSubscribeAppRule("pay");
        // Once pay is unsubscribed, its rule no longer routes p1.
        assertEquals(DPathConstants.BASE_ENVS, DPath.envsOf(null, "p1", null, null));

        // another group holds no rules until they are published there
        DPath.resetConfigGroup("G2");
        // Switching group drops the rules loaded from DEFAULT_GROUP, so DPath is off and the
        // machine is in the base environment.
        assertFalse(DPath.isEnable());
        assertEquals("DPathBaseEnv", DPath.getLocalEnv());
        Diamond.publish("com.ali.dpath.global", "G2", "{\"enable\":true}");
        Diamond.publish("com.ali.dpath.app.order", "G2", ORDER_RULE);
        long deadline = System.currentTimeMillis() + 10_000;
        // Rules arrive asynchronously, so this waits up to ten seconds for G2's global switch.
        while (!DPath.isEnable() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals("envA", DPath.getLocalEnv());
    }
}
