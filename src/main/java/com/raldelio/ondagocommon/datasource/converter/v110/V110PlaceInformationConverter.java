/*
 * Converts place contact details between PlaceInformation and v1.1.0 JSON. Reading sets absent
 * strings to null and "accessible" to false. Writing leaves out null fields and a false accessible
 * flag, so a round trip restores the same values. On read, the address has its escaped line breaks
 * turned into real ones. On write, it is stored as held, with real line breaks.
 */
package com.raldelio.ondagocommon.datasource.converter.v110;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.PlaceInformation;

public class V110PlaceInformationConverter extends BaseConverter<PlaceInformation> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_URL = "url";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_LOCATION = "location";
    public static final String FIELD_TWITTER = "twitter";
    public static final String FIELD_PHONE_TOLL_FREE = "phoneTollFree";
    public static final String FIELD_PHONE_ALTERNATE = "phoneAlternate";
    public static final String FIELD_FACEBOOK = "facebook";
    public static final String FIELD_ACCESSIBLE = "accessible";
    public static final String FIELD_LINKED_IN = "linkedIn";
    public static final String FIELD_PHONE = "phone";


    /**
     * The id, contact strings and location are read with null defaults. Only the address is
     * transformed.
     */
    @Override
    public PlaceInformation convert(JSONMap json) {
        PlaceInformation pi = new PlaceInformation();
        pi.setId(getString(json, FIELD_ID, null));
        pi.setEmail(getString(json, FIELD_EMAIL, null));
        pi.setUrl(getString(json, FIELD_URL, null));

        // 이스케이프된 줄바꿈 문자열을 실제 줄바꿈으로 바꿈
        String address = getString(json, FIELD_ADDRESS, null);
        if(address!=null) {
            // In regex form the pattern is a backslash followed by "n", and the replacement is a
            // real newline character. For example, "12 Main St" + backslash + "n" + "Suite 4"
            // becomes two lines.
            address = address.replaceAll("\\\\n","\n");
        }
        pi.setAddress(address);
        // Read through BaseConverter's getLocation, and written back as the location's toJSONMap.
        pi.setLocation(getLocation(json, FIELD_LOCATION, null));
        pi.setTwitter(getString(json, FIELD_TWITTER, null));
        pi.setPhoneTollFree(getString(json, FIELD_PHONE_TOLL_FREE, null));
        pi.setPhoneAlternate(getString(json, FIELD_PHONE_ALTERNATE, null));
        pi.setFacebook(getString(json, FIELD_FACEBOOK, null));
        pi.setAccessible(getBoolean(json, FIELD_ACCESSIBLE, false));
        pi.setLinkedIn(getString(json, FIELD_LINKED_IN, null));
        pi.setPhone(getString(json, FIELD_PHONE, null));
        return pi;

    }

    /**
     * Every field is guarded, so the result holds only keys with values. An all-null
     * PlaceInformation yields an empty map.
     */
    @Override
    public JSONMap convert(PlaceInformation pi) {

        JSONMap json = new SimpleJSONMap();
        if(pi.getId()!=null) {
            json.put(FIELD_ID, pi.getId());
        }
        if(pi.getEmail()!=null) {
            json.put(FIELD_EMAIL, pi.getEmail());
        }

        if(pi.getUrl()!=null) {
            json.put(FIELD_URL,pi.getUrl());
        }
        if(pi.getAddress()!=null){
            json.put(FIELD_ADDRESS,pi.getAddress());
        }
        if(pi.getLocation()!=null) {
            json.put(FIELD_LOCATION, pi.getLocation().toJSONMap());
        }
        if(pi.getTwitter()!=null) {
            json.put(FIELD_TWITTER, pi.getTwitter());
        }
        if(pi.getPhoneTollFree()!=null) {
            json.put(FIELD_PHONE_TOLL_FREE, pi.getPhoneTollFree());
        }
        if(pi.getPhoneAlternate()!=null) {
            json.put(FIELD_PHONE_ALTERNATE, pi.getPhoneAlternate());
        }
        if(pi.getFacebook()!=null) {
            json.put(FIELD_FACEBOOK, pi.getFacebook());
        }
        // Written only when true. An absent key reads back as false, so nothing is lost.
        if(pi.isAccessible()) {
            json.put(FIELD_ACCESSIBLE, pi.isAccessible());
        }
        if(pi.getLinkedIn()!=null) {
            json.put(FIELD_LINKED_IN, pi.getLinkedIn());
        }
        if(pi.getPhone()!=null) {
            json.put(FIELD_PHONE, pi.getPhone());
        }
        return json;
    }
}
