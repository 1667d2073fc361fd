/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.ext.fi.fatvs.urge;

import java.util.Map;

public interface IFatvsUrgeAttribPlugin {
    Map<Object, Object> execute(UrgePluginContext context);
}
