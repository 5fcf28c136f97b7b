/*
 * Holds the English and French texts for the equipment detail screen, each built from alternating
 * language codes and strings.
 */
package com.raldelio.ondagocommon.application.equipment;

import com.raldelio.ondagocommon.resource.TextResource;

public class EquipmentDetailResources {

    public static final TextResource NAME_LABEL = new TextResource("en", "Name", "fr", "Nom");
    public static final TextResource NAME_PLACE_HOLDER = new TextResource("en", "Equipment name", "fr", "Nom de l'équipement");
    public static final TextResource MILEAGE_LABEL = new TextResource("en", "Mileage", "fr", "Kilométrage");
    public static final TextResource EQUIPMENT_TYPE_LABEL = new TextResource("en", "Type", "fr", "Type");
    public static final TextResource NOTE_LABEL = new TextResource("en", "Note", "fr", "Note");
    /**
     * The detail controller shows the first of these two titles when creating equipment and the
     * second for any existing item.
     */
    public static final TextResource NEW_EQUIPMENT_TITLE = new TextResource("en", "New Equipment", "fr", "Nouvel équipement");
    public static final TextResource EDIT_EQUIPMENT_TITLE = new TextResource("en", "Edit Equipment", "fr", "Éditer l'équipement");

}
