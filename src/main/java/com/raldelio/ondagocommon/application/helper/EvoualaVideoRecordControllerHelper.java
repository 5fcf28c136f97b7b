/*
 * Binds the video gallery helper to one form field stored in a JSON data map. A recorded or chosen
 * video is only added to the row. Removal clears the row only when the field's transformed value
 * yields a non-null file.
 */
package com.raldelio.ondagocommon.application.helper;

import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.controller.form.FormValueTransformerFactory;
import com.raldelio.ondagocommon.controller.form.FormValueTransformerSpec;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.file.GenericFile;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;

public class EvoualaVideoRecordControllerHelper extends BaseVideoRecordControllerHelper{

    /**
     * Field values are read from its "properties" map when present, otherwise from the map itself.
     */
    private final JSONMap data;
    private final FormField field;
    private FormValueTransformerFactory formValueTransformerFactory;
    private final VSLVideoRecordGalleryRow row;
    private final FileManager fileManager;

    public
    //---
    EvoualaVideoRecordControllerHelper(ResourceManager resourceManager,
                                       AlertManager alertManager,
                                       CameraManager cameraManager,
                                       FormValueTransformerFactory formValueTransformerFactory,
                                       VSLVideoRecordGalleryRow vslVideoRecordGallery,
                                       JSONMap data,
                                       FormField field,
                                       FileManager fileManager)
        //---
    {
        super(resourceManager, alertManager, cameraManager, vslVideoRecordGallery);
        this.formValueTransformerFactory = formValueTransformerFactory;
        this.data = data;
        this.field = field;
        this.row = vslVideoRecordGallery;
        this.fileManager = fileManager ;
    }

    @Override
    protected void
    //---
    saveAddedVideo(GenericFile video) {
        // Only the row is updated; data is not written here.
        row.addVideo(video);
    }

    @Override
    public void
    //---
    loadVideos() {

    }

    @Override
    protected void
    //---
    removeVideo() {

        // The "properties" entry takes precedence over a direct lookup of the field id in data.
        FormModelObject properties = (FormModelObject) data.get("properties");
        Object value;
        if(properties != null)
        { value = properties.get(field.getId()); }
        else {
            value = data.get(field.getId());
        }
        // The transformer is built from the field's spec on each removal.
        FormValueTransformerSpec valueTransformerSpec = field.getValueTransformerSpec();
        final FormValueTransformer valueTransformer = formValueTransformerFactory.create(valueTransformerSpec);
        GenericFile video = null;
        // Only a transformer can produce the file; without one, video stays null and the row is
        // left as is.
        if (valueTransformer != null) {
            video = (GenericFile) valueTransformer.toUIValue(value, null);
        }
        // A non-null file clears both the displayed video and the row's value; the data map itself
        // is not changed here.
        if (video != null) {
            row.removeVideo();
            row.setValue(null);
        }
    }
}
