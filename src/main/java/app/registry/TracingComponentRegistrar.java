/*
 * Wraps each named Firebase component so its factory runs inside a trace named after it:
 * processRegistrar replaces every component with a name by a copy from withFactory whose factory
 * calls traceComponent, which pushes the name, runs the original factory and pops the trace in a
 * finally block even if creation throws. Unnamed components pass through unchanged and order is
 * kept.
 */
package app.registry;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor {

  @Override
  public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
    List<Component<?>> components = new ArrayList<>();
    for (Component<?> component : registrar.getComponents()) {
      String name = component.getName();
      if (name != null) {
        // Captured so the lambda calls the unwrapped factory, not the reassigned component.
        Component original = component;
        component =
            original.withFactory(container -> traceComponent(name, original, container));
      }
      components.add(component);
    }
    return components;
  }

  private static Object traceComponent(
      String name, Component component, ComponentContainer container) {
    try {
      FirebaseTrace.pushTrace(name);
      return component.getFactory().create(container);
    } finally {
      FirebaseTrace.popTrace();
    }
  }
}
