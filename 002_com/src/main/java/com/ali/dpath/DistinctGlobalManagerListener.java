/*
 * Diamond listener for the global rule. It skips a config identical to the last one, parses a new
 * one into a GlobalEnvRule, copies only its enable switch into RuleData, and calls
 * DPath.notifyRule.
 */
package com.ali.dpath;

import com.ali.dpath.rule.GlobalEnvRule;
import com.ali.dpath.util.DPathLogger;
import com.ali.dpath.util.StringUtil;
import com.alibaba.fastjson.JSON;
import com.taobao.middleware.logger.Logger;

import java.util.concurrent.Executor;

import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListener;

public class DistinctGlobalManagerListener implements ManagerListener {

    private Logger logger = DPathLogger.logger();
    private String lastConfig = null;

    public DistinctGlobalManagerListener() {
    }

    @Override
    public Executor getExecutor() {
        return null;
    }

    @Override
    public void receiveConfigInfo(String configInfo) {
        try {
            synchronized (this) {
                logger.info("receive global rule:" + configInfo);
                if (lastConfig != null && lastConfig.equals(configInfo)) {
                    return;
                }

                // lastConfig is set before the empty check, so repeated empty configs are skipped.
                // An empty config leaves the enable switch unchanged and sends no notification.
                this.lastConfig = configInfo;

                // 如果配置为空，则认为没有配置环境路由规则
                if (StringUtil.isEmpty(configInfo)) {
                    return;
                }
                // A parse failure is caught below, and because lastConfig already holds the
                // string, the same string is not processed again.
                GlobalEnvRule globalEnvRule = JSON.parseObject(configInfo, GlobalEnvRule.class);
                RuleData.getRuleData().setEnableSync(globalEnvRule.isEnable());
                logger.info("calculate global rule done:" + JSON.toJSON(RuleData.getRuleData()));
                DPath.notifyRule();
            }
        } catch (Throwable t) {
            logger.error("DPATH", "Process dpath global config failed.", t);
        }
    }
}
