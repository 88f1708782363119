// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.annotation;

import com.framework.enumeration.FieldTypeEnum;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Field {
	String fieldName();

	FieldTypeEnum fieldType();

	String description() default "";
}
