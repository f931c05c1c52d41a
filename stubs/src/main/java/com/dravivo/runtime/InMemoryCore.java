/* Stands in for the application runtime, which is a host program that is not here: its in-memory core. */
package com.dravivo.runtime;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.core.actionmanagement.MicroflowCallBuilder;
import com.dravivo.core.actionmanagement.UserActionCallBuilder;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.metrics.Metrics;
import com.dravivo.model.projects.ModelDocument;
import com.dravivo.model.projects.ModelModule;
import com.dravivo.modelstorage.ClassInfo;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * One in-memory runtime: the app model loaded from JSON files, objects, constants, log nodes that print,
 * metrics, user actions and microflows run on named background queues, and the model store whose documents and
 * elements of a registered type are built by that type's factory. It holds the runtime's own System module.
 */
public class InMemoryCore implements InternalCore, ILogManager, ComponentModelStore {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern XPATH = Pattern.compile("//([\\w.]+)(?:\\[(.*)])?");
    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*=\\s*'((?:[^']|'')*)'");

    private final UUID projectId = UUID.randomUUID();
    private final Context systemContext = new Context();
    private final Metrics metrics = new Metrics();
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, MetaEntity> entities = new ConcurrentHashMap<>();
    private final Map<String, Object> constants = new ConcurrentHashMap<>();
    private final Map<String, String> userActions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, IDataType>> microflowParameters = new ConcurrentHashMap<>();
    private final Map<String, Consumer<Map<String, Object>>> microflows = new ConcurrentHashMap<>();
    private final Map<Long, InMemoryObject> committed = new ConcurrentHashMap<>();
    private final Map<String, ScheduledExecutorService> queues = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, ModelModule> modules = new ConcurrentHashMap<>();
    private final Map<String, ClassInfo<?>> modelClasses = new ConcurrentHashMap<>();

    public InMemoryCore() { load("System.json"); }

    /** Loads one module of the app model from a JSON resource on the class path, in place of one of the same name. */
    public InMemoryCore load(String resource) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IllegalArgumentException("No model file " + resource);
            loadModule(JSON.readTree(in));
            return this;
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read model file " + resource, e);
        }
    }

    protected void loadModule(JsonNode module) {
        String moduleName = module.path("name").asText();
        module.path("constants").fields().forEachRemaining(c -> constants.put(moduleName + "." + c.getKey(), JSON.convertValue(c.getValue(), Object.class)));
        module.path("userActions").fields().forEachRemaining(a -> userActions.put(moduleName + "." + a.getKey(), a.getValue().asText()));
        for (JsonNode entity : module.path("entities")) {
            String generalization = entity.path("generalization").asText(null);
            MetaEntity meta = new MetaEntity(moduleName + "." + entity.path("name").asText(),
                    generalization == null ? null : entities.get(generalization), once(() -> build(entity.path("source"))));
            for (JsonNode attribute : entity.path("attributes")) {
                meta.declared.add(new MetaAttribute(attribute.path("name").asText(), PrimitiveType.valueOf(attribute.path("type").asText()),
                        attribute.path("default").asText(null), attribute.path("required").asBoolean(), meta, once(() -> build(attribute.path("value")))));
            }
            entities.put(meta.getName(), meta);
        }
        modules.put(moduleName, new ModelModule(once(() -> {
            List<ModelDocument> documents = new ArrayList<>();
            for (JsonNode document : module.path("documents")) {
                ((com.fasterxml.jackson.databind.node.ObjectNode) document).put("qualifiedName", moduleName + "." + document.path("name").asText());
                documents.add((ModelDocument) build(document));
            }
            documents.removeIf(Objects::isNull);
            return documents;
        })));
    }

    /** Registers the classes that build model documents and elements, by type name. */
    public void registerModelClasses(Map<String, ClassInfo<?>> classes) { modelClasses.putAll(classes); }

    /** A model document or element built by the factory of its registered type; null for any other. */
    private Object build(JsonNode element) {
        ClassInfo<?> classInfo = modelClasses.get(element.path("type").asText());
        return classInfo == null ? null : classInfo.factory().apply(JSON.convertValue(element, Map.class));
    }

    private static <T> Supplier<T> once(Supplier<T> supplier) {
        return new Supplier<T>() {
            private T value;
            private boolean done;

            @Override public synchronized T get() {
                if (!done) {
                    value = supplier.get();
                    done = true;
                }
                return value;
            }
        };
    }

    @Override public List<ModelModule> getModules() { return new ArrayList<>(modules.values()); }

    @Override public Map<String, MetaEntity> getModelEntities() { return entities; }

    @Override public ILogNode getLogNode(String name) { return getLogger(name); }

    public Metrics getMetrics() { return metrics; }

    /** Every line logged so far, as LEVEL node: message. */
    public List<String> getLogLines() { return new ArrayList<>(logLines); }

    public void setConstant(String name, Object value) { constants.put(name, value); }

    /** Registers a microflow; parameters maps each parameter name to the entity it takes. */
    public void registerMicroflow(String name, Map<String, String> parameters, Consumer<Map<String, Object>> body) {
        Map<String, IDataType> types = new LinkedHashMap<>();
        parameters.forEach((parameter, entity) -> types.put(parameter, new IDataType() {
            @Override public DataTypeEnum getType() { return DataTypeEnum.Object; }

            @Override public String getObjectType() { return entity; }
        }));
        microflowParameters.put(name, types);
        microflows.put(name, body);
    }

    /** The committed objects of this entity and its specializations. */
    public List<IDravivoObject> objects(String entityName) { return retrieveXPathQuery(systemContext, "//" + entityName); }

    @Override public ILogNode getLogger(String name) {
        return (level, message, error) -> {
            String line = level + " " + name + ": " + message + (error == null ? "" : " (" + error + ")");
            logLines.add(line);
            if (level.compareTo(LogLevel.INFO) >= 0) System.out.println(line);
        };
    }

    @Override public UUID getProjectId() { return projectId; }

    @Override public Configuration getConfiguration() {
        return name -> {
            if (!constants.containsKey(name)) throw new IllegalArgumentException("No constant " + name);
            return constants.get(name);
        };
    }

    @Override public IContext createSystemContext() { return systemContext; }

    @Override public MetaEntity getMetaObject(String entityName) {
        MetaEntity meta = entities.get(entityName);
        if (meta == null) throw new IllegalArgumentException("No entity " + entityName);
        return meta;
    }

    @Override public IDravivoObject instantiate(IContext context, String entityName) {
        return new InMemoryObject(ids.incrementAndGet(), getMetaObject(entityName));
    }

    @Override public IDravivoObject commit(IContext context, IDravivoObject object) {
        committed.put(object.getId(), (InMemoryObject) object);
        return object;
    }

    @Override public boolean delete(IContext context, IDravivoObject object) { return committed.remove(object.getId()) != null; }

    /**
     * This stub understands only //Module.Entity with optional Attr='value' comparisons, where ''
     * inside a value stands for one quote and every comparison must match the value's
     * String.valueOf; XPath itself has paths, functions and other operators, and any such query is
     * refused here with IllegalArgumentException.
     */
    @Override public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpath) {
        Matcher query = XPATH.matcher(xpath.trim());
        if (!query.matches()) throw new IllegalArgumentException("Unsupported XPath " + xpath);
        Map<String, String> conditions = new LinkedHashMap<>();
        Matcher condition = CONDITION.matcher(query.group(2) == null ? "" : query.group(2));
        while (condition.find()) conditions.put(condition.group(1), condition.group(2).replace("''", "'"));
        return committed.values().stream()
                .filter(o -> o.getMetaObject().isSubClassOf(query.group(1)))
                .filter(o -> conditions.entrySet().stream().allMatch(c -> c.getValue().equals(String.valueOf((Object) o.getValue(context, c.getKey())))))
                .sorted((a, b) -> Long.compare(a.getId(), b.getId()))
                .collect(Collectors.toList());
    }

    @Override public Map<String, IDataType> getInputParameters(String microflowName) {
        Map<String, IDataType> parameters = microflowParameters.get(microflowName);
        if (parameters == null) throw new IllegalArgumentException("No microflow " + microflowName);
        return parameters;
    }

    @Override public MicroflowCallBuilder microflowCall(String name) {
        Consumer<Map<String, Object>> body = microflows.get(name);
        if (body == null) throw new IllegalArgumentException("No microflow " + name);
        Map<String, Object> parameters = new LinkedHashMap<>();
        return new MicroflowCallBuilder() {
            @Override public MicroflowCallBuilder withParam(String parameter, Object value) {
                parameters.put(parameter, value);
                return this;
            }

            @Override public void executeInBackground(IContext context, String queueName) {
                queue(queueName).execute(() -> run(name, () -> body.accept(parameters)));
            }
        };
    }

    @Override public UserActionCallBuilder userActionCall(String name) {
        String className = userActions.get(name);
        if (className == null) throw new IllegalArgumentException("No user action " + name);
        return new UserActionCallBuilder() {
            private int attempts = 1;
            private Duration interval = Duration.ZERO;
            private Duration maximum = Duration.ZERO;
            private Object[] parameters = new Object[0];
            private IContext actionContext;

            @Override public UserActionCallBuilder withExponentialRetry(int attempts, Duration initialInterval, Duration maximumInterval) {
                this.attempts = attempts;
                this.interval = initialInterval;
                this.maximum = maximumInterval;
                return this;
            }

            @Override public UserActionCallBuilder withParams(IContext context, Object... parameters) {
                this.actionContext = context;
                this.parameters = parameters;
                return this;
            }

            @Override public void executeInBackground(IContext context, String queueName) {
                schedule(queueName, 1, 0);
            }

            /** A failed attempt is tried again after the interval, doubled each time up to the maximum. */
            private void schedule(String queueName, int attempt, long delayMillis) {
                queue(queueName).schedule(() -> {
                    if (!run(name, () -> callUserAction(className, actionContext, parameters)) && attempt < attempts) {
                        long next = interval.toMillis() << Math.min(attempt - 1, 20);
                        schedule(queueName, attempt + 1, Math.min(next, maximum.toMillis()));
                    }
                }, delayMillis, TimeUnit.MILLISECONDS);
            }
        };
    }

    /** Builds the action from the context and its parameters, an id standing for the committed object, and calls it. */
    private void callUserAction(String className, IContext context, Object[] parameters) throws Exception {
        for (Constructor<?> constructor : Class.forName(className).getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != parameters.length + 1) continue;
            Object[] arguments = new Object[types.length];
            arguments[0] = context;
            for (int i = 0; i < parameters.length; i++) {
                boolean id = IDravivoObject.class.isAssignableFrom(types[i + 1]) && parameters[i] instanceof Long;
                arguments[i + 1] = id ? committed.get((Long) parameters[i]) : parameters[i];
            }
            ((java.util.concurrent.Callable<?>) constructor.newInstance(arguments)).call();
            return;
        }
        throw new IllegalArgumentException("User action " + className + " takes no " + parameters.length + " parameters");
    }

    private interface Task {
        void run() throws Exception;
    }

    /** Runs a task and logs its failure; false when it failed. */
    private boolean run(String name, Task task) {
        try {
            task.run();
            return true;
        } catch (Exception e) {
            getLogger("Runtime").log(LogLevel.ERROR, "Background call " + name + " failed", e);
            return false;
        }
    }

    private ScheduledExecutorService queue(String name) {
        return queues.computeIfAbsent(name, n -> Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, n);
            thread.setDaemon(true);
            return thread;
        }));
    }
}
