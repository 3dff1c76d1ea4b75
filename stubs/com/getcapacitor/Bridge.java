// Stand-in for Capacitor's Bridge (the real library builds only with Android's Gradle plugin).
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Holds one instance of each registered plugin and runs the web layer's calls on them. */
public class Bridge {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Context context, List<Class<? extends Plugin>> pluginClasses) {
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.context = context;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), exception);
            }
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Runs pluginName.methodName with the JSON options, as the web layer's call does. */
    public PluginCall call(String pluginName, String methodName, String options) throws JSONException {
        PluginCall call = new PluginCall(new JSONObject(options));
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        if (plugin != null) {
            try {
                method = plugin.getClass().getMethod(methodName, PluginCall.class);
            } catch (NoSuchMethodException ignored) {}
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject(pluginName + "." + methodName + " is not implemented.", "UNIMPLEMENTED");
            return call;
        }
        try {
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
        return call;
    }
}
