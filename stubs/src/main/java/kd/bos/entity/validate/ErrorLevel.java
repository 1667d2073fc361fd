/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning, Info
}
