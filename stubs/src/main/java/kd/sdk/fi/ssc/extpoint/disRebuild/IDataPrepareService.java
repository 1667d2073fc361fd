/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.sdk.fi.ssc.extpoint.disRebuild;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;

public interface IDataPrepareService {
    List<DynamicObject> prepareData(QFilter unDisFilter, DisTaskSourceEnum disTaskSource);
}
