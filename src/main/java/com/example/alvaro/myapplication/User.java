/*
 * Holds a signed-in user's backend id, school id and token in mutable fields. MainActivity reads
 * getIdschool() from Utils.userLogged to request that school's routes.
 */
package com.example.alvaro.myapplication;

public class User {
    private String iduserbackend;
    private int idschool;
    private String token;

    public User(String iduserbackend, int idschool, String token){
        this.iduserbackend=iduserbackend;
        this.idschool=idschool;
        this.token=token;
    }
    public void setIduserbackend(String iduserbackend) {
        this.iduserbackend = iduserbackend;
    }
    public void setIdschool(int idschool) {
        this.idschool = idschool;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public String getIduserbackend() {
        return iduserbackend;
    }
    public int getIdschool() {
        return idschool;
    }
    public String getToken() {
        return token;
    }
}
