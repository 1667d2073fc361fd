/* Stand-in for the host platform's SOAP RPC client (loaded by name by this project's EasWebServiceClient): written from that caller. */
package org.apache.axis;

/** A SOAP fault answered by the server, or a failure to reach it. */
public class AxisFault extends java.rmi.RemoteException {
    private static final long serialVersionUID = 1L;

    public AxisFault(String message) {
        super(message);
    }

    public AxisFault(String message, Throwable cause) {
        super(message, cause);
    }
}
