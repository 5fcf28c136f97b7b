/*
 * Maps a review to and from a JSON map with id, user id, display name, rating, comment and
 * approval flag. Reading falls back to null, 0.0 or false for each field. Writing puts all six
 * fields with no checks.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Review;

public class V2ReviewConverter extends BaseConverter<Review> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_USER_ID = "userId";
    public static final String FIELD_USER_DISPLAY_NAME = "userDisplayName";
    public static final String FIELD_RATING = "rating";
    public static final String FIELD_COMMENT = "comment";
    public static final String FIELD_APPROVED = "approved";

    @Override
    public Review convert(JSONMap sourceObject) {
        Review review = new Review();
        review.setId(getString(sourceObject, FIELD_ID, null));
        review.setUserId(getString(sourceObject, FIELD_USER_ID, null));
        review.setUserDisplayName(getString(sourceObject, FIELD_USER_DISPLAY_NAME, null));
        // The rating is a double, so fractional ratings survive the round trip; an absent rating
        // reads as 0.0.
        review.setRating(getDouble(sourceObject, FIELD_RATING, 0.0));
        review.setComment(getString(sourceObject, FIELD_COMMENT, null));
        review.setApproved(getBoolean(sourceObject, FIELD_APPROVED, false));
        return review;
    }

    @Override
    public JSONMap convert(Review targetObject) {
        JSONMap jsonMap = new SimpleJSONMap();
        // Unlike the other converters here, every field is put without a null check. Null ids,
        // names and comments are handed to put as they are.
        jsonMap.put(FIELD_ID, targetObject.getId());
        jsonMap.put(FIELD_USER_ID, targetObject.getUserId());
        jsonMap.put(FIELD_USER_DISPLAY_NAME, targetObject.getUserDisplayName());
        jsonMap.put(FIELD_RATING, targetObject.getRating());
        jsonMap.put(FIELD_COMMENT, targetObject.getComment());
        jsonMap.put(FIELD_APPROVED, targetObject.isApproved());
        return jsonMap;
    }
}
