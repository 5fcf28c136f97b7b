/*
 * Converts a tree of dynamic UI views to and from JSON maps. Reading dispatches on the "type"
 * string to one factory per view kind. Each factory first copies the shared id, visibility, custom
 * context and title, then its own fields, and layouts pass their "children" list to the list
 * overload of convert. Writing mirrors this: it puts the type tag and the shared fields, then
 * picks one subclass-specific toJSON overload through a chain of instanceof checks. When a view
 * kind is added, the type constants, the read dispatch and both instanceof chains must all be
 * updated together.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.dynamicview.DynamicView;
import com.raldelio.ondagocommon.model.dynamicview.DynamicViewButton;
import com.raldelio.ondagocommon.model.dynamicview.DynamicViewHorizontalLayout;
import com.raldelio.ondagocommon.model.dynamicview.DynamicViewImage;
import com.raldelio.ondagocommon.model.dynamicview.DynamicViewLabel;
import com.raldelio.ondagocommon.model.dynamicview.DynamicViewSpacer;
import com.raldelio.ondagocommon.model.dynamicview.DynamicViewTextInput;
import com.raldelio.ondagocommon.model.dynamicview.DynamicViewVerticalLayout;

import java.util.List;

public class V2DynamicViewConverter extends BaseConverter<DynamicView> {

    /**
     * Discriminator key. Its value selects the model subclass on read and is derived from the
     * subclass on write.
     */
    public static final String FIELD_TYPE = "type";
    public static final String TYPE_HORIZONTAL_LAYOUT = "horizontalLayout";
    public static final String TYPE_VERTICAL_LAYOUT = "verticalLayout";
    public static final String TYPE_LABEL = "label";
    public static final String TYPE_TEXT_INPUT = "textInput";
    public static final String TYPE_BUTTON = "button";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_SPACER = "spacer";

    /**
     * Keys for the shared and the per-kind fields. Several kinds reuse the same key: width,
     * height, text, color and textSize each appear in more than one factory.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_VISIBLE = "visible";
    public static final String FIELD_CUSTOM_CONTEXT_ID = "customContextId";
    public static final String FIELD_CHILDREN = "children";
    public static final String FIELD_BACKGROUND_COLOR = "backgroundColor";
    public static final String FIELD_TEXT = "text";
    public static final String FIELD_COLOR = "color";
    public static final String FIELD_NB_LINES = "nbLines";
    public static final String FIELD_STYLE = "style";
    public static final String FIELD_TEXT_SIZE = "textSize";
    public static final String FIELD_WIDTH = "width";
    public static final String FIELD_HEIGHT = "height";
    public static final String FIELD_ALIGNMENT = "alignment";
    public static final String FIELD_SPACING = "spacing";
    public static final String FIELD_PLACE_HOLDER = "placeHolder";
    public static final String FIELD_MANDATORY = "mandatory";
    public static final String FIELD_ON_CLICK = "onClick";
    public static final String FIELD_SOURCE_URL = "sourceUrl";

    public static final String FIELD_TITLE = "title";

    @Override
    public DynamicView convert(JSONMap json) {
        String type = getString(json, FIELD_TYPE, null);
        // A missing or unrecognised type does not fail. The final else builds a horizontal layout,
        // so {"type":"foo"} reads as a horizontal layout holding any children it lists.
        if (TYPE_HORIZONTAL_LAYOUT.equals(type)) return createHorizontalLayout(json);
        else if (TYPE_VERTICAL_LAYOUT.equals(type)) return createVerticalLayout(json);
        else if (TYPE_LABEL.equals(type)) return createLabel(json);
        else if (TYPE_TEXT_INPUT.equals(type)) return createTextInput(json);
        else if (TYPE_BUTTON.equals(type)) return createButton(json);
        else if (TYPE_IMAGE.equals(type)) return createImage(json);
        else if (TYPE_SPACER.equals(type)) return createSpacer(json);
        else return createHorizontalLayout(json);
    }

    @Override
    public JSONMap convert(DynamicView dynamicView) {
        JSONMap json = new SimpleJSONMap();
        // toTypeString yields null for a subclass it does not know. The toJSON chain below then
        // adds nothing subclass-specific for that view.
        json.put(FIELD_TYPE, toTypeString(dynamicView));
        // The id is put unconditionally, unlike the optional base fields that follow it.
        json.put(FIELD_ID, dynamicView.getId());
        if (dynamicView.getVisible() != null) json.put(FIELD_VISIBLE, dynamicView.getVisible());
        if (dynamicView.getCustomContextId() != null) json.put(FIELD_CUSTOM_CONTEXT_ID, dynamicView.getCustomContextId());
        if (dynamicView.getTitle() != null) json.put(FIELD_TITLE, dynamicView.getTitle().toJSONMap());
        // Each branch casts before calling, because overloads are chosen at compile time and there
        // is no toJSON taking a plain DynamicView. If one of these classes ever extends another,
        // the first matching test wins, so order would matter.
        if (dynamicView instanceof DynamicViewHorizontalLayout) toJSON((DynamicViewHorizontalLayout)dynamicView, json);
        else if (dynamicView instanceof DynamicViewVerticalLayout) toJSON((DynamicViewVerticalLayout)dynamicView, json);
        else if (dynamicView instanceof DynamicViewLabel) toJSON((DynamicViewLabel)dynamicView, json);
        else if (dynamicView instanceof DynamicViewTextInput) toJSON((DynamicViewTextInput)dynamicView, json);
        else if (dynamicView instanceof DynamicViewButton) toJSON((DynamicViewButton)dynamicView, json);
        else if (dynamicView instanceof DynamicViewImage) toJSON((DynamicViewImage)dynamicView, json);
        else if (dynamicView instanceof DynamicViewSpacer) toJSON((DynamicViewSpacer)dynamicView, json);
        return json;
    }

    /**
     * Uses the same class order as the serialisation chain. Both chains must list the same
     * classes, or a view gets its tag without its fields, or the reverse.
     */
    private String toTypeString(DynamicView dynamicView) {
        if (dynamicView instanceof DynamicViewHorizontalLayout) return TYPE_HORIZONTAL_LAYOUT;
        else if (dynamicView instanceof DynamicViewVerticalLayout) return TYPE_VERTICAL_LAYOUT;
        else if (dynamicView instanceof DynamicViewLabel) return TYPE_LABEL;
        else if (dynamicView instanceof DynamicViewTextInput) return TYPE_TEXT_INPUT;
        else if (dynamicView instanceof DynamicViewButton) return TYPE_BUTTON;
        else if (dynamicView instanceof DynamicViewImage) return TYPE_IMAGE;
        else if (dynamicView instanceof DynamicViewSpacer) return TYPE_SPACER;
        return null;
    }

    private void toJSON(DynamicViewHorizontalLayout horizontalLayout, JSONMap json) {
        List<DynamicView> children = horizontalLayout.getChildren();
        // Colours are written with toRGBString, and the matching factory reads them back with
        // getColor.
        if (horizontalLayout.getBackgroundColor() != null) json.put(FIELD_BACKGROUND_COLOR, horizontalLayout.getBackgroundColor().toRGBString());
        // The child list is handed to the inherited list overload of convert, and the result is
        // stored under "children".
        if (children != null) json.put(FIELD_CHILDREN, convert(children));
        if (horizontalLayout.getAlignment() != null) json.put(FIELD_ALIGNMENT, horizontalLayout.getAlignment());
        // A spacing of 0, which is the read fallback, is omitted. Negative spacing is omitted too.
        if (horizontalLayout.getSpacing() > 0) json.put(FIELD_SPACING, horizontalLayout.getSpacing());
    }

    private void toJSON(DynamicViewVerticalLayout verticalLayout, JSONMap json) {
        List<DynamicView> children = verticalLayout.getChildren();
        if (verticalLayout.getBackgroundColor() != null) json.put(FIELD_BACKGROUND_COLOR, verticalLayout.getBackgroundColor().toRGBString());
        if (children != null) json.put(FIELD_CHILDREN, convert(children));
        if (verticalLayout.getAlignment() != null) json.put(FIELD_ALIGNMENT, verticalLayout.getAlignment());
        if (verticalLayout.getSpacing() > 0) json.put(FIELD_SPACING, verticalLayout.getSpacing());
    }

    private void toJSON(DynamicViewLabel label, JSONMap json) {
        if (label.getText() != null) json.put(FIELD_TEXT, label.getText());
        if (label.getColor() != null) json.put(FIELD_COLOR, label.getColor().toRGBString());
        // A line count of 1 is the read fallback and is omitted, so only labels with 2 or more
        // lines carry nbLines. Counts of 0 or below are also dropped.
        if (label.getNbLines() > 1) json.put(FIELD_NB_LINES, label.getNbLines());
        if (label.getStyle() != null) json.put(FIELD_STYLE, label.getStyle());
        // A text size of 0 is the read fallback and is omitted. Any other size, including a
        // negative one, is written.
        if (label.getTextSize() != 0) json.put(FIELD_TEXT_SIZE, label.getTextSize());
    }

    private void toJSON(DynamicViewTextInput textInput, JSONMap json) {
        if (textInput.getPlaceHolder() != null) json.put(FIELD_PLACE_HOLDER, textInput.getPlaceHolder());
        // Width is always written, even when it is 0.
        json.put(FIELD_WIDTH, textInput.getWidth());
    }

    private void toJSON(DynamicViewButton button, JSONMap json) {
        if (button.getText() != null) json.put(FIELD_TEXT, button.getText());
        if (button.getTextSize() != 0) json.put(FIELD_TEXT_SIZE, button.getTextSize());
        if (button.getTextColor() != null) json.put(FIELD_COLOR, button.getTextColor().toRGBString());
    }

    private void toJSON(DynamicViewImage image, JSONMap json) {
        if (image.getSourceUrl() != null) json.put(FIELD_SOURCE_URL, image.getSourceUrl());
    }

    private void toJSON(DynamicViewSpacer spacer, JSONMap json) {
        // Both dimensions are always written, zeros included.
        json.put(FIELD_WIDTH, spacer.getWidth());
        json.put(FIELD_HEIGHT, spacer.getHeight());
    }

    private DynamicView createHorizontalLayout(JSONMap json) {
        DynamicViewHorizontalLayout layout = new DynamicViewHorizontalLayout();
        setBaseFields(layout, json);
        // The colour is optional with a null fallback. Width, height and spacing read as 0 when
        // absent.
        layout.setBackgroundColor(getColor(json, FIELD_BACKGROUND_COLOR, null));
        layout.setWidth(getInt(json, FIELD_WIDTH, 0));
        layout.setHeight(getInt(json, FIELD_HEIGHT, 0));
        layout.setAlignment(getString(json, FIELD_ALIGNMENT, null));
        layout.setSpacing(getInt(json, FIELD_SPACING, 0));
        JSONList childrenJson = json.getList(FIELD_CHILDREN);
        // Without a children list, setChildren is never called and the layout keeps the children
        // it was created with.
        if (childrenJson != null) layout.setChildren(convert(childrenJson));
        return layout;
    }

    private DynamicView createVerticalLayout(JSONMap json) {
        DynamicViewVerticalLayout layout = new DynamicViewVerticalLayout();
        setBaseFields(layout, json);
        layout.setBackgroundColor(getColor(json, FIELD_BACKGROUND_COLOR, null));
        layout.setWidth(getInt(json, FIELD_WIDTH, 0));
        layout.setHeight(getInt(json, FIELD_HEIGHT, 0));
        layout.setAlignment(getString(json, FIELD_ALIGNMENT, null));
        layout.setSpacing(getInt(json, FIELD_SPACING, 0));
        JSONList childrenJson = json.getList(FIELD_CHILDREN);
        if (childrenJson != null) layout.setChildren(convert(childrenJson));

        return layout;
    }

    private DynamicView createLabel(JSONMap json) {
        DynamicViewLabel label = new DynamicViewLabel();
        setBaseFields(label, json);
        label.setText(getStringMultiValue(json, FIELD_TEXT, null));
        // An absent nbLines reads as 1, which pairs with the greater-than-1 test on write.
        label.setNbLines(getInt(json, FIELD_NB_LINES, 1));
        label.setStyle(getString(json, FIELD_STYLE, null));
        label.setTextSize(getInt(json, FIELD_TEXT_SIZE, 0));
        label.setColor(getColor(json, FIELD_COLOR, null));
        return label;
    }

    private DynamicView createTextInput(JSONMap json) {
        DynamicViewTextInput textInput = new DynamicViewTextInput();
        setBaseFields(textInput, json);
        textInput.setPlaceHolder(getStringMultiValue(json, FIELD_PLACE_HOLDER, null));
        textInput.setWidth(getInt(json, FIELD_WIDTH, 0));
        textInput.setMandatory(getBoolean(json, FIELD_MANDATORY, false));
        return textInput;
    }

    private DynamicView createButton(JSONMap json) {
        DynamicViewButton button = new DynamicViewButton();
        setBaseFields(button, json);
        button.setText(getStringMultiValue(json, FIELD_TEXT, null));
        button.setTextSize(getInt(json, FIELD_TEXT_SIZE, 0));
        button.setTextColor(getColor(json, FIELD_COLOR, null));
        button.setOnClick(getString(json, FIELD_ON_CLICK, null));
        return button;
    }

    private DynamicView createImage(JSONMap json) {
        DynamicViewImage image = new DynamicViewImage();
        setBaseFields(image, json);
        image.setWidth(getInt(json, FIELD_WIDTH, 0));
        image.setHeight(getInt(json, FIELD_HEIGHT, 0));
        image.setSourceUrl(getStringMultiValue(json, FIELD_SOURCE_URL, null));
        return image;
    }

    private DynamicView createSpacer(JSONMap json) {
        DynamicViewSpacer spacer = new DynamicViewSpacer();
        setBaseFields(spacer, json);
        spacer.setWidth(getInt(json, FIELD_WIDTH, 0));
        spacer.setHeight(getInt(json, FIELD_HEIGHT, 0));
        return spacer;
    }

    /**
     * Every factory calls this first, so each view kind gets the same four base fields. Visible is
     * read as a plain string and title as a multi-language value.
     */
    private void setBaseFields(DynamicView dynamicView, JSONMap json) {
        dynamicView.setId(getString(json, FIELD_ID, null));
        dynamicView.setVisible(getString(json, FIELD_VISIBLE, null));
        dynamicView.setCustomContextId(getString(json, FIELD_CUSTOM_CONTEXT_ID, null));
        dynamicView.setTitle(getStringMultiValue(json, FIELD_TITLE, null));
    }

}
