/*
 * Holds the agent's components by name and configures them by reflection. configure must run once
 * first: it fills the services map, sets every @Configurable field from the property
 * component.field or the annotation's default, sets each handler's switch from component.enabled,
 * then invokes the @PostConfigure methods. Afterwards the getters read the same fields back,
 * changeConfiguration and replaceConfiguration write DYNAMIC ones, and switchComponent toggles
 * handlers, all finding components through components(), which merges handlers and services.
 * Runtime state, restart and shutdown go straight to HostRuntime, whose IllegalStateException
 * becomes a checked exception.
 */
package com.garletia.agent.services;

import com.google.inject.Inject;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.PostConfigure;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.domain.switcher.Component;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.exception.RuntimeRestartException;
import com.garletia.agent.exception.RuntimeShutdownException;
import com.garletia.agent.external.handlers.ConfigurableExternalHandler;

import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import runtime.HostRuntime;

/**
 * The agent's components (the external handlers, the internal handlers and the services), their
 * configuration and switches, and the runtime's own state.
 */
@Named("administration.service")
@Singleton
public class AdministrationService {

  private static final Logger LOGGER = LogManager.getLogger(AdministrationService.class);
  private static final String ENABLED = "enabled";

  @Inject
  private HostRuntime runtime;

  @Inject
  private Map<String, ConfigurableExternalHandler> externalHandlers;

  @Inject
  private ApplicationService applicationService;

  @Inject
  private DomainService domainService;

  @Inject
  private ClusteringService clusteringService;

  @Inject
  private HealthCheckService healthCheckService;

  @Inject
  private InstallerService installerService;

  @Inject
  private TrackingService trackingService;

  private final Map<String, Object> services = new LinkedHashMap<>();

  /**
   * Sets every @Configurable field from the properties or else its default, sets each handler's
   * switch, then runs each @PostConfigure method once.
   */
  public void configure(Properties properties) throws Exception {
    // This class is listed too, so its own fields and name take part like any service's; each
    // listed class needs @Named, because getAnnotation would return null and value() would then
    // throw.
    for (Object service : Arrays.asList(this, applicationService, domainService, clusteringService,
        healthCheckService, installerService, trackingService)) {
      services.put(service.getClass().getAnnotation(Named.class).value(), service);
    }
    // One merged snapshot serves both passes; a handler and a service with the same name collide,
    // and putAll keeps the service.
    Map<String, Object> components = components();
    for (Map.Entry<String, Object> component : components.entrySet()) {
      for (Field field : configurableFields(component.getValue())) {
        // The key is the component name, a dot and the field name, e.g. a field timeout in
        // application.service reads application.service.timeout, else the annotation's value.
        String value = properties.getProperty(component.getKey() + "." + field.getName(),
            field.getAnnotation(Configurable.class).value());
        set(field, component.getValue(), convert(field.getType(), value));
      }
      // Only handlers have switches; services are treated as always on.
      if (component.getValue() instanceof ConfigurableExternalHandler) {
        ConfigurableExternalHandler handler = (ConfigurableExternalHandler) component.getValue();
        String enabled = properties.getProperty(component.getKey() + "." + ENABLED,
            String.valueOf(handler.isEnabledByDefault()));
        // Written straight to the switch rather than through enable, so no handler enable logic
        // runs at start; text other than exactly true or false fails with
        // IllegalClassFormatException.
        handler.getEnabledSwitch().switchTo((Boolean) convert(Boolean.class, enabled));
      }
    }
    // The second pass starts only once every component is configured, so a @PostConfigure method
    // can read other components' settled fields; getMethods sees only public methods, inherited
    // ones included, and an invocation failure aborts configure.
    for (Object component : components.values()) {
      for (Method method : component.getClass().getMethods()) {
        if (method.isAnnotationPresent(PostConfigure.class)) {
          method.invoke(component);
        }
      }
    }
    LOGGER.info("Configured components {}", components.keySet());
  }

  public Collection<ConfigurableExternalHandler> getExternalHandlers() {
    return externalHandlers.values();
  }

  public List<Component> getExternalHandlerStatus() {
    List<Component> status = new ArrayList<>();
    externalHandlers.forEach((name, handler) -> status.add(new Component(name, handler.isEnabled())));
    return status;
  }

  /**
   * The agent has no internal handlers.
   */
  public List<Component> getInternalHandlerStatus() {
    return new ArrayList<>();
  }

  /**
   * Services are always on.
   */
  public List<Component> getServiceStatus() {
    List<Component> status = new ArrayList<>();
    // Built from the services map, so the list is empty before configure.
    services.keySet().forEach(name -> status.add(new Component(name, true)));
    return status;
  }

  public Map<String, Map<String, Object>> getConfiguration() {
    Map<String, Map<String, Object>> configuration = new LinkedHashMap<>();
    // Rebuilds the merged map and looks each name up again, giving one entry per component,
    // handlers before services.
    components().keySet().forEach(name -> configuration.put(name, getConfiguration(name)));
    return configuration;
  }

  public Map<String, Object> getConfiguration(String name) {
    Object component = component(name);
    Map<String, Object> configuration = new LinkedHashMap<>();
    // The enabled entry comes first: always true for services, the handler's isEnabled otherwise;
    // each @Configurable field's current value follows under its field name.
    configuration.put(ENABLED, !(component instanceof ConfigurableExternalHandler)
        || ((ConfigurableExternalHandler) component).isEnabled());
    for (Field field : configurableFields(component)) {
      try {
        configuration.put(field.getName(), field.get(component));
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    return configuration;
  }

  /**
   * Sets the given keys: enabled switches the component, any other key names a DYNAMIC field.
   */
  public void changeConfiguration(String name, Map<String, String> values)
      throws IllegalClassFormatException, AgentEnableOperationException {
    Object component = component(name);
    for (Map.Entry<String, String> value : values.entrySet()) {
      // Keys are applied one at a time in the map's order with no rollback, so a failure on one
      // key leaves the earlier keys already set.
      if (ENABLED.equals(value.getKey())) {
        switchComponent(name, (Boolean) convert(Boolean.class, value.getValue()));
      } else {
        // Only fields declared on the component's own class count; an unknown key is
        // NoSuchElementException.
        Field field = configurableFields(component).stream().filter(f -> f.getName().equals(value.getKey()))
            .findFirst().orElseThrow(() -> new NoSuchElementException("No field " + value.getKey() + " in " + name));
        // STATIC fields are refused at run time and reported as IllegalClassFormatException, the
        // same type as a bad value.
        if (field.getAnnotation(Configurable.class).type() == Type.STATIC) {
          throw new IllegalClassFormatException(value.getKey() + " is set only at the start");
        }
        set(field, component, convert(field.getType(), value.getValue()));
      }
    }
  }

  /**
   * As changeConfiguration, and every DYNAMIC field not given goes back to its default.
   */
  public void replaceConfiguration(String name, Map<String, String> values)
      throws IllegalClassFormatException, AgentEnableOperationException {
    // The given keys are applied first; if that throws, no defaults are restored.
    changeConfiguration(name, values);
    Object component = component(name);
    for (Field field : configurableFields(component)) {
      Configurable configurable = field.getAnnotation(Configurable.class);
      // enabled is not a field and is left alone here; e.g. with values {a: 5}, field a becomes 5,
      // every other DYNAMIC field returns to its default, and STATIC fields keep their values.
      if (configurable.type() == Type.DYNAMIC && !values.containsKey(field.getName())) {
        set(field, component, convert(field.getType(), configurable.value()));
      }
    }
  }

  public void switchComponent(String name, boolean state) throws AgentEnableOperationException {
    Object component = component(name);
    // Handlers switch through their own enable, which may itself throw
    // AgentEnableOperationException.
    if (component instanceof ConfigurableExternalHandler) {
      ((ConfigurableExternalHandler) component).enable(state);
    } else if (!state) {
      throw new AgentEnableOperationException("The service " + name + " cannot be switched off");
    }
  }

  public boolean isMuleStarted() {
    return runtime.isStarted();
  }

  public void restartRuntime() throws RuntimeRestartException {
    // The runtime signals a refused restart or shutdown with IllegalStateException, and only its
    // message is kept in the checked exception.
    try {
      runtime.restart();
    } catch (IllegalStateException e) {
      throw new RuntimeRestartException(e.getMessage());
    }
  }

  public void shutdownRuntime() throws RuntimeShutdownException {
    try {
      runtime.shutdown();
    } catch (IllegalStateException e) {
      throw new RuntimeShutdownException(e.getMessage());
    }
  }

  private Map<String, Object> components() {
    // A fresh copy on each call, handlers first and then services, so callers never change the
    // injected map or services.
    Map<String, Object> components = new LinkedHashMap<>(externalHandlers);
    components.putAll(services);
    return components;
  }

  private Object component(String name) {
    Object component = components().get(name);
    // Unknown names fail at once, so every public lookup by name throws NoSuchElementException
    // rather than returning null.
    if (component == null) {
      throw new NoSuchElementException("No such component: " + name);
    }
    return component;
  }

  private static List<Field> configurableFields(Object component) {
    List<Field> fields = new ArrayList<>();
    // getDeclaredFields sees only the component's own class, not its superclasses; setAccessible
    // lets private fields be read and written.
    for (Field field : component.getClass().getDeclaredFields()) {
      if (field.isAnnotationPresent(Configurable.class)) {
        field.setAccessible(true);
        fields.add(field);
      }
    }
    return fields;
  }

  private static void set(Field field, Object component, Object value) {
    try {
      field.set(component, value);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Converts a value given as text to the field's type: Integer, Long, Boolean, String or an enum.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object convert(Class<?> type, String value) throws IllegalClassFormatException {
    // Types are compared only with the boxed classes; any other type, primitives included, gets
    // the text unchanged.
    try {
      if (type == Integer.class) {
        return Integer.valueOf(value);
      } else if (type == Long.class) {
        return Long.valueOf(value);
      } else if (type == Boolean.class) {
        // Case matters: only exactly true or false convert, e.g. TRUE or yes throws
        // IllegalArgumentException.
        return BooleanUtils.toBoolean(value, "true", "false");
      } else if (type.isEnum()) {
        // Enum constants must match by exact name.
        return Enum.valueOf((Class<Enum>) type, value);
      }
      return value;
    } catch (IllegalArgumentException e) {
      throw new IllegalClassFormatException(value + " is not a " + type.getSimpleName());
    }
  }
}
