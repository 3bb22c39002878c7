/*
 * Guards message sending in unit mode by rejecting a message whose buyerId is blank, not numeric
 * or outside the current unit. While a router forbidden rule is active, it also rejects messages
 * to any topic listed in an order-topic table fetched from the name server. The constructor starts
 * a private remoting client and registers a router listener. Each rule change then flips the
 * volatile flag and starts or stops a single-thread poller that refreshes the static table every
 * 60 seconds. checkForbidden reads that flag and table on the sending thread.
 */
package com.taobao.metaq.client.unit;

import com.ali.unit.rule.Router;
import com.ali.unit.rule.RouterForbiddenListener;
import com.alibaba.rocketmq.client.ClientConfig;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.hook.CheckForbiddenContext;
import com.alibaba.rocketmq.client.hook.CheckForbiddenHook;
import com.alibaba.rocketmq.client.impl.MQClientAPIImpl;
import com.alibaba.rocketmq.common.protocol.body.KVTable;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.taobao.metaq.client.logger.MetaQClientLoggerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class UnitCheckForbiddenHookImpl implements CheckForbiddenHook {
    /**
     * 顺序消息topic列表
     */
    private static final Map<String, String> orderConfigTable = new HashMap<String, String>();

    public static Logger log = MetaQClientLoggerUtil.getClientLogger();
    /**
     * 全局禁写标记
     */
    private volatile boolean isForbidden;
    /**
     * 定时从服务器拉取顺序消息topic列表
     */
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Used only to read the order-topic key-value list from the name server.
     */
    private final MQClientAPIImpl client = new MQClientAPIImpl(new NettyClientConfig(), null, null, new ClientConfig());

    /**
     * The client is started before the listener is registered, so a rule change arriving right
     * away can already query the name server.
     */
    public UnitCheckForbiddenHookImpl() {
        ClientConfig clientConfig = new ClientConfig();
        if (null == clientConfig.getNamesrvAddr()) {
            // 配置文件没有，去动态获取地址
            client.fetchNameServerAddr();
        } else {
            client.updateNameServerAddressList(clientConfig.getNamesrvAddr());
        }
        client.start();
        Router.registerForbiddenListener(new RouterForbiddenListener() {
            @Override
            public void onChanged(String rule) {
                isForbidden(rule);
            }
        });
    }

    /**
     * The flag is set before getOrderTopics runs because that method does nothing while the flag
     * is false. The null check keeps repeated non-blank rules from creating a second poller.
     */
    private synchronized void isForbidden(final String rule) {
        log.info("[forbidden-change] forbidden user rule changed. rule={}", rule);
        if (StringUtils.isBlank(rule)) {
            this.isForbidden = false;
            if (scheduledExecutorService != null) {
                // A shut-down executor cannot take new tasks, so the field is cleared and a later
                // non-blank rule builds a fresh one.
                scheduledExecutorService.shutdownNow();
                scheduledExecutorService = null;
            }
        }
        else {
            this.isForbidden = true;
            getOrderTopics();
            if (scheduledExecutorService == null) {
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "UnitCheckForbiddenHookThread");
                    }
                });
                // 定期获取所有顺序消息topic
                scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        // Catches Throwable because an exception escaping a fixed-rate task would
                        // cancel all later runs.
                        try {
                            getOrderTopics();
                        } catch (Throwable e) {
                            log.error("[UnitCheckForbiddenHookThread-error] scheduledExecutorService exception.", e);
                        }
                    }
                }, 60, 60, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * 请求顺序消息topic列表， 只有在单元化全局禁写情况下，才会去获取
     */
    public void getOrderTopics() {
        try {
            // While no rule is active the cache is left as it is, and checkForbidden ignores it.
            if (isForbidden) {
                // Waits up to 3000 ms; on failure the error is logged and the previous table stays
                // in place.
                final KVTable orderTopics = client.getKVListByNamespace("ORDER_TOPIC_CONFIG", 3000L);
                // 重新更新本地缓存
                this.changeTopics(orderTopics.getTable());
            }
        }
        catch (Exception e) {
            log.error("[unit-check-forbidden] get all order topics from nameserver exception.", e);
        }
    }

    /**
     * 用新的列表替换本地缓存
     */
    private synchronized void changeTopics(HashMap<String, String> table) {
        UnitCheckForbiddenHookImpl.orderConfigTable.clear();
        UnitCheckForbiddenHookImpl.orderConfigTable.putAll(table);
    }

    @Override
    public String hookName() {
        return CheckForbiddenHook.class.getSimpleName();
    }

    @Override
    public void checkForbidden(CheckForbiddenContext context) throws MQClientException {
        if (!context.isUnitMode()) {
            return;
        }

        // 判断buyerId是否要设置
        if (StringUtils.isBlank(context.getMessage().getBuyerId())) {
            final String errorMsg = String
                    .format("send message failed, please set buyerId. topic=%s, currentUnit=%s", context.getMessage()
                            .getTopic(), Router.getCurrentUnit());
            log.error("[unit-check-forbidden] " + errorMsg);
            throw new MQClientException(204, errorMsg);
        }

        // 判断buyerId是否在本单元内
        String buyerId = context.getMessage().getBuyerId();
        // A non-numeric buyerId is rejected like one outside the unit.
        if (!StringUtils.isNumeric(buyerId) || !Router.isInCurrentUnit(Long.parseLong(buyerId))) {
            final String errorMsg = String.format(
                    "send message failed, buyerId is not in current unit. topic=%s, buyerId=%s, currentUnit=%s", context
                            .getMessage().getTopic(), buyerId, Router.getCurrentUnit());
            log.error("[unit-check-forbidden] " + errorMsg);
            throw new MQClientException(204, errorMsg);
        }

        // 判断全局禁写
        if (isForbidden) {
            // Topics not in the table still pass while the rule is active.
            boolean isOrder = isOrderTopic(context.getMessage().getTopic());
            if (isOrder) {
                final String errorMsg = String.format("send message failed, " +
                                "because the forbidden user rule is open. topic=%s, isOrder=%s, currentUnit=%s",
                        context.getMessage().getTopic(),
                        isOrder, Router.getCurrentUnit());
                log.error("[unit-check-forbidden] " + errorMsg);
                throw new MQClientException(16, errorMsg);
            }
        }
    }

    private synchronized boolean isOrderTopic(String topic) {
        return orderConfigTable.containsKey(topic);
    }
}
