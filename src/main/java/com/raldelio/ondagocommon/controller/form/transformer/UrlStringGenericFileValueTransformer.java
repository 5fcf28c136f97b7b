/*
 * Converts between a stored file URL and a GenericFile for the form. Files are built through the
 * GenericFileFactory, and new ones are persisted through the AssetManager.
 */
package com.raldelio.ondagocommon.controller.form.transformer;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.file.GenericFile;
import com.raldelio.ondagocommon.file.GenericFileFactory;

public class UrlStringGenericFileValueTransformer implements FormValueTransformer<String, GenericFile> {
	private GenericFileFactory genericFileFactory;
	private AssetManager assetManager;
	
	public UrlStringGenericFileValueTransformer(GenericFileFactory genericFileFactory, AssetManager assetManager) {
		this.genericFileFactory = genericFileFactory;
		this.assetManager = assetManager;
	}
	
	@Override
	public GenericFile toUIValue(String input, String name) {
		// A null URL gives no file; any other string goes to the factory.
		if (input == null) {
			return null;
		}
		return genericFileFactory.createFileFromURL(input);
	}

	@Override
	public String toModelValue(String input, GenericFile output, String name) {
		//if there's no url saved for the local file yet, save it, then use that
		if (output.getUrl() == null) {
			String url = "recordings://" + output.getId();
			assetManager.saveLocalAsset(url, output.getBytes());
			return url;
		} else {
			//otherwise, return the existing path
			return output.getUrl();
		}	
	}

	@Override
	public String toStringValue(String input, String name) {
		return input;
	}
}
