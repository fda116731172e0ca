// Stand-in for sign-in: the larger program signs the staff member in before these screens. This sets
// Utils.userLogged from the settings signin.user, signin.school and signin.token (system properties).
package com.example.alvaro.myapplication.stubs;

import com.example.alvaro.myapplication.User;
import com.example.alvaro.myapplication.Utils;

public final class SignIn {
    public static void fromSettings() {
        Utils.userLogged = new User(System.getProperty("signin.user", "staff"),
                Integer.getInteger("signin.school", 28), System.getProperty("signin.token", ""));
    }
}
