/*
 * Converts a friend request between a V2 JSON map and FriendRequest, carrying its id, the sender's
 * id and display name, and the invitee's id. Reading passes null as the default for every key.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.user.FriendRequest;

public class V2FriendRequestConverter extends BaseConverter<FriendRequest>{
	
	public static final String FIELD_ID = "id";
	public static final String FIELD_SENDER_ID = "senderId";
	public static final String FIELD_SENDER_DISPLAY_NAME = "senderDisplayName";
	public static final String FIELD_INVITEE_ID = "inviteeId";

	@Override
	public FriendRequest convert(JSONMap json) {
		
		FriendRequest friendRequest = new FriendRequest();
		
		friendRequest.setId(getString(json, FIELD_ID, null));
		friendRequest.setSenderId(getString(json, FIELD_SENDER_ID, null));
		friendRequest.setInviteeId(getString(json, FIELD_INVITEE_ID, null));
		friendRequest.setSenderDisplayName(getString(json, FIELD_SENDER_DISPLAY_NAME, null));
		
		return friendRequest;
	}

	@Override
	public JSONMap convert(FriendRequest friendRequest) {
		
		JSONMap jsonFriendRequest = new SimpleJSONMap();
		
		// Unlike the other V2 converters, this one puts every key even when its value is null. How
		// a null entry is stored depends on SimpleJSONMap.
		jsonFriendRequest.put(FIELD_ID, friendRequest.getId());
		
		jsonFriendRequest.put(FIELD_SENDER_ID, friendRequest.getSenderId());
		jsonFriendRequest.put(FIELD_INVITEE_ID, friendRequest.getInviteeId());
		
		jsonFriendRequest.put(FIELD_SENDER_DISPLAY_NAME, friendRequest.getSenderDisplayName());
		
		return jsonFriendRequest;
	}

}
