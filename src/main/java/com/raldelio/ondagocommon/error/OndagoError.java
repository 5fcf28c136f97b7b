/*
 * Holds an error value: a code, an optional event, a detail message, optional sub errors and any
 * extra data object. All the shorter constructors chain into the five-argument one and pass null
 * for the parts they omit. The fields are final, and the sub-error list is copied on every read.
 */
package com.raldelio.ondagocommon.error;

import java.util.ArrayList;
import java.util.List;

/**
 * An error description returned by Services. Can either contain a general
 * message as error detail or sub errors providing more information
 * about the reason of the error.
 */
@Deprecated
public class OndagoError {

	private final String code;
	private final String detail;
	private final String event;
	private final List<OndagoError> subErrors;
	private final Object data;
	
	/**
	 * Leaves event, sub errors and data null.
	 */
	public OndagoError(String code, String detail){
		this(code, null, detail);
	}

	public OndagoError(String code, String event, String detail) {
		this(code, event, detail, null);
	}

	public OndagoError(String code, String event, String detail, Object data){
		this(code, event, detail, null, data);
	}
	
	public OndagoError(String code, String detail, List<OndagoError> subErrors){
		this(code, null, detail, subErrors, null);
	}
	
	public OndagoError(String code, String detail, List<OndagoError> subErrors, Object data){
		this(code, null, detail, subErrors, data);
	}
	
	public OndagoError(String code, String event, String detail, List<OndagoError> subErrors, Object data){
		super();
		this.code = code;
		this.event = event;
		this.detail = detail;
		this.subErrors = subErrors;
		this.data = data;
	}

	public String getCode() {
		return code;
	}

	public String getEvent() {
		return event;
	}

	public String getDetail() {
		return detail;
	}

	/**
	 * Returns a new list each time, and an empty one when none was given, so callers can change
	 * the result without touching this error.
	 */
	public List<OndagoError> getSubErrors() {
		if (subErrors == null) {
			return new ArrayList<OndagoError>();
		}
		return new ArrayList<OndagoError>(subErrors);
	}

	public Object getData() {
		return data;
	}

	@Override
	public int hashCode() {
		// The hash mixes code, data, detail and subErrors, with 31 as the multiplier and 0 for any
		// null field. For code "A" with all else null: 31+65=96, then 2976, then 92256, then
		// 2859936.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		result = prime * result + ((detail == null) ? 0 : detail.hashCode());
		result = prime * result
				+ ((subErrors == null) ? 0 : subErrors.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the same four fields as hashCode and leaves out event, so errors that differ
		// only in event are equal. It also needs the exact same class.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OndagoError other = (OndagoError) obj;
		if (code == null) {
			if (other.code != null)
				return false;
		} else if (!code.equals(other.code))
			return false;
		if (data == null) {
			if (other.data != null)
				return false;
		} else if (!data.equals(other.data))
			return false;
		if (detail == null) {
			if (other.detail != null)
				return false;
		} else if (!detail.equals(other.detail))
			return false;
		if (subErrors == null) {
			if (other.subErrors != null)
				return false;
		} else if (!subErrors.equals(other.subErrors))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Unlike equals, the text includes event.
		return "OndagoError{code='" + code + "', event='" + event + "', detail='" + detail
				+ "', subErrors=" + subErrors + ", data=" + data + "}";
	}

}
