/*
 * Declares an empty class with no fields or methods.
 */
package com.taobao.metaq.client.util;

public class MetaClientLoggerUtil {

}
