// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.annotation;

import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceConfig {
	String act();

	String description() default "";

	String[] importantParameters() default {};

	String[] minorParameters() default {};

	String[] returnParameters() default {};

	CryptEnum requestEncrypt() default CryptEnum.PLAIN;

	CryptEnum responseEncrypt() default CryptEnum.PLAIN;

	ResponseTypeEnum responseType() default ResponseTypeEnum.NO_DATA_JSON;

	ParameterWrapperTypeEnum parametersWrapperType() default ParameterWrapperTypeEnum.SIMPLE_MAP;

	TerminalTypeEnum terminalType() default TerminalTypeEnum.WEB;

	LoginEnum requireLogin() default LoginEnum.REQUIRE;

	Field[] validateParameters() default {};
}
