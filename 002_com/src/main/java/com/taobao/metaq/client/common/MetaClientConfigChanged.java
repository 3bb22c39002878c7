/*
 * Loads client settings from Diamond into a given object's properties. The constructor reads the
 * config once with a 3000 ms timeout, parses it into Properties and copies them onto obj. It then
 * registers a push listener that does the same for later changes, but ignores pushes that arrive
 * within the first minute after construction. shutdown() unregisters the listener using the stored
 * data id and group.
 */
package com.taobao.metaq.client.common;

import com.alibaba.rocketmq.common.MixAll;
import com.taobao.metaq.client.logger.MetaQClientLoggerUtil;

import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;
import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListener;
import org.slf4j.Logger;

public class MetaClientConfigChanged {
    public static final String DiamondDataIdProducerConfig = "metaq.producer.config";
    public static final String DiamondDataIdConsumerConfig = "metaq.consumer.config";
    private static final long AllowPushInterval = 1000 * 60; // 1分钟内收到推送不响应
    public static Logger log = MetaQClientLoggerUtil.getClientLogger();
    /**
     * Set by the field initializer, so it is taken before the constructor's initial read; the
     * one-minute window is measured from this moment.
     */
    private final long accessDiamondTimestamp = System.currentTimeMillis();
    private final String diamondDataId;
    private final String diamondGroup;
    private ManagerListener diamondManagerListener;

    /**
     * obj is updated in place here and again on each accepted push, through
     * MixAll.properties2Object.
     */
    public MetaClientConfigChanged(final String dataId, final String group, final Object obj) {
        this.diamondDataId = dataId;
        this.diamondGroup = group;

        try {
            String configInfo = Diamond.getConfig(dataId, group, 3000);
            if (configInfo != null) {
                Properties pro = MixAll.string2Properties(configInfo);
                if (pro != null) {
                    log.info("MetaClientConfigChanged got diamond config, {} {}\n{}", new Object[] { dataId, group,
                            configInfo });
                    MixAll.properties2Object(pro, obj);
                }
            }
        }
        catch (Throwable e) {
            log.warn(String.format("MetaClientConfigChanged Diamond.getConfig Exception. %s %s", dataId, group),
                    e);
        }

        try {
            this.diamondManagerListener = new ManagerListener() {
                @Override
                public Executor getExecutor() {
                    return null;
                }


                @Override
                public void receiveConfigInfo(final String configInfo) {
                    // Example: a push 30000 ms after construction fails 30000 > 60000 and is
                    // dropped even if it carries new values, while one at 61000 ms is applied.
                    // This class keeps no copy of a dropped push.
                    if (System.currentTimeMillis() - accessDiamondTimestamp > AllowPushInterval) {
                        if (configInfo != null) {
                            // Parse and copy errors are caught and logged here, so a bad push does
                            // not escape the callback.
                            try {
                                Properties pro = MixAll.string2Properties(configInfo);
                                if (pro != null) {
                                    log.info("MetaClientConfigChanged got diamond config, {} {}\n{}", new Object[] { dataId,
                                            group, configInfo });
                                    MixAll.properties2Object(pro, obj);
                                }
                            }
                            catch (Throwable e) {
                                log.warn(String.format("MetaClientConfigChanged Diamond.receiveConfigInfo Exception. %s %s",
                                        dataId, group), e);
                            }
                        }
                    }
                }
            };

            Diamond.addListener(dataId, group, this.diamondManagerListener);
        }
        catch (Throwable e) {
        }
    }


    public void shutdown() {
        try {
            Diamond.removeListener(this.diamondDataId, this.diamondGroup, this.diamondManagerListener);
        }
        catch (Throwable e) {
        }
    }
}
