/*
 * Grants reflective access by calling setAccessible(true) directly on the given member, for
 * runtimes before Java 9.
 */
package com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson.internal.reflect;

import java.lang.reflect.AccessibleObject;

/** {@link ReflectionAccessor} suitable for pre Java 9. */
final class PreJava9ReflectionAccessor extends ReflectionAccessor {

    @Override
    public void makeAccessible(AccessibleObject ao) {
        ao.setAccessible(true);
    }
}
