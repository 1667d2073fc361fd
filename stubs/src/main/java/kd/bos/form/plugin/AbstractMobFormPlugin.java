/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
