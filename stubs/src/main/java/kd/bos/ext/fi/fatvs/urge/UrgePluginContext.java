/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.ext.fi.fatvs.urge;

import java.util.ArrayList;
import java.util.List;

public class UrgePluginContext {
    private String sourceobjNum;
    private String attribType;
    private List<Object> sourceobjIds = new ArrayList<>();

    public String getSourceobjNum() { return sourceobjNum; }
    public void setSourceobjNum(String sourceobjNum) { this.sourceobjNum = sourceobjNum; }
    public String getAttribType() { return attribType; }
    public void setAttribType(String attribType) { this.attribType = attribType; }
    public List<Object> getSourceobjIds() { return sourceobjIds; }
    public void setSourceobjIds(List<Object> sourceobjIds) { this.sourceobjIds = sourceobjIds; }
}
