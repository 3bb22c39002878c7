package com.taobao.pandora;

import com.taobao.pandora.api.CommandProvider;
import com.taobao.pandora.common.domain.ModuleStatus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Stand-in for the Pandora container's command host (the container can't be had here): runs a
 * command line, "command arg...", against a {@link CommandProvider} as the host would ("help" and
 * "help topic" ask getHelp, "status" asks _status, any other command calls the provider's method
 * "_command" with the arguments as strings), or against a class of QoS commands, whose static
 * method of the command's name it calls. The answer is the method's result as text.
 */
public class PandoraCommandHost {

    public static String execute(CommandProvider provider, String commandLine) throws Exception {
        String[] words = commandLine.trim().split("\\s+");
        if (words[0].equals("help")) {
            return words.length > 1 ? provider.getHelp(words[1]) : provider.getHelp();
        }
        if (words[0].equals("status")) {
            ModuleStatus status = provider._status();
            return status == null ? "no status" : status.toString();
        }
        return call(provider.getClass(), provider, "_" + words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public static String execute(Class<?> commands, String commandLine) throws Exception {
        String[] words = commandLine.trim().split("\\s+");
        return call(commands, null, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private static String call(Class<?> type, Object target, String name, String[] args) throws Exception {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && (target != null || Modifier.isStatic(method.getModifiers()))
                    && Arrays.stream(method.getParameterTypes()).allMatch(String.class::equals)) {
                try {
                    return String.valueOf(method.invoke(target, (Object[]) args));
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        return "unknown command: " + name + " with " + args.length + " arguments";
    }
}
