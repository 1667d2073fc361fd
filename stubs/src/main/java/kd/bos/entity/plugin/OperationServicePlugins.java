/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationTask;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * Runs an operation with the server plugins bound to it in the settings file
 * operation-plugins.properties ("entity.operation=plugin class[,plugin class]"): validators
 * added in onAddValidators check the rows, rows with errors drop out, then
 * beforeExecuteOperationTransaction (may cancel), the operation itself, endOperationTransaction,
 * afterExecuteOperationTransaction and onReturnOperation.
 */
public final class OperationServicePlugins {
    public static final String SETTINGS = "operation-plugins.properties";

    /** The operation tasks (IOperationTask), run after a successful operation: "entity.operation=task class[,...]". */
    public static final String TASKS = "operation-tasks.properties";

    private OperationServicePlugins() {
    }

    private static Properties settings(String name) {
        Properties p = new Properties();
        try (InputStream in = OperationServicePlugins.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    /**
     * Runs the operation tasks bound in operation-tasks.properties to the operation ("*" stands for any
     * entity or operation) with the operation's result.
     */
    public static void runTasks(String entity, String operation, DynamicObject[] rows, OperationResult result) {
        Properties p = settings(TASKS);
        for (String key : new String[] {entity + "." + operation, entity + ".*", "*." + operation, "*.*"}) {
            for (String n : p.getProperty(key, "").split(",")) {
                if (n.trim().isEmpty()) {
                    continue;
                }
                try {
                    ((IOperationTask) Class.forName(n.trim()).getDeclaredConstructor().newInstance())
                        .execute(new OperationContext(entity, operation), rows, result);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create operation task " + n, e);
                }
            }
        }
    }

    /**
     * Plugins come only from the operation-plugins.properties resource on the classpath, unlike
     * the platform, which binds operation plugins to the entity's operations in its metadata; an
     * entity.operation pair with no entry gets an empty list.
     */
    public static List<AbstractOperationServicePlugIn> forOperation(String entity, String operation) {
        Properties p = settings(SETTINGS);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        String names = p.getProperty(entity + "." + operation);
        if (names == null) {
            return plugins;
        }
        for (String n : names.split(",")) {
            if (n.trim().isEmpty()) {
                continue;
            }
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(n.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plugin " + n, e);
            }
        }
        return plugins;
    }

    /**
     * Runs the operation on the rows through its plugins. The function does the operation on the
     * rows that passed validation and returns the primary keys it succeeded for.
     */
    public static OperationResult run(String entity, String operation, DynamicObject[] rows,
            Function<DynamicObject[], List<Object>> doOperation) {
        List<AbstractOperationServicePlugIn> plugins = forOperation(entity, operation);
        OperationResult result = new OperationResult();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.setOperationResult(result);
            p.setOperationKey(operation);
        }
        // onPreparePropertys is never fired here, unlike the platform, which calls it before
        // onAddValidators so that plugins can name the fields to load.
        AddValidatorsEventArgs add = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(add);
        }
        ExtendedDataEntity[] ext = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ext[i] = new ExtendedDataEntity(rows[i], i, 0);
        }
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator v : add.getValidators()) {
            v.setDataEntities(ext);
            v.setOperateKey(operation);
            v.setEntityKey(entity);
            v.validate();
            ValidateResult vr = v.getValidateResult();
            result.getValidateResult().addValidateError(vr);
            for (OperateErrorInfo info : vr.getAllErrorInfo()) {
                if (info instanceof ValidationErrorInfo) {
                    ValidationErrorInfo e = (ValidationErrorInfo) info;
                    if (e.getLevel() == ErrorLevel.Error || e.getLevel() == ErrorLevel.FatalError) {
                        failed.add(e.getDataEntityIndex());
                    }
                }
            }
        }
        List<DynamicObject> passing = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            if (!failed.contains(i)) {
                passing.add(rows[i]);
            }
        }
        DynamicObject[] todo = passing.toArray(new DynamicObject[0]);
        result.setBillCount(rows.length);
        BeforeOperationArgs before = new BeforeOperationArgs(operation, todo);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        List<Object> pks = new ArrayList<>();
        if (before.isCancel()) {
            result.setMessage(before.getCancelMessage());
        } else if (todo.length > 0) {
            // No transaction is opened and beginOperationTransaction is never fired, unlike the
            // platform, which runs the operation and endOperationTransaction inside one
            // transaction and rolls it back when a plugin throws.
            pks.addAll(doOperation.apply(todo));
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operation, todo);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
        }
        result.setSuccessPkIds(pks);
        result.setSuccess(!before.isCancel() && failed.isEmpty());
        if (!before.isCancel()) {
            AfterOperationArgs after = new AfterOperationArgs(operation, todo);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(after);
            }
        }
        ReturnOperationArgs ret = new ReturnOperationArgs(result);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onReturnOperation(ret);
        }
        return result;
    }
}
