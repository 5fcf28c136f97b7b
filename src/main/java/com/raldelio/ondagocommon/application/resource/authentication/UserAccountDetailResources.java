/*
 * Holds the English and French strings for the user profile screen and the dialogs it opens:
 * signing in and out, changing the picture, name, email or password, deleting the profile and the
 * errors of each flow. Each constant is a TextResource built from "en" then "fr" pairs and read
 * from the class without an instance. Many dialogs are split into a TITLE constant and a MESSAGE
 * constant with a shared prefix.
 */
package com.raldelio.ondagocommon.application.resource.authentication;

import com.raldelio.ondagocommon.resource.TextResource;

public class UserAccountDetailResources {

    /**
     * Title and entry texts for the profile screen; YOU_MUST_FIRST_SIGN_IN and SIGN_IN_BUTTON
     * cover the case where no one is signed in.
     */
    public static final TextResource MY_PROFILE_TITLE = new TextResource("en", "My Profile", "fr", "Mon profil");
    public static final TextResource YOU_MUST_FIRST_SIGN_IN = new TextResource("en", "You must first sign in to access your profile.", "fr", "Vous devez tout d'abord vous enregistrer afin de pouvoir accéder à votre profil.");
    public static final TextResource SIGN_IN_BUTTON = new TextResource("en", "Sign In with your email", "fr", "Se connecter avec votre courriel");
    public static final TextResource LOGOUT_BUTTON = new TextResource("en", "Log out", "fr", "Me déconnecter");
    public static final TextResource MY_FRIENDS_BUTTON = new TextResource("en", "My Friends", "fr", "Mes amis");
    public static final TextResource EQUIPMENT_LIST_BUTTON = new TextResource("en", "My Equipment", "fr", "Mes équipements");
    /**
     * Every other constant in this class begins with "en", but this one passes an extra leading
     * string, "recordedActivities", before the language pairs; what TextResource does with it is
     * decided by that class's constructor, and the pairs still follow in "en" then "fr" order.
     */
    public static final TextResource MY_ACTIVITIES_BUTTON = new TextResource("recordedActivities", "en", "My Activities", "fr",  "Mes activités");
    public static final TextResource MESSAGE_LIST_BUTTON = new TextResource("en", "My messages", "fr", "Mes messages");
    public static final TextResource SUBSCRIBE_TO_OUR_NEWSLETTER = new TextResource("en", "Subscribe to our newsletter", "fr", "Abonnez-vous à notre infolettre");
    /**
     * The logout errors split a general failure from a missing internet connection, so each case
     * gets its own text.
     */
    public static final TextResource ERROR_UNABLE_TO_LOGOUT = new TextResource("en", "An error occurred while performing log out.", "fr", "Une erreur est survenue lors de la déconnexion.");
    public static final TextResource ERROR_NO_INTERNET_TO_LOGOUT = new TextResource("en", "Please connect to the internet before log out.", "fr", "Veuillez vous connecter à internet pour vous déconnecter.");
    /**
     * Same text as the constant of the same name in UserLoginResources, but a separate object, so
     * a change here does not reach the login screen.
     */
    public static final TextResource CREATE_ONDAGO_ACCOUNT_BUTTON = new TextResource("en", "Create a profile", "fr", "Créer un profil");
    public static final TextResource CHANGE_PICTURE_BUTTON = new TextResource("en", "Change my profile picture", "fr", "Modifier ma photo de profil");
    public static final TextResource CHANGE_USERNAME_BUTTON = new TextResource("en", "Change my name", "fr", "Changer mon nom");
    public static final TextResource CHANGE_PASSWORD_BUTTON = new TextResource("en", "Change my password", "fr", "Modifier mon mot de passe");


    /**
     * Picture results: PHOTO_DID_NOT_UPLOAD and ERROR_WHILE_UPDATING_PHOTO share the same French
     * text while their English texts differ slightly.
     */
    public static final TextResource PHOTO_NOT_TAKEN = new TextResource("en", "Photo not taken.", "fr", "La photo n'a pas été prise.");
    public static final TextResource PHOTO_DID_NOT_UPLOAD = new TextResource("en", "A problem occurred, please try again.", "fr", "Un problème est survenue, veuillez réessayer.");

    public static final TextResource ERROR_WHILE_TAKING_PHOTO = new TextResource("en", "An error occurred while taking the photo.", "fr", "Un problème est survenue pendant la photo.");
    public static final TextResource ERROR_WHILE_UPDATING_PHOTO = new TextResource("en", "An error occurred, please try again.", "fr", "Un problème est survenue, veuillez réessayer.");
    public static final TextResource ERROR_WHILE_SELECTING_PHOTO = new TextResource("en", "An error occurred while selecting a photo.", "fr", "Un problème est survenue lors de la sélection.");
    /**
     * Generic dialog buttons reused by the picture, email and delete dialogs in this class.
     */
    public static final TextResource APPLY = new TextResource("en", "Apply", "fr", "Appliquer");
    public static final TextResource CANCEL = new TextResource("en", "Cancel", "fr", "Annuler");
    public static final TextResource CONFIRM = new TextResource("en", "Confirm", "fr", "Confirmer");
    /**
     * CHANGE_PICTURE_MESSAGE asks about the choices whose labels are TAKE_PHOTO and
     * USE_GALLERY_PICTURE; REMOVE_PICTURE_MESSAGE asks about the choices labelled CHANGE_PICTURE
     * and REMOVE_PICTURE.
     */
    public static final TextResource CHANGE_PICTURE_MESSAGE = new TextResource("en", "Do you want to take a picture or select one from your gallery?", "fr", "Voulez-vous prendre une photo ou en sélectionner une de votre bibliothèque ?");
    public static final TextResource REMOVE_PICTURE_MESSAGE = new TextResource("en", "Do you want to change your picture or simply delete the existing one?", "fr", "Voulez-vous modifier votre photo ou simplement supprimer celle existante ?");
    public static final TextResource TAKE_PHOTO = new TextResource("en", "Take a picture", "fr", "Prendre une photo");
    public static final TextResource USE_GALLERY_PICTURE = new TextResource("en", "Select a picture", "fr", "Sélectionner une photo");
    public static final TextResource CHANGE_PICTURE = new TextResource("en", "Change picture", "fr", "Changer la photo");
    public static final TextResource REMOVE_PICTURE = new TextResource("en", "Remove picture", "fr", "Supprimer la photo");


    /**
     * NO_NAME_SPECIFIED and NOT_AVAILABLE give text to show where a profile value is absent; only
     * the French of NO_NAME_SPECIFIED ends with a period.
     */
    public static final TextResource CHANGE_EMAIL = new TextResource("en", "Change my email", "fr", "Changer mon courriel");
    public static final TextResource DELETE_ACCOUNT = new TextResource("en", "Delete my profile", "fr", "Supprimer mon profil");
    public static final TextResource NO_NAME_SPECIFIED = new TextResource("en", "No name specified", "fr", "Aucun nom spécifié.");
    public static final TextResource NOT_AVAILABLE = new TextResource("en", "Not available", "fr", "Non disponible");
    /**
     * Points users to the website named in the text for password changes; the site name is part of
     * the stored string in both languages.
     */
    public static final TextResource CHANGE_ON_EVOUALA = new TextResource("en", "To update your password, please use the eVouala website.", "fr", "Pour mettre à jour votre mot de passe, veuiller utiliser le site web eVouala.");

    /**
     * First step of the email change: the user re-enters the password, using
     * ENTER_PASSWORD_PLACE_HOLDER as the field hint.
     */
    public static final TextResource CHANGE_EMAIL_ENTER_PASSWORD_TITLE = new TextResource("en", "Please enter your profile password.", "fr", "Veuillez entrer le mot de passe de votre profil.");
    public static final TextResource CHANGE_EMAIL_ENTER_PASSWORD_MESSAGE = new TextResource("en", "Before changing the email associated to your profile, you must first identify yourself.", "fr", "Avant de pouvoir changer le courriel associé à votre profil, vous devez tout d'abord vous identifier.");
    public static final TextResource ENTER_PASSWORD_PLACE_HOLDER = new TextResource("en", "Your password", "fr", "Votre mot de passe");

    /**
     * Second step of the email change, asking for the new address; the title ends with a colon in
     * both languages.
     */
    public static final TextResource CHANGE_EMAIL_TITLE = new TextResource("en", "Change the email associated to your profile:", "fr", "Changez le courriel associé à votre profil:");
    public static final TextResource CHANGE_EMAIL_MESSAGE = new TextResource("en", "Please enter the new email to use.", "fr", "Veuillez entrer le nouveau courriel à utiliser.");
    public static final TextResource CHANGE_EMAIL_PLACE_HOLDER = new TextResource("en", "New email", "fr", "Nouveau courriel");

    /**
     * The title matches CHANGE_EMAIL_ENTER_PASSWORD_TITLE word for word, yet is its own object, so
     * the two dialogs can be reworded apart.
     */
    public static final TextResource DELETE_ACCOUNT_ENTER_PASSWORD_TITLE = new TextResource("en", "Please enter your profile password.", "fr", "Veuillez entrer le mot de passe de votre profil.");
    public static final TextResource DELETE_ACCOUNT_ENTER_PASSWORD_MESSAGE = new TextResource("en", "Before deleting your profile, you must first identify yourself.", "fr", "Avant de supprimer votre profil, vous devez tout d'abord vous identifier.");

    /**
     * The two identity checks before deletion differ only in the sign-in service named in the
     * text; both messages quote "Accept" and "Accepter", which match the texts of ACCEPT_BUTTON.
     */
    public static final TextResource DELETE_ACCOUNT_SIGN_IN_WITH_APPLE_TITLE = new TextResource("en", "Please verify that it's you.", "fr", "Veuillez vérifier que c'est bien vous.");
    public static final TextResource DELETE_ACCOUNT_SIGN_IN_WITH_APPLE_MESSAGE = new TextResource("en", "Before deleting your profile, you must first identify yourself. if you click on \"Accept\" you will be redirected to Sign in with Apple to verify your identity", "fr", "Avant de supprimer votre profil, vous devez tout d'abord vous identifier. Si vous cliquez sur \"Accepter\" vous serez redirigé vers Connexion avec Apple pour vérifier votre identité.");

    public static final TextResource DELETE_ACCOUNT_SIGN_IN_WITH_AUTH0_TITLE = new TextResource("en", "Please verify that it's you.", "fr", "Veuillez vérifier que c'est bien vous.");
    public static final TextResource DELETE_ACCOUNT_SIGN_IN_WITH_AUTH0_MESSAGE = new TextResource("en", "Before deleting your profile, you must first identify yourself. if you click on \"Accept\" you will be redirected to Sign in with Auth0 to verify your identity.", "fr", "Avant de supprimer votre profil, vous devez tout d'abord vous identifier. Si vous cliquez sur \"Accepter\" vous serez redirigé vers Connexion avec Auth0 pour vérifier votre identité.");

    /**
     * One title serves all three messages below, for deleting the profile, changing the password
     * and changing the email when a custom authentication service is used.
     */
    public static final TextResource NOT_AVAILABLE_WITH_CUSTOM_AUTH_SERVICE_TITLE = new TextResource("en", "Not Available on the mobile app.", "fr", "Non disponible sur l'application mobile.");
    public static final TextResource DELETE_ACCOUNT_WITH_CUSTOM_AUTH_SERVICE_MESSAGE = new TextResource("en", "You can not delete you account directly from the mobile app you need to contact the association that created your account to delete it.", "fr", "Vous ne pouvez pas supprimer votre compte directement à partir de l'application mobile. Vous devez contacter la personne qui a créé votre compte pour le supprimer.");
    public static final TextResource CHANGE_PASSWORD_WITH_CUSTOM_AUTH_SERVICE_MESSAGE = new TextResource("en", "You can not change your password directly from the mobile app you need to contact the association that created your account to change it.", "fr", "Vous ne pouvez pas modifier votre mot de passe directement à partir de l'application mobile. Vous devez contacter l'association qui a créé votre compte pour le modifier.");
    public static final TextResource CHANGE_EMAIL_WITH_CUSTOM_AUTH_SERVICE_MESSAGE = new TextResource("en", "You can not change your email directly from the mobile app you need to contact the association that created your account to change it.", "fr", "Vous ne pouvez pas modifier votre courriel directement à partir de l'application mobile. Vous devez contacter l'association qui a créé votre compte pour le modifier.");
    /**
     * Its texts must stay equal to the words quoted in the two sign-in-for-deletion messages
     * above, or the button and the message will name different actions.
     */
    public static TextResource ACCEPT_BUTTON = new TextResource("en", "Accept", "fr", "Accepter");
    /**
     * Final confirmation before deletion, warning that all profile data will be lost.
     */
    public static final TextResource DELETE_ACCOUNT_TITLE = new TextResource("en", "Do you really want to delete your profile?", "fr", "Est-ce que vous voulez vraiment supprimer votre profil ?");
    public static final TextResource DELETE_ACCOUNT_MESSAGE = new TextResource("en", "This action is irreversible. All the data associated to your profile will be lost.", "fr", "Cette action est irréversible. Toutes les données associées à votre profil seront perdues.");

    /**
     * Unlike DELETE_ACCOUNT_MESSAGE, this text says the account can still be used to log in and
     * that only the data tied to the profile is removed.
     */
    public static final TextResource DELETE_ACCOUNT_AUTH0_TITLE = new TextResource("en", "Disclaimer", "fr", "Avis de non-responsabilité");
    public static final TextResource DELETE_ACCOUNT_AUTH0_MESSAGE = new TextResource("en", "Do you really want to delete all data associated with your profile? This action is irreversible. You will still be able to log in to the account but all the data associated to your profile will be lost.", "fr", "Voulez-vous vraiment supprimer toutes les données associées à votre profil ? Cette action est irréversible. Vous pourrez toujours vous connecter au compte mais toutes les données associées à votre profil seront perdues.");

    /**
     * A title with no MESSAGE partner, so the success notice is this one line.
     */
    public static final TextResource DELETE_ACCOUNT_SUCCEEDED_TITLE = new TextResource("en", "Your profile has been deleted successfully.", "fr", "Votre profil a été supprimé avec succès.");

    /**
     * The identity check error names both a wrong password and a missing network as causes, since
     * the text does not tell them apart.
     */
    public static final TextResource ERROR_OCCURED_WHILE_VERIFYING_IDENTITY_TITLE = new TextResource("en", "An error occured while verifying your identity.", "fr", "une erreur est survenue lors de la vérification de votre identité.");
    public static final TextResource ERROR_OCCURED_WHILE_VERIFYING_IDENTITY_MESSAGE = new TextResource("en", "Please make sure you entered the right password and that you have a network connection.", "fr", "Veuillez vous assurer que vous avez entré le bon mot de passe et que vous avez une connexion réseau.");

    /**
     * Email change errors ask the user to check the address they entered, while the deletion
     * errors below ask about the network connection instead.
     */
    public static final TextResource ERROR_OCCURED_WHILE_CHANGING_EMAIL_TITLE = new TextResource("en", "An error has occured while changing your email.", "fr", "Une erreur est survenue lors du changement du courriel.");
    public static final TextResource ERROR_OCCURED_WHILE_CHANGING_EMAIL_MESSAGE = new TextResource("en", "Please make sure you entered a valid email address and try again.", "fr", "Veuillez vous assurer que vous avez entrer une adresse courriel valide et essayez à nouveau.");

    public static final TextResource ERROR_OCCURED_WHILE_DELETING_ACCOUNT_TITLE = new TextResource("en", "An error has occured while deleting your profile", "fr", "Une erreur est survenue lors de la suppression de votre profil.");
    public static final TextResource ERROR_OCCURED_WHILE_DELETING_ACCOUNT_MESSAGE = new TextResource("en", "Please verify your network connection and try again.", "fr", "Veuillez vérifier votre connexion et essayer à nouveau.");

    /**
     * Referenced by its name as spelled, ERROR_NO_INTERNET_TO_CHANCE_PICTURE;
     * USER_NOT_AUTHENTICATED_MESSAGE covers actions tried without being authenticated.
     */
    public static final TextResource ERROR_NO_INTERNET_TO_CHANCE_PICTURE = new TextResource("en", "Changing your profile picture requires the internet in order to work. Please connect to the internet.", "fr", "Le changement de votre photo de profil nécessite Internet pour fonctionner. Veuillez vous connecter à Internet.");
    public static final TextResource USER_NOT_AUTHENTICATED_MESSAGE = new TextResource("en", "This action is not possible because you do not seem to be authenticated.", "fr", "Cette action n'est pas possible car vous ne semblez pas être authentifié.");
    /**
     * Ends with a colon and a trailing space in both languages, so text added after it needs no
     * extra spacing.
     */
    public static final TextResource CONNECTED_TO = new TextResource("en", "Connected to : ", "fr", "Connecté sur : ");
}
