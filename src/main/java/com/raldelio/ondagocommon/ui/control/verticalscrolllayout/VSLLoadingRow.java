/*
 * Adds nothing to VSLRow; only its type sets it apart.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

public class VSLLoadingRow extends VSLRow {
}
