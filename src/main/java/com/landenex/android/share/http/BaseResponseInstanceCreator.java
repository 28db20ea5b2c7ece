/*
 * Supplies Gson with a fresh, empty BaseResponse whenever it has to create one, whatever generic
 * type is requested.
 */
package com.landenex.android.share.http;

import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;

public class BaseResponseInstanceCreator implements InstanceCreator<BaseResponse> {

    @Override
    public BaseResponse createInstance(Type type) {
        return new BaseResponse<>();
    }
}
