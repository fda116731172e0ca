/*
 * Static shared state: the API base URL, the current user and school ids.
 */
package com.example.alvaro.myapplication;

public class Utils {
    public static String URL_BASE= "https://panel.backend.example/index.php/api/api_rest/";
    /**
     * Null means no user is set, and MainActivity then skips loading routes.
     */
    public static User userLogged=null;
    public static int[]idSchools={28,41};

}
