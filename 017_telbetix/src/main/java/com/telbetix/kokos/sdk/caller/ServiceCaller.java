package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ExceptionUtils;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinterManager;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a fun to a handler through the Registry, runs the handler's authorization service first
 * when one is configured, then executes the fun either on another micro executor or by reflection
 * in this one.
 */
public class ServiceCaller implements IServiceCaller {

  static private final Logger LOGGER = LoggerFactory.getLogger(ServiceCaller.class.getName());

  /**
   * Services listed here skip the lookup by target object, so they resolve only by service name,
   * default handler or current executor.
   */
  private static final List<String> SCH_BLACKLIST = List.of("KS_203_01", "*SCO");
  private static final String OG_TYPE = "OG";
  private static final String CONFIGURATION_TYPE = "CF";
  private static final String KOKOS_OBJECT_TYPE = "OK";

  private static final String AUTH_SUCCESS = "OK";

  public static final String DEFAULT_SERVICES_PACKAGE = "com.telbetix.kokos.service";
  public static final String KOKOS_PROXY_SERVICE = "KokosFallbackServiceImpl";

  private String servicePackage = DEFAULT_SERVICES_PACKAGE;

  @Override
  public void dispatch(
        Fun fun, ExecutionContext context, OutputStream out,
        boolean coreResponse) throws Exception {
    // Plain dispatch is synchronous and passes a null timeout, so handleFun falls back to the
    // configured execution timeout.
    dispatch(fun, context, out, false, coreResponse, null);
  }

  @Override
  public void dispatchWithTimeout(
        Fun fun, ExecutionContext context, OutputStream out,
        boolean coreResponse, Integer timeout) throws Exception {
    dispatch(fun, context, out, false, coreResponse, timeout);
  }

  /**
   * Dispatch the input fun
   * @param fun for submission
   * @param context execution context
   * @param out output stream for execution result
   */
  @Override
  public void dispatchAsync(
        Fun fun, ExecutionContext context, OutputStream out,
        boolean coreResponse) throws Exception {
    dispatch(fun, context, out, true, coreResponse, null);
  }

  @Override
  public void changeServicePackage(String servicePackage) {
    // Applies only to local execution; the service class name and the fallback class are both
    // resolved inside this package.
    this.servicePackage = servicePackage;
  }

  /**
   * Dispatch the input fun
   * @param fun for submission
   * @param context execution context
   * @param out output stream for execution result
   */
  private void dispatch(
        Fun fun, ExecutionContext context, OutputStream out,
        Boolean async, Boolean coreResponse, Integer timeout) throws Exception {
    TelbetixDataStructurePrinter printer =
            TelbetixDataStructurePrinterManager.createPrinter(coreResponse, context.getLanguage());

    // Get Handler from Registry
    String handler = null;
    // The span covers only handler resolution; authorization and execution are traced separately.
    try(TelbetixSpan span = new TelbetixSpan()) {
      span.startSpan("Get Handler from Registry");
      Registry registry = context.getApp().getRegistry();

      // First check if service name is an alias
      if (registry.getAliases().containsKey(fun.getService())) {
        String serviceName = registry.getAliases().get(fun.getService());
        // containsKey was true, so a null here means the alias is mapped to null rather than
        // missing.
        if (serviceName == null) {
          throw new Exception("Mapping between alias (" + fun.getService() + ") " + "and service not exist");
        }
        // The rewritten name on the fun is used by every later lookup, by authorization and by
        // Class.forName.
        fun.setService(serviceName);
      }

      // Check if target(s) is (are) OG or CF.
      if (!SCH_BLACKLIST.contains(fun.getService()) && fun.getObj1() != null && !fun.getObj1().isEmpty()) {
        // Compose target key to find target handler
        String entityKey = OG_TYPE.equals(fun.getObj1().getT()) ?
                fun.getObj1().getK() :
                fun.getObj1().getT() + fun.getObj1().getP();
        handler = registry.getEntities().get(entityKey);
      }
      // Fallback order is entity handler, then service handler, then default handler, then this
      // executor's id, so handler is never null after this block.
      if (handler == null) {
        handler = registry.getServices().get(fun.getService());
      }
      if (handler == null) {
        // if a default handler is set we use it for fun without an handler
        // else we use current ME
        if (registry.getDefaultHandler() != null && !registry.getDefaultHandler().isBlank()) {
          handler = registry.getDefaultHandler();
        } else {
          handler = MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId();
        }
      }
    }

    // Authorization runs before execution, and a failure still yields a complete data structure
    // with init, error message and finalization.
    String authResult = checkServiceAuthorization(fun, context, timeout);
    if (!authResult.equals(AUTH_SUCCESS)) {
      printer.printTelbetixDataStructureInitialization(out, fun);
      printer.printMessage(TelbetixMessageBuilder
              .builder()
              .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
              .mode(TelbetixMessage.TelbetixMessageMode.PN)
              .message(authResult)
              .build());
      printer.printTelbetixDataStructureFinalization(out, fun);
    } else {
      handleFun(fun, context, out, printer, handler, async, coreResponse, timeout);
    }
  }

  private void handleFun(Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer,
                         String handler, boolean async, Boolean coreResponse, Integer timeout) throws Exception {


    // get execution timeout from Configuration
    if (BatchUtils.isBatch(context) && timeout == null) {
      timeout = MicroExecutorBaseConfiguration.getInstance().getFunBatchExecutionTimeout();
    } else if (timeout == null){
      timeout = MicroExecutorBaseConfiguration.getInstance().getFunExecutionTimeout();
    }


    // CASE 1 ::: The service must be call on another micro executor
    if (handler != null && !handler.equals(MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId())) {
      try (TelbetixSpan externalServiceSpan = new TelbetixSpan()) {
        externalServiceSpan.startSpan("Handle Service Calling External ME");
        try {
          TimedExecutor.execute(() -> {
            try {
              if (async) {
                new MicroExecutorBatchServiceCaller().dispatch(handler, fun, context, out);
              } else {
                new MicroExecutorServiceCaller().dispatch(handler, fun, context, out, coreResponse);
              }
            } catch (MicroExecutorServiceCallerException e) {
              // A remote caller error is turned into a printed error message instead of
              // propagating, so the caller still gets a well-formed response.
              try {
                printer.printTelbetixDataStructureInitialization(out, fun);
                printException(printer, e.getCause() != null ? e.getCause() : e);
                printer.printTelbetixDataStructureFinalization(out, fun);
              } catch (Exception ex) {
                throw new RuntimeException(ex);
              }
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          }, timeout);
        } catch (TimeoutException e) {
          printer.printTelbetixDataStructureInitialization(out, fun);
          printException(printer, e.getCause() != null ? e.getCause() : e);
          printer.printTelbetixDataStructureFinalization(out, fun);
        }
      }

      // CASE 2 ::: The service must be handled in current micro executor
    } else {

      try (TelbetixSpan internalServiceSpan = new TelbetixSpan()) {
        internalServiceSpan.startSpan("Handle Service Internally");
        try (TelbetixSpan printInitSpan = new TelbetixSpan()) {
          printInitSpan.startSpan("Print TelbetixDS Initialization");
          // Initialization is printed before the class lookup, so every path below ends with the
          // finalization in finally.
          printer.printTelbetixDataStructureInitialization(out, fun);
        }
        try (TelbetixSpan classForNameSpan = new TelbetixSpan();
             TelbetixSpan executeWithReflectionSpan = new TelbetixSpan()) {
          classForNameSpan.startSpan("Service Class.forName()");
          Class<? extends KokosService> serviceClass =
                  (Class<? extends KokosService>) Class.forName(
                          servicePackage + "." + fun.getService());
          classForNameSpan.endSpan();

          executeWithReflectionSpan.startSpan("Call execute method with reflection");
          TimedExecutor.execute(() -> {
            try {
              executeService(serviceClass, fun, context, out, printer);
            } catch (Exception ex) {
              throw new RuntimeException(ex);
            }
          }, timeout);
          executeWithReflectionSpan.endSpan();
        } catch (ClassNotFoundException e) {
          try {
            Class<? extends KokosService> serviceClass =
                    (Class<? extends KokosService>) Class.forName(servicePackage + "." + KOKOS_PROXY_SERVICE);
            TimedExecutor.execute(() -> {
              try {
                executeService(serviceClass, fun, context, out, printer);
              } catch (Exception ex) {
                throw new RuntimeException(ex);
              }
            }, timeout);
          } catch (Exception fallbackServiceException) {
            printException(printer, fallbackServiceException.getCause() != null ? fallbackServiceException.getCause() : fallbackServiceException);
          }
        } catch (Exception e) {
          // Errors from the service, including timeouts, become an error message inside the
          // already opened structure.
          printException(printer, e.getCause() != null ? e.getCause() : e);
        } finally {
          try (TelbetixSpan printFinalizationSpan = new TelbetixSpan()) {
            printFinalizationSpan.startSpan("Print TelbetixDS Finalization");
            printer.printTelbetixDataStructureFinalization(out, fun);
          }
        }
      }
    }
  }

  /**
   * Check if there are Authorizations services configured in the Registry fo a specific service
   * The method will intercept a call specific callback for each service that in Registry has a dedicated Authorization Service
   * @param fun
   * @param context
   * @param timeout
   * @return the first message of the Authorization Service feedback, or AUTH_SUCCESS if no Authorization Service is configured
   * @throws Exception
   */
  private String checkServiceAuthorization(Fun fun, ExecutionContext context, Integer timeout) throws Exception {
    // Returns AUTH_SUCCESS when no authorization service is mapped for this service or the mapping
    // is blank.
    String service = fun.getService();
    Registry registry = context.getApp().getRegistry();
    String authService = registry.getAuthorizations().get(service);
    if (authService != null && !authService.trim().isEmpty()) {

      // if there is callback external auth service check user permission
      String username =context.getUser().getUsername().trim().toUpperCase();
      // The auth service handler comes only from the service mapping; a null handler makes
      // handleFun run it locally.
      String authServiceHandler = registry.getServices().get(authService);
      // The request is built from the catalogue template with auth service, upper-cased trimmed
      // user name, target service and the original fun.
      Fun authFun = Fun.fromString(String.format(FunCatalogue.SERVICE_AUTHORIZATION_FUN.getFun(), authService, username, service, fun));
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      // To exclude this feedback from the real one, will use a separate printer
      TelbetixDataStructurePrinter printer = new TelbetixDataStructurePrinter();
      // Runs synchronously, without coreResponse, and with the same timeout as the main call.
      handleFun(authFun, context, stream, printer, authServiceHandler, false, false, timeout);

      TelbetixFeedback fbk = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixFeedback.class);
      // The first feedback message is the result; any text other than AUTH_SUCCESS is shown to the
      // user as an error.
      return fbk.getMessages().getFirst().getMessage();
    }
    return AUTH_SUCCESS;
  }

  /**
   * Print the exception concatenating all the cause recursively
   * @param printer receive to overwrite default print
   * @param e thrown exception
   */
  private void printException(TelbetixDataStructurePrinter printer, Throwable e) {
    printer.printMessage(TelbetixMessageBuilder
            .builder()
            .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
            .mode(TelbetixMessage.TelbetixMessageMode.PN)
            .message(ExceptionUtils.concatenateAllCause(e))
            .build());

    LOGGER.error(e.getMessage(), e);
  }

  /**
   * Executes the service using reflection
   * @param serviceClass to be called
   * @param fun request
   * @param context execution context
   * @param out output stream
   * @throws Exception if an error occurs
   */
  protected void executeService(Class<? extends KokosService> serviceClass, Fun fun, ExecutionContext context,
                                OutputStream out, TelbetixDataStructurePrinter printer) throws Exception{
    Method method = serviceClass.getMethod("execute",
          Fun.class,
          ExecutionContext.class,
          OutputStream.class,
          TelbetixDataStructurePrinter.class);
    // Services need a public no-argument constructor and a public execute method with exactly this
    // signature; a new instance is created per call.
    Object instance = serviceClass.getDeclaredConstructor().newInstance();
    method.invoke(instance, fun, context, out, printer);
  }

}
