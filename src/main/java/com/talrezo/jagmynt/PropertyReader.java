package com.talrezo.jagmynt;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties file from the app's assets, such as the one DetailsGetters.get_Prod() names.
 */
public class PropertyReader {

    private Context context;
    private Properties properties;

    public PropertyReader(Context context) {
        this.context = context;
        properties = new Properties();
    }

    /**
     * A file that can't be read leaves the properties empty, so every lookup gives null.
     */
    public Properties getMyProperties(String fileName) {
        try {
            InputStream inputStream = context.getAssets().open(fileName);
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }
}
