/*
 * Collects the beans of one send or one consume together with its group, timing and outcome. A
 * hook fills it and passes it to MetaQTraceLogUtils; it has getters and setters only, with no
 * checks.
 */
package com.taobao.metaq.trace.core.common;

import java.util.List;

/** A send, or a consume of messages, as a trace log tells of it. */
public class MetaQTraceContext {

    /**
     * The consumer group on consume, the producer group on send.
     */
    private String group;
    private List<MetaQTraceBean> traceBeans;
    /**
     * The consume hook first stores the start time in milliseconds here and later replaces it with
     * the elapsed time, so its meaning depends on when it is read.
     */
    private long costTime;
    private boolean success;
    private String status;
    /**
     * Both hooks set 0 on success and -1 otherwise.
     */
    private int resultCode;
    private String errorMsg;
    /**
     * Starts as the empty string and has no setter, so it stays "".
     */
    private String regionId = "";
    private boolean clusterTest;
    /**
     * A random UUID per consume; on send it is the message id, which is null when the send failed.
     */
    private String requestId;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public List<MetaQTraceBean> getTraceBeans() {
        return traceBeans;
    }

    public void setTraceBeans(List<MetaQTraceBean> traceBeans) {
        this.traceBeans = traceBeans;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRegionId() {
        return regionId;
    }

    public boolean isClusterTest() {
        return clusterTest;
    }

    public void setClusterTest(boolean clusterTest) {
        this.clusterTest = clusterTest;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
