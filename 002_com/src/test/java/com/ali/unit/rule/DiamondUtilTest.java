/*
 * Checks that DiamondUtil subscriptions follow changeDiamond: each listener is fed again from the
 * new Diamond environment, a subscription made later joins the current one, and values published
 * in environments no longer in use are not delivered. It also checks the key-value parser.
 */
package com.ali.unit.rule;

import com.ali.unit.rule.util.DiamondUtil;

import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;
import org.apache.flink.shaded.com.taobao.diamond.mq.client.impl.DiamondEnv;

import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Diamond subscriptions that move together to another Diamond environment. */
public class DiamondUtilTest {

    @Test
    public void testSubscriptionsMoveToTheNewEnvironment() throws Exception {
        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        Diamond.publish("d1", "g", "default-1");
        DiamondUtil.getDiamondStrAndSetListener("d1", "g", callback(first));
        assertEquals("default-1", first.poll(5, TimeUnit.SECONDS));

        DiamondEnv envB = new DiamondEnv("B");
        envB.publish("d1", "g", "b-1");
        DiamondUtil.changeDiamond(envB);
        // Switching to B reads d1 again from B and hands its value to the existing listener.
        assertEquals("b-1", first.poll(5, TimeUnit.SECONDS));
        // a subscription made now joins the environment in use
        envB.publish("d2", "g", "b-2");
        DiamondUtil.getDiamondStrAndSetListener("d2", "g", callback(second));
        assertEquals("b-2", second.poll(5, TimeUnit.SECONDS));

        DiamondUtil.changeDiamond(new DiamondEnv("C"));
        // C holds neither key yet, so nothing reaches either queue; the callback also drops null
        // values.
        assertNull(first.poll(200, TimeUnit.MILLISECONDS));
        assertNull(second.poll(200, TimeUnit.MILLISECONDS));
        envB.publish("d1", "g", "b-again");
        envB.publish("d2", "g", "b-again");
        // B and the default environment are no longer watched, so these publishes must not be
        // delivered.
        Diamond.publish("d1", "g", "default-again");
        new DiamondEnv("C").publish("d2", "g", "c-2");
        assertEquals("c-2", second.poll(5, TimeUnit.SECONDS));
        assertNull(first.poll(200, TimeUnit.MILLISECONDS));

        // Keys and values are upper-cased, and entries that are empty or lack "<=>" are skipped.
        assertEquals(Collections.singletonMap("A", "X"), DiamondUtil.changeDiamondValueToKVMAp("a<=>x;no-separator;"));
    }

    private static DiamondUtil.CallBack callback(BlockingQueue<String> values) {
        return new DiamondUtil.CallBack() {
            @Override
            public void doProcess(String s) {
                // Null values are dropped, so an absent key never lands in the queue.
                if (s != null) {
                    values.add(s);
                }
            }

            @Override
            public void doException(Exception e) {
                // Turns a Diamond error into a test failure.
                throw new AssertionError(e);
            }
        };
    }
}
