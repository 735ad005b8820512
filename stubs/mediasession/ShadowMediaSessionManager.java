/*
 * Runs each media session wholly in process; nothing here reaches Android's system media session
 * service, which the real class asks to create sessions.
 */
package mediasession;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Android's media session service, which Robolectric does not link to its
 * controllers. In process, a session keeps what it is set to and its controllers read it back;
 * a controller's transport calls reach the session's callback; new metadata and the session's
 * end reach the controllers' callbacks.
 */
@Implements(MediaSessionManager.class)
public class ShadowMediaSessionManager
{
    /**
     * The constructor ignores the context and keeps no service connection, unlike Android's, which
     * looks up the system media session service.
     */
    @Implementation
    protected void __constructor__(Context context)
    {
    }

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo)
    {
        Map<String, Object> values = new HashMap<>();
        List<ISessionControllerCallback> controllerCallbacks = new CopyOnWriteArrayList<>();
        Binder binder = new Binder();
        ISessionController controller = proxy(ISessionController.class, (name, args) -> {
            if (name.equals("asBinder"))
            {
                return binder;
            }
            if (name.startsWith("get"))
            {
                return values.get(name.substring(3));
            }
            if (name.equals("registerCallback"))
            {
                return controllerCallbacks.add((ISessionControllerCallback) args[1]);
            }
            if (name.equals("unregisterCallback"))
            {
                return controllerCallbacks.remove(args[0]);
            }
            if (name.equals("sendMediaButton"))
            {
                // The service hands a controller's key event to the session as a media button intent.
                name = "mediaButtonFromController";
                args[1] = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]);
            }
            // x(packageName, args...) and sendX(packageName, args...) call onX(packageName, pid, uid, args...).
            String target = ("on" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).replace("onSend", "on");
            for (Method method : MediaSession.CallbackStub.class.getMethods())
            {
                if (method.getName().equals(target) && method.getParameterCount() == args.length + 2)
                {
                    Object[] callArgs = new Object[args.length + 2];
                    callArgs[0] = args[0];
                    // The pid and uid are always this process's own, where the real service passes
                    // the calling controller's.
                    callArgs[1] = Process.myPid();
                    callArgs[2] = Process.myUid();
                    System.arraycopy(args, 1, callArgs, 3, args.length - 1);
                    method.invoke(callback, callArgs);
                }
            }
            return null;
        });
        binder.attachInterface(controller, "android.media.session.ISessionController");
        return proxy(ISession.class, (name, args) -> {
            if (name.startsWith("set"))
            {
                values.put(name.substring(3), args[0]);
            }
            for (ISessionControllerCallback controllerCallback : controllerCallbacks)
            {
                if (name.equals("setMetadata"))
                {
                    controllerCallback.onMetadataChanged((MediaMetadata) args[0]);
                }
                if (name.equals("destroySession"))
                {
                    controllerCallback.onSessionDestroyed();
                }
            }
            return name.equals("getController") ? controller : null;
        });
    }

    /** Lets the real MediaController run in place of Robolectric's shadow. */
    @Implements(MediaController.class)
    public static class ShadowMediaController
    {
    }

    private interface Call
    {
        Object answer(String name, Object[] args) throws Exception;
    }

    private static <T> T proxy(Class<T> type, Call call)
    {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
            {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            }
            Object result = call.answer(method.getName(), args == null ? new Object[0] : args);
            Class<?> returnType = method.getReturnType();
            if (result instanceof Integer && returnType == long.class)
            {
                return ((Integer) result).longValue();
            }
            return result == null && returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : result;
        }));
    }
}
