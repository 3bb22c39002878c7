/*
 * Diamond listener for one app's rule. It skips a config string identical to the last one it
 * applied, and otherwise parses the string into an AppRule, stamps it with its own app name, and
 * swaps it into RuleData before calling DPath.notifyRule. When parsing yields null, as with the
 * null sent by unSubscribeAppRule, it stores an empty AppRule instead. For the local app it also
 * updates DPath's config-exist flag.
 */
package com.ali.dpath;

import com.ali.dpath.rule.AppRule;
import com.ali.dpath.util.DPathLogger;
import com.alibaba.fastjson.JSON;
import com.taobao.middleware.logger.Logger;

import java.util.concurrent.Executor;

import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListener;

public class DistinctAppRuleManagerListener implements ManagerListener {

    private Logger logger = DPathLogger.logger();
    private String lastConfig = null;
    private String appName;
    private String group;
    private AppRule lastAppRule;

    public DistinctAppRuleManagerListener(String appName, String group) {
        this.appName = appName;
        this.group = group;
    }

    @Override
    public Executor getExecutor() {
        return null;
    }

    @Override
    public void receiveConfigInfo(String configInfo) {
        try {
            // Serializes the first fetch from observeAppRuleConfig with pushed updates for the
            // same app.
            synchronized (this) {
                logger.info("receive " + appName + " rule:" + configInfo);
                // On the first call lastConfig is null, so even a null config is processed.
                if (lastConfig != null && lastConfig.equals(configInfo)) {
                    return;
                }
                AppRule appRule = JSON.parseObject(configInfo, AppRule.class);
                // 取消灵骏控制台配置
                if (appRule == null) {
                    appRule = new AppRule();
                    appRule.setAppName(appName);
                    RuleData.replaceAppRule(appRule);
                    if (DPath.APPNAME.equalsIgnoreCase(appName)) {
                        DPath.setLocalAppConfigExistFlag(false);
                    }
                } else {
                    // The listener's app name replaces any name in the config, so the rule is
                    // stored under the subscribed name.
                    appRule.setAppName(appName);
                    RuleData.replaceAppRule(appRule);
                    if (DPath.APPNAME.equalsIgnoreCase(appName)) {
                        DPath.setLocalAppConfigExistFlag(true);
                    }
                }
                this.lastAppRule = appRule;
                // lastConfig is updated only after the rule has been applied, so a config that
                // threw during processing is retried when it arrives again.
                this.lastConfig = configInfo;
                logger.info("calculate " + appName + " rule:" + JSON.toJSON(RuleData.getRuleData()));
                logger.info("current Local Env:" + DPath.getLocalEnv());

                DPath.notifyRule();
            }
        } catch (Throwable t) {
            logger.error("DPATH", "Process dpath rule config error.", t);
        }

    }

    public String getAppName() {
        return appName;
    }

    public String getGroup() {
        return group;
    }
}
