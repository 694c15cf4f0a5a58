// Stand-in for the Kingdee Cosmic platform's operation service: the host that runs an entity's operations.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs an operation of an entity as the platform's operation service does.
 * <p>
 * The classes run for operation key K of entity E are those listed under {@code "operations": {"K": [...]}} in
 * {@code metadata/E.json} on the classpath; a class extending {@link AbstractValidator} is added as a validator of
 * the operation, any other must extend {@link AbstractOperationServicePlugIn}. One run:
 * <ol>
 * <li>with a field of type {@code billstatus}, a record not in the status the operation needs ({@code submit} and
 * {@code delete}: A, {@code unsubmit} and {@code audit}: B, {@code unaudit}: C; none counts as A) is left out with a
 * message; the others go on, and the result fails with the messages but lists their keys;</li>
 * <li>each plug-in is created (in the listed order) and given the entity type; {@code onPreparePropertys};</li>
 * <li>{@code onAddValidators} (validators from the metadata come first, then those the plug-ins add);</li>
 * <li>{@code save} and {@code submit}: new records and their entry rows get their ids;</li>
 * <li>each validator (Default priority first, then Last; else in the order added) gets the entity key, the
 * operation key, the option, all data entities as {@link ExtendedDataEntity}[] and the shared context, and
 * validates. Any message (error or fatal error) fails the operation: the result carries the messages and nothing
 * is saved or changed in the store;</li>
 * <li>{@code beforeExecuteOperationTransaction};</li>
 * <li>the operation's own effect: {@code save} saves; {@code delete} deletes by primary key; {@code submit} sets the
 * bill status to B, {@code unsubmit} and {@code unaudit} to A, {@code audit} to C, and saves; {@code enable} and
 * {@code disable} set {@code enable} to "1" / "0" and save; any other key has no effect of its own;</li>
 * <li>{@code afterExecuteOperationTransaction}.</li>
 * </ol>
 * The bill status field is the field of type {@code billstatus} in the entity's metadata, else a field named
 * {@code billstatus}, else one named {@code status}, else {@code billstatus}. A listed class that is not on the
 * classpath (its module is not deployed in this run) is skipped with a warning. A {@link KDBizException} thrown by a
 * plug-in or validator fails the operation with its message. A successful result lists the primary keys of the
 * data entities (after saving).
 */
public final class OperationHost {

    private static final Log LOG = LogFactory.getLog(OperationHost.class);

    private OperationHost() {
    }

    public static OperationResult execute(String opKey, String entityId, DynamicObject[] objs, OperateOption option) {
        OperateOption opOption = option == null ? OperateOption.create() : option;
        JSONObject metadata = readMetadata(entityId);
        OperationResult result = new OperationResult();
        List<ValidationErrorInfo> refused = new ArrayList<>();
        List<DynamicObject> valid = new ArrayList<>();
        for (int i = 0; objs != null && i < objs.length; i++) {
            String msg = statusRefusal(opKey, metadata, objs[i]);
            if (msg == null) {
                valid.add(objs[i]);
            } else {
                refused.add(new ValidationErrorInfo(objs[i].getPkValue(), i, ErrorLevel.Error, msg));
            }
        }
        DynamicObject[] dataEntities = valid.toArray(new DynamicObject[0]);
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
            List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
            List<AbstractValidator> validators = new ArrayList<>();
            for (String className : operationClasses(metadata, opKey)) {
                Object instance = newInstance(className);
                if (instance == null) {
                    continue;
                }
                if (instance instanceof AbstractValidator) {
                    validators.add((AbstractValidator) instance);
                } else if (instance instanceof AbstractOperationServicePlugIn) {
                    AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) instance;
                    plugIn.setBillEntityType(entityType);
                    plugIn.setOption(opOption);
                    plugIns.add(plugIn);
                } else {
                    throw new IllegalStateException(className + " is neither an operation plug-in nor a validator");
                }
            }
            // The field keys plug-ins add here are ignored and records keep every property,
            // whereas the platform loads only the prepared fields.
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onPreparePropertys(prepareArgs);
            }
            AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(validators);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onAddValidators(addArgs);
            }

            if ("save".equals(opKey) || "submit".equals(opKey)) {
                Arrays.stream(dataEntities).forEach(Store::assignIds);
            }
            ValidateResultCollection validateResults = validate(opKey, entityId, dataEntities, opOption, validators);
            boolean validated = validateResults.isSuccess();
            refused.forEach(validateResults::addErrorInfo);
            result.setValidateResult(validateResults);
            if (!validateResults.isSuccess()) {
                result.setSuccess(false);
                result.setMessage(validateResults.getAllErrorInfo().stream().map(ValidationErrorInfo::getMessage)
                        .collect(Collectors.joining("\n")));
                if (!validated || dataEntities.length == 0) {
                    return result;
                }
            }

            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(opKey, dataEntities);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(beforeArgs);
            }
            // The platform also calls beginOperationTransaction and endOperationTransaction around
            // this effect, inside a database transaction; this stub calls neither and opens no
            // transaction.
            List<Object> pkIds = applyEffect(opKey, entityId, metadata, dataEntities);
            AfterOperationArgs afterArgs = new AfterOperationArgs(opKey, dataEntities);
            // onReturnOperation is never called here, unlike the platform, which calls it after
            // this event.
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.afterExecuteOperationTransaction(afterArgs);
            }
            result.setSuccess(refused.isEmpty());
            result.setSuccessPkIds(pkIds);
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.setSuccessPkIds(new ArrayList<>());
        }
        return result;
    }

    /** Loads the data entities of the given primary keys from the store (missing ones are left out), then runs the operation. */
    public static OperationResult executeByPks(String opKey, String entityId, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entityId);
                if (obj != null) {
                    objs.add(obj);
                }
            }
        }
        return execute(opKey, entityId, objs.toArray(new DynamicObject[0]), option);
    }

    private static ValidateResultCollection validate(String opKey, String entityId, DynamicObject[] dataEntities,
            OperateOption option, List<AbstractValidator> validators) {
        ValidateContext context = new ValidateContext();
        if (dataEntities.length == 0) {
            return context.getValidateResults();
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        List<AbstractValidator> ordered = new ArrayList<>(validators);
        ordered.sort(Comparator.comparing(AbstractValidator::getValidatePriority));
        for (AbstractValidator validator : ordered) {
            validator.setEntityKey(entityId);
            validator.setOperateKey(opKey);
            validator.setOption(option);
            validator.setDataEntities(extended);
            validator.setValidateContext(context);
            validator.validate();
        }
        return context.getValidateResults();
    }

    private static List<Object> applyEffect(String opKey, String entityId, JSONObject metadata, DynamicObject[] objs) {
        String key = opKey == null ? "" : opKey;
        switch (key) {
            case "save":
                save(objs);
                break;
            case "delete":
                List<Object> pks = pkIds(objs);
                if (!pks.isEmpty()) {
                    DeleteServiceHelper.delete(entityId, new QFilter[]{new QFilter("id", "in", pks)});
                }
                return pks;
            case "submit":
                setAndSave(objs, statusField(metadata), "B");
                break;
            case "unsubmit":
            case "unaudit":
                setAndSave(objs, statusField(metadata), "A");
                break;
            case "audit":
                setAndSave(objs, statusField(metadata), "C");
                break;
            case "enable":
                setAndSave(objs, "enable", "1");
                break;
            case "disable":
                setAndSave(objs, "enable", "0");
                break;
            default:
                break;
        }
        return pkIds(objs);
    }

    /** Per standard operation: the bill status it needs, that status's name, the operation's name. */
    private static final Map<String, String[]> STATUS_RULES = Map.of(
            "submit", new String[]{"A", "暂存", "提交"}, "delete", new String[]{"A", "暂存", "删除"},
            "unsubmit", new String[]{"B", "已提交", "撤销"}, "audit", new String[]{"B", "已提交", "审核"},
            "unaudit", new String[]{"C", "已审核", "反审核"});

    /** Why this record may not take the operation by its bill status (see the class comment), or null. */
    private static String statusRefusal(String opKey, JSONObject metadata, DynamicObject obj) {
        String[] rule = STATUS_RULES.get(opKey);
        String field = statusField(metadata);
        JSONObject fields = metadata.getJSONObject("fields");
        if (rule == null || fields == null || fields.getJSONObject(field) == null
                || !"billstatus".equals(fields.getJSONObject(field).getString("type"))) {
            return null;
        }
        String status = obj.getString(field);
        if (rule[0].equals(status == null || status.isEmpty() ? "A" : status)) {
            return null;
        }
        String no = obj.getString("billno") == null || obj.getString("billno").isEmpty()
                ? obj.getString("number") : obj.getString("billno");
        return (no == null ? "" : no + "：") + "数据状态不是" + rule[1] + "，不能" + rule[2] + "。";
    }

    private static void setAndSave(DynamicObject[] objs, String field, String value) {
        for (DynamicObject obj : objs) {
            obj.set(field, value);
        }
        save(objs);
    }

    private static void save(DynamicObject[] objs) {
        if (objs.length > 0) {
            SaveServiceHelper.save(objs);
        }
    }

    private static List<Object> pkIds(DynamicObject[] objs) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : objs) {
            Object pk = obj.getPkValue();
            if (pk != null && !(pk instanceof Number && ((Number) pk).longValue() == 0L)) {
                pks.add(pk);
            }
        }
        return pks;
    }

    private static String statusField(JSONObject metadata) {
        JSONObject fields = metadata.getJSONObject("fields");
        if (fields == null) {
            return "billstatus";
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getValue() instanceof Map
                    && "billstatus".equals(((Map<?, ?>) field.getValue()).get("type"))) {
                return field.getKey();
            }
        }
        if (!fields.containsKey("billstatus") && fields.containsKey("status")) {
            return "status";
        }
        return "billstatus";
    }

    private static List<String> operationClasses(JSONObject metadata, String opKey) {
        List<String> names = new ArrayList<>();
        JSONObject operations = metadata.getJSONObject("operations");
        JSONArray classes = operations == null ? null : operations.getJSONArray(opKey);
        if (classes != null) {
            for (Object name : classes) {
                names.add(String.valueOf(name));
            }
        }
        return names;
    }

    private static Object newInstance(String className) {
        Class<?> type;
        try {
            type = Class.forName(className, true, classLoader());
        } catch (ClassNotFoundException e) {
            LOG.warn("operation class " + className + " is not deployed here (not on the classpath); skipped");
            return null;
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create operation class " + className, e);
        }
    }

    private static JSONObject readMetadata(String entityId) {
        JSONObject metadata = MetadataFiles.read(entityId);
        return metadata == null ? new JSONObject() : metadata;
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : OperationHost.class.getClassLoader();
    }
}
