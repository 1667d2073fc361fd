/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.portal.service.bo.Version;
import stubhost.Store;

public final class VersionService {
    private VersionService() {
    }

    /** The installed products and versions: the stored rows of bos_productversion (productnumber, version). */
    public static List<Version> getVersionInfos() {
        List<Version> out = new ArrayList<>();
        for (DynamicObject row : Store.rows("bos_productversion")) {
            out.add(new Version(row.getString("productnumber"), row.getString("version")));
        }
        return out;
    }
}
