/*
 * Gives the MetaQ client two static helpers: a gate that decides from the startMetaq system
 * property whether a client should start, and a one-time registration of a consumer-status gauge
 * in the "metaq" metric group. The gauge does no work when registered; each read walks every
 * client instance known to ConsumerUtil and every consumer in each, reporting 1 as soon as one
 * push or pull consumer is running and 0 otherwise. Registration is skipped whenever the "metaq"
 * group already holds any metric.
 */
package com.taobao.metaq.client;

import com.alibaba.rocketmq.client.impl.consumer.DefaultMQPullConsumerImpl;
import com.alibaba.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import com.alibaba.rocketmq.client.impl.consumer.MQConsumerInner;
import com.alibaba.rocketmq.client.impl.factory.MQClientInstance;
import com.alibaba.rocketmq.common.ServiceState;
import com.taobao.metaq.client.command.pandora.qos.ConsumerUtil;
import com.taobao.metaq.client.logger.MetaQClientLoggerUtil;

import java.util.Map;

import org.apache.flink.shaded.com.alibaba.metrics.mq.Gauge;
import org.apache.flink.shaded.com.alibaba.metrics.mq.Metric;
import org.apache.flink.shaded.com.alibaba.metrics.mq.MetricManager;
import org.apache.flink.shaded.com.alibaba.metrics.mq.MetricName;
import org.slf4j.Logger;

public class MetaHelper {
    public static Logger log = MetaQClientLoggerUtil.getClientLogger();

    /**
     * 判断配置的启动metaq client的参数是否可以启动
     *
     * @return 是否需要启动
     */
    public static boolean needStartMetaqClient() {
        // A missing property counts as "1", so the client starts by default.
        String result = System.getProperty("startMetaq", "1");
        try {
            log.info("register metaq client parameter: " + result);
            // Only a value that parses to exactly 0 stops startup: "0", "00" or "-0" give false,
            // while "-1", "false" or " 0" give true, the last two because parsing throws and the
            // exception is swallowed.
            int start = Integer.parseInt(result);
            if (start == 0) {
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    public static void consumerStatusMetrics() {
        Gauge<Integer> consumerStatusGauge = new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                // Evaluated on every read of the gauge, so it reflects consumers started or
                // stopped after registration.
                if (ConsumerUtil.factoryTable().values().size() > 0) {
                    for (MQClientInstance obj : ConsumerUtil.factoryTable().values()) {
                        if (null != ConsumerUtil.consumerTable(obj)) {
                            for (MQConsumerInner consumerInner : ConsumerUtil.consumerTable(obj).values()) {
                                if (null != consumerInner) {
                                    try {
                                        // Only push and pull implementations are checked; other
                                        // MQConsumerInner types never make the result 1, and an
                                        // exception from one consumer just moves the loop on to
                                        // the next.
                                        if (consumerInner instanceof DefaultMQPushConsumerImpl) {
                                            DefaultMQPushConsumerImpl consumer = (DefaultMQPushConsumerImpl) consumerInner;
                                            if (consumer.getServiceState() == ServiceState.RUNNING) {
                                                return 1;
                                            }
                                        } else if (consumerInner instanceof DefaultMQPullConsumerImpl) {
                                            DefaultMQPullConsumerImpl consumer = (DefaultMQPullConsumerImpl) consumerInner;
                                            if (consumer.getServiceState() == ServiceState.RUNNING) {
                                                return 1;
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                }
                return 0;
            }
        };
        Map<MetricName, Metric> metaqMetricMap = MetricManager.getIMetricManager().getMetrics("metaq");
        // A null or empty group means nothing is registered yet; if any metric already sits in
        // "metaq" this gauge is not added, which also keeps repeated calls from registering it
        // twice.
        if (null == metaqMetricMap || metaqMetricMap.size() == 0) {
            MetricManager.register("metaq", MetricName.build("middleware.metaq.consumer.status"), consumerStatusGauge);
        }
    }
}
