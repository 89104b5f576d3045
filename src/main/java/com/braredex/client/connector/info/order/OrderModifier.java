/*
 * Pairs a colour number with a name and converts it to and from a JSON object with the keys
 * "color" and "name"; Order writes and reads its modifier list through these two methods.
 */
package com.braredex.client.connector.info.order;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderModifier {
    private final int color;
    private final String name;

    public OrderModifier(int color, String name) {
        this.color = color;
        this.name = name;
    }

    public JSONObject serialize() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("color", color);
        // A null name is written as "", so it reads back as an empty string, not null.
        jsonObject.put("name", name != null ? name : "");
        return jsonObject;
    }

    /**
     * Both keys are required; a missing one makes getInt or getString throw JSONException.
     */
    public static OrderModifier deserialize(final JSONObject jsonObject) throws JSONException {
        int color = jsonObject.getInt("color");
        String name = jsonObject.getString("name");
        return new OrderModifier(color, name);
    }

    public int getColor() {
        return color;
    }

    public String getName() {
        return name;
    }
}
