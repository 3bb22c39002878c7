/*
 * Picks the queue-allocation strategy for one consumer group from Diamond config and hands it to a
 * listener. This happens once at construction and again on each pushed change. The constructor
 * first reads the current config with a 3000 ms timeout, then registers a push listener. Both
 * paths run the same parse: it maps groups to class names, falls back to the averaging strategy,
 * builds the chosen class by reflection and calls the listener. shutdown() removes the push
 * listener.
 */
package com.taobao.metaq.client.common;

import com.alibaba.rocketmq.client.consumer.AllocateMessageQueueStrategy;
import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;
import com.taobao.metaq.client.logger.MetaQClientLoggerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;
import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListener;
import org.slf4j.Logger;

public class AllocateMessageQueueStrategyChanged {
    public static final String diamondSubStrategyDataId = "metaq.rebalance.strategy";
    public static final String diamondGroupId = "metaq";
    /**
     * Used when the config text exists but has no line for the group; a null config leaves the
     * listener untouched and this default is not applied.
     */
    public static final String DEFAULT_STRATEGY = "com.alibaba.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely";
    public static final String NEW_LINE = "\n";

    private static Logger log = MetaQClientLoggerUtil.getClientLogger();
    private ManagerListener diamondManagerListener;

    public AllocateMessageQueueStrategyChanged(final String group, final AllocateMessageQueueStrategyListener listener) {
        try {
            String configInfo = Diamond.getConfig(diamondSubStrategyDataId, diamondGroupId, 3000);
            // A failure here, including a parse error, is only logged, and the push listener below
            // is still registered.
            parserConfig(configInfo, group, listener);
        }
        catch (Throwable e) {
            log.warn("Allocate messageQueue strategy changed from diamond Exception. dataId={}, groupId={}", diamondSubStrategyDataId, diamondGroupId, e);
        }

        try {
            this.diamondManagerListener = new ManagerListener() {
                @Override
                public Executor getExecutor() {
                    return null;
                }

                @Override
                public void receiveConfigInfo(final String configInfo) {
                    // Pushes reuse the group and listener captured by the constructor, so one
                    // instance serves only that one group.
                    parserConfig(configInfo, group, listener);
                }
            };

            Diamond.addListener(diamondSubStrategyDataId, diamondGroupId, this.diamondManagerListener);
        }
        catch (Throwable e) {
        }
    }

    private void parserConfig(String configInfo, String group, AllocateMessageQueueStrategyListener listener) {
        if (configInfo != null) {
            Map<String, String> strategyMap = new HashMap<String, String>();
            // The config holds one JSON object per line, each naming a group and its strategy
            // class, and blank lines are skipped. If a group appears twice, the later line wins
            // because put overwrites the earlier entry.
            String[] strategyJsonArr = configInfo.trim().split(NEW_LINE);
            for (String strategy : strategyJsonArr) {
                if (strategy.trim().isEmpty()) {
                    continue;
                }
                AllocateMessageQueueStrategyBean bean = RemotingSerializable.fromJson(strategy, AllocateMessageQueueStrategyBean.class);
                strategyMap.put(bean.getGroup(), bean.getStrategy());
            }
            // For example, with lines for groups A and B, a consumer in group C finds no entry and
            // gets DEFAULT_STRATEGY.
            String name = strategyMap.get(group);
            if (name == null) {
                name = DEFAULT_STRATEGY;
            }
            AllocateMessageQueueStrategy allocateMessageQueueStrategy = selectStrategy(name);
            if (allocateMessageQueueStrategy != null) {
                // The listener reports whether it actually switched, and only a real switch is
                // logged.
                boolean isChanged = listener.strategyChanged(allocateMessageQueueStrategy);
                if (isChanged) {
                    log.info("allocate messageQueue strategy changed from diamond. group={}, strategyName={}", group, name);
                }
            }
        }
    }

    private AllocateMessageQueueStrategy selectStrategy(String strategyName) {
        try {
            // Needs a public no-argument constructor on the named class. The three checked
            // reflection failures are logged and give null, and parserConfig then does not call
            // the listener.
            return (AllocateMessageQueueStrategy) Class.forName(strategyName).newInstance();
        }
        catch (InstantiationException e) {
            log.warn("change allocate messageQueue strategy from diamond error. strategyName={}", strategyName, e);
        }
        catch (IllegalAccessException e) {
            log.warn("change allocate messageQueue strategy from diamond error. strategyName={}", strategyName, e);
        }
        catch (ClassNotFoundException e) {
            log.warn("change allocate messageQueue strategy from diamond error. strategyName={}", strategyName, e);
        }
        return null;
    }

    public void shutdown() {
        try {
            Diamond.removeListener(diamondSubStrategyDataId, diamondGroupId, this.diamondManagerListener);
        }
        catch (Throwable e) {
        }
    }
}
