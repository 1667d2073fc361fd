/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.MainEntityType;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import stubhost.runner.Reflect;

public final class ViewCommonUtil {
    private ViewCommonUtil() {
    }

    /** The columns of the list control, handed to plugins as beforeCreateListColumns arguments. */
    public static BeforeCreateListColumnsArgs createBeforeCreateListColumnArgs(BillList billList) {
        List<IListColumn> columns = new ArrayList<>();
        for (Control c : billList.getItems()) {
            if (c instanceof IListColumn) {
                columns.add((IListColumn) c);
            }
        }
        return Reflect.construct(BeforeCreateListColumnsArgs.class, billList, columns);
    }

    /** One entry entity per distinct entry that filter columns sit on (the main entity excluded). */
    public static List<EntryEntityDto> getValidEntryListByFilterColumn(MainEntityType type, List<FilterColumn> columns) {
        Set<String> entries = new LinkedHashSet<>();
        for (FilterColumn c : columns) {
            entries.add(c.getEntryEntity());
        }
        return toDtos(type, entries);
    }

    /** One entry entity per distinct entry that list columns sit on (the main entity excluded). */
    public static List<EntryEntityDto> getValidEntryListByListColumn(MainEntityType type, List<IListColumn> columns) {
        Set<String> entries = new LinkedHashSet<>();
        for (IListColumn c : columns) {
            if (c instanceof ListColumn) {
                entries.add(((ListColumn) c).getEntityName());
            }
        }
        return toDtos(type, entries);
    }

    public static EntryEntityDto getFirstEntryEntity(MainEntityType type, List<EntryEntityDto> dtos) {
        return dtos == null || dtos.isEmpty() ? null : dtos.get(0);
    }

    private static List<EntryEntityDto> toDtos(MainEntityType type, Set<String> entries) {
        String main = type == null ? null : type.getName();
        List<EntryEntityDto> out = new ArrayList<>();
        for (String e : entries) {
            if (e == null || e.isEmpty() || e.equals(main)) {
                continue;
            }
            out.add(Reflect.construct(EntryEntityDto.class, e));
        }
        return out;
    }
}
