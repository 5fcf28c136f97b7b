/*
 * Describes what a detail screen needs from one map object: editing, deletion and shape flags, its
 * form data, texts and info entries, header look, which actions are offered, identifiers and a
 * form handler. Rating details come back through a RatingLoadedCallback instead of a return value,
 * and ValidationResult pairs a validity flag with an error message.
 */
package com.raldelio.ondagocommon.application.map.detail;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandler;

import java.util.List;

public interface DetailSpec<DATA_TYPE extends FormModelObject>
{
    String getId();

    // Editable
    boolean isEditable();

    boolean isGeometryEditable();

    boolean isDeletable();

    boolean isAnnotation();

    boolean isLineShape();

    boolean isPolygonShape();

    void setMapElementLocation(Location tileToMapLocation);

    Location getMapElementLocation();

    DATA_TYPE getData();

    // Details information fields
    MultiValue<String> getName();

    List<MapObjectStatus> getStatus();

    MultiValue<String> getSummary();

    List<DetailInfo> getInfos();

    // Screen Header
    boolean isHeaderVisible();

    GenericBitmap getHeaderIcon();

    Color getHeaderColor();

    String getHeaderText();

    // Go To map
    String getGoToMapLink();

    // Actions
    boolean isSubscriptionActionAvailable();

    boolean isRoutingActionAvailable();

    /**
     * The caller passes whether a check-in already happened, so the answer can differ per state.
     */
    boolean isCheckInActionAvailable(boolean didCheckIn);

    boolean isReviewable();

    boolean isMoreDetailActionAvailable();

    boolean isUserSuggestionAvailable();

    void startEdition();

    void stopEdition();

    void loadRatingDetails(RatingLoadedCallback callback);

    String getPublisherId();

    String getMapBundleId();

    String getReviewFormQualifier();

    List<GenericBitmap> getPictograms();

    boolean isPictogramsVisible();

    String getMapId();

    <T extends FormModelObject> FormHandler<T> getFormHandler();

    String getEvoualaApplicationId();

    String getEvoualaServerName();

    JSONMap getDefaultProperties();

    /**
     * An immutable pair whose equality and hash both use the flag and the message.
     */
    class ValidationResult
    {
        private final boolean valid;
        private final MultiValue<String> errorMessage;

        public ValidationResult(boolean valid, MultiValue<String> errorMessage)
        {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }

        public boolean isValid()
        {
            return valid;
        }

        public MultiValue<String> getErrorMessage()
        {
            return errorMessage;
        }

        @Override
        public int hashCode()
        {
            // Uses the usual 31-multiplier scheme: a null message adds 0 and the flag adds 1231 or
            // 1237, as Boolean.hashCode does. Example: valid with a null message gives 31 * (31 *
            // 1 + 0) + 1231 = 2192.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((errorMessage == null) ? 0 : errorMessage.hashCode());
            result = prime * result + (valid ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Compares exact classes, so an instance of a subclass never equals a plain
            // ValidationResult.
            if (getClass() != obj.getClass())
                return false;

            ValidationResult other = (ValidationResult) obj;
            // Two null messages count as equal; otherwise MultiValue.equals decides.
            if (errorMessage == null)
            {
                if (other.errorMessage != null)
                    return false;
            }
            else if (!errorMessage.equals(other.errorMessage))
            {
                return false;
            }

            return valid == other.valid;
        }
    }

    /**
     * Receives the outcome of loadRatingDetails: the rating figures on success or an OndagoError
     * on failure.
     */
    interface RatingLoadedCallback
    {
        void handleSuccess(double averageRating, int ratingCount, boolean allowUpdateRating);
        void handleFailure(OndagoError ondagoError);
    }
}
