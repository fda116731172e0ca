/*
 * Retrofit calls for the backend. The two GETs send their id as a query parameter and get rows
 * wrapped in ResponseDto. The two form-encoded POSTs register a fingerprint template or a card
 * code for a student and return the raw body.
 */
package com.example.alvaro.myapplication;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The school backend's calls, relative to Utils.URL_BASE.
 */
public interface AppCalls {
    @GET("get_routes")
    Call<ResponseDto<Route>> get_routes(@Query("idschool") int idschool);

    @GET("get_student_routes")
    Call<ResponseDto<Student>> get_student_routes(@Query("idroute") int idroute);

    @FormUrlEncoded
    @POST("register_student_finger")
    Call<ResponseBody> register_student_finger(@Field("template") String template, @Field("idstudent") int idstudent);

    @FormUrlEncoded
    @POST("register_student_nfc")
    Call<ResponseBody> register_student_nfc(@Field("nfc") String nfc, @Field("idstudent") int idstudent);
}
