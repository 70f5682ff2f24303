/*
 * Turns a callback result into a JSON message and delivers it to a Unity scene object. The result
 * is serialized on its own with a custom adapter, that text is stored as a string, and the whole
 * payload is serialized again, so the value field reaches Unity as escaped JSON text.
 */
package kr.co.sysavan.unitywrapper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.unity3d.player.UnityPlayer;

import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult;

public class CallbackPayload {
    /**
     * These fields are static, so Gson skips them and only identifier and value reach the outgoing
     * JSON.
     */
    private static final String UNITY_FUNCTION_NAME = "OnPIDCallback";
    private static final String UNITY_GAME_OBJECT = "PinkfongID";

    private String identifier;
    private String value;

    public CallbackPayload(String identifier, String value) {

        this.identifier = identifier;
        this.value = value;
    }

    public CallbackPayload(String identifier, PinkfongIDCallbackResult result) {
        this(identifier, convertJson(result));
    }

    private static String convertJson(PinkfongIDCallbackResult result) {
        // serializeNulls writes null fields of the result as explicit JSON nulls instead of
        // dropping them.
        Gson gson = new GsonBuilder().registerTypeAdapter(PinkfongIDCallbackResult.class, new PIDCallbackSerializer()).serializeNulls().create();

        return gson.toJson(result);
    }

    public void SendMessage() {
        // Plain Gson drops null fields, so a null identifier or value is left out; identifier
        // "req1" yields {"identifier":"req1","value":"{...}"}.
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME, new Gson().toJson(this));
    }

}
