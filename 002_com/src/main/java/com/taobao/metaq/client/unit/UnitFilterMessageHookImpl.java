/*
 * Filters pulled messages on the consumer side, in unit mode only. It removes in place each
 * message whose buyerId belongs to another unit. When a message carries no buyerId, an optional
 * route callback supplies one. Messages left with a blank buyerId are kept.
 */
package com.taobao.metaq.client.unit;

import com.ali.unit.rule.Router;
import com.alibaba.rocketmq.client.hook.FilterMessageContext;
import com.alibaba.rocketmq.client.hook.FilterMessageHook;
import com.alibaba.rocketmq.common.UtilAll;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.taobao.metaq.client.logger.MetaQClientLoggerUtil;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class UnitFilterMessageHookImpl implements FilterMessageHook {

    public static Logger log = MetaQClientLoggerUtil.getClientLogger();

    private MessageRouteCallback messageRoute = null;

    @Override
    public String hookName() {
        return "UnitFilterMessageHook";
    }

    @Override
    public void filterMessage(FilterMessageContext ctx) {
        // The caller's list is edited through the iterator, so the caller sees the filtered
        // result.
        List<MessageExt> msgList = ctx.getMsgList();
        if (!msgList.isEmpty()) {
            for (Iterator<MessageExt> msgIt = msgList.iterator(); msgIt.hasNext(); ) {
                MessageExt msg = msgIt.next();
                // Outside unit mode every message stays.
                if (ctx.isUnitMode()) {
                   String buyerId = msg.getBuyerId();
                   if (!UtilAll.isBlank(buyerId)) {
                       if (!Router.isInCurrentUnit(Long.parseLong(buyerId))) {
                           msgIt.remove();
                           if (log.isDebugEnabled()) {
                               // The debug guard avoids an extra getUnitByUserId lookup when debug
                               // logging is off.
                               log.debug("[msg-filter] buyer not in current unit. buyerId={}, currentUnit={}, correctUnit={}",
                                       buyerId, Router.getCurrentUnit(), Router.getUnitByUserId(Long.parseLong(buyerId)));
                           }
                       }
                   }
                   else {
                       // 消息没有buyerId时，通过路由回调获取
                       if (null != messageRoute) {
                           // The buyerId is taken from whatever the callback returns. If that
                           // value is blank, the message is kept.
                           buyerId = messageRoute.handleRouteUser(msg).getBuyerId();
                           if (!UtilAll.isBlank(buyerId) && !Router.isInCurrentUnit(Long.parseLong(buyerId))) {
                               msgIt.remove();
                               if (log.isDebugEnabled()) {
                                   log.debug("[msg-filter] buyer not in current unit. buyerId={}, currentUnit={}, correctUnit={}",
                                           buyerId, Router.getCurrentUnit(), Router.getUnitByUserId(Long.parseLong(buyerId)));
                               }
                           }
                       }
                   }
                 }
            }
        }
    }

    /**
     * Leaving this null disables the fallback, so messages without a buyerId are always kept.
     */
    public void setMessageRoute(MessageRouteCallback messageRoute) {
        this.messageRoute = messageRoute;
    }
}
