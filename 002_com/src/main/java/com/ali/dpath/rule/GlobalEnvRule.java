package com.ali.dpath.rule;

/** The global DPath switch, {"enable": true}. */
public class GlobalEnvRule {

    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
