/*
 * A mutable bean filled from JSON. Its setters turn a null environment map or null host list into
 * an empty one, so those getters never return null and RuleData can iterate them without checks.
 * msgFilterEnable, failoverPolicy and attributes stay null when unset, and RuleData then leaves
 * the application out of the matching map.
 */
package com.ali.dpath.rule;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The environments of one application, as JSON: {"envs": {"envA": {"ids": [...], "ips": [...],
 * "idGroups": [...], "machineGroups": [...], "msgFilterEnable": true, "failoverPolicy": 1,
 * "attributes": {"metaq": {"metaq_cid": "X"}}}}}. Hosts whose id, ip, id group or machine group is
 * listed belong to the environment.
 */
public class AppRule {

    private String appName;
    /**
     * Empty by default, so JSON without "envs" counts as having no environments, and
     * RuleData.replaceAppRule removes the application.
     */
    private Map<String, EnvRule> envs = Collections.emptyMap();

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Map<String, EnvRule> getEnvs() {
        return envs;
    }

    public void setEnvs(Map<String, EnvRule> envs) {
        this.envs = envs == null ? Collections.emptyMap() : envs;
    }

    /** One environment of the application. */
    public static class EnvRule {

        /**
         * Empty by default, so an environment may omit any of the four host lists.
         */
        private List<String> ids = Collections.emptyList();
        private List<String> ips = Collections.emptyList();
        private List<String> idGroups = Collections.emptyList();
        private List<String> machineGroups = Collections.emptyList();
        /**
         * Boxed so that an unset value stays distinguishable from false.
         */
        private Boolean msgFilterEnable;
        private Integer failoverPolicy;
        /**
         * Two levels as in the class example, a named group mapped to its own values; null when
         * unset.
         */
        private Map<String, Map<String, Object>> attributes;

        public List<String> getIds() {
            return ids;
        }

        public void setIds(List<String> ids) {
            this.ids = ids == null ? Collections.emptyList() : ids;
        }

        public List<String> getIps() {
            return ips;
        }

        public void setIps(List<String> ips) {
            this.ips = ips == null ? Collections.emptyList() : ips;
        }

        public List<String> getIdGroups() {
            return idGroups;
        }

        public void setIdGroups(List<String> idGroups) {
            this.idGroups = idGroups == null ? Collections.emptyList() : idGroups;
        }

        public List<String> getMachineGroups() {
            return machineGroups;
        }

        public void setMachineGroups(List<String> machineGroups) {
            this.machineGroups = machineGroups == null ? Collections.emptyList() : machineGroups;
        }

        public Boolean getMsgFilterEnable() {
            return msgFilterEnable;
        }

        public void setMsgFilterEnable(Boolean msgFilterEnable) {
            this.msgFilterEnable = msgFilterEnable;
        }

        public Integer getFailoverPolicy() {
            return failoverPolicy;
        }

        public void setFailoverPolicy(Integer failoverPolicy) {
            this.failoverPolicy = failoverPolicy;
        }

        public Map<String, Map<String, Object>> getAttributes() {
            return attributes;
        }

        public void setAttributes(Map<String, Map<String, Object>> attributes) {
            this.attributes = attributes;
        }
    }
}
