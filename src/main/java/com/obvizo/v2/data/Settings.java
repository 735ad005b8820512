/*
 * Each getter finds one section by id and reads one field, giving false or null when the section
 * or field is absent. The asset is parsed on the first lookup through GBApplication's context,
 * which must be set by then, and its sections object is kept for the process. A missing or
 * malformed file throws IllegalStateException, and every later lookup retries and throws again.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's section settings, read once from assets/gbsettings.json.
 */
public class Settings
{
    private static JSONObject sSections;

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId)
    {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId)
    {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("livenobufferwhenstopped");
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId)
    {
        JSONObject section = getSection(sectionId);
        // optString gives an empty string for a missing type, which matches no enum constant, so a
        // section without a type yields null.
        String name = section == null ? null : section.optString("type");
        for (SettingsConstants.ModuleType type : SettingsConstants.ModuleType.values())
        {
            if (type.name().equals(name))
            {
                return type;
            }
        }
        return null;
    }

    private static synchronized JSONObject getSection(String sectionId)
    {
        if (sSections == null)
        {
            try (InputStream in = GBApplication.getAppContext().getAssets().open("gbsettings.json"))
            {
                // The delimiter \A, the start of input, makes the whole stream one token.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            }
            catch (IOException | JSONException e)
            {
                throw new IllegalStateException("gbsettings.json cannot be read", e);
            }
        }
        return sSections.optJSONObject(sectionId);
    }
}
