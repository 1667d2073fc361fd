/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;

/** The list events the host sends to every plugin of a list form; each does nothing unless a plugin overrides it. */
public interface IListPlugin {
    default void setFilter(SetFilterEvent e) {
    }

    default void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    default void beforePackageData(BeforePackageDataEvent e) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    default void filterContainerInit(FilterContainerInitArgs args) {
    }

    default void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    default void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
    }

    default void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    default void filterColumnSetFilter(SetFilterEvent args) {
    }

    default void filterContainerSetFlat(SetFilterContainerFlatEvent e) {
    }

    default void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent e) {
    }

    default void listRowClick(ListRowClickEvent e) {
    }

    default void listRowDoubleClick(ListRowClickEvent e) {
    }

    default void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
