/*
 * Builds a form value transformer from a FormValueTransformerSpec by switching on the spec's type
 * and creating the matching transformer class. The four collaborators given to the constructor are
 * kept for the factory's life and passed only to the transformers that need them. The bitmap
 * factory and asset manager go to the three bitmap transformers, the file factory and asset
 * manager go to the file transformer, and the date formatter goes to the epoch-to-string
 * transformer. DATE_STRING_TO_LONG is the only case that reads further settings from the spec, its
 * two date format strings. Each call to create builds a new transformer, and nothing is cached
 * between calls.
 */
package com.raldelio.ondagocommon.controller.form;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.controller.form.transformer.DateEpochToStringValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.DateStringToLongTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.DoubleRowValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.ForeignListValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.IntegerRowValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.LongRowValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.MapStyleStrokeColorValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.MultiValueStringValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.MultiselectToStringValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.RatingRowValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.UrlMultiDynamicValueGenericBitmapValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.UrlStringGenericBitmapValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.UrlStringGenericFileValueTransformer;
import com.raldelio.ondagocommon.controller.form.transformer.UrlStringListGenericBitmapValueTransformer;
import com.raldelio.ondagocommon.file.GenericFileFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;

public class FormValueTransformerFactory {
    private final DateFormatter dateFormatter;
    private final GenericBitmapFactory bitmapFactory;
    private final AssetManager assetManager;
    private final GenericFileFactory fileFactory;

    public FormValueTransformerFactory(DateFormatter dateFormatter,
                                       GenericBitmapFactory bitmapFactory,
                                       AssetManager assetManager,
                                       GenericFileFactory fileFactory) {
        this.dateFormatter = dateFormatter;
        this.bitmapFactory = bitmapFactory;
        this.assetManager = assetManager;
        this.fileFactory = fileFactory;
    }

    /**
     * Returns null for a null spec. The generic T is inferred from the call site, so a caller can
     * assign the result straight to a specific transformer type without writing its own cast.
     */
    public <T extends FormValueTransformer<?, ?>> T create(FormValueTransformerSpec spec) {
        Object transformer = null;

        if (spec != null) {

            // A spec whose type is null makes this enum switch throw NullPointerException, so
            // create does not return null in that case.
            switch (spec.getType()) {
                case INTEGER:
                    transformer = new IntegerRowValueTransformer();
                    break;
                case LONG:
                    transformer = new LongRowValueTransformer();
                    break;
                case RATING:
                    transformer = new RatingRowValueTransformer();
                    break;
                case MULTI_SELECT_TO_STRING:
                    transformer = new MultiselectToStringValueTransformer();
                    break;
                case MULTI_VALUE_TO_STRING:
                    transformer = new MultiValueStringValueTransformer();
                    break;
                case URL_STRING_TO_GENERIC_BITMAP:
                    transformer = new UrlStringGenericBitmapValueTransformer(bitmapFactory, assetManager);
                    break;
                case URL_STRING_TO_GENERIC_FILE:
                    transformer = new UrlStringGenericFileValueTransformer(fileFactory, assetManager);
                    break;
                case DATE_EPOCH_TO_STRING:
                    transformer = new DateEpochToStringValueTransformer(dateFormatter);
                    break;
                case FOREIGN_LIST:
                    transformer = new ForeignListValueTransformer();
                    break;
                case MAP_STYLE_STROKE_COLOR:
                    transformer = new MapStyleStrokeColorValueTransformer();
                    break;
                // Only this case reads format strings from the spec. They are filled in by
                // FormValueTransformerSpec.dateStringToLongSpec and stay null on a spec built with
                // the plain constructor.
                case DATE_STRING_TO_LONG:
                    transformer = new DateStringToLongTransformer(
                            spec.getParseDateFormat()
                            , spec.getStringOutputDateFormat()
                    );
                    break;
                case URL_STRING_LIST_TO_GENERIC_BITMAP:
                    transformer = new UrlStringListGenericBitmapValueTransformer(bitmapFactory, assetManager);
                    break;
                case URL_MULTI_DYNAMIC_VALUE_TO_GENERIC_BITMAP:
                    transformer = new UrlMultiDynamicValueGenericBitmapValueTransformer(bitmapFactory, assetManager);
                    break;
                case DOUBLE:
                    transformer = new DoubleRowValueTransformer();
                    break;
                // Any type without a case above leaves transformer as null, and that null is what
                // gets handed to the cast below.
                default:
                    break;
            }

            // The transformer is held as Object so that every branch can share one variable, and
            // it is cast once here to the caller's T.
            return UnsafeCastUtils.cast(transformer);
        }

        return null;
    }
}
