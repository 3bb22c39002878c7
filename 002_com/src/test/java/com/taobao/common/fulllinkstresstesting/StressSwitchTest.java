/*
 * Publishes stress-test switch values to Diamond and sets two system properties before the test,
 * then checks what DayStressSwitch, InterceptGlobalSwitch, RationControl and SplitEnvUtil report.
 * Later publishes reach the switches asynchronously, so the test waits on awaitPushes before
 * checking their effect.
 */
package com.taobao.common.fulllinkstresstesting;

import com.taobao.eagleeye.EagleEye;

import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;
import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListenerAdapter;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The full-link stress test switches, from Diamond values and system properties. */
public class StressSwitchTest {

    @BeforeClass
    public static void publishSwitches() {
        Diamond.publish("com.taobao.wagbridge.switch.split_yace", "DEFAULT_GROUP", "3");
        Diamond.publish("com.taobao.moses.switch.intercept_yace", "DEFAULT_GROUP", "1");
        // The value is padded with spaces, yet isYaceEnv still reads it as on.
        Diamond.publish("com.taobao.moses.env_yace", "DEFAULT_GROUP", " 1 ");
        // Key a has 30 and b a non-number, so 70 of 100 calls for a miss and b never does.
        Diamond.publish("ratio-control", "fulllinkstresstesting", "a:30;b:x");
        System.setProperty("unStartMetaq_yace", "1");
        System.setProperty("interceptionAllowed_yace", "1");
    }

    @Test
    public void testSwitches() throws Exception {
        assertEquals(3, DayStressSwitch.SWITCH_VALUE);
        // A push that is not a number keeps the earlier 3.
        Diamond.publish("com.taobao.wagbridge.switch.split_yace", "DEFAULT_GROUP", "x");
        awaitPushes();
        assertEquals(3, DayStressSwitch.SWITCH_VALUE);

        assertTrue(InterceptGlobalSwitch.globalEnable());
        int misses = 0;
        for (int i = 0; i < 100; i++) {
            misses += RationControl.missRation("a") ? 1 : 0;
        }
        assertEquals(70, misses);
        assertFalse(RationControl.missRation("b"));
        assertEquals("https://gateway.example/gateway.do", ShadowTbapi.URL_VALUE);

        assertTrue(SplitEnvUtil.isYaceEnv());
        // needStartMetaq is false here with unStartMetaq_yace set, and true at the end once the
        // env value is removed, though the property stays.
        assertFalse(SplitEnvUtil.needStartMetaq());
        assertTrue(SplitEnvUtil.needStartDTS());
        assertTrue(SplitEnvUtil.needIntercept());
        // stress test traffic itself is not intercepted
        EagleEye.putUserData("t", "1");
        assertFalse(SplitEnvUtil.needIntercept());
        // Clears the user data put above from this thread's context.
        EagleEye.clearRpcContext();

        // Publishing null removes the env value.
        Diamond.publish("com.taobao.moses.env_yace", "DEFAULT_GROUP", null);
        awaitPushes();
        assertFalse(SplitEnvUtil.isYaceEnv());
        assertTrue(SplitEnvUtil.needStartMetaq());
    }

    /** Waits until the pushes published so far are told, as they are told in order. */
    private static void awaitPushes() throws InterruptedException {
        CountDownLatch told = new CountDownLatch(1);
        // The listener is on its own key, published after the others, so it is told only after
        // them.
        Diamond.addListener("barrier", "test", new ManagerListenerAdapter() {
            @Override
            public void receiveConfigInfo(String configInfo) {
                told.countDown();
            }
        });
        Diamond.publish("barrier", "test", "now");
        // Fails within 10 s rather than hanging if the barrier push never comes.
        assertTrue(told.await(10, TimeUnit.SECONDS));
    }
}
