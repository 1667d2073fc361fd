/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.serialization;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Reads XML into DynamicObjects: an element with only text is a field, an element whose children are
 * all alike is an entry, any other element with children is a nested object.
 */
public class DcxmlSerializer {
    private final IDataEntityBinder binder;
    private boolean colloctionIgnorePKValue;

    public DcxmlSerializer(IDataEntityBinder binder) {
        this.binder = binder;
    }

    public void setColloctionIgnorePKValue(boolean v) {
        colloctionIgnorePKValue = v;
    }

    public Object deserializeFromString(String xml, Object baseEntity) {
        try {
            Document doc = DocumentHelper.parseText(xml);
            Element root = doc.getRootElement();
            return read(root, new DynamicObjectType(root.getName()));
        } catch (DocumentException e) {
            throw new OrmException(e.getMessage());
        }
    }

    private DynamicObject read(Element e, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (org.dom4j.Attribute a : e.attributes()) {
            o.set(a.getName(), a.getValue());
        }
        for (Element c : e.elements()) {
            List<Element> kids = c.elements();
            if (kids.isEmpty()) {
                o.set(c.getName(), c.getTextTrim());
            } else if (kids.size() > 1 && kids.stream().allMatch(k -> k.getName().equals(kids.get(0).getName()))) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(c.getName());
                for (Element k : kids) {
                    rows.add(read(k, rows.getDynamicObjectType()));
                }
            } else {
                o.set(c.getName(), read(c, new DynamicObjectType(c.getName())));
            }
        }
        return o;
    }
}
