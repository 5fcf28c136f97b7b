/*
 * Declares an empty marker annotation with default class retention and no target restriction.
 */
package com.raldelio.ondagocommon.annotation;

public @interface J2OBJC_GenerateProperties {
}
