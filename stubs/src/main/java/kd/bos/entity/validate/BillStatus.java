/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.validate;

/** Bill status codes: A saved, B submitted, C audited. */
public enum BillStatus {
    A, B, C
}
