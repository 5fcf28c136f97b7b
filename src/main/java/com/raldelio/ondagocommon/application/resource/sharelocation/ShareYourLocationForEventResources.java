/*
 * Defines the English and French texts for the screen where an athlete enters a bib number,
 * confirms their identity and then shares their location. Several error constants are not new
 * texts but references to earlier fields, forming a chain that ends at the unknown-error title and
 * message. Because a static final field can only name one declared above it, these aliases must
 * stay below their targets or the class will not compile. Changing a text at the end of the chain
 * changes what every alias shows.
 */
package com.raldelio.ondagocommon.application.resource.sharelocation;

import com.raldelio.ondagocommon.resource.TextResource;

public class ShareYourLocationForEventResources {
    /**
     * The screen title and the switch label have the same text but are separate objects, so
     * editing one leaves the other unchanged.
     */
    public static final TextResource RESOURCE_SCREEN_TITLE = new TextResource("en",   "Share your location" , "fr",   "Partagez votre position");
    public static final TextResource RESOURCE_MASTER_SWITCH_LABEL = new TextResource("en",   "Share your location" , "fr",   "Partagez votre position");
    /**
     * States the required order of steps: the user confirms identity by bib number first, and only
     * then can turn sharing on.
     */
    public static final TextResource RESOURCE_INSTRUCTIONS_LABEL = new TextResource("en",   "Share your location with your friends using your bib number. You must first confirm your identity and then you will be able to share your location." , "fr",   "Partagez votre position avec vos amis en utilisant votre numéro de dossard. Vous devez tout d'abord confirmer votre identité avant de pouvoir partager votre position.");



    /**
     * The label, placeholder and search button drive the bib lookup; the button's text reads
     * search, not select.
     */
    public static final TextResource RESOURCE_BIB_NUMBER_LABEL = new TextResource("en",   "Enter your bib Number" , "fr",   "Entrez votre numéro de dossard");
    public static final TextResource RESOURCE_BIB_NUMBER_PLACE_HOLDER = new TextResource("en",   "Bib Number" , "fr",   "Numéro de dossard");
    /**
     * Likely shown before the found athlete's name after a successful search.
     */
    public static final TextResource RESOURCE_YOU_ARE = new TextResource("en",   "You are" , "fr",   "Vous êtes");
    public static final TextResource RESOURCE_SELECT_BUTTON_LABEL = new TextResource("en",   "Search" , "fr",   "Rechercher");

    public static final TextResource RESOURCE_ATHLETE_IDENTITY_CONFIRMATION_TITLE = new TextResource("en", "Confirm your identity", "fr", "Confirmez votre identité");
    /**
     * Contains two %s slots that the caller must fill in order, so a call with one value would not
     * fill both.
     */
    public static final TextResource RESOURCE_ATHLETE_IDENTITY_CONFIRMATION_MESSAGE = new TextResource("en", "Do you confirm that your name is %s %s?", "fr", "Est-ce que vous confirmez que votre nom est bien %s %s ?");
    

    /**
     * End of the alias chain: the search, confirmation and dissociation error titles below all
     * refer to this object.
     */
    public static final TextResource RESOURCE_ERROR_UNKNOWN_ERROR_OCCURRED_TITLE = new TextResource("en",   "An Unkonwn error occurred." , "fr",   "Une erreur inconnue est survenue.");
    /**
     * Takes one %s for the support contact. Since the search, confirmation and dissociation error
     * messages alias this constant, changing the placeholder count affects all of them.
     */
    public static final TextResource RESOURCE_ERROR_UNKNOWN_ERROR_OCCURRED_MESSAGE = new TextResource("en",   "Please try again and if the error persists, contact our tech support at %s." , "fr",   "Veuillez ré-essayer à nouveau. Si l'erreur se reproduit, veuillez contactez notre support technique à l'adresse %s.");



    /**
     * Separate from the search errors, and has no support-contact slot to fill.
     */
    public static final TextResource RESOURCE_ERROR_UNABLE_TO_AUTHENTICATE_TITLE = new TextResource("en",   "Error during authentication." , "fr",   "Erreur à l'authentification.");
    public static final TextResource RESOURCE_ERROR_UNABLE_TO_AUTHENTICATE_MESSAGE = new TextResource("en",   "An error occurred while trying to log you in the system. Please try again." , "fr",   "Une erreur est survenue lors de la connexion au système. Veuillez ré-essayer.");



    /**
     * Meant for an empty bib field, reported before any search is sent.
     */
    public static final TextResource RESOURCE_ERROR_NO_BIB_NUMBER_ENTERED_TITLE = new TextResource("en",   "No bib number specified." , "fr",   "Aucun numéro de dossard spécifié.");
    public static final TextResource RESOURCE_ERROR_NO_BIB_NUMBER_ENTERED_MESSAGE = new TextResource("en",   "Please enter your bib number before performing the search." , "fr",   "Veuillez spécifier votre numéro de dossard avant de lancer la recherche.");



    /**
     * Assigns the same object rather than a copy, so search errors show the unknown-error texts,
     * including the %s slot the caller must fill.
     */
    public static final TextResource RESOURCE_ERROR_WHILE_SEARCHING_FOR_ATHLETE_TITLE = RESOURCE_ERROR_UNKNOWN_ERROR_OCCURRED_TITLE;
    public static final TextResource RESOURCE_ERROR_WHILE_SEARCHING_FOR_ATHLETE_MESSAGE = RESOURCE_ERROR_UNKNOWN_ERROR_OCCURRED_MESSAGE;




    /**
     * Unlike the search failure above, a search that finds nobody gets its own texts, since no
     * support contact is needed.
     */
    public static final TextResource RESOURCE_ERROR_NO_ATHLETE_FOUND_TITLE = new TextResource("en",   "No athlete found" , "fr",   "Aucun athlète trouvé");
    public static final TextResource RESOURCE_ERROR_NO_ATHLETE_FOUND_MESSAGE = new TextResource("en",   "No athlete with this bib number has been found." , "fr",   "Aucun athlète avec ce numéro de dossard n'a été trouvé.");




    /**
     * Points to the search aliases, so it resolves to the unknown-error title and message declared
     * earlier.
     */
    public static final TextResource RESOURCE_ERROR_CONFIRMING_ATHLETE_IDENTITY_TITLE = RESOURCE_ERROR_WHILE_SEARCHING_FOR_ATHLETE_TITLE;
    public static final TextResource RESOURCE_ERROR_CONFIRMING_ATHLETE_IDENTITY_MESSAGE = RESOURCE_ERROR_WHILE_SEARCHING_FOR_ATHLETE_MESSAGE;


    /**
     * The last link of the chain; it still resolves to the same unknown-error objects, with one %s
     * to fill in the message.
     */
    public static final TextResource RESOURCE_ERROR_DISSOCIATING_ATHLETE_IDENTITY_TITLE = RESOURCE_ERROR_CONFIRMING_ATHLETE_IDENTITY_TITLE;
    public static final TextResource RESOURCE_ERROR_DISSOCIATING_ATHLETE_IDENTITY_MESSAGE = RESOURCE_ERROR_CONFIRMING_ATHLETE_IDENTITY_MESSAGE;



}
