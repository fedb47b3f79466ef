/*
 * Runs a fun's service in the current process by loading a class named after the service from the
 * default services package and calling its execute method through reflection under a time limit.
 * All three dispatch entry points funnel into execute, the async one on a new virtual thread. The
 * output is framed: initialization is printed first, finalization in a finally block, and failures
 * become error messages between the two. If no class matches the service name, the fallback proxy
 * service class from the same package handles the fun instead.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.ExceptionUtils;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinterManager;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.io.OutputStream;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceCallerV3 implements IServiceCaller {

  static private final Logger LOGGER = LoggerFactory.getLogger(ServiceCallerV3.class.getName());

  @Override
  public void dispatch(
          Fun fun, ExecutionContext context, OutputStream out,
          boolean coreResponse) throws Exception {
    execute(fun, context, out, coreResponse);
  }

  @Override
  public void dispatchWithTimeout(
          Fun fun, ExecutionContext context, OutputStream out,
          boolean coreResponse, Integer timeout) throws Exception {
    // Takes the same path as dispatch, so the time limit used is the configured one that execute
    // picks.
    execute(fun, context, out, coreResponse);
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
          boolean coreResponse) {
    // Returns at once; any failure is rethrown on the virtual thread as a RuntimeException and
    // never reaches this caller.
    Thread.startVirtualThread(() -> {
      try {
        dispatch(fun, context, out, coreResponse);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  @Override
  public void changeServicePackage(String servicePackage) {
    // not care of this
  }

  private void execute(Fun fun, ExecutionContext context, OutputStream out,
                       boolean coreResponse) throws Exception {

    TelbetixDataStructurePrinter printer =
            TelbetixDataStructurePrinterManager.createPrinter(coreResponse, context.getLanguage());
    // Printed before any lookup so that the finalization in the finally block always has a
    // matching opening.
    printer.printTelbetixDataStructureInitialization(out, fun);
    int timeout;
    // Batch contexts get their own configured limit; every other context uses the ordinary fun
    // limit.
    if (BatchUtils.isBatch(context)) {
      timeout = MicroExecutorBaseConfiguration.getInstance().getFunBatchExecutionTimeout();
    } else {
      timeout = MicroExecutorBaseConfiguration.getInstance().getFunExecutionTimeout();
    }
    try {
      // For a service named Foo this loads com.telbetix.kokos.service.Foo.
      Class<? extends KokosService> serviceClass =
              (Class<? extends KokosService>) Class.forName(
                      ServiceCaller.DEFAULT_SERVICES_PACKAGE + "." + fun.getService());
      TimedExecutor.execute(() -> {
        try {
          executeService(serviceClass, fun, context, out, printer);
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }, timeout);
    } catch (ClassNotFoundException e) {
      try {
        Class<? extends KokosService> serviceClass =
                (Class<? extends KokosService>) Class.forName(ServiceCaller.DEFAULT_SERVICES_PACKAGE + "." + ServiceCaller.KOKOS_PROXY_SERVICE);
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
      // Errors thrown inside the lambda arrive wrapped in a RuntimeException, so one level of
      // cause is unwrapped to report the real error.
      printException(printer, e.getCause() != null ? e.getCause() : e);
    } finally {
      printer.printTelbetixDataStructureFinalization(out, fun);
    }
  }

  /**
   * Print the exception concatenating all the cause recursively
   * @param printer receive to overwrite default print
   * @param e thrown exception
   */
  private void printException(TelbetixDataStructurePrinter printer, Throwable e) {
    // The message text joins the whole cause chain, while the logger keeps the full stack trace.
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
    // The lookup needs a public execute with exactly these four parameter types, or getMethod
    // throws NoSuchMethodException.
    Method method = serviceClass.getMethod("execute",
            Fun.class,
            ExecutionContext.class,
            OutputStream.class,
            TelbetixDataStructurePrinter.class);
    // A fresh instance is built for every call through the public no-argument constructor, so no
    // state is shared between calls.
    Object instance = serviceClass.getDeclaredConstructor().newInstance();
    method.invoke(instance, fun, context, out, printer);
  }

}
