/*
 * Exposes the DPath routing state through a command provider. The help text lists the queries,
 * _status builds a health report, and each underscore-prefixed query forwards straight to a static
 * DPath method. No state is held here: every answer is read from DPath or RuleData at call time.
 */
package com.ali.dpath.pandora;

import com.ali.dpath.DPath;
import com.ali.dpath.RuleData;
import com.taobao.pandora.api.CommandProvider;
import com.taobao.pandora.common.domain.ModuleStatus;

/**
 * 客户自定义的CommandProvider
 */
public class DPathCommandProvider implements CommandProvider {

    @Override
    public String getHelp() {
        // Each query is described on its own line ending in CRLF; keep this text in step with
        // getHelp(String), which returns the same string.
        return "getEnvByIp: return ip's env\r\n"
                + "getEnvByNodeGroup: return group's env\r\n"
                + "getTargetEnv: return target env of routing by env in eagleeye context\r\n"
                + "getFailoverPolicy: return failover policy ,0 represents failover to base , 1 represents throw exception\r\n"
                + "getCurrentEnv: return local env.\r\n";
    }

    @Override
    public String getHelp(String topic) {
        // The topic is ignored and the full help text from getHelp() is returned, so both copies
        // must be edited together.
        return "getEnvByIp: return ip's env\r\n"
                + "getEnvByNodeGroup: return group's env\r\n"
                + "getTargetEnv: return target env of routing by env in eagleeye context\r\n"
                + "getFailoverPolicy: return failover policy ,0 represents failover to base , 1 represents throw exception\r\n"
                + "getCurrentEnv: return local env.\r\n";
    }

    @Override
    public ModuleStatus _status() {
        ModuleStatus moduleStatus = new ModuleStatus();
        moduleStatus.setModuleName(DPath.class.getSimpleName());
        // The ok flag is taken from DPath.isEnable(), separately from the message chosen below
        // from RuleData.
        moduleStatus.setOk(DPath.isEnable());
        // There are three outcomes: disabled, enabled with an empty config, or enabled with rules
        // loaded.
        if (RuleData.getRuleData().isEnable()) {
            if (RuleData.getRuleData().isEmpty()) {
                moduleStatus.setStatus("Dpath is enable,but config is empty.");
            } else {
                moduleStatus.setStatus("Dpath is enble.");
            }
        } else {
            moduleStatus.setStatus("Dpath is disable.");
        }
        return moduleStatus;
    }

    public String _getEnvByIp(String ip) {
        // Passes null for the node group so the lookup goes by ip alone.
        return DPath.envOf(null, ip);
    }

    public String _getEnvByNodeGroup(String nodeGroup) {
        // Mirrors _getEnvByIp, passing a null ip so the lookup goes by node group only.
        return DPath.envOf(nodeGroup, null);
    }

    public String _getTargetEnv(String envInContext) {
        return DPath.getTargetEnv(envInContext);
    }

    public int _getFailoverPolicy(String env) {
        return DPath.getFailoverPolicy(env);
    }

    public String _getCurrentEnv() {
        return DPath.getLocalEnv();
    }

}
