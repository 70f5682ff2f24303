/*
 * Turns a PinkfongIDCallbackResult into the JSON object the Unity side parses, always adding all
 * three properties.
 */
package kr.co.sysavan.unitywrapper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult;

/**
 * Writes a result as the flat JSON object that Unity reads: {"success": .., "error": .., "data": ..}.
 */
public class PIDCallbackSerializer implements JsonSerializer<PinkfongIDCallbackResult> {
    @Override
    public JsonElement serialize(PinkfongIDCallbackResult src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("success", src.isSuccess());
        // A null error or data is added as a JSON null; whether nulls reach the output text
        // depends on how the Gson instance using this serializer is set up.
        json.addProperty("error", src.getError());
        json.addProperty("data", src.getData());
        return json;
    }
}
