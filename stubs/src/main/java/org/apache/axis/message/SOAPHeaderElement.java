/* Stand-in for the host platform's SOAP RPC client (loaded by name by this project's EasWebServiceClient): written from that caller. */
package org.apache.axis.message;

/** One SOAP header element: namespace, local name and its text value. */
public class SOAPHeaderElement {
    private final String namespace;
    private final String name;
    private final Object value;

    public SOAPHeaderElement(String namespace, String name, Object value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public Object getObjectValue() {
        return value;
    }
}
