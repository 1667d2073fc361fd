/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.dataentity.entity.LocaleString;

/** What an import start form was opened with: the bill form, app, list name and key fields. */
public class ImportStartData {
    private final CustomParamData customParamData;
    private final List<ComboItem> keyfieldItems = new ArrayList<>();

    /** The custom parameters of the import start form. */
    public static class CustomParamData {
        private final FormShowParameter p;

        CustomParamData(FormShowParameter p) {
            this.p = p;
        }

        private String s(String key) {
            Object v = p == null ? null : p.getCustomParam(key);
            return v == null ? null : v.toString();
        }

        public String getBillFormId() {
            return s("BillFormId");
        }

        public String getServiceAppId() {
            return s("ServiceAppId");
        }

        public String getCheckrightappid() {
            return s("CheckRightAppId");
        }

        public String getListName() {
            return s("ListName");
        }
    }

    ImportStartData(FormShowParameter p) {
        this.customParamData = new CustomParamData(p);
        Object keys = p == null ? null : p.getCustomParam("KeyFields");
        if (keys instanceof List) {
            for (Object k : (List<?>) keys) {
                keyfieldItems.add(new ComboItem(new LocaleString(String.valueOf(k)), String.valueOf(k)));
            }
        } else {
            keyfieldItems.add(new ComboItem(new LocaleString("number"), "number"));
            keyfieldItems.add(new ComboItem(new LocaleString("name"), "name"));
        }
    }

    /** Builds the start data of the plugin's form and hands it to the consumer. */
    public static void getInstance(IFormPlugin plugin, Consumer<ImportStartData> consumer) {
        FormShowParameter p = plugin.getView() == null ? null : plugin.getView().getFormShowParameter();
        consumer.accept(new ImportStartData(p));
    }

    public CustomParamData getCustomParamData() {
        return customParamData;
    }

    public List<ComboItem> getKeyfieldItems() {
        return keyfieldItems;
    }
}
