/*
 * Builds advanced panels into form metadata and their entry entities into entity metadata, editing
 * both objects from the constructor in place. addControlAp and updateControlAp hand off to each
 * other depending on whether the panel is found by ID or key, so either can be called for any
 * config. A new panel gets three children: a summary panel at index 0, a toolbar at index 1
 * holding new-row and delete-row buttons, and a child panel at index 2 holding the entry control.
 * Field controls and entity fields come from FieldsetPanelApBuilder's shared static helpers with
 * inEntry set to true. Deletion removes either the listed fields or the whole panel tree along
 * with its entry entity.
 */
package kd.ssc.task.business.workbill.builder;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.AdvConSummaryPanelAp;
import kd.bos.metadata.form.container.AdvConToolbarAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.ssc.task.business.workbill.containercfg.AdvConApCfg;
import kd.ssc.task.business.workbill.fieldcfg.DateRangeFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.FieldApCfg;
import kd.ssc.task.business.workbill.fieldcfg.TimeRangeFieldCfg;

/**
 * <pre>
 * 高级面板构建：按高级面板配置在表单元数据中增加、修改、删除高级面板
 * （摘要容器、工具栏及增删行按钮、子容器、单据体控件及其字段控件），
 * 并在实体元数据中增加、修改、删除对应的单据体及其字段。
 * </pre>
 */
public class AdvConApBuilder {

    /**
     * Both metadata objects are changed in place, and the builder keeps no other state.
     */
    private final FormMetadata formMeta;
    private final EntityMetadata entityMeta;

    public AdvConApBuilder(FormMetadata formMeta, EntityMetadata entityMetadata) {
        this.formMeta = formMeta;
        this.entityMeta = entityMetadata;
    }

    /**
     * 新增高级面板、单据体及其字段；面板已存在时只补充缺少的字段
     */
    public void addControlAp(AdvConApCfg cfg) {
        // A panel found by ID or key turns the add into an update, so a repeated add creates no
        // second panel or entry.
        if (FieldsetPanelApBuilder.findControlAp(formMeta, cfg.getId(), cfg.getKey()) != null) {
            updateControlAp(cfg);
            return;
        }
        AdvConAp advConAp = new AdvConAp();
        advConAp.setId(cfg.getId());
        advConAp.setKey(cfg.getKey());
        advConAp.setName(cfg.getName());
        advConAp.setIndex(cfg.getIndex());
        advConAp.setHidden(!cfg.isVisible());
        // The panel goes under the parent of the template's first fieldset panel, or under the
        // first form item if the template has none.
        advConAp.setParentId(FieldsetPanelApBuilder.rootContainerId(formMeta));
        formMeta.getItems().add(advConAp);

        AdvConSummaryPanelAp summaryPanelAp = new AdvConSummaryPanelAp();
        summaryPanelAp.setId(cfg.getSummaryPanelId());
        summaryPanelAp.setKey(cfg.getSummaryPanelKey());
        summaryPanelAp.setName(cfg.getSummaryPanelName());
        summaryPanelAp.setIndex(0);
        summaryPanelAp.setParentId(cfg.getId());
        formMeta.getItems().add(summaryPanelAp);

        AdvConToolbarAp toolbarAp = new AdvConToolbarAp();
        toolbarAp.setId(cfg.getToolBarId());
        toolbarAp.setKey(cfg.getToolBarKey());
        toolbarAp.setName(cfg.getToolBarName());
        toolbarAp.setIndex(1);
        toolbarAp.setParentId(cfg.getId());
        formMeta.getItems().add(toolbarAp);
        // The toolbar buttons are indexed 0 and 1, and newBarItem picks each button's name from
        // that index.
        formMeta.getItems().add(newBarItem(cfg.getTbNewId(), cfg.getTbNewKey(), cfg, 0, cfg.getAddEntryOpKey()));
        formMeta.getItems().add(newBarItem(cfg.getTbDelId(), cfg.getTbDelKey(), cfg, 1, cfg.getDelEntryOpKey()));

        AdvConChildPanelAp childPanelAp = new AdvConChildPanelAp();
        childPanelAp.setId(cfg.getChildPanelId());
        childPanelAp.setKey(cfg.getChildPanelKey());
        childPanelAp.setName(cfg.getChildPanelName());
        childPanelAp.setIndex(2);
        childPanelAp.setParentId(cfg.getId());
        formMeta.getItems().add(childPanelAp);

        // The entry entity and its EntryAp share the config's entry ID, and the entity is parented
        // on the root entity.
        EntryEntity entryEntity = new EntryEntity();
        entryEntity.setId(cfg.getEntryId());
        entryEntity.setKey(cfg.getEntryKey());
        entryEntity.setName(cfg.getEntryName());
        entryEntity.setParentId(entityMeta.getRootEntity().getId());
        entryEntity.setTableName(cfg.getEntryTableName());
        entityMeta.getItems().add(entryEntity);

        EntryAp entryAp = new EntryAp();
        entryAp.setId(cfg.getEntryId());
        entryAp.setKey(cfg.getEntryKey());
        entryAp.setName(cfg.getEntryName());
        entryAp.setShowSeq(true);
        entryAp.setParentId(cfg.getChildPanelId());
        entryAp.setEntryId(entryEntity.getId());
        entryAp.setEntry(entryEntity);
        formMeta.getItems().add(entryAp);

        for (FieldApCfg fieldCfg : cfg.getFieldCfgLi()) {
            // The entry ID serves as both parents: the control goes into the EntryAp and the
            // entity field onto the entry entity.
            FieldsetPanelApBuilder.addField(formMeta, entityMeta, fieldCfg, cfg.getEntryId(), cfg.getEntryId(), true);
        }
    }

    private static AdvConBarItemAp newBarItem(String id, String key, AdvConApCfg cfg, int index, String operationKey) {
        AdvConBarItemAp item = new AdvConBarItemAp();
        item.setId(id);
        item.setKey(key);
        // The name depends only on the index: 0 takes the new-row name and any other index takes
        // the delete-row name.
        item.setName(index == 0 ? cfg.getTbNewName() : cfg.getTbDelName());
        item.setIndex(index);
        item.setOperationKey(operationKey);
        item.setParentId(cfg.getToolBarId());
        return item;
    }

    /**
     * 修改高级面板及其字段：已有的更新名称、顺序、可见、必录，没有的新增
     */
    public void updateControlAp(AdvConApCfg cfg) {
        ControlAp<?> advConAp = FieldsetPanelApBuilder.findControlAp(formMeta, cfg.getId(), cfg.getKey());
        if (advConAp == null) {
            // This falls back to a full add. addControlAp calls back here only after it has found
            // the panel, so the two methods cannot loop between each other.
            addControlAp(cfg);
            return;
        }
        advConAp.setName(cfg.getName());
        advConAp.setIndex(cfg.getIndex());
        advConAp.setHidden(!cfg.isVisible());
        ControlAp<?> entryAp = FieldsetPanelApBuilder.findControlAp(formMeta, cfg.getEntryId(), cfg.getEntryKey());
        // Without an entry control, new fields use the config's entry ID as both control parent
        // and entity parent. Otherwise the found control's ID and its bound entry entity are used,
        // and these can differ from the config when the match was by key.
        String entryApId = entryAp == null ? cfg.getEntryId() : entryAp.getId();
        String entryEntityId = entryAp instanceof EntryAp ? ((EntryAp) entryAp).getEntryId() : cfg.getEntryId();
        for (FieldApCfg fieldCfg : cfg.getFieldCfgLi()) {
            ControlAp<?> fieldAp = FieldsetPanelApBuilder.findControlAp(formMeta, fieldCfg.getId(), fieldCfg.getKey());
            if (fieldAp == null) {
                FieldsetPanelApBuilder.addField(formMeta, entityMeta, fieldCfg, entryApId, entryEntityId, true);
            } else if (fieldCfg instanceof DateRangeFieldCfg || fieldCfg instanceof TimeRangeFieldCfg) {
                FieldsetPanelApBuilder.updateRangeField(formMeta, entityMeta, fieldCfg);
            } else {
                FieldsetPanelApBuilder.updateField(entityMeta, fieldAp, fieldCfg);
            }
        }
    }

    /**
     * 删除高级面板中要删除的字段；wholeContainer为true时删除整个高级面板、单据体及其字段
     */
    public void deleteControlAp(AdvConApCfg cfg, boolean wholeContainer) {
        ControlAp<?> advConAp = FieldsetPanelApBuilder.findControlAp(formMeta, cfg.getId(), cfg.getKey());
        if (advConAp == null) {
            return;
        }
        if (wholeContainer) {
            ControlAp<?> entryAp = FieldsetPanelApBuilder.findControlAp(formMeta, cfg.getEntryId(), cfg.getEntryKey());
            // This is read before removeChildren, which deletes the EntryAp together with every
            // other descendant of the panel.
            String entryEntityId = entryAp instanceof EntryAp ? ((EntryAp) entryAp).getEntryId() : cfg.getEntryId();
            FieldsetPanelApBuilder.removeChildren(formMeta, entityMeta, advConAp.getId());
            // After removeChildren only the panel itself is left, and it is removed here by ID.
            formMeta.getItems().removeIf(ap -> advConAp.getId().equals(ap.getId()));
            // This drops the entry entity and every entity item parented on it, including fields
            // whose controls were not found under the panel.
            entityMeta.getItems().removeIf(item -> entryEntityId.equals(item.getId()) || entryEntityId.equals(item.getParentId()));
        } else {
            // The panel, toolbar and entry stay in place, and only the fields in the delete list
            // are removed.
            FieldsetPanelApBuilder.removeFields(formMeta, entityMeta, cfg.getDelFieldCfgLi());
        }
    }
}
