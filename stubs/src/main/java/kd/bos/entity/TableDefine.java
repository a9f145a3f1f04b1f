// Stand-in of the host platform: the main table of an entity, with a stable id per entity name.
package kd.bos.entity;

public class TableDefine {
    private final Long tableId;

    public TableDefine(String entity) {
        tableId = (long) entity.hashCode();
    }

    public Long getTableId() {
        return tableId;
    }
}
