/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {
    SkillRunResult pullData(SkillRunContext context);
}
