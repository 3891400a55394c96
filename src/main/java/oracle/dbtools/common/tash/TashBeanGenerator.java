/*
 * Generates Java source for a bean from a given type by rendering the bean.tash template, which is
 * loaded from the tash-templates/ classpath resources at construction. generate takes each
 * qualifying public no-argument method as a property named after the method and typed by its
 * return type's simple name. It collects the imports those return types need, plus the type
 * itself, and renders them with the package and simple name. main wires the required providers
 * into a services scope and prints the output for a class named on the command line.
 */
package oracle.dbtools.common.tash;

import jakarta.inject.Inject;

import java.io.IOException;
import java.lang.reflect.Method;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.immutables.Sets;
import oracle.dbtools.common.immutables.impl.ImmutablesProvider;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.reflect.ClassLoaderResourcesProvider;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.objects.Serialize;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;

@Provides
public class TashBeanGenerator {
  private TashTemplate template;
  private final Maps maps;
  private final Sets sets;

  @Inject
  public TashBeanGenerator(TashTemplates templates, IOStreams streams, Sets sets, Maps maps, ClassLoaderResources classLoaderResources) {
    Resources resources = ResourcesContainer.builder(classLoaderResources).base("tash-templates/").build();
    try {
      String text = streams.asString(resources.get("bean.tash").inputStream());
      // A read failure becomes IllegalStateException, so the generator cannot be constructed
      // without its template.
      template = templates.template(text, null);
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
    this.sets = sets;
    this.maps = maps;
  }

  private ImmutableMap<String, String> property(Method m) {
    ImmutableMap.Builder<String, String> properties = maps.builder();
    String name = m.getName();
    String propType = m.getReturnType().getSimpleName();
    properties.add("name", name);
    properties.add("type", propType);
    return properties.build();
  }

  private ImmutableMap<String, String> imported(Class<?> type) {
    ImmutableMap.Builder<String, String> properties = maps.builder();
    // Nested names such as Outer$Inner become Outer.Inner so they read as import statements.
    properties.add("type", type.getName().replace('$','.'));
    return properties.build();
  }

  public String generate(Class<?> type) {
    ImmutableMap.Builder<String, Object> metadata = maps.builder();
    // Sorted ordering makes the rendered imports and properties independent of the order
    // getMethods returns.
    ImmutableSet.Builder<ImmutableMap<String, String>> imports = sets.builder().ordering(Ordering.SORTED);
    ImmutableSet.Builder<ImmutableMap<String, String>> properties = sets.builder().ordering(Ordering.SORTED);
    for (Method m : type.getMethods()) {
      Class<?> declClass = m.getDeclaringClass();
      Class<?> returnType = m.getReturnType(); 
      // Keeps only no-argument methods that are not declared by Object (which drops getClass and
      // hashCode), are not excluded through Serialize, and are not named modify.
      if (m.getParameterTypes().length == 0 && !Object.class.equals(declClass) && serializable(m) && !"modify".equals(m.getName())) {
        try {
          Class<?> importType = returnType;
          // Arrays are reduced to their element type, so String[][] imports String.
          while (importType.isArray()) {
            importType = importType.getComponentType();
          }
          // Names without a dot, such as primitives like int or classes in the default package,
          // get no import; java.lang.String does get one.
          if (importType.getName().indexOf('.') != -1) {
            imports.add(imported(importType));
          }
          properties.add(property(m));
        }
        catch (Throwable t) {
          throw UnrecoverableException.unrecoverable(t);
        }
      }
    }
    // The source type itself is always imported.
    imports.add(imported(type));
    metadata.add("package", type.getPackage().getName());
    metadata.add("imports", imports.build());
    metadata.add("properties", properties.build());
    metadata.add("name", type.getSimpleName());
    String result = template.render(metadata.build());
    return result;
  }

  private boolean serializable(Method m) {
    Class<?> type = m.getDeclaringClass();
    Serialize ignore = type.getAnnotation(Serialize.class);
    // Serialize on the declaring class excludes all of that class's methods; otherwise a method is
    // excluded only if it carries Serialize itself.
    if (ignore == null) {
      return m.getAnnotation(Serialize.class) == null; 
    }
    return false;
  }


  public static void main(String[] args) throws Exception {
    // args[0] must be a fully qualified class name; with no argument this throws
    // ArrayIndexOutOfBoundsException.
    Class<?> type = Class.forName(args[0]);
    // The scope registers the immutables and the providers that supply this constructor's
    // IOStreams, ClassLoaderResources and TashTemplates parameters.
    Services services = ImmutablesProvider.add(Services.builder()).
        add(IOStreamsProvider.class).
        add(ClassLoaderResourcesProvider.class).
        add(TashTemplatesProvider.class).
        add(TashBeanGenerator.class).
    build("TashBeanGenerator Scope");
    TashBeanGenerator generator = services.acquire(TashBeanGenerator.class);
    System.out.append(generator.generate(type));
  }

}
