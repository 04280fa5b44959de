package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;

import app.core.JsonData;
import app.data.util.StringUtils;

/**
 * Looks up one API action definition in an asset file of definitions (name → definition), as the
 * ApiActions.json files are laid out.
 */
public class CommandChecker {

    /**
     * The definition named actionName, matched ignoring case as the registry does; an empty
     * JsonData when the file or the name is missing.
     */
    public static JsonData loadFromAsset(String actionName, String fileName, Context context) {
        String text = StringUtils.readAsset(fileName, context);
        if (TextUtils.isEmpty(text)) {
            return new JsonData();
        }
        JsonData definitions = new JsonData(text);
        for (Iterator<String> names = definitions.keys(); names.hasNext(); ) {
            String name = names.next();
            if (name.equalsIgnoreCase(actionName)) {
                JsonData definition = definitions.getObject(name);
                return definition != null ? definition : new JsonData();
            }
        }
        return new JsonData();
    }
}
