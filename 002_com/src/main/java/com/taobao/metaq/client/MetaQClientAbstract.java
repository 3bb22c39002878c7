/*
 * Resolves client settings before any subclass builds its client. It merges a key file into the
 * given properties, reads channel, instance id, auth, nameserver and trace settings into fields,
 * and copies several of them into JVM system properties. Subclass constructors then read
 * isAuthEnabled, instanceId, msgTraceSwitch, onsNameserverAddrs and sessionCredentials to choose
 * how to build their client. When auth ends up on, construction fails with RuntimeException unless
 * the access key, secret key and channel are present.
 */
package com.taobao.metaq.client;

import com.alibaba.rocketmq.common.MixAll;
import com.aliyun.openservices.ons.api.impl.authority.SessionCredentials;
import com.taobao.metaq.client.util.ONSNameAddrUtils;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public abstract class MetaQClientAbstract {
    protected Properties properties;
    protected SessionCredentials sessionCredentials = null;
    /**
     * These defaults hold whenever no properties are found at all.
     */
    protected boolean isAliyun = false;
    /**
     * Becomes true from AuthEnabled, or by default when isAliyun is set and AuthEnabled is blank.
     */
    protected boolean isAuthEnabled = false;
    protected boolean msgTraceSwitch = true;
    protected String instanceId;
    protected String onsNameserverAddrs;


    public MetaQClientAbstract() {
        // Still reads the key file, so a client built without properties can take all its settings
        // from that file.
        this(null);
    }

    public MetaQClientAbstract(final Properties properties) {
        this.properties = properties;
        if (properties != null) {
            String prop = properties.getProperty("rocketmq.client.keyFile");
            if (StringUtils.isNotBlank(prop)) {
                // Copied into a system property before the key file is read below.
                System.setProperty("rocketmq.client.keyFile", prop);
            }
        }

        // 读取 key 配置文件，并合并到 properties 中
        try {
            // Key file entries override same-named entries and are added into the caller's own
            // Properties object. If no properties were given, the key file becomes the properties.
            // A key file that can't be read is skipped; the given properties still apply.
            String keyContent = MixAll.file2String(SessionCredentials.KeyFile);
            if (keyContent != null) {
                Properties prop = MixAll.string2Properties(keyContent);
                if (prop != null) {
                    if (properties == null) {
                        this.properties = prop;
                    } else {
                        this.properties.putAll(prop);
                    }
                }
            }
        } catch (IOException e) {
            // Ignore
        }

        // Runs on the merged properties, so key file values decide the flags; credentials are
        // built only once isAuthEnabled is known.
        this.updateContent(this.properties);
        if (this.isAuthEnabled) {
            this.sessionCredentials = new SessionCredentials();
            this.sessionCredentialsCheck();
        } else {
            this.sessionCredentials = null;
        }
    }

    private void updateContent(Properties properties) {

        // With no properties at all, every flag keeps its field default.
        if (properties == null) return;

        String prop = properties.getProperty("OnsChannel");
        if (StringUtils.isNotBlank(prop)) {
            System.setProperty("OnsChannel", prop);
        }


        // prop still holds the OnsChannel value here, so isAliyun is true only on an exact,
        // case-sensitive match, and a missing channel gives false.
        this.isAliyun = "ALIYUN".equals(prop);

        String instanceIdProp = properties.getProperty("InstanceId");
        if (StringUtils.isNotBlank(instanceIdProp)) {
            this.instanceId = instanceIdProp;
        }

        prop = properties.getProperty("AuthEnabled");
        if (StringUtils.isNotBlank(prop)) {
            // parseBoolean yields true only for the word true in any case; any other non-blank
            // value turns auth off even when isAliyun is set.
            this.isAuthEnabled = Boolean.parseBoolean(prop);
        } else {
            if (isAliyun) {
                this.isAuthEnabled = true;
            }
        }

        prop = properties.getProperty("NameserverDomain");
        if (StringUtils.isNotBlank(prop)) {
            // An explicit domain wins; otherwise a built-in default is used only when isAliyun is
            // set, and the subgroup below follows the same rule.
            System.setProperty("rocketmq.namesrv.domain", prop);
        } else {
            if (isAliyun) {
                System.setProperty("rocketmq.namesrv.domain", "onsaddr-internet.aliyun.com");
            }
        }

        prop = properties.getProperty("NameserverSubgroup");
        if (StringUtils.isNotBlank(prop)) {
            System.setProperty("rocketmq.namesrv.domain.subgroup", prop);
        } else {
            if (this.isAliyun) {
                System.setProperty("rocketmq.namesrv.domain.subgroup", "nsaddr4client-internet");
            }
        }

        prop = properties.getProperty("AccessKey");
        if (StringUtils.isNotBlank(prop)) {
            // Keys are copied into system properties only when non-blank, leaving any earlier
            // values in place otherwise.
            System.setProperty("AccessKey", prop);
        }

        prop = properties.getProperty("SecretKey");
        if (StringUtils.isNotBlank(prop)) {
            System.setProperty("SecretKey", prop);
        }

        prop = properties.getProperty("MsgTraceSwitch");
        if (StringUtils.isNotBlank(prop)) {
            System.setProperty("MsgTraceSwitch", prop);
            // The field changes only for a non-blank value, so a missing switch leaves tracing on.
            this.msgTraceSwitch = Boolean.parseBoolean(prop);
        }

        String nameAddr = properties.getProperty("NAMESRV_ADDR");
        if (StringUtils.isNotBlank(nameAddr)) {
            if (StringUtils.isNotEmpty(nameAddr) && ONSNameAddrUtils.NAMESRV_ENDPOINT_PATTERN.matcher(nameAddr.trim()).matches()) {
                nameAddr = nameAddr.substring("http://".length());
            }
            // 未指定端口时默认使用 80
            if (StringUtils.isNotEmpty(nameAddr) && nameAddr.indexOf(58) == -1) {
                nameAddr = nameAddr + ":80";
            }
            // Stored only when NAMESRV_ADDR is non-blank; otherwise onsNameserverAddrs stays null.
            this.onsNameserverAddrs = nameAddr;
        }

    }

    private void sessionCredentialsCheck() {
        // Loads credentials from the merged properties; an empty access or secret key fails, while
        // the channel only has to be non-null.
        this.sessionCredentials.updateContent(this.properties);
        if (null == this.sessionCredentials.getAccessKey() || "".equals(this.sessionCredentials.getAccessKey())) {
            throw new RuntimeException("please set access key");
        }

        if (null == this.sessionCredentials.getSecretKey() || "".equals(this.sessionCredentials.getSecretKey())) {
            throw new RuntimeException("please set secret key");
        }

        if (null == this.sessionCredentials.getOnsChannel()) {
            throw new RuntimeException("please set ons channel");
        }
    }
}
