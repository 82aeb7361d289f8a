/*
 * Server endpoints as constants, each appending a different type value to one shared script
 * address.
 */
package org.elrazo.packmoney;

public class URLs {
    /**
     * Ends in the type query parameter, so each constant only supplies its value.
     */
    private static final String ROOT_URL = "https://packhost.example/packmoney/scripts/script.register.login.php?type=";
    public static final String URL_LOGIN = ROOT_URL + "login";
    public static final String URL_REGISTER = ROOT_URL + "signup";
    public static final String URL_UPDATE_PROF = ROOT_URL + "profile";
    public static final String URL_RETRIEVE = ROOT_URL + "retrieve";
    public static final String URL_UPDATE_PASS = ROOT_URL + "upass";
    public static final String URL_CHANGE_PASS = ROOT_URL + "cpass";
}
