/*
 * Gson deserializer that builds an in-app response in one of three shapes. A number becomes a
 * valid-redeem count, an array becomes a coupon list typed "coupon", and anything else is mapped
 * field by field.
 */
package io.emma.android.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import io.emma.android.model.EMMACoupon;
import io.emma.android.model.EMMAInAppResponse;
import io.emma.android.utils.EMMAUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class InAppResponseAdapter implements JsonDeserializer<EMMAInAppResponse> {
    @Override
    public EMMAInAppResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Quotes are stripped so a number sent as a string, such as "3", also passes the numeric
        // test; this string is used for nothing else.
        final String jsonString = json.toString().replace("\"", "");
        // A fresh Gson without this adapter, so the fallback below maps fields by reflection
        // instead of calling back here; its date format applies to coupon and response dates.
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        EMMAInAppResponse emmaInAppResponse;

        if(EMMAUtils.isNumeric(jsonString)) {
            emmaInAppResponse = new EMMAInAppResponse();
            emmaInAppResponse.validRedeems = Integer.valueOf(jsonString);
        } else if(json instanceof JsonArray) {

            JsonArray jsonArray = (JsonArray) json;
            Iterator<JsonElement> iterator = jsonArray.iterator();
            List<EMMACoupon> coupons = new ArrayList<>();

            while(iterator.hasNext()) {
                // Each array element is parsed separately as a coupon, keeping the array order.
                coupons.add(gson.fromJson(iterator.next(), EMMACoupon.class));
            }

            emmaInAppResponse = new EMMAInAppResponse();
            emmaInAppResponse.coupons = coupons;
            emmaInAppResponse.type = "coupon";

        } else {
            emmaInAppResponse = gson.fromJson(json, EMMAInAppResponse.class);
        }

        return emmaInAppResponse;

    }
}
