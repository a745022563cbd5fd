// Stand-in for the platform's kd.bos.service.upgrade.UpgradeResult.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private String el;
    private String log;
    private boolean success;
    private String errorInfo;

    public void setEl(String el) {
        this.el = el;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        return "UpgradeResult{el=" + el + ", success=" + success + ", log=" + log + ", errorInfo=" + errorInfo + "}";
    }
}
