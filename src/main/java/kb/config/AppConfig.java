/*
 * Holds mutable static settings: an on/off flag, a gateway address and a cached string.
 */
package kb.config;

public class AppConfig {
    public static boolean enabled = false;

    public static String gatewayUrl = "https://mobilegw.alipay.com/mgw.htm";

    public static String cachedValue = "";
}
