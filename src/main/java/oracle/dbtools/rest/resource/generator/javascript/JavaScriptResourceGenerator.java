/*
 * Serves a REST handler by running a JavaScript script and writing the script's result to the
 * response. The public service method accepts only XML handler content whose root is a script
 * element with exactly one of a src attribute or inline text. It applies an optional content-type
 * attribute, opens a Reader over the script, and passes it to the private service overload. That
 * overload picks an engine for the request, builds bindings from implicit and declared parameters,
 * evaluates the script and prints any non-null result. Every rejected case, including script and
 * I/O failures, is raised through ResourceGeneratorErrors.
 */
package oracle.dbtools.rest.resource.generator.javascript;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.script.Bindings;
import javax.script.ScriptException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.polyglot.JavaScriptEngines;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.NormalizedServletResponse;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.polyglot.JavaScriptEngine;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

import org.w3c.dom.Element;

import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

/**
 * JavaScript implementation for ResourceGenerator.
 */
@Provides
@Named("text/javascript")
public class JavaScriptResourceGenerator implements ResourceGenerator {

  private final JavaScriptEngines engines;
  private final Log log;
  /**
   * Used only to read the request body into a String for Reader-typed parameters.
   */
  private final IOStreams streams;

  /** Create a new JavaScript resource generator. */
  @Inject
  JavaScriptResourceGenerator(JavaScriptEngines engines, Log log, IOStreams streams) {
    this.engines = engines;
    this.log = log;
    this.streams = streams;
  }

  @Override
  public void service(
      ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // Only XML content is handled; every other content kind falls through to the final throw.
    if (metadata.content().contentKind() == ResourceHandlerContent.ContentKind.XML) {
      Element handlerContent = metadata.content().xml().getDocumentElement();
      // The element name is compared case-insensitively, so a SCRIPT root is accepted as well; any
      // other root element reaches the throw after this block.
      if ("script".equalsIgnoreCase(handlerContent.getLocalName())) {
        String externalSource = handlerContent.getAttribute("src");
        String textContent = handlerContent.getTextContent();
        // This check and the next one together mean exactly one script source is allowed: both
        // empty is rejected here, and both present is rejected below.
        if (nullOrEmpty(externalSource) && (nullOrEmpty(textContent))) {
          throw ResourceGeneratorErrors.getInstance()
              .handle("The handler must have a script element with a src attribute or text content.");
        }
        if (!nullOrEmpty(externalSource) && !nullOrEmpty(textContent)) {
          throw ResourceGeneratorErrors.getInstance()
              .handle("The handler script element can not have BOTH src attribute and text content.");
        }
        // The content type is set before the script runs, so it is already in place when output is
        // later written through the response writer.
        String contentType = handlerContent.getAttribute("content-type");
        if (!nullOrEmpty(contentType)) {
          response.setContentType(contentType);
        }
        // try-with-resources closes the reader after evaluation, whether it wraps inline text, a
        // classpath stream or a file.
        try (Reader scriptReader = reader(handlerContent)) {
          service(metadata, request, response, scriptReader);
        }
        return;
      }
      throw ResourceGeneratorErrors.getInstance()
          .handle("The handler must have a script element.");
    }
    throw ResourceGeneratorErrors.getInstance()
        .handle("Handler source metadata from the DB is not supported yet.");
  }

  /**
   * Resolution order: inline text when src is empty, otherwise a classpath resource, then a file
   * path. If src is empty and the text is also empty, or the src cannot be found, the method
   * throws.
   */
  private Reader reader(Element sourceElement) throws IOException {
    String externalSource = sourceElement.getAttribute("src");
    String textContent = sourceElement.getTextContent();
    if (nullOrEmpty(externalSource)) {
      if (!nullOrEmpty(textContent)) {
        return new StringReader(textContent);
      }
    } else {
      // First look for the source through the classloader.
      InputStream sourceInputStream = getClass().getResourceAsStream(externalSource);
      if (null != sourceInputStream) {
        // No charset is passed, so the stream is decoded with the platform default charset.
        return new InputStreamReader(sourceInputStream);
      }
      // Next look for the source as a file.
      Path sourcePath = Paths.get(externalSource);
      if (Files.exists(sourcePath)) {
        return Files.reader(sourcePath);
      }
      // Having not located the source externally then log this.
      log.info("JavaScript file specified in handler can not be found: " + externalSource);
    }
    // Reached when neither inline text nor a located external source exists; the not-found case
    // has already been logged above.
    throw ResourceGeneratorErrors.getInstance()
        .handle("No source to evaluate. Either no inline source is specified or the specified external source location does not exist.");
  }

  private void service(
      ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response, Reader reader) {
    // The engine is obtained per request, not held as a field.
    JavaScriptEngine engine = engines.get(request);
    Bindings bindings = extractBindings(engine, metadata, request, response);
    try {
      // eval returns the value of the script's last expression. For example, a script ending in
      // the expression greeting yields that string.
      Object evalResponse = engine.eval(reader, bindings);
      // A null result writes nothing, which leaves output to the script itself, for example
      // through the ords_response binding.
      if (null != evalResponse) {
        response.getWriter().print(evalResponse);
      }
      return;
    } catch (IOException e) {
      // Both failure kinds are logged at fine with the full exception, and then rethrown carrying
      // only the message text.
      log.fine(e);
      throw ResourceGeneratorErrors.getInstance().handle("IOException occurred: " + e.getMessage());
    } catch (ScriptException e) {
      log.fine(e);
      throw ResourceGeneratorErrors.getInstance()
          .handle("ScriptException occurred: " + e.getMessage());
    }
  }

  private Bindings extractBindings(
      JavaScriptEngine engine,
      ResourceGeneratorMetadata metadata,
      HttpServletRequest request,
      HttpServletResponse response) {
    // Three implicit parameters are seeded first: body text, content type and ords_response.
    // Declared parameters added afterwards replace any of these that share a name.
    Bindings bindings = engine.createBindings();
    Iterable<? extends ResourceGeneratorParameter> resourceParameters = metadata.parameters();
    Map<String, ResourceGeneratorParameter> allParams = new HashMap<>();
    allParams.put(ImplicitParameter.BODY_TEXT.parameterName(), ImplicitParameter.BODY_TEXT.asParameter());
    allParams.put(ImplicitParameter.CONTENT_TYPE.parameterName(), ImplicitParameter.CONTENT_TYPE.asParameter());
    // Typed as NormalizedServletResponse, so binding() hands the script the live response object
    // when the servlet response is of that type.
    allParams.put("ords_response",
        ResourceGeneratorParameterImpl.builder()
            .name("ords_response")
            .type(NormalizedServletResponse.class)
            .access(ParameterAccess.INOUT)
            .build()
    );
    for (ResourceGeneratorParameter parameter : resourceParameters) {
      ParameterAccess access = parameter.access();
      // OUT-only parameters are skipped because the script has no input value to receive for them.
      if (ParameterAccess.IN == access || ParameterAccess.INOUT == access) {
        // Explicit parameters override the implicit parameters of the same name
        allParams.put(parameter.name(), parameter);
      }
    }
    // HashMap order is unspecified, but each name is bound once. A null result is still put, so
    // the script sees the name defined with a null value.
    for (Map.Entry<String, ResourceGeneratorParameter> entry : allParams.entrySet()) {
      ResourceGeneratorParameter parameter = entry.getValue();
      bindings.put(entry.getKey(), binding(metadata, parameter, request,response));
    }
    return bindings;
  }

  /**
   * Derive a binding for the given parameter metadata.
   *
   * @param metadata The resource metadata.
   * @param parameter The parameter metadata.
   * @param request The servlet request.
   * @param response The servlet response.
   * @return The binding or null if none.
   */
  private Object binding(
      ResourceGeneratorMetadata metadata, ResourceGeneratorParameter parameter, HttpServletRequest request,HttpServletResponse response) {
    try {
      // A Reader-typed parameter receives the whole request body as a String, not as a Reader. A
      // read failure is logged at finer and yields null.
      if (Reader.class == parameter.type()) {
        try {
          return streams.asString(request.getReader());
        } catch (IOException e) {
          log.finer("Could not read request body");
          log.finer(e);
          return null;
        }
      }
      // The response is passed through only when it really is a NormalizedServletResponse;
      // otherwise lookup continues below as for any other parameter.
      if (NormalizedServletResponse.class == parameter.type() && response instanceof NormalizedServletResponse){
        return response;
      }
      // An alias, when set, names the header or request parameter to read. For example, parameter
      // id aliased to X-Id reads X-Id.
      String requestParameterName = parameter.aliasing() != null ? parameter.aliasing() : parameter.name();
      // HEADER parameters read a request header; every other kind reads request.getParameter,
      // which covers query and form values.
      String value =
          ResourceGeneratorParameter.Kind.HEADER == parameter.kind()
              ? request.getHeader(requestParameterName)
              : request.getParameter(requestParameterName);
      // A missing value is bound as null without trying any conversion.
      if (null == value) {
        return null;
      }
      if (String.class == parameter.type()) {
        return value;
      }
      // Types other than String are converted through a public static valueOf(String). For
      // example, an Integer parameter with the value "42" becomes Integer.valueOf("42") = 42. A
      // type without such a method throws NoSuchMethodException, which the outer catch turns into
      // a null binding.
      Method valueOfMethod = parameter.type().getMethod("valueOf", String.class);
      try {
        return valueOfMethod.invoke(parameter.type(), value);
      } catch (InvocationTargetException ex) {
        throw new BadRequestException(
                Level.FINER,
                ex,
                Reason.reason("request", new TranslatableMessage(ex.getCause().toString())));
      }
    } catch (NoSuchMethodException
        | SecurityException
        | IllegalAccessException
        | IllegalArgumentException e) {
      // Reflection and argument failures are logged at fine only, and the parameter is bound as
      // null.
      log.fine("Exception binding parameters to JavaScript resource.");
      log.fine(e);
    }
    return null;
  }
}
