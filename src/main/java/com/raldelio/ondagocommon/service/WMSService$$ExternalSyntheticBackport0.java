/*
 * Declares an empty final class with no members in this package.
 */
package com.raldelio.ondagocommon.service;

public final class WMSService$$ExternalSyntheticBackport0 {
}
