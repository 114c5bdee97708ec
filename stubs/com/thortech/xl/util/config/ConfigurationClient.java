// Stand-in for the OIM client API's ConfigurationClient. Every complex setting holds the
// XL.HomeDir system property, the folder of the in-memory OIM's data. Not the vendor's class.
package com.thortech.xl.util.config;

import java.util.Properties;

public class ConfigurationClient {

    public static ConfigurationClient getConfigurationClient() {
        return new ConfigurationClient();
    }

    public ComplexSetting getComplexSetting(String name) {
        return new ComplexSetting();
    }

    public static class ComplexSetting {

        public Properties getAllSettings() {
            Properties settings = new Properties();
            String home = System.getProperty("XL.HomeDir");
            if (home != null)
                settings.setProperty("XL.HomeDir", home);
            return settings;
        }
    }
}
