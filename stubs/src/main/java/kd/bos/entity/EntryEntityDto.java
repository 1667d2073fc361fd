/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity;

import java.util.Objects;

public class EntryEntityDto {
    private String entityKey;

    public EntryEntityDto() {
    }

    public EntryEntityDto(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntryEntityDto && Objects.equals(entityKey, ((EntryEntityDto) o).entityKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(entityKey);
    }
}
