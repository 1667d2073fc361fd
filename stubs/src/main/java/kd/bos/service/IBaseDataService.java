/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class IBaseDataService {
    public QFilter getBaseDataFilter(String entity, Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
    }

    public QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeShared) {
        return BaseDataServiceHelper.getBaseDataFilter(entity, orgIds, includeShared);
    }
}
