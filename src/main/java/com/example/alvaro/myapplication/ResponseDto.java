package com.example.alvaro.myapplication;

import java.util.List;

/**
 * The backend's answer to a list call: its rows under "data".
 */
public class ResponseDto<T> {
    private List<T> data;

    public List<T> getData() {
        return data;
    }
}
