/* Stand-in for the host platform's SOAP RPC client (loaded by name by this project's EasWebServiceClient): written from that caller. */
package org.apache.axis.client;

/** The service a {@link Call} belongs to; it holds no state of its own here. */
public class Service {
    public Service() {
    }
}
