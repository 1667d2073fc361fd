/*
 * Updates quality sample libraries after a dispatch run. It gathers the libraries referenced by
 * the undispatched tasks held in the constructor's DTO and loads them. It sets status to C on each
 * one, and also sets state to 1 when the library has no undispatched task left, then saves them
 * all together.
 */
package kd.ssc.task.service.distask.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.dto.distask.DisTaskArgsDTO;
import kd.ssc.task.service.distask.AfterDisTask;

public class UpdateQualityCheckLibState implements AfterDisTask {
	private DisTaskArgsDTO disArg = null;

	public UpdateQualityCheckLibState(DisTaskArgsDTO disArg) {
		this.disArg = disArg;
	}

	@Override
	public void handle() {
		// Does nothing when no argument was given or when the dispatch carried a filter, so
		// libraries are updated only for unfiltered runs.
		if (disArg == null || disArg.getFilter() != null) {
			return;
		}
		DynamicObject[] unDisTaskcol = disArg.getUnDisTaskcol();
		Set<Long> quaSamplibs = new HashSet<>();
		int length = unDisTaskcol.length;
		for (int i = 0; i < length; i++) {
			DynamicObject unDisTask = unDisTaskcol[i];
			// Tasks with a library id of zero or less have no sample library and are skipped; the
			// set drops repeats so each library is loaded once.
			if (unDisTask.getLong("qualitysamplelibrary.id") > 0) {
				quaSamplibs.add(unDisTask.getLong("qualitysamplelibrary.id"));
			}
		}
		QFilter idQFil = new QFilter("id", "in", quaSamplibs);
		DynamicObject [] libEntities  = BusinessDataServiceHelper.load("task_qualitysamplelibrary", "id,state,status", new QFilter[] { idQFil });
		for (DynamicObject dy : libEntities) {
			Object id = dy.get("id");
			// state changes only when no undispatched task remains for this library, while status
			// C below is applied to every loaded library.
			if (!QualityCheckSchemeUtil.isExistUndispatcheredTask(id)) {
				dy.set("state", "1");
			}
			dy.set("status", "C");
		}
		SaveServiceHelper.save(libEntities);
	}

}
