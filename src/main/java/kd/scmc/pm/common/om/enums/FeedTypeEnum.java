/*
 * Lists the two feed types of an outsourcing transaction type; each constant's code equals its
 * name.
 */
package kd.scmc.pm.common.om.enums;

/**
 * 委外事务类型的投料方式
 *
 */
public enum FeedTypeEnum {
    // 加工外检：物料须有生产信息
    JWWJ("JWWJ"),
    // 组件BOM：须录入BOM
    ZBOM("ZBOM");

    private final String code;

    FeedTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
