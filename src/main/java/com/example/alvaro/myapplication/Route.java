/*
 * A route as Gson reads it from get_routes; ids are strings, and the All entry uses "-1".
 */
package com.example.alvaro.myapplication;

public class Route {
    private String idRoute;
    private String route;
    private String type;

    public Route(String idRoute, String route, String type){
        this.idRoute=idRoute;
        this.route=route;
        this.type=type;
    }
    public String getIdRoute() {
        return idRoute;
    }
    public String getRoute() {
        return route;
    }
}
