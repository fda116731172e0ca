/*
 * A student row as Gson fills it from get_student_routes; ids are strings, and nfc holds the card
 * code.
 */
package com.example.alvaro.myapplication;

public class Student {
    private String idstudent;
    private String name;
    private String nfc;

    public String getIdstudent() {
        return idstudent;
    }
    public String getName() {
        return name;
    }
    public String getNfc() {
        return nfc;
    }
}
