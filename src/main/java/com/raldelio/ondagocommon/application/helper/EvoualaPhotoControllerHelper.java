/*
 * Binds the photo gallery helper to one form field whose value lives in a JSON data map. Added
 * photos are only appended to the gallery row. Removal looks up the field value, turns it into a
 * list of bitmaps, and drops the entry at the touched index from both that list and the row.
 */
package com.raldelio.ondagocommon.application.helper;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.controller.form.FormValueTransformerFactory;
import com.raldelio.ondagocommon.controller.form.FormValueTransformerSpec;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;

import java.util.List;

public class EvoualaPhotoControllerHelper extends BasePhotoControllerHelper {

    /**
     * Form record; the field value is read from its "properties" map when present, otherwise from
     * the map itself.
     */
    private final JSONMap data;
    private final FormField field;
    private FormValueTransformerFactory formValueTransformerFactory;
    private final VSLImageGalleryRow row;

    public
    //---
    EvoualaPhotoControllerHelper(ResourceManager resourceManager,
                                 AlertManager alertManager,
                                 CameraManager cameraManager,
                                 FormValueTransformerFactory formValueTransformerFactory,
                                 VSLImageGalleryRow vslImageGallery,
                                 JSONMap data,
                                 FormField field,
                                 GenericBitmapFactory bitmapFactory,
                                 AsyncManager asyncManager)
        //---
    {
        super(resourceManager, alertManager, cameraManager, vslImageGallery, bitmapFactory, asyncManager);
        this.formValueTransformerFactory = formValueTransformerFactory;
        this.data = data;
        this.field = field;
        // The same row passed to the base class, kept here to add and remove images.
        this.row = vslImageGallery;
    }

    @Override
    protected void saveAddedPhoto(GenericBitmap photo) {
        // Only the row is updated; data is not written here.
        row.addImage(photo);
    }

    @Override
    protected void
    //---
    removePhoto(final int index) {
        // A "properties" entry takes precedence, and the field id is looked up directly in data
        // only when that entry is null or absent.
        FormModelObject properties = (FormModelObject) data.get("properties");
        Object value;
        if(properties != null)
        { value = properties.get(field.getId()); }
        else {
            value = data.get(field.getId());
        }
        FormValueTransformerSpec valueTransformerSpec = field.getValueTransformerSpec();
        final FormValueTransformer valueTransformer = formValueTransformerFactory.create(valueTransformerSpec);
        List<GenericBitmap> bitmaps = null;
        // With a transformer, the stored value is converted through toUIValue. Without one, the
        // raw value is used only if it is already a List; otherwise nothing is removed.
        if (valueTransformer != null) {
            bitmaps = (List<GenericBitmap>) valueTransformer.toUIValue(value, null);
        } else {
            if (value instanceof List) {
                bitmaps = (List<GenericBitmap>) value;
            }
        }
        // An index at or beyond the list size changes nothing. For example, with three photos,
        // index 3 is skipped, while index 2 removes the last photo from both the list and the row.
        if (bitmaps != null && index < bitmaps.size()) {
            bitmaps.remove(index);
            row.removeImage(index);

        }
    }

    @Override
    public void loadPhotos() {

    }
}
