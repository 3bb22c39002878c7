package com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson;

import com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson.reflect.TypeToken;

/**  Creates type adapters for set of related types. Type adapter factories are useful when an annotation should trigger the creation of a type adapter, for example to configure how fields are named: <pre>   {@code    public final class FieldNamingAdapterFactory implements TypeAdapterFactory {    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {   Class<T> rawType = (Class<T>) type.getRawType();  for (Field field : rawType.getFields()) {   FieldNamePrefix fieldNamePrefix = field.getAnnotation(FieldNamePrefix.class);   if (fieldNamePrefix == null) {   continue;  }    field.setAccessible(true);   String prefix = fieldNamePrefix.value();   String prefixedName = prefix + field.getName();   field.setName(prefixedName);  }    // this factory doesn't actually create adapters  return null;  }  }} </pre>In this example, we go through all the fields of the user's POJOs setting prefixes on their names. We could do this with a reflection-based type adapter, but that might perform poorly. Instead, our factory iterates through the user's fields a single time, and permanently alters them. Register a type adapter factory using {@link com.google.gson.GsonBuilder#registerTypeAdapterFactory}. Generally factories will have precedence over the default type adapters. */
public interface TypeAdapterFactory {

    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
