/*
 * Carries one filter column together with the page cache, form view and optional filter container
 * between a list page and the filter services, plus a writable permission flag.
 */
package kd.ssc.task.service.filter.dto;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * CommonFilter 通用服务类 DTO
 */
public class CommonFilterDTO {
    /**
     * 通用过滤列
     */
    private CommonFilterColumn commonFilterColumn;

    /**
     * 缓存器
     */
    private IPageCache pageCache;

    /**
     * 视图
     */
    private IFormView formView;

    /**
     * 过滤容器
     */
    private FilterContainer fc;


    /**
     * 是否有权限
     */
    private boolean isRight = true;

    /**
     * This constructor leaves fc null, so callers that need the filter container must use the
     * four-argument form or setFc.
     */
    public CommonFilterDTO(CommonFilterColumn commonFilterColumn, IPageCache pageCache, IFormView formView) {
        this.commonFilterColumn = commonFilterColumn;
        this.pageCache = pageCache;
        this.formView = formView;
    }

    public CommonFilterDTO(CommonFilterColumn commonFilterColumn, IPageCache pageCache, IFormView formView, FilterContainer fc) {
        this.commonFilterColumn = commonFilterColumn;
        this.pageCache = pageCache;
        this.formView = formView;
        this.fc = fc;
    }

    /**
     * The held column itself is returned, so services that edit its combo items change the
     * caller's column.
     */
    public CommonFilterColumn getCommonFilterColumn() {
        return commonFilterColumn;
    }

    public void setCommonFilterColumn(CommonFilterColumn commonFilterColumn) {
        this.commonFilterColumn = commonFilterColumn;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public FilterContainer getFc() {
        return fc;
    }

    public void setFc(FilterContainer fc) {
        this.fc = fc;
    }

    /**
     * Starts true and changes only through setRight.
     */
    public boolean isRight() {
        return isRight;
    }

    public void setRight(boolean right) {
        isRight = right;
    }
}
