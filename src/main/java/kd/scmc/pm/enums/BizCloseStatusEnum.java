/*
 * Holds the close status value "B" that marks a bill as business-closed.
 */
package kd.scmc.pm.enums;

/**
 * 业务关闭状态
 *
 */
public enum BizCloseStatusEnum {
    // 已关闭
    CLOSE("B");

    private final String value;

    BizCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
