package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base of the services: execute runs the public method whose {@link ServiceMethod} names the
 * fun's function, with (Fun, ExecutionContext) arguments; the write methods stream the response
 * through the printer of the call.
 */
public abstract class KokosService {

    private OutputStream out;
    private TelbetixDataStructurePrinter printer;

    public void execute(Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer) throws Exception {
        this.out = out;
        this.printer = printer;
        for (Method method : getClass().getMethods()) {
            ServiceMethod serviceMethod = method.getAnnotation(ServiceMethod.class);
            if (serviceMethod != null && serviceMethod.value().equals(fun.getFunction())) {
                try {
                    method.invoke(this, fun, context);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Exception cause) {
                        throw cause;
                    }
                    throw e;
                }
                return;
            }
        }
        throw new Exception("Function " + fun.getFunction() + " not found in service " + fun.getService());
    }

    protected void writeMessage(TelbetixMessage message) {
        printer.printMessage(message);
    }

    protected void writeDataNode(TelbetixDataNode node, boolean hasChildren) throws Exception {
        printer.printTelbetixDataNode(out, node, hasChildren);
    }

    protected void writeDataColumn(TelbetixDataColumn column) throws Exception {
        printer.printTelbetixDataColumn(out, column);
    }

    protected void writeDataRow(TelbetixDataRow row) throws Exception {
        printer.printTelbetixDataRow(out, row);
    }
}
