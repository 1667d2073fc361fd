/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.service.metadata.export;

import java.util.ArrayList;
import java.util.List;

/** One column of an export template (as parsed from the template JSON). */
public class ExportWriterFormat {
    private String key;
    private String name;
    private List<ExportWriterFormat> children = new ArrayList<>();

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<ExportWriterFormat> getChildren() { return children; }
    public void setChildren(List<ExportWriterFormat> children) { this.children = children; }
}
