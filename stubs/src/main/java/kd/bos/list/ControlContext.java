/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.filter.ControlFilters;

/** What a list control filters on: its control filters and the entry entities the list expands. */
public class ControlContext {
    private final ControlFilters controlFilters = new ControlFilters();
    private String billListEntityId;
    private List<EntryEntityDto> entryEntityDtos = new ArrayList<>();
    private EntryEntityDto entryEntity;

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public String getBillListEntityId() {
        return billListEntityId;
    }

    public void setBillListEntityId(String billListEntityId) {
        this.billListEntityId = billListEntityId;
    }

    public List<EntryEntityDto> getEntryEntityDtos() {
        return entryEntityDtos;
    }

    public void setEntryEntityDtos(List<EntryEntityDto> entryEntityDtos) {
        this.entryEntityDtos = entryEntityDtos;
    }

    public EntryEntityDto getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(EntryEntityDto entryEntity) {
        this.entryEntity = entryEntity;
    }
}
