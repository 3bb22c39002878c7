package com.taobao.pandora.common.domain;

/** Stand-in for the Pandora container's ModuleStatus: whether a module is well, and why. */
public class ModuleStatus {

    private String moduleName;
    private boolean ok;
    private String status;

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return moduleName + (ok ? " ok: " : " not ok: ") + status;
    }
}
