/*
 * Builds avatar bitmaps for signed-in users, friends, friend requests, shared locations and
 * contacts through the GenericBitmapFactory the caller supplies. The user, friend and
 * shared-location methods first make an initials avatar coloured by Color.generateColorFromWords
 * on the same label. They return that avatar, or pass it to createFromUrl as its last argument
 * when a photo or icon URL exists. A null subject yields an avatar built from a null string in one
 * fixed colour. The class keeps no state, so the methods can be called in any order.
 */
package com.raldelio.ondagocommon.utils;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.model.user.FriendRequest;
import com.raldelio.ondagocommon.model.user.UserFriend;
import com.raldelio.ondagocommon.social.contact.Contact;

public class GenericBitmapUtils {

    /**
     * Size constants for callers; no method in this class reads them.
     */
    public static final int SHARED_LOCATION_AVATAR_MAP_ICON_SIZE = 25;
    public static final int MAP_ICON_SIZE = 25;
    public static final int MAP_OBJECT_ICON_SIZE = 40;

    /**
     * Uses the display name as the label, or the email when the name is empty. Initials and colour
     * both come from that one label, so the same label always gets the same colour.
     */
    public static GenericBitmap getUserAvatar(GenericBitmapFactory factory, AuthenticatedUser current, int size, boolean crop) {
        if(current != null) {
            String userLabel;
            if (!StringUtils.isEmpty(current.getDisplayName())) {
                userLabel = current.getDisplayName();
            } else {
                userLabel = current.getEmail();
            }
            if(userLabel != null) {
                // Labels with more than four space-separated tokens keep only the first four, e.g.
                // "Ana Maria de la Cruz" becomes "Ana Maria de la"; consecutive spaces yield empty
                // tokens that still count.
                String[] resultName = userLabel.split(" ");
                if (userLabel.contains(" ") && resultName.length > 3) {
                    userLabel = resultName[0] + " " + resultName[1] + " " + resultName[2] + " " + resultName[3];
                }
                GenericBitmap defaultImage = factory.createAvatarFromString(StringUtils.buildInitials(userLabel), size,
                        Color.generateColorFromWords(userLabel));
                // With a photo URL, the initials avatar is only handed to the factory, and the URL
                // image is requested at size by size.
                if(current.getPhotoUrl() != null) {
                    return factory.createFromUrl(current.getPhotoUrl(),
                            size, size, crop, false, defaultImage);
                } else {
                    return defaultImage;
                }
            } else {
                // Reached when both the display name and the email are null.
                return factory.createAvatarFromString(null, size, new Color("#ed6e25", false));
            }
        }  else {
            return factory.createAvatarFromString(null, size, new Color("#ed6e25", false));
        }

    }

    public static GenericBitmap getFriendAvatar(GenericBitmapFactory factory, UserFriend friend, int size, boolean crop) {
        if(friend != null) {
            String userLabel;
            // A name made only of whitespace counts as missing here, so the email is used instead.
            if(friend.getUserDisplayName() != null && !friend.getUserDisplayName().trim().isEmpty()) {
                userLabel = friend.getUserDisplayName();
            } else {
                userLabel = friend.getEmail();
            }
            GenericBitmap defaultImage = factory.createAvatarFromString(StringUtils.buildInitials(userLabel), size,
                    Color.generateColorFromWords(userLabel));
            if(friend.getPhotoUrl() != null) {
                return factory.createFromUrl(friend.getPhotoUrl(),
                        size, size, crop, false, defaultImage);
            } else {
                return defaultImage;
            }
        } else {
            return factory.createAvatarFromString(null, size, new Color("#ed6e25", false));
        }
    }

    /**
     * Only the invitee id feeds the initials and the colour; no photo is looked up and no crop
     * flag is taken.
     */
    public static GenericBitmap getFriendRequestAvatar(GenericBitmapFactory factory, FriendRequest request, int size) {
        if(request != null) {
            GenericBitmap defaultImage = factory.createAvatarFromString(StringUtils.buildInitials(request.getInviteeId()), size,
                    Color.generateColorFromWords(request.getInviteeId()));
            return defaultImage;
        } else {
            return factory.createAvatarFromString(null, size, new Color("#ed6e25", false));
        }
    }

    /**
     * Display names and icon URLs are maps keyed by userId. Order of preference: the location's
     * photo URL, cropped as requested; the icon URL for userId, never cropped; an athlete bib
     * image from the attendee id at size + 10 when both event and attendee ids are set; the
     * initials avatar; the fixed-colour placeholder.
     */
    public static GenericBitmap getSharedLocationAvatar(GenericBitmapFactory factory, SharedLocation location, String userId, int size, boolean crop) {
        if(location != null) {
            // Stays null when the location has no display-name map, so the URL branches may pass a
            // null fallback.
            GenericBitmap defaultImage = null;
            if(location.getUserDisplayName() != null) {
                defaultImage = factory.createAvatarFromString(StringUtils.buildInitials(location.getUserDisplayName().get(userId)), size,
                        Color.generateColorFromWords(location.getUserDisplayName().get(userId)));
            }
            if(location.getUserPhotoUrl() != null) {
                return factory.createFromUrl(location.getUserPhotoUrl(),
                        size, size, crop, false, defaultImage);
            } else if(location.getIconUrl() != null && location.getIconUrl().get(userId) != null) {
                return factory.createFromUrl(location.getIconUrl().get(userId),
                        size, size, false, false, defaultImage);
            } else if(location.getEventId() != null && location.getAttendeeId() != null) {
                return factory.createAthleteBibImage(location.getAttendeeId(), size + 10);
            } else {
                if (defaultImage != null) {
                    return defaultImage;
                } else {
                    return factory.createAvatarFromString(null, size, new Color("#ed6e25", false));
                }
            }

        } else {
            return factory.createAvatarFromString(null, size, new Color("#ed6e25", false));
        }
    }

    public static GenericBitmap getContactAvatar(GenericBitmapFactory factory, Contact contact, int size, boolean crop) {
        if(contact != null) {
            // A stored avatar is returned as is, ignoring size and crop.
            if(contact.getAvatar() != null) {
                return contact.getAvatar();
            } else {
                String name;
                if (contact.getFirstName() != null && contact.getLastName() != null) {
                    name = contact.getFirstName() + " " + contact.getLastName();
                } else if (contact.getFirstName() != null) {
                    name = contact.getFirstName();
                } else if (contact.getLastName() != null) {
                    name = contact.getLastName();
                } else {
                    name = "";
                }
                // Contacts get one fixed colour rather than one derived from the name.
                return factory.createAvatarFromString(StringUtils.buildInitials(name), size,
                        new Color("#008eab", false));
            }
        } else {
            return factory.createAvatarFromString(null, size, new Color("#ed6e25", false));
        }
    }

}
