/*
 * Abstract response holder: subclasses supply the headers, body bytes and file details. This class
 * keeps the status code and turns the body into JSON through the parser given at construction.
 * Both decode methods read getData, decode the bytes as UTF-8 and hand the text to that parser.
 */
package com.raldelio.ondagocommon.network;

import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;

import java.nio.charset.Charset;
import java.util.Map;

@Deprecated
public abstract class NetworkResponse {

	private int statusCode;
	
	private final JSONParser jsonParser;
	
	public NetworkResponse(JSONParser jsonParser) {
		super();
		// Holds -1 until setStatusCode is called.
		this.statusCode = -1;
		this.jsonParser = jsonParser;
	}

	public abstract Map<String, String> getHeaders();
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public abstract String getFilePath();

	public abstract void setFilePath(String downloadedFilePath);

	public abstract byte[] getData();

	public JSONMap decodeJSONMap() {
		byte[] data = this.getData();
		// A null body yields null without calling the parser.
		if( null != data ) {
			String stringDecoded = new String(data, Charset.forName("UTF-8"));
			return jsonParser.parseObject(stringDecoded);
		}
		return null;
	}

	public JSONList decodeJSONList() {
		byte[] data = this.getData();
		if( null != data ) {

			String stringDecoded = new String(data, Charset.forName("UTF-8"));
			return jsonParser.parseArray(stringDecoded);
		}
		return null;
	}

	public abstract Object getFileInfo();
}
