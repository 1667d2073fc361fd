/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.mservice.ImportPermissionService;

/** Plugin of the import start form. */
public class ImportStartPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {
    private final ImportPermissionService permissionService = new ImportPermissionService();

    @Override
    public void click(EventObject evt) {
    }

    protected boolean validatePermission(ImportPermissionParam param) {
        return permissionService.validatePermission(param);
    }

    protected void doFailCheckRight(OperationResult result) {
        permissionService.doFailCheckRight(getView(), result);
    }
}
