// Stand-in for Pufferfish's skills JsonPath: where a JSON value sits (file name plus keys/indices), for messages.
package net.puffish.skillsmod.api.json;

public final class JsonPath {
    private final String text;

    private JsonPath(String text) {
        this.text = text;
    }

    public static JsonPath create(String name) {
        return new JsonPath(name);
    }

    /** The path of a member of the object at this path. */
    public JsonPath then(String key) {
        return new JsonPath(text + (text.contains(": ") ? "." : ": ") + key);
    }

    /** The path of an element of the array at this path. */
    public JsonPath then(int index) {
        return new JsonPath(text + (text.contains(": ") ? "" : ": ") + "[" + index + "]");
    }

    @Override
    public String toString() {
        return text;
    }
}
