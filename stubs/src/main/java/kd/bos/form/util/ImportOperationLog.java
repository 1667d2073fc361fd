/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.util;

import stubhost.Effects;

/** The application log of imports: each entry is recorded as a "log" effect. */
public class ImportOperationLog {
    private static final ImportOperationLog INSTANCE = new ImportOperationLog();

    public enum OperationEnum {
        IMPORT_START_SUCCESS("import start", "import started: %s"),
        IMPORT_START_FAIL("import start", "import start failed: %s"),
        IMPORT_NOPERMISSION_FAIL("import no permission", "no import permission: %s");

        private final String opName;
        private final String opDescFormat;

        OperationEnum(String opName, String opDescFormat) {
            this.opName = opName;
            this.opDescFormat = opDescFormat;
        }

        public String getOpName() {
            return opName;
        }

        public String getOpDescFormat() {
            return opDescFormat;
        }
    }

    public static ImportOperationLog getInstance() {
        return INSTANCE;
    }

    public void createAppLog(String billFormId, String opName, String opDesc) {
        Effects.record("log", "kind", "import", "form", billFormId, "operation", opName, "description", opDesc);
    }
}
