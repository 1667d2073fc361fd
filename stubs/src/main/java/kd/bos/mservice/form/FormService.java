/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mservice.form;

/** The form micro-service; other applications' forms are reached through DispatchServiceHelper.invokeBOSService. */
public class FormService {
}
