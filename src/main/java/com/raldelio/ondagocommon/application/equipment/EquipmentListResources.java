/*
 * Holds the English and French texts for the equipment list screen: its title, the empty-list
 * message and two load-failure messages.
 */
package com.raldelio.ondagocommon.application.equipment;

import com.raldelio.ondagocommon.resource.TextResource;

public class EquipmentListResources {

    public static final TextResource EQUIPMENT_LIST_TITLE = new TextResource("en", "Equipment", "fr", "Équipements");
    public static final TextResource NO_EQUIPMENT_ADDED = new TextResource("en", "No equipment added yet.", "fr", "Aucun équipement ajouté.");
    /**
     * EquipmentListController shows this only for the missing-or-anonymous-user error; the next
     * message covers every other load failure.
     */
    public static final TextResource UNABLE_TO_LOAD_EQUIPMENTS_NOT_LOGGED_IN = new TextResource("en", "Unable to load equipment list. Please log in or create a profile.", "fr", "Impossible de charger la liste des équipements pour le moment. Veuillez vous connecter ou créer un profil.");
    public static final TextResource UNABLE_TO_LOAD_EQUIPMENTS_UNKNOWN_ERROR = new TextResource("en", "Unable to load equipment list. Please verify your network connection and try again.", "fr", "Impossible de charger la liste des équipements pour le moment. Veuillez vérifier votre connexion réseau et essayer à nouveau.");
}
