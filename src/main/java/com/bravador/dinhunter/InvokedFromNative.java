/*
 * Method-only marker annotation, recorded in class files but not visible through reflection.
 */
package com.bravador.dinhunter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface InvokedFromNative {
}
