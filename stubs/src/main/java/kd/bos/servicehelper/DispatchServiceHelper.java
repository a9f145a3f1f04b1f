// Stand-in of the host platform: calls a service of an application, found by the convention
// kd.<cloud>.<app>.mservice.<service>Impl.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        try {
            // Unlike platform dispatch, this reflects on a local class and calls the first method
            // matching name and argument count.
            Class<?> impl = Class.forName("kd." + cloud + "." + app + ".mservice." + service + "Impl");
            for (Method m : impl.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(impl.newInstance(), args);
                }
            }
            throw new KDBizException("No method " + method + " in service " + service);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                : new KDBizException(e.getCause().toString());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
    }
}
