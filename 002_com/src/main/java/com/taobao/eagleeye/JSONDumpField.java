package com.taobao.eagleeye;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention lets the annotation be read by reflection while the program runs. The target
 * limits it to field declarations.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})  
public @interface JSONDumpField {
	
	/**
	 * @return mapped name for the field in result json
	 */
	String name() default "";
	
	/**
	 * @return true if the field should be ignored
	 */
	boolean ignore() default false;
	
	/**
	 * @return the method name for field value getter
	 */
	String getterMethod() default "";
	
}
